/*
 * Holds one audio entry of a short film: source and lyrics locations, a start, end and offset
 * window, and font data kept both as a raw JsonObject and as a typed TextFontBean.Font.
 */
package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;

import com.google.gson.JsonObject;

public class AudioJSONBean implements BaseBean {
    public String url;
    public String lyrics_path;
    public String lyrics_type;
    public String path;
    public String etag;
    public int start;
    public int end;
    public int offset;
    public boolean local;
    public int duration;
    public float size;

    public String id;
    public String name;
    public String code;
    public JsonObject font;
    public TextFontBean.Font fontInfo;
}
