/*
 * Plain holder for one video's duration, width and height.
 */
package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.BaseBean;

public class VideoInfo implements BaseBean {

    public float videoDuration;
    public int videoWidth;
    public int videoHeight;
}
