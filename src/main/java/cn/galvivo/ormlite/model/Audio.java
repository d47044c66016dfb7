/*
 * Carries one audio track's metadata (identity, name, artist, duration, file and logo locations
 * with their etags, size and sequence) plus two local flags. It carries no ORMLite annotations and
 * is written and read with Java serialization.
 */
package cn.galvivo.ormlite.model;

import java.io.Serializable;

public class Audio implements Serializable {

    /**
     * Fixed version number for Java serialization; changing it makes previously serialized Audio
     * objects fail to read back.
     */
    private static final long serialVersionUID = 3372028730495679871L;

    private Integer id;
    private String code;
    private String name;
    private Integer duration;
    private String artist;
    private String m4aEtag;
    private String m4aPath;
    private String logoPath;
    private String logoEtag;
    private Integer m4aSize;
    private String seq;

    /**
     * Both flags start false, but a null can still arrive through a setter or from serialized
     * data, which the getters below repair.
     */
    private Boolean digested = false;
    private Boolean faved = false;

    /**
     * Turns a null faved into false and stores it, so callers can unbox the result without a null
     * check and later reads see the same value.
     */
    public Boolean getFaved() {
        if (null == faved) {
            faved = false;
        }
        return faved;
    }

    public void setFaved(Boolean faved) {
        this.faved = faved;
    }

    /**
     * Same null-to-false repair as getFaved, applied to digested.
     */
    public Boolean getDigested() {
        if (null == digested) {
            digested = false;
        }
        return digested;
    }

    public void setDigested(Boolean digested) {
        this.digested = digested;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getM4aEtag() {
        return m4aEtag;
    }

    public void setM4aEtag(String m4aEtag) {
        this.m4aEtag = m4aEtag;
    }

    public String getM4aPath() {
        return m4aPath;
    }

    public void setM4aPath(String m4aPath) {
        this.m4aPath = m4aPath;
    }

    public Integer getM4aSize() {
        return m4aSize;
    }

    public void setM4aSize(Integer m4aSize) {
        this.m4aSize = m4aSize;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public String getLogoEtag() {
        return logoEtag;
    }

    public void setLogoEtag(String logoEtag) {
        this.logoEtag = logoEtag;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }
}
