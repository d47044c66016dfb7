/*
 * Looks up and changes User rows through one shared instance, mostly by id_in_server, who_id,
 * user_type, atk or open_id. The two find methods return null when a SQLException occurs, while
 * getUserList returns an empty list. The counter methods add to fav_count and followings_count in
 * SQL without loading the row. getLoginUser links ServerApi's current user id to the stored row.
 */
package cn.galvivo.ormlite.dao;

import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.util.EmptyCheckUtil;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserDao extends BaseDao<User> {
    private static UserDao instance;

    private UserDao() {
        dao = getDao();
    }

    public static UserDao getInstance() {
        if (instance == null) {
            instance = new UserDao();
        }
        return instance;
    }

    @Override
    protected User getModelInstance() {
        return new User();
    }

    @Override
    protected Object getId(User obj){
        return obj.getId();
    }

    public List<User> find(String key, Object value) {
        // Starts as null, so a caught SQLException makes this method return null rather than an
        // empty list.
        List<User> ms = null;
        try {
            ms = dao.queryBuilder().where().eq(key, value).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ms;
    }

    public List<User> find(Integer whoId) {
        List<User> ms = null;
        try {
            ms = dao.queryBuilder().where().eq("who_id", whoId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ms;
    }

    /**
     * userType is not used; the match is on atk alone, and the first row is returned.
     */
    public User findByUserATK(String ATK, int userType) {
        List<User> ms = null;
        try {
            ms = dao.queryBuilder().where().eq("atk", ATK).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (EmptyCheckUtil.hasCollectionItems(ms)) {
            return ms.get(0);
        }
        return null;
    }

    public User findByUserId(Integer idInServer) {
        List<User> ms = find("id_in_server", idInServer);
        if (EmptyCheckUtil.hasCollectionItems(ms)) {
            return ms.get(0);
        }
        return null;
    }

    /**
     * Tries the atk column first and falls back to open_id only when no atk row matches.
     */
    public User findByOpenIdOrAtk(String oid) {
        List<User> ms = find("atk", oid);
        if (EmptyCheckUtil.hasCollectionItems(ms)) {
            return ms.get(0);
        }

        ms = find("open_id", oid);
        if (EmptyCheckUtil.hasCollectionItems(ms)) {
            return ms.get(0);
        }
        return null;
    }

    /**
     * Deletes by id_in_server, not by the local primary key, and returns true even when no row
     * matched.
     */
    public boolean delete(Integer id){
        try {
            DeleteBuilder<User, Integer> db = dao.deleteBuilder();
            db.where().eq("id_in_server", id);
            db.delete();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<User> getUserList(int userType, Integer whoId) {
        List<User> ms = new ArrayList<User>();
        try {
            ms = getDao().queryBuilder().where()
              .eq("user_type", userType).and()
              .eq("who_id", whoId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ms;
    }

    /**
     * Deletes only rows that match all three: user_type, who_id and id_in_server.
     */
    public boolean deleteById(Integer idInServer, int userType, Integer whoId) {
        try {
            DeleteBuilder<User, Integer> db = dao.deleteBuilder();
            db.where().eq("user_type", userType).and()
              .eq("who_id", whoId).and()
              .eq("id_in_server", idInServer);
            debug("----------------------------db clear: " + db.delete());
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds count to fav_count inside SQL. For example, count 3 gives the expression fav_count+3,
     * and count -1 gives fav_count+-1. whoId is matched against id_in_server, not who_id. It
     * returns true even when no row was updated.
     */
    public boolean incraseFav(int count, int userType, Integer whoId) {
        try {
            UpdateBuilder<User, Integer> db = dao.updateBuilder();
            db.updateColumnExpression("fav_count", "fav_count+" + count)
              .where().eq("user_type", userType).and().eq("id_in_server", whoId);
            debug("----------------------------db update: " + db.update());
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Works like incraseFav but on followings_count.
     */
    public boolean incraseFollowing(int count, int userType, Integer whoId) {
        try {
            UpdateBuilder<User, Integer> db = dao.updateBuilder();
            db.updateColumnExpression("followings_count", "followings_count+" + count)
              .where().eq("user_type", userType).and().eq("id_in_server", whoId);
            debug("----------------------------db update: " + db.update());
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    // ----------------------------------相关对象库业务--------------------------------------
    public User getLoginUser(){
        // A null current user id means no lookup is done.
        Integer idInServer = ServerApi.getCurrentUserId();
        if(idInServer == null)
            return null;

        return findByUserId(idInServer);
    }
}
