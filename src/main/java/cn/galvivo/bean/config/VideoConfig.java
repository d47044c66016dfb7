package cn.galvivo.bean.config;

import java.util.List;

import java.io.Serializable;

/**
 * A clip of a template's video: its file, mask and frames, and the text it carries.
 */
public class VideoConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private int type;
    private String path;
    private String mask;
    private int frameCount;
    private List<FrameConfig> frames;
    private String blending;
    private String front;
    private int textCount;
    private int textWidth;
    private int textHeight;
    private int textSize;

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getMask() {
        return mask;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public List<FrameConfig> getFrames() {
        return frames;
    }

    public String getBlending() {
        return blending;
    }

    public String getFront() {
        return front;
    }

    public int getTextCount() {
        return textCount;
    }

    public int getTextWidth() {
        return textWidth;
    }

    public int getTextHeight() {
        return textHeight;
    }

    public int getTextSize() {
        return textSize;
    }
}
