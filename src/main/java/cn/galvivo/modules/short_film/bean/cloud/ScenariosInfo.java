/*
 * Abstract base for each module in a film. Subclass constructors set type to "header", "text",
 * "photo", "video", "tail" or "ae". Every module kind shares the font list, the text-colour
 * template item and the transition template item declared here.
 */
package cn.galvivo.modules.short_film.bean.cloud;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean;
import cn.galvivo.modules.short_film.bean.TextFontBean;

/**
 *  炫成片云端模板影片各个模块数据结构
 */
public abstract class ScenariosInfo implements BaseBean {
    /**
     * Identifies which subclass a list element is. It is assigned only in subclass constructors.
     */
    public String type;
    public TextFontBean font_data;
    public ShortFilmTemplateListBean.ShortFilmTemplateItemBean text_color_data;
    public ShortFilmTemplateListBean.ShortFilmTemplateItemBean transition_data;

}
