/*
 * Plays a local video full screen and lets the user pick a time range on a thumbnail bar, rotate
 * it and choose a framing mode, then reports the result over EventBus and closes. onCreate reads
 * the launch extras and builds the views. It then loads video metadata in an AsyncTask whose
 * onPostExecute fills the thumb bar and starts the player, while a second task hashes the file
 * into etag. A self-reposting Handler message polls the player every 20 ms between onStart and
 * onStop. Confirming posts a HeaderCropEvent in single-video mode, a VideoUpdateEvent when
 * editing, or a SelectPhotoAndVideoEvent otherwise.
 */
package cn.galvivo.modules.short_film.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.SelectPhotoAndVideoEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.ui.views.VideoCropThumbBarWidget;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.BgVideo;
import cn.galvivo.modules.short_film.event.FinishActivityEvent;
import cn.galvivo.modules.short_film.event.HeaderCropEvent;
import cn.galvivo.modules.short_film.event.ThumbLoadFinishEvent;
import cn.galvivo.modules.short_film.event.VideoUpdateEvent;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.modules.short_film.util.FileSizeUtil;
import cn.galvivo.modules.short_film.view.VideoEditPanel;
import cn.galvivo.modules.short_film.view.VideoTextureView;
import cn.galvivo.renderer.VideoReader;
import cn.galvivo.ui.handler.SlidePrivilegeHandler;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.event.Analytics;

import com.blankj.utilcode.util.ScreenUtils;
import com.galmelix.zhang.videothumbbar.VideoInfo2;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoEditActivity extends BaseActivity implements View.OnClickListener, VideoEditPanel.OnSelectListener {
    private VideoTextureView player;
    private String videoPath;
    private boolean isEdit;
    private RelativeLayout playerContainer;
    private ImageView addVideoButton;
    private ImageView extendButton;
    private ImageView navBackButton;
    private VideoEditPanel editPanel;
    private LoadingDialog progressDialog;
    private View guideBox;
    /**
     * Captured once when the class loads; sendVideoUpdate uses it as the on-screen width to
     * convert view offsets back to source pixels.
     */
    private static int screenWidth = ScreenUtils.getScreenWidth();
    private VideoCropThumbBarWidget thumbBar;
    private boolean isMp4;

    /**
     * -1 means no position has been recorded yet, so onResume skips restoring; onPrepared and the
     * polling loop set it in milliseconds.
     */
    private int playPosition = -1;
    /**
     * Start and end come in seconds, the same unit as the thumb bar cursor times; both 0 means no
     * earlier range was passed.
     */
    private float startTime;
    private float endTime;
    /**
     * Counted in quarter turns, as initViews turns it into an angle with 90 * degree.
     */
    private int degree;
    /**
     * Stays 0 unless an earlier time range was passed in; sendSelectEvent reports it modulo 360.
     */
    private int originalDegree;
    /**
     * Read only from extras and compared in initViews to choose the starting framing mode.
     */
    private int cutX;
    private int cutY;
    private int cutW;
    private int cutH;
    /**
     * Both limits are read once at construction and compared with cursor spans in seconds by
     * confirmCrop and loadVideoInfo.
     */
    private int minDuration = SlidePrivilegeHandler.INS.getNewAlbumVideoMin();
    private int maxDuration = SlidePrivilegeHandler.INS.getNewAlbumVideoMax();
    /**
     * Filled on the background thread in loadVideoInfo and null until then; its height field holds
     * the reader duration and its width field the reader degree times 90.
     */
    private VideoInfo2 videoParams;
    private ImageView coverView;
    /**
     * Written by the computeEtag background task, so buildBgVideo copies whatever value is present
     * at that moment, possibly null.
     */
    private String etag = null;
    private static final int MSG_REFRESH_PLAYBACK = 113;

    /**
     * Handles only MSG_REFRESH_PLAYBACK; because refreshPlayback posts the next message itself,
     * one message keeps the loop alive until onStop removes it.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_REFRESH_PLAYBACK) {
                refreshPlayback();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen flags are set before setContentView so the first layout already excludes the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_short_film_video_crop);
        // Registration must happen before loadVideo, since the ThumbLoadFinishEvent handler is
        // what dismisses the progress dialog shown there.
        EventBus.getDefault().register(this);

        Analytics.reportStatus(133, (JSONObject) null);

        Intent intent = getIntent();

        // Extras missing from the intent default to 0 or false; launch never supplies the cutVideo
        // extras, so those calls put initViews in ORIGIN mode.
        videoPath = intent.getStringExtra("videofilepath");
        isEdit = intent.getBooleanExtra("isedit", false);
        startTime = intent.getFloatExtra("starttime", 0);
        endTime = intent.getFloatExtra("endtime", 0);
        degree = intent.getIntExtra("degree", 0);
        cutX = intent.getIntExtra("cutVideoX", 0);
        cutY = intent.getIntExtra("cutVideoY", 0);
        cutW = intent.getIntExtra("cutVideoW", 0);
        cutH = intent.getIntExtra("cutVideoH", 0);
        // A blank path finishes before any view or player exists, which is why onDestroy
        // null-checks thumbBar and player.
        if (EmptyCheckUtil.isBlankText(videoPath)) {
            finish();
            return;
        }

        // Must run before initViews, which passes isMp4 to the player.
        checkVideoFormat();

        initViews();

        // 异步载入视频 读取基础参数
        loadVideo();
        initGuide();
        computeEtag(videoPath);
    }

    private void initGuide() {
        // The guide overlay shows until guide_know is tapped, which stores true under the same
        // preference key.
        boolean hasGuide = MyPreference.INSTANCE.getBooleanDefaultFalse(MyPreference.INSTANCE.guide_new_album_video_crop);
        guideBox = findViewById(R.id.guide_box);
        if (!hasGuide) {
            guideBox.setVisibility(View.VISIBLE);
            // Clicks on the box itself reach onClick but match no case, so only guide_know hides
            // it.
            guideBox.setOnClickListener(this);
            findViewById(R.id.guide_know).setOnClickListener(this);
        } else {
            guideBox.setVisibility(View.GONE);
        }
    }

    private void checkVideoFormat() {
        // Matching is on the lowercased path, so "clip.MP4" sets isMp4 while ".flv" and ".f4v" are
        // accepted with isMp4 left false; any other extension calls finish().
        if (videoPath.toLowerCase().endsWith(".mp4") ||
                videoPath.toLowerCase().endsWith(".flv") ||
                videoPath.toLowerCase().endsWith(".f4v")) {
            if (videoPath.toLowerCase().endsWith(".mp4")) {
                isMp4 = true;
            }
        } else {
            finish();
        }
    }

    /*
     * 刷新视频播放进度，当视频播放到裁剪的终止点并且处于播放状态时，暂停并回到裁剪起点
     * */
    private void refreshPlayback() {
        if (player != null) {
            if (player.isPlaying()) {
                playPosition = player.getCurrentPosition();
                thumbBar.setPlayCursor(playPosition);
                // Cursor times are seconds, so they are scaled to milliseconds; the 100 ms margin
                // covers the 20 ms polling gap. With a right cursor at 12.5 s playback stops once
                // the position reaches 12400 ms and then seeks to the left cursor, e.g. 3.2 s
                // becomes 3200.
                if (playPosition >= thumbBar.getRightCursorTime() * 1000 - 100) {
                    player.pause();
                    thumbBar.hidePlayCursor();
                    player.seekTo((int) (thumbBar.getLeftCursorTime() * 1000));
                }
            } else {
                thumbBar.hidePlayCursor();
            }
        } else {
            thumbBar.hidePlayCursor();
        }
        // Reposts even when the player is null or paused, so the loop keeps running until onStop
        // removes the message.
        progressHandler.sendEmptyMessageDelayed(MSG_REFRESH_PLAYBACK, 20);
    }

    /*
     * 3种不同的模式：原始比例、1:1、16:9
     * */
    @Override
    public void onModeChanged(VideoEditPanel.Mode oldMode, VideoEditPanel.Mode newMode) {
        // Reselecting the current mode does nothing; otherwise each panel mode maps to one player
        // scaling call.
        if (newMode != oldMode) {
            switch (newMode) {
                case ORIGIN:
                    player.applyCenterInside();
                    break;

                case CUT_1_1:
                    player.applyCenterCrop();
                    break;

                case CUT_16_9:
                    player.applyCenter16x9();
                    break;
            }
        }
    }

    @Override
    public void onRotateClicked() {
        Analytics.reportStatus(134, (JSONObject) null);
        StatUtils.recordEvent(20322);
        // After rotating, the panel is moved back to ORIGIN without going through onModeChanged.
        player.rotate();
        editPanel.setModeSilently(VideoEditPanel.Mode.ORIGIN);
    }

    private void initViews() {
        playerContainer = (RelativeLayout) findViewById(R.id.rl_video_container);
        ViewGroup.LayoutParams lp = playerContainer.getLayoutParams();
        // The preview container is made square, with both sides equal to the screen width.
        lp.width = lp.height = ScreenUtils.getScreenWidth();
        playerContainer.setLayoutParams(lp);
        coverView = (ImageView) findViewById(R.id.iv_cover);
        extendButton = (ImageView) findViewById(R.id.iv_extend);
        extendButton.setOnClickListener(this);
        if (PhotoSelectorActivity.singleVideoMode) {
            extendButton.setVisibility(View.GONE);
        } else {
            extendButton.setVisibility(View.VISIBLE);
        }
        editPanel = (VideoEditPanel) findViewById(R.id.panel_video_edit);
        editPanel.setOnSelectListener(this);

        addVideoButton = (ImageView) findViewById(R.id.iv_add_video);

        navBackButton = (ImageView) findViewById(R.id.iv_navigaiton_back);

        addVideoButton.setOnClickListener(VideoEditActivity.this);
        navBackButton.setOnClickListener(VideoEditActivity.this);

        player = (VideoTextureView) findViewById(R.id.mvv_player);
        player.setOnClickListener(this);

        VideoTextureView.TransformState transformState = new VideoTextureView.TransformState();
        if (isEdit) {
            // A saved crop picks the starting mode: 720x720 is square and gives 1:1, 1280x720
            // gives 1280*9 == 720*16 and so 16:9, and anything else, including zero sizes, gives
            // ORIGIN.
            if (cutW != 0 && cutH != 0 && cutW == cutH) {
                transformState.setMode(-2);
                editPanel.setModeSilently(VideoEditPanel.Mode.CUT_1_1);
            } else if (cutW != 0 && cutH != 0 && cutW * 9 == cutH * 16) {
                transformState.setMode(-1);
                editPanel.setModeSilently(VideoEditPanel.Mode.CUT_16_9);
            } else {
                transformState.setMode(-3);
                editPanel.setModeSilently(VideoEditPanel.Mode.ORIGIN);
            }
            // Converts quarter turns to degrees, e.g. degree 3 gives a 270 angle.
            transformState.setAngle(90 * degree);
        } else {
            transformState.setMode(-3);
            editPanel.setModeSilently(VideoEditPanel.Mode.ORIGIN);
        }

        if (PhotoSelectorActivity.singleVideoMode) {
            editPanel.hideScaleOptions();
        }

        player.setPreTransform(transformState);
        player.setIsMp4(isMp4);

        // Single-video mode gives the player a 16:9 box at screen width, e.g. 1080 wide becomes
        // 1080 * 0.5625 = 607 high after truncation.
        if (PhotoSelectorActivity.singleVideoMode) {
            ViewGroup.LayoutParams lp2 = player.getLayoutParams();
            lp2.width = ScreenUtils.getScreenWidth();
            lp2.height = (int) (lp2.width * 0.5625F);
            player.setLayoutParams(lp2);
            player.setHeaderCropMode(true);
        } else {
            player.setHeaderCropMode(false);
        }
        player.setImageViewCover(coverView);
        player.setVideoStatusListener(new VideoTextureView.VideoStatusListener() {
            @Override
            public void onLayoutChanged(VideoTextureView.VideoType type, VideoTextureView.ScaleType scaleType) {
                // Landscape videos hide the scale options and others show them; in single-video
                // mode they stay hidden as set above.
                if (!PhotoSelectorActivity.singleVideoMode) {
                    if (type == VideoTextureView.VideoType.LANDSCAPE) {
                        editPanel.hideScaleOptions();
                    } else {
                        editPanel.showScaleOptions();
                    }
                }
            }

            @Override
            public void onVideoTypeChanged(VideoTextureView.VideoType type) {
                if (!PhotoSelectorActivity.singleVideoMode) {
                    if (type == VideoTextureView.VideoType.LANDSCAPE) {
                        editPanel.hideScaleOptions();
                    } else {
                        editPanel.showScaleOptions();
                    }
                }
            }
        });
        thumbBar = (VideoCropThumbBarWidget) findViewById(R.id.video_thumb_bar);
        thumbBar.setListener(new VideoCropThumbBarWidget.CropListener() {
            @Override
            public void onCropStart(View view, float x, boolean isLeft) {
                // Dragging either cursor pauses playback so that onCropMove can scrub the frame
                // under the finger.
                if (player.isPlaying()) {
                    player.pause();
                }
            }

            @Override
            public void onCropMove(View view, float x, boolean isLeft) {
                player.seekTo((int) (x * 1000));
            }

            @Override
            public void onCropEnd(View view, float x, boolean isLeft) {
                int seekPos;
                // Releasing the left cursor plays from it. Releasing the right cursor seeks to x,
                // the right edge, so refreshPlayback stops within 100 ms and parks the player back
                // at the left cursor.
                if (isLeft) {
                    seekPos = (int) (thumbBar.getLeftCursorTime() * 1000);
                } else {
                    seekPos = (int) (x * 1000);
                }
                player.seekTo(seekPos);
                player.start();
                StatUtils.recordEvent(20320);
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the polling loop that onStop stops, so it runs only while the activity is
        // visible.
        refreshPlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (player != null) {
            // Only restores when a position was recorded; the surface is refreshed first and the
            // seek waits 200 ms on the same handler.
            if (playPosition != -1) {
                player.refreshSurface();
                progressHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        seekToPlayPosition();
                    }
                }, 200);
            }
        }
    }

    private void seekToPlayPosition() {
        // Starts, seeks, then pauses, leaving the player paused on the frame at playPosition; zero
        // or negative positions go to 0.
        player.start();
        if (playPosition > 0) {
            player.seekTo(playPosition);
        } else {
            player.seekTo(0);
        }
        player.pause();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guide_know:
                MyPreference.INSTANCE.setBoolean(MyPreference.INSTANCE.guide_new_album_video_crop, true);
                guideBox.setVisibility(View.GONE);
                break;
            case R.id.iv_navigaiton_back:
                handleBack();
                StatUtils.recordEvent(20317);
                break;
            case R.id.iv_add_video:
                // The add button is briefly disabled so a double tap cannot confirm twice.
                ClickDebouncer.disableViewBriefly(v);
                Analytics.reportStatus(136, (JSONObject) null);
                confirmCrop();
                StatUtils.recordEvent(20318);
                break;
            case R.id.mvv_player:
                StatUtils.recordEvent(20319);
                break;
        }
    }

    private void handleBack() {
        Analytics.reportStatus(135, (JSONObject) null);
        // Only an edit session with changes asks to save; otherwise the screen closes without
        // posting any event.
        if (isEdit && hasUnsavedChanges()) {
            showSaveDialog();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    private boolean hasUnsavedChanges() {
        // Reads videoParams and the thumb bar, so it assumes loadVideo has completed. With no
        // earlier range, any rotation off a multiple of 360, a moved left cursor, or a right
        // cursor short of the full duration counts as a change.
        if (startTime == 0 && endTime == 0 && degree == 0) {
            if (player.getDegree() % 360 != 0) {
                return true;
            }

            if (thumbBar.getLeftCursorTime() > 0) {
                return true;
            }
            return thumbBar.getRightCursorTime() != videoParams.height;
        } else {
            // Cursor times are compared with exact float equality against the values passed in.
            if (startTime != thumbBar.getLeftCursorTime()) {
                return true;
            }
            if (endTime != thumbBar.getRightCursorTime()) {
                return true;
            }

            // Compares quarter turns modulo 4: a player degree of 450 gives 5 % 4 = 1, matching a
            // passed degree of 1, so it is unchanged.
            return (player.getDegree() / 90) % 4 != degree % 4;
        }
    }

    private void showSaveDialog() {
        MessageDialog.showConfirm(this, "是否保存视频？",
                new MessageDialog.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        // Saving from the dialog calls finishEditing directly, without the length
                        // limits confirmCrop applies.
                        finishEditing();
                    }

                    @Override
                    public void onNegative() {
                        finish();
                    }
                });
    }

    private void confirmCrop() {
        float duration = thumbBar.getRightCursorTime() - thumbBar.getLeftCursorTime();
        // The span is in seconds; with a minimum of 3, cursors at 10.5 and 12.0 give 1.5 and show
        // the too-short toast.
        if (duration < minDuration) {
            ToastUtil.showToast(this, "视频太短,无法上传");
            return;
        } else if (duration > maxDuration) {
            ToastUtil.showToast(this, "单个素材不能大于" + SlidePrivilegeHandler.INS.getNewAlbumVideoMax() + "秒");
            return;
        }
        finishEditing();
    }

    private void finishEditing() {
        // The static flag is cleared before the events are posted, so anything reacting to them
        // already sees single-video mode off.
        if (PhotoSelectorActivity.singleVideoMode) {
            PhotoSelectorActivity.singleVideoMode = false;
            HeaderCropEvent msg = new HeaderCropEvent("headerCropEvent");
            msg.bgVideo = buildBgVideo();
            EventBus.getDefault().post(msg);

            PhotoSelectorActivity.singleVideoMode = false;
            EventBus.getDefault().post(new FinishActivityEvent(""));
            finish();
        } else {
            // The non-single branches call finish() inside their helpers after posting.
            if (isEdit) {
                sendVideoUpdate();
            } else {
                sendSelectEvent();
            }
        }
    }

    private BgVideo buildBgVideo() {
        BgVideo bgVideo = new BgVideo();
        bgVideo.start = thumbBar.getLeftCursorTime();
        bgVideo.end = thumbBar.getRightCursorTime();
        // The cast truncates the bit rate toward zero; a NaN rate becomes 0 and an infinite one
        // becomes Integer.MAX_VALUE.
        bgVideo.bit_rate = (int) computeBitRate();
        bgVideo.etag = etag;
        bgVideo.width_pixel = videoParams.reader.getVideoWidth();
        bgVideo.height_pixel = videoParams.reader.getVideoHeight();
        bgVideo.path = videoPath;
        bgVideo.length = bgVideo.end - bgVideo.start;
        // The second argument selects FileSizeUtil's unit; computeBitRate asks for a different
        // one.
        bgVideo.size = (float) FileSizeUtil.getFileSize(videoPath, 2);
        // Rotation is stored in quarter turns, e.g. 270 becomes 3.
        bgVideo.rotate = player.getDegree() / 90;

        return bgVideo;
    }
    /*
     * 计算码率：文件大小 * 8 / 时长
     * */
    private double computeBitRate() {
        // The result's units follow from getFileSize with argument 1 and the reader duration; a
        // zero duration makes the double division Infinity or NaN rather than throwing.
        double duration = videoParams.reader.getDuration();
        return FileSizeUtil.getFileSize(videoPath, 1) * 8 / duration;
    }

    private void loadVideo() {
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                // The dialog is not closed in onPostExecute; it stays until a ThumbLoadFinishEvent
                // arrives.
                progressDialog = AppUtil.showProgressDialog(VideoEditActivity.this, "正在生成预览...");
                super.onPreExecute();
            }

            protected Boolean loadVideoInfo(String... params) {
                videoParams = new VideoInfo2();
                videoParams.videoPath = videoPath;
                // Duration starts at the maximum allowed length and is lowered to the real length
                // when the video is shorter. With a maximum of 60, a 45 s video gets 45 and a 90 s
                // video keeps 60; a video shorter than the minimum returns false.
                videoParams.duration = SlidePrivilegeHandler.INS.getNewAlbumVideoMax();
                videoParams.position = SlidePrivilegeHandler.INS.getNewAlbumVideoMin();
                // The file MD5 is kept in thumbPath and later sent as the event md5.
                videoParams.thumbPath = Md5Util.fileMd5(videoPath);

                VideoReader reader = new VideoReader(videoParams.videoPath);
                videoParams.reader = reader;
                videoParams.height = (float) reader.getDuration();
                videoParams.width = reader.getDegree() * 90;
                videoParams.cropRect = new RectF(0, 0, reader.getVideoWidth(), reader.getVideoHeight());
                if (videoParams.height < SlidePrivilegeHandler.INS.getNewAlbumVideoMin()) {
                    return false;
                }
                if (videoParams.height > videoParams.duration) {
                    return true;
                }

                videoParams.duration = videoParams.height;
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onVideoInfoLoaded(result);
            }

            protected void onVideoInfoLoaded(Boolean result) {
                // The thumb bar receives the params before the result check, so it has them even
                // when the activity is about to finish.
                thumbBar.setVideoParams(videoParams);

                if (!result) {
                    finish();
                    return;
                }

                // 右指针时间
                if (endTime - startTime - minDuration > 0) {
                    thumbBar.setRightCursorTime(endTime);
                } else {
                    thumbBar.setRightCursorTime(videoParams.height);
                }
                // 左指针时间
                if (startTime > 0) {
                    thumbBar.setLeftCursorTime(startTime);
                    thumbBar.setBackEnable(false);
                } else {
                    thumbBar.setLeftCursorTime(0);
                    thumbBar.setBackEnable(true);
                }

                // Any earlier range makes the passed degree the one sendSelectEvent reports.
                if (startTime != 0 || endTime != 0) {
                    originalDegree = degree;
                }

                // The listener type must match the player backend picked by isMp4; both park the
                // player at the start time, e.g. 2.5 s becomes 2500 ms.
                if (isMp4) {
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            playPosition = (int) (startTime * 1000);
                            seekToPlayPosition();
                        }
                    });
                } else {
                    player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(IMediaPlayer iMediaPlayer) {
                            playPosition = (int) (startTime * 1000);
                            seekToPlayPosition();
                        }
                    });
                }

                // 播放指定区间视频
                player.setVideoPath(videoPath);
            }

            @Override
            protected Boolean doInBackground(String... params) {
                return loadVideoInfo(params);
            }

        }.execute();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Undoes onResume's keep-screen-on flag and stops the polling loop started in onStart.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (player.isPlaying()) {
            player.pause();
        }

        progressHandler.removeMessages(MSG_REFRESH_PLAYBACK);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ThumbLoadFinishEvent event) {
        // Closes the preview dialog opened in loadVideo once thumbnails are ready.
        AppUtil.safeDismiss(progressDialog);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters first, then clears thumbnails and stops and releases the player; both are
        // null-checked for the early-finish path.
        EventBus.getDefault().unregister(this);

        if (thumbBar != null) {
            thumbBar.resetThumbs();
        }
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    /*
     * videofilepath:视频的绝对路径
     * isedit：是否是编辑过的，如果时true，则返回正确的裁剪数据;
     * starttime、endtime、degree:适应开始裁剪、结束裁剪、旋转的数据。
     */
    public static void launch(Context context , String videofilepath , float starttime , float endtime , int degree ,
                              int videodegree , boolean isEdit, boolean openInNewTask){
        // Writes the extras onCreate reads plus videodegree; the cutVideo extras are not written.
        Intent intent = new Intent(context, VideoEditActivity.class);
        intent.putExtra("videofilepath",videofilepath);
        intent.putExtra("isedit",isEdit);
        intent.putExtra("starttime",starttime);
        intent.putExtra("endtime",endtime);
        intent.putExtra("degree", degree);
        intent.putExtra("videodegree",videodegree);
        if(openInNewTask){
            // A new task is opened through PushHelper; otherwise the context starts the activity
            // directly.
            PushHelper.openInNewTask(context, intent);
        }else{
            context.startActivity(intent);
        }
    }

    /*
     * 携带剪裁等各种信息并通过事件发出
     * */
    private void sendSelectEvent() {
        SelectPhotoAndVideoEvent event = new SelectPhotoAndVideoEvent(videoPath, "type_video",
                thumbBar.getLeftCursorTime(), thumbBar.getRightCursorTime(), (originalDegree%360));

        // When metadata is missing, the event carries only path, type, range and degree.
        if (videoParams != null){
            event.videoDegree = videoParams.width;
            event.videoWidth = (int)videoParams.cropRect.width();
            event.videoHeight = (int)videoParams.cropRect.height();
            // The thumbnail angle adds the reader degree to the player rotation, e.g. 90 + 180
            // gives 270.
            event.videoThumbPath = extractThumbnail(videoPath, thumbBar.getLeftCursorTime(), videoParams.width+player.getDegree());
            event.videoDuration = videoParams.height;
            event.videoRotateDegree = player.getDegree()/90;
            event.videoTop = player.getVideoTop();
            // Maps the player scaling to a crop mode code: crop gives -2, inside -1, and 16:9 -3.
            switch (player.getScaleType()){
                case CENTER_CROP:
                    event.videoCropMode = -2;
                    break;
                case CENTER_INSIDE:
                    event.videoCropMode = -1;
                    break;
                case CENTER_16_9:
                    event.videoCropMode = -3;
                    break;
            }
            event.type = "type_video";
            event.md5 = videoParams.thumbPath;
        }

        EventBus.getDefault().post(event);
        finish();
    }
    /*
     * 截取裁剪起点处的视频帧作为视频缩略图供显示用
     * */
    private String extractThumbnail(String videoPath, float cutTime, int degree) {
        VideoReader videoReader = new VideoReader(videoPath);
        videoReader.seekToCloset(cutTime);
        Bitmap bitmap = videoReader.nextFrame();
        String filePath = null;
        // When no frame is decoded, no file is written and the method returns null.
        if(null!=bitmap){
            File dirFile = new File(AppConfig.shortFilmDir);
            if(!dirFile.exists()){
                dirFile.mkdirs();
            }
            filePath = AppConfig.shortFilmDir + System.currentTimeMillis() + ".jpg";

            Matrix m = new Matrix();
            int width = ScreenUtils.getScreenWidth()/3;
            float scale;
            // Scales so the shorter side equals a third of the screen width: a 1920x1080 frame on
            // a 1080 wide screen gives 360 / 1080 = 0.333 and a 640x360 result.
            if(bitmap.getWidth()>bitmap.getHeight()){
                scale = width*1.0F/bitmap.getHeight();
            }else{
                scale = width*1.0F/bitmap.getWidth();
            }
            m.postScale(scale, scale);
            if(degree!=0){
                m.postRotate(degree);
            }
            Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            if(ImageUtil.INS.saveBitmapToFile(b, filePath, 80)){
                // The reader is closed on every return path.
                videoReader.close();
                return filePath;
            }
        }
        videoReader.close();
        return filePath;
    }

    private void sendVideoUpdate() {
        VideoUpdateEvent msg = new VideoUpdateEvent("VideoUpdateEvent");
        int videoTop = player.getVideoTop();
        // Sums reader and user rotation in quarter turns; an odd total means the picture lies
        // sideways, so source width and height swap roles below.
        int degree = videoParams.width / 90 + player.getDegree() / 90;
        VideoJSONBean.Rect rect = new VideoJSONBean.Rect();
        int originWidth = (int) videoParams.cropRect.width();
        int originHeight = (int) videoParams.cropRect.height();
        switch (player.getScaleType()) {
            // Converts the on-screen offset back to source pixels. For a 1080x1920 source on a
            // 1080 wide screen with no rotation, scale is 1, a videoTop of 420 gives y 420, and
            // the square side is 1080.
            case CENTER_CROP: {
                float scale;
                if (degree % 2 == 1) {
                    scale = screenWidth * 1.0F / originHeight;
                    rect.x = 0;
                    rect.y = (int) (videoTop / scale);
                    rect.w = rect.h = (int) (screenWidth / scale);
                } else {
                    scale = screenWidth * 1.0F / originWidth;
                    rect.x = 0;
                    rect.y = (int) (videoTop / scale);
                    rect.w = rect.h = (int) (screenWidth / scale);
                }
                break;
            }
            // Keeps the whole frame, with width and height swapped for odd quarter turns.
            case CENTER_INSIDE:
                if (degree % 2 == 1) {
                    rect.y = 0;
                    rect.x = 0;
                    rect.w = originHeight;
                    rect.h = originWidth;
                } else {
                    rect.y = 0;
                    rect.x = 0;
                    rect.w = originWidth;
                    rect.h = originHeight;
                }
                break;
            case CENTER_16_9: {//按16:9截取，宽为原始视频的宽
                float scale;
                if (degree % 2 == 1) {
                    scale = screenWidth * 1.0F / originHeight;
                    rect.x = 0;
                    rect.y = (int) (videoTop / scale);
                    // Width stays the full source side and height is 9/16 of it, e.g. 1080 gives
                    // 607.
                    rect.w = originHeight;
                    rect.h = (int) (0.5625f * rect.w);
                } else {
                    scale = screenWidth * 1.0F / originWidth;
                    rect.x = 0;
                    rect.y = (int) (videoTop / scale);
                    rect.w = originWidth;
                    rect.h = (int) (0.5625f * rect.w);
                }
                break;
            }

        }
        msg.setRect(rect);
        msg.setStartTime(thumbBar.getLeftCursorTime());
        msg.setEndTime(thumbBar.getRightCursorTime());
        // Only the user rotation is sent, in quarter turns; the reader's own degree is already in
        // the rect choice above.
        msg.setRotateDegree(player.getDegree() / 90);

        EventBus.getDefault().post(msg);
        finish();
    }

    private void computeEtag(final String videoPath) {
        // Runs on the shared PhotoSelectorActivity executor, so the hash may finish after the user
        // confirms, leaving etag null in buildBgVideo.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                computeEtagInBackground(params);
                return null;
            }

            protected Void computeEtagInBackground(Void... params) {
                etag = Md5Util.fileMd5(videoPath);
                return null;
            }
        }.executeOnExecutor(PhotoSelectorActivity.executor);
    }

}
