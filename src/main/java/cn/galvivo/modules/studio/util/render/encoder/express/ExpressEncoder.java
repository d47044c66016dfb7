/*
 * Encodes a drama-style film from the film cache in SlideCache into video plus a mixed audio
 * track. setup or ensureProcedure builds the render procedure from the cached drama.
 * encodeDramaAudio then runs three weighted progress phases: foreground audio from imported video
 * scenes (0–0.3), each background audio resource cut and converted to WAV (0.3–0.6), and mixing
 * through SceneAudioMixer (0.6–1). Between phases it checks the task's running flag and returns
 * "stop" once it is cleared.
 */
package cn.galvivo.modules.studio.util.render.encoder.express;

import android.graphics.Rect;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.cache.SlideCache;
import cn.galvivo.cache.SlideFilmCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.media.AudioTranscoder;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.studio.util.render.encoder.CancellableTask;
import cn.galvivo.modules.studio.util.render.encoder.ClipInfo;
import cn.galvivo.modules.studio.util.render.encoder.MediaEncodeTask;
import cn.galvivo.modules.studio.util.render.preview.RenderAdapter;
import cn.galvivo.modules.studio.util.render.sound.common.SoundUtils;
import cn.galvivo.modules.studio.util.render.sound.video.SoundRenderState;
import cn.galvivo.modules.studio.util.slide.exception.SlideEncodeException;
import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.server.bean.film.Drama;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.bean.film.ResourceAudio;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.ui.handler.ErrorLogger;
import cn.galvivo.util.AudioConverter;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.ProgressCallback;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

import com.galmelix.zhang.gles20.bean.FrameItem;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.bean.transation.Transation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExpressEncoder extends MediaEncodeTask {

    /**
     * Progress shares are 0.30 for foreground extraction, 0.30 for background conversion and the
     * remainder, about 0.40, for mixing.
     */
    private float bgAudioWeight = 0.30f;
    private float fadeWeight = 0.30f;
    private float mixWeight = 1 - bgAudioWeight - fadeWeight;
    /**
     * Set to false before a fallback transcode and to true by any of the transcoder's finishing
     * callbacks; volatile, so the polling loop in encodeDramaAudio sees writes made from the
     * listener.
     */
    private volatile boolean audioDone;

    public ExpressEncoder(String filename, Rect videoSize, Rect destSize, int transType, int transrate, boolean b) {
        super(filename, videoSize, destSize, transType, transrate, b);
        // 15 fps matches the fixed divisor that buildSceneClips uses to turn frame counts into
        // seconds.
        frameRate = 15;
    }

    @Override
    protected void setup() {
        progressScale = 0.6f;
        progressOffset = 0.3f;
        progressStep = 0.1f;

        videoPath = AppConfig.videoDir + "tmp_express_video.mp4";
        tempPath = AppConfig.videoDir + "tmp_express_video2.mp4";
        audioPath = AppConfig.videoDir + "tmp_express_audio.aac";

        // A missing cache only logs and leaves film unchanged; the procedure is built from the
        // drama with 0 and true as fixed arguments.
        SlideFilmCache film = SlideCache.INS().film();
        if (film == null) {
            ErrorLogger.logActivityState("film cache is null", null, "when encode video");
        } else {
            this.film = RenderAdapter.INS.getProcedure(film.getDrama(), 0, true, needsWatermark());
        }
    }

    /**
     * Builds the procedure only when none exists, reading the cache at call time. FilmEncodeTask
     * calls this after it puts a freshly loaded cache into SlideCache; an existing procedure is
     * kept.
     */
    public void ensureProcedure() {
        if (film == null) {
            SlideFilmCache cache = SlideCache.INS().film();
            if (cache != null)
                this.film = RenderAdapter.INS.getProcedure(cache.getDrama(), 0, true, needsWatermark());
        }
    }

    @Override
    protected String encodeAudio(CancellableTask task) throws SlideException {
        // The drama supplies the audio list and mv mode, while all timing comes from this.film.
        return encodeDramaAudio(task, SlideCache.INS().film().getDrama());
    }

    /**
     * 编码剧本音频，成功返回 null，失败返回错误信息，被取消时返回 "stop"
     */
    private String encodeDramaAudio(CancellableTask task, Drama drama) throws SlideException {
        try {
            boolean audioOk;
            // Old output is removed first, so the existence and size checks after mixing judge
            // only this run.
            new File(audioPath).delete();
            FileUtil.mkParentDir(audioPath);
            FileUtil.INS.mkDir(AppConfig.audioDir);

            if (!task.getRunning()) return "stop";
            // Total film duration, used below to clamp each background audio's end point.
            float duration = RenderAdapter.INS.getDuration(this.film);

            ProgressCallback step1ProgressCallback = new ProgressCallback.ProgressCallbackAdapter() {
                @Override
                public void onProgress(float progress) {
                    progress *= bgAudioWeight;
                    onProgressChanged(progress);
                }
            };
            // Phase one builds the foreground clip list, with its progress scaled into 0–0.3; the
            // list is null when the procedure has no sections.
            List<ClipInfo> foregroundClips = buildSceneClips(this.film, step1ProgressCallback);
            boolean foregroundEmpty = SoundUtils.INS.isFgAudioEmpty(foregroundClips);

            onProgressChanged(bgAudioWeight);
            if (!task.getRunning()) return "stop";
            // state is filled by SoundUtils.handle from the drama's audios and is later handed to
            // the mixer.
            SoundRenderState state = new SoundRenderState();
            SoundUtils.INS.handle(state, drama.getAudios(), this.film, drama.getMvMode());
            List<String> tempAudios = new ArrayList<>();
            for (int i = 0; i < drama.getAudios().size(); i++) {
                String localPath = null;
                ResourceAudio sceneAudio = drama.getAudios().get(i);
                if (sceneAudio != null) {
                    localPath = SoundUtils.getLocalPath(sceneAudio);
                    boolean exists = new File(localPath).exists();
                    // A background file counts only if it exists and either has no etag or its MD5
                    // equals the etag; otherwise it is logged and skipped, so a missing file does
                    // not fail the encode.
                    if (exists && (sceneAudio.getEtag() == null || sceneAudio.getEtag().equals(Md5Util.fileMd5(localPath)))) {
                        // 音频已经存在
                    } else {
                        exists = false;
                        LogController.logError(LogModule.VIDEO, "背景音乐不存在 " + localPath);
                    }
                    if (!exists) {
                        localPath = null;
                    }
                }
                if (localPath != null) {
                    String pcmAudioPath = AppConfig.audioDir + "scena_audio_bg_wav" + i + ".wav";
                    new File(pcmAudioPath).delete();
                    String fadeAudioPath = AppConfig.audioDir + "scena_audio_bg_wav_fade" + i + ".wav";
                    new File(fadeAudioPath).delete();
                    // Both conversions of every background audio report through this one callback,
                    // and each maps its 0–1 into 0.3–0.6.
                    ProgressCallback step2ProgressCallback = new ProgressCallback.ProgressCallbackAdapter() {
                        @Override
                        public void onProgress(float progress) {
                            progress *= fadeWeight;
                            progress += bgAudioWeight;
                            onProgressChanged(progress);
                        }
                    };
                    audioOk = false;
                    float start = sceneAudio.getStart();
                    float end = sceneAudio.getEnd();
                    // The cut ends at start + duration when the resource gives no end or one past
                    // that. With start 2 and duration 30, an end of 0 or 50 becomes 32 and an end
                    // of 20 stays.
                    if (end <= 0 || end > start + duration) {
                        end = start + duration;
                    }
                    try {
                        // First attempt: cut the file to WAV, then run the second conversion into
                        // the fade WAV that is kept for mixing.
                        audioOk = AudioConverter.convertAudioDefaultFormat(localPath, pcmAudioPath, "wav",
                                start, end, false, step2ProgressCallback);
                        if (audioOk) {
                            audioOk = AudioConverter.convertAudioWithCallback(pcmAudioPath, fadeAudioPath, "wav",
                                    1, 1, step2ProgressCallback);
                        }
                    } catch (Exception e) {
                        // If the direct conversion throws, the file is first transcoded to a
                        // temporary AAC under rootDir, named by the current time, and the WAV
                        // steps are retried on that file.
                        LogController.logError(LogModule.VIDEO, "背景音乐转wav异常 " + e.getMessage());
                        // 转换异常时先转码为 aac，再转为 wav
                        audioDone = false;
                        //step2-1 转码为 aac
                        String tempAacPath = AppConfig.rootDir + System.currentTimeMillis() + ".aac";

                        AudioTranscoder audioTranscoder;
                        // The transcoder takes microseconds, so a start of 2.5 becomes 2,500,000;
                        // without a usable range the whole file is transcoded.
                        if (end > 0 && end > start) {
                            audioTranscoder = new AudioTranscoder(localPath, tempAacPath, (long) (start * 1000 * 1000), (long) (end * 1000 * 1000));
                        } else {
                            audioTranscoder = new AudioTranscoder(localPath, tempAacPath);
                        }
                        audioTranscoder.setListener(new AudioTranscoder.Listener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onProgress(float progress) {

                            }

                            @Override
                            public void onFinished(MediaInfo information, String output) {
                                audioDone = true;
                            }

                            @Override
                            public void onError(String message) {
                                audioDone = true;
                            }

                            @Override
                            public void onEmpty() {
                                audioDone = true;
                            }
                        });

                        audioTranscoder.start();
                        // Blocks this thread with one-second polls until finish, error or empty
                        // sets audioDone. An error still goes on to the retry, whose result
                        // decides audioOk.
                        while (!audioDone) {
                            Thread.sleep(1000);
                        }

                        //step2-2              aac --》wav  带时间
                        try {
                            audioOk = AudioConverter.convertAudioDefaultFormat(tempAacPath, pcmAudioPath, "wav",
                                    start, end, false, step2ProgressCallback);
                            if (audioOk) {
                                audioOk = AudioConverter.convertAudioWithCallback(pcmAudioPath, fadeAudioPath, "wav",
                                        1, 1, step2ProgressCallback);
                            }
                        } catch (Exception ex) {
                            audioOk = false;
                        }
                    }
                    // Any background audio that cannot be converted aborts the whole audio encode
                    // with the localized failure text.
                    if (!audioOk) {
                        LogController.logError(LogModule.VIDEO, "音频编码失败");
                        return MyApplication.getResString(R.string.audio_encode_fail);
                    }
                    // Only converted fade files are collected, in drama order.
                    tempAudios.add(fadeAudioPath);
                }
            }

            // Empty here means no background audio was usable.
            boolean sceneAudioEmpty = !EmptyCheckUtil.hasCollectionItems(tempAudios);

            onProgressChanged(bgAudioWeight + fadeWeight);
            if (!task.getRunning()) return "stop";
            ProgressCallback step3ProgressCallback = new ProgressCallback.ProgressCallbackAdapter() {
                @Override
                public void onProgress(float progress) {
                    progress *= mixWeight;
                    progress += (bgAudioWeight + fadeWeight);
                    onProgressChanged(progress);
                }
            };
            String msg = "";
            // With neither background nor foreground audio there is nothing to mix; this counts as
            // success, with no file at audioPath.
            if (sceneAudioEmpty && foregroundEmpty) {
                audioOk = true;
                LogController.logError(LogModule.VIDEO, "没有场景音频，也没有背景音频");
            } else {
                audioOk = SceneAudioMixer.mixAudio(tempAudios, drama.getAudios(), foregroundClips, audioPath,
                        step3ProgressCallback, state);
                if (!audioOk) {
                    msg = "背景前景混音失败";
                    LogController.logError(LogModule.VIDEO, "背景前景混音失败");
                }
                // After mixing, the output must exist and hold at least 8 × 1024 = 8192 bytes.
                // Each failed check overwrites msg, which is appended to the localized mix error.
                File tempAudio = new File(audioPath);
                if (!tempAudio.exists()) {
                    msg = "背景前景混音后文件不存在";
                    LogController.logError(LogModule.VIDEO, "背景前景混音后文件不存在");
                    audioOk = false;
                } else if (tempAudio.length() < 8 * 1024) {
                    msg = "背景前景混音后length < 8 * 1024";
                    LogController.logError(LogModule.VIDEO, "背景前景混音后length < 8 * 1024");
                    audioOk = false;
                }
            }
            onProgressChanged(1);
            if (!audioOk) {
                return MyApplication.getResString(R.string.hunyin_fail) + " " + msg;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogController.logError(LogModule.VIDEO, "音频编码失败 " + e.getMessage());
            throw new SlideEncodeException(SlideEncodeException.errorTypeAudio, e);
        }

        return null;
    }

    /**
     * Returns null for a missing procedure or one with no sections. Otherwise it returns one
     * ClipInfo per section, in order, whether or not that section has audio.
     */
    private List<ClipInfo> buildSceneClips(SectionGroup<?, ?> film, ProgressCallback progressCallback) {
        if (film == null || EmptyCheckUtil.isEmptyCollection(film.getSections())) {
            return null;
        }

        List<ClipInfo> foregroundClips = new ArrayList<>();

        int duration = 0;
        for (int i = 0; i < film.getSections().size(); i++) {
            FrameItem frame = (FrameItem) film.getSections().get(i);
            Scenario tag = (Scenario) frame.getTag();
            String pcmAudioPath = null;
            float volumn = 0;
            // Only type-5 scenes with non-zero audio volume get the audio of their background
            // video extracted. The video path is used as is for complete imports and is placed
            // under rootDir otherwise. A failed extraction leaves the path null and the volume 0.
            if (tag.getType() == 5 && tag.getUserInput().getAudioVolume() != 0) {
                Normal conf = (Normal) tag.getConf();
                String videoPath;
                if (tag.getCompleteImport()) {
                    videoPath = conf.getBack().getVideo().getPath();
                } else {
                    videoPath = AppConfig.rootDir + conf.getBack().getVideo().getPath();
                }
                pcmAudioPath = AppConfig.audioDir + "scena_audio_" + i + "wav" + ".wav";
                FileUtil.mkParentDir(pcmAudioPath);
                boolean result = AudioConverter.convertAudioWithRange(videoPath, pcmAudioPath, "wav",
                        frame.getOpacity(), -1);
                if (result) {
                    volumn = tag.getUserInput().getAudioVolume();
                } else {
                    pcmAudioPath = null;
                }
            }

            // Times are in seconds at 15 fps: tag holds the WAV path, left the volume, top the
            // start, right the length and bottom the end. Sections of 45 and 30 frames give top 0,
            // right 3, bottom 3 and then top 3, right 2, bottom 5.
            ClipInfo cInfo = new ClipInfo();
            cInfo.tag = pcmAudioPath;
            cInfo.left = volumn;
            cInfo.top = duration * 1.0f / 15.0f;
            cInfo.right = frame.getIndex() * 1.0f / 15.0f;
            cInfo.bottom = cInfo.top + cInfo.right;

            foregroundClips.add(cInfo);

            // The running frame count grows by this section's frames, less the in-time of an
            // overlay transition, so the next clip starts earlier by that overlap. A 15-frame
            // overlay on the first section above would start the second at 30 frames, 2 s.
            duration += frame.getIndex();
            if (frame.getTransition() != null
                    && frame.getTransition().getType() == Transation.TransType.TransOverlay) {
                duration -= frame.getTransition().getInTime();
            }
            if (progressCallback != null) {
                // Reports i / (n + 1), so three sections give 0, 0.25 and 0.5 before the final 1
                // below.
                progressCallback.onProgress((float) i / (film.getSections().size() + 1));
            }
        }

        if (progressCallback != null) {
            progressCallback.onProgress(1);
        }

        return foregroundClips;
    }
}
