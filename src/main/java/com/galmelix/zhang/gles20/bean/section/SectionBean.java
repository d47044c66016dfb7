/*
 * Top-level section group over FrameLayout2 sections, carrying the combined subtitle frame, a
 * lyrics track and the list of clip decoders. setLyricsTrack is an alias that writes extra, and
 * setLogoLayer goes to the inherited layer slot.
 */
package com.galmelix.zhang.gles20.bean.section;

import com.galmelix.zhang.gles20.bean.LayerInfo;
import com.galmelix.zhang.gles20.bean.LyricsTrack;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.bean.SubtitleInfo;
import com.galmelix.zhang.gles20.render.FrameLayout2;

import java.util.ArrayList;
import java.util.List;

public class SectionBean extends SectionGroup<FrameLayout2,SectionDataBean> {

    private SubtitleInfo frame;//总体的组合效果

    private LyricsTrack extra;//冗余信息

    private List<ClipDecoder> clips;//视频解码对象列表

    public SubtitleInfo getFrame() {
        return frame;
    }

    public void setFrame(SubtitleInfo frame) {
        this.frame = frame;
    }

    public LyricsTrack getExtra() {
        return extra;
    }

    public void setExtra(LyricsTrack extra) {
        this.extra = extra;
    }

    public List<ClipDecoder> getClips() {
        // Created on first access, so callers never see null; every caller shares and mutates this
        // one list, and getBackgrounds returns it too.
        if(clips == null){
            clips = new ArrayList<>();
        }
        return clips;
    }

    /**
     * The user backgrounds decoded under the sections; the same list as getClips().
     */
    public List<ClipDecoder> getBackgrounds() {
        return getClips();
    }

    public void setLyricsTrack(LyricsTrack lyricsTrack) {
        setExtra(lyricsTrack);
    }

    public void setLogoLayer(LayerInfo logoLayer) {
        setLayer(logoLayer);
    }
}
