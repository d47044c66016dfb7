package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * A picture shown as a feed card, drawn at its own aspect ratio.
 */
public class QuanPicture implements BaseBean {
    public String url;
    public int width;
    public int height;
}
