/*
 * Template config: a type, resource files identified by path and etag, and render parameters
 * naming the frame count and the mask and background videos.
 */
package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class ConfigJSONBean implements BaseBean{
    public String type;
    public List<Resource> resource;
    public Param param;

    public static class Resource implements BaseBean {
        public String path;
        public String etag;
    }

    public static class Param implements BaseBean {
        public int frame_count;
        public String mask_video;
        public String background_video;
    }
}
