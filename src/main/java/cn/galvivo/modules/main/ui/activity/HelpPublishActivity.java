/*
 * Lets the user write a post with a title, body text and up to nine photos, then publish it. The
 * picked photos live in a shared multi-select singleton. It is cleared on creation, copied into
 * selectedPhotos when an AddPhotoDoneEvent arrives, and trimmed when a RemovePhotoEvent arrives;
 * EventBus delivers both events on the main thread. Submitting publishes at once, or, when photos
 * exist, first uploads them from a worker thread and publishes only after every upload reports
 * success. The Handler carries dialog, toast and publish steps from that thread and from the
 * upload callbacks back to the main thread.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.UploadFile;
import cn.galvivo.bean.eventbus.AddPhotoDoneEvent;
import cn.galvivo.bean.eventbus.PostCreateDoneEvent;
import cn.galvivo.bean.eventbus.RemovePhotoEvent;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.main.model.bean.PhotoMultiSelectInstance;
import cn.galvivo.modules.main.model.bean.PostCreateBean;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HelpPublishActivity extends BaseActivity implements View.OnClickListener {

    protected EditText titleEdit, contentEdit;
    private Button submitButton;
    private TextView countText;
    private TextView anonymousView;
    /**
     * The text watchers check these limits to show warnings and the remaining-character label.
     */
    private int titleMaxLength = 30, contentMaxLength = 300;

    private RecyclerView photoList;
    private PhotoAdapter photoAdapter;

    /**
     * Once selectedPhotos reaches this size, the adapter drops the trailing add tile.
     */
    private int maxPhotoCount = 9;
    /**
     * Set when a photo is removed and cleared when a preview opens, so onResume rebinds the list
     * only after a removal.
     */
    private boolean needsRefresh;

    /**
     * Created in a field initializer, which runs while the activity is built on the main thread,
     * so its posts run on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * clearTop is passed on to PushHelper, which launches the intent.
     */
    public static void start(Context context, boolean clearTop) {
        Intent intent = new Intent(context, HelpPublishActivity.class);
        PushHelper.startActivity(context, intent, clearTop);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_publish);
        // Clears the process-wide selection so that photos picked for an earlier post do not carry
        // over into this one.
        PhotoMultiSelectInstance.INSTANCE.clearCache();

        submitButton = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        submitButton.setOnClickListener(this);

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
                // The warning shows whenever the title is 30 or more characters long, so exactly
                // 30 triggers it; the submit state is then recomputed.
                if (s.length() >= titleMaxLength) {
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
                // With 280 characters typed the label shows 20; longer text makes left negative,
                // and that value is shown as it is.
                int left = contentMaxLength - length;
                countText.setText("还可以输入" + left + "字");
                if (length >= contentMaxLength) {
                    ToastUtil.showToast(activity, "内容不可超过" + contentMaxLength + "字符");
                }
                updateSubmitState();
            }
        });

        // Assigned after the content watcher is attached; the watcher reads it only on later text
        // changes, by which point it is set.
        countText = (TextView) findViewById(R.id.tv_count);

        anonymousView = (TextView) findViewById(R.id.tv_anonymous);
        anonymousView.setOnClickListener(this);

        // Always visible here because isAnonymousAllowed returns true; a subclass that overrides
        // it to return false hides the toggle.
        if (isAnonymousAllowed()) {
            anonymousView.setVisibility(View.VISIBLE);
        } else {
            anonymousView.setVisibility(View.GONE);
        }

        photoList = (RecyclerView) findViewById(R.id.recycler_view);
        photoList.setLayoutManager(new MyLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        photoList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Adds 5dp on all four sides of every thumbnail, so neighbours sit 10dp apart.
                int offset = AppUtil.dp2px(5);
                outRect.left = offset;
                outRect.top = offset;
                outRect.right = offset;
                outRect.bottom = offset;
            }
        });
        photoAdapter = new PhotoAdapter();
        photoList.setAdapter(photoAdapter);

        // Registered after the views and adapter exist, so event handlers can use them; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        updateSubmitState();
    }

    /**
     * Enabled only when both title and content have text according to EmptyCheckUtil.hasText;
     * photos are optional. The call at the end of onCreate sets the starting state.
     */
    private void updateSubmitState() {
        if (EmptyCheckUtil.hasText(titleEdit.getText().toString())
                && EmptyCheckUtil.hasText(contentEdit.getText().toString())) {
            //enable
            submitButton.setEnabled(true);
            submitButton.setTextColor(Color.parseColor("#f55a45"));
        } else {
            //disabled
            submitButton.setEnabled(false);
            submitButton.setTextColor(Color.parseColor("#80222222"));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == com.moxin.caipai.R.id.topBarRightBtn) {
            submit();
        } else if (id == R.id.tv_anonymous) {
            // Toggles the selected state, which publishPost later sends as the anonymous flag.
            anonymousView.setSelected(!anonymousView.isSelected());
        }
    }

    /**
     * Local copy of the shared selection that backs the adapter and the upload list; index i here
     * is adapter position i.
     */
    protected List<MediaInfo> selectedPhotos = new ArrayList<>();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AddPhotoDoneEvent event) {
        // Replaces rather than appends, so after each pick this list mirrors the shared list.
        selectedPhotos.clear();
        selectedPhotos.addAll(PhotoMultiSelectInstance.INSTANCE.selectMediaList);
        refreshPhotos();
    }

    private void refreshPhotos() {
        photoAdapter.notifyDataSetChanged();

        // After a 200 ms delay, scrolls to the last item, which is the add tile while fewer than
        // nine photos are shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                photoList.scrollToPosition(photoAdapter.getItemCount() - 1);

            }
        }, 200);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RemovePhotoEvent event) {
        int pos = event.pos;
        // A position of -1 or one past the end is ignored.
        if (event.pos != -1 && event.pos < selectedPhotos.size()) {
            //取消选择图片
            needsRefresh = true;
            MediaInfo mediaInfo = selectedPhotos.get(pos);
            List<MediaInfo> subList = PhotoMultiSelectInstance.INSTANCE.selectedMediaMap.get(mediaInfo.bucket);
            if (EmptyCheckUtil.hasCollectionItems(subList)) {
                subList.remove(mediaInfo);
            }
            // Renumbers later picks. With selectNum values 1, 2, 3, removing the second gives
            // selNum 2, so the loop starts at index 2 and turns the third photo's 3 into 2.
            int selNum = mediaInfo.selectNum;
            for (int i = selNum; i < PhotoMultiSelectInstance.INSTANCE.selectMediaList.size(); i++) {
                MediaInfo info = PhotoMultiSelectInstance.INSTANCE.selectMediaList.get(i);
                if (info.selectNum > 0) {
                    info.selectNum --;
                }
            }

            // The shared list, the per-bucket map and this list all drop the photo, and its number
            // resets to 0. The adapter is not notified here; onResume does that through
            // needsRefresh.
            PhotoMultiSelectInstance.INSTANCE.selectMediaList.remove(mediaInfo);
            mediaInfo.selectNum = 0;

            selectedPhotos.remove(pos);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsRefresh) {
            refreshPhotos();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private int uploadProgress;
    private int uploadedCount;
    protected LoadingDialog progressDialog;

    /**
     * When photos are present they are uploaded first; otherwise the post is sent at once.
     */
    private void submit() {
        if (selectedPhotos.size() > 0) {
            uploadPhotos();
        } else {
            publishPost();
        }
    }

    private void uploadPhotos() {
        // Both values split 100 among the photos. With 4 photos, 25 is added per finished upload,
        // and each upload's own 0–100 progress is scaled by 0.25 on top of the running total.
        final int progressStep = (int) (100.0f / selectedPhotos.size());
        final float progressFraction = 1.0f / selectedPhotos.size();
        progressDialog = AppUtil.showProgressDialog(activity, "正在上传图片");
        // The photo copies and the signature request run synchronously inside this thread, not on
        // the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<UploadFile> uploadFileList = new ArrayList<>();
                for (int i = 0; i < selectedPhotos.size(); i++) {
                    MediaInfo info = selectedPhotos.get(i);
                    // Each photo gets a fresh remote path, stored on its MediaInfo so publishPost
                    // can send it in the images list.
                    info.uploadPath = AppUtil.getPhotoUploadPath();
                    UploadFile uploadFile = new UploadFile(info.uploadPath);
                    // The file uploaded is the copy returned by copyPhotoByMinSize with 720, not
                    // the original imagePath.
                    uploadFile.setLocalPath(SlidePhotoHandler.copyPhotoByMinSize(info.imagePath, 720));
                    uploadFileList.add(uploadFile);
                }
                // When this returns false, no file is uploaded and only the failure branch below
                // runs.
                boolean success = ServerApi.requestUploadSigns(uploadFileList);

                uploadedCount = 0;
                if (success) {
                    for (int i = 0; i < uploadFileList.size(); i++) {
                        UploadFile uploadFile = uploadFileList.get(i);
                        CloudAdapter.INSTANCE.writeFile(uploadFile, new CloudAdapter.UploadListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onProgress(int progress) {
                                // Shows the running total plus this file's scaled share. For
                                // example, 25 + 60 × 0.25 = 40 with four photos, one already
                                // finished.
                                updateUploadProgress((int) (uploadProgress + progress * progressFraction));
                            }

                            @Override
                            public void onFinish(boolean success) {
                                if (success) {
                                    uploadedCount++;
                                    uploadProgress += progressStep;
                                    updateUploadProgress(uploadProgress);
                                    // Publishing starts only when the success count equals the
                                    // file count, and it is posted to the Handler so it runs on
                                    // the main thread.
                                    if (uploadedCount == uploadFileList.size()) {
                                        //没有失败
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                publishPost();
                                            }
                                        });
                                    }
                                } else {
                                    // A failed file dismisses the dialog and shows an error; the
                                    // success count can then never reach the total, so publishPost
                                    // is not called.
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
                            public void onError(String msg) {

                            }
                        });
                    }
                } else {
                    //签名获取失败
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
     * The dialog is a view, so each update is posted to the main thread.
     */
    private void updateUploadProgress(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(progress);
            }
        });
    }

    /**
     * Reuses the upload dialog when one exists, changing only its message; otherwise opens a new
     * dialog.
     */
    protected void publishPost() {
        if (progressDialog != null) {
            progressDialog.setMessage("正在提交帖子");
        } else {
            progressDialog = AppUtil.showProgressDialog(activity, "正在提交帖子");
        }
        PostCreateBean bean = new PostCreateBean();
        bean.title = titleEdit.getText().toString();
        bean.desc = contentEdit.getText().toString();
        // Remote paths set by uploadPhotos, in selection order; the list is empty when no photos
        // were chosen.
        bean.images = new ArrayList<>();
        for (int i = 0; i < selectedPhotos.size(); i++) {
            bean.images.add(selectedPhotos.get(i).uploadPath);
        }
        // When isAnonymousAllowed returns false, the anonymous field is not set.
        if (isAnonymousAllowed()) {
            bean.anonymous = anonymousView.isSelected();
        }
        RetrofitManager.getInstance().getApi()
                .createPost(bean)
                .enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                        AppUtil.safeDismiss(progressDialog);
                        // A missing response or body only dismisses the dialog, with no message.
                        if (response == null || response.body() == null) {
                            return;
                        }
                        BaseResponse<EmptyResponse> baseResponse = response.body();
                        // State 200 notifies listeners through PostCreateDoneEvent and closes the
                        // screen; 401110 opens phone binding. Any non-empty server message is
                        // shown in every case, including success.
                        if (baseResponse.state == 200) {
                            EventBus.getDefault().post(new PostCreateDoneEvent(""));
                            finish();
                        } else if (baseResponse.state == 401110) {
                            BindPhoneActivity.start(activity, "comment", false);
                        }
                        if (EmptyCheckUtil.hasText(baseResponse.msg)) {
                            ToastUtil.showToast(activity, baseResponse.msg);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                        AppUtil.safeDismiss(progressDialog);
                        ToastUtil.showToast(activity, "提交失败");
                    }
                });
    }

    protected boolean isAnonymousAllowed() {
        return true;
    }

    /**
     * Positions 0 to size-1 show photos; position size, present only below maxPhotoCount, is the
     * add tile.
     */
    private class PhotoAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPhotoHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPhotoHolder((PhotoViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // With 9 photos the count is 9 and there is no add tile; with 3 photos it is 4.
            if (selectedPhotos.size() >= maxPhotoCount) {
                return selectedPhotos.size();
            }
            return selectedPhotos.size() + 1;
        }

        public PhotoViewHolder createPhotoHolder(ViewGroup parent, int viewType) {
            return new PhotoViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_help_publish_photo, parent, false));
        }

        public void bindPhotoHolder(final PhotoViewHolder holder, int position) {
            if (position == selectedPhotos.size()) {
                holder.imageView.setImageResource(R.drawable.studio_upload_add);
            } else {
                MediaInfo info = selectedPhotos.get(position);
                ImageLoader.loadImageDirect(activity, info.imagePath, R.drawable.placeholder_100_100, holder.imageView);
            }
        }

    }

    private class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imageView;

        public PhotoViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            imageView = (ImageView) itemView.findViewById(R.id.item_img);
        }

        @Override
        public void onClick(View v) {
            // Compares the position with selectedPhotos.size() at click time, the same test
            // bindPhotoHolder uses to pick the add tile.
            int pos = getAdapterPosition();
            if (pos == selectedPhotos.size()) {
                //点击添加图片
                PhotoMultiSelectActivity.start(activity, "", true, false);
            } else {
                //查看大图
                needsRefresh = false;
                // needsRefresh is cleared before the preview opens, so onResume rebinds only if
                // removals arrive while the preview is showing. The preview gets every image path
                // and opens at the tapped position.
                ArrayList<String> previewList = new ArrayList<>();
                for (int i = 0; i < selectedPhotos.size(); i++) {
                    previewList.add(selectedPhotos.get(i).imagePath);
                }
                PhotoMultiPreviewActivity.start(activity, previewList, true,
                        true, pos, false);
            }
        }
    }
}
