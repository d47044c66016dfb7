/*
 * Template config variant that adds effect, color, font, background video, rule, music and head
 * font size settings to TemplateBase. All of these fields are transient, so Java serialization
 * keeps only photoEffects and what TemplateBase stores; the rest come back null after
 * deserialization. getPhotoEffects fills its list lazily from the effects list through
 * SlideCacheHandler, so effects should be set before the first call.
 */
package cn.galvivo.bean.config;

import cn.galvivo.ui.handler.SlideCacheHandler;

import java.util.List;

/**
 * 模板配置文件
 */
public class TemplateColorful extends TemplateBase {

    /**
     * Static and non-final, so one value is shared by every TemplateColorful and a change here
     * affects them all.
     */
    public static int positionNumberBase = 320;

    private static final long serialVersionUID = -213172824916553888L;

    private transient List<EffectConfig> effects;
    private transient List<ColorConfig> colors;
    private transient FontConfig font;
    private transient String bgVideo;

    private transient Integer headFontSize;

    private transient List<RuleConfig> rules;

    private List<PhotoEffectConfig> photoEffects;

    private transient MusicConfig music;

    public List<EffectConfig> getEffects() {
        return effects;
    }

    public void setEffects(List<EffectConfig> effects) {
        this.effects = effects;
    }

    public List<ColorConfig> getColors() {
        return colors;
    }

    public void setColors(List<ColorConfig> colors) {
        this.colors = colors;
    }

    public FontConfig getFont() {
        return font;
    }

    public void setFont(FontConfig font) {
        this.font = font;
    }

    public String getBgVideo() {
        return bgVideo;
    }

    public void setBgVideo(String bgVideo) {
        this.bgVideo = bgVideo;
    }


    public Integer getHeadFontSize() {
        // A null size is replaced by 0 and stored, so callers never get null here.
        if (headFontSize == null) {
            headFontSize = 0;
        }
        return headFontSize;
    }

    public void setHeadFontSize(Integer headFontSize) {
        this.headFontSize = headFontSize;
    }


    public List<RuleConfig> getRules() {
        return rules;
    }

    public void setRules(List<RuleConfig> rules) {
        this.rules = rules;
    }

    public List<PhotoEffectConfig> getPhotoEffects() {
        // Computed only on the first call and then cached, even if effects changes later; only
        // setPhotoEffects replaces it. Because photoEffects is serialized, a deserialized object
        // keeps the list it already had.
        if (photoEffects == null) {
            photoEffects = SlideCacheHandler.INS.getRandomPhotoEffectList(effects);
        }
        return photoEffects;
    }

    public void setPhotoEffects(List<PhotoEffectConfig> photoEffects) {
        this.photoEffects = photoEffects;
    }

    public MusicConfig getMusic() {
        return music;
    }

    public void setMusic(MusicConfig music) {
        this.music = music;
    }
}
