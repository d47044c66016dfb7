/*
 * Singleton DAO giving AdvertisementVideo the generic create, delete, update and find operations
 * of BasicDao.
 */
package cn.galvivo.ormlite.dao;

import cn.galvivo.ormlite.model.AdvertisementVideo;

public class AdvertisementVideoDao extends BasicDao<AdvertisementVideo> {
    private static AdvertisementVideoDao instance;

    /**
     * Resolves the DAO at construction because BasicDao.findAll reads the dao field directly.
     */
    private AdvertisementVideoDao() {
        dao = getDao();
    }

    public static AdvertisementVideoDao getInstance() {

        if (instance == null) {
            instance = new AdvertisementVideoDao();
        }

        return instance;
    }

    @Override
    protected AdvertisementVideo getModelInstance() {
        return new AdvertisementVideo();
    }
}
