/*
 * Renders the cached slide album into a video whose audio track comes from the album's chosen
 * music. setup fixes the temporary video, temp and audio paths and builds the render procedure
 * from SlideCache's album. encodeAudio reads the same cache again. It cuts the selected music to
 * the album's duration as WAV, then encodes that WAV to AAC at audioPath. Progress is split evenly
 * between the two conversions and is set to 1 at the end.
 */
package cn.galvivo.modules.studio.util.render.encoder.album;

import android.graphics.Rect;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.LocalMusic;
import cn.galvivo.bean.config.MusicConfig;
import cn.galvivo.bean.config.TemplateColorful;
import cn.galvivo.bean.config.TemplateStunning;
import cn.galvivo.cache.SlideAlbumCache;
import cn.galvivo.cache.SlideCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.TypeCodes;
import cn.galvivo.modules.studio.util.render.encoder.CancellableTask;
import cn.galvivo.modules.studio.util.render.encoder.MediaEncodeTask;
import cn.galvivo.modules.studio.util.render.preview.RenderAdapter;
import cn.galvivo.modules.studio.util.slide.exception.SlideEncodeException;
import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.modules.studio.util.slide.render.handler.common.MusicFileNamer;
import cn.galvivo.modules.studio.util.slide.render.handler.effect.SlideLayoutBuilder;
import cn.galvivo.modules.studio.util.slide.render.handler.stunning.renderer.SlideBuilder;
import cn.galvivo.ui.handler.ErrorLogger;
import cn.galvivo.util.AudioConverter;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.ProgressCallback;

import java.io.File;

public class AlbumEncoder extends MediaEncodeTask {
    /**
     * Share of the 0–1 progress range given to the music-to-WAV step; restStepWeight takes the
     * remainder for the AAC step, so the two add up to 1.
     */
    private float audioStepWeight = 0.5f;
    private float restStepWeight = 1 - audioStepWeight;

    /**
     * Source and destination sizes are the same rectangle, both transition arguments are zero and
     * the flag is false; the frame rate of 15 is set after super returns.
     */
    public AlbumEncoder(String filename, Rect videoSize) {
        super(filename, videoSize, videoSize, 0, 0, false);
        frameRate = 15;
    }

    @Override
    protected void setup() {
        videoPath = AppConfig.videoDir + "tmp_album_video.mp4";
        tempPath = AppConfig.videoDir + "tmp_album_video2.mp4";
        audioPath = AppConfig.videoDir + "tmp_album_audio.aac";
        SlideAlbumCache album = SlideCache.INS().album();
        // With no album cached, only a log entry is written and film is left unchanged.
        if (album == null) {
            ErrorLogger.logActivityState("album cache is null", null, "when encode video");
        } else {
            this.film = RenderAdapter.INS.getProcedure(album, needsWatermark());
        }
    }

    /**
     * 编码音频，成功返回 null，失败返回错误信息
     */
    @Override
    protected String encodeAudio(CancellableTask task) throws SlideException {
        try {
            SlideAlbumCache album = SlideCache.INS().album();
            if (album == null) {
                ErrorLogger.logActivityState("film cache is null", null, "when encode audio");
                return MyApplication.getResString(R.string.slidefilmcache_null);
            }
            new File(audioPath).delete();
            FileUtil.mkParentDir(audioPath);
            FileUtil.INS.mkDir(AppConfig.audioDir);

            // start stays 0 and mp3Path stays null when the music type matches neither code or the
            // chosen music object is missing.
            int start = 0;
            String mp3Path = null;
            if (album.getMusicType() == TypeCodes.typeFirst) {
                MusicConfig music = album.getMusic();
                if (music != null) {
                    mp3Path = AppConfig.rootDir + MusicFileNamer.getAudioFileName(music);
                    start = music.getStartPoint();
                }
            } else if (album.getMusicType() == TypeCodes.typeSecond) {
                LocalMusic localMusic = album.getLocalMusic();
                if (localMusic != null) {
                    mp3Path = localMusic.getUrl();
                    start = localMusic.getStartPoint();
                }
            }

            // Clip length is the template's layout duration rounded to an int: colorful templates
            // use the slide layout and stunning ones a summary built from their clips. A template
            // of neither kind ends in getDuration on null, and that exception leaves through the
            // catch as an audio SlideEncodeException.
            int length = Math.round((album.getTemplate() instanceof TemplateColorful
                    ? SlideLayoutBuilder.buildLayout(album)
                    : album.getTemplate() instanceof TemplateStunning
                    ? SlideBuilder.buildSummary(SlideBuilder.buildClips(album))
                    : null).getDuration());
            // 没有有效的音乐文件时不生成音频，视为成功
            boolean success = true;
            // Without a valid music file neither conversion runs and success stays true, so the
            // encode succeeds with nothing written at audioPath.
            if (FileUtil.isValidFile(mp3Path)) {
                String pcmPath = AppConfig.audioDir + "album_music_tmp" + "_wav.wav";
                // The music is cut to the range start to start + length and written as WAV; its
                // progress is scaled into the first half, so 0.4 reported becomes 0.2.
                success = AudioConverter.convertAudioDefaultFormat(mp3Path, pcmPath, "wav",
                        start, start + length, true, new ProgressCallback.ProgressCallbackAdapter() {
                    @Override
                    public void onProgress(float progress) {
                        progress *= audioStepWeight;
                        onProgressChanged(progress);
                    }
                });
                if (success) {
                    // The AAC step maps its own 0–1 progress into the second half: 0.4 reported
                    // becomes 0.5 + 0.4 × 0.5 = 0.7.
                    ProgressCallback callback = new ProgressCallback.ProgressCallbackAdapter() {
                        @Override
                        public void onProgress(float progress) {
                            progress *= restStepWeight;
                            progress += audioStepWeight;
                            onProgressChanged(progress);
                        }
                    };
                    success = AudioConverter.convertAudioWithCallback(pcmPath, audioPath, "aac", 1, 3, callback);
                }
            }
            // Progress is set to 1 whether or not audio was produced, before a failure is turned
            // into the localized error text.
            onProgressChanged(1);
            if (!success) {
                return MyApplication.getResString(R.string.audio_encode_fail);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SlideEncodeException(SlideEncodeException.errorTypeAudio, e);
        }
        return null;
    }
}
