/*
 * Lets the user choose a time range of a video, rotate it and, for tall clips, a vertical clip
 * offset, then reports the choice through EventBus and closes. onCreate reads the extras written
 * by startWithParams, keeps only mp4/flv/f4v paths, and loads metadata on an AsyncTask. When
 * loading finishes, the thumb bar cursors are restored, the player view is sized to its container
 * and playback seeks to the saved start. A self-reposting Handler message polls the player every
 * 20 ms to move the play cursor and loop back at the right cursor. Cursor times, rotation and clip
 * top feed hasChanges, which picks between an update event and a selection event.
 */
package cn.galvivo.modules.album_new.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.application.BaseFullScreenActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.SelectPhotoAndVideoEvent;
import cn.galvivo.bean.eventbus.UpdatePhotoAndVideoEvent;
import cn.galvivo.modules.album_new.model.bean.VideoCropBean;
import cn.galvivo.modules.album_new.ui.views.CropVideoView;
import cn.galvivo.modules.album_new.ui.views.RotateVideoView;
import cn.galvivo.modules.album_new.ui.views.VideoCropThumbBarWidget;
import cn.galvivo.renderer.VideoReader;
import cn.galvivo.ui.handler.SlidePrivilegeHandler;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.ProgressCallback;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.event.Analytics;
import com.galmelix.zhang.videothumbbar.VideoInfo2;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoCropActivity extends BaseFullScreenActivity implements View.OnClickListener {

    private String videoFilePath;

    /**
     * Assigned on the worker thread in readVideoInfo. Its height field holds the reader's
     * duration, width holds the source rotation (reader degree times 90), duration the longest
     * selectable span and position the shortest.
     */
    private VideoInfo2 videoInfo;

    private ImageView backButton;
    private ImageView deleteButton;
    private View rotateButton;

    private RelativeLayout videoContainer;
    private CropVideoView cropView;
    private RotateVideoView videoView;
    private ImageView coverImage;

    private View guideBox;

    /**
     * 视频播放的pos保存
     */
    private int seekPosition = -1;

    /**
     * Set by checkVideoFile, which must run before initViews because setIsMp4 and the choice of
     * prepared-listener type read it.
     */
    private boolean isMp4;
    /**
     * Set by updateLayoutSize when the on-screen crop area is taller than 4:3. When false,
     * getClipTopValue returns -1.
     */
    private boolean isTallVideo;

    /**
     * Source size and rotation copied in onInfoReady. layoutVideo swaps width and height in place
     * when the rotation is 90 or 270.
     */
    private int videoWidth;
    private int videoHeight;
    private int videoDegree;

    /**
     * User rotation in degrees, raised by 90 per tap and never wrapped here. Only
     * finishWithSelection reduces it modulo 360.
     */
    private int rotation;

    /**
     * View size chosen by layoutVideo before any user rotation. rotateVideo takes its aspect ratio
     * from these values, so they must be set before it runs.
     */
    private int displayWidth;
    private int displayHeight;

    private VideoCropThumbBarWidget thumbBar;

    /**
     * Range from an earlier edit, taken from the intent. Both zero means the video was never
     * edited.
     */
    private float startTime;
    private float endTime;
    private int minDuration = SlidePrivilegeHandler.INS.getNewAlbumVideoMin();
    private int maxDuration = SlidePrivilegeHandler.INS.getNewAlbumVideoMax();
    private boolean isEdit;
    private int initialDegree;
    private LoadingDialog loadingDialog;
    /**
     * Clip top from an earlier edit, or -1 when the extra is absent. hasChanges compares it with
     * the current value.
     */
    private int initialVideoTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_crop);

        Analytics.reportStatus(133, (JSONObject) null);

        // Keys match those written by startWithParams.
        videoFilePath = getIntent().getStringExtra("videofilepath");
        isEdit = getIntent().getBooleanExtra("isedit", false);
        startTime = getIntent().getFloatExtra("starttime", 0);
        endTime = getIntent().getFloatExtra("endtime", 0);
        initialDegree = getIntent().getIntExtra("degree", 0);
        initialVideoTop = getIntent().getIntExtra("videotop", -1);

        // A blank path ends the screen at once. The return is needed because every later step
        // dereferences the path.
        if(EmptyCheckUtil.isBlankText(videoFilePath)){
            finish();
            return;
        }
        // finish() does not stop onCreate, so views and loading still run after an unsupported
        // extension. The extension test is case-sensitive, so ".MP4" is rejected.
        checkVideoFile();
        initViews();
        loadVideoInfo();
        initGuide();
    }

    private void initGuide() {
        boolean isFirst = MyPreference.INSTANCE.getBooleanDefaultFalse(MyPreference.INSTANCE.guide_new_album_video_crop);
        guideBox = findViewById(R.id.guide_box);
        // The flag stays false until the user taps guide_know, so the guide shows on every visit
        // until then.
        if (!isFirst) {
            guideBox.setVisibility(View.VISIBLE);
            guideBox.setOnClickListener(this);
            findViewById(R.id.guide_know).setOnClickListener(this);
        } else {
            guideBox.setVisibility(View.GONE);
        }
    }

    private void checkVideoFile() {
        if (!videoFilePath.endsWith(".mp4") && !videoFilePath.endsWith(".flv") && !videoFilePath.endsWith(".f4v")) {
            finish();
        } else if (videoFilePath.endsWith(".mp4")) {
            isMp4 = true;
        }
    }

    /**
     * Created with the main thread's looper at construction, so updatePlayProgress and the posted
     * runnables all touch views on the UI thread.
     */
    private Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0x0071){
                updatePlayProgress();
            }
        }
    };

    /**
     * While playing, copies the position into seekPosition and the play cursor. It stops 100 ms
     * before the right cursor: with the right cursor at 10.0 the check fires at 9900 ms or later,
     * pauses, hides the cursor and rewinds to the left cursor.
     */
    private void updatePlayProgress() {
        if(videoView != null){
            if(videoView.isPlaying()){
                seekPosition = videoView.getCurrentPosition();
                thumbBar.setPlayCursor(seekPosition);
                if(seekPosition >= thumbBar.getRightCursorTime()*1000 - 100){
                    videoView.pause();
                    thumbBar.hidePlayCursor();
                    videoView.seekTo((int) (thumbBar.getLeftCursorTime()*1000));
                }
            }else{
                thumbBar.hidePlayCursor();
            }
        }else{
            thumbBar.hidePlayCursor();
        }

        // Reposts on every path, so the loop runs from onStart until onStop removes the pending
        // message.
        uiHandler.sendEmptyMessageDelayed(0x0071, 20);
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        deleteButton = (ImageView) findViewById(R.id.iv_delete);
        findViewById(R.id.iv_confirm).setOnClickListener(this);
        rotateButton = findViewById(R.id.iv_rotate);
        videoContainer = (RelativeLayout) findViewById(R.id.rl_video_container);
        cropView = (CropVideoView) findViewById(R.id.cvv_view);
        videoView = (RotateVideoView) findViewById(R.id.rvv_play);
        coverImage = (ImageView) findViewById(R.id.iv_cover);

        // The video view keeps references to the cover image and the crop overlay.
        // updateLayoutSize later sizes the overlay and setCropState drives it.
        videoView.setImageViewCover(coverImage);//加载图片
        videoView.setCropVideoView(cropView);
        videoView.setIsMp4(isMp4);
        thumbBar = (VideoCropThumbBarWidget) findViewById(R.id.video_thumb_bar);
        backButton.setOnClickListener(this);
        deleteButton.setVisibility(View.GONE);
        rotateButton.setOnClickListener(this);

        // Dragging pauses playback, scrubs by seeking on each move, and on release seeks and
        // resumes, so the preview follows the cursor being moved.
        thumbBar.setListener(new VideoCropThumbBarWidget.CropListener() {
            @Override
            public void onCropStart(View view, float timeInSec, boolean left) {
                //开始拖动
                if(videoView.isPlaying()){
                    videoView.pause();
                }
            }

            @Override
            public void onCropMove(View view, float timeInSec, boolean left) {
                videoView.seekTo((int) (timeInSec * 1000));
            }

            @Override
            public void onCropEnd(View view, float timeInSec, boolean left) {
                // On a left release, playback restarts from the bar's own left cursor rather than
                // the reported time.
                if(left){
                    videoView.seekTo((int) (thumbBar.getLeftCursorTime() * 1000));
                }else{
                    videoView.seekTo((int) timeInSec * 1000);
                }
                videoView.play();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the polling loop, which pairs with removeMessages in onStop.
        updatePlayProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // seekPosition is -1 until a poll while playing or the prepared callback sets it, so a
        // resume before the player has ever prepared skips the reattach.
        if (videoView != null && seekPosition != -1) {
            videoView.reattachSurface();
            // The 200 ms delay gives the reattached surface time before seekToSavedPosition plays
            // and seeks.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    seekToSavedPosition();
                }
            }, 200);
        }
    }

    /**
     * Plays, seeks, then pauses, leaving a still frame at the saved position. Any value of 0 or
     * below seeks to the start.
     */
    private void seekToSavedPosition() {
        videoView.play();
        if (seekPosition > 0) {
            videoView.seekTo(seekPosition);
        } else {
            videoView.seekTo(0);
        }
        videoView.pause();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                handleBack();
                break;
            case R.id.iv_delete:
                confirmDeleteDialog();
                break;
            case R.id.iv_rotate:
                Analytics.reportStatus(134, (JSONObject) null);
                // After five taps rotation is 450. rotateVideo only tests it modulo 180, and a
                // view rotation of 450 looks the same as 90.
                rotation += 90;
                rotateVideo(rotation);
                break;
            case R.id.iv_confirm:
                Analytics.reportStatus(136, (JSONObject) null);
                confirmCrop();
                break;
            case R.id.guide_know:
                MyPreference.INSTANCE.setBoolean(MyPreference.INSTANCE.guide_new_album_video_crop, true);
                guideBox.setVisibility(View.GONE);
                break;
        }
    }

    private void handleBack() {
        Analytics.reportStatus(135, (JSONObject) null);
        // Only an edit session with changes asks before leaving. Otherwise back closes without
        // posting any event.
        if(isEdit && hasChanges()){
            confirmSaveDialog();
        }else{
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * 视频是否进行过编辑操作
     */
    private boolean hasChanges(){
        if(startTime == 0 && endTime == 0 && initialDegree == 0){
            if(rotation != 0){
                return true;
            }
            if(thumbBar.getLeftCursorTime() > 0){
                return true;
            }
            if(thumbBar.getRightCursorTime() != videoInfo.height){
                return true;
            }
            return initialVideoTop != getClipTopValue();
        }else{
            if(startTime != thumbBar.getLeftCursorTime()){
                return true;
            }
            if(endTime != thumbBar.getRightCursorTime()){
                return true;
            }
            if(initialDegree != rotation){
                return true;
            }
            return initialVideoTop != getClipTopValue();
        }
    }

    private void confirmSaveDialog() {
        MessageDialog.showConfirm(this, "是否保存视频？", new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                saveCrop();
            }

            @Override
            public void onNegative() {
                finish();
            }
        });
    }

    private void confirmDeleteDialog() {
        MessageDialog.showConfirm(this, "是否删除视频？", new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                // A delete event carries neutral values: no crop, zero range and degrees, and
                // videoTop -1.
                UpdatePhotoAndVideoEvent event = new UpdatePhotoAndVideoEvent("");
                event.isDelete = true;
                event.videoCrop = false;
                event.startTime = 0;
                event.endTime = 0;
                event.rotateDegree = 0;
                event.videoDegree = 0;
                event.videoTop = -1;
                event.type = "type_video";
                EventBus.getDefault().post(event);
                VideoCropActivity.this.finish();
            }

            @Override
            public void onNegative() {

            }
        });
    }

    private void confirmCrop() {
        // Uses the same units as the cursor times. With a minimum of 3 and a maximum of 15: 2.5
        // shows the too-short toast, 16 the too-long toast, and 10 goes on to saveCrop.
        float selectedDuration =  thumbBar.getRightCursorTime()- thumbBar.getLeftCursorTime();
        if (selectedDuration < minDuration) {
            ToastUtil.showToast(this, "视频太短,无法上传");
        } else if (selectedDuration > maxDuration) {
            ToastUtil.showToast(this, "单个素材不能大于" + SlidePrivilegeHandler.INS.getNewAlbumVideoMax() + "秒");
        } else {
            saveCrop();
        }
    }

    private void saveCrop() {
        // An edit session with changes posts an update event. A new pick, or an edit without
        // changes, posts a selection event.
        if(isEdit && hasChanges()){
            saveAndFinish(videoFilePath, false);
        }else{
            finishWithSelection();
        }
    }

    private void finishWithSelection() {
        SelectPhotoAndVideoEvent event = new SelectPhotoAndVideoEvent(
                "", "type_video",
                thumbBar.getLeftCursorTime(),
                thumbBar.getRightCursorTime(),
                rotation % 360);

        if (videoInfo != null) {
            // Takes the source rotation from videoInfo.width and the duration from
            // videoInfo.height, as readVideoInfo stored them.
            event.videoDegree = videoInfo.width;
            event.videoWidth = (int) videoInfo.cropRect.width();
            event.videoHeight = (int) videoInfo.cropRect.height();
            event.videoThumbPath = thumbBar.formatTime(event.videoRotateDegree);
            event.videoDuration = videoInfo.height;
        }
        event.videoTop = getClipTopValue();
        EventBus.getDefault().post(event);
        finish();
    }

    /**
     * Scales the crop view's clip top by the longer source side. For a 1080x1920 source and a clip
     * top of 0.1, it returns 192.
     */
    private int getClipTopValue(){
        if(isTallVideo){
            int videoSize = Math.max(videoWidth, videoHeight);
            return (int) (videoSize * videoView.cropView.getClipTop());
        }else{
            //不需要竖向裁剪的视频
            return -1;
        }
    }

    /**
     * Refits the view from the pre-rotation aspect. For a 90 or 270 turn, the container's other
     * side becomes the view's long side, because the view is drawn rotated. Example: display
     * 1080x608 (aspect about 1.78) in a 1080x1500 container, rotated 90 gives width 1500 and
     * height 844, which fits, so on screen it covers 844 by 1500. A square display matches neither
     * branch and keeps its size.
     */
    private void rotateVideo(int rotateDegree) {
        double vw = 1*displayWidth;
        double vh = 1*displayHeight;
        double aspect = vw / vh;
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        if (vw > vh) {
            if (rotateDegree % 180 == 0) {//旋转0度，左右
                lp.width = videoContainer.getWidth();
                lp.height = (int) (lp.width / aspect);
            } else {//旋转90度，上下
                lp.width = videoContainer.getHeight();
                lp.height = (int) (lp.width / aspect);
            }
            // Clamps to the container height so the rotated view still fits.
            if (lp.height > videoContainer.getHeight()) {//高超过父容器
                lp.height = videoContainer.getHeight();
                lp.width = (int) (lp.height * aspect);
            }
        } else if (vh > vw) {
            if (rotateDegree % 180 == 0) {//旋转0度，上下
                lp.height = videoContainer.getHeight();
                lp.width = (int) (lp.height * aspect);
            } else {//旋转90度，左右
                lp.height = videoContainer.getWidth();
                lp.width = (int) (lp.height * aspect);
            }
            if (lp.width > videoContainer.getWidth()) {//宽超出父容器
                lp.width = videoContainer.getWidth();
                lp.height = (int) (lp.width / aspect);
            }
        }
        videoView.setLayoutParams(lp);
        updateLayoutSize(lp.width, lp.height);
        videoView.setRotation(rotateDegree);
    }

    /**
     * Swaps the sides for odd quarter turns so the crop overlay matches the rotated footprint. It
     * reads the field rotation, not the caller's value. With 844x1500 on screen, 1500/844 is about
     * 1.78, above 1.33, so the clip is treated as tall and the top can be cropped.
     */
    private void updateLayoutSize(int vw, int vh) {
        if(rotation % 180 != 0) {
            int temp = vw;
            vw = vh;
            vh = temp;
        }
        ViewGroup.LayoutParams lp = cropView.getLayoutParams();
        lp.width = vw;
        lp.height = vh;
        cropView.setLayoutParams(lp);
        if(vh*1.0f/vw > 4f/3){
            //竖向长视频，需要切割顶部
            videoView.setCropState(true, rotation);
            isTallVideo = true;
        }else{
            videoView.setCropState(false, rotation);
            isTallVideo = false;
        }
    }

    private void loadVideoInfo() {
        // A progress dialog shows before loading. readVideoInfo runs off the UI thread, and
        // onInfoReady runs back on it with the result.
        new AsyncTask(){
            private LoadingDialog progressDialog;

            @Override
            protected Object doInBackground(Object[] objects) {
                return readVideoInfo((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                onInfoReady((Boolean) o);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtil.showProgressDialog(VideoCropActivity.this, getString(R.string.v_i));
                super.onPreExecute();
            }

            protected Boolean readVideoInfo(String... params) {
                videoInfo = new VideoInfo2();
                videoInfo.videoPath = videoFilePath;
                videoInfo.duration = SlidePrivilegeHandler.INS.getNewAlbumVideoMax();
                videoInfo.position = SlidePrivilegeHandler.INS.getNewAlbumVideoMin();
                VideoReader reader = new VideoReader(videoInfo.videoPath);
                videoInfo.reader = reader;
                videoInfo.height = (float) reader.getDuration();
                videoInfo.width = reader.getDegree()*90;
                videoInfo.cropRect = new RectF(0, 0, reader.getVideoWidth(), reader.getVideoHeight());
                videoInfo.thumbPath = Md5Util.fileMd5(videoFilePath);

                // Videos shorter than the minimum fail, and onInfoReady closes the screen.
                if(videoInfo.height < SlidePrivilegeHandler.INS.getNewAlbumVideoMin()){
                    return false;
                }
                // the maximum selectable length cannot exceed the video length
                if(videoInfo.height <= videoInfo.duration){
                    videoInfo.duration = videoInfo.height;
                }
                return true;
            }

            protected void onInfoReady(Boolean result) {
                AppUtil.safeDismiss(progressDialog);
                // Runs before the result check, so the bar gets the parameters even when the
                // screen is about to close.
                thumbBar.setVideoParams(videoInfo);
                videoDegree = videoInfo.width;
                videoWidth = (int) videoInfo.cropRect.width();
                videoHeight = (int) videoInfo.cropRect.height();

                if(!result){
                    finish();
                }else{
                    // A saved range is restored only if it is longer than the minimum. A fresh
                    // pick (0 to 0 gives 0 - 0 - 3 < 0 with a minimum of 3) starts at full length.
                    if(endTime - startTime  - minDuration > 0){
                        thumbBar.setRightCursorTime(endTime);
                    }else{
                        thumbBar.setRightCursorTime(videoInfo.height);
                    }
                    if(startTime > 0) {
                        thumbBar.setLeftCursorTime(startTime);
                        thumbBar.setBackEnable(false);
                    } else {
                        thumbBar.setLeftCursorTime(0);
                        thumbBar.setBackEnable(true);
                    }
                    // Must precede rotateVideo, because it sets displayWidth and displayHeight,
                    // which rotateVideo reads.
                    layoutVideo();
                    if(!(startTime == 0 && endTime == 0)){
                        //已经编辑过
                        rotation = initialDegree;
                        rotateVideo(rotation);
                    }

                    if(isMp4){
                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer player) {
                                // Once the player prepares, it jumps to the stored start time and
                                // stays paused there.
                                seekPosition = (int) startTime * 1000;
                                seekToSavedPosition();
                            }
                        });
                    }else{
                        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(IMediaPlayer iMediaPlayer) {
                                seekPosition = (int) startTime * 1000;
                                seekToSavedPosition();
                            }
                        });
                    }
                    // Setting the path after registering the listener ensures the prepared
                    // callback is in place when the player prepares.
                    videoView.setVideoPath(videoFilePath);
                }
            }
        }.execute(new String[0]);
    }

    private void layoutVideo() {
        // Swaps the stored source size for 90 or 270 rotations, then fits the longer side to the
        // container. Example: 1920x1080 at 90 becomes 1080x1920, aspect 0.5625, and with a
        // container height of 1500 the width is 843.
        if(videoDegree % 180 != 0) {
            int temp = videoWidth;
            videoWidth = videoHeight;
            videoHeight = temp;
        }
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        double aspect = 1.0*videoWidth/videoHeight;
        if(aspect > 1){
            lp.width = videoContainer.getWidth();
            lp.height = (int) (lp.width / 1.0 / aspect);
        }else{
            lp.height = videoContainer.getHeight();
            lp.width = (int) (lp.height * aspect);
        }
        displayWidth = lp.width;
        displayHeight = lp.height;
        videoView.setLayoutParams(lp);
        updateLayoutSize(lp.width, lp.height);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Pauses playback and stops the polling loop. onStart restarts the loop.
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        uiHandler.removeMessages(0x0071);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(thumbBar != null){
            thumbBar.resetThumbs();
        }
        if(videoView != null) {
            videoView.stop();
            videoView.releasePlayer();
        }
    }

    //-----------------------------------static start-----------------------------------

    public static void start(Context context, String videoFilePath, boolean isEdit, boolean newTask) {
        // Defaults mean no earlier edit: zero range and rotations, and videoTop -1 for no clip
        // top.
        startWithParams(context, videoFilePath, 0, 0, 0, 0, -1, isEdit, newTask);
    }

    public static void startWithParams(Context context, String videoFilePath,
                                       float startTime, float endTime, int degree,
                                       int videoDegree, int videoTop,
                                       boolean isEdit,
                                       boolean newTask) {
        Intent intent = new Intent(context, VideoCropActivity.class);
        intent.putExtra("videofilepath", videoFilePath);
        intent.putExtra("isedit", isEdit);
        intent.putExtra("starttime", startTime);
        intent.putExtra("endtime", endTime);
        intent.putExtra("degree", degree);
        intent.putExtra("videodegree", videoDegree);
        intent.putExtra("videotop", videoTop);
        // newTask routes through PushHelper.openInNewTask instead of a plain startActivity.
        if (newTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    //-----------------------------------static end-----------------------------------

    private final ProgressCallback.ProgressListener cropCallbacks = new ProgressCallback.ProgressListener() {
        @Override
        public void onProgress(final float percent) {
            uiHandler.post(new Runnable() {
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.setProgress(Math.round(percent * 100.0f));
                    } else {
                        ToastUtil.showToast(getApplication(), MyApplication.getResString(R.string.zlyc));
                    }
                }
            });
        }

        @Override
        public void onStart(final Object result) {
            uiHandler.post(new Runnable() {
                public void run() {
                    AppUtil.safeDismiss(loadingDialog);
                    // A VideoCropBean result posts an update with the range rebased to start at 0.
                    // Bean times 2 to 9 give endTime 7 and duration 7, with both degrees 0.
                    if(result instanceof VideoCropBean){
                        VideoCropBean cropBean = (VideoCropBean) result;
                        UpdatePhotoAndVideoEvent photoAndVideoEvent = new UpdatePhotoAndVideoEvent("");
                        // 重新剪辑的视频默认旋转角度为0
                        photoAndVideoEvent.rotateDegree = 0;
                        photoAndVideoEvent.videoDegree = 0;
                        photoAndVideoEvent.videoCrop = true;
                        photoAndVideoEvent.cropVideoThumb = cropBean.thumbPath;
                        photoAndVideoEvent.type = "type_video";
                        photoAndVideoEvent.startTime = 0;
                        photoAndVideoEvent.endTime = cropBean.endTime - cropBean.startTime;
                        photoAndVideoEvent.videoDuration = photoAndVideoEvent.endTime;
                        photoAndVideoEvent.videoTop = getClipTopValue();
                        EventBus.getDefault().post(photoAndVideoEvent);
                        VideoCropActivity.this.finish();
                    }
                }
            });
        }

        @Override
        public void onFinish(Object result) {
            uiHandler.post(new Runnable() {
                public void run() {
                    AppUtil.safeDismiss(loadingDialog);
                    ToastUtil.showToast(getBaseContext(), MyApplication.getResString(R.string.crop_failed));
                }
            });
        }
    };

    /**
     * Posts the current cursors, rotation and clip top as an update. With isNew, the source
     * rotation is folded into rotateDegree and videoDegree is zeroed.
     */
    private void saveAndFinish(String saveFile, boolean isNew) {
        UpdatePhotoAndVideoEvent photoAndVideoEvent = new UpdatePhotoAndVideoEvent("");
        photoAndVideoEvent.isDelete = false;
        photoAndVideoEvent.rotateDegree = rotation;
        photoAndVideoEvent.type = "type_video";
        photoAndVideoEvent.videoCrop = false;
        photoAndVideoEvent.videoTop = getClipTopValue();

        if (videoInfo != null) {
            photoAndVideoEvent.videoDuration = videoInfo.height;
            photoAndVideoEvent.videoDegree = videoInfo.width;
        }

        // 如果裁剪了视频，视频的原始度数归零
        if (isNew) {
            if (videoInfo != null) photoAndVideoEvent.rotateDegree += videoInfo.width;
            photoAndVideoEvent.videoDegree = 0;
        }

        // Both paths give the same total. Rotation 270 with source 180 gives 270 + 180 = 450
        // without isNew, and 450 + 0 with it; either way 450 % 360 = 90.
        int totalDegree = (photoAndVideoEvent.rotateDegree + photoAndVideoEvent.videoDegree) % 360;

        photoAndVideoEvent.cropVideoThumb = thumbBar.formatTime(totalDegree);
        photoAndVideoEvent.startTime = thumbBar.getLeftCursorTime();
        photoAndVideoEvent.endTime = thumbBar.getRightCursorTime();
        EventBus.getDefault().post(photoAndVideoEvent);
        finish();
    }

}
