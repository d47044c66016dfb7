package cn.galvivo.server.bean.film.parent;

import java.io.Serializable;

/**
 * A file of a template or resource: its path relative to the storage root (and the CDN), its size
 * and the etag (md5) the downloaders compare against the local copy.
 */
public class ResourceFile implements Serializable {
    private static final long serialVersionUID = 1L;

    private String path;
    private Integer size;
    private String etag;

    public ResourceFile() {
    }

    public ResourceFile(String path, Integer size, String etag) {
        this.path = path;
        this.size = size;
        this.etag = etag;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    /**
     * Files stored gzipped on the server carry the ".gz" suffix; they are unpacked after download.
     */
    public boolean isGzipFile() {
        return path != null && path.endsWith(".gz");
    }
}
