/*
 * Plain holder for a slideshow's frame budget: SlideLayoutBuilder.buildLayout fills every field,
 * and SlideRenderer reads the head, photo, tail and total counts to find which segment a frame
 * index falls in.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.common;

/**
 * 功能：管理幻灯片的布局信息
 */

public class SlideLayout {
    /**
     * The builder sets this to head plus photo plus tail frames; the setters do not keep that sum,
     * so change them together.
     */
    private int totalFrames;
    private int headFrames;
    private int photoFrames;
    private int tailFrames;
    private int photoCount;
    boolean hasHeadWords;
    /**
     * Seconds, set by the builder as totalFrames over 15 fps, so 363 frames give 24.2.
     */
    private float duration;

    public int getTotalFrames() {
        return totalFrames;
    }

    public void setTotalFrames(int totalFrames) {
        this.totalFrames = totalFrames;
    }

    public int getHeadFrames() {
        return headFrames;
    }

    public void setHeadFrames(int headFrames) {
        this.headFrames = headFrames;
    }

    public int getTailFrames() {
        return tailFrames;
    }

    public void setTailFrames(int tailFrames) {
        this.tailFrames = tailFrames;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public int getPhotoFrames() {
        return photoFrames;
    }

    public void setPhotoFrames(int photoFrames) {
        this.photoFrames = photoFrames;
    }

    public void setHasHeadWords(boolean hasHeadWords) {
        this.hasHeadWords = hasHeadWords;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }
}
