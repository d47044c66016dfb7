/*
 * Singleton DAO for Draft rows, adding lookups by slide type and by type plus code, and a
 * createOrUpdate that treats slide type and code together as the draft's natural key.
 */
package cn.galvivo.ormlite.dao;

import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.util.EmptyCheckUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DraftDao extends BaseDao<Draft> {
    private static DraftDao instance;

    private DraftDao() {
        dao = getDao();
    }

    public static DraftDao getInstance() {

        if (instance == null) {
            instance = new DraftDao();
        }

        return instance;
    }

    @Override
    protected Draft getModelInstance() {
        return new Draft();
    }

    @Override
    protected Object getId(Draft object) {
        return object.getId();
    }

    /**
     * Drafts of one type, newest saved_at first; an error gives an empty list.
     */
    public List<Draft> findByType(Integer slideType) {

        List<Draft> result = new ArrayList<Draft>();

        try {
            result = getDao().queryBuilder().orderBy("saved_at", false)
                    .where().eq("slide_type", slideType).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * First draft matching both type and code, or null when none matches or the query fails.
     */
    public Draft findByCode(Integer slideType, String slideCode) {

        try {
            List<Draft> result = getDao().queryBuilder().where()
                    .eq("slide_type", slideType).and().eq("slide_code", slideCode).query();

            if (EmptyCheckUtil.hasCollectionItems(result)) {
                return result.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean createOrUpdate(Draft model) {

        // Copies the stored draft's id onto the model, so the base method updates that row instead
        // of inserting a duplicate; e.g. saving a new Draft whose type and code are already stored
        // overwrites the old row. With no match the model's own id decides.
        Draft find = findByCode(model.getSlideType(), model.getSlideCode());
        if (find != null) {
            model.setId(find.getId());
        }

        return super.createOrUpdate(model);
    }

}
