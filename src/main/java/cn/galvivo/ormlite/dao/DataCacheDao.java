/*
 * Singleton DAO for a timestamped string key-value cache. save inserts or refreshes the entry for
 * a key, findByKey returns its value only while it is younger than a caller-given age, and clear
 * deletes the cache except entries whose key begins with studio. Reads go through the private
 * find, which takes the first row with the key.
 */
package cn.galvivo.ormlite.dao;

import cn.galvivo.ormlite.model.DataCache;
import cn.galvivo.util.EmptyCheckUtil;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DataCacheDao extends BaseDao<DataCache> {
    private static DataCacheDao instance;

    private DataCacheDao() {
        dao = getDao();
    }

    public static DataCacheDao getInstance() {

        if (instance == null) {
            instance = new DataCacheDao();
        }

        return instance;
    }

    @Override
    protected DataCache getModelInstance() {
        return new DataCache();
    }

    @Override
    protected Object getId(DataCache object) {
        return object.getId();
    }

    /**
     * Returns the first row with this key, or null when there is none or the query fails.
     */
    private DataCache find(String key) {

        try {
            List<DataCache> results = getDao().queryBuilder().where().eq("key", key).query();

            if (EmptyCheckUtil.hasCollectionItems(results)) {
                return results.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * maxAge 单位: 毫秒
     */
    public String findByKey(String key, long maxAge) {

        // Age is now minus cachedAt; e.g. an entry cached 600000 ms ago gives null with maxAge
        // 300000 and its value with maxAge 900000. An entry with no cachedAt never expires.
        DataCache result = find(key);
        if (result != null) {
            Date cachedAt = result.getCachedAt();
            if (cachedAt != null && System.currentTimeMillis() - cachedAt.getTime() > maxAge) {
                return null;
            }

            return result.getValue();
        } else return null;
    }

    public void save(String key, String value) {
        // Returns without saving unless EmptyCheckUtil.hasText accepts both key and value.
        if (!EmptyCheckUtil.hasText(key) || !EmptyCheckUtil.hasText(value)) return;

        DataCache old = find(key);

        // An existing key is updated in place with a fresh timestamp instead of getting a second
        // row.
        if (old != null) {
            old.setValue(value);
            old.setCachedAt(new Date());
            update(old);
        } else {
            DataCache newCache = new DataCache();
            newCache.setKey(key);
            newCache.setValue(value);
            newCache.setCachedAt(new Date());
            create(newCache);
        }
    }

    public void clear() {
        try {
            List<DataCache> all = getDao().queryForAll();

            // Entries with a studio key prefix are removed from the loaded list, not from the
            // table, so the delete that follows leaves them in place; rows with a null key are
            // deleted.
            Iterator<DataCache> iterator = all.iterator();
            while (iterator.hasNext()) {
                DataCache next = iterator.next();
                if (next.getKey() != null && next.getKey().startsWith("studio")) {
                    iterator.remove();
                }
            }

            getDao().delete(all);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
