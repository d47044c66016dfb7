/*
 * Parsed detail of one video template. parse fills it from a JSON object, keeping the whole object
 * in templateJson and copying selected keys into fields.
 */
package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.net.retrofit.ParseInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateDetailInfo implements BaseBean,ParseInterface {

    public JSONObject header;
    public String tail;
    public JSONArray photos;
    public String audio;
    public boolean allow_header_transition;
    public JSONObject size;
    public String code;
    public String template_id;
    public JSONArray source;
    public String marquee;
    public String video_transition;
    public String text_page;
    public JSONObject templateJson;

    /**
     * Uses the opt getters, so a missing key yields null for objects and arrays, an empty string
     * for strings and false for the boolean, and nothing throws. For example, {"tail":"x"} gives
     * tail "x", header null and code "". A null argument throws NullPointerException at the first
     * opt call. Returns this, filled in.
     */
    @Override
    public Object parse(JSONObject jsonObject) {
        this.templateJson = jsonObject;
        this.header = jsonObject.optJSONObject("header");
        this.tail = jsonObject.optString("tail");
        this.photos = jsonObject.optJSONArray("photos");
        this.audio = jsonObject.optString("audio");
        this.allow_header_transition = jsonObject.optBoolean("allow_header_transition");
        this.size = jsonObject.optJSONObject("size");
        this.code = jsonObject.optString("code");
        this.template_id = jsonObject.optString("template_id");
        this.source = jsonObject.optJSONArray("source");
        this.marquee = jsonObject.optString("marquee");
        this.video_transition = jsonObject.optString("video_transition");
        this.text_page = jsonObject.optString("text_page");
        return this;
    }

}
