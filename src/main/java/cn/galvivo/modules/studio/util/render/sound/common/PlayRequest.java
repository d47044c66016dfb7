/*
 * Mutable command for SoundPlayTask: only setVolume reads volume, and only start reads audio and
 * loop.
 */
package cn.galvivo.modules.studio.util.render.sound.common;

import cn.galvivo.server.bean.film.ResourceAudio;

public class PlayRequest {
    public SoundPlayOption option;
    public ResourceAudio audio;
    public float volume;
    public boolean loop;
}
