package cn.galvivo.server.bean.film.parent;

import java.io.Serializable;

/**
 * Common part of a template configuration (scene, cover, transition, filter, text): its id, name,
 * renderer version, logo and creation time, plus the config file it is read from.
 */
public class Conf extends ResourceFile implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private Integer version;
    private String logoPath;
    private String logoEtag;
    private String createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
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

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
