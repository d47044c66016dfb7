/*
 * Maps rows of the advertisement_video table with ORMLite, adding to the inherited Advertisement
 * fields an mp4 path, its etag and a flag for whether the file is stored locally, each exposed
 * through a plain getter and setter.
 */
package cn.galvivo.ormlite.model;

import cn.galvivo.bean.Advertisement;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "advertisement_video")
public class AdvertisementVideo extends Advertisement {

    @DatabaseField(columnName = "mp4_path")
    private String mp4Path;

    @DatabaseField(columnName = "mp4_etag")
    private String mp4Etag;

    /**
     * 表示当前视频文件是否已下载到本地
     */
    @DatabaseField(columnName = "downloaded")
    private Boolean downloaded = false;

    /**
     * ORMLite creates objects for rows through this no-argument constructor, so it must remain.
     */
    public AdvertisementVideo() {
        super();
    }

    public String getMp4Path() {
        return mp4Path;
    }

    public void setMp4Path(String mp4Path) {
        this.mp4Path = mp4Path;
    }

    public String getMp4Etag() {
        return mp4Etag;
    }

    public void setMp4Etag(String mp4Etag) {
        this.mp4Etag = mp4Etag;
    }

    public Boolean getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(Boolean downloaded) {
        this.downloaded = downloaded;
    }
}
