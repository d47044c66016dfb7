/*
 * Plain mutable holder that pairs a list of audio resources with a start frame, an end frame and a
 * layer number. SoundRenderState keeps a list of these in its groups field.
 */
package cn.galvivo.modules.studio.util.render.sound.video;

import cn.galvivo.server.bean.film.ResourceAudio;

import java.util.List;

public class AudioGroup {
    private List<ResourceAudio> audios;
    private int startFrame;
    private int endFrame;
    private int layer;

    public List<ResourceAudio> getAudios() {
        return audios;
    }

    public void setAudios(List<ResourceAudio> audios) {
        this.audios = audios;
    }

    public int getStartFrame() {
        return startFrame;
    }

    public void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
    }

    public int getEndFrame() {
        return endFrame;
    }

    public void setEndFrame(int endFrame) {
        this.endFrame = endFrame;
    }

    public int getLayer() {
        return layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }
}
