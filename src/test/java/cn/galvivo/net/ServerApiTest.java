package cn.galvivo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galvivo.consts.ApiConfig;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.stub.server.Reply;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The older JSON API as ServerApi and ApiClient speak it with the server: the {"state", "data"}
 * envelope, its error paths, and the phone login that the other requests' sessions rest on.
 */
@RunWith(StubServerRunner.class)
public class ServerApiTest {
    private static final String PHONE = "13800001234";
    private final StubServer server = StubServer.get();

    private String login() {
        assertEquals("138****1234", ServerApi.requestPhoneCode(PHONE, "login"));
        String code = server.store().smsCodes.get(PHONE);
        assertEquals(Integer.valueOf(200), ServerApi.bindAccountWithAct(PHONE, code, null, "phone", null, false, false));
        return code;
    }

    @Test
    public void phoneLoginWithTheSentCodeMakesTheUserCurrent() throws Exception {
        String code = login();

        assertEquals(code, server.lastCall("auth/bind").param("credential"));
        assertTrue(ServerApi.isLoggedIn());
        User me = ServerApi.getCurrentUser();
        assertEquals(PHONE, me.getOpenId());
        assertEquals(me.getIdInServer(), ServerApi.getCurrentUserId());
        // Later requests carry the session in the utk header.
        ServerApi.hasNewVersion();
        assertEquals(me.getAtk(), new JSONObject(server.lastCall("app/version").headers.get("utk")).optString("atk"));
    }

    @Test
    public void aRefusedCodeLogsNobodyInAndShowsTheServersReason() {
        ServerApi.requestPhoneCode(PHONE, "login");

        assertEquals(Integer.valueOf(400), ServerApi.bindAccountWithAct(PHONE, "000000x", null, "phone", null, false, false));
        assertFalse(ServerApi.isLoggedIn());
        ShadowLooper.idleMainLooper();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnauthorizedAnswerLogsTheUserOut() {
        login();
        server.store().sessions.clear();

        assertEquals(Integer.valueOf(-1), ServerApi.followUser("10001", "test"));
        assertFalse(ServerApi.isLoggedIn());
    }

    @Test
    public void blankAndUnreadableAnswersGetTheirOwnStates() throws Exception {
        server.route("GET", "test/blank", call -> Reply.raw(200, "text/plain", new byte[0]));
        server.route("GET", "test/garbage", call -> Reply.raw(200, "text/plain", "<html>".getBytes(StandardCharsets.UTF_8)));

        assertEquals(700, ApiClient.requestQuick(ApiConfig.baseUrl + "test/blank", new HashMap<String, String>()).getInt("state"));
        assertEquals(600, ApiClient.requestQuick(ApiConfig.baseUrl + "test/garbage", new HashMap<String, String>()).getInt("state"));
    }

    @Test
    public void followingChangesTheStateBothUsersSee() {
        login();
        Integer myId = ServerApi.getCurrentUserId();
        int otherId = server.store().newUser("other", "13900005678").get("id").getAsInt();

        assertEquals(Integer.valueOf(1), ServerApi.followUser(String.valueOf(otherId), "profile"));
        User other = ServerApi.fetchUser(otherId, null, "summary");
        assertEquals(Integer.valueOf(1), other.getFollowState());
        assertNotNull(server.store().follows.get(myId + ":" + otherId));

        assertEquals(Integer.valueOf(0), ServerApi.unfollowUser(String.valueOf(otherId), "profile"));
        assertNull(server.store().follows.get(myId + ":" + otherId));
    }
}
