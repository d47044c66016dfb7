/*
 * Holds the per-template render data that SlideLayoutBuilder.buildSlideModel fills: a head text
 * style, four index-aligned per-rule lists and a list of photo transforms. Each list getter
 * creates its list on first call and then returns that same live list, so callers add to and clear
 * it in place.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.effect;

import cn.galvivo.modules.studio.util.slide.render.handler.common.SlideTransform;
import cn.galvivo.modules.studio.util.slide.render.handler.common.TextStyle2;

import java.util.ArrayList;
import java.util.List;

/**
 * desc : 幻灯片模型
 */

public class SlideModel {

    private List<SlideTransform> photoTransforms;
    private List<TextStyle2> textStyles;
    private List<String> masks;
    /**
     * Unlike the lists, this is not created lazily and stays null until setHeadStyle is called.
     */
    private TextStyle2 headStyle;
    private List<String> gcVideos;
    private List<Boolean> fades;

    public List<SlideTransform> getPhotoTransforms() {
        if (photoTransforms == null) {
            photoTransforms = new ArrayList<>();
        }

        return photoTransforms;
    }

    public List<TextStyle2> getTextStyles() {
        if (textStyles == null) {
            textStyles = new ArrayList<>();
        }

        return textStyles;
    }

    public TextStyle2 getHeadStyle() {
        return headStyle;
    }

    public void setHeadStyle(TextStyle2 headStyle) {
        this.headStyle = headStyle;
    }

    public List<String> getMasks() {
        if (masks == null) {
            masks = new ArrayList<>();
        }

        return masks;
    }

    public List<String> getGcVideos() {
        if (gcVideos == null) {
            gcVideos = new ArrayList<>();
        }

        return gcVideos;
    }

    public List<Boolean> getFades() {
        if (fades == null) {
            fades = new ArrayList<>();
        }

        return fades;
    }
}
