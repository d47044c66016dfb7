package cn.galvivo.bean.config;

import java.io.Serializable;

/**
 * A corner of a photo's place in a template frame.
 */
public class PointConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private float x;
    private float y;

    public PointConfig(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
