/*
 * Content of the text module: scene text, a logo by path, etag and URL, a FontInfo reference, a
 * JSON text colour, a background video and a filter.
 */
package cn.galvivo.modules.short_film.bean.cloud.BaseBean;

import cn.galvivo.bean.BaseBean;

import com.google.gson.JsonObject;

public class TextInfo implements BaseBean {
    public String scenario_text;
    public String logo_path;
    public String logo_etag;
    public String logo_url;
    public FontInfo font;
    public JsonObject text_color;
    public BgVideo background_video;
    public String filter;
}
