/*
 * Mutable holder for one slide's render inputs: a photo, its video config, a mask path and an
 * index, each read and written through plain getters and setters with no validation or copying.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.common;

import cn.galvivo.bean.Photo;
import cn.galvivo.bean.config.VideoConfig;

/**
 * 功能：包含渲染相关的信息
 */

public class SlideItem {

    public static int MODE_NONE = 0;
    public static int MODE_FIRST = 1;
    public static int MODE_SECOND = 2;

    private Photo photo;
    private VideoConfig videoConfig;
    private String maskPath;
    /**
     * Defaults to 0 until setIndex is called; nothing here limits its range.
     */
    private int index = 0;

    public SlideItem() {
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getMaskPath() {
        return maskPath;
    }

    public void setMaskPath(String maskPath) {
        this.maskPath = maskPath;
    }

}
