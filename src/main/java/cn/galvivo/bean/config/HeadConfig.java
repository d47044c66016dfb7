package cn.galvivo.bean.config;

import java.io.Serializable;

/**
 * The opening of a template.
 */
public class HeadConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private VideoConfig video;

    public VideoConfig getVideo() {
        return video;
    }
}
