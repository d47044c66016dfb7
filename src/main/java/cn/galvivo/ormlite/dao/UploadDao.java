package cn.galvivo.ormlite.dao;

import cn.galvivo.ormlite.model.Upload;

import java.sql.SQLException;
import java.util.List;

/**
 * Uploaded items, looked up by the md5 of the file's content.
 */
public class UploadDao extends BaseDao<Upload> {

    private static UploadDao instance;

    private UploadDao() {
        dao = getDao();
    }

    public static UploadDao getInstance() {
        if (instance == null) {
            instance = new UploadDao();
        }
        return instance;
    }

    @Override
    protected Upload getModelInstance() {
        return new Upload();
    }

    @Override
    protected Object getId(Upload upload) {
        return upload.getId();
    }

    /**
     * Returns the row with this md5, or null when there is none or the query fails.
     */
    public Upload findByMd5(String md5) {
        if (md5 == null) return null;
        try {
            List<Upload> results = getDao().queryBuilder().where().eq("md5", md5).query();
            return results.isEmpty() ? null : results.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
}
