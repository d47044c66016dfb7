/*
 * Supplies four text animation effects through a lazily created shared instance; each effect pairs
 * a GIF path under AppConfig.rootDir with a value string.
 */
package cn.galvivo.modules.short_film.effects;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.short_film.bean.TextSpecialEffectBean;

import java.util.ArrayList;
import java.util.List;

public class TextSpecialEffects {
    /**
     * Set before the constructor body runs, so each effect path uses rootDir as it stands at that
     * moment.
     */
    public String pathPrefix = AppConfig.rootDir + "video_text_style/";
    private static TextSpecialEffects instance;
    private List<TextSpecialEffectBean> effects = new ArrayList<TextSpecialEffectBean>();

    /**
     * Creates the instance on the first call and returns that same one afterwards; the constructor
     * stays public, so other instances are possible.
     */
    public static TextSpecialEffects getInstance() {
        if (null == instance) {
            instance = new TextSpecialEffects();
        }
        return instance;
    }

    public TextSpecialEffects() {
        TextSpecialEffectBean e0 = new TextSpecialEffectBean();
        e0.path = pathPrefix + "video_text_style_black_0.gif";
        e0.value = "marquee";//跑马灯
        effects.add(e0);

        TextSpecialEffectBean e1 = new TextSpecialEffectBean();
        e1.path = pathPrefix + "video_text_style_black_1.gif";
        e1.value = "roll_up";//上滚
        effects.add(e1);

        TextSpecialEffectBean e2 = new TextSpecialEffectBean();
        e2.path = pathPrefix + "video_text_style_black_2.gif";
        e2.value = "roll_right";//右滚
        effects.add(e2);

        TextSpecialEffectBean e3 = new TextSpecialEffectBean();
        e3.path = pathPrefix + "video_text_style_black_3.gif";
        e3.value = "line_by_line";//逐行
        effects.add(e3);
    }

    /**
     * The index must be 0 to 3, in the order marquee, roll_up, roll_right, line_by_line; other
     * values throw IndexOutOfBoundsException.
     */
    public TextSpecialEffectBean getEffect(int index) {
        return effects.get(index);
    }

    public int getCount() {
        return effects.size();
    }

    /**
     * Returns the live list, so changes affect every user of this instance.
     */
    public List<TextSpecialEffectBean> getEffects() {
        return effects;
    }
}
