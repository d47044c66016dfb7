/*
 * Abstract ORMLite DAO base for models handled without id checks, as AdvertisementVideoDao does.
 * It gets the DatabaseHelper and Dao lazily in the same way as BaseDao, but inserts, updates and
 * deletes whatever model it is given and counts a write as successful only when exactly one row
 * changed.
 */
package cn.galvivo.ormlite.dao;

import cn.galvivo.application.MyApplication;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class BasicDao<Model> {
    private DatabaseHelper helper;
    protected Dao<Model, Integer> dao;

    private DatabaseHelper getHelper() {
        if (helper == null) {
            helper = OpenHelperManager.getHelper(MyApplication.getContext(), DatabaseHelper.class);
        }
        return helper;
    }

    /**
     * Resolved from the runtime class of getModelInstance() on first use; a failed lookup leaves
     * it null so the next call retries.
     */
    protected Dao<Model, Integer> getDao() {
        if (dao == null) {
            try {
                dao = getHelper().getDao((Class<Model>) getModelInstance().getClass());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return dao;
    }

    protected abstract Model getModelInstance();

    /**
     * Uses the dao field without getDao, so it depends on the subclass constructor having set it;
     * an SQLException yields an empty list.
     */
    public List<Model> findAll() {

        List<Model> result = new ArrayList<Model>();

        try {
            result = dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean create(Model model) {

        boolean result;

        try {
            result = getDao().create(model) == 1;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

        return result;
    }

    public boolean delete(Model model) {

        boolean result;

        try {
            result = getDao().delete(model) == 1;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

        return result;

    }

    /**
     * Unlike BaseDao.update, zero changed rows counts as failure here.
     */
    public boolean update(Model model) {

        boolean result;

        try {
            result = getDao().update(model) == 1;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

        return result;
    }

    /**
     * Returns null both when no row has this id and when the query throws.
     */
    public Model queryForId(int id) {
        try {
            return getDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
}
