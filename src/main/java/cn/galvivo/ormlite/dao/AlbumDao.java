/*
 * Singleton DAO for Album rows. It inherits id-aware create and update from BaseDao and adds
 * queries by slide type, owner, code, etag and server id, plus a bulk replace of one type and
 * owner's set. Query methods log an SQLException and return an empty list or null instead of
 * throwing.
 */
package cn.galvivo.ormlite.dao;

import cn.galvivo.ormlite.model.Album;
import cn.galvivo.util.EmptyCheckUtil;

import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AlbumDao extends BaseDao<Album> {
    private static AlbumDao instance;

    private AlbumDao() {
        dao = getDao();
    }

    public static AlbumDao getInstance() {

        if (instance == null) {
            instance = new AlbumDao();
        }

        return instance;
    }

    @Override
    protected Album getModelInstance() {
        return new Album();
    }

    @Override
    protected Object getId(Album song) {
        return song.getId();
    }

    /**
     * Deletes every row with this slide_type and who_id, then inserts each given album after
     * stamping it with both values, so the passed objects are changed in place. The steps run
     * outside any transaction: an SQLException part way returns false with the old rows already
     * gone and only the earlier albums inserted. Inserts go straight to the ORMLite dao, skipping
     * BaseDao.create's null-id check.
     */
    public boolean clearAndSave(List<Album> slides, Integer slideType, Integer whoId) {
        try {
            DeleteBuilder<Album, Integer> db = dao.deleteBuilder();
            db.where().eq("slide_type", slideType).and().eq("who_id", whoId);

            debug("----------------------------db clear: " + db.delete());

            for (Album slide : slides) {
                slide.setSlideType(slideType);
                slide.setWhoId(whoId);
                debug("----------------------------db create: " + dao.create(slide));
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null whoId drops the owner filter and returns every album of the type; both branches order
     * by created_at descending, newest first.
     */
    public List<Album> findByTypeAndWhoId(Integer slideType, Integer whoId) {
        List<Album> slides = new ArrayList<>();

        try {
            if (whoId == null) {
                slides = getDao().queryBuilder().orderBy("created_at", false)
                        .where().eq("slide_type", slideType).query();
            } else {
                slides = getDao().queryBuilder().orderBy("created_at", false)
                        .where().eq("slide_type", slideType).and().eq("who_id", whoId).query();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return slides;
    }

    @Override
    public List<Album> findAll() {
        List<Album> slides = new ArrayList<>();

        try {
            slides = getDao().queryBuilder().orderBy("created_at", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return slides;
    }

    // 根据 slide_type 和 slide_code 查询 电子相册 slide
    public Album findByCode(Integer slideType, String slideCode) {
        // If several rows share the type and code, the first one the query returns is used; no
        // match or an error gives null.
        try {
            List<Album> result = getDao().queryBuilder().where()
                    .eq("slide_type", slideType).and().eq("slide_code", slideCode).query();

            if (EmptyCheckUtil.hasCollectionItems(result)) {
                return result.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Matches on mp4_etag alone, so albums of any slide type can be returned; an error yields an
     * empty list.
     */
    public List<Album> findByEtag(String etag) {

        List<Album> result = new ArrayList<>();

        try {
            result = getDao().queryBuilder().where().eq("mp4_etag", etag).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    // 根据album_id 查询 电子相册 slide
    public Album findByAlbumId(Integer id, int type) {
        // Looks up by the server-side id stored in id_in_server together with slide_type, not by
        // the local primary key; returns the first match or null.
        List<Album> results;
        try {
            results = dao.queryBuilder().where().eq("id_in_server", id)
                    .and().eq("slide_type", type).query();

            return EmptyCheckUtil.hasCollectionItems(results) ? results.get(0) : null;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

}
