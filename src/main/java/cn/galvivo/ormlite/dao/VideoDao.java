/*
 * Reads and writes Video rows through one shared instance. Lookups mostly match on slide_type,
 * slide_code and who_id, and list results are ordered newest first by created_at.
 * createOrUpdateVideo uses findByCode to give a new Video the local id of a stored row with the
 * same type and code before the inherited createOrUpdate runs.
 */
package cn.galvivo.ormlite.dao;

import cn.galvivo.ormlite.model.Video;
import cn.galvivo.util.EmptyCheckUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class VideoDao extends BaseDao<Video> {
    private static VideoDao instance;

    private VideoDao() {
        dao = getDao();
    }

    public static VideoDao getInstance() {
        if (instance == null) {
            instance = new VideoDao();
        }
        return instance;
    }

    public List<Video> findByTypeAndWhoId(Integer type, Integer id) {
        List<Video> ms = new ArrayList<Video>();
        try {
            // A null id drops the who_id condition, so all videos of that slide type are returned.
            if (id == null)
                ms = getDao().queryBuilder().orderBy("created_at", false).where().eq("slide_type", type).query();
            else
                ms = getDao().queryBuilder().orderBy("created_at", false).where().eq("slide_type", type).and().eq("who_id", id).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ms;
    }

    @Override
    public List<Video> findAll() {
        List<Video> ms = new ArrayList<Video>();
        try {
            // Overrides the inherited findAll only to add newest-first ordering.
            ms = getDao().queryBuilder().orderBy("created_at", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ms;
    }

    public Video findByCode(Integer design_id, String slide_id) {
        try {
            // Only the first row with this slide_type and slide_code is returned, or null if there
            // is none or an error occurs.
            List<Video> ms = getDao().queryBuilder().where().eq("slide_type", design_id).and().eq("slide_code", slide_id).query();

            if (EmptyCheckUtil.hasCollectionItems(ms)) {
                return ms.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Video> findByCode(String slide_id) {
        List<Video> ms = new ArrayList<Video>();
        try {
            // Matches slide_code across all slide types.
            ms = getDao().queryBuilder().where().eq("slide_code",slide_id).query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ms;
    }

    @Override
    protected Video getModelInstance() {
        return new Video();
    }

    @Override
    protected Object getId(Video obj){
        return obj.getId();
    }

    public List<Video> find(Integer userId, int self, int slideType) {
        List<Video> videos = new ArrayList<Video>();
        try {
            // self is compared with the studio_id column.
            videos = getDao().queryBuilder().orderBy("created_at", false).where()
              .eq("who_id", userId).and()
              .eq("studio_id", self).and()
              .eq("slide_type", slideType).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return videos;
    }

    public List<Video> findByEtag(String etag) {
        List<Video> videos = new ArrayList<Video>();
        try {
            videos = getDao().queryBuilder().where()
              .eq("mp4_etag", etag).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return videos;
    }

    public boolean createOrUpdateVideo(Video video) {
        // Sets the existing row's local id on the caller's object before the inherited
        // createOrUpdate runs. If no row matches, the id is left as it was.
        Video existing = findByCode(video.getSlideType(), video.getSlideCode());
        if (existing != null) {
            video.setId(existing.getId());
        }
        return super.createOrUpdate(video);
    }

}
