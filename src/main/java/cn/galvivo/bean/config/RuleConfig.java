package cn.galvivo.bean.config;

import java.io.Serializable;

/**
 * Where a template places its text over a clip, and how the clip changes.
 */
public class RuleConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String gcVideo;
    private String mask;
    private String fade;
    private String alignment;
    private int fontSize;
    private int x;
    private int y;
    private int width;
    private int height;

    public String getGcVideo() {
        return gcVideo;
    }

    public String getMask() {
        return mask;
    }

    public String getFade() {
        return fade;
    }

    public String getAlignment() {
        return alignment;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
