/*
 * Describes one scenario of a short film: its type, vista_path and duration, the editable JSON and
 * parameters for its template and transition, the chosen style indexes, and a type-specific
 * payload in the generic data field.
 */
package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.BgVideo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.ConfInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.FontInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.TransitionInfo;
import cn.galvivo.renderer.library.json.JsonValue;

import com.google.gson.JsonObject;

public class ScenariosJSONBean<T> implements BaseBean {
    public String type;
    public String vista_path;
    public String duration;
    public JsonValue json_conf;//普通模板编辑属性
    public JsonValue json_transition;//转场模板编辑属性
    public ConfInfo templateConf;//普通模版参数
    public TransitionInfo templateTransition;//转场模板参数
    /**
     * Selection indexes start at 0, except text_color_index, which starts at -1 and so matches no
     * list position.
     */
    public int text_special_effect_index = 0;
    public int text_font_index = 0;
    public int text_color_index = -1;
    public int special_effect_index = 0;//特效 index
    public int filter_index = 0;//滤镜 index
    public int transform_index = 0;//transform index
    /**
     * Typed by T, so the payload shape depends on how the scenario was declared; the raw list in
     * ShortFilmJSONBean erases it to Object.
     */
    public T data;


    public static class HeadJSONBean implements BaseBean {
        public String title;
        public String sub_title;
        public String author_zh;
        public String author_en;
        public String star_zh;
        public String star_en;
        public Resource backgroud_image;//背景图片
        public BgVideo background_video;//背景视频
        public String filter;
        public JsonObject font;
        public JsonObject text_color;
        public FontInfo fontInfo;
    }

    public static class Resource implements BaseBean {
        public String path;
        public String etag;
        public int degree;//旋转角度
    }
}
