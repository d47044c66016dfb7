/*
 * Tracks one custom-template task: the template id, a cloud code, a status, a display name and
 * logo, and three files (a text video, a mask video and a config), each described by an etag, a
 * local path and a remote URL. The class is Parcelable, so a task can be written to a Parcel and
 * rebuilt from it. writeToParcel and the protected Parcel constructor must list the fourteen
 * strings in the same order.
 */
package cn.galvivo.modules.short_film.bean;

import android.os.Parcel;
import android.os.Parcelable;

import cn.galvivo.bean.BaseBean;

public class CustomTaskInfo implements Parcelable, BaseBean {

    private String template_id;//模板id
    /**
     * Fields come in etag, path, url triples, one triple per file, in the order text video, mask
     * video, config; the parcel code follows the same order.
     */
    private String text_video_etag;//文件内容对应的etag
    private String text_video_path;//本地路径
    private String text_video_url;//文件链接地址
    private String mask_video_etag;//文件内容对应的etag
    private String mask_video_path;//文件本地路径
    private String mask_video_url;//文件链接地址
    private String config_etag;//配置文件内容对应的etag
    private String config_path;//本地路径
    private String config_url;//文件链接地址
    /**
     * cloud_code and status have no fixed set of values here; the parcel code passes both through
     * as plain strings.
     */
    private String cloud_code;
    private String status;
    private String name;
    private String logo_url;

    public String getTemplate_id() {
        return template_id;
    }

    public void setTemplate_id(String template_id) {
        this.template_id = template_id;
    }

    public String getText_video_etag() {
        return text_video_etag;
    }

    public void setText_video_etag(String text_video_etag) {
        this.text_video_etag = text_video_etag;
    }

    public String getText_video_path() {
        return text_video_path;
    }

    public void setText_video_path(String text_video_path) {
        this.text_video_path = text_video_path;
    }

    public String getText_video_url() {
        return text_video_url;
    }

    public void setText_video_url(String text_video_url) {
        this.text_video_url = text_video_url;
    }

    public String getMask_video_etag() {
        return mask_video_etag;
    }

    public void setMask_video_etag(String mask_video_etag) {
        this.mask_video_etag = mask_video_etag;
    }

    public String getMask_video_path() {
        return mask_video_path;
    }

    public void setMask_video_path(String mask_video_path) {
        this.mask_video_path = mask_video_path;
    }

    public String getMask_video_url() {
        return mask_video_url;
    }

    public void setMask_video_url(String mask_video_url) {
        this.mask_video_url = mask_video_url;
    }

    public String getConfig_etag() {
        return config_etag;
    }

    public void setConfig_etag(String config_etag) {
        this.config_etag = config_etag;
    }

    public String getConfig_path() {
        return config_path;
    }

    public void setConfig_path(String config_path) {
        this.config_path = config_path;
    }

    public String getConfig_url() {
        return config_url;
    }

    public void setConfig_url(String config_url) {
        this.config_url = config_url;
    }

    public String getCloud_code() {
        return cloud_code;
    }

    public void setCloud_code(String cloud_code) {
        this.cloud_code = cloud_code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Rebuilds a task through the protected Parcel constructor; newArray only allocates an empty
     * array of the given size.
     */
    public static final Creator<CustomTaskInfo> CREATOR = new Creator<CustomTaskInfo>() {
        @Override
        public CustomTaskInfo createFromParcel(Parcel in) {
            return new CustomTaskInfo(in);
        }

        @Override
        public CustomTaskInfo[] newArray(int size) {
            return new CustomTaskInfo[size];
        }
    };

    /**
     * The no-argument constructor leaves every field null until a setter fills it.
     */
    public CustomTaskInfo() {
    }

    /**
     * name and logo_url are accessed here, after the constructors, but are parcelled last, after
     * status.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo_url() {
        return logo_url;
    }

    public void setLogo_url(String logo_url) {
        this.logo_url = logo_url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes all fourteen strings in declaration order, template_id first and logo_url last;
        // no marker or count precedes them, so the reader depends on this exact sequence.
        dest.writeString(this.template_id);
        dest.writeString(this.text_video_etag);
        dest.writeString(this.text_video_path);
        dest.writeString(this.text_video_url);
        dest.writeString(this.mask_video_etag);
        dest.writeString(this.mask_video_path);
        dest.writeString(this.mask_video_url);
        dest.writeString(this.config_etag);
        dest.writeString(this.config_path);
        dest.writeString(this.config_url);
        dest.writeString(this.cloud_code);
        dest.writeString(this.status);
        dest.writeString(this.name);
        dest.writeString(this.logo_url);
    }

    protected CustomTaskInfo(Parcel in) {
        // Mirrors writeToParcel string for string. For example, an extra string written before
        // status would be read back as status, and status would then land in name.
        this.template_id = in.readString();
        this.text_video_etag = in.readString();
        this.text_video_path = in.readString();
        this.text_video_url = in.readString();
        this.mask_video_etag = in.readString();
        this.mask_video_path = in.readString();
        this.mask_video_url = in.readString();
        this.config_etag = in.readString();
        this.config_path = in.readString();
        this.config_url = in.readString();
        this.cloud_code = in.readString();
        this.status = in.readString();
        this.name = in.readString();
        this.logo_url = in.readString();
    }
}
