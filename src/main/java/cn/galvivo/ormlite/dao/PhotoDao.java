/*
 * Gives Photo rows through one shared instance, with one lookup by statuse_id that returns rows
 * newest first by released_at. On a SQLException the lookup prints it and returns an empty list.
 */
package cn.galvivo.ormlite.dao;

import cn.galvivo.ormlite.model.Photo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 照片相关
 */
public class PhotoDao extends BaseDao<Photo> {

    private static PhotoDao instance;

    private PhotoDao() {
        dao = getDao();
    }

    public static PhotoDao getInstance() {
        if (instance == null) {
            instance = new PhotoDao();
        }
        return instance;
    }

    @Override
    protected Photo getModelInstance() {
        return new Photo();
    }

    @Override
    protected Object getId(Photo obj) {
        return obj.getId();
    }

    public List<Photo> findByStatuseId(Integer materialId) {
        List<Photo> ms = new ArrayList<Photo>();
        try {
            ms = getDao().queryBuilder().orderBy("released_at", false).where().eq("statuse_id", materialId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ms;
    }
}
