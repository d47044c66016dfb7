/*
 * Three on/off flags, enabled, visible and locked, all starting false, plus an optional index.
 */
package com.galmelix.zhang.gles20.bean;

/**
 * 动态效果
 */
public class StateFlags {
    private boolean enabled = false;
    private boolean visible = false;
    private boolean locked = false;
    /**
     * A boxed Integer, so it is null until setIndex is called, and unboxing it before then throws
     * NullPointerException.
     */
    private Integer index;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer item) {
        this.index = item;
    }
}
