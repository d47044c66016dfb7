/*
 * Lets the user write a post with a title, body text, an optional topic and up to nine photos,
 * then publishes it to the server. Photos are picked and removed in other screens that share a
 * singleton selection and report back over EventBus, and selectedPhotos mirrors that selection for
 * the horizontal photo strip. When photos exist, publishing has two stages: a worker thread
 * uploads each photo to a freshly assigned upload path, and only after every upload reports
 * success does publish send the JSON post, whose photo entries are those upload paths. The submit
 * button is enabled only while both title and content contain text.
 */
package cn.galvivo.modules.topic.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.UploadFile;
import cn.galvivo.bean.eventbus.AddPhotoDoneEvent;
import cn.galvivo.bean.eventbus.RemovePhotoEvent;
import cn.galvivo.consts.ApiConfig;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.main.model.bean.PhotoMultiSelectInstance;
import cn.galvivo.modules.main.ui.activity.BindPhoneActivity;
import cn.galvivo.modules.main.ui.activity.PhotoMultiPreviewActivity;
import cn.galvivo.modules.main.ui.activity.PhotoMultiSelectActivity;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.modules.topic.bean.TopicBaseBean;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ToastUtil;

import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TopicPublishActivity extends BaseActivity implements View.OnClickListener{

    /**
     * The title limit only triggers a warning toast in the title watcher once the length reaches
     * 30; nothing in this class shortens the text.
     */
    private int maxTitleLength = 30;
    private int maxContentLength = 300;

    protected EditText titleEdit, contentEdit;
    private TextView countText, anonymousText;
    private RecyclerView recyclerView;
    /**
     * Caps the photo strip: once selectedPhotos holds this many items, the adapter drops the
     * trailing add-photo slot.
     */
    private int maxPhotoCount = 9;
    private PhotoAdapter photoAdapter;
    /**
     * Local copy of the shared selection, replaced on AddPhotoDoneEvent; its order sets both the
     * strip order and the order of the photos array sent on publish.
     */
    protected List<MediaInfo> selectedPhotos = new ArrayList<>();
    private Button submitButton;
    private TextView chooseTopicText;
    protected LoadingDialog progressDialog;
    /**
     * Set when a photo is removed through RemovePhotoEvent so that onResume redraws the strip;
     * cleared when a preview is opened.
     */
    private boolean photosChanged;
    /**
     * uploadedCount and uploadProgress are reset on the upload thread and then advanced by the
     * upload callbacks; uploadedCount reaching the number of files is what triggers publish.
     */
    private int uploadedCount;
    /**
     * The chosen topic; publish reads only this, not topicId, so a topic id from the intent counts
     * only after loadTopic succeeds.
     */
    private TopicBaseBean topic;
    /**
     * Request code that onActivityResult matches to recognise the topic picker's result.
     */
    private int topicRequestCode = 3243;

    /**
     * Created on the main thread, so runnables posted to it run there; it brings upload results
     * and progress back to the UI.
     */
    private Handler handler = new Handler();
    private int uploadProgress;
    /**
     * -1 means no topic; otherwise it comes from the launching intent's "topic_id" extra and is
     * loaded in onCreate.
     */
    private int topicId = -1;
    private TextView topicText;
    private RelativeLayout topicLayout;
    private ImageView closeTopicView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_publish);

        Bundle bundle = getIntent().getExtras();
        if (bundle!=null) {
            topicId = bundle.getInt("topic_id", -1);
        }

        // Clears the shared photo selection so that picks from an earlier use of the picker do not
        // appear in this new post.
        PhotoMultiSelectInstance.INSTANCE.clearCache();

        topicLayout = (RelativeLayout) findViewById(R.id.rl_topic);
        submitButton = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        submitButton.setOnClickListener(this);

        closeTopicView = (ImageView) findViewById(R.id.iv_close_topic);
        // Removing the topic resets both the id and the bean, so publish will leave out topic_id,
        // and the choose prompt is shown again.
        closeTopicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topicId = -1;
                topic = null;
                topicLayout.setVisibility(View.GONE);
                topicText.setVisibility(View.VISIBLE);
            }
        });

        topicText = (TextView) findViewById(R.id.tv_topic);
        // Shared by the prompt and the topic label; the view is briefly disabled so a double tap
        // does not open the picker twice.
        View.OnClickListener chooseTopicClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickDebouncer.disableViewBriefly(v);
                Intent intent = new Intent(TopicPublishActivity.this, SelectTopicActivity.class);
                intent.putExtra("type", "text");
                startActivityForResult(intent, topicRequestCode);
            }
        };
        topicText.setOnClickListener(chooseTopicClick);

        chooseTopicText = (TextView) findViewById(R.id.tv_choose_topic);
        chooseTopicText.setOnClickListener(chooseTopicClick);

        titleEdit = (EditText) findViewById(R.id.edit_title);
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                // Warns at 30 characters or more but still re-evaluates the submit state; with 29
                // characters no toast appears.
                if (length>=maxTitleLength) {
                    ToastUtil.showToast(activity, "标题不可超过30字符");
                }
                updateSubmitState();
            }
        });

        contentEdit = (EditText) findViewById(R.id.edit_content);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                // Shows the live count against the limit, e.g. 120/300.
                countText.setText(length + "/"+maxContentLength);
                if (length>=maxContentLength) {
                    ToastUtil.showToast(activity, "内容不可超过"+maxContentLength+"字符");
                }
                updateSubmitState();
            }
        });
        countText = (TextView) findViewById(R.id.tv_count);
        anonymousText = (TextView) findViewById(R.id.tv_anonymous);
        anonymousText.setOnClickListener(this);

        // isAnonymousAllowed returns false in this class, so the option is hidden here.
        if (isAnonymousAllowed()) {
            anonymousText.setVisibility(View.VISIBLE);
        } else {
            anonymousText.setVisibility(View.GONE);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(activity, MyLinearLayoutManager.HORIZONTAL,false));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration(){
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each photo gets 5 dp on every side, so adjacent thumbnails end up 10 dp apart.
                int interval = AppUtil.dp2px(5);
                outRect.right = interval;
                outRect.left = interval;
                outRect.bottom = interval;
                outRect.top = interval;
            }
        });
        photoAdapter = new PhotoAdapter();
        recyclerView.setAdapter(photoAdapter);

        // Registration must be in place before the picker screens post AddPhotoDoneEvent or
        // RemovePhotoEvent; onDestroy undoes it.
        EventBus.getDefault().register(this);

        // With a topic id, the topic name is fetched asynchronously; otherwise the choose prompt
        // is shown and the topic block hidden.
        if (topicId!=-1) {
            loadTopic();
        } else {
            topicText.setVisibility(View.VISIBLE);
            topicLayout.setVisibility(View.GONE);
        }

        // Applies the initial button state, since the text watchers run only after a text change.
        updateSubmitState();
    }

    /**
     * Fetches the topic for topicId and, only when the body has data and state 200, stores it and
     * shows its name; a failure or any other state leaves the screen without a topic.
     */
    private void loadTopic() {
        RetrofitManager.getInstance().getApi()
                .getTopicInfo(topicId).enqueue(new Callback<BaseResponse<TopicBaseBean>>() {

            @Override
            public void onResponse(Call<BaseResponse<TopicBaseBean>> call, Response<BaseResponse<TopicBaseBean>> response) {
                if (response.body()!=null && response.body().data!=null && response.body().state==200) {
                    topic = response.body().data;
                    chooseTopicText.setText(topic.name);
                    topicLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<TopicBaseBean>> call, Throwable t) {

            }
        });
    }

    /**
     * Enabled only when both title and content pass EmptyCheckUtil.hasText; photos and topic have
     * no effect. The text colour switches along with the enabled state.
     */
    private void updateSubmitState() {
        boolean textEnable = EmptyCheckUtil.hasText(titleEdit.getText().toString()) && EmptyCheckUtil.hasText(contentEdit.getText().toString());
        boolean enable = textEnable;
        if (enable) {
            submitButton.setEnabled(true);
            submitButton.setTextColor(Color.parseColor("#f55a45"));
        } else {
            submitButton.setEnabled(false);
            submitButton.setTextColor(Color.parseColor("#80222222"));
        }
    }

    @Override
    public void onClick(View v) {
        // Sends the top-bar submit button to onPublishClick; that is the only id this method
        // checks.
        int id = v.getId();
        if (id == com.moxin.caipai.R.id.topBarRightBtn) {
            onPublishClick();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts only the topic picker's successful result; the topic arrives as a JSON string in
        // the "topic" extra and Gson parses it into a TopicBaseBean.
        if (requestCode == topicRequestCode && resultCode == RESULT_OK) {
            String result = data.getStringExtra("topic");
            if (EmptyCheckUtil.hasText(result)) {
                topic = new Gson().fromJson(result, TopicBaseBean.class);
                topicLayout.setVisibility(View.VISIBLE);
                topicText.setVisibility(View.GONE);
                chooseTopicText.setText(topic.name);
            }
        }
    }

    /**
     * Runs on the main thread when the picker finishes. The local list is replaced with the shared
     * selection rather than appended to, so earlier picks are not duplicated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AddPhotoDoneEvent event){
        selectedPhotos.clear();
        selectedPhotos.addAll(PhotoMultiSelectInstance.INSTANCE.selectMediaList);
        refreshPhotos();
    }

    private void refreshPhotos() {
        photoAdapter.notifyDataSetChanged();
        // Scrolling waits 200 ms so the adapter change has been laid out first; the last position
        // is the add slot under the limit, otherwise the ninth photo.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(photoAdapter.getItemCount() - 1);
            }
        },200);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RemovePhotoEvent event){
        int pos = event.pos;
        if (event.pos==-1) {
            return;
        }
        if (event.pos>=selectedPhotos.size()) {
            return;
        }
        photosChanged = true;
        MediaInfo info = selectedPhotos.get(pos);
        // The photo is also dropped from its bucket's list in selectedMediaMap, when that list has
        // items.
        List<MediaInfo> items = PhotoMultiSelectInstance.INSTANCE.selectedMediaMap.get(info.bucket);
        if (EmptyCheckUtil.hasCollectionItems(items)) {
            items.remove(info);
        }
        // Shift down the selection numbers of the photos picked after the removed one
        for (int i=info.selectNum; i < PhotoMultiSelectInstance.INSTANCE.selectMediaList.size(); i++) {
            // Worked example: with selectNum 1, 2, 3 at indexes 0, 1, 2, removing the photo
            // numbered 2 starts the loop at index 2 and turns 3 into 2. The removed photo is then
            // taken out of the list and its number reset to 0. The start index relies on selectNum
            // being one more than the photo's index.
            MediaInfo mediaInfo = PhotoMultiSelectInstance.INSTANCE.selectMediaList.get(i);
            if (mediaInfo.selectNum>0) {
                mediaInfo.selectNum--;
            }
        }
        PhotoMultiSelectInstance.INSTANCE.selectMediaList.remove(info);
        info.selectNum = 0;
        // The adapter is not notified here; the strip is redrawn in onResume because photosChanged
        // is set above.
        selectedPhotos.remove(pos);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws only after a removal; photosChanged stays true until a preview is opened again,
        // so each later resume also refreshes.
        if (photosChanged) {
            refreshPhotos();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Tapping the slot at index selectedPhotos.size(), the add slot, opens the multi-select
     * picker; tapping a photo opens the preview with every selected path, starting at the tapped
     * index.
     */
    private class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView imageView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            imageView = (ImageView) itemView.findViewById(R.id.item_img);
        }

        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition();
            if (pos == selectedPhotos.size()) {
                PhotoMultiSelectActivity.start(activity, "", true, false);
            } else {
                // Cleared before the preview opens, so only removals made there set it again and
                // trigger a redraw on return.
                photosChanged = false;
                ArrayList<String> paths = new ArrayList<>();
                for (int i = 0; i < selectedPhotos.size(); i++) {
                    paths.add(selectedPhotos.get(i).imagePath);
                }
                PhotoMultiPreviewActivity.start(activity, paths, true, true, pos, false);
            }
        }
    }

    private class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder> {

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PhotoViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_help_publish_photo, parent, false));
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder view, int position) {
            // The position equal to the list size exists only when getItemCount adds the extra
            // slot, and it shows the add icon.
            if (position==selectedPhotos.size()) {
                view.imageView.setImageResource(R.drawable.studio_upload_add);
            } else {
                MediaInfo item = selectedPhotos.get(position);
                ImageLoader.loadImageDirect(activity, item.imagePath, R.drawable.placeholder_100_100, view.imageView);
            }
        }

        @Override
        public int getItemCount() {
            // One extra slot for the "add photo" item until the limit is reached
            if (selectedPhotos.size() >= maxPhotoCount) {
                return selectedPhotos.size();
            } else {
                return selectedPhotos.size() + 1;
            }
        }
    }

    /**
     * Photos must be uploaded first because publish sends their upload paths; without photos the
     * post is sent at once.
     */
    private void onPublishClick() {
        if (selectedPhotos.size()>0) {
            uploadPhotos();
        } else {
            publish();
        }
    }

    private void uploadPhotos() {
        // Each file's share of 100: with 3 photos, step is 33 and fraction about 0.333. A 50%
        // progress on the second file shows 33 + 16 = 49, and three successes end at 99 because
        // step is truncated.
        final int step = (int) (100f/ selectedPhotos.size());
        final float fraction = 1f/ selectedPhotos.size();
        progressDialog = AppUtil.showProgressDialog(activity, "正在上传图片");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<UploadFile> uploadFiles = new ArrayList<>();
                for (int i = 0; i < selectedPhotos.size(); i++) {
                    MediaInfo info = selectedPhotos.get(i);
                    // Every photo gets a fresh server path here; publish later reads the same
                    // uploadPath field, so this must run before publish.
                    info.uploadPath = AppUtil.getPhotoUploadPath();
                    UploadFile uploadFile = new UploadFile(info.uploadPath);
                    // The uploaded file is a copy made by SlidePhotoHandler with a 720 size
                    // argument, not the original image.
                    uploadFile.setLocalPath(SlidePhotoHandler.copyPhotoByMinSize(info.imagePath, 720));
                    uploadFiles.add(uploadFile);
                }
                // Signs are requested for all files at once; a false result stops before any file
                // is written and reports failure on the main thread.
                boolean result = ServerApi.requestUploadSigns(uploadFiles);
                // Counters are reset on every attempt, so a retry after a failure starts again
                // from zero.
                uploadedCount = 0;
                uploadProgress = 0;
                if (result) {
                    for (int j = 0; j < uploadFiles.size(); j++) {
                        UploadFile uploadFile = uploadFiles.get(j);
                        CloudAdapter.INSTANCE.writeFile(uploadFile, new CloudAdapter.UploadListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onProgress(int progress) {
                                // Progress within the current file is added to the total of the
                                // completed files, scaled by that file's share.
                                int p = (int) (uploadProgress + progress* fraction);
                                updateProgress(p);
                            }

                            @Override
                            public void onFinish(boolean success) {
                                if (success) {
                                    uploadedCount ++;
                                    uploadProgress = uploadProgress+step;
                                    updateProgress(uploadProgress);
                                    // publish runs only once the success count equals the number
                                    // of files; it is posted to the handler so that it runs on the
                                    // main thread.
                                    if (uploadedCount == uploadFiles.size()) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                publish();
                                            }
                                        });
                                    }
                                } else {
                                    // A failed file dismisses the dialog and shows a failure toast
                                    // without adding to uploadedCount.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppUtil.safeDismiss(progressDialog);
                                            ToastUtil.showToast(activity, "上传图片失败");
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(String reason) {

                            }
                        });
                    }
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtil.safeDismiss(progressDialog);
                            ToastUtil.showToast(activity, "上传图片失败");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Dialog updates are posted through the main-thread handler because updateProgress is called
     * from the upload callbacks.
     */
    private void updateProgress(final int p) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(p);
            }
        });
    }

    protected void publish() {
        // Reuses the dialog left by uploadPhotos with a new message, or opens one when there were
        // no photos.
        if (progressDialog!=null) {
            progressDialog.setMessage("正在提交帖子");
        } else {
            progressDialog = AppUtil.showProgressDialog(activity, "正在提交帖子");
        }

        // The photos array holds the server upload paths set in uploadPhotos, in strip order; with
        // no photos it is an empty array.
        List<String> photoLists = new ArrayList<>();
        for (int i = 0; i < selectedPhotos.size(); i++) {
            photoLists.add(selectedPhotos.get(i).uploadPath);
        }

        final String url = ApiConfig.BASE_URL + "content/publish";
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("title", titleEdit.getText().toString());
            // topic_id is sent as a string, and only when a topic bean is set; topicId alone is
            // never sent.
            if (topic!=null) {
                json.put("topic_id", ""+topic.id);
            }
            json.put("desc", contentEdit.getText().toString());
            json.put("photos", toJsonArray(photoLists));
            final JSONObject body = json;
            // The post runs in doInBackground. State 200 opens ShowContentDialogActivity with the
            // success_route object as a JSON string plus success_text and closes this screen;
            // other states show a failure toast.
            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    JSONObject json = ServerApi.postJson(url, body);
                    try {
                        int state = json.getInt("state");
                        if (state == 200) {
                            Intent intent = new Intent(TopicPublishActivity.this, ShowContentDialogActivity.class);
                            JSONObject data = json.getJSONObject("data");
                            intent.putExtra("route", data.getJSONObject("success_route").toString());
                            intent.putExtra("text", data.getString("success_text"));
                            startActivity(intent);
                            finish();
                        }else if(state == 401110){
                            // The account has to bind a phone number before posting
                            BindPhoneActivity.start(TopicPublishActivity.this, "topic_content", false);
                        } else {
                            ToastUtils.showShort("提交失败");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached after each handled state and after a JSONException while reading the
                    // response, so the dialog is dismissed in those cases.
                    AppUtil.safeDismiss(progressDialog);
                    return null;
                }
            };
            task.execute();
        } catch (JSONException e) {
            // A failure while building the request is only logged, and no request is sent.
            e.printStackTrace();
        }
    }

    /**
     * Copies the strings in order into a JSONArray; an empty list gives an empty array.
     */
    private JSONArray toJsonArray(List<String> list){
        JSONArray jsonArray = new JSONArray();
        for (int i=0; i < list.size(); i++) {
            jsonArray.put(list.get(i));
        }
        return jsonArray;
    }

    /**
     * Returns false so the anonymous option is hidden; it is protected, so a subclass can return
     * true to show it.
     */
    protected boolean isAnonymousAllowed() {
        return false;
    }
}
