package cn.galvivo.ormlite.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.galvivo.ormlite.model.User;
import cn.galvivo.testing.StubServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The OrmLite helper and daos on Robolectric's SQLite: the tables the helper creates, how a login
 * string finds its user, and the key-value cache that keeps one row per key.
 */
@RunWith(StubServerRunner.class)
public class DaoTest {

    private static User user(int idInServer, String atk, String openId) {
        User user = new User();
        user.setIdInServer(idInServer);
        user.setAtk(atk);
        user.setOpenId(openId);
        user.setName("u" + idInServer);
        return user;
    }

    @Test
    public void aLoginStringFindsItsUserByAtkBeforeOpenId() {
        UserDao dao = UserDao.getInstance();
        assertTrue(dao.createOrUpdate(user(1, "atk-1", "shared")));
        assertTrue(dao.createOrUpdate(user(2, "shared", "open-2")));

        assertEquals(Integer.valueOf(2), dao.findByOpenIdOrAtk("shared").getIdInServer());
        assertEquals(Integer.valueOf(2), dao.findByOpenIdOrAtk("open-2").getIdInServer());
        assertNull(dao.findByOpenIdOrAtk("nobody"));
        assertEquals("u1", dao.findByUserId(1).getName());
    }

    @Test
    public void theKeyValueCacheKeepsOneRowPerKeyAndIgnoresBlanks() throws Exception {
        KeyValueDao dao = KeyValueDao.getInstance();
        dao.save("limit", "10");
        dao.save("limit", "20");
        dao.save("limit", "");
        dao.save("", "30");

        assertEquals("20", dao.findByKey("limit"));
        assertEquals(1, dao.getDao().queryBuilder().where().eq("key", "limit").countOf());
        assertEquals(1, dao.getDao().countOf());
    }

    @Test
    public void cachedDataExpiresAfterItsMaxAge() throws Exception {
        DataCacheDao dao = DataCacheDao.getInstance();
        dao.save("feed", "[1,2]");

        assertEquals("[1,2]", dao.findByKey("feed", 60000));
        Thread.sleep(5);
        assertNull(dao.findByKey("feed", 1));
    }

    @Test
    public void anInstallAtVersion54UpgradesToTheCurrentVersion() {
        // group_chat and log_record went in the 18-to-19 step; draft was built from the current
        // class at 4-to-5, so it already has duration, work_id and storage.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        for (String table : new String[]{"banner", "danmu", "material_status", "pmsg", "post_channel",
                "statuse", "video_status", "video", "album", "material"}) {
            db.execSQL("create table " + table + " (id integer)");
        }
        db.execSQL("create table draft (id integer, duration int, work_id varchar(255), storage varchar(255))");

        new DatabaseHelper(RuntimeEnvironment.getApplication()).onUpgrade(db, null, 54, DatabaseHelper.CURRENT_DB_VERSION);

        Cursor columns = db.rawQuery("pragma table_info(video)", null);
        boolean workId = false;
        while (columns.moveToNext()) {
            workId |= "work_id".equals(columns.getString(1));
        }
        columns.close();
        assertTrue(workId);
        db.close();
    }
}
