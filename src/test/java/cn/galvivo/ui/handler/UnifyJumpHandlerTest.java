package cn.galvivo.ui.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.galvivo.application.ActManager;
import cn.galvivo.net.ServerApi;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A route (from a push, a link, a banner or the RN page) opens its screen; a route that
 * needs a login opens the login screen with the route, to be opened once logged in.
 */
@RunWith(StubServerRunner.class)
public class UnifyJumpHandlerTest {
    private static final String UI = "cn.galvivo.ui.activity.";
    private static final String MAIN = "cn.galvivo.modules.main.ui.activity.";
    private static final String LOGIN = "cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity";
    private Activity from;

    @Before
    public void setUp() {
        ActManager.setFromStart(true);
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void eachRouteOpensItsScreen() throws Exception {
        String[][] routes = {
                {"login", "{}", LOGIN},
                {"message", "{}", MAIN + "MessageActivity"},
                {"search_index", "{\"index\":1}", MAIN + "SearchNewActivity"},
                {"publish_work", "{}", MAIN + "MakeActivity"},
                {"home_index", "{\"index\":2}", MAIN + "MainActivity"},
                {"url_open", "{\"url\":\"http://127.0.0.1/a\"}", MAIN + "H5Activity"},
                {"user", "{\"id\":7}", UI + "NewUserDetailFontActivity"},
                {"help_list", "{}", MAIN + "HelpListActivity"},
                {"group_list", "{}", "cn.galvivo.modules.group.activity.GroupListActivity"},
                {"story", "{}", "cn.galvivo.modules.story.ui.activity.StoryIndexActivity"},
                {"react", "{\"name\":\"TopicDetail\"}", "cn.galvivo.react_native.RNDummyFragmentContentActivity"},
                {"message_list", "{\"kind\":\"like\"}", UI + "MessageListActivity"},
        };
        for (String[] route : routes) {
            Intent opened = jump(route[0], route[1]);
            assertEquals(route[0], route[2], opened.getComponent().getClassName());
        }
        assertEquals(2, jump("home_index", "{\"index\":2}").getIntExtra("select_index", -1));
        assertEquals(7, jump("user", "{\"id\":7}").getIntExtra("user_id", 0));
        assertEquals("like", jump("message_list", "{\"kind\":\"like\"}").getStringExtra("message_kind"));
    }

    @Test
    public void aLoginRouteOpensItsScreenOnlyForALoggedInUser() throws Exception {
        String[][] routes = {
                {"my_wallet", MAIN + "MyWalletActivity"},
                {"account_manage", MAIN + "AccountManageActivity"},
                {"my_favfilm", UI + "MyFavsActivity"},
        };
        for (String[] route : routes) {
            Intent opened = jump(route[0], "{}");
            assertEquals(route[0], LOGIN, opened.getComponent().getClassName());
            assertEquals(route[0], new JSONObject(opened.getStringExtra("route")).getString("page"));
        }
        StubServer server = StubServer.get();
        ServerApi.requestPhoneCode("13800004444", "login");
        String token = ServerApi.verifyPhoneCode("13800004444", server.store().smsCodes.get("13800004444"), "login", false);
        assertNotNull(ServerApi.loginByPhoneToken("13800004444", token));
        for (String[] route : routes) {
            assertEquals(route[0], route[1], jump(route[0], "{}").getComponent().getClassName());
        }
    }

    @Test
    public void aRouteWithoutItsDataOpensNothing() throws Exception {
        UnifyJumpHandler.INS.jump(from, new JSONObject("{\"page\":\"search_index\",\"data\":{\"index\":9}}"), false);
        assertNull(shadowOf(from).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The screen the route opened, from the activity or, for a new task, the application. */
    private Intent jump(String page, String data) throws Exception {
        UnifyJumpHandler.INS.jump(from, new JSONObject("{\"page\":\"" + page + "\",\"data\":" + data + "}"), false);
        Intent opened = shadowOf(from).getNextStartedActivity();
        if (opened == null) opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(page, opened);
        return opened;
    }
}
