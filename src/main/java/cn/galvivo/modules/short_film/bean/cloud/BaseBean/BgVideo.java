/*
 * Background video of a module. It holds the trim window, length and file size, bit rate, pixel
 * dimensions, rotation, crop rectangle, and the cloud path with its etag and convertEtag.
 */
package cn.galvivo.modules.short_film.bean.cloud.BaseBean;

import cn.galvivo.bean.BaseBean;

public class BgVideo implements BaseBean {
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
    public Rect rect;
    public String convertEtag;
}
