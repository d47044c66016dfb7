package cn.galvivo.modules.main.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.modules.main.ui.activity.AccountSecurityActivity;
import cn.galvivo.modules.main.ui.activity.LoginDeviceManageActivity;
import cn.galvivo.modules.main.ui.activity.ModifyPassWordActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.handler.UnifyJumpHandler;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The security of my account: its bound phone, changing its password, and logging the
 * other devices out.
 */
@RunWith(StubServerRunner.class)
public class AccountsTest {
    private static final String PHONE = "13800006666";
    private final StubServer server = StubServer.get();
    private JsonObject account;

    @Before
    public void setUp() {
        account = server.store().newUser("老张", PHONE);
        passwords().put(PHONE, "secret1");
        assertNotNull(ServerApi.loginByPhonePassword(PHONE, "secret1"));
        ActManager.setFromStart(true);
    }

    @Test
    public void theSecurityPageShowsTheBoundPhoneAndThePasswordChanges() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UnifyJumpHandler.INS.jump(from, new JSONObject("{\"page\":\"account_safe\",\"data\":{}}"), false);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(AccountSecurityActivity.class.getName(), intent.getComponent().getClassName());
        AccountSecurityActivity security = Robolectric.buildActivity(AccountSecurityActivity.class, intent).setup().get();
        await("status", () -> PHONE.equals(((TextView) security.findViewById(R.id.tv_phone_num)).getText().toString()));

        ModifyPassWordActivity modify = Robolectric.buildActivity(ModifyPassWordActivity.class).setup().get();
        type(modify, R.id.etwd_input_old_password, "wrong1");
        type(modify, R.id.etwd_input_new_password, "secret2");
        type(modify, R.id.etwd_input_next_password, "secret2");
        modify.findViewById(R.id.tv_sumbit).performClick();
        await("refused", () -> "旧密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("secret1", passwords().get(PHONE));

        type(modify, R.id.etwd_input_next_password, "secret3");
        modify.findViewById(R.id.tv_sumbit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());

        type(modify, R.id.etwd_input_old_password, "secret1");
        type(modify, R.id.etwd_input_next_password, "secret2");
        modify.findViewById(R.id.tv_sumbit).performClick();
        await("changed", modify::isFinishing);
        assertEquals("secret2", passwords().get(PHONE));
        assertNull(ServerApi.loginByPhonePassword(PHONE, "secret1"));
    }

    @Test
    public void loggingOutTheOtherDevicesEndsTheirSessionsOnly() {
        String other = server.store().login(account);
        String mine = ServerApi.getAccessToken();
        LoginDeviceManageActivity screen = Robolectric.buildActivity(LoginDeviceManageActivity.class).setup().get();
        screen.findViewById(R.id.tv_kick_off_others).performClick();
        await("kicked", () -> server.lastCall("v1/user/device/kick") != null && !mine.equals(ServerApi.getAccessToken()));

        assertFalse(server.store().sessions.containsKey(other));
        assertFalse(server.store().sessions.containsKey(mine));
        assertTrue(server.store().sessions.containsKey(ServerApi.getAccessToken()));
        assertNotEquals(other, ServerApi.getAccessToken());
        assertTrue(ServerApi.isLoggedIn());
    }

    private Map<String, String> passwords() {
        return server.store().bucket("passwords", ConcurrentHashMap::new);
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }
}
