/*
 * Content of the opening module: title and subtitle, star and author names in zh and en fields, a
 * logo by path, etag and URL, a background video, a filter, a FontInfo reference and a JSON text
 * colour.
 */
package cn.galvivo.modules.short_film.bean.cloud.BaseBean;

import cn.galvivo.bean.BaseBean;

import com.google.gson.JsonObject;

public class HeadDataInfo implements BaseBean {
    public String title;
    public String sub_title;
    public String star_zh;
    public String star_en;
    public String author_zh;
    public String author_en;
    public String logo_path;
    public String logo_etag;
    public String logo_url;
    public BgVideo background_video;
    public String filter;
    public FontInfo font;
    public JsonObject text_color;
}
