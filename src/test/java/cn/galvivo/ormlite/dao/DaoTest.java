package cn.galvivo.ormlite.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galvivo.ormlite.model.User;
import cn.galvivo.testing.StubServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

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
}
