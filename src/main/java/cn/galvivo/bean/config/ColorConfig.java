package cn.galvivo.bean.config;

import java.io.Serializable;

/**
 * A colour of a template (id names what it colours); alpha is 0 to 1.
 */
public class ColorConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private float alpha;
    private int red;
    private int green;
    private int blue;

    public String getId() {
        return id;
    }

    public float getAlpha() {
        return alpha;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }
}
