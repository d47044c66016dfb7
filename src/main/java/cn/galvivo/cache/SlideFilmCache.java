/*
 * Serializable state for a film-style slideshow: the drama, tags, scenario index, thumbnail
 * choice, post bar and a make-as sub-cache, plus public tag, hd and duration fields. Most
 * accessors store and return references as given; three add behaviour: the video getter copies
 * videoTagId onto the video, the selfThumb getter defaults to true, and the make-as cache is
 * created on first read.
 */
package cn.galvivo.cache;

import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.server.bean.film.Drama;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SlideFilmCache implements Serializable {

    private static final long serialVersionUID = 2413520007945097272L;
    private Drama drama;
    private List<String> tags;
    private String slideCode;
    private Video video;
    private String prefix;
    private int referenceID = 0;
    private String beforeSlideCode;
    /**
     * Scenarios keyed by Integer; stays null until setIndexList is called, as nothing creates it
     * here.
     */
    private Map<Integer, Scenario> indexList;
    private List<String> scenaTags;
    private Boolean selfThumb;
    private float thumbTime;
    private List<String> cats;
    private PostBar postBar;
    private VideoMakeAsCache vmac;
    private boolean templateMakeAs = false;
    /**
     * Public and assigned directly; getVideo copies it onto the video when it has text.
     */
    public String videoTagId;
    public int hd;
    public int duration;

    public boolean isTemplateMakeAs() {
        return templateMakeAs;
    }

    public void setTemplateMakeAs(boolean templateMakeAs) {
        this.templateMakeAs = templateMakeAs;
    }

    public Map<Integer, Scenario> getIndexList() {
        return indexList;
    }

    public void setIndexList(Map<Integer, Scenario> indexList) {
        this.indexList = indexList;
    }

    public Drama getDrama() {
        return drama;
    }

    public void setDrama(Drama drama) {
        this.drama = drama;
    }

    public String getSlideCode() {
        return slideCode;
    }

    public void setSlideCode(String slideCode) {
        this.slideCode = slideCode;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /**
     * When videoTagId has text it is written onto the video on each read, so the video must be set
     * first; otherwise the video is returned untouched, possibly null.
     */
    public Video getVideo() {
        if (EmptyCheckUtil.hasText(videoTagId))
            video.videoTagId = videoTagId;
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public int getReferenceID() {
        return referenceID;
    }

    public void setReferenceID(int referenceID) {
        this.referenceID = referenceID;
    }

    public String getBeforeSlideCode() {
        return beforeSlideCode;
    }

    public void setBeforeSlideCode(String beforeSlideCode) {
        this.beforeSlideCode = beforeSlideCode;
    }

    public List<String> getScenaTags() {
        return scenaTags;
    }

    public void setScenaTags(List<String> scenaTags) {
        this.scenaTags = scenaTags;
    }

    public List<String> getCats() {
        return cats;
    }

    public void setCats(List<String> cats) {
        this.cats = cats;
    }

    public float getThumbTime() {
        return thumbTime;
    }

    public void setThumbTime(float thumbTime) {
        this.thumbTime = thumbTime;
    }

    /**
     * A null selfThumb is replaced by true and stored, so after the first read the field is never
     * null unless setSelfThumb(null) is called again.
     */
    public Boolean getSelfThumb() {
        if (selfThumb == null)
            selfThumb = true;
        return selfThumb;
    }

    public void setSelfThumb(Boolean selfThumb) {
        this.selfThumb = selfThumb;
    }

    public PostBar getPostBar() {
        return postBar;
    }

    public void setPostBar(PostBar postBar) {
        this.postBar = postBar;
    }

    /**
     * Creates an empty VideoMakeAsCache on first read and keeps it, so repeated calls share one
     * instance until setVmac replaces it.
     */
    public VideoMakeAsCache getVmac() {
        if (vmac == null) {
            vmac = new VideoMakeAsCache();
        }
        return vmac;
    }

    public void setVmac(VideoMakeAsCache vmac) {
        this.vmac = vmac;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
