/*
 * Serializable working set for a make-as video: chosen local images and videos, photos added on
 * top, scenarios and head text. The added-image and scenario lists are created on first read; the
 * image and video lists and the text array stay null until set.
 */
package cn.galvivo.cache;

import cn.galvivo.bean.LocalImageInfo;
import cn.galvivo.bean.LocalVideoInfo;
import cn.galvivo.bean.Photo;
import cn.galvivo.server.bean.film.Scenario;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VideoMakeAsCache implements Serializable {

    private List<LocalImageInfo> images;
    private List<LocalVideoInfo> videos;
    private List<Photo> addedImages;
    private List<Scenario> scenarioList;
    // 使用头尾片段后的头尾文字
    private String[] headContent;

    public List<LocalImageInfo> getImages() {
        return images;
    }

    public void setImages(List<LocalImageInfo> images) {
        this.images = images;
    }

    public List<LocalVideoInfo> getVideos() {
        return videos;
    }

    public void setVideos(List<LocalVideoInfo> videos) {
        this.videos = videos;
    }

    /**
     * Lazily creates and keeps an empty list, so callers may add to the result directly.
     */
    public List<Photo> getAddedImages() {
        if (addedImages == null) {
            addedImages = new ArrayList<>();
        }

        return addedImages;
    }

    public void setAddedImages(List<Photo> addedImages) {
        this.addedImages = addedImages;
    }

    /**
     * Same lazy creation; setScenarioList(null) makes the next read start a new empty list.
     */
    public List<Scenario> getScenarioList() {
        if (scenarioList == null) {
            scenarioList = new ArrayList<>();
        }
        return scenarioList;
    }

    public void setScenarioList(List<Scenario> scenarioList) {
        this.scenarioList = scenarioList;
    }

    public String[] getHeadContent() {
        return headContent;
    }

    public void setHeadContent(String[] headContent) {
        this.headContent = headContent;
    }
}
