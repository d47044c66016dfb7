package cn.galvivo.server.bean.film;

import cn.galvivo.server.bean.film.parent.ResourceFile;
import java.io.Serializable;

/**
 * An image laid over a background with a tone adjustment and a blend type.
 */
public class ToneImg implements Serializable {
    private static final long serialVersionUID = 1L;

    private ResourceFile img;
    private int imgType;
    private float brightness;
    private float saturation;
    private float contrast;

    public ResourceFile getImg() {
        return img;
    }

    public void setImg(ResourceFile img) {
        this.img = img;
    }

    public int getImgType() {
        return imgType;
    }

    public void setImgType(int imgType) {
        this.imgType = imgType;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getContrast() {
        return contrast;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }
}
