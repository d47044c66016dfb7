/*
 * Pairs one audio resource with a frame range. AudioTask.startPlayback reads startFrame to find
 * the segment that holds the current frame, then plays getAudio from the offset into that segment.
 */
package cn.galvivo.modules.studio.util.render.sound.video;

import cn.galvivo.server.bean.film.ResourceAudio;

public class AudioSegment {
    private int startFrame;
    private int endFrame;
    private ResourceAudio audio;

    public int getStartFrame() {
        return startFrame;
    }

    public void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
    }

    public ResourceAudio getAudio() {
        return audio;
    }

    public void setAudio(ResourceAudio audio) {
        this.audio = audio;
    }

    public int getEndFrame() {
        return endFrame;
    }

    public void setEndFrame(int end) {
        this.endFrame = end;
    }
}
