package cn.galvivo.ormlite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A local or recorded audio the user used, one row per path (MusicLocalDao).
 */
@DatabaseTable(tableName = "music_local")
public class MusicLocal {

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "cat_id")
    private String catId;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "singer")
    private String singer;

    @DatabaseField(columnName = "path", index = true)
    private String path;

    @DatabaseField(columnName = "etag")
    private String etag;

    @DatabaseField(columnName = "length")
    private Integer length;

    @DatabaseField(columnName = "size")
    private Integer size;

    @DatabaseField(columnName = "type")
    private Integer type;

    public Integer getId() {
        return id;
    }

    public String getCatId() {
        return catId;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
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

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
