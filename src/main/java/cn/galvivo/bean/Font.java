package cn.galvivo.bean;

/**
 * A font the server offers: its file (path, etag, size) and its preview image.
 */
public class Font implements BaseBean {
    private Integer id;
    private String name;
    private String path;
    private String etag;
    private String logoPath;
    private String logoEtag;
    private Integer size;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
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

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }
}
