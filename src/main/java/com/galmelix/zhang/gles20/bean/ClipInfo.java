/*
 * Holds a piece of text with its bounds, a clip rectangle, a level and a scale, all fixed by the
 * constructor and read back through getters.
 */
package com.galmelix.zhang.gles20.bean;

import android.graphics.Rect;

public class ClipInfo {
    private String text;
    private Rect bounds;
    private Rect clipRect;
    private int level;
    private float scale;

    /**
     * Public, mutable fields that start at 0 and 1000000 and are set outside the constructor,
     * unlike the private fields above.
     */
    public int offset = 0;
    public int limit = 1000000;

    public ClipInfo(String text, Rect bounds, Rect clipRect, int level, float scale) {
        this.text = text;
        this.bounds = bounds;
        this.clipRect = clipRect;
        this.level = level;
        this.scale = scale;
    }

    public String getText() {
        return text;
    }

    public int getLevel() {
        return level;
    }

    public Rect getBounds() {
        return bounds;
    }

    public Rect getClipRect() {
        return clipRect;
    }
}
