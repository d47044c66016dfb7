package cn.galvivo.bean.config;

import java.io.Serializable;

/**
 * The font of a template.
 */
public class FontConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String path;

    public String getPath() {
        return path;
    }
}
