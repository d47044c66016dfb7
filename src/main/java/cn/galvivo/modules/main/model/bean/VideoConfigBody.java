/*
 * Plain fields for a video configuration: bit rate, pixel width and height, profile type and a
 * hardware flag.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

public class VideoConfigBody implements BaseBean {
    public int bit_rate;
    public int height_pixel;
    public int width_pixel;
    public int profile_type;
    public boolean hardware;
}
