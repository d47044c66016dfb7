package cn.galvivo.modules.login_register;

import static cn.galvivo.modules.main.ui.MainUiSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.bean.eventbus.LoginSuccessNextAction;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.login_register.ui.activity.VerifyCodeActivity;
import cn.galvivo.modules.login_register.ui.view.VerifyPhoneCodeView;
import cn.galvivo.net.ServerApi;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.handler.UnifyJumpHandler;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Logging in or registering with a phone and its SMS code, or with the phone's password,
 * from the login screen a route that needs a login opens.
 */
@RunWith(StubServerRunner.class)
public class LoginTest {
    private static final String PHONE = "13800001111";
    private final StubServer server = StubServer.get();
    private Activity from;
    private final List<LoginSuccessNextAction> nextActions = new ArrayList<>();

    @Before
    public void setUp() {
        ActManager.setFromStart(true);
        EventBus.getDefault().register(this);
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onNext(LoginSuccessNextAction event) {
        nextActions.add(event);
    }

    @Test
    public void aNewPhoneLogsInWithTheCodeSentToItAndTheAskingPageCarriesOn() throws Exception {
        RegisterAndLoginActivity.start(from, true, false, null, "VideoPage", "dolike");
        ActivityController<RegisterAndLoginActivity> login = open(RegisterAndLoginActivity.class, shadowOf(from).getNextStartedActivity());

        type(login.get(), R.id.et_phone, PHONE);
        assertEquals("138 0000 1111", text(login.get(), R.id.et_phone));
        login.get().findViewById(R.id.tv_next).performClick();
        Intent toVerify = awaitStarted(login.get(), VerifyCodeActivity.class);
        String code = server.store().smsCodes.get(PHONE);
        assertEquals(4, code.length());

        ActivityController<VerifyCodeActivity> verify = open(VerifyCodeActivity.class, toVerify);
        ((VerifyPhoneCodeView) verify.get().findViewById(R.id.verify_code_view)).editText.setText(code);
        await("logged in", () -> verify.get().isFinishing());

        assertTrue(ServerApi.isLoggedIn());
        JsonObject account = server.store().userByPhone(PHONE);
        assertEquals(account.get("id").getAsInt(), ServerApi.getCurrentUserId().intValue());
        assertEquals("1", server.lastCall("auth/phone/verify").param("notice"));

        shadowOf(login.get()).receiveResult(verify.getIntent(), Activity.RESULT_OK, null);
        assertTrue(login.get().isFinishing());
        assertEquals("dolike", nextActions.get(0).action);
        assertEquals("VideoPage", nextActions.get(0).lastPage);
    }

    @Test
    public void aLoginGatedRouteOpensItsScreenOnceLoggedInWithThePassword() throws Exception {
        server.store().newUser("老用户", PHONE);
        server.store().<Map<String, String>>bucket("passwords", ConcurrentHashMap::new).put(PHONE, "secret1");
        UnifyJumpHandler.INS.jump(from, new JSONObject("{\"page\":\"account_manage\"}"), false);
        Intent asked = shadowOf(from).getNextStartedActivity();
        ActivityController<RegisterAndLoginActivity> login = open(RegisterAndLoginActivity.class, asked);

        login.get().findViewById(R.id.tv_switch_mode).performClick();
        type(login.get(), R.id.et_phone, PHONE);
        type(login.get(), R.id.et_password, "wrong");
        login.get().findViewById(R.id.tv_next).performClick();
        await("refused", () -> server.lastCall("auth/phone/login") != null && ShadowToast.getLatestToast() != null);
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(ServerApi.isLoggedIn());

        type(login.get(), R.id.et_password, "secret1");
        login.get().findViewById(R.id.tv_next).performClick();
        await("logged in", () -> login.get().isFinishing());
        assertTrue(ServerApi.isLoggedIn());
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        assertEquals("cn.galvivo.modules.main.ui.activity.AccountManageActivity", next.getComponent().getClassName());
    }

    @Test
    public void aBadNumberOrAWrongCodeLogsNobodyIn() {
        RegisterAndLoginActivity.start(from, false, false);
        ActivityController<RegisterAndLoginActivity> login = open(RegisterAndLoginActivity.class, shadowOf(from).getNextStartedActivity());
        type(login.get(), R.id.et_phone, "1380000");
        assertFalse(login.get().findViewById(R.id.tv_next).isEnabled());

        type(login.get(), R.id.et_phone, PHONE);
        login.get().findViewById(R.id.tv_next).performClick();
        ActivityController<VerifyCodeActivity> verify = open(VerifyCodeActivity.class,
                awaitStarted(login.get(), VerifyCodeActivity.class));
        String wrong = server.store().smsCodes.get(PHONE).equals("0000") ? "1111" : "0000";
        ((VerifyPhoneCodeView) verify.get().findViewById(R.id.verify_code_view)).editText.setText(wrong);
        await("refused", () -> server.lastCall("auth/phone/verify") != null && ShadowToast.getLatestToast() != null);

        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastCall("auth/phone/token_login"));
        assertFalse(ServerApi.isLoggedIn());
        assertFalse(verify.get().isFinishing());
        assertNull(server.store().userByPhone(PHONE));
        assertEquals(View.VISIBLE, verify.get().findViewById(R.id.verify_code_view).getVisibility());
    }

    /** The screen of this class the activity starts, skipping the others started before it. */
    private static Intent awaitStarted(Activity activity, Class<?> type) {
        for (int i = 0; i < 500; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(type.getName())) return next;
            if (next == null) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void type(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
