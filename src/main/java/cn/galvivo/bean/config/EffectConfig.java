package cn.galvivo.bean.config;

import java.io.Serializable;

/**
 * A photo effect a template may pick at random: picked when the random number is in [min, max).
 */
public class EffectConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private float min;
    private float max;

    public String getId() {
        return id;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }
}
