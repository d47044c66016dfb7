package cn.galvivo.bean;

import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.view.v4.ListItem;

/**
 * An honour a work won: which list (channel) it made and when.
 */
public class Honour implements BaseBean, ListItem {
    private Integer channelId;
    private String channelType;
    private String kind;
    private String name;
    private String message;
    private String date;
    private String logoPath;
    private String logoETag;
    private String logoUrl;
    private Video video;

    public Integer getChannelId() {
        return channelId;
    }

    public void setChannelId(Integer channelId) {
        this.channelId = channelId;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public String getLogoETag() {
        return logoETag;
    }

    public void setLogoETag(String logoETag) {
        this.logoETag = logoETag;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }
}
