/*
 * Records a drama video segment by segment over a looping music track while lyrics scroll in time
 * with the music. onCreate clears the shared DramaVideoData segment and lyric lists, builds the
 * views, CameraController and DramaRecorder, starts the IjkMediaPlayer and parses the LRC file
 * into LrcLine objects with one TextView each. A Handler runs two loops: message 1001 counts down
 * before the first recording, and message 1002 polls the music position every 100 ms to highlight
 * and scroll the current lyric. Recorder callbacks (onPrepared, onSwitch, onProgress, onFinish)
 * keep the music, buttons and progress bar in step, and the selected speed sets both the recording
 * rate and the inverse music speed. A DramaVideoCreateEvent on EventBus closes the screen.
 */
package cn.galvivo.modules.video_drama.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.shoot.callback.RecordStateListener;
import cn.galvivo.modules.shoot.callback.ProgressCallback;
import cn.galvivo.modules.shoot.capture.PermissionHelper;
import cn.galvivo.modules.shoot.ui.viewes.ProgressViewByDivider;
import cn.galvivo.modules.story.render.CameraController;
import cn.galvivo.modules.video_drama.model.DramaVideoCreateEvent;
import cn.galvivo.modules.video_drama.model.DramaVideoData;
import cn.galvivo.modules.video_drama.model.LrcLine;
import cn.galvivo.modules.video_drama.model.VideoSegment;
import cn.galvivo.modules.video_drama.recording.DramaRecorder;
import cn.galvivo.ui.view.camera.CameraTextureView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Acts as its own click listener and is handed to DramaRecorder as `this`, so the record-state and
 * progress callbacks below land here on the activity.
 */
public class DramaRecordActivity extends BaseActivity implements View.OnClickListener, RecordStateListener, ProgressCallback {

    private CameraController cameraController;
    private DramaRecorder dramaRecorder;

    private ImageView closeButton;
    private ImageView turnCameraButton;

    private CameraTextureView cameraView;
    private ProgressViewByDivider progressView;
    private ImageView recordButton;
    private TextView confirmButton;

    /**
     * Set true in onCreate and cleared on the first record tap, so only that first tap goes
     * through the countdown and later taps start recording directly.
     */
    private boolean readyToRecord;
    private TextView deleteButton;
    private View topBox;

    private IjkMediaPlayer musicPlayer;
    private MessageDialog dialog;
    /**
     * Decremented by message 1001 and never reset here, which together with readyToRecord limits
     * the countdown to once per activity instance.
     */
    private int countdownSeconds = 5;
    /**
     * While true, onClick ignores every button, so nothing can change during the countdown.
     */
    private boolean isCountingDown;
    private TextView countdownText;
    private ScrollView lrcScrollView;
    private LinearLayout lrcLayout;
    private TextView verySlowText;
    private TextView slowText;
    private TextView normalText;
    private TextView fastText;
    private TextView veryFastText;
    private LinearLayout speedLayout;
    private TextView tipText;
    private cn.galvivo.modules.shoot.capture.PermissionHelper permissionRequester;

    /**
     * Built during activity construction, so it uses the main thread's looper and may touch views
     * in handleMessage.
     */
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
              // Countdown tick: onClick shows 5 and posts the first tick; ticks then show 4, 3, 2,
              // 1, and the fifth tick, about 5 s after the tap, reaches 0 and starts recording.
              case 1001:
                    countdownSeconds--;
                    if (countdownSeconds == 0) {
                        startRecording();
                        isCountingDown = false;

                        countdownText.setText("");
                        countdownText.setVisibility(View.GONE);
                        // Drops any tick still queued so the countdown cannot fire twice.
                        handler.removeMessages(1001);
                    } else {
                        countdownText.setText(countdownSeconds + "");
                        handler.sendEmptyMessageDelayed(1001, 1000);
                    }
                    break;

              // Lyric sync: picks the first index whose time is at or before the position and
              // whose next line starts after it. Example with lines at 0, 3000 and 6500 ms and
              // position 4200: index 0 fails the upper check and the loop goes on, index 1
              // matches, so child 1 is highlighted.
              case 1002:
                  if(musicPlayer != null) {
                      long position = musicPlayer.getCurrentPosition();
                      int lrcSize = DramaVideoData.INSTANCE.lrcInfoList.size();
                      for (int index = 0; index < lrcSize; index++) {
                          LrcLine lineInfo = DramaVideoData.INSTANCE.lrcInfoList.get(index);
                          if(position >= lineInfo.time) {
                              // 歌词项播放
                              if (index < lrcSize - 1) {
                                  if (position < DramaVideoData.INSTANCE.lrcInfoList.get(index + 1).time) {
                                      // 其它歌词全部普通歌词样式
                                      for(int i = 0; i < lrcLayout.getChildCount(); i++){
                                          TextView normalTextView = (TextView) lrcLayout.getChildAt(i);
                                          normalTextView.setTextSize(18);
                                          normalTextView.setTextColor(Color.parseColor("#ccffffff"));
                                      }
                                      // 当前歌词
                                      TextView textView = (TextView) lrcLayout.getChildAt(index);
                                      textView.setTextColor(Color.WHITE);
                                      textView.setTextSize(24);
                                      // 滚动
                                      lrcScrollView.smoothScrollTo(0, (int) textView.getY());
                                      break;
                                  }
                              } else if (index == lrcSize - 1) {
                                  // 其它歌词全部普通歌词样式
                                  for(int i = 0; i < lrcLayout.getChildCount(); i++){
                                      TextView normalTextView = (TextView) lrcLayout.getChildAt(i);
                                      normalTextView.setTextSize(18);
                                      normalTextView.setTextColor(Color.parseColor("#b3ffffff"));
                                  }
                                  // 当前歌词
                                  TextView textView = (TextView) lrcLayout.getChildAt(index);
                                  textView.setTextColor(Color.WHITE);
                                  textView.setTextSize(22);
                                  // 滚动
                                  lrcScrollView.smoothScrollTo(0, (int) textView.getY());
                                  break;
                              }
                          }
                      }
                  }
                  // Re-posted on every pass, even with no player, so polling runs every 100 ms
                  // until onDestroy removes message 1002.
                  handler.sendEmptyMessageDelayed(1002, 100);
                  break;
              default:break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_drama_record);
        // 全屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The singleton lists are cleared on every entry so segments and lyrics from an earlier
        // session do not leak in; this must happen before loadLyrics appends.
        if(DramaVideoData.INSTANCE.videoSegmentList == null) {
            DramaVideoData.INSTANCE.videoSegmentList = new ArrayList<>();
        } else {
            DramaVideoData.INSTANCE.videoSegmentList.clear();
        }

        // 初始化歌词
        if(DramaVideoData.INSTANCE.lrcInfoList == null) {
            DramaVideoData.INSTANCE.lrcInfoList = new ArrayList<>();
        } else {
            DramaVideoData.INSTANCE.lrcInfoList.clear();
        }

        readyToRecord = true;

        // initViews must run first because loadLyrics adds TextViews to lrcLayout and the handler
        // loops use views it finds.
        initViews();
        initMusicPlayer();
        loadLyrics();
    }

    // 初始化歌词
    private void loadLyrics() {
        // Any exception stops reading and keeps the lines read so far; the stream is closed only
        // when reading completes.
        List<String> lineList = new ArrayList<>();
        // 读取准备好的歌词文件，按行放到lineList中
        File lrcFile = new File(DramaVideoData.INSTANCE.absLrcPath);
        try{
            InputStream stream = new FileInputStream(lrcFile);
            InputStreamReader reader = new InputStreamReader(stream);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line;
            while((line = bufferedReader.readLine()) != null) {
                lineList.add(line);
            }
            stream.close();

        } catch(Exception e) {
            e.printStackTrace();
        }

        // 解析lineList,按歌词格式转换
        Pattern pattern = Pattern.compile("\\[(\\d{1,2}):(\\d{1,2}).(\\d{1,2})\\]");
        if(EmptyCheckUtil.hasCollectionItems(lineList)) {
            // 逐行转换
            for(String item : lineList) {
                Matcher matcher = pattern.matcher(item);
                // A line with several tags yields one LrcLine per tag, each taking the text after
                // that tag, so "[00:10.00][00:20.00]la" gives the texts "[00:20.00]la" and "la".
                while(matcher.find()) {
                    Map<String, String> map = new HashMap<>();
                    String mm = matcher.group(1);
                    String ss = matcher.group(2);
                    String SSS = matcher.group(3);
                    String text = item.substring(matcher.end());

                    // 封装成歌词对象存入列表
                    LrcLine lrcLine = new LrcLine();
                    lrcLine.time = parseLrcTime(mm, ss, SSS);
                    lrcLine.text = text;
                    // Lines are kept in file order and never sorted, so the 1002 lookup relies on
                    // the file listing times in ascending order.
                    DramaVideoData.INSTANCE.lrcInfoList.add(lrcLine);
                }
            }
        }

        // 遍历歌词对象列表放入视图
        for (LrcLine item : DramaVideoData.INSTANCE.lrcInfoList) {
            TextView lrcTextView = new TextView(this);
            lrcTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            lrcTextView.setText(item.text);
            lrcTextView.setTextSize(18f);
            lrcTextView.setTextColor(Color.parseColor("#b3ffffff"));
            lrcTextView.setMaxLines(1);
            lrcTextView.setGravity(Gravity.CENTER);
            lrcTextView.setPadding(0, AppUtil.dp2px(4), 0, AppUtil.dp2px(4));
            lrcLayout.addView(lrcTextView);
        }
        // 最后补一个空行来做最后一行歌词的占位
        TextView textView = new TextView(this);
        textView.setHeight(AppUtil.dp2px(140));
        lrcLayout.addView(textView);

        // 开始定时器监听歌曲进度，滚动歌词
        handler.sendEmptyMessageDelayed(1002, 500);
    }

    /**
     * The third group counts hundredths of a second, hence the factor 10; the regex guarantees
     * digits, so parseInt gets only numeric input.
     */
    private long parseLrcTime(String mm, String ss, String SSS) {
        return Integer.parseInt(mm)*60*1000 + Integer.parseInt(ss)*1000 + Integer.parseInt(SSS)*10;
    }

    private void initViews(){
        topBox = findViewById(R.id.top_box);
        closeButton = (ImageView) findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        turnCameraButton = (ImageView) findViewById(R.id.turn_camera);
        turnCameraButton.setOnClickListener(this);

        cameraView = (CameraTextureView) findViewById(R.id.surface_view);
        cameraView.setFrameRate(20.0);
        // Not bound to one camera: 720x1280 only steers the preview size; the front camera opens
        // first.
        cameraController = new CameraController(cameraView, this, false, 1280,
                720, false, true);
        // Applies the effect file chosen earlier in DramaVideoData to the camera filter.
        cameraController.getFilter().setItemPath(DramaVideoData.INSTANCE.absEffectPath);

        progressView = (ProgressViewByDivider) findViewById(R.id.progress_view);

        // The progress bar works in milliseconds, so a 15.5 s track gives a max of 15500; the int
        // cast drops any fraction.
        progressView.setMax((int) (DramaVideoData.INSTANCE.musicDuration*1000));

        progressView.setColors("#ffffff", "#f55a45", "#000000");

        deleteButton = (TextView) findViewById(com.moxin.caipai.R.id.tv_delete);
        deleteButton.setOnClickListener(this);
        // Delete and confirm stay hidden until recorder callbacks report recorded progress.
        deleteButton.setVisibility(View.GONE);


        recordButton = (ImageView) findViewById(R.id.record);
        recordButton.setOnClickListener(this);

        confirmButton = (TextView) findViewById(R.id.tv_confirm);
        confirmButton.setOnClickListener(this);
        confirmButton.setVisibility(View.GONE);

        countdownText = (TextView) findViewById(R.id.tv_count_down);

        // 滚动歌词
        lrcScrollView = (ScrollView)findViewById(R.id.sv_lrc);
        lrcLayout = (LinearLayout)findViewById(R.id.ll_lrc);

        // 速度选择
        speedLayout = (LinearLayout)findViewById(R.id.ll_speed_select);

        verySlowText = (TextView) findViewById(R.id.tv_very_slow);
        verySlowText.setOnClickListener(this);

        slowText = (TextView) findViewById(R.id.tv_slow);
        slowText.setOnClickListener(this);

        normalText = (TextView) findViewById(R.id.tv_normal);
        // Normal is preselected, so getSpeedRate returns 1.0 until the user picks another speed;
        // the selected item is shown at 16 sp against 15 sp.
        normalText.setSelected(true);
        normalText.setTextSize(16);
        normalText.setOnClickListener(this);

        fastText  = (TextView) findViewById(R.id.tv_fast);
        fastText.setOnClickListener(this);

        veryFastText = (TextView) findViewById(R.id.tv_very_fast);
        veryFastText.setOnClickListener(this);

        tipText = (TextView)findViewById(R.id.tv_tip);
        // The tip appears only on the first visit and hides after 2 s; the flag is cleared right
        // away, whatever happens later.
        boolean first = MyPreference.INSTANCE.getAttributeBoolean("firstDramaRecord", true);
        if(first) {
            tipText.setVisibility(View.VISIBLE);
            tipText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(tipText != null) {
                        tipText.setVisibility(View.GONE);
                    }

                }
            }, 2000);
        }
        MyPreference.INSTANCE.setAttributeBoolean("firstDramaRecord", false);

        // Created last, after every view it reports to has been found.
        dramaRecorder = new DramaRecorder(cameraView, this);
    }


    /**
     * Sets up a looping player, starts preparing it and begins playback as soon as it is prepared;
     * restartMusic repeats the same options when it rebuilds the player.
     */
    private void initMusicPlayer() {
        musicPlayer = new IjkMediaPlayer();
        musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        musicPlayer.setLooping(true);
        musicPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
        musicPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
        musicPlayer.setSpeed(1.0f);
        try {
            musicPlayer.setDataSource(DramaVideoData.INSTANCE.absMusicPath);
            musicPlayer.prepareAsync();
            musicPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    musicPlayer.start();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes music on every start, including the return from the preview screen; onStop
        // pauses it again.
        musicPlayer.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if(isCountingDown) {
            return;
        }

        if(v == closeButton) {
            onBackPressed();

        } else if(v == turnCameraButton) {
            cameraController.restart();

        } else if(v == deleteButton) {
            // Deleting takes two taps: the first marks the last segment and opens the confirm
            // dialog, whose positive button calls performClick to reach this branch, which removes
            // the last divider, seeks the recorder to it and deletes that segment.
            if(progressView.isDeleteFlag()) {
                dramaRecorder.seekTo(progressView.removeLastDivider());
                dramaRecorder.deleteLastSegment();
                progressView.setDeleteFlag(false);

            } else {
                progressView.setDeleteFlag(true);
                showDeleteDialog();
            }

        } else if(v == recordButton) {
            // Alpha 1 means onRecordChanged reported the camera as recordable; at 0.7 taps are
            // ignored.
            if(recordButton.getAlpha() == 1) {
                if(readyToRecord) {
                    readyToRecord = false;
                    isCountingDown = true;

                    recordButton.setSelected(true);
                    speedLayout.setVisibility(View.GONE);
                    topBox.setVisibility(View.GONE);
                    countdownText.setVisibility(View.VISIBLE);
                    countdownText.setText(countdownSeconds+"");
                    handler.sendEmptyMessageDelayed(1001, 1000);
                    // Music pauses for the countdown; the recorder's onPrepared later restarts it
                    // at the right offset.
                    musicPlayer.pause();

                } else {
                    // After the first countdown, taps call startRecording directly with no delay.
                    startRecording();
                }
            }

        } else if(v == confirmButton) {
            // While a segment is recording, confirm finishes it first; otherwise the preview opens
            // at once.
            if(cameraView.isRecording()) {
                dramaRecorder.finishSegment(true, false);
            } else {
                openPreview();
            }

        } else if(v == verySlowText) {
            selectSpeed(verySlowText);

        } else if(v == slowText) {
            selectSpeed(slowText);

        } else if(v == normalText) {
            selectSpeed(normalText);

        } else if(v == fastText) {
            selectSpeed(fastText);

        } else if(v == veryFastText) {
            selectSpeed(veryFastText);
        }
    }

    /**
     * Passes the current speed rate to the recorder and clears a pending delete mark so a segment
     * marked for deletion is not removed after new footage is recorded.
     */
    private void startRecording() {
        dramaRecorder.updateRecording(getSpeedRate());
        if (progressView.isDeleteFlag()) {
            progressView.setDeleteFlag(false);
            deleteButton.setSelected(false);
        }
    }

    @Override
    public void onRecordChanged(boolean recordable, boolean failed) {
        // Without a recordable camera the button is dimmed, camera switching is hidden and the
        // user is asked for the permission.
        if(!recordable) {
            recordButton.setAlpha(0.7f);
            turnCameraButton.setVisibility(View.GONE);
            showPermissionDialog(MyApplication.getAppString(R.string.app_camera_permission));
        } else {
            recordButton.setAlpha(1);
            if (failed) {
                cameraController.setBeautyEnabled(true);
            } else {
                cameraController.setBeautyEnabled(true);
            }
            turnCameraButton.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onStopped() {

    }

    @Override
    public void onFinish() {
        dramaRecorder.finishSegment(false, false);
    }

    @Override
    public void onPrepared() {
        restartMusic(false);
        topBox.setVisibility(View.GONE);
        recordButton.setSelected(true);
        deleteButton.setVisibility(View.GONE);
        speedLayout.setVisibility(View.GONE);
    }

    private void restartMusic(final boolean seekZero) {
        // Seek target is 600 ms past the end of the last segment. Example: startTime 4.0 s and
        // duration 2.5 s give 600 + 6500 = 7100 ms; with no segments it is 600 ms, and seekZero
        // forces 0.
        long seekMills = 600;
        if(EmptyCheckUtil.hasCollectionItems(DramaVideoData.INSTANCE.videoSegmentList)) {
            VideoSegment lastSeg = DramaVideoData.INSTANCE.videoSegmentList.get(DramaVideoData.INSTANCE.videoSegmentList.size() - 1);
            seekMills = seekMills + (long) ((lastSeg.startTime + lastSeg.duration) * 1000);
        }
        final long seekTo = seekMills;
        // Above API 22 the running player is seeked and restarted; on API 22 and below it is reset
        // and re-prepared, and the seek waits for onPrepared.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            musicPlayer.seekTo(seekZero ? 0 : seekTo);
            musicPlayer.start();
            float speedRate = getSpeedRate();
            // Music speed is the inverse of the recording rate: fast (2.0) plays music at 0.5x,
            // very slow (0.33333) at about 3x.
            musicPlayer.setSpeed(1.0f/speedRate);
        } else {
            musicPlayer.reset();
            musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            musicPlayer.setLooping(true);
            musicPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
            musicPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
            float speedRate = getSpeedRate();
            musicPlayer.setSpeed(1.0f/speedRate);
            try {
                musicPlayer.setDataSource(DramaVideoData.INSTANCE.absMusicPath);
                musicPlayer.prepareAsync();
                musicPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(IMediaPlayer mp) {
                        musicPlayer.seekTo(seekZero ? 0 : seekTo);
                        musicPlayer.start();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPauseChanged(boolean pause) {}

    @Override
    public void onSwitch(boolean startPlay) {
        topBox.setVisibility(View.VISIBLE);
        recordButton.setSelected(false);
        musicPlayer.pause();
        deleteButton.setVisibility(View.VISIBLE);
        speedLayout.setVisibility(View.VISIBLE);
        if (startPlay) {
            openPreview();
        }
    }


    @Override
    public void onProgress(float progress, boolean seekTo) {
        progressView.setProgress(progress, seekTo);
        if(progress > 0) {
            if (progress >= 6000f) {
                confirmButton.setVisibility(View.VISIBLE);
            } else {
                confirmButton.setVisibility(View.GONE);
            }
        } else {
            deleteButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
        }
    }

    /**
     * Pauses music before leaving; onStart resumes it on return.
     */
    public void openPreview(){
        musicPlayer.pause();
        DramaPreviewActivity.launch(this, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        musicPlayer.pause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DramaVideoCreateEvent videoEvent) {
        finish();
    }

    @Override
    public void onBackPressed() {
        if (EmptyCheckUtil.hasCollectionItems(DramaVideoData.INSTANCE.videoSegmentList)) {
            showDiscardDialog();
        } else {
            stopCameraRecording();
            finish();
        }
    }

    private void stopCameraRecording() {
        // Closes a segment only while the camera view reports recording, so it can be called at
        // any time.
        if (cameraView.isRecording()) {
            dramaRecorder.finishSegment(false, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Both handler loops are stopped so no tick or poll touches released objects after this
        // point.
        handler.removeMessages(1001);
        handler.removeMessages(1002);
        dramaRecorder.release();
        cameraController.destroy();
        // 释放musicPlayer
        if(musicPlayer != null) {
            try{
                // Reset, stop and release are grouped in one try so an IllegalStateException skips
                // the rest and is only printed.
                musicPlayer.reset();
                musicPlayer.stop();
                musicPlayer.release();
                musicPlayer = null;
            } catch(IllegalStateException e) {
                e.printStackTrace();
            }
        }
        // The helper exists only if the user chose to open permissions in the permission dialog.
        if (permissionRequester != null) {
            permissionRequester.release();
        }
    }

    //////////// 各种弹窗 //////////////////

    /**
     * 是否删除上一段视频
     */
    public void showDeleteDialog() {
        // All three dialogs share the one dialog field and dismiss the previous dialog first, so
        // at most one is open at a time.
        AppUtil.safeDismiss(dialog);
        dialog = new MessageDialog(this);
        dialog.setTitleText("提示");
        dialog.setLeftText(MyApplication.getAppString(R.string.cancel));
        dialog.setRightText(MyApplication.getAppString(R.string.confirm));
        dialog.setContentText("是否删除上一段视频");
        dialog.setCancelable(false);
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                // Re-enters onClick with the delete flag already set, which runs the actual
                // deletion.
                deleteButton.performClick();
            }

            @Override
            public void onNegative() {
                // Cancelling clears the mark so the next delete tap asks again.
                progressView.setDeleteFlag(false);
            }
        });
        dialog.show();
    }

    // 选择速度
    private void selectSpeed(TextView speedTextView) {
        // Every option is unselected and set to 15 sp, then only the chosen one is selected at 16
        // sp, keeping exactly one selected for getSpeedRate.
        verySlowText.setSelected(false);
        verySlowText.setTextSize(15);
        slowText.setSelected(false);
        slowText.setTextSize(15);
        normalText.setSelected(false);
        normalText.setTextSize(15);
        fastText.setSelected(false);
        fastText.setTextSize(15);
        veryFastText.setSelected(false);
        veryFastText.setTextSize(15);
        speedTextView.setSelected(true);
        speedTextView.setTextSize(16);
        if(musicPlayer != null) {
            // Music speed changes at once so the user hears the chosen tempo before recording.
            musicPlayer.setSpeed(1.0f/getSpeedRate());
        }
    }

    private float getSpeedRate() {
        // Maps the selected option to a recording rate from 0.33333 to 3.0; if none is selected it
        // falls back to 1.0.
        if(verySlowText.isSelected()) {
            return 0.33333f;
        } else if(slowText.isSelected()) {
            return 1.0f/2.0f;
        } else if(normalText.isSelected()) {
            return 1.0f;
        } else if(fastText.isSelected()) {
            return 2.0f;
        } else if(veryFastText.isSelected()) {
            return 3.0f;
        } else return 1.0f;
    }

    public void showDiscardDialog() {
        AppUtil.safeDismiss(dialog);
        dialog = new MessageDialog(this);
        dialog.setTitleText("温馨提示");
        dialog.setLeftText(MyApplication.getAppString(R.string.cancel));
        dialog.setRightText("确定放弃");
        dialog.setContentText("是否放弃当前录制的视频？");
        dialog.setCancelable(false);
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                // Confirming discards by closing any running segment and finishing; the shared
                // segment list is cleared on the next onCreate.
                stopCameraRecording();
                finish();
            }

            @Override
            public void onNegative() {

            }
        });
        dialog.show();
    }

    //审批相机权限
    public void showPermissionDialog(String tipString) {
        AppUtil.safeDismiss(dialog);
        dialog = new MessageDialog(this);
        dialog.setTitleText(MyApplication.getAppString(R.string.apply_permission));
        dialog.setLeftText(MyApplication.getAppString(R.string.cancel));
        dialog.setRightText(MyApplication.getAppString(R.string.go_open));
        dialog.setContentText(tipString);
        dialog.setCancelable(false);
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                // Created on first use and reused for later requests; onDestroy releases it.
                if (permissionRequester == null)
                    permissionRequester = new PermissionHelper(DramaRecordActivity.this);
                permissionRequester.request();
            }

            @Override
            public void onNegative() {
                // Declining releases the camera.
                cameraController.releaseCamera();
            }
        });
        dialog.show();
    }


    public static void start(Context context, boolean isManual) {
        Intent intent = new Intent(context, DramaRecordActivity.class);
        // With isManual the intent goes through PushHelper.openInNewTask; otherwise the given
        // context starts it directly.
        if(isManual) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }
}
