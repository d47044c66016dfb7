package cn.galvivo.bean;

import android.graphics.RectF;

/**
 * A video on the device: its length (seconds), frame size and rotation.
 */
public class LocalVideoInfo extends LocalMediaInfo {
    private float duration;
    private transient RectF size;
    private int degree;

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public RectF getSize() {
        return size;
    }

    public void setSize(RectF size) {
        this.size = size;
    }

    public int getDegree() {
        return degree;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }
}
