/*
 * One command for AudioTask, selected by option. Start reads the audio, scenario, timing and frame
 * index fields; setVolume reads frameOffsetTotal and volumeRatio.
 */
package cn.galvivo.modules.studio.util.render.sound.video;

import cn.galvivo.modules.studio.util.render.sound.common.SoundPlayOption;
import cn.galvivo.server.bean.film.ResourceAudio;
import cn.galvivo.server.bean.film.Scenario;

import java.util.List;

public class SoundRequest {
    public SoundPlayOption option;

    public List<ResourceAudio> audios;
    public List<Scenario> scenarios;
    public boolean keepTiming;
    public int frameIndex;

    public int frameOffsetTotal;
    public float volumeRatio;
}
