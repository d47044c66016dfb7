/*
 * Caption for a module: its text, a FontInfo reference, a JSON colour object and a style string.
 */
package cn.galvivo.modules.short_film.bean.cloud.BaseBean;

import cn.galvivo.bean.BaseBean;

import com.google.gson.JsonObject;

public class BiliTextInfo implements BaseBean {
    public String content;
    public FontInfo font;
    public JsonObject text_color;
    public String style;
}
