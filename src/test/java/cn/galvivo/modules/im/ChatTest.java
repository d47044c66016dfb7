package cn.galvivo.modules.im;

import static cn.galvivo.modules.im.ImSupport.login;
import static cn.galvivo.modules.im.ImSupport.openStarted;
import static cn.galvivo.modules.im.ImSupport.settle;
import static cn.galvivo.modules.im.ImSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.modules.av.callback.LiveEventListener;
import cn.galvivo.modules.av.presenter.LoginPresenter;
import cn.galvivo.modules.im.presenter.BlacklistManager;
import cn.galvivo.modules.im.ui.activity.ChatDetailActivity;
import cn.galvivo.modules.im.ui.adapter.MessageAdapter;
import cn.galvivo.stub.server.Reply;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.activity.hanlder.ChatOpener;

import com.google.gson.JsonObject;
import com.tencent.ImCloud;
import com.tencent.TIMConversationType;
import com.tencent.TIMFriendResult;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMSoundElem;
import com.tencent.TIMValueCallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * A one-to-one chat opened the way the app opens it (ChatOpener, as the "chat" route and
 * the profile do): the IM login with the server's signature, the check before a private message,
 * sending a text that the other user's device gets, and that user's answer showing up; the check
 * refusing a peer the user does not follow until the user follows from the chat, or failing, and
 * the blacklist keeping a blocked peer out; a voice message from the peer showing its length and
 * playing when tapped.
 */
@RunWith(StubServerRunner.class)
public class ChatTest {
    private final StubServer server = StubServer.get();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ImCloud.reset();
        ActManager.setFromStart(true);
    }

    @After
    public void tearDown() {
        ImSupport.closeAll();
    }

    @Test
    public void aTextGoesToThePeerAndItsAnswerShowsInTheChat() {
        JsonObject me = login("13900001301");
        ImSupport.Peer peer = new ImSupport.Peer("小红");
        server.store().follows.put(me.get("id").getAsString() + ":" + peer.imId, Boolean.TRUE);

        ChatDetailActivity screen = openChat(peer);

        ((TextView) screen.findViewById(R.id.input)).setText("你好，小红");
        screen.findViewById(R.id.btn_send).performClick();
        until(() -> ImSupport.texts(peer.received).contains("你好，小红"));
        assertEquals(me.get("id").getAsString(), peer.received.get(peer.received.size() - 1).getSender());

        peer.send(TIMConversationType.C2C, me.get("id").getAsString(), "收到啦");
        RecyclerView list = screen.findViewById(R.id.list);
        until(() -> list.getAdapter().getItemCount() == 2);
        settle();
        assertTrue(ImSupport.rowText(list, 0).contains("你好，小红"));
        assertTrue(ImSupport.rowText(list, 1).contains("收到啦"));
    }

    @Test
    public void aVoiceMessageShowsItsLengthAndPlaysWhenTapped() {
        JsonObject me = login("13900001304");
        ImSupport.Peer peer = new ImSupport.Peer("小蓝");

        ChatDetailActivity screen = openChat(peer);

        TIMMessage voice = new TIMMessage();
        TIMSoundElem sound = new TIMSoundElem();
        sound.setData(new byte[]{1, 2, 3});
        sound.setDuration(3);
        voice.addElement(sound);
        assertEquals(0, peer.trySend(TIMConversationType.C2C, me.get("id").getAsString(), voice));
        RecyclerView list = screen.findViewById(R.id.list);
        until(() -> list.getAdapter().getItemCount() == 1);
        settle();
        MessageAdapter.MessageViewHolder row = (MessageAdapter.MessageViewHolder) ImSupport.row(list, 0);
        assertEquals("3\"", row.leftVoiceLength.getText().toString());
        assertEquals(View.VISIBLE, row.leftRedPoint.getVisibility());

        AnimationDrawable wave = (AnimationDrawable) ((ViewGroup) row.leftBubble.getChildAt(0)).getChildAt(0).getBackground();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        row.leftBubble.performClick();
        until(wave::isRunning);
        assertEquals(View.GONE, row.leftRedPoint.getVisibility());
        until(() -> !wave.isRunning());
    }

    @Test
    public void aPeerTheUserDoesNotFollowGetsNothingAndTheServersReasonShows() {
        login("13900001302");
        ImSupport.Peer peer = new ImSupport.Peer("陌生人");

        ChatDetailActivity screen = openChat(peer);

        ((TextView) screen.findViewById(R.id.input)).setText("在吗");
        screen.findViewById(R.id.btn_send).performClick();
        settle();
        assertEquals("关注对方后才可以发私信", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_attention).getVisibility());
        assertTrue(ImSupport.texts(peer.received).isEmpty());
    }

    @Test
    public void followingThePeerFromTheChatLetsTheNextTextThrough() {
        login("13900001306");
        ImSupport.Peer peer = new ImSupport.Peer("小紫");

        ChatDetailActivity screen = openChat(peer);
        ((TextView) screen.findViewById(R.id.input)).setText("在吗");
        screen.findViewById(R.id.btn_send).performClick();
        settle();
        screen.findViewById(R.id.tv_attention).performClick();
        until(() -> "关注成功,可以聊天了".equals(ShadowToast.getTextOfLatestToast()));
        settle();

        ((TextView) screen.findViewById(R.id.input)).setText("你好");
        screen.findViewById(R.id.btn_send).performClick();
        until(() -> ImSupport.texts(peer.received).contains("你好"));
    }

    @Test
    public void aCheckThatCannotReachTheServerSaysSoWhenSending() {
        login("13900001305");
        ImSupport.Peer peer = new ImSupport.Peer("小绿");
        server.route("GET", "v2/user/{user_id}/check_send_message", call -> Reply.HANG_UP);

        ChatDetailActivity screen = openChat(peer);

        ((TextView) screen.findViewById(R.id.input)).setText("在吗");
        screen.findViewById(R.id.btn_send).performClick();
        settle();
        assertEquals(app.getString(R.string.no_net), ShadowToast.getTextOfLatestToast());
        assertTrue(ImSupport.texts(peer.received).isEmpty());
    }

    @Test
    public void aBlockedPeerCanNoLongerReachTheUserUntilUnblocked() {
        JsonObject me = login("13900001303");
        String myIm = me.get("id").getAsString();
        ImSupport.Peer peer = new ImSupport.Peer("推销员");
        final boolean[] ready = {false};
        new LoginPresenter(app, new LiveEventListener() {
            @Override
            public void onReady() {
                ready[0] = true;
            }

            @Override
            public void onResult(boolean failed, String message) {
            }
        }).login();
        until(() -> ready[0]);

        final List<String> blocked = new ArrayList<>();
        BlacklistManager.addToBlacklist(Collections.singletonList(peer.imId), results(blocked));
        until(() -> blocked.size() == 1);
        assertEquals(20007, peer.trySend(TIMConversationType.C2C, myIm, "买保险吗"));
        assertEquals(0, TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer.imId).getLastMsgs(1).size());

        BlacklistManager.removeFromBlacklist(Collections.singletonList(peer.imId), results(blocked));
        until(() -> blocked.size() == 2);
        assertEquals(0, peer.trySend(TIMConversationType.C2C, myIm, "打扰了"));
        assertEquals(1, TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer.imId).getLastMsgs(5).size());
    }

    private static TIMValueCallBack<List<TIMFriendResult>> results(List<String> into) {
        return new TIMValueCallBack<List<TIMFriendResult>>() {
            @Override
            public void onError(int code, String desc) {
                into.add("error " + code);
            }

            @Override
            public void onSuccess(List<TIMFriendResult> list) {
                into.add("ok " + list.get(0).getStatus());
            }
        };
    }

    /** Opens the chat with the peer as the app does, once IM has signed in and the server has checked the peer. */
    private ChatDetailActivity openChat(ImSupport.Peer peer) {
        new ChatOpener(ImSupport.host()).openC2CChat(peer.imId, false);
        until(() -> server.lastCall("live/sign") != null);
        settle();
        ChatDetailActivity screen = openStarted(ChatDetailActivity.class).get();
        until(() -> server.lastCall("v2/user/" + peer.imId + "/check_send_message") != null);
        settle();
        return screen;
    }
}
