/*
 * Mutable holder for an imported video's metadata: source path, duration, frame rate and count,
 * thumbnail path, code, size, vertex and start and end arrays, rotation degree and an
 * import-complete flag. Unlike Photo, it is not Serializable, and it keeps size as a plain Rect
 * alongside a separate public SerRect.
 */
package cn.galvivo.bean;

import android.graphics.Rect;

import cn.galvivo.util.SerObjects;

public class UserVideo {
    private String origPath;
    private float duration;
    private float frameRate;
    private int frameCount;
    private String thumbPath;
    private String code;
    /**
     * The Rect is stored and returned as the same object, so changing the returned Rect changes
     * this video's size.
     */
    private Rect size;
    private float[] vertex;//顶点
    private boolean completeImport = false;
    private float[] startAndEnd;// start  end 两个值
    /**
     * degree and serRect are public and have no accessors.
     */
    public int degree;
    public SerObjects.SerRect serRect;

    public String getOrigPath() {
        return origPath;
    }

    public void setOrigPath(String origPath) {
        this.origPath = origPath;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Rect getSize() {
        return size;
    }

    public void setSize(Rect size) {
        this.size = size;
    }

    /**
     * Arrays are kept by reference. setVertex and setStartAndEnd store the caller's array itself
     * and the getters hand it back, so edits made on either side are shared.
     */
    public float[] getVertex() {
        return vertex;
    }

    public void setVertex(float[] vertex) {
        this.vertex = vertex;
    }

    public boolean isCompleteImport() {
        return completeImport;
    }

    public void setCompleteImport(boolean completeImport) {
        this.completeImport = completeImport;
    }

    public float[] getStartAndEnd() {
        return startAndEnd;
    }

    public void setStartAndEnd(float[] startAndEnd) {
        this.startAndEnd = startAndEnd;
    }

}
