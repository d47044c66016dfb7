/*
 * Singleton DAO for a string key-value store with no expiry: save inserts or updates the row for a
 * key with a fresh timestamp, and findByKey returns the stored value or null. Lookups take the
 * first row with the key.
 */
package cn.galvivo.ormlite.dao;

import cn.galvivo.ormlite.model.KeyValueCache;
import cn.galvivo.util.EmptyCheckUtil;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class KeyValueDao extends BaseDao<KeyValueCache> {
    private static KeyValueDao instance;

    private KeyValueDao() {
        dao = getDao();
    }

    public static KeyValueDao getInstance() {

        if (instance == null) {
            instance = new KeyValueDao();
        }

        return instance;
    }

    @Override
    protected KeyValueCache getModelInstance() {
        return new KeyValueCache();
    }

    @Override
    protected Object getId(KeyValueCache object) {
        return object.getId();
    }

    /**
     * Returns null when no row has the key or the query throws.
     */
    private KeyValueCache find(String key) {

        try {
            List<KeyValueCache> results = getDao().queryBuilder().where().eq("key", key).query();

            if (EmptyCheckUtil.hasCollectionItems(results)) {
                return results.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String findByKey(String key) {

        KeyValueCache result = find(key);
        return result != null ? result.getValue() : null;
    }

    public void save(String key, String value) {
        // Skips the write unless EmptyCheckUtil.hasText accepts both key and value, so a key's
        // value cannot be cleared through save.
        if (!EmptyCheckUtil.hasText(key) || !EmptyCheckUtil.hasText(value)) return;

        KeyValueCache old = find(key);

        // Reusing the existing row keeps one entry per key; only value and cachedAt change.
        if (old != null) {
            old.setValue(value);
            old.setCachedAt(new Date());
            update(old);
        } else {
            KeyValueCache newCache = new KeyValueCache();
            newCache.setKey(key);
            newCache.setValue(value);
            newCache.setCachedAt(new Date());
            create(newCache);
        }
    }
}
