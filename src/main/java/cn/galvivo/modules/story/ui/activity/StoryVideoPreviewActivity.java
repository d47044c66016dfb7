/*
 * Lets the user pick a fixed-length segment of a local video at one of three speeds and turn it
 * into a story clip. onCreate reads the path, camera flag and target duration from the intent. A
 * background thread then probes the video and posts the result to the main thread, which sizes the
 * player, feeds the cut view and starts looping playback. Releasing the cut view border moves
 * cutStart and cutEnd, and a repeating Handler message pauses playback once the position leaves
 * that range. Tapping complete crops on another thread; progressListener then either posts a
 * StoryResEvent and closes, or shows a failure toast.
 */
package cn.galvivo.modules.story.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.media.VideoUtils;
import cn.galvivo.modules.album_new.model.bean.VideoCropBean;
import cn.galvivo.modules.story.model.bean.StoryItem;
import cn.galvivo.modules.story.model.bean.StoryVideo;
import cn.galvivo.modules.story.model.event.StoryResEvent;
import cn.galvivo.modules.story.ui.views.StoryVideoCutView;
import cn.galvivo.renderer.Renderer;
import cn.galvivo.renderer.VideoReader;
import cn.galvivo.ui.activity.hanlder.ImageMatrixUtils;
import cn.galvivo.ui.activity.hanlder.VideoInfoUtil;
import cn.galvivo.ui.view.IjkVideoView;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.VideoClipViewBox;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.ProgressCallback;
import cn.galvivo.util.ToastUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.galmelix.zhang.videothumbbar.VideoInfo2;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 剪辑
 */
public class StoryVideoPreviewActivity extends BaseActivity implements View.OnClickListener, StoryVideoCutView.BorderListener {
    private RelativeLayout cutLayout;
    private TextView cutTimeText;
    private TextView slowText;
    private TextView normalText;
    private TextView fastText;
    private TextView completeText;
    private IjkVideoView videoView;
    private String videoPath;
    private ImageView playStatusIcon;
    private StoryVideoCutView cutView;
    private ImageView closeIcon;
    private LinearLayout speedLayout;
    private TextView adjustSpeedText;
    private TextView timeText;
    private boolean fromCamera;
    private LoadingDialog progressDialog;

    /**
     * Selected speed: 1 is slow (0.5x), 2 is normal (1x), 3 is fast (2x). Each mode takes a source
     * span whose length divided by the speed equals duration: with duration 5, slow takes 2.5 s of
     * source, normal 5 s and fast 10 s.
     */
    private int speedMode;

    /**
     * Both are in seconds; the range check multiplies them by 1000 to compare them with the player
     * position.
     */
    private float cutStart;                             //视频开始时间
    private float cutEnd = 5.0f;                        //视频结束时间

    /**
     * Set only in onStop, so onResume restarts playback only after a real stop and not on the
     * first resume after onCreate.
     */
    private boolean needResume;

    // 10012: 检查播放位置是否超出剪切范围
    private Handler playHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 10012) {
                // While the position stays in range the check re-posts itself every 300 ms. The
                // lower bound allows 500 ms of slack before cutStart, so a seek that lands
                // slightly early does not pause playback at once. With cutStart 2.0 and cutEnd
                // 7.0, playback pauses below 1500 ms or above 7000 ms. After a pause the message
                // is not re-sent, so checking stops until another path schedules it again.
                if (videoView == null || videoView.getCurrentPlayTime() < cutStart * 1000 - 500 || videoView.getCurrentPlayTime() > cutEnd * 1000) {
                    playStatusIcon.setVisibility(View.VISIBLE);
                    videoView.pause();
                } else {
                    playStatusIcon.setVisibility(View.GONE);
                    playHandler.sendEmptyMessageDelayed(10012, 300);
                }
            }
        }
    };
    /**
     * Target clip length in seconds, taken from the intent; it falls back to 5 when the extra is
     * missing or 0.
     */
    private float duration;
    /**
     * Probe result for the chosen video, filled on the loader thread and later used as the cut
     * view's source. Its width holds what getVideoRotation returns and its height holds the
     * reader's duration.
     */
    private VideoInfo2 thumbBar;
    private boolean cropping;
    /**
     * Both names are built from System.currentTimeMillis() in onCreate; the crop writes the clip
     * and thumbnail there, and the success event carries both paths.
     */
    private String outputPath;
    private String thumbOutputPath;

    /**
     * Receives callbacks from VideoUtils.cropVideo on the crop thread; each callback posts through
     * videoView, so dialogs, toasts and finish() run on the main thread.
     */
    private final ProgressCallback.ProgressListener progressListener = new ProgressCallback.ProgressListener() {

        @Override
        public void onProgress(final float progress) {
            videoView.post(new Runnable() {
                @Override
                public void run() {
                    final LoadingDialog dialog = progressDialog ;
                    if(dialog == null) {
                        ToastUtil.showToast(getApplication(), MyApplication.getResString(R.string.zlyc));
                        return;
                    }
                    // The fraction is scaled to a percentage, so 0.42 shows as 42.
                    dialog.setProgress(Math.round(progress * 100));
                }
            });
        }

        @Override
        public void onStart(Object data) {
            videoView.post(new Runnable() {
                @Override
                public void run() {
                    AppUtil.safeDismiss(progressDialog);
                    if (fromCamera) {
                        File tmpFile = new File(videoPath);
                        tmpFile.delete();
                    }

                    StoryResEvent event = new StoryResEvent("");
                    StoryItem storyItem = new StoryItem();
                    storyItem.type = "videotype";
                    storyItem.storyVideo = new StoryVideo();
                    storyItem.storyVideo.localPath = outputPath;
                    storyItem.storyVideo.thumbPath = thumbOutputPath;
                    // The length is sent in milliseconds and taken from the target duration, so 5
                    // s becomes 5000 in every speed mode.
                    storyItem.storyVideo.duration = (int) (duration * 1000);

                    event.storyItem = storyItem;
                    EventBus.getDefault().post(event);
                    finish();
                }
            });

        }

        @Override
        public void onFinish(Object data) { // fail
            videoView.post(new Runnable() {
                @Override
                public void run() {
                    AppUtil.safeDismiss(progressDialog);
                    ToastUtil.showToast(getBaseContext(), MyApplication.getResString(R.string.crop_failed));
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_video_preview);
        Renderer.setup();

        videoPath = getIntent().getStringExtra("videopath");
        fromCamera = getIntent().getBooleanExtra("camera", false);
        duration = getIntent().getFloatExtra("duration", 5);
        // A zero duration would make the cut strip width in updateSpeedUi zero, so 0 falls back to
        // 5 s, the same as a missing extra.
        if (duration == 0) duration = 5;
        // The initial range is one normal-speed span that starts at cutStart 0.
        cutEnd=duration;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (CollectionUtil.isEmpty(videoPath)) {
            finish();
        }

        initViews();

        outputPath = AppConfig.storyVideoDir + System.currentTimeMillis() + ".mp4";
        thumbOutputPath = AppConfig.storyPhotoDir + System.currentTimeMillis() + ".jpg";

        loadVideoInfo();
    }

    /**
     * Binds views and click handlers, then starts in normal mode so that the first selection
     * length is set. loadVideoInfo must run after this method because its posted code uses
     * videoView, cutView and playStatusIcon.
     */
    private void initViews() {
        videoView = (IjkVideoView) findViewById(R.id.texture_view);
        videoView.setOnClickListener(this);
        speedLayout = (LinearLayout) findViewById(R.id.ll_speed);
        slowText = (TextView) findViewById(R.id.tv_slow);
        slowText.setOnClickListener(this);
        normalText = (TextView) findViewById(R.id.tv_normal);
        normalText.setOnClickListener(this);
        fastText = (TextView) findViewById(R.id.tv_fast);
        fastText.setOnClickListener(this);
        adjustSpeedText = (TextView) findViewById(R.id.tv_adjust_speed);
        playStatusIcon = (ImageView) findViewById(R.id.iv_play_status);
        playStatusIcon.setOnClickListener(this);
        playStatusIcon.setVisibility(View.GONE);
        timeText = (TextView) findViewById(R.id.tv_time);

        cutView = (StoryVideoCutView) findViewById(R.id.storyvideocutview);
        cutView.setListener(this);
        cutLayout = (RelativeLayout) findViewById(R.id.rl_cut);
        cutTimeText = (TextView) findViewById(R.id.tv_cut_time);
        closeIcon = (ImageView) findViewById(R.id.iv_close);
        closeIcon.setOnClickListener(this);
        completeText = (TextView) findViewById(R.id.tv_complete);
        completeText.setOnClickListener(this);
        speedMode = 2;
        updateSpeedUi();
    }

    /**
     * Probing reads the file, so it runs off the main thread; everything that touches views is
     * posted back through videoView.
     */
    private void loadVideoInfo() {
        //不要阻塞主线程，新开线程读取数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                //解析数据
                thumbBar = new VideoInfo2();
                thumbBar.videoPath = videoPath;
                thumbBar.width = VideoInfoUtil.getVideoRotation(videoPath);
                thumbBar.reader = new VideoReader(thumbBar.videoPath);
                thumbBar.reader.getDuration();
                thumbBar.height = (float) thumbBar.reader.getDuration();
                // cropRect covers the whole coded frame from the reader.
                thumbBar.cropRect = new RectF(0, 0, thumbBar.reader.getVideoWidth(), thumbBar.reader.getVideoHeight());

                videoView.post(new Runnable() {
                    @Override
                    public void run() {
                        // A source shorter than the target length cannot fill even the normal
                        // span, so the screen closes.
                        if (thumbBar.height < duration) {
                            ToastUtil.showToast(StoryVideoPreviewActivity.this, "所选视频长度不能小于" + duration + "s");
                            finish();
                            return;
                        }

                        int videoWidth = (int) thumbBar.cropRect.width();
                        int videoHeight = (int) thumbBar.cropRect.height();
                        // A rotation that is not a multiple of 180 is treated as a quarter turn:
                        // the displayed width and height swap, and the player switches to
                        // MediaCodec.
                        if (thumbBar.width % 180 != 0) {
                            videoView.useMediaCodec = true;
                            int tmp = videoWidth;
                            videoWidth = videoHeight;
                            videoHeight = tmp;
                        }

                        videoView.setCanSpeed(true);
                        double aspectRatio = videoWidth * 1. / videoHeight;
                        int width = videoView.getWidth();
                        int height = videoView.getHeight();
                        double screenAspectRatio = width * 1. / height;
                        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
                        if (layoutParams instanceof RelativeLayout.LayoutParams) {
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layoutParams;
                            // This letterboxes the view by adding margins. For example, a
                            // 1080x1920 frame (aspect 0.5625) in a 1080x2160 view (aspect 0.5) is
                            // relatively wider, so top = |1080/0.5625 - 2160| / 2 = 120, giving
                            // 120 px above and below. ceil and floor keep the two margins summing
                            // to the gap when it is fractional.
                            if (aspectRatio > screenAspectRatio) {
                                double top = Math.abs((width / aspectRatio - height) / 2.);
                                lp.setMargins(0, (int) Math.ceil(top), 0, (int) Math.floor(top));
                                videoView.setLayoutParams(lp);
                            } else if (aspectRatio < screenAspectRatio) {
                                double left = Math.abs((height * aspectRatio - width) / 2.);
                                lp.setMargins((int) Math.ceil(left), 0, (int) Math.floor(left), 0);
                                videoView.setLayoutParams(lp);
                            }
                        }

                        // Setting videoSource also unlocks the complete button, which checks this
                        // field before cropping.
                        cutView.videoSource = thumbBar;
                        cutView.invalidate();

                        setupPlayer();
                        playStatusIcon.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    /**
     * On completion the player seeks to 0 and restarts, so playback loops. Once prepared, it
     * starts, hides the play icon and schedules the first range check after 100 ms.
     */
    private void setupPlayer() {
        try {
            videoView.setVideoPath(videoPath);
            videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    videoView.seekTo(0);
                    videoView.start();
                }
            });
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    videoView.start();
                    playStatusIcon.setVisibility(View.GONE);
                    playHandler.sendEmptyMessageDelayed(10012, 100);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears all three speed labels to 15sp, then highlights the chosen one at 16sp. It applies
     * that mode's source span to the time label and the cut view, and its speed to the player.
     */
    private void updateSpeedUi() {
        slowText.setSelected(false);
        slowText.setTextSize(15);
        normalText.setSelected(false);
        normalText.setTextSize(15);
        fastText.setSelected(false);
        fastText.setTextSize(15);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cutLayout.getLayoutParams();
        if (speedMode == 1) {
            float cutTime = roundToOneDecimal(duration / 2);
            slowText.setSelected(true);
            slowText.setTextSize(16);
            cutTimeText.setText(cutTime + "秒");
            cutView.setSelectDuration(cutTime);
            cutView.invalidate();
            videoView.setSpeed(0.5f);
            // The strip width is the screen width × span / 30, so the full screen stands for 30
            // seconds. On a 1080 px screen with duration 5, slow gives 1080 / 12 = 90 px, normal
            // 180 px and fast 360 px.
            int cutLength = (int) (MyApplication.getScreenRect().width() / (30.0f / (duration / 2)));
            layoutParams.width = cutLength;
            cutLayout.setLayoutParams(layoutParams);
        } else if (speedMode == 2) {
            float cutTime = roundToOneDecimal(duration);
            normalText.setSelected(true);
            normalText.setTextSize(16);
            cutTimeText.setText(cutTime + "秒");
            cutView.setSelectDuration(cutTime);
            cutView.invalidate();
            videoView.setSpeed(1.0f);
            int cutLength = (int) (MyApplication.getScreenRect().width() / (30.0f / duration));
            layoutParams.width = cutLength;
            cutLayout.setLayoutParams(layoutParams);
        } else if (speedMode == 3) {
            float cutTime = roundToOneDecimal(duration * 2);
            fastText.setSelected(true);
            fastText.setTextSize(16);
            cutTimeText.setText(cutTime + "秒");
            cutView.setSelectDuration(cutTime);
            cutView.invalidate();
            videoView.setSpeed(2.0f);
            int cutLength = (int) (MyApplication.getScreenRect().width() / (30.0f / (duration * 2)));
            layoutParams.width = cutLength;
            cutLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Truncates rather than rounds to one decimal. For 2.57, intValue is 25 and the result is 2.5;
     * for 5.0, intValue is 50 and the whole-number branch returns 5.
     */
    private float roundToOneDecimal(float value) {
        int intValue = (int) (value * 10);
        if (intValue % 10 == 0) {
            return intValue / 10;
        } else {
            return (intValue * 1.0f) / 10;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needResume) {
            needResume = false;
            videoView.rebindSurface();
            videoView.start();
            playHandler.sendEmptyMessageDelayed(10012, 100);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                onBackPressed();
                break;
            case R.id.iv_play_status:
                playStatusIcon.setVisibility(View.GONE);
                // Replays from cutStart; the check 300 ms later shows or hides the play icon based
                // on the new position.
                videoView.seekTo((int) (cutStart * 1000));
                playHandler.sendEmptyMessageDelayed(10012, 300);
                break;
            case R.id.tv_complete:
                // videoSource stays null until loadVideoInfo posts its result, so a tap before
                // then does nothing.
                if (cutView.videoSource == null) {
                    break;
                }
                startCrop();
                break;
            case R.id.tv_slow:
                speedMode = 1;
                updateSpeedUi();
                // Each speed button sets the new selection length first, then makes the same
                // simulateSwipe call.
                cutView.simulateSwipe(AppUtil.dp2px(20), AppUtil.dp2px(10), AppUtil.dp2px(30), AppUtil.dp2px(50));
                break;
            case R.id.tv_normal:
                speedMode = 2;
                updateSpeedUi();
                cutView.simulateSwipe(AppUtil.dp2px(20), AppUtil.dp2px(10), AppUtil.dp2px(30), AppUtil.dp2px(50));
                break;
            case R.id.tv_fast:
                // Fast mode needs twice the target length of source. With duration 5, an 8 s video
                // is refused and the mode stays unchanged. The check is skipped while thumbBar is
                // still null.
                if (thumbBar != null && thumbBar.height < duration * 2) {
                    ToastUtil.showToast(StoryVideoPreviewActivity.this, "视频长度少于" + (duration * 2) + "秒，无法执行该操作");
                    return;
                }
                speedMode = 3;
                updateSpeedUi();
                cutView.simulateSwipe(AppUtil.dp2px(20), AppUtil.dp2px(10), AppUtil.dp2px(30), AppUtil.dp2px(50));
                break;
        }
    }

    /**
     * Shows a horizontal progress dialog, then on a new thread computes the source range, output
     * size and transform, and runs cropVideo. Results come back through progressListener. The
     * dialog callback sets cropping, and it is cleared after cropVideo returns.
     */
    private void startCrop() {
        progressDialog = AppUtil.getHorizontalProgressDialog(StoryVideoPreviewActivity.this,
                MyApplication.getResString(R.string.jqsp), new Callbacks.ResultCallback() {
                    @Override
                    public void onResult(Object... params) {
                        cropping = true;
                    }
                });
        AppUtil.safeShow(progressDialog);
        new Thread(new Runnable() {
            @Override
            public void run() {
                float[] pointInSec = new float[2];
                pointInSec[0] = cutStart;

                // The end comes from cutStart and speedMode, not from cutEnd. With cutStart 3 and
                // duration 5, fast mode crops 3 to 13 s at 2x.
                float speed = 1;
                if (speedMode == 1) {
                    pointInSec[1] = cutStart + duration / 2;
                    speed = 0.5f;
                }
                if (speedMode == 2) {
                    pointInSec[1] = cutStart + duration;
                    speed = 1.0f;
                }
                if (speedMode == 3) {
                    pointInSec[1] = cutStart + duration * 2;
                    speed = 2f;
                }

                //剪切框大小与视频一样
                RectF sourceRectInVideo = new RectF(0, 0, thumbBar.cropRect.width(), thumbBar.cropRect.height());

                int videoWidth = (int) sourceRectInVideo.width();
                int videoHeight = (int) sourceRectInVideo.height();
                if (thumbBar.width % 180 != 0) {
                    int tmp = videoWidth;
                    videoWidth = videoHeight;
                    videoHeight = tmp;
                }

                // Frames that reach 720 wide or 1280 high are fitted into 720x1280 with their
                // aspect kept. A 1440x1920 frame (aspect 0.75 > 0.5625) exceeds both limits, so
                // its height becomes 720 / 0.75 = 960 and its width 720. A 1080x1920 frame matches
                // the target aspect, takes the else branch and becomes 720x1280.
                if (videoWidth >= 720 || videoHeight >= 1280) {
                    float videoAspect = videoWidth * 1.0f / videoHeight;
                    float targetAspect = 720 * 1.0f / 1280;

                    if (videoWidth > 720 && videoHeight > 1280) {
                        if (videoAspect > targetAspect) {
                            videoHeight = (int) (720 / videoAspect);
                            videoWidth = 720;
                        } else {
                            videoWidth = (int) (1280 * videoAspect);
                            videoHeight = 1280;
                        }
                    } else {
                        // When only one side is over its limit, that side is clamped. A 1280x720
                        // frame becomes 720 wide and 720 / (1280/720) = 405 high, which the even
                        // check below raises to 406. A frame exactly 720 wide and at most 1280
                        // high enters this block but is left unchanged.
                        if (videoWidth > 720) {
                            videoHeight = (int) (720 / videoAspect);
                            videoWidth = 720;
                        } else if (videoHeight > 1280) {
                            videoWidth = (int) (1280 * videoAspect);
                            videoHeight = 1280;
                        }
                    }

                }

                //编码器要求视频宽高为偶数，奇数时补齐
                if (videoHeight % 2 != 0) {
                    videoHeight += 1;
                }
                if (videoWidth % 2 != 0) {
                    videoWidth += 1;
                }

                // The matrix fits the whole source frame, turned by the rotation mod 360, inside
                // the target size using CENTER_INSIDE.
                Matrix cropTransForm = ImageMatrixUtils.computeFitMatrix(sourceRectInVideo,
                        thumbBar.width % 360, videoWidth, videoHeight, VideoClipViewBox.ScaleType.CENTER_INSIDE);

                VideoCropBean bean = new VideoCropBean();
                bean.forHead = false;
                bean.audio = false;
                bean.matrix = cropTransForm;
                bean.startTime = pointInSec[0];
                bean.endTime = pointInSec[1];
                bean.targetWidth = videoWidth;
                bean.targetHeight = videoHeight;
                bean.targetRrameRate = 20;
                bean.inPath = videoPath;
                bean.outPath = outputPath;
                bean.thumbPath = thumbOutputPath;

                // The speed is passed separately from the bean; start and end are in source
                // seconds.
                VideoUtils.cropVideo(bean, speed, progressListener);
                cropping = false;
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Pauses playback and marks needResume so that onResume restarts it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        needResume = true;
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        playHandler.removeMessages(10012);
        videoView.stop();
        cutView.release();
    }

    /**
     * The extra keys must match the ones read in onCreate; duration is the target length in
     * seconds. With createNewTask, the intent goes through PushHelper.openInNewTask instead of
     * startActivity.
     */
    public static void start(Context context, String videoPath, float duration, boolean isFromCamera, boolean createNewTask) {
        Intent intent = new Intent(context, StoryVideoPreviewActivity.class);
        intent.putExtra("videopath", videoPath);
        intent.putExtra("camera", isFromCamera);
        intent.putExtra("duration", duration);
        if (createNewTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onBorderPressed(float time) {
        videoView.seekTo((int) (time * 1000));
        timeText.setText(VideoUtils.formatSecondsFloat(time));
    }

    @Override
    public void onBorderDragged(float time) {
        videoView.seekTo((int) (time * 1000));
        timeText.setText(VideoUtils.formatSecondsFloat(time));
    }

    @Override
    public void onBorderReleased(float time) {
        cutStart = time;
        if (speedMode == 1) {
            cutEnd = cutStart + duration / 2;
        }
        if (speedMode == 2) {
            cutEnd = cutStart + duration;
        }
        if (speedMode == 3) {
            cutEnd = cutStart + duration * 2;
        }

        videoView.seekTo((int) (time * 1000));
        timeText.setText(VideoUtils.formatSecondsFloat(time));
        playStatusIcon.setVisibility(View.GONE);
        playHandler.sendEmptyMessageDelayed(10012, 300);
    }
}
