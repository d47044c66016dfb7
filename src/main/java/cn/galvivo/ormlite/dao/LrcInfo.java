package cn.galvivo.ormlite.dao;

import java.util.HashMap;
import java.util.Map;

/**
 * A parsed lyric file: the [ti], [ar], [al] and [by] tags, and each line's text keyed by its time
 * in milliseconds.
 */
public class LrcInfo {

    private String title;
    private String artist;
    private String album;
    private String bySomeBody;
    private Map<Long, String> infos = new HashMap<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getBySomeBody() {
        return bySomeBody;
    }

    public void setBySomeBody(String bySomeBody) {
        this.bySomeBody = bySomeBody;
    }

    public Map<Long, String> getInfos() {
        return infos;
    }

    public void setInfos(Map<Long, String> infos) {
        this.infos = infos;
    }
}
