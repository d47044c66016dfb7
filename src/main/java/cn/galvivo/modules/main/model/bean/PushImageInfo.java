package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.Map;

/**
 * A pushed image dialog: the image, its size (the dialog keeps its ratio) and the route a tap opens.
 */
public class PushImageInfo implements BaseBean {
    private String image_url;
    private int image_width;
    private int image_height;
    private Map<?, ?> route;

    public String getImage_url() {
        return image_url;
    }

    public int getImage_width() {
        return image_width;
    }

    public int getImage_height() {
        return image_height;
    }

    public Map<?, ?> getRoute() {
        return route;
    }
}
