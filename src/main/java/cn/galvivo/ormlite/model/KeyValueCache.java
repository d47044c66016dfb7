package cn.galvivo.ormlite.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One cached string value under a key, with the time it was stored (KeyValueDao never checks its age).
 */
@DatabaseTable(tableName = "key_value_cache")
public class KeyValueCache {

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "key", index = true)
    private String key;

    @DatabaseField(columnName = "value")
    private String value;

    @DatabaseField(columnName = "cached_at")
    private Date cachedAt;

    public Integer getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getCachedAt() {
        return cachedAt;
    }

    public void setCachedAt(Date cachedAt) {
        this.cachedAt = cachedAt;
    }
}
