/*
 * Reads and writes Material rows through one shared instance, and nearly every query filters on
 * the material_type column, so rows of several types sit in the same table. When nothing matches,
 * or when a SQLException is caught and printed, lookups return an empty list or null. Rows of type
 * 7 are the ones addFav writes and deleteFav removes. The library and history methods at the end
 * take rows from find and filter them in memory.
 */
package cn.galvivo.ormlite.dao;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MaterialDao extends BaseDao<Material> {
    /**
     * Created on the first getInstance call and reused for all later calls.
     */
    private static MaterialDao instance;

    private MaterialDao() {
        // Stores the ORMLite Dao in the inherited dao field, which clearAndSave uses directly.
        dao = getDao();
    }

    public static MaterialDao getInstance() {
        if (instance == null) {
            instance = new MaterialDao();
        }
        return instance;
    }

    /**
     * Deletes every row whose material_type equals materialType, then inserts each given material.
     * Rows of other types are left alone. On the first SQLException it returns false and does not
     * create the remaining materials.
     */
    public boolean clearAndSave(List<Material> materials, Integer materialType) {
        try {
            DeleteBuilder<Material, Integer> db = dao.deleteBuilder();
            db.where().eq("material_type", materialType);
            debug("----------------------------db clear: " + db.delete());

            for (Material m : materials) {
                dao.create(m);
                debug("----------------------------db create: " + m.getName());
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected Material getModelInstance() {
        return new Material();
    }

    @Override
    protected Object getId(Material obj){
        return obj.getId();
    }

    public List<Material> find(int materialType) {
        List<Material> ms = new ArrayList<Material>();
        try {
            // If the query fails, the empty list made above is returned, so callers never get
            // null.
            ms = getDao().queryBuilder().where().eq("material_type", materialType).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ms;
    }

    /**
     * field names the column to sort by; the order is ascending when ascending is true.
     */
    public List<Material> find(int materialType, String field, boolean ascending) {
        List<Material> ms = new ArrayList<Material>();
        try {
            // field goes straight to orderBy as a column name, so it must name a real column of
            // the material table.
            ms = getDao().queryBuilder().orderBy(field, ascending).where().eq("material_type", materialType).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ms;
    }

    public Material findById(int materialType, int id) {
        try {
            // Matches the server-side id (id_in_server), not the local primary key. Only the first
            // matching row is returned.
            List<Material> ms = getDao().queryBuilder().where().eq("material_type", materialType).and().eq("id_in_server", id).query();
            if (EmptyCheckUtil.hasCollectionItems(ms)) {
                return ms.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Material findByCode(int materialType, String materialCode) {
        try {
            List<Material> ms = getDao().queryBuilder().where().eq("material_type", materialType).and().eq("material_code", materialCode).query();
            if (EmptyCheckUtil.hasCollectionItems(ms)) {
                return ms.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Material> findByVideoId(int materialType, Integer id) {
        List<Material> ms = new ArrayList<Material>();
        try {
            ms = getDao().queryBuilder().where().eq("material_type", materialType).and().eq("fk_video_id_in_server", id).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ms;
    }

    /**
     * Finds a row by type and material_code rather than by id. If none exists, it inserts and
     * succeeds only when create reports exactly one row.
     */
    @Override
    public boolean createOrUpdate(Material material) {
        try {
            List<Material> existing = getDao().queryBuilder().where().
              eq("material_type", material.getMaterialType()).and().
              eq("material_code", material.getMaterialCode()).query();

            if (EmptyCheckUtil.isEmptyCollection(existing)) {
                if(getDao().create(material) == 1)
                    return true;
            } else {
                // Copies the existing row's local id onto the caller's object so update targets
                // that row. For example, an existing row with id 12 makes material.getId() return
                // 12 afterwards. An update that touches 0 or 1 rows counts as success.
                material.setId(existing.get(0).getId());
                int updatedRows = getDao().update(material);
                if(updatedRows == 0 || updatedRows == 1)
                    return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public List<Material> findByStatuseId(Integer material_id, Integer materialType) {
        List<Material> ms = new ArrayList<Material>();
        try {
            // Newest first by released_at.
            ms = getDao().queryBuilder().orderBy("released_at", false).where()
              .eq("statuse_id", material_id).and()
              .eq("material_type", materialType).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ms;
    }

    public List<Material> findByEventId(Integer event_id, Integer materialType) {
        List<Material> ms = new ArrayList<Material>();
        try {
            // Newest first by created_at.
            ms = getDao().queryBuilder().orderBy("created_at", false).where()
              .eq("event_id", event_id).and()
              .eq("material_type", materialType).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ms;
    }

    /**
     * Same as the two-argument clearAndSave, but it deletes only rows that match both type and
     * eventId. Other events of the same type keep their rows.
     */
    public boolean clearAndSave(List<Material> materials, Integer type, Integer eventId) {
        try {
            DeleteBuilder<Material, Integer> db = dao.deleteBuilder();
            db.where().eq("material_type", type)
              .and().eq("event_id", eventId);
            debug("----------------------------db clear: " + db.delete());

            for (Material m : materials) {
                int result = dao.create(m);
                debug("----------------------------db create: " + result);
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @return true if a material with this server id and type exists
     */
    public boolean exist(int idInServer, int materialType) {
        try {
            // Any number of matching rows (one or more) gives true. A caught SQLException gives
            // false.
            List<Material> ms = getDao().queryBuilder().where().eq("id_in_server", Integer.valueOf(idInServer)).
              and().eq("material_type", Integer.valueOf(materialType)).query();
            if (EmptyCheckUtil.hasCollectionItems(ms)) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Does nothing if a type-7 row with the same idInServer already exists.
     */
    public void addFav(Material material) {
        if (!exist(material.getIdInServer(), 7)) {
            // Clearing the id and forcing type 7 change the caller's object, so the insert makes a
            // new type-7 row instead of reusing the source row's key.
            material.setId(null);
            material.setMaterialType(7);
            create(material);
        }
    }

    public void deleteFav(Material material) {
        DeleteBuilder<Material, Integer> db = getDao().deleteBuilder();
        try {
            // Removes every type-7 row with this idInServer, not just one.
            db.where().eq("id_in_server", material.getIdInServer()).and().eq("material_type", 7);
            db.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only material_code is selected, so the other fields of the returned objects are not filled
     * from the row. Rows of either type are included.
     */
    public List<Material> findDistinct(int type, int otherType) {
        List<Material> result = new ArrayList<Material>();
        try {
            // or() joins the two type checks, so a row of either type counts. distinct() keeps one
            // result per material_code.
            result = getDao().queryBuilder().distinct().selectColumns("material_code").
              where().eq("material_type", type).or().
              eq("material_type", otherType).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }
    //----------------------------------------相关业务-----------------------------------------------//

    public List<Material> getMaterialLib(){
        List<Material> ms = new ArrayList<Material>();
        List<Material> favs= getInstance().find(7);
        List<Material> universal = getInstance().find(5);
        Set<String> set = new HashSet<String>();
        for(Material m: favs){
            // A skipped cut-by-myself row never adds its code to the set, so a type-5 row with
            // that code can still be added later.
            if(m.getCutByMyself())
                continue;

            // Type-7 rows are not checked against the set, so duplicate codes among them all stay.
            // Only the type-5 pass drops repeats.
            set.add(m.getMaterialCode());
            ms.add(m);
        }

        for(Material m: universal) {
            // Example: type-7 codes A (cut by myself) and B, and type-5 codes A, B and C, give B
            // (type 7), then A and C (type 5).
            if (set.contains(m.getMaterialCode()))
                continue;

            set.add(m.getMaterialCode());
            ms.add(m);
        }
        return ms;
    }

    /**
     * Keeps type-7 rows in find order when the file at either their mp4_path or their hd_mp4_path,
     * joined to AppConfig.rootDir, is a valid file.
     */
    public ArrayList<Material> getMaterialHistory(){
        ArrayList<Material> mats = new ArrayList<Material>();
        List<Material> favs= getInstance().find(7);

        for(int i =0, size = favs.size(); i<size; i++){
            Material mater = favs.get(i);
            if((CollectionUtil.isNotEmpty(mater.mp4_path) && FileUtil.isValidFile(AppConfig.rootDir + mater.mp4_path))
              || (CollectionUtil.isNotEmpty(mater.hd_mp4_path) && FileUtil.isValidFile(AppConfig.rootDir + mater.hd_mp4_path)))
                // 部分文件不存在的化，历史记录列表中要剔除
                mats.add(mater);
        }
        return mats;
    }
}
