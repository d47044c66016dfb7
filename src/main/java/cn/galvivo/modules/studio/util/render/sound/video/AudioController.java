/*
 * Drives the two sound sources of a film preview: a playlist track handed to SoundTrackPlayer,
 * whose commands run on a background executor, and per-section audio handed to SectionAudioPlayer,
 * keyed by section index. Pause, resume and stop go to both players. renderFrame is the per-frame
 * hook. It reports the frame to the preview listener, fades the section's foreground volume in and
 * out at the section's edges, and gives the playlist track whatever share the section leaves.
 */
package cn.galvivo.modules.studio.util.render.sound.video;

import cn.galvivo.cache.SlideCache;
import cn.galvivo.modules.studio.util.render.preview.video.FilmPreviewBox;
import cn.galvivo.modules.studio.util.render.sound.common.SoundUtils;
import cn.galvivo.server.bean.film.ResourceAudio;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.util.EmptyCheckUtil;
import com.galmelix.zhang.gles20.bean.section.SectionDataBean;

import java.util.List;

public class AudioController {
    private SoundTrackPlayer audioPlayer;
    private SectionAudioPlayer sectionPlayer;

    public AudioController() {
        audioPlayer = new SoundTrackPlayer();
        sectionPlayer = new SectionAudioPlayer();
    }

    //--------------Public methods------------------//
    public void startAudio(List<ResourceAudio> audios, List<Scenario> scenarios, int frameIndex, boolean keepTiming) {
        audioPlayer.startPlayback(audios, scenarios, frameIndex, keepTiming);
    }
    public void setAudioVolume(int frameInRenderTotal, float ratio) {
        audioPlayer.setFrameVolume(frameInRenderTotal, ratio);
    }

    public void updateSection(List<SectionDataBean> sectionDataBeans, int index) {
        sectionPlayer.onFrame(sectionDataBeans, index);
    }
    public void setSectionVolume(float volume, int index) {
        sectionPlayer.setVolume(volume, index);
    }
    public void pause() {
        sectionPlayer.pauseAll();
        audioPlayer.pause();
    }
    public void resume() {
        sectionPlayer.resumeAll();
        audioPlayer.resume();
    }
    public void stop() {
        sectionPlayer.releaseAll();
        audioPlayer.stop();
    }

    //前景声音
    public void renderFrame(int indexOfSection, List<SectionDataBean> sectionDataBeans, int frameInRenderTotal, int frameOffsetTotal, FilmPreviewBox.FilmPreviewListener listener, boolean updatePlaylistAudio) {
        SectionDataBean dataBean = sectionDataBeans.get(indexOfSection);
        int frame = dataBean.getCurrentFrame();

        if (listener != null) {
            listener.onRectChanged(indexOfSection, frame, frameInRenderTotal, frameOffsetTotal);
        }
        float volume = SoundUtils.INS.getSectionFgAudioVolumeRatio(dataBean);
        // The playlist track gets the complement of the unfaded section ratio: a section ratio of
        // 0.7 leaves 0.3 for the playlist.
        float newVolume = 1f - volume;

        int frameOffsetToBgm = 0;
        int frameInSection = dataBean.getFrameCount();
        int frameTransition = 0;
        // frameTransition stays 0, so there is no fade, when the film has no playlist audio or any
        // link in the cache chain is null.
        try {
            // 空指针预防
            List<ResourceAudio> audioList = SlideCache.INS().film().getDrama().getAudios();
            if (!EmptyCheckUtil.isEmptyCollection(audioList)) {
                frameTransition = 15;
            }
        } catch (NullPointerException e) {
            frameTransition = 0;
        }
        int totalFrame = frame + frameOffsetToBgm;

        // With a 15-frame transition, frame 5 scales the volume by 5/15. In a 100-frame section,
        // frame 95 has 5 frames left, so f is 10 and the volume drops to a third.
        if (totalFrame < frameTransition) {
            volume *= 1.0f * totalFrame / frameTransition;
        } else if ((frameInSection - frame) < frameTransition) {
            float f = frameTransition - (frameInSection - frame);
            volume = volume - f / frameTransition * volume;
        }

        // The playlist volume is pushed only when the caller asks for it, and it ignores both the
        // fade and the last-frame mute.
        if (updatePlaylistAudio)
            setAudioVolume(frameInRenderTotal, newVolume);

        //片段最后一帧静音
        if (frame >= (dataBean.getFrameCount() - 1))
            volume = 0f;

        // This section's player gets the faded and possibly muted level; nothing happens if the
        // index has no player.
        setSectionVolume(volume, indexOfSection);
    }
}
