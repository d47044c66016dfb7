package cn.galvivo.bean;

import java.io.Serializable;

/**
 * How a photo is cropped to its place in a template; copied with the photo.
 */
public class PositionCrop implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    @Override
    public PositionCrop clone() throws CloneNotSupportedException {
        return (PositionCrop) super.clone();
    }
}
