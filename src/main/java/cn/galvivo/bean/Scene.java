/*
 * Plain holder for one scene: a name and code, a duration, a renderer number, tags, and etag and
 * path pairs for a logo, a config and two mp4 variants suffixed bd and hd. Each accessor reads or
 * writes a single field with no checks or conversion.
 */
package cn.galvivo.bean;

import java.util.List;

public class Scene {
    /**
     * id has no getter or setter in this class, and neither do udid and created_at below.
     */
    private int id;
    private float duration;
    private String name;
    private String code;
    /**
     * Each asset has separate etag and path accessors, and nothing here keeps the two in step.
     */
    private String logo_etag;
    private String logo_path;
    private String mp4_etag_bd;
    private String mp4_path_bd;
    private String mp4_etag_hd;
    private String mp4_path_hd;
    private int renderer;
    private String config_etag;
    private String config_path;
    private String udid;
    private String created_at;
    /**
     * The list is stored and returned as the same reference, so changes made through getTags show
     * up in the scene.
     */
    private List<String> tags;

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLogo_etag() {
        return logo_etag;
    }

    public void setLogo_etag(String logo_etag) {
        this.logo_etag = logo_etag;
    }

    public String getLogo_path() {
        return logo_path;
    }

    public void setLogo_path(String logo_path) {
        this.logo_path = logo_path;
    }

    public String getMp4_etag_bd() {
        return mp4_etag_bd;
    }

    public void setMp4_etag_bd(String mp4_etag_bd) {
        this.mp4_etag_bd = mp4_etag_bd;
    }

    public String getMp4_path_bd() {
        return mp4_path_bd;
    }

    public void setMp4_path_bd(String mp4_path_bd) {
        this.mp4_path_bd = mp4_path_bd;
    }


    public String getMp4_etag_hd() {
        return mp4_etag_hd;
    }

    public void setMp4_etag_hd(String mp4_etag_hd) {
        this.mp4_etag_hd = mp4_etag_hd;
    }

    public String getMp4_path_hd() {
        return mp4_path_hd;
    }

    public void setMp4_path_hd(String mp4_path_hd) {
        this.mp4_path_hd = mp4_path_hd;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public int getRenderer() {
        return renderer;
    }

    public void setRenderer(int renderer) {
        this.renderer = renderer;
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
}
