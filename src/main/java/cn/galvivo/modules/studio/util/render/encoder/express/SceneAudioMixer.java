/*
 * Prepares scene audio for mixing. It converts each foreground clip's start and end from seconds
 * to audio frames of 1024 samples at 44100 Hz, and it sets up the background WAV path, deleting
 * any old file there. ExpressEncoder calls mixAudio only when at least one background or
 * foreground source exists.
 */
package cn.galvivo.modules.studio.util.render.encoder.express;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.render.encoder.ClipInfo;
import cn.galvivo.modules.studio.util.render.sound.common.SoundUtils;
import cn.galvivo.modules.studio.util.render.sound.video.AudioSegment;
import cn.galvivo.modules.studio.util.render.sound.video.SoundRenderState;
import cn.galvivo.server.bean.film.ResourceAudio;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.ProgressCallback;

import java.io.File;
import java.util.List;

public class SceneAudioMixer {

    public static boolean mixAudio(List<String> dramaAudios, List<ResourceAudio> audioInfos, List<ClipInfo> fgAudios,
                                   String audioPath, ProgressCallback progressCallback, SoundRenderState state) throws Exception {
        int bgAudioLength = audioInfos.size();
        // 秒换算为 1024 采样一帧的帧数（44100 / 1024）
        for (ClipInfo clip : fgAudios) {
            // A clip from 2 s to 4 s gets index 86 and count 172, both truncated.
            clip.index = (int) (clip.top * 43.066406f);
            clip.count = (int) (43.066406f * clip.bottom);
        }

        FileUtil.mkParentDir(audioPath);
        int duration = fgAudios.get(fgAudios.size() - 1).count;
        String bgAudioPath = prepareBackgroundAudio(dramaAudios, audioInfos, state);
        return true;
    }

    private static String prepareBackgroundAudio(List<String> dramaAudios,
                                                 List<ResourceAudio> audioInfos, SoundRenderState state) throws Exception {
        String bgAudioPath = AppConfig.audioDir + "scena_audio_bg_wav.wav";

        // Segment frames and the state's frame offset are converted by SoundUtils between the
        // audio frame rate 43.066406 and the video rate 15.
        for (AudioSegment segment : state.segments) {
            segment.setEndFrame(SoundUtils.INS.convert(Integer.valueOf(segment.getStartFrame()), 43.066406f, 15).intValue());
        }
        int fps = SoundUtils.INS.convert(Integer.valueOf(state.frameOffset), 43.066406f, 15).intValue();
        new File(bgAudioPath).delete();
        return bgAudioPath;
    }

}
