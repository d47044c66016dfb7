/*
 * Abstract ORMLite DAO base for the singleton DAOs. Subclasses supply a fresh model object, whose
 * class selects the ORMLite Dao through a lazily obtained DatabaseHelper, and a getter for the
 * model's id, which decides between insert and update. Writes log and swallow SQLException and
 * report success as a boolean or a count.
 */
package cn.galvivo.ormlite.dao;

import cn.galvivo.application.MyApplication;
import cn.galvivo.util.DebugLog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseDao<Model> {
    /**
     * Fetched once from OpenHelperManager with the application context and kept for the life of
     * this DAO.
     */
    private DatabaseHelper helper;
    protected Dao<Model, Integer> dao;

    private DatabaseHelper getHelper() {
        if (helper == null) {
            helper = OpenHelperManager.getHelper(MyApplication.getContext(), DatabaseHelper.class);
        }
        return helper;
    }

    /**
     * Created on first call from the runtime class of getModelInstance(), so that method must
     * return an instance of the exact mapped class. If the lookup throws, the field stays null and
     * the next call tries again.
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

    protected abstract Object getId(Model model);

    public Model queryForId(int id) {
        try {
            return getDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inserts only models whose id is null; a model with an id is taken as already stored and
     * gives false without touching the database.
     */
    public boolean create(Model model) {
        if (model == null) return false;

        Object id = getId(model);
        if (id == null) {
            try {
                return getDao().create(model) == 1;
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
        } else return false;
    }

    /**
     * 返回成功存入数据库的数量
     */

    public int create(List<Model> models) {
        // Each model goes through create(Model), so items with an id are skipped and not counted;
        // e.g. three new models and one with an id give 3.
        int count = 0;
        for (Model model : models) {
            if (create(model)) count++;
        }
        return count;
    }

    /**
     * Returns false without any query when the id is null.
     */
    public boolean update(Model model) {
        Object id = getId(model);

        if (id != null) try {
            int result = getDao().update(model);
            // 返回 0 或 1 均视为更新成功
            return result == 0 || result == 1;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Chooses insert or update only from whether getId returns null; DraftDao fills in the id
     * beforehand to steer this choice.
     */
    public boolean createOrUpdate(Model model) {
        Object id = getId(model);
        try {
            if (id == null) {
                return getDao().create(model) == 1;       // id 为空则添加
            } else {
                int result = getDao().update(model);      // 否则 更新
                return result == 0 || result == 1;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Success means exactly one row removed; a model with no matching row gives false.
     */
    public boolean delete(Model model) {
        try {
            return getDao().delete(model) == 1;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 返回成功删除的数量
     */
    public int delete(List<Model> models) {
        // Counts models whose single delete succeeded, e.g. 2 of 3 when one row was already gone.
        int count = 0;
        for (Model model : models) {
            count += delete(model) ? 1 : 0;
        }
        return count;
    }

    /**
     * Reads the dao field directly instead of calling getDao, so the subclass constructor must
     * have assigned it; findByOrder relies on the same. An SQLException gives an empty list.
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

    /**
     * order is a column name; isAsc false sorts it descending.
     */
    public List<Model> findByOrder(String order, boolean isAsc) {
        List<Model> list = new ArrayList<>();
        try {
            list = dao.queryBuilder().orderBy(order, isAsc).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    protected void debug(String s) {
        DebugLog.print(s);
    }
}
