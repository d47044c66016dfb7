/*
 * Stores LiveMusic rows through an ORMLite DAO reached via a lazily created singleton.
 * findBySongId returns the first row with a given song id, and create uses it to insert only when
 * no row has that id. queryPage returns rows by descending id in offset-based pages. SQL errors
 * are printed and turned into null or false rather than thrown.
 */
package cn.galvivo.modules.av.model.dao;

import cn.galvivo.modules.av.model.bean.LiveMusic;
import cn.galvivo.ormlite.dao.BaseDao;
import cn.galvivo.util.EmptyCheckUtil;

import java.sql.SQLException;
import java.util.List;

public class LiveMusicDao extends BaseDao<LiveMusic> {
    private static LiveMusicDao instance;

    private LiveMusicDao() {
        dao = getDao();
    }

    /**
     * Created on the first call and returned on every later call.
     */
    public static LiveMusicDao getInstance() {
        if (instance == null) {
            instance = new LiveMusicDao();
        }
        return instance;
    }

    @Override
    protected LiveMusic getModelInstance() {
        return new LiveMusic();
    }

    @Override
    protected Object getId(LiveMusic t) {
        return t.getId();
    }

    public LiveMusic findBySongId(String songId) {
        try {
            // Returns the first match when several rows share the song id; returns null when none
            // match or the query fails.
            List<LiveMusic> list = dao.queryBuilder().where().eq("song_id", songId).query();
            if (EmptyCheckUtil.hasCollectionItems(list)) {
                return list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean create(LiveMusic model){
        if (model == null){
            return false;
        } else {
            // The duplicate check and the insert run under this instance's lock, so two create
            // calls on the singleton cannot both pass the check; the result is true only when no
            // row had the song id and exactly one row was inserted.
            synchronized(this) {
                LiveMusic old = findBySongId(model.getSong_id());
                if (old == null) {
                    int ir = 0;
                    try {
                        ir = getDao().create(model);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        return false;
                    }
                    if (ir == 1) {
                        return true;
                    }
                }
                return false;
            }
    }
    }

    /**
     * Stores a downloaded song unless its song_id is stored already.
     */
    public boolean saveIfAbsent(LiveMusic music) {
        // Returns false for a duplicate, a null argument or a failed insert, as create does.
        return create(music);
    }

    public List<LiveMusic> queryPage(int start, int size) {
        try {
            // start is a row offset, not a page number: start 20 with size 10 returns the 21st to
            // 30th rows by descending id, and an SQL error gives null rather than an empty list.
            return dao.queryBuilder().orderBy("id", false).offset((long) start).limit((long) size).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
