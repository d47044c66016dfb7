/*
 * Shows the finished video built from the shared DramaVideoData state, producing it in two
 * parallel branches started from onCreate. One worker concatenates the segments' video tracks into
 * a temporary MP4, then on the main thread DramaExporter turns that into a processed file and sets
 * muxDone; another worker trims the music to AAC and sets audioReady. The call to
 * mergeAudioAndVideo that finds both flags set writes the final file to outputPath, deletes the
 * intermediates and starts looping playback. The upload button hands outputPath on, and a layout
 * listener moves the input box above the keyboard.
 */
package cn.galvivo.modules.video_drama.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.video_drama.export.DramaExporter;
import cn.galvivo.modules.video_drama.model.DramaVideoCreateEvent;
import cn.galvivo.modules.video_drama.model.DramaVideoData;
import cn.galvivo.modules.video_drama.model.VideoSegment;
import cn.galvivo.net.ApiClient;
import cn.galvivo.ui.activity.hanlder.MediaPaths;
import cn.galvivo.ui.view.IjkVideoView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.AudioUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 魔法视频的预览  生成最终的video
 */
public class DramaPreviewActivity extends BaseActivity {

    private IjkVideoView videoView;
    private ImageView backButton;
    private TextView uploadButton;
    private EditText inputEdit;
    private RelativeLayout inputLayout;
    /**
     * Resting translationY of the input layout: screen height minus status bar minus 155dp, e.g.
     * 1920 - 60 - 465 = 1395 px when 155dp is 465 px.
     */
    private int bottomOffset;
    /**
     * Keyboard state last acted on by the layout listener, so updateInputPosition runs only when
     * the state flips.
     */
    private boolean keyboardShown;
    /**
     * Temporary file holding the concatenated video tracks; input to DramaExporter, deleted once
     * the exporter's output exists.
     */
    private String muxedPath;
    /**
     * Source music file, copied from DramaVideoData in onCreate before cutAudio's worker reads it.
     */
    private String audioPath;

    /**
     * Exporter output and the video-only input to the final merge; deleted after a successful
     * merge.
     */
    private String processedPath;
    /**
     * Trimmed audio written by cutAudio and read as the audio track of the final merge; deleted
     * afterwards.
     */
    private String aacPath;
    /**
     * Final merged file: unset until a merge succeeds and nulled when a merge fails, which is what
     * the upload button and onBackPressed test.
     */
    private String outputPath;
    /**
     * Shown by muxSegments, dismissed on each handled failure or after the merge.
     */
    private Dialog progressDialog;

    /**
     * Together with audioReady, gates mergeAudioAndVideo so it proceeds only once both branches
     * have finished.
     */
    private boolean muxDone;
    private boolean audioReady;
    /**
     * Set in onStop so onResume rebinds the surface and restarts playback only when returning from
     * a stop.
     */
    private boolean stopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered so a DramaVideoCreateEvent closes this screen; unregistered in onDestroy.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_drama_video_preview);
        // 设置输入模式为alwaysHidden表示隐藏键盘
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bottomOffset = MyApplication.getScreenRect().height() - MyApplication.getStatusBarHeight(this) - AppUtil.dp2px(155f);
        // The listener only reacts on later layout passes, by which time initViews has assigned
        // inputLayout.
        setupKeyboardListener();
        initViews();
        // Read here on the main thread before cutAudio's worker uses it.
        audioPath = DramaVideoData.INSTANCE.absMusicPath;

        // muxSegments shows the progress dialog before either worker starts, so every later
        // dismiss finds it assigned.
        muxSegments();
        cutAudio();
    }

    private void initViews() {
        videoView = findViewById(R.id.texture_view);
        backButton = findViewById(R.id.iv_back);
        uploadButton = findViewById(R.id.tv_upload);
        inputEdit = findViewById(R.id.et_input);
        inputLayout = findViewById(R.id.rl_input);
        // The input box starts parked at bottomOffset until the keyboard appears.
        inputLayout.setTranslationY(bottomOffset);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until a merge has set outputPath.
                if (CollectionUtil.isNotBlank(outputPath)) {
                    if (ApiClient.isLoggedIn()) {
                        // The saved name is the keywords followed directly by the typed text, e.g.
                        // "abc" and "def" give "abcdef".
                        DramaVideoData.INSTANCE.videoName = DramaVideoData.INSTANCE.keyWords + inputEdit.getText().toString();
                        DramaVideoData.INSTANCE.targetVideoPath = outputPath;
                        DramaVideoRepleaseActivity.start(DramaPreviewActivity.this, false);
                    } else {
                        // A logged-out user is sent to login, and nothing is handed on.
                        RegisterAndLoginActivity.start(DramaPreviewActivity.this, true, false);
                    }
                }
            }
        });

        // Posted so it runs after layout, when getWidth and getHeight return measured sizes.
        videoView.post(new Runnable() {
            @Override
            public void run() {
                final int videoWidth = videoView.getWidth();
                final int videoHeight = videoView.getHeight();
                // Despite the name this is width over height; 0.75 is a 3:4 portrait frame, and
                // the view is stretched to that shape with negative margins, cropping the
                // overflow.
                final double heightRatio = 1.0 * videoWidth / videoHeight;
                ViewGroup.LayoutParams params = videoView.getLayoutParams();
                if (params instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) params;
                    // Too narrow, so widen to height * 0.75: for 1080x1920 the target is 1440,
                    // overflow (1440 - 1080) / 2 = 180, so margins of -180 left and right; an odd
                    // total such as 361 splits as -181 left and -180 right via ceil and floor.
                    if (0.75 > heightRatio) {
                        double overflowWidth = Math.abs((videoHeight * 0.75 - videoWidth) / 2D);
                        lParams.setMargins((int) -Math.ceil(overflowWidth), 0, (int) -Math.floor(overflowWidth), 0);
                        videoView.setLayoutParams(lParams);
                    } else if (0.75 < heightRatio) {
                        double overflowHeight = Math.abs((videoWidth / 0.75 - videoHeight) / 2D);
                        lParams.setMargins(0, (int) -Math.ceil(overflowHeight), 0, (int) -Math.floor(overflowHeight));
                        videoView.setLayoutParams(lParams);
                    }
                }
            }
        });
    }

    private void setupKeyboardListener() {
        // 获取 Activity 的内容视图
        final View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Called on every layout change; the keyboard is inferred from how much of the content
        // view the visible window frame leaves uncovered.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Rect rect = new Rect();
                contentView.getWindowVisibleDisplayFrame(rect);
                // E.g. a content height of 1800 with a visible frame 1000 px tall gives 800, read
                // as a shown keyboard.
                final int keyboardHeight = contentView.getHeight() - (rect.bottom - rect.top);
                // 300 px threshold: only a transition updates the state and position, so repeated
                // layouts in the same state do nothing, and a height of exactly 300 changes
                // nothing either way.
                if (keyboardShown) {
                    if (keyboardHeight < 300) {
                        keyboardShown = false;
                        updateInputPosition(keyboardHeight);
                        // 键盘已经被隐藏
                    }
                } else {
                    if (keyboardHeight > 300) {
                        keyboardShown = true;
                        updateInputPosition(keyboardHeight);
                        // 键盘已经被显示
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Deletes the merged output when one exists, then finishes without calling super.
        if (CollectionUtil.isNotBlank(outputPath)) {
            File outputFile = new File(outputPath);
            if (outputFile.exists()) {
                outputFile.delete();
            }
        }
        finish();
    }

    private void updateInputPosition(int keyboardHeight) {

        if (keyboardShown) {
            // bottomOffset + 155dp equals screen height minus status bar, so the translation
            // becomes that minus the keyboard minus 70dp, e.g. 1860 - 800 - 210 = 850 px at 3 px
            // per dp.
            inputLayout.setTranslationY(bottomOffset + AppUtil.dp2px(155f) - keyboardHeight - AppUtil.dp2px(70f));
        } else {
            // Keyboard hidden: back to the resting offset.
            inputLayout.setTranslationY(bottomOffset);
        }

    }

    private void setupVideoPlayer() {
        try {
            // Republishes the final path in the shared state for later screens.
            DramaVideoData.INSTANCE.targetVideoPath = outputPath;
            videoView.setVideoPath(outputPath);

            // Restarting from 0 on completion loops the preview.
            videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    videoView.seekTo(0);
                    videoView.start();
                }
            });
            // Playback starts only once the player is prepared.
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    videoView.start();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cutAudio() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Timestamp-based name under AppConfig.rootDir.
                aacPath = AppConfig.rootDir + System.currentTimeMillis() + ".aac";
                // The last list element is taken as the end of the timeline, so the list must be
                // non-empty (get(-1) throws otherwise) and ordered by startTime.
                VideoSegment lastVideoSegment = DramaVideoData.INSTANCE.videoSegmentList.get(DramaVideoData.INSTANCE.videoSegmentList.size() - 1);
                // Timeline end plus 1.1: a last segment starting at 12.0 and lasting 3.5 gives
                // 12.0 + 3.5 + 1.1 = 16.6, used both as the audio cut's end and as the stored
                // videoDuration.
                float totalDuration = lastVideoSegment.startTime + lastVideoSegment.duration + 1.1f;
                DramaVideoData.INSTANCE.videoDuration = totalDuration;

                // On false, no merge runs and the progress dialog is dismissed.
                audioReady = AudioUtil.convertToM4a(audioPath, aacPath, 0f, totalDuration);
                if (!audioReady) {
                    dismissProgressOnMain();
                    return;
                }
                // Proceeds only if processVideo has already set muxDone; otherwise processVideo's
                // callback starts the merge later.
                mergeAudioAndVideo();
            }
        }).start();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // stopped is never cleared, so every resume after the first stop rebinds and restarts.
        if (stopped) {
            videoView.rebindSurface();
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        // Pauses while not visible; onResume restarts playback.
        videoView.pause();
    }

    /**
     * Delivered on the main thread; any such event posted while registered closes this preview.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DramaVideoCreateEvent event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        videoView.stop();
    }


    public static void launch(Context context, boolean isNewTask) {
        Intent intent = new Intent(context, DramaPreviewActivity.class);
        // New-task launches go through PushHelper; others use a plain startActivity.
        if (isNewTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * 合并视频段
     */
    private void muxSegments() {
        // Shown on the calling main thread before the worker starts.
        progressDialog = AppUtil.showProgressDialog(this, "正在处理");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // With a null or empty segment list nothing is written and processVideo is never
                // reached.
                if (CollectionUtil.isNotEmpty(DramaVideoData.INSTANCE.videoSegmentList)) {
                    List<String> videoList = new ArrayList<>();
                    for (VideoSegment segment : DramaVideoData.INSTANCE.videoSegmentList
                    ) {
                        // List order is the concatenation order.
                        videoList.add(segment.path);
                    }

                    muxedPath = AppConfig.rootDir + System.currentTimeMillis() + "mux.mp4";
                    // This local shadows the outputPath field, which stays untouched here.
                    final String outputPath = muxedPath;
                    final File outputFile = new File(outputPath);
                    // A creation failure is only logged; the later RandomAccessFile in "rw" mode
                    // creates the file anyway.
                    if (!outputFile.exists()) {
                        try {
                            outputFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    List<Movie> movieList = new ArrayList<>();
                    // 遍历视频文件，读取并加入到movieList中
                    for (String source : videoList) {
                        try {
                            // A segment that fails to parse is logged and skipped, so the rest
                            // still concatenate.
                            movieList.add(MovieCreator.build(source));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // 获取视频轨道
                    List<Track> videoTracks = new LinkedList<>();
                    // 遍历movieList，获取视频轨道并存储到链表中
                    for (Movie movie : movieList) {
                        for (Track track : movie.getTracks()) {
                            // Keeps only tracks whose handler is "vide"; segment audio is dropped,
                            // and the sound comes solely from the AAC file at merge time.
                            if ("vide".equals(track.getHandler())) {
                                videoTracks.add(track);
                            }
                        }
                    }

                    Movie resultMovie = new Movie();
                    // 如果视频轨道链表不为空，则将新建一个AppendTrack对象，将视频轨道链表中的轨道加入到AppendTrack中
                    if (!videoTracks.isEmpty()) {
                        try {
                            // AppendTrack joins the samples of the collected tracks, in list
                            // order, into one track; with no video tracks the movie stays empty
                            // but is still written.
                            resultMovie.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    Container mp4file = new DefaultMp4Builder().build(resultMovie);
                    FileChannel fc = null;
                    try {
                        // A file that cannot be opened dismisses the dialog and ends this branch.
                        fc = new RandomAccessFile(String.format(muxedPath), "rw").getChannel();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        dismissProgressOnMain();
                        return;
                    }
                    try {
                        // Write errors are only logged; the flow still moves on to closing and
                        // processVideo.
                        mp4file.writeContainer(fc);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        fc.close();
                        // processVideo is posted to the main thread only after the channel closes
                        // without error.
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                processVideo();
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Workers use this so the dialog is only ever dismissed on the main thread.
     */
    private void dismissProgressOnMain() {
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                AppUtil.safeDismiss(progressDialog);
            }
        });
    }

    private void processVideo() {
        // Timestamp-based path for the exporter's output.
        processedPath = AppConfig.rootDir + System.currentTimeMillis() + "deal.mp4";
        DramaExporter exporter = new DramaExporter(muxedPath,
                processedPath);
        exporter.setListener(new DramaExporter.ExportListener() {
            @Override
            public void onFinished(String savePath) {
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // savePath is ignored and success is judged by processedPath existing; if
                        // it is missing, muxDone stays false and no merge happens.
                        if (new File(processedPath).exists()) {
                            // 删除初步合成的视频文件
                            new File(muxedPath).delete();
                            muxDone = true;
                            // Proceeds only if cutAudio has already set audioReady; otherwise
                            // cutAudio's worker starts the merge.
                            mergeAudioAndVideo();
                        }
                    }
                });
            }

            // Progress is not reported.
            @Override
            public void onProgress(long currentFrame, long totalFrame) {
            }
        });
        try {
            // A failure to start dismisses the dialog directly, since this runs on the main
            // thread.
            exporter.start();
        } catch (IOException e) {
            e.printStackTrace();
            AppUtil.safeDismiss(progressDialog);
        }
    }

    /**
     * 合并音频与处理好的视频
     */
    private void mergeAudioAndVideo() {
        // Reached from cutAudio's worker and from processVideo's main-thread callback; only a call
        // that finds both flags set starts the merge thread.
        if (muxDone && audioReady) {
            // 将音频和处理好的视频合并成最终的输出视频
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // One UUID names both the final video and the logo path, so the two pair up.
                    String uuid = AppUtil.getUUID();
                    outputPath = AppConfig.rootDir + MediaPaths.buildVideoPath(uuid);
                    // Only records the logo path; nothing here writes an image there.
                    DramaVideoData.INSTANCE.videoLogoPath = AppConfig.rootDir + MediaPaths.buildVideoImagePath(uuid, 0);
                    try {
                        // Parses the trimmed AAC file into an audio track; a failure here or in
                        // the reads below lands in the catch.
                        AACTrackImpl track_aac = new AACTrackImpl(new FileDataSourceImpl(aacPath));
                        Movie movie = MovieCreator.build(processedPath);
                        Track track = null;
                        // Keeps the last video track found; with none, track stays null.
                        for (Track t : movie.getTracks()
                        ) {
                            if ("vide".equals(t.getHandler())) {
                                track = t;
                            }
                        }
                        // The output movie holds the one video track and the AAC track.
                        Movie m = new Movie();
                        m.addTrack(track);
                        m.addTrack(track_aac);
                        Container out = new DefaultMp4Builder().build(m);
                        FileOutputStream fos = new FileOutputStream(new File(outputPath));
                        FileChannel channel = fos.getChannel();
                        out.writeContainer(channel);
                        fos.close();
                    } catch (Exception e) {
                        // Any failure deletes the partial output, nulls outputPath so upload and
                        // back ignore it, and dismisses the dialog.
                        e.printStackTrace();
                        new File(outputPath).delete();
                        outputPath = null;
                        dismissProgressOnMain();
                        return;
                    }

                    // Runs only after a successful merge: the intermediates are deleted, the dialog
                    // closes and playback targets outputPath.
                    MyApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Intermediates are removed only after the final file has been
                            // written.
                            File file = new File(processedPath);
                            File file1 = new File(aacPath);
                            file.delete();
                            file1.delete();
                            AppUtil.safeDismiss(progressDialog);
                            // Points the player at outputPath; playback loops once prepared.
                            setupVideoPlayer();
                        }
                    });
                }
            }).start();
        }
    }
}
