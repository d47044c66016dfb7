/*
 * Saves local audio records built from ResourceAudio objects, using one shared instance, and skips
 * any audio whose path already has a row. saveRecord accepts only types 2 and 3, while
 * saveOrIgnore does the copy and the duplicate check.
 */
package cn.galvivo.ormlite.dao;

import cn.galvivo.ormlite.model.MusicLocal;
import cn.galvivo.server.bean.film.ResourceAudio;
import cn.galvivo.util.EmptyCheckUtil;

import java.sql.SQLException;
import java.util.List;

public class MusicLocalDao extends BasicDao<MusicLocal> {
    private static MusicLocalDao instance;

    private MusicLocalDao() {
        dao = getDao();
    }

    public static MusicLocalDao getInstance() {
        if (instance == null) {
            instance = new MusicLocalDao();
        }
        return instance;
    }

    @Override
    protected MusicLocal getModelInstance() {
        return new MusicLocal();
    }

    public void saveRecord(ResourceAudio ad) {
        // A null ad, or any type other than 2 or 3, is ignored without a message.
        if(ad != null){
            if(2 == ad.getType() || 3 == ad.getType())
                saveOrIgnore(ad);
        }
    }

    /**
     * Does not check ad for null or check its type, so callers that skip saveRecord must ensure
     * both.
     */
    public void saveOrIgnore(ResourceAudio ad){
        MusicLocal ml = new MusicLocal();
        ml.setCatId(ad.getCatId());
        ml.setEtag(ad.getEtag());
        ml.setLength(ad.getLength());
        ml.setName(ad.getName());
        ml.setPath(ad.getPath());
        ml.setSinger(ad.getSinger());
        ml.setSize(ad.getSize());
        ml.setType(ad.getType());

        try {
            // Path alone decides whether a record is a duplicate. A SQLException is printed and
            // nothing is saved.
            List<MusicLocal> existing = getDao().queryBuilder().where().
              eq("path", ad.getPath()).query();
            if(EmptyCheckUtil.isEmptyCollection(existing))
                create(ml);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
