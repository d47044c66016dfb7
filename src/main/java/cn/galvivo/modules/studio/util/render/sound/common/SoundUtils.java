/*
 * Turns a scenario procedure and its audio list into a frame timeline on SoundRenderState, then
 * answers per-frame queries against it. handle must run first, because it fills the fields that
 * the segment and volume queries read. Audio is grouped, each group gets a frame range from tag
 * changes between sections, and the group's audios are laid end to end, cycling, until that range
 * is full. The other helpers scale values, resolve audio file paths and inspect foreground clips.
 */
package cn.galvivo.modules.studio.util.render.sound.common;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.render.encoder.ClipInfo;
import cn.galvivo.modules.studio.util.render.preview.RenderAdapter;
import cn.galvivo.modules.studio.util.render.sound.video.AudioGroup;
import cn.galvivo.modules.studio.util.render.sound.video.AudioSegment;
import cn.galvivo.modules.studio.util.render.sound.video.SoundRenderState;
import cn.galvivo.server.bean.film.ResourceAudio;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.util.EmptyCheckUtil;

import com.galmelix.zhang.gles20.bean.FrameItem;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.bean.text.layer.TextLayerBean;
import com.galmelix.zhang.gles20.bean.text.filter.FilterLayerBean;
import com.galmelix.zhang.gles20.bean.section.SectionBean;
import com.galmelix.zhang.gles20.bean.rect.RectLayerBean;
import com.galmelix.zhang.gles20.utils.ProcedureUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public enum SoundUtils {

    INS;

    /**
     * flag selects MV grouping (first audio only) or normal grouping (all audios in one group).
     */
    private List<AudioGroup> groupAudios(List<ResourceAudio> audios,boolean flag){
        if (flag){
            return mvGroup(audios);
        }else {
            return normalGroup(audios);
        }
    }

    private List<AudioGroup> mvGroup(List<ResourceAudio> datas){
        List<AudioGroup> groups = new ArrayList<>();
        if (EmptyCheckUtil.hasCollectionItems(datas)){
            // Start and end are forced to zero on the caller's bean, so handle treats this audio
            // as 60 seconds long.
            ResourceAudio a = datas.get(0);
            a.setStart(0.0f);
            a.setEnd(0.0f);
            newToGroups(groups,0,a);
        }
        return groups;
    }

    /**
     * Only index 0 opens a group, so every audio lands in one group with start index 0, and an
     * empty list yields no groups.
     */
    private List<AudioGroup> normalGroup(List<ResourceAudio> datas){
        List<AudioGroup> groups = new ArrayList<>();
        for (int i = 0 ; i < datas.size() ; i ++){
            ResourceAudio a = datas.get(i);
            if (i == 0){
                newToGroups(groups,0,a);
            }else {
                AudioGroup group = groups.get(groups.size() - 1);
                group.getAudios().add(a);
            }
        }

        return groups;
    }

    /**
     * frame is stored as an index into SoundRenderState.frames, not as an absolute frame; handle
     * looks it up there.
     */
    private void newToGroups(List<AudioGroup> groups,int frame,ResourceAudio a){
        AudioGroup group= new AudioGroup();
        group.setStartFrame(frame);
        List<ResourceAudio> resourceAudios = new ArrayList<>();
        resourceAudios.add(a);
        group.setAudios(resourceAudios);
        groups.add(group);
    }

    public void handle(SoundRenderState soundRenderState,List<ResourceAudio> datas, List<Scenario> scenarios, boolean mvFlag){
        SectionGroup<?, ?> p = RenderAdapter.INS.getProcedure(scenarios, true);
        handle(soundRenderState,datas, p, mvFlag);
    }

    public void handle(SoundRenderState soundRenderState,List<ResourceAudio> datas, SectionGroup<?, ?> p, boolean mvFlag) {
        soundRenderState.frameOffset= ProcedureUtils.INS.getTotalFrame(p);

        soundRenderState.groups = groupAudios(datas,mvFlag);

        soundRenderState.sectionStarts = ProcedureUtils.INS.getStartFrame(p);

        soundRenderState.frames = new ArrayList<>();
        Object lastTag = null;
        int size = soundRenderState.sectionStarts.size();
        FrameItem item;
        for (int i = 0; i < size; i++) {
            item = (FrameItem) p.getSections().get(i);
            //tag变化时记录起始帧
            if (item.getTag() != lastTag) {
                soundRenderState.frames.add(soundRenderState.sectionStarts.get(i));
            }
            lastTag = item.getTag();
        }

        //计算每组的帧范围
        for (int i = 0; i < soundRenderState.groups.size(); i++) {
            AudioGroup g = soundRenderState.groups.get(i);
            // endFrame here holds the group's first frame, looked up from its index, and the group
            // covers frames from endFrame up to the value stored as layer.
            g.setEndFrame(soundRenderState.frames.get(g.getStartFrame()));
            //不是最后一个组
            if (i < soundRenderState.groups.size() - 1) {
                //层结束帧设置为下一组的起始帧
                g.setLayer(soundRenderState.frames.get(soundRenderState.groups.get(i+1).getStartFrame()));
            } else {
                //最后一组尾部跟图像保持一致
                g.setLayer(soundRenderState.frameOffset);
            }
        }
        //构造音频所占帧
        soundRenderState.audioIndexMap = new HashMap<>();
        Float frames;
        for (AudioGroup g : soundRenderState.groups) {
            for (ResourceAudio a : g.getAudios()) {
                // Seconds become frames at 15 per second: start 1.0 and end 5.0 give 4 s, so 60
                // frames. For a procedure of any other type, every audio maps to 0 frames.
                float secs = a.getEnd() - a.getStart();
                //时长为0时按1分钟计算
                if (secs == 0) {
                    secs = 60;
                    a.setLength((int)secs);
                }
                frames = 0f;
                if (p instanceof SectionBean) {
                    //帧数=时间*帧率
                    frames = secs * 15f;
                } else if (p instanceof TextLayerBean) {
                    frames = secs * 15f;
                } else if (p instanceof FilterLayerBean) {
                    frames = secs * 15f;
                } else if (p instanceof RectLayerBean) {
                    frames = secs * 15f;
                }
                soundRenderState.audioIndexMap.put(a, frames.intValue());
            }
        }

        //确定音频段落起始
        soundRenderState.segments = new ArrayList<>();
        AudioSegment audioSegment;
        for (int i = 0; i < soundRenderState.groups.size(); i++) {
            AudioGroup g = soundRenderState.groups.get(i);
            int startFrame = g.getEndFrame();
            // remain is the group's span in frames, and segments are appended until it is used up.
            int remain = g.getLayer() - g.getEndFrame();

            // Audios repeat in order: a 150-frame span with audios A of 60 and B of 40 frames
            // gives A at 0, B at 60 and A at 100, after which remain is -10 and the loop ends.
            for (int j = 0; remain > 0; ) {
                ResourceAudio a = g.getAudios().get(j);
                audioSegment = new AudioSegment();
                audioSegment.setStartFrame(startFrame);
                audioSegment.setAudio(a);
                soundRenderState.segments.add(audioSegment);

                int segFrame = soundRenderState.audioIndexMap.get(a);
                // A zero-frame audio still gets a segment, but layout stops there, since advancing
                // by zero would never end the loop.
                if (segFrame <= 0) {
                    break;
                }
                //剩余帧数
                remain -= segFrame;
                startFrame += segFrame;
                //处理循环，最后一段之后从头开始
                if (j == g.getAudios().size() - 1) {
                    j = 0;
                    continue;
                }
                if (j < g.getAudios().size() - 1) {
                    j++;
                }
            }

        }
    }

    /**
     * Linear scan that returns the first segment starting exactly at frame, or null.
     */
    public AudioSegment getChangeFramePoint(SoundRenderState soundRenderState,int frame) {
        for (AudioSegment s: soundRenderState.segments) {
            if (s.getStartFrame() == frame) {
                return s;
            }
        }
        return null;
    }


    public AudioSegment getWavChangeFramePoint(SoundRenderState soundRenderState,int frame) {
        for (AudioSegment s: soundRenderState.segments) {
            if (s.getEndFrame() == frame) {
                return s;
            }
        }
        return null;
    }

    /**
     * Lowers the volume within start frames on either side of a segment's end frame, and the first
     * matching segment decides. With end 100 and start 15, frame 95 gives 5/15 and frame 106 gives
     * 6/15. Other frames give 1, and an empty segment list gives 0.
     */
    public float getWavVolume(SoundRenderState soundRenderState,int frame,int start) {
        float progress = 0.0f;
        for (AudioSegment s: soundRenderState.segments) {
            if(frame >= s.getEndFrame() && frame < s.getEndFrame() + start){
                progress = (frame - s.getEndFrame()) *1.0f/start;
                break;
            }else if(frame < s.getEndFrame() && frame >= s.getEndFrame() - start ){
                progress = ( s.getEndFrame() - frame) * 1.0f/start;
                break;
            }else{
                progress = 1.0f;
            }
        }
        return progress;
    }

    /**
     * start is one second of frames and end is three. For each segment the tests run in order and
     * the first hit wins: a fade-in over the first three seconds for a segment at frame 0, a
     * fade-out over the last three seconds before frameOffset, then a one-second dip on each side
     * of the segment start. At 15 fps, frame 30 with a segment at 0 gives 30/45, and frame 270
     * with frameOffset 300 gives 30/45. No segments give 0.
     */
    public float getVolume(SoundRenderState soundRenderState,int frame,int framePerSecond) {
        int start = framePerSecond * 1;
        int end = framePerSecond * 3;
        float progress = 0.0f;
        for (int i = 0 ; i < soundRenderState.segments.size() ; i ++) {
            AudioSegment s = soundRenderState.segments.get(i);
            if(s.getStartFrame() == 0 && frame >= s.getStartFrame() && frame < s.getStartFrame() + end){
                progress = (frame - s.getStartFrame()) *1.0f/end;
                break;
            }else if(frame >= soundRenderState.frameOffset - end ){
                progress = ( soundRenderState.frameOffset - frame)* 1.0f/end;
                break;
            }else if( frame >= s.getStartFrame() &&  frame < s.getStartFrame() + start){
                progress = (frame - s.getStartFrame()) *1.0f/start;
                break;
            }else if(frame < s.getStartFrame() && frame >= s.getStartFrame() - start ){
                progress = (s.getStartFrame() - frame) * 1.0f/start;
                break;
            }else{
                progress = 1.0f;
            }
        }
        return progress;
    }

    public List<Integer> convert(List<Integer> datas, float ratio, int base) {
        Integer res;
        List<Integer> list = new ArrayList<>();
        for (Integer d : datas) {
            res = convert(d, ratio, base);
            list.add(res);

        }
        return list;
    }

    /**
     * Truncates toward zero: ratio 2.5, data 7 and base 2 give 8.75, returned as 8. A null data
     * throws when unboxed.
     */
    public Integer convert(Integer data, float ratio, int base) {
        return (int) (ratio * data / base);
    }

    /**
     * Type 1 paths are used as they are, and other paths are taken relative to AppConfig.rootDir.
     * The AAC path from AppConfig.getAudioAacPath is returned whenever its file exists.
     */
    public static String getLocalPath(ResourceAudio audio) {
        String localPath;
        if (audio.getType() == 1) {
            localPath = audio.getPath();
        } else {
            localPath = AppConfig.rootDir + audio.getPath();
        }
        return new File(AppConfig.getAudioAacPath(localPath)).exists() ? AppConfig.getAudioAacPath(localPath) : localPath;
    }

    /**
     * 音量缩放
     */
    public float getSectionFgAudioVolumeRatio(FrameItem p) {
        // Stays 0 unless the tag is a Scenario whose hasVoice is true. Any exception while reading
        // the volume also leaves 0.
        float res = 0f;
        if (p != null) {
            try {
                if (p.getTag() instanceof Scenario) {
                    Scenario s = (Scenario) p.getTag();
                    if (s.getHasVoice() != null && s.getHasVoice()) {
                        res = s.getUserInput().getAudioVolume();
                    }
                }
            } catch (Exception ex) {

            }
        }
        return res;
    }

    /**
     * 前景音是否为空（原声及配音）
     */
    public boolean isFgAudioEmpty(List<ClipInfo> info) {
        // Counts as empty when the list is null or empty, or when no clip's tag has text; one
        // tagged clip makes it non-empty.
        if (info == null || info.size() == 0) {
            return true;
        } else {
            for (int i = 0; i < info.size(); i++) {
                if (EmptyCheckUtil.hasText(info.get(i).tag)) {
                    return false;
                }
            }
            return true;
        }
    }
}
