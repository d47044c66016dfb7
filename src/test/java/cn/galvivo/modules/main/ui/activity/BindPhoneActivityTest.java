package cn.galvivo.modules.main.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.bean.eventbus.BindPhoneSuccessEvent;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.dao.UserDao;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.util.MessageDialog;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Binding a phone to the account by SMS code (BindPhoneActivity), the force-binding of a
 * phone another account holds, and verifying the bound phone before changing it
 * (VerifyPhoneNumActivity).
 */
@RunWith(StubServerRunner.class)
public class BindPhoneActivityTest {
    private static final String PHONE = "13900002222";
    private final StubServer server = StubServer.get();
    private final Application app = RuntimeEnvironment.getApplication();
    /** The screen the user starts from (publishing, commenting...). */
    private Activity from;
    private final List<BindPhoneSuccessEvent> bound = new ArrayList<>();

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
    public void onBound(BindPhoneSuccessEvent event) {
        bound.add(event);
    }

    @Test
    public void theCodeSentToTheTypedPhoneBindsItToTheAccount() {
        User me = signInWithWeChat();
        BindPhoneActivity.start(from, "publish", false);
        Activity screen = open();

        type(screen, R.id.edit_text_phone, PHONE);
        screen.findViewById(R.id.get_verify).performClick();
        await("code sent", () -> ((TextView) screen.findViewById(R.id.top_info)).getText().toString().endsWith("139****2222"));
        type(screen, R.id.edit_text_verify, server.store().smsCodes.get(PHONE));
        screen.findViewById(R.id.confirm).performClick();
        await("bound", screen::isFinishing);

        assertEquals("publish", server.lastCall("auth/bind").param("open_id"));
        JsonObject account = server.store().users.get(me.getIdInServer());
        assertEquals(PHONE, account.get("phone_number").getAsString());
        assertEquals("publish", bound.get(0).getMsg());
    }

    @Test
    public void aPhoneOfAnotherAccountIsTakenOverOnlyAfterTheUserAgrees() {
        JsonObject other = server.store().newUser("老用户", PHONE);
        User me = signInWithWeChat();
        BindPhoneActivity.start(from, "live", false);
        Activity screen = open();
        type(screen, R.id.edit_text_phone, PHONE);
        screen.findViewById(R.id.get_verify).performClick();
        await("code sent", () -> server.store().smsCodes.get(PHONE) != null);
        type(screen, R.id.edit_text_verify, server.store().smsCodes.get(PHONE));
        screen.findViewById(R.id.confirm).performClick();

        await("asked", () -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        assertNull(server.lastCall("auth/bind"));
        assertFalse(server.store().users.get(me.getIdInServer()).has("phone_number"));

        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        await("bound", screen::isFinishing);
        assertEquals(PHONE, server.store().users.get(me.getIdInServer()).get("phone_number").getAsString());
        assertFalse(other.has("phone_number"));
    }

    @Test
    public void aWrongPhoneOrCodeBindsNothing() {
        User me = signInWithWeChat();
        BindPhoneActivity.start(from, "comment", false);
        Activity screen = open();

        type(screen, R.id.edit_text_phone, "1390000");
        screen.findViewById(R.id.get_verify).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.input_number_error), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastCall("auth/phone/code"));

        type(screen, R.id.edit_text_phone, PHONE);
        screen.findViewById(R.id.get_verify).performClick();
        await("code sent", () -> server.store().smsCodes.get(PHONE) != null);
        String wrong = server.store().smsCodes.get(PHONE).equals("000000") ? "111111" : "000000";
        type(screen, R.id.edit_text_verify, wrong);
        screen.findViewById(R.id.confirm).performClick();
        await("checked", () -> server.lastCall("user/check_phone_usable/" + PHONE + "/" + wrong) != null);
        ShadowLooper.idleMainLooper();

        assertFalse(screen.isFinishing());
        assertNull(server.lastCall("auth/bind"));
        assertFalse(server.store().users.get(me.getIdInServer()).has("phone_number"));
    }

    @Test
    public void changingThePhoneFirstChecksTheCodeSentToTheBoundOne() {
        String old = "13700003333";
        signInWithPhone(old);
        server.store().smsCodes.clear();
        VerifyPhoneNumActivity.start(from, null, null, "phone", true, false);
        Activity screen = open();
        ShadowLooper.idleMainLooper();
        assertTrue(server.store().smsCodes.isEmpty());

        screen.findViewById(R.id.get_verify).performClick();
        await("code sent", () -> server.store().smsCodes.get(old) != null);
        type(screen, R.id.edit_text_verify, server.store().smsCodes.get(old));
        screen.findViewById(R.id.confirm).performClick();
        await("verified", screen::isFinishing);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(BindPhoneActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("verifyphonenum", next.getStringExtra("place"));
    }

    /** A WeChat sign-in as the login screen makes it: an account without a phone. */
    private User signInWithWeChat() {
        User user = ServerApi.loginBySocial("m", "weixin", "wx-open-" + System.nanoTime(), null);
        ServerApi.syncToken(user.getAtk());
        UserDao.getInstance().createOrUpdate(user);
        return user;
    }

    /** A phone sign-in by SMS code, as the login screen makes it. */
    private void signInWithPhone(String phone) {
        ServerApi.requestPhoneCode(phone, "login");
        String token = ServerApi.verifyPhoneCode(phone, server.store().smsCodes.get(phone), "login", false);
        assertTrue(ServerApi.loginByPhoneToken(phone, token) != null);
    }

    private Activity open() {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static void await(String what, BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(what, done.getAsBoolean());
    }
}
