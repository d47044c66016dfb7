package cn.galvivo.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * A photo, video or audio file on the device: its media-store id (-1 when unknown), path, name,
 * folder (bucket) and time.
 */
public class LocalMediaInfo implements Serializable {
    private long id = -1;
    private String path;
    private String name;
    private String bucket;
    private Date createTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * The same file is the same media, wherever it was found.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return path != null && path.equals(((LocalMediaInfo) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
