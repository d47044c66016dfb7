/*
 * Text-module data saved inside a film. It holds a background video, the font both as a FontInfo
 * reference and as raw JSON, the text colour as raw JSON, the scene text and a filter name.
 */
package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.BgVideo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.FontInfo;

import com.google.gson.JsonObject;

/**
 * 影片中存储的文本模板数据
 */
public class TextJSONBean implements BaseBean {
    public BgVideo background_video;
    public FontInfo fontInfo;
    public JsonObject font;
    public JsonObject text_color;
    /**
     * Defaults to four lines of sample text split by \n, so a new bean shows placeholder text
     * until it is overwritten.
     */
    public String scenario_text = "如果时间\n可以让你忘记\n该记住的人\n我们失去的青春还有什么意义";
    public String filter;
    public static class Image implements BaseBean{
        public String path;
        public String etag;
    }
}
