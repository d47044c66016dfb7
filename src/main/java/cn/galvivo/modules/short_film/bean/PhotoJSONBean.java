/*
 * Describes a photo segment: photos with a rect and a rotation, an overlaid text, a background
 * video and a filter string.
 */
package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.BgVideo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.FontInfo;

import com.google.gson.JsonObject;

import java.util.List;

public class PhotoJSONBean implements BaseBean {
    public List<Photo> photos;
    public Text text;
    public BgVideo background_video;
    public String filter;

    public static class Photo implements BaseBean {
        public String path;
        public String etag;
        public Rect rect;
        public int rotate = 0;
        public String originPath;

        /**
         * Sets path, rotation and etag; rect and originPath stay null.
         */
        public Photo(String path, int rotate, String etag) {
            this.path = path;
            this.rotate = rotate;
            this.etag = etag;
        }

        public Photo() {

        }
    }

    public static class Text implements BaseBean {
        public String content;
        /**
         * Defaults to "marquee", the value of effect 0 in TextSpecialEffects.
         */
        public String style = "marquee";
        public JsonObject text_color;
        public FontInfo fontInfo;
        public JsonObject font;
    }
}
