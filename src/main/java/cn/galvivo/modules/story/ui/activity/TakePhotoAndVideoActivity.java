/*
 * Runs a full-screen camera for stories that captures either a photo or a short video and hands
 * the result to a preview screen. onCreate reads the minimum video length from the intent, binds
 * the views and then builds the CameraController, which the click handler drives for photos,
 * recording, camera switching and flash. In photo mode the JPEG bytes are written to a timestamped
 * file and StoryPhotoPreviewActivity is opened. In video mode timerHandler ticks every 100 ms to
 * update the duration label and ends recording after about 30 s, unless a second tap past the
 * minimum ends it first. Either way openVideoPreview stops the recorder and opens
 * StoryVideoPreviewActivity, and any StoryResEvent closes this screen.
 */
package cn.galvivo.modules.story.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.shoot.callback.RecordStateListener;
import cn.galvivo.modules.shoot.capture.MicrophoneChecker;
import cn.galvivo.modules.shoot.capture.PermissionHelper;
import cn.galvivo.modules.story.model.event.StoryResEvent;
import cn.galvivo.modules.story.render.CameraController;
import cn.galvivo.ui.view.camera.CameraTextureView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TakePhotoAndVideoActivity extends BaseActivity implements View.OnClickListener, RecordStateListener {
    private CameraTextureView cameraView;

    //topbox
    private RelativeLayout topBox;
    private ImageView closeButton;
    private ImageView switchCameraButton;
    private ImageView flashButton;
    private TextView durationText;

    //take
    private ImageView takeButton;
    private TextView videoTab;
    private TextView photoTab;

    private View videoIndicator;
    private View photoIndicator;

    private PermissionHelper settingsHelper;
    private MicrophoneChecker audioPermissionChecker;
    private MessageDialog permissionDialog;

    /**
     * 1 means photo mode and 2 means video mode. onClick and updateModeTabs branch on these two
     * values only, so any other value makes the capture button and the tabs do nothing.
     */
    private int captureMode;
    private CameraController recorder;
    private String videoPath;
    private String photoPath;

    /**
     * Defaults to 5 s and is replaced in onCreate by the "mintime" extra. It gates every click
     * while recording and is passed on to the video preview.
     */
    private float minDurationSeconds = 5.0f;
    private final int maxDurationSeconds = 30;
    /**
     * Wall-clock milliseconds at which recording began. The minimum-length check in onClick and
     * every timer tick subtract it from the current time.
     */
    private long recordStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets onMessageEvent finish this screen. onDestroy removes it again.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_take_photo_video);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The key must match the one written in start().
        minDurationSeconds = getIntent().getFloatExtra("mintime", 5.0f);

        // The views must exist before the recorder is built, because the CameraController
        // constructor takes cameraView.
        initViews();

        cameraView.setFrameRate(20d);
        recorder = new CameraController(cameraView, this, false, 720, 1280,
                true, false);
        audioPermissionChecker = new MicrophoneChecker();
    }

    private void initViews() {
        cameraView = findViewById(R.id.camera_texture_view);

        topBox = findViewById(R.id.rl_top_box);
        closeButton = findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this);
        switchCameraButton = findViewById(R.id.iv_turn_carama);
        switchCameraButton.setOnClickListener(this);
        flashButton = findViewById(R.id.iv_turn_flash);
        flashButton.setOnClickListener(this);
        durationText = findViewById(R.id.tv_record_duration);

        takeButton = findViewById(R.id.iv_take_action);
        takeButton.setOnClickListener(this);
        videoTab = findViewById(R.id.tv_take_video);
        videoTab.setOnClickListener(this);
        photoTab = findViewById(R.id.tv_take_photo);
        photoTab.setOnClickListener(this);

        videoIndicator = findViewById(R.id.view_video_index);
        photoIndicator = findViewById(R.id.view_photo_index);

        // The screen opens in photo mode. updateModeTabs runs last because it touches the tabs,
        // indicators, capture button and duration label, which must all be found first.
        captureMode = 1;
        updateModeTabs();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (recorder != null) {
            // Runs on every return to the foreground, for example after coming back from a preview
            // screen, and is skipped if onCreate has not yet built the recorder.
            recorder.resumeIfNeeded();
        }
    }

    @Override
    public void onClick(View v) {
        // While recording, every button is rejected with a toast until the minimum has passed,
        // including close and the tabs. For example, with a 5 s minimum and 3200 ms elapsed, 3200
        // < 5000 blocks the click.
        if (recorder.isRecording() && (System.currentTimeMillis() - recordStartTime) < (minDurationSeconds * 1000)) {
            ToastUtil.showToast(this, "视频录制不可少于" + minDurationSeconds + "秒");
            return;
        }
        switch (v.getId()) {
            case R.id.iv_close:
                onBackPressed();
                break;
            case R.id.iv_take_action:
                if (captureMode == 1) {
                    recorder.takePicture(new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            // The current time in milliseconds makes each capture a separate file
                            // under AppConfig.rootDir.
                            photoPath = AppConfig.rootDir + System.currentTimeMillis() + "story.jpg";
                            File photoFile = new File(photoPath);
                            if (photoFile == null){
                                return;
                            }
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(photoFile);
                                fos.write(data);
                                fos.close();
                                // Android's Camera stops the preview after takePicture, so it is
                                // restarted before leaving for the preview screen.
                                camera.startPreview();//重新开启预览
                                openPhotoPreview();
                            } catch (IOException e) {
                            }
                        }
                    });
                } else if (captureMode == 2) {
                    // Starting a recording swaps the button to its pause drawable and stamps
                    // recordStartTime before the first tick is queued. It also hides close, switch
                    // and flash until openVideoPreview shows them again.
                    if (!recorder.isRecording()) {
                        takeButton.setImageResource(R.drawable.layer_list_take_video_pause);
                        recordStartTime = System.currentTimeMillis();
                        videoPath = AppConfig.rootDir + System.currentTimeMillis() + "story.mp4";
                        recorder.startRecording(videoPath);
                        timerHandler.sendEmptyMessageDelayed(10011, 100);
                        closeButton.setVisibility(View.GONE);
                        switchCameraButton.setVisibility(View.GONE);
                        flashButton.setVisibility(View.GONE);
                    } else {
                        // This needs strictly more than the minimum, while the guard above only
                        // blocks strictly less. At exactly 5000 ms elapsed with a 5 s minimum, the
                        // tap passes the guard but is ignored here.
                        if ((System.currentTimeMillis() - recordStartTime) > (minDurationSeconds * 1000)) {
                            // The pending tick is removed first, so the timer cannot also call
                            // openVideoPreview for the same recording.
                            timerHandler.removeMessages(10011);
                            takeButton.setImageResource(R.drawable.layer_list_take_video_start);
                            openVideoPreview();
                        }
                    }
                }
                break;
            case R.id.iv_turn_carama:
                recorder.restart();
                break;
            case R.id.iv_turn_flash:
                // Flash is toggled only on the rear camera, so taps are ignored on the front one.
                if (!recorder.isFrontCamera()) {
                    recorder.toggleFlash();
                }
                break;
            case R.id.tv_take_photo:
                // After the minimum has passed, a tab tap gets through the guard above, so this
                // check keeps the mode from changing mid-recording.
                if (recorder.isRecording()) {
                    return;
                }
                captureMode = 1;
                updateModeTabs();
                break;
            case R.id.tv_take_video:
                if (recorder.isRecording()) {
                    return;
                }
                captureMode = 2;
                updateModeTabs();
                break;
        }
    }

    /**
     * Delivered on the main thread, so finish() is called from the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StoryResEvent event) {
        finish();
    }

    /**
     * Brings back the top controls hidden when recording started. resetRecordState stops the
     * recorder before the preview receives videoPath.
     */
    private void openVideoPreview() {
        closeButton.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.VISIBLE);
        flashButton.setVisibility(View.VISIBLE);
        resetRecordState();
        StoryVideoPreviewActivity.start(this, videoPath, minDurationSeconds, true, false);
    }

    private void openPhotoPreview() {
        resetRecordState();
        // The camera facing is read at this moment and passed along with the photo path.
        boolean isFrontCamera = recorder.isFrontCamera();
        StoryPhotoPreviewActivity.start(this, photoPath, isFrontCamera, true, false);
    }

    @Override
    public void onRecordChanged(boolean isReady, boolean isFrontCamera) {
        if (!isReady) {
            showPermissionDialog(MyApplication.getResString(R.string.app_camera_permission));
        } else if (!MicrophoneChecker.checkMicrophone()) {
            showPermissionDialog(MyApplication.getResString(R.string.apply_audio_permission));
        } else {
            recorder.setBeautyEnabled(false);
        }
    }

    @Override
    public void onPauseChanged(boolean isPause) {
        // The flash button's selected state follows the pause flag reported by the controller.
        flashButton.setSelected(isPause);
    }

    @Override
    public void onFinish() {
        flashButton.setSelected(false);
        resetRecordState();
    }

    /**
     * Called from both preview paths and from onFinish. It stops the recorder only if it is
     * recording, then sets the label to "00:00" 200 ms later.
     */
    private void resetRecordState() {
        if (recorder.isRecording()) {
            recorder.stopRecording();
        }

        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (durationText != null) {
                    durationText.setText("00:00");
                }
            }
        }, 200);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Pending ticks are dropped before the handler reference is cleared.
        timerHandler.removeMessages(10011);
        timerHandler = null;
        recorder.destroy();
        // settingsHelper is created only when the user taps the settings button in the permission
        // dialog, so it may still be null here.
        if (settingsHelper != null) {
            settingsHelper.release();
        }
    }

    // Updates the recording timer and opens the preview once the maximum duration is exceeded.
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == 10011) {
                // The cap is 30150 ms. At 30200 ms elapsed the preview opens and no new tick is
                // queued, so the loop stops.
                if (System.currentTimeMillis() - recordStartTime > 30100 + 50) {
                    openVideoPreview();
                } else {
                    // Whole seconds, truncated. For example, 7400 ms gives 7 and shows "00:07",
                    // while 12 shows "00:12". The cap keeps the value below 60, so there is never
                    // a minutes part.
                    long duration = (System.currentTimeMillis() - recordStartTime) / 1000L;
                    durationText.setVisibility(View.VISIBLE);
                    if (duration > 9) {
                        durationText.setText("00:" + duration);
                    } else {
                        durationText.setText("00:0" + duration);
                    }
                    // Each tick queues the next one, so ticks keep coming every 100 ms until
                    // removeMessages or the cap stops them.
                    timerHandler.sendEmptyMessageDelayed(10011, 100);
                }
            }
        }
    };

    /**
     * The selected tab gets white 18 sp text and no padding. The other gets grey 15 sp text and 2
     * dp of top padding. The indicator and capture-button drawable follow the mode, and the
     * duration label is hidden in both modes.
     */
    private void updateModeTabs() {
        if (captureMode == 1) {
            videoIndicator.setVisibility(View.GONE);
            photoIndicator.setVisibility(View.VISIBLE);

            photoTab.setTextColor(Color.parseColor("#ffffff"));
            photoTab.setTextSize(18);
            photoTab.setPadding(0, 0, 0, 0);
            videoTab.setTextColor(Color.parseColor("#cccccc"));
            videoTab.setTextSize(15);
            videoTab.setPadding(0, AppUtil.dp2px(2), 0, 0);

            takeButton.setImageResource(R.drawable.layer_list_take_photo);

            durationText.setVisibility(View.GONE);
        } else if (captureMode == 2) {
            videoIndicator.setVisibility(View.VISIBLE);
            photoIndicator.setVisibility(View.GONE);

            videoTab.setTextColor(Color.parseColor("#ffffff"));
            videoTab.setTextSize(18);
            photoTab.setTextColor(Color.parseColor("#cccccc"));
            photoTab.setTextSize(15);

            videoTab.setPadding(0, 0, 0, 0);
            photoTab.setPadding(0, AppUtil.dp2px(2), 0, 0);

            takeButton.setImageResource(R.drawable.layer_list_take_video_start);

            durationText.setVisibility(View.GONE);
            durationText.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The minimum duration goes in as the "mintime" float extra. With openNewTask set, the launch
     * goes through PushHelper.openInNewTask instead of startActivity.
     */
    public static void start(Context context, float minDuration, boolean openNewTask) {
        Intent intent = new Intent(context, TakePhotoAndVideoActivity.class);
        intent.putExtra("mintime", minDuration);
        if (openNewTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Any open dialog is dismissed first, so only one is ever on screen. Because the dialog is not
     * cancelable, the user must choose either settings or cancel.
     */
    public void showPermissionDialog(String contentText) {
        AppUtil.safeDismiss(permissionDialog);
        permissionDialog = new MessageDialog(this);
        permissionDialog.setTitleText(MyApplication.getResString(R.string.apply_permission));
        permissionDialog.setLeftText(MyApplication.getResString(R.string.cancel));
        permissionDialog.setRightText(MyApplication.getResString(R.string.go_open));
        permissionDialog.setContentText(contentText);
        permissionDialog.setCancelable(false);
        permissionDialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                // The helper is created on the first positive tap, reused afterwards and released
                // in onDestroy.
                if (settingsHelper == null) {
                    settingsHelper = new PermissionHelper(TakePhotoAndVideoActivity.this);
                }
                settingsHelper.openSettings();
            }

            @Override
            public void onNegative() {
                // Cancelling stops the recorder and releases the camera before the activity
                // finishes.
                recorder.stopRecording();
                recorder.releaseCamera();
                finish();
            }
        });
        permissionDialog.show();
    }

}
