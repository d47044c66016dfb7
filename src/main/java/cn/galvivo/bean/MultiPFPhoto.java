package cn.galvivo.bean;

import android.graphics.Rect;

/**
 * A photo placed in a frame of a multi-photo template (and the second photo of a double frame).
 */
public class MultiPFPhoto {
    private Photo photo;
    private Photo photo2;
    private int shapeType;
    private Rect shapeSize;

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public Photo getPhoto2() {
        return photo2;
    }

    public void setPhoto2(Photo photo2) {
        this.photo2 = photo2;
    }

    public int getShapeType() {
        return shapeType;
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
    }

    public Rect getShapeSize() {
        return shapeSize;
    }

    public void setShapeSize(Rect shapeSize) {
        this.shapeSize = shapeSize;
    }
}
