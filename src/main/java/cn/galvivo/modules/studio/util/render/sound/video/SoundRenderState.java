/*
 * Mutable state shared by one playback's AudioTask runs: SoundUtils.handle fills the lists and the
 * map, and startPlayback sets currentFrame.
 */
package cn.galvivo.modules.studio.util.render.sound.video;

import cn.galvivo.server.bean.film.ResourceAudio;

import java.util.List;
import java.util.Map;

public class SoundRenderState {
    public int frameOffset = 0;
    public int currentFrame = 0;

    public List<AudioGroup> groups;
    public List<AudioSegment> segments;
    public List<Integer> frames;
    public List<Integer> sectionStarts;
    public Map<ResourceAudio, Integer> audioIndexMap;
}
