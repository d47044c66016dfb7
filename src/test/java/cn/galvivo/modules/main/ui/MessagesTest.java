package cn.galvivo.modules.main.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.await;
import static cn.galvivo.modules.main.ui.MainUiSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.modules.im.ImSupport;
import cn.galvivo.modules.main.ui.activity.MessageActivity;
import cn.galvivo.modules.main.ui.fragment.message_page.NotificationFragment;
import cn.galvivo.net.ServerApi;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.handler.UnifyJumpHandler;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.ImCloud;
import com.tencent.TIMConversationType;
import com.tencent.TIMManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Reading the notices of the message page (comments, likes, new fans and system notices),
 * which marks them read on the server.
 */
@RunWith(StubServerRunner.class)
public class MessagesTest {
    private final StubServer server = StubServer.get();
    private Activity from;
    private int me;

    @Before
    public void setUp() {
        ActManager.setFromStart(true);
        ServerApi.requestPhoneCode("13800003333", "login");
        String token = ServerApi.verifyPhoneCode("13800003333", server.store().smsCodes.get("13800003333"), "login", false);
        me = ServerApi.loginByPhoneToken("13800003333", token).getIdInServer();
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void theMessageRouteShowsCommentsThenNewFansAndMarksThemRead() throws Exception {
        server.store().<JsonObject>list("notices").add(JsonParser.parseString("{\"user_id\":" + me
                + ",\"kind\":\"comment\",\"title\":\"小明\",\"item\":{\"content\":\"拍得真好\"}}").getAsJsonObject());
        JsonObject fan = server.store().newUser("小红", null);
        server.store().follows.put(fan.get("id").getAsInt() + ":" + me, Boolean.TRUE);

        UnifyJumpHandler.INS.jump(from, new JSONObject("{\"page\":\"message\"}"), false);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class, intent).setup().visible().get();

        await("comments shown", () -> texts(screen.getWindow().getDecorView()).contains("拍得真好"));
        await("comments read", () -> server.lastCall("user/messages/readall/comment") != null);
        View fansDot = screen.findViewById(R.id.iv_bubble_fans);
        await("a new fan", fansDot::isShown);

        screen.findViewById(R.id.bt_fans).performClick();
        await("fans shown", () -> texts(screen.getWindow().getDecorView()).contains("小红"));
        assertTrue(texts(screen.getWindow().getDecorView()).contains("关注了你"));
        await("fans read", () -> server.lastCall("user/messages/readall/follow") != null);
        await("no dot", () -> !fansDot.isShown());
    }

    @Test
    public void theChatTabShowsHowManyChatMessagesAreUnread() throws Exception {
        ImCloud.reset();
        UnifyJumpHandler.INS.jump(from, new JSONObject("{\"page\":\"message\"}"), false);
        ActivityController<MessageActivity> page = Robolectric.buildActivity(MessageActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().visible();
        MessageActivity screen = page.get();
        // the conversation list logs the user in to IM
        screen.findViewById(R.id.tv_tab_chat).performClick();
        await("IM login", () -> TIMManager.getInstance().getLoginUser() != null);

        ImSupport.Peer peer = new ImSupport.Peer("老王");
        for (String text : new String[]{"在吗", "周末去拍照吗", "带上三脚架"}) {
            peer.send(TIMConversationType.C2C, String.valueOf(me), text);
        }
        TextView badge = screen.findViewById(R.id.tv_badge_chat);
        await("3 unread", () -> badge.isShown() && "3".equals(badge.getText().toString()));
        page.pause().stop().destroy();
    }

    @Test
    public void loggedOutThePageAsksToLogInAndLoadsNothing() {
        ServerApi.logout();
        server.store().<JsonObject>list("notices").clear();
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();

        View page = notificationPage(screen);
        assertTrue(page.findViewById(R.id.login_view).isShown());
        assertFalse(page.findViewById(R.id.fl_content).isShown());
        assertNull(server.lastCall("user/messages/list/comment"));
        page.findViewById(R.id.to_login).performClick();
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertNotNull(login);
        assertEquals("cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity", login.getComponent().getClassName());
    }

    /** The interactions page (NotificationFragment) the message page shows first. */
    private static View notificationPage(MessageActivity screen) {
        for (Fragment page : screen.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
            if (page instanceof NotificationFragment) return page.getView();
        }
        throw new AssertionError("no interactions page");
    }
}
