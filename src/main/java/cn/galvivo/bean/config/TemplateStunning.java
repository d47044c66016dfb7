/*
 * Template config variant that adds head, music, gcVideoType and two video list settings to
 * TemplateBase. Every field it declares is transient, so Java serialization stores only what
 * TemplateBase holds, and these fields come back null after deserialization.
 */
package cn.galvivo.bean.config;

import java.util.List;

/**
 * 模板配置文件
 *
 */
public class TemplateStunning extends TemplateBase {

    /**
     * Static and non-final, so one value is shared by all instances; it differs from the 320 in
     * TemplateColorful.
     */
    public static int positionNumberBase = 480;

    private static final long serialVersionUID = 7495448964454297260L;

    private transient HeadConfig head;
    private transient MusicConfig music;
    private transient String gcVideoType;
    private transient List<VideoConfig> gcVideos;
    private transient List<VideoConfig> videos;

    public HeadConfig getHead() {
        return head;
    }

    public void setHead(HeadConfig head) {
        this.head = head;
    }

    public MusicConfig getMusic() {
        return music;
    }

    public void setMusic(MusicConfig music) {
        this.music = music;
    }

    public String getGcVideoType() {
        return gcVideoType;
    }

    public void setGcVideoType(String gcVideoType) {
        this.gcVideoType = gcVideoType;
    }

    public List<VideoConfig> getGcVideos() {
        return gcVideos;
    }

    public void setGcVideos(List<VideoConfig> gcVideos) {
        this.gcVideos = gcVideos;
    }

    public List<VideoConfig> getVideos() {
        return videos;
    }

    public void setVideos(List<VideoConfig> videos) {
        this.videos = videos;
    }
}
