/*
 * Keeps PostBar rows grouped by channel_code through one shared instance. A channel can be
 * replaced as a whole, read in full or read with a row cap.
 */
package cn.galvivo.ormlite.dao;

import cn.galvivo.ormlite.model.PostBar;

import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PostBarDao extends BaseDao<PostBar> {
    private static PostBarDao instance;

    private PostBarDao() {
        dao = getDao();
    }

    public static PostBarDao getInstance() {
        if (instance == null) {
            instance = new PostBarDao();
        }
        return instance;
    }

    @Override
    protected PostBar getModelInstance() {
        return new PostBar();
    }

    @Override
    protected Object getId(PostBar obj){
        return obj.getId();
    }

    /**
     * Deletes every row of that channel, then hands the whole list to the inherited create. Errors
     * are printed and not returned, so callers cannot tell if the save failed.
     */
    public void clearAndSave(List<PostBar> materials, String slideCode) {
        try {
            DeleteBuilder<PostBar, Integer> db = dao.deleteBuilder();
            db.where().eq("channel_code", slideCode);
            db.delete();
            create(materials);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<PostBar> findByChannelCode(String slideCode){
        List<PostBar> ms = new ArrayList<PostBar>();
        try {
            ms = getDao().queryBuilder().where().eq("channel_code", slideCode).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ms;
    }

    public List<PostBar> findByChannelCode(String slideCode, long page){
        List<PostBar> ms = new ArrayList<PostBar>();
        try {
            // page is passed as the row limit, not an offset. For example, page 2 returns at most
            // the first two matching rows, in unspecified order, because there is no orderBy.
            ms = getDao().queryBuilder().limit(Long.valueOf(page)).where().eq("channel_code", slideCode).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ms;
    }
}
