package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Whether the user may make HD videos.
 */
public class VideoHDBean implements BaseBean {
    public boolean hd;
}
