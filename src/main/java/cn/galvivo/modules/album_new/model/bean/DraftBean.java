/*
 * Saves and restores the album editor's state. mediaInfoSingleInstanceToDraft copies the working
 * fields of MediaSingleInstance.INSTANCE into this bean, and draftBeanToMediaInfoSingleInstance
 * copies them back. Both directions assign references, so lists, maps and nested beans are shared
 * with the singleton rather than copied, and a change made through either side after a copy is
 * visible to the other. The slide code lives on the singleton's draft object rather than in its
 * own fields, and it moves only when that draft is not null. Restoring also drops the
 * template-dependent selections when no template cloud code is present.
 */
package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DraftBean implements BaseBean, Serializable {
    /**
     * Fixed so that stored drafts still deserialize after the class is recompiled. Changing it
     * makes previously saved drafts fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1300549252218987270L;

    /**
     * 存放选中照片路径
     */
    public List<MediaInfo> selectMediaList;
    public Map<String, List<MediaInfo>> selectedMediaMap;
    /**
     * 存放选中音乐路径
     */
    public List<MusicBean> musicBeanList;
    /**
     * 存放工作室标题
     */
    public String studioTitle;
    /**
     * 存放模板ID
     */
    public String templateKey;

    /**
     * Not a field of the singleton. It moves through getSlideCode and setSlideCode on
     * MediaSingleInstance.INSTANCE.draft.
     */
    public String slideCode;

    /**
     * 特效ID
     */
    public String textEffectId;

    /**
     * 字体ID
     */
    public String fontId;
    /**
     * 颜色ID
     */
    public String colorId;
    /**
     * 是否保留原声
     */
    public boolean videoOpen;

    public String templateId;
    public String mvTemplateId;
    /**
     * 字体样式
     */
    public int videoTextStyleId;
    /**
     * 伴奏
     */
    public MusicNetBeanResponse.MusicBean mvMusicBean;
    /**
     * 是否是伴奏
     */
    public boolean isMvMusic;
    /**
     * 存放特效云端code
     */
    public String textEffectCloudCode;
    /**
     * 存放字体云端code
     */
    public String fontCloudCode;
    /**
     * 存放模板云端code
     */
    public String templateCouldCode;
    /**
     * mv模板云端code
     */
    public String mvTemplateCloudCode;
    /**
     * mv模板路径
     */
    public String mvTemplatePath;
    /**
     * 存放模板颜色code
     */
    public String colorCloudCode;
    /**
     * 本地模板数据
     */
    public TemplateListBody.TemplateItem template_data;
    public SubTitleEffectBody.SubTitleEffectItem style_data;
    public SubTitleTypeFaceBody.SubTitleTypeFace font_data;
    public SubTitleColorBody.SubTitleColor color_data;
    public ShortFilmTemplateListBean.ShortFilmTemplateItemBean mv_data;

    /**
     * Writes every stored field into the singleton and then applies the template check below. The
     * singleton's draft must already be set for the slide code to be restored.
     */
    public void draftBeanToMediaInfoSingleInstance(){
        //模板信息
        MediaSingleInstance.INSTANCE.selectMediaList = this.selectMediaList;
        MediaSingleInstance.INSTANCE.selectedMediaMap = this.selectedMediaMap;
        MediaSingleInstance.INSTANCE.musicBeanList = this.musicBeanList;
        MediaSingleInstance.INSTANCE.studioTitle = this.studioTitle;
        MediaSingleInstance.INSTANCE.templateKey = this.templateKey;
        MediaSingleInstance.INSTANCE.textEffectId = this.textEffectId;
        MediaSingleInstance.INSTANCE.fontId = this.fontId;
        MediaSingleInstance.INSTANCE.colorId = this.colorId;

        MediaSingleInstance.INSTANCE.videoOpen = this.videoOpen;

        MediaSingleInstance.INSTANCE.templateId = this.templateId;
        MediaSingleInstance.INSTANCE.mvTemplateId = this.templateId;
        MediaSingleInstance.INSTANCE.mvMusicBean = this.mvMusicBean;
        MediaSingleInstance.INSTANCE.videoTextStyleId = this.videoTextStyleId;
        MediaSingleInstance.INSTANCE.isMvMusic = this.isMvMusic;
        MediaSingleInstance.INSTANCE.textEffectCloudCode = this.textEffectCloudCode;
        MediaSingleInstance.INSTANCE.fontCloudCode = this.fontCloudCode;
        MediaSingleInstance.INSTANCE.templateCouldCode = this.templateCouldCode;
        MediaSingleInstance.INSTANCE.mvTemplateCloudCode = this.mvTemplateCloudCode;
        MediaSingleInstance.INSTANCE.mvTemplatePath = this.mvTemplatePath;
        MediaSingleInstance.INSTANCE.colorCloudCode = this.colorCloudCode;
        MediaSingleInstance.INSTANCE.template_data = this.template_data;
        MediaSingleInstance.INSTANCE.style_data = this.style_data;
        MediaSingleInstance.INSTANCE.font_data = this.font_data;
        MediaSingleInstance.INSTANCE.color_data = this.color_data;
        MediaSingleInstance.INSTANCE.mv_data = this.mv_data;
        if (MediaSingleInstance.INSTANCE.draft != null) {
            MediaSingleInstance.INSTANCE.draft.setSlideCode(this.slideCode);
        }

        // An empty or missing templateCouldCode clears the template id, key, effect, font and
        // color ids, the music list and the template music path. It also sets the original-sound
        // flag to false and the text style to 0, overriding the values just restored. The cloud
        // codes and the data beans stay as restored.
        if (!EmptyCheckUtil.hasText(MediaSingleInstance.INSTANCE.templateCouldCode)) {
            MediaSingleInstance.INSTANCE.templateId = null;
            MediaSingleInstance.INSTANCE.musicBeanList = null;
            MediaSingleInstance.INSTANCE.templateKey = null;
            MediaSingleInstance.INSTANCE.textEffectId = null;
            MediaSingleInstance.INSTANCE.fontId = null;
            MediaSingleInstance.INSTANCE.colorId = null;
            //模板音乐信息
            MediaSingleInstance.INSTANCE.templateMusicPath = null;
            MediaSingleInstance.INSTANCE.videoOpen = false;
            MediaSingleInstance.INSTANCE.videoTextStyleId = 0;
        }
    }

    /**
     * Captures the singleton's current fields into this bean. templateMusicPath is not captured,
     * and slideCode keeps its previous value when the singleton has no draft.
     */
    public void mediaInfoSingleInstanceToDraft() {
        this.selectMediaList = MediaSingleInstance.INSTANCE.selectMediaList;
        this.selectedMediaMap = MediaSingleInstance.INSTANCE.selectedMediaMap;
        this.musicBeanList = MediaSingleInstance.INSTANCE.musicBeanList;
        this.templateKey = MediaSingleInstance.INSTANCE.templateKey;
        this.studioTitle = MediaSingleInstance.INSTANCE.studioTitle;
        this.textEffectId = MediaSingleInstance.INSTANCE.textEffectId;
        this.fontId = MediaSingleInstance.INSTANCE.fontId;
        this.colorId = MediaSingleInstance.INSTANCE.colorId;
        this.videoOpen = MediaSingleInstance.INSTANCE.videoOpen;
        this.templateId = MediaSingleInstance.INSTANCE.templateId;
        this.mvTemplateId = MediaSingleInstance.INSTANCE.mvTemplateId;
        this.videoTextStyleId = MediaSingleInstance.INSTANCE.videoTextStyleId;
        this.mvMusicBean = MediaSingleInstance.INSTANCE.mvMusicBean;
        this.isMvMusic = MediaSingleInstance.INSTANCE.isMvMusic;
        this.textEffectCloudCode = MediaSingleInstance.INSTANCE.textEffectCloudCode;
        this.fontCloudCode = MediaSingleInstance.INSTANCE.fontCloudCode;
        this.templateCouldCode = MediaSingleInstance.INSTANCE.templateCouldCode;
        this.mvTemplateCloudCode = MediaSingleInstance.INSTANCE.mvTemplateCloudCode;
        this.mvTemplatePath = MediaSingleInstance.INSTANCE.mvTemplatePath;
        this.colorCloudCode = MediaSingleInstance.INSTANCE.colorCloudCode;
        this.template_data = MediaSingleInstance.INSTANCE.template_data;
        this.style_data = MediaSingleInstance.INSTANCE.style_data;
        this.font_data = MediaSingleInstance.INSTANCE.font_data;
        this.color_data = MediaSingleInstance.INSTANCE.color_data;
        this.mv_data = MediaSingleInstance.INSTANCE.mv_data;
        if (MediaSingleInstance.INSTANCE.draft != null) {
            this.slideCode = MediaSingleInstance.INSTANCE.draft.getSlideCode();
        }
    }
}
