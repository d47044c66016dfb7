/*
 * Video module content: the trim window, length and size, bit rate, pixel dimensions, cloud path
 * and etag, scene id, rotation, volume, logo, caption, crop rectangle and filter.
 */
package cn.galvivo.modules.short_film.bean.cloud.BaseBean;

import cn.galvivo.bean.BaseBean;

public class VideoInfo implements BaseBean {
    public float start;
    public float end;
    public float length;
    public float size;
    public int bit_rate;
    public int width_pixel;
    public int height_pixel;
    public String path;
    public String etag;
    public String scene_id;
    public int rotate;
    /**
     * Volume is an int here, while VideoJSONBean stores it as a float.
     */
    public int volume;
    public String logo_path;
    public String logo_etag;
    public String logo_url;
    public BiliTextInfo text;
    public Rect rect;
    public String filter;
    public String convertEtag; //云存储兼容标识,补充获取云code 文件

}
