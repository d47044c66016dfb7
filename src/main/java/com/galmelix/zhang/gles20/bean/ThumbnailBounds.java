/*
 * Four int edges plus an optional thumbnail bitmap, each stored and returned as given, with no
 * ordering enforced between left and right or top and bottom. TextStyle2 keeps one of these in its
 * border field.
 */
package com.galmelix.zhang.gles20.bean;

import android.graphics.Bitmap;

public class ThumbnailBounds {
    private int left;
    private int top;
    private int right;
    private int bottom;
    private Bitmap thumbnail;

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * Keeps the Bitmap reference as given, and the previous one is dropped without being recycled.
     */
    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }
}
