/*
 * Shows the user's local slides (videos under two type codes, plus albums) in a grid, lets the
 * user choose one, and attaches it to the post whose id came in the intent. SlideAdapter handles
 * the choice by setting selectedSlide and selectedSlideCode. The top bar button runs
 * shareSelectedSlide, and so does a slideCode extra at start. That method picks a path by slide
 * type: type 20 goes through VideoUploader, whose SlideCallback methods report back here and may
 * run off the main thread, while other types go through SlideUploader. Paths that reach
 * onSlideSelected or onUploadSkipped end in submitToPost, which calls PostApi.uploadVideo and
 * finishes with RESULT_OK.
 */
package cn.galvivo.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.shoot.callback.SlideCallback;
import cn.galvivo.modules.shoot.capture.VideoUploader;
import cn.galvivo.net.PostApi;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.dao.AlbumDao;
import cn.galvivo.ormlite.dao.MaterialDao;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Album;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.activity.hanlder.SlideUploader;
import cn.galvivo.ui.handler.SlidePrivilegeHandler;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.ViewUtil;
import cn.galvivo.util.helper.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalVideoActivity extends BaseActivity implements
        View.OnClickListener, SlideCallback {
    private PostBar postBar;
    /**
     * Post id from the "postId" extra, 0 when absent; submitToPost sends it together with the
     * slide's server id.
     */
    private int postId;
    private TextView createView;
    private GridView gridView;
    private SlideAdapter slideAdapter;
    /**
     * Grid data: the non-deleted slides gathered in onCreate. The adapter reads this list directly
     * by position, so any change to it must be followed by notifyDataSetChanged.
     */
    private List<Slide> slides = new ArrayList<Slide>();
    private VideoUploader videoUploader;
    /**
     * Progress view for the VideoUploader path. showProgressDialog creates it, onPositionSelected
     * updates it and onResult dismisses it.
     */
    private LoadingDialog progressDialogView;

    private String slideCode;
    /**
     * Code of the highlighted slide; getView compares each item's code with it to decide whether
     * to show the selection marker.
     */
    private String selectedSlideCode;
    private Slide selectedSlide;
    /**
     * Loading dialog for the submit and share AsyncTasks, kept apart from progressDialogView and
     * dismissed in their post-execute handlers.
     */
    private Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video);
        postBar = (PostBar) getIntent().getSerializableExtra("post");
        postId = getIntent().getIntExtra("postId", 0);

        slideCode = getIntent().getStringExtra("slideCode");

        // Slides are gathered in a fixed order: type 5 videos, then type 7 albums, then type 20
        // videos. The grid shows them in that order.
        List<Video> videos = VideoDao.getInstance()
                .findByTypeAndWhoId(5, null);
        if (EmptyCheckUtil.hasCollectionItems(videos)) {
            slides.addAll(videos);
        }

        List<Album> albums = AlbumDao.getInstance().findByTypeAndWhoId(
                7, null);
        if (EmptyCheckUtil.hasCollectionItems(albums)) {
            slides.addAll(albums);
        }

        List<Video> lvCache = VideoDao.getInstance().findByTypeAndWhoId(
                20, null);
        if (EmptyCheckUtil.hasCollectionItems(lvCache)) {
            slides.addAll(lvCache);
        }

        // Deleted slides are removed in place. After a removal, i steps back so the item that
        // shifted into slot i is checked too. With delete flags [true, true, false], both flagged
        // items go and one slide is left.
        for (int i = 0; i < slides.size(); i++) {
            Slide slide = slides.get(i);
            if (slide.getDeleteFlag()) {
                slides.remove(slide);
                i--;
            }
        }

        // With a slideCode extra, the matching slide is preselected. If several slides match, the
        // last one in list order wins; if none matches, selectedSlide stays null.
        if (EmptyCheckUtil.hasText(slideCode)) {
            selectedSlideCode = slideCode;
            for (Slide slide : slides) {
                if (slide.getSlideCode().equals(selectedSlideCode)) {
                    selectedSlide = slide;
                }
            }
        }

        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);

        gridView = (GridView) findViewById(R.id.grid_view);
        slideAdapter = new SlideAdapter();
        gridView.setAdapter(slideAdapter);
        gridView.setOnItemClickListener(slideAdapter);

        // Sharing starts at once for a preset code, after the grid exists. When no slide matched,
        // shareSelectedSlide does nothing.
        if (EmptyCheckUtil.hasText(slideCode)) {
            shareSelectedSlide();
        }

        createView = (TextView) findViewById(R.id.create);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.moxin.caipai.R.id.topBarRightBtn:
                shareSelectedSlide();
                break;
        }
    }

    /**
     * Nothing happens without a selection. A Video longer than the privilege time limit is refused
     * with a toast before any upload starts.
     */
    private void shareSelectedSlide() {
        if (selectedSlide != null) {
            if (selectedSlide instanceof Video) {
                int timeLimit = SlidePrivilegeHandler.INS.getVideoShareTimeLimit();
                if (((Video) selectedSlide).getDuration() > timeLimit) {
                    ToastUtil.showToast(this, DateUtils.formatDuration(timeLimit, MyApplication.getResString(R.string.not_share)));
                    return;
                }
            }
            // On this path type 20 slides are cast to Video. If the slide is not yet uploaded, it
            // is uploaded now with progress shown. If it is already uploaded, a worker thread
            // checks the server id, syncs it, and then either submits or uploads again; without a
            // server id it publishes instead.
            if (20 == selectedSlide.getSlideType()) {
                if (videoUploader == null) {
                    videoUploader = new VideoUploader(this);
                }

                showProgressDialog();
                if (!selectedSlide.getUploaded()) {
                    videoUploader.uploadVideo((Video) selectedSlide, true);
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // This runs off the main thread, so results go through onResult and
                            // onSlideSelected, which post their work to the main handler.
                            if (selectedSlide.getIdInServer() != null
                                    && selectedSlide.getIdInServer() > 0) {
                                if (ServerApi.syncSlideId(selectedSlide)) {
                                    if (selectedSlide
                                            .getUploaded()) {
                                        // Success dismisses the progress view; onSlideSelected
                                        // then posts submitToPost.
                                        onResult(true, false, "");
                                        onSlideSelected(selectedSlide);
                                    } else {
                                        videoUploader.uploadVideo(((Video) selectedSlide),
                                                false);
                                    }
                                } else {
                                    // A failed sync dismisses the progress view without a toast,
                                    // because showErrorMsg is false.
                                    onResult(false, false, "");
                                }
                            } else {
                                selectedSlide.setRace("shoot");
                                videoUploader.publishVideo((Video) selectedSlide);
                            }
                        }
                    }).start();

                }
            } else {
                // Other slide types go through SlideUploader. A skipped upload leads straight to
                // submitToPost; an error is only shown as a toast.
                SlideUploader helper = new SlideUploader(this);
                helper.upload(selectedSlide, new SlideUploader.UploadListener() {
                    @Override
                    public void onUploadSkipped() {
                        submitToPost();
                    }

                    @Override
                    public void onUploadError(String error) {
                        ToastUtil.showToast(LocalVideoActivity.this, error);
                    }
                });
            }
        }
    }

    /**
     * Creates the progress view only while the field is null; a call made while the field holds a
     * view shows nothing new.
     */
    public void showProgressDialog() {
        if (progressDialogView == null) {
            progressDialogView
                    = AppUtil.showProgressDialogBlack(this, getString(R.string.sharing_shoot_video));
        }
    }

    /**
     * Builds the material list for shareVideo. It reads the scenes JSON of the type 5 video with
     * the selected code. For each entry of kind 5, it loads the type 7 material named by the
     * entry's code and keeps it only if its config path contains the user image directory. For
     * scenes [{"kind":5,"code":"a"},{"kind":2}], only material "a" is looked up. Any exception is
     * printed and the materials collected so far are returned; with no matching video the list is
     * empty.
     */
    private List<Material> collectMaterials() {
        List<Material> materials = new ArrayList<>();
        try {
            Video video = VideoDao.getInstance().findByCode(5, selectedSlide.getSlideCode());
            if (video != null) {
                JSONArray configsArray = new JSONArray(video.getScenes());
                for (int i = 0; i < configsArray.length(); i++) {
                    JSONObject config = configsArray.getJSONObject(i);
                    int kind = config.getInt("kind");
                    if (kind == 5) {
                        String materialCode = config.getString("code");
                        Material orm = MaterialDao.getInstance().findByCode(7, materialCode);

                        if (orm.getConfigPath().contains(AppConfig.userImageDir)) {
                            orm.setSelected(true);
                            materials.add(orm);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return materials;
    }

    /**
     * Sends the selected slide's server id to the post on a background task. A result of 1 sets
     * RESULT_OK and closes the screen; -1 only dismisses the dialog and leaves the user here.
     */
    private void submitToPost() {
        progressDialog = AppUtil.showProgressDialog(LocalVideoActivity.this, MyApplication.getResString(R.string.loading_data));
        // The raw AsyncTask receives a String[] as its varargs array, which is why doInBackground
        // can cast objects to String[]. The array is empty and doSubmit ignores it.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return doSubmit((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object result) {
                onSubmitDone((Integer) result);
            }

            protected Integer doSubmit(String... param) {
                if (PostApi.uploadVideo(postId, selectedSlide.getIdInServer())) {
                    return 1;
                } else {
                    return -1;
                }
            }

            protected void onSubmitDone(Integer result) {
                AppUtil.safeDismiss(progressDialog);
                if (result == 1) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }.execute(new String[0]);
    }

    /**
     * Request 1024 with RESULT_OK shares the selected slide on the server with privacy "12", the
     * square, novice and follower flags all true, the collected materials, and source "local".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1024
                && resultCode == RESULT_OK) {
            progressDialog = AppUtil.showProgressDialog(LocalVideoActivity.this, MyApplication.getResString(R.string.loading_data));
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    return doUpload((String[]) objects);
                }

                @Override
                protected void onPostExecute(Object result) {
                    onUploadDone((Integer) result);
                }

                protected Integer doUpload(String... param) {
                    String privacy = "12";
                    boolean share2square = true;
                    boolean share2novice = true;
                    boolean share2follower = true;
                    ShareObject shareJson = ServerApi.shareVideo(
                            selectedSlide.getIdInServer(), privacy,
                            share2square, share2novice, share2follower,
                            collectMaterials(), null, null, "local");
                    if (shareJson != null) {
                        return 1;
                    } else {
                        return -1;
                    }
                }

                protected void onUploadDone(Integer result) {
                    AppUtil.safeDismiss(progressDialog);
                    // On success the slide is marked uploaded and saved through the DAO matching
                    // its class. Slides here come only from VideoDao and AlbumDao, so anything
                    // that is not a Video is an Album. shareSelectedSlide then runs again; for
                    // type 20 it now takes the already-uploaded branch.
                    if (result == 1) {
                        selectedSlide.setUploaded(true);

                        if (selectedSlide instanceof Video) {
                            VideoDao.getInstance().update((Video) selectedSlide);
                        } else {
                            AlbumDao.getInstance().update((Album) selectedSlide);
                        }
                        shareSelectedSlide();
                    }
                }
            }.execute(new String[0]);
        }
    }

    /**
     * Nothing is needed here when the uploader reports loading.
     */
    @Override
    public void onLoaded() {
    }

    /**
     * Posts to the main handler because this can be called from the worker thread in
     * shareSelectedSlide, while submitToPost shows a dialog and starts an AsyncTask, both
     * main-thread work. submitToPost reads selectedSlide, not the argument.
     */
    @Override
    public void onSlideSelected(final Slide slide) {
        MyApplication.getMainHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        submitToPost();
                    }
                });
    }

    /**
     * Forwards upload progress to the progress view on the main thread; ignored if the view was
     * never created.
     */
    @Override
    public void onPositionSelected(final int position) {
        MyApplication.getMainHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialogView != null) {
                            progressDialogView.setProgress(position);
                        }
                    }
                });
    }

    /**
     * Always dismisses the progress view. A toast appears only when success is false and
     * showErrorMsg is true; it shows errMsg, or the generic share-failure text when errMsg is
     * empty.
     */
    @Override
    public void onResult(final boolean success, final boolean showErrorMsg,
                         final String errMsg) {
        MyApplication.getMainHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.safeDismiss(progressDialogView);
                        if (!success && showErrorMsg) {
                            if (EmptyCheckUtil.hasText(errMsg)) {
                                ToastUtil.showToast(LocalVideoActivity.this,
                                        errMsg);
                            } else {
                                ToastUtil.showToast(LocalVideoActivity.this,
                                        MyApplication.getResString(R.string.share_shoot_video_fail));
                            }
                        }
                    }
                });
    }

    /**
     * Grid adapter over slides that also handles taps, so the selection state it changes lives in
     * the activity's fields.
     */
    public class SlideAdapter extends BaseAdapter implements
            AdapterView.OnItemClickListener {

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return getSlide(position);
        }

        @Override
        public int getCount() {
            return slides.size();
        }

        public Slide getSlide(int position) {
            return slides.get(position);
        }

        /**
         * Views are recycled through a ViewHolder stored under tag_first. Cover and title are
         * refreshed only when the slide's logo path differs from the one cached in the holder, so
         * a recycled view already showing that cover skips reloading. The selection marker is
         * recomputed on every call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Slide slide = getSlide(position);
            View view;
            ViewHolder holder;
            if (convertView == null) {
                view = LayoutInflater.from(LocalVideoActivity.this).inflate(
                        R.layout.squre_item, parent, false);
                holder = new ViewHolder();
                holder.coverView = (ImageView) view
                        .findViewById(R.id.first_page);
                holder.hdView = (ImageView) view.findViewById(R.id.hd);
                holder.titleView = (TextView) view.findViewById(R.id.title);
                holder.selectedView = view.findViewById(R.id.video_selected);
                // The logo is hidden once, at inflation; recycled views keep it hidden.
                view.findViewById(R.id.logo).setVisibility(View.GONE);
                view.setTag(R.id.tag_first, holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag(R.id.tag_first);
            }

            if (!slide.getLogoPath().equals(holder.coverPath)) {
                ViewUtil.setFirstPageHeight(view, 0);
                holder.coverPath = slide.getLogoPath();
                holder.hdView.setVisibility(View.INVISIBLE);
                ImageLoader.loadImage(holder.coverView, holder.coverPath, null, R.drawable.placeholder_160_90, true);
                holder.titleView.setText(slide.getName());
            }

            if (!slide.getSlideCode().equals(selectedSlideCode)) {
                holder.selectedView.setVisibility(View.INVISIBLE);
            } else {
                holder.selectedView.setVisibility(View.VISIBLE);
            }
            return view;
        }

        /**
         * A tap sets both the selection code and the selected object. notifyDataSetChanged then
         * redraws the grid so the markers follow the new code.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Slide slide = getSlide(position);
            selectedSlideCode = slide.getSlideCode();
            selectedSlide = slide;
            slideAdapter.notifyDataSetChanged();
        }

        /**
         * Per-view cache; coverPath records which image the view currently shows.
         */
        public class ViewHolder {
            public ImageView coverView;
            public ImageView hdView;
            public TextView titleView;
            public String coverPath;
            public View selectedView;
        }

    }

}
