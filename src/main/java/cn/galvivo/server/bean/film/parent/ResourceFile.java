package cn.galvivo.server.bean.film.parent;

import java.io.Serializable;

/**
 * A file of a template or resource: its path relative to the storage root (and the CDN), its size,
 * the etag (md5) the downloaders compare against the local copy, and whether the server keeps it
 * gzipped.
 */
public class ResourceFile implements Serializable {
    private static final long serialVersionUID = 1L;

    private String path;
    private Integer size;
    private String etag;
    private boolean gzip;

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
     * The server keeps this file gzipped: it is fetched as path + ".gz" and unpacked to path.
     */
    public boolean isGzipFile() {
        return gzip;
    }
}
