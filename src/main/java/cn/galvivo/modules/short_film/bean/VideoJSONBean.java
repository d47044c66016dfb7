/*
 * One video clip in a film. It records the source path and checksum, crop box, trim window, bit
 * rate and pixel size, scene id, volume, rotation, filter, and an optional overlay caption.
 */
package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.FontInfo;

import com.google.gson.JsonObject;

/**
 * 影片中存储的视频模块数据
 */
public class VideoJSONBean implements BaseBean {
    public String path;
    public String md5;
    public Rect rect;

    //  云资源id
    public String etag;
    public float start;
    public float end;
    public int bit_rate;
    public int videoWidth;
    public int videoHeight;
    public String scene_id;
    public float volume;
    public String filter;
    /**
     * Overlay caption for the clip. Its font is kept both as raw JSON and as a FontInfo reference.
     */
    public static class Text implements BaseBean {
        public String content;
        /**
         * Falls back to "marquee" when no style is assigned.
         */
        public String style = "marquee";
        public JsonObject font;
        public JsonObject text_color;
        public FontInfo fontInfo;
    }
    public float rotate;
    public Text text;
    /**
     * Nested crop box belonging to this class. It is a separate type from the cloud-package Rect.
     */
    public static class Rect implements BaseBean {
        public int x, y, w, h;
    }
}
