/*
 * Turns a film into an MP4 in three stages: audio is encoded on a background thread, video is
 * rendered on the calling thread, then the two files are muxed into outputPath. start() blocks its
 * caller until the video and mux stages end, and the stages meet through the volatile audioState,
 * which the video side waits on before merging. renderVideo hands the film to a threaded encoder
 * and polls a done flag that its DecodeCallback sets. mergeAudioVideo picks mp4parser or Muxer by
 * frame width, a setting and ApplicationCache.inBackground. Progress is split so rendering fills 0
 * to 0.95 and muxing the last 0.05.
 */
package cn.galvivo.modules.studio.util.render.encoder;

import android.graphics.Rect;
import android.util.Log;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.cache.CacheUtils;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.Settings;
import cn.galvivo.modules.studio.util.render.encoder.glencoder.Muxer;
import cn.galvivo.modules.studio.util.render.preview.RenderAdapter;
import cn.galvivo.modules.studio.util.slide.exception.SlideEncodeException;
import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.handler.ErrorLogger;
import cn.galvivo.ui.handler.SlidePrivilegeHandler;
import cn.galvivo.util.CancellableRunnable;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

import com.galmelix.zhang.gles20.bean.ClipInfo;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.callback.DecodeCallback;
import com.galmelix.zhang.gles20.decoder.DecodeThread;
import com.galmelix.zhang.gles20.utils.ProcedureUtils;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * SlideFilm编码为MP4
 */

public abstract class MediaEncodeTask {
    /**
     * Passed to ClipInfo and used as a divisor in mergeAudioVideo, so it must be non-zero before
     * merging; this class never assigns it.
     */
    protected int frameRate;
    protected String outputPath;
    /**
     * Despite the name, it holds the video-and-merge task whose flag renderVideo polls; the audio
     * thread's task is separate and cancel() does not reach it.
     */
    protected CancellableTask audioTask; // 这里必须保存一个引用用作cancel
    /**
     * renderVideo fails with a resource message when this is null.
     */
    protected SectionGroup<?, ?> film;
    /**
     * Intermediate audio and video files; setup() must fill these because the constructor makes
     * their parent directories right after it.
     */
    protected String audioPath;
    protected String videoPath;
    protected String tempPath;
    /**
     * 视频区域占合成总进度的比例
     */
    protected float progressScale = 0.95f; // 保留最后5%作为合成工作
    /**
     * With scale 0.95, offset 0 and step 0.05, muxing progress p maps to 0.95 + 0.05p, so p = 0.5
     * gives 0.975 and p = 1 reaches exactly 1.0.
     */
    protected float progressOffset = 0f; // 偏移量
    protected float progressStep = 0.05f; // 按进度比例计
    /**
     * Its width picks the muxing path in mergeAudioVideo, where 1600 or less allows mp4parser
     * first.
     */
    protected Rect videoRect;
    private Rect cropRect;
    protected ProgressListener listener;
    /**
     * Copied into ClipInfo.limit by renderVideo, as rotation is into ClipInfo.offset.
     */
    public int bitrate = 1000 * 1000; // 默认1Mbps
    public int rotation = 0; // 默认0度
    /**
     * Only takes effect when neither the software setting nor inBackground forces ThreadedEncoder.
     */
    private boolean useViewEncoder = false;

    /**
     * Overwritten from the film in renderVideo; the default only matters if mergeAudioVideo runs
     * without a render.
     */
    protected int totalFrame = 300;

    // 音频状态：0编码中，1成功，2失败
    private volatile int audioState;

    private volatile boolean encodeOk; // 视频编码结果
    /**
     * Replaced on the retry render, so the stop() in the poll loop targets the latest encoder.
     */
    private Encoder encoder;
    /**
     * Set by the DecodeCallback and polled every 100 ms by renderVideo; reset before each render,
     * including the retry.
     */
    private boolean encodeDone; // 视频编码完成
    /**
     * Null on success, otherwise the callback's message or "stop" after a cancel.
     */
    private String errorMessage;

    /**
     * The overridable setup() runs here before subclass field initializers, so it cannot rely on
     * them, and it must assign videoPath and audioPath before the directories are made.
     */
    public MediaEncodeTask(String outputPath, Rect videoRect, Rect cropRect, int bitrate, int rotation, boolean useViewEncoder) {
        this.outputPath = outputPath;
        this.videoRect = videoRect;
        this.bitrate = bitrate;
        this.cropRect = cropRect;
        this.rotation = rotation;
        this.useViewEncoder = useViewEncoder;
        setup();
        FileUtil.mkParentDir(this.videoPath);
        FileUtil.mkParentDir(this.audioPath);
        FileUtil.mkParentDir(this.outputPath);
    }

    /**
     * Outcomes go to the listener, if one is set, instead of being returned; audio runs on a new
     * thread while the video-and-merge task runs inline here.
     */
    public void start() {
        new Thread(new CancellableTask() {
            @Override
            public void run() {
                try {
                    audioState = 0; // 初始化为编码中
                    // encodeAudio returns null on success or an error string; it gets this
                    // thread's own task, which cancel() never clears.
                    String result = encodeAudio(this);
                    if (result != null) {
                        audioState = 2;
                        LogController.logError(LogModule.VIDEO, "音频编码失败2");
                        new File(audioPath).delete();
                        ErrorLogger.logError(MyApplication.getResString(R.string.audio_encode_fail), new SlideEncodeException(result));
                        // The throw lands in the catch below, so this failure is deleted and
                        // logged a second time there.
                        throw new SlideEncodeException(result);
                    }
                    audioState = 1;
                } catch (Exception e) {
                    audioState = 2;
                    new File(audioPath).delete();
                    LogController.logError(LogModule.VIDEO, "音频编码失败3 " + e.getMessage());
                    ErrorLogger.logError(MyApplication.getResString(R.string.audio_encode_fail), e);
                }
                // Runs on both paths, removing AppConfig.audioDir once the audio result is
                // settled.
                FileUtil.INS.deleteFolder(AppConfig.audioDir);
            }
        }).start();
        // Stored before running so cancel() from another thread can clear its flag while
        // renderVideo polls it.
        audioTask = new CancellableTask() {
            @Override
            public void run() {
                SlideException slideException = null;
                String errorString = null;

                // 编码视频
                errorString = renderVideo(this);
                // There is only one retry, and only with a listener set; inBackground is not reset
                // here, so it also steers mergeAudioVideo and later renders.
                if (null != errorString && null != listener) {
                    // inBackground forces ThreadedEncoder in the renderVideo call below.
                    ApplicationCache.inBackground = true;
                    // 重试一次=降为软件编码
                    errorString = renderVideo(this);
                }
                if (null != errorString) {
                    encodeOk = false;
                } else {
                    encodeOk = true;
                }

                if (encodeOk) {
                    // 等待音频编码结束
                    while (true) {
                        if (audioState == 1) {
                            break;
                        } else if (audioState == 2) {
                            if (null != listener) {
                                listener.onError(new SlideException("音频编码失败4"));
                            }
                            return;
                        }
                    }
                    // Timing starts after the audio wait, so the cost passed to onFinished covers
                    // only the merge.
                    long t = System.currentTimeMillis();
                    // 合成音视频
                    try {
                        errorString = mergeAudioVideo(this);
                        if (null != errorString) {
                            LogController.logError(LogModule.VIDEO, "音视频合成失败 " + errorString);
                            // Flags later renders to use ThreadedEncoder and later wide-frame
                            // merges to try mp4parser before Muxer; the throw lands in the catch
                            // just below.
                            ApplicationCache.inBackground = true;
                            throw new SlideEncodeException(errorString);
                        }
                    } catch (SlideException e) {
                        slideException = e;
                        e.printStackTrace();
                        ApplicationCache.inBackground = true;
                    }

                    if (null != listener) {
                        if (null != slideException) {
                            listener.onError(slideException);
                        } else {
                            long cost = System.currentTimeMillis() - t;
                            listener.onFinished(cost);
                        }
                    }
                } else {
                    if (null != listener) {
                        listener.onError(new SlideException("视频编码失败"));
                    }
                }
            }
        };
        audioTask.run();
    }

    /**
     * Returns false only for a logged-in user whose vip value is present and not "0"; a logged-out
     * user, a missing user, a null vip or a vip of "0" all get true.
     */
    protected boolean needsWatermark() {
        if (ServerApi.isLoggedIn()) {
            User user = ServerApi.getCurrentUser();
            if (null != user && null != user.getVip() && !user.getVip().equals("0")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Writes audioPath and must return null on success or an error message.
     */
    protected abstract String encodeAudio(CancellableTask cancellableTask) throws SlideException;

    /**
     * Called from the constructor before directories are made; it must assign videoPath and
     * audioPath.
     */
    protected abstract void setup();

    /**
     * 渲染视频
     *
     * @return 错误信息，成功时为null
     */
    protected String renderVideo(CancellableTask cancellableTask) {
        if (null == film) {
            return MyApplication.getResString(R.string.slidefilmcache_null);
        }
        // Kept for mergeAudioVideo's merge-time estimate.
        totalFrame = ProcedureUtils.INS.getTotalFrame(film);

        float duration = RenderAdapter.INS.getDuration(film);
        // The total duration is reported before rendering, and this call needs a non-null
        // listener.
        listener.onFrameProgress(duration);
        encodeDone = false;
        errorMessage = null;
        float render_fps = SlidePrivilegeHandler.INS.getFRfConstant();
        ClipInfo params = new ClipInfo(videoPath, videoRect, cropRect, frameRate, render_fps);
        // Bitrate travels as limit and rotation as offset inside ClipInfo.
        params.limit = bitrate;
        params.offset = rotation;

        DecodeCallback callback = new DecodeCallback() {
            private int lastFrame = 0;

            @Override
            public void onFrame(ByteBuffer data ,int frame, int count, int curIndex, int totalCount) {
                // Each time the frame number advances, the callback sleeps 100 ms, slowing
                // whichever thread delivers frames.
                if (frame > lastFrame) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    lastFrame = frame;
                }
                // Progress counts calls, not frames: curIndex 49 of totalCount 100 gives 0.5,
                // reported as 0.475 after the 0.95 scale.
                reportProgress(1.0f * (curIndex + 1) / totalCount);
            }

            @Override
            public void onFinish() {
                File f = new File(videoPath);
                // A finished render still fails if the file is missing or smaller than 8192 bytes.
                if (!f.exists()) {
                    errorMessage = "video not exist";
                } else if (f.length() < 8 * 1024) {
                    errorMessage = "video too small";
                }
                encodeDone = true;
            }

            @Override
            public void onError(Exception e) {
                String msg = e.getMessage();
                // A null exception message still yields a non-null error, so renderVideo reports
                // failure.
                errorMessage = null == msg ? "error" : msg;
                encodeDone = true;
            }
        };

        //硬件编码的各种问题降到软件编码的设置。
        boolean software = CacheUtils.INS.isUseSoft();
        Log.e("encoding", "hardware: " + ApplicationCache.inBackground);
        if (software || ApplicationCache.inBackground) {
            encoder = new ThreadedEncoder(MyApplication.getContext(), film, params, callback);
        } else {
            if (useViewEncoder) {
                encoder = new ThreadedViewEncoder(MyApplication.getContext(), film, params, callback);
            } else {
                encoder = new ThreadedEncoder(MyApplication.getContext(), film, params, callback);
            }
        }
        encoder.start();

        // Polls every 100 ms. A cleared flag stops the encoder and returns "stop", which triggers
        // the retry in start(); that retry stops at its first poll because the flag stays false.
        while (!encodeDone) {
            if (cancellableTask.getRunning()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                encoder.stop();
                errorMessage = "stop";
                break;
            }
        }

        return errorMessage;
    }

    /**
     * renderVideo notices the cleared flag within one poll, and any live DecodeThread is also
     * released. The audio thread, the audio wait and a merge in progress are not interrupted.
     * Nulling audioTask makes a second call skip the flag step.
     */
    public void cancel() {
        if (audioTask != null) {
            audioTask.setRunning(false);
            audioTask = null;
        }
        DecodeThread instance = DecodeThread.peekInstance();
        if(instance != null){
            instance.release();
        }
    }

    protected void reportProgress(float percent) {
        // 视频渲染占总进度的95%
        notifyProgress(percent * progressScale);
    }
    protected void onProgressChanged(float percent) {
    }
    /**
     * 合成音视频的进度叠加在视频后
     */
    protected void reportScaledProgress(float percent) {
        notifyProgress(progressScale + progressOffset + percent * progressStep);
    }

    /**
     * All progress goes through here, and updates are dropped when no listener is set.
     */
    protected void notifyProgress(float percent) {
        if (null != listener) {
            listener.onProgress(percent);
        }
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * 合成音频和视频
     *
     * @param cancellableTask
     * @return 错误信息，成功时为null
     * @throws SlideException
     */
    protected String mergeAudioVideo(CancellableTask cancellableTask) throws SlideException {
        // Integer math estimates merge time as half the clip length: 300 frames at 30 fps gives
        // 300000 / 30 / 2 = 5000 ms. frameRate must be non-zero here.
        estimatedDurationMs = totalFrame * 1000 / frameRate / 2;
        File videoFile = new File(videoPath);
        File audioFile = new File(audioPath);
        // 两者不能都不存在（一个不存在还是可以的）
        if (!videoFile.exists() && !audioFile.exists()) {
            return MyApplication.getResString(R.string.video_audio_not_exist);
        }
        // 创建输出文件的目录
        boolean parentDirExists;
        File parentFile = new File(outputPath).getParentFile();
        // mkdirs runs only when the directory is missing; a failure returns before any muxing.
        parentDirExists = parentFile.exists() || parentFile.mkdirs();
        if (!parentDirExists) {
            return MyApplication.getResString(R.string.creat_file_fail) + outputPath;
        }

        int size = videoRect.width();
        // Width of 1600 or less with the MediaMuxer setting off tries mp4parser and then Muxer.
        // Otherwise Muxer runs alone, unless inBackground is set, in which case the same
        // mp4parser-then-Muxer order runs.
        if (size <= 1600 && !Settings.getInstance().getMediaMuxer()) {
            // 先用Mp4Parser合成，失败时退回Muxer
            LogController.logError(LogModule.VIDEO, "合成最外层条件不满足，用Mp4Parser进行合成");
            try {
                muxWithMp4Parser(videoPath, audioPath, outputPath);
            } catch (Exception e) {
                try {
                    if (!Muxer.INS.muxing(videoPath, audioPath, outputPath)) {
                        return MyApplication.getResString(R.string.video_hc_fail);
                    }
                } catch (Exception e2) {
                    // Fallback failures are printed and returned as an error.
                    e2.printStackTrace();
                    return MyApplication.getResString(R.string.video_hc_fail);
                }
            }
        } else {
            // In the foreground, wide frames go straight to Muxer; its failure message carries a
            // "2" suffix that marks this path.
            if (!ApplicationCache.inBackground) {
                LogController.logError(LogModule.VIDEO, "CacheUtils.INS.isGLEncode()");
                if (!Muxer.INS.muxing(videoPath, audioPath, outputPath)) {
                    return MyApplication.getResString(R.string.video_hc_fail) + "2";
                }
                return null;
            }
            try {
                muxWithMp4Parser(videoPath, audioPath, outputPath);
            } catch (Exception e) {
                try {
                    if (!Muxer.INS.muxing(videoPath, audioPath, outputPath)) {
                        return MyApplication.getResString(R.string.video_hc_fail);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return MyApplication.getResString(R.string.video_hc_fail);
                }
            }
        }
        return null;
    }

    /**
     * 用MP4Parser来合成音视频
     *
     * @throws SlideEncodeException
     */
    protected void muxWithMp4Parser(String videoPath, String audioPath, String outputPath) throws SlideEncodeException {
        File movieFile = new File(videoPath);
        // 合成期间按预估时长上报进度
        CancellableRunnable progressTask = new CancellableRunnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                // Ticks every 500 ms and reports elapsed / estimatedDurationMs capped at 1: 2500
                // ms of a 5000 ms estimate gives 0.5, shown as 0.975.
                while (true) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Checked after each sleep, so the thread exits within about 500 ms of
                    // cancel().
                    if (isCancelled()) {
                        return;
                    }
                    reportScaledProgress(Math.min(1.0f,
                            (float) (1.0 * (System.currentTimeMillis() - start) / estimatedDurationMs)));
                }
            }
        };
        new Thread(progressTask).start();
        FileDataSourceImpl f = null;
        FileChannel outputChannel = null;
        FileOutputStream fileOutputStream = null;
        try {
            Movie m = new Movie();
            // A missing video file is thrown bare so the catch below wraps it as a
            // SlideEncodeException, which callers answer by trying Muxer.
            if (!movieFile.exists()) {
                throw new Exception();
            }
            f = new FileDataSourceImpl(videoPath);
            m.addTrack(new H264TrackImpl(f));
            // 没添加audio也是ok的
            if (EmptyCheckUtil.hasText(audioPath)) {
                // A missing audio file or a failing AAC track is logged and skipped, leaving a
                // video-only output.
                if (new File(audioPath).exists()) {
                    try {
                        FileDataSourceImpl fa = new FileDataSourceImpl(audioPath);
                        m.addTrack(new AACTrackImpl(fa));
                    } catch (Exception e) {
                        LogController.logError(LogModule.VIDEO, "Mp4Parser合成音视频 添加音频track出异常 " + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    LogController.logError(LogModule.VIDEO, "Mp4Parser合成音视频音频文件不存在 " + audioPath);
                }
            }

            // The output file is opened only after the container is built, so a build failure
            // never opens outputPath.
            Container out = new DefaultMp4Builder().build(m);

            fileOutputStream = new FileOutputStream(new File(outputPath));
            outputChannel = fileOutputStream.getChannel();
            out.writeContainer(outputChannel);
        } catch (Exception e) {
            LogController.logError(LogModule.VIDEO, "Mp4Parser合成音视频出异常1 " + e.getMessage());
            e.printStackTrace();
            throw new SlideEncodeException(SlideEncodeException.errorTypeMp4, e);
        } finally {
            // Stops the ticker on both paths before closing; a close failure throws a
            // SlideEncodeException that replaces any exception from the try block.
            progressTask.cancel();
            try {
                if (f != null) {
                    f.close();
                }
                if (outputChannel != null) {
                    outputChannel.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                LogController.logError(LogModule.VIDEO, "Mp4Parser合成音视频出异常2 " + e.getMessage());
                e.printStackTrace();
                throw new SlideEncodeException(SlideEncodeException.errorTypeMp4, e);
            }
        }
    }

    /**
     * Used only if muxWithMp4Parser runs without mergeAudioVideo recomputing it first.
     */
    protected long estimatedDurationMs = 10000L; // 合成进度的预估时长
}
