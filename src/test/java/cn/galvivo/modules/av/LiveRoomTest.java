package cn.galvivo.modules.av;

import static cn.galvivo.modules.im.ImSupport.login;
import static cn.galvivo.modules.im.ImSupport.text;
import static cn.galvivo.modules.im.ImSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import cn.galvivo.modules.av.callback.LiveEventListener;
import cn.galvivo.modules.av.callback.LiveMessageListener;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.presenter.LiveHelper;
import cn.galvivo.modules.av.presenter.LoginPresenter;
import cn.galvivo.modules.im.ImSupport.Peer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.util.log.LogModule;

import com.google.gson.JsonObject;
import com.tencent.ImCloud;
import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMValueCallBack;
import com.tencent.ilivesdk.LiveCloud;
import com.tencent.ilivesdk.core.ILiveRoomManager;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The live room engine on the iLive and IM stand-ins (what LiveNewActivity runs through): a viewer
 * logged in through LoginPresenter joins a host's room with LiveHelper, gets the room's gift and
 * leave messages, goes on video mic when the host invites it, chats, and leaves the room.
 */
@RunWith(StubServerRunner.class)
public class LiveRoomTest {
    private static final int ROOM = 7001;

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Object[]> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        if (ILiveRoomManager.getInstance().isEnterRoom()) {
            ILiveRoomManager.getInstance().quitRoom(null);
        }
        ImCloud.reset();
        LiveCloud.reset();
        CurLiveInfo.onVideoChat = false;
        CurLiveInfo.onAudioChat = false;
    }

    @Test
    public void viewerJoinsGetsGiftsGoesOnMicChatsAndLeaves() throws Exception {
        String me = imLogin("13900001101");
        Peer host = hostRoom();

        LiveHelper helper = new LiveHelper(app, recorder(), LogModule.LIVE);
        helper.enterRoom();
        until(() -> heardCall("onMusicChanged") != null);
        assertTrue(LiveCloud.members(ROOM).contains(me));

        // The host's video shows; the host's gift message reaches the room listener parsed.
        hostSays(host, 2074, "{\"id\":\"g1\",\"name\":\"rose\",\"c\":2,\"u\":{\"id\":\"" + host.imId + "\",\"name\":\"host\"}}");
        until(() -> heardCall("onGiftMessage") != null);
        IMGiftMsg gift = (IMGiftMsg) heardCall("onGiftMessage")[0];
        assertEquals("rose", gift.name);
        assertEquals(2, gift.count);

        // The host invites me on video mic: my camera goes on and the room's members hear it.
        hostSays(host, 2061, me);
        until(() -> LiveCloud.hasCamera(me) && CurLiveInfo.onVideoChat);
        until(() -> heard.stream().anyMatch(call -> call[0].equals("onMemberIdsUpdate")
                && call[1].equals(LiveCloud.EVENT_HAS_CAMERA) && ((String[]) call[2])[0].equals(me)));

        // My barrage reaches the host as command 2077 and shows at once on my side.
        int before = host.received.size();
        helper.sendTextMessage("hello");
        until(() -> host.received.size() > before);
        JSONObject sent = new JSONObject(text(host.received.get(host.received.size() - 1)));
        assertEquals(2077, sent.getInt("userAction"));
        assertEquals("hello", new JSONObject(sent.getString("actionParam")).getString("text"));
        assertEquals("hello", heardCall("onBatchNotice")[2]);

        // The host leaves (command 2); I leave the room and its group.
        hostSays(host, 2, "");
        until(() -> heardCall("onMemberLeave") != null);
        assertEquals(host.imId, heardCall("onMemberLeave")[0]);
        helper.exitLive(false);
        until(() -> heardCall("onFlagChanged") != null);
        assertEquals(-1, LiveCloud.roomOf(me));
        helper.release();
    }

    @Test
    public void joiningARoomThatIsNotThereFails() {
        imLogin("13900001102");
        CurLiveInfo.room_id = ROOM;
        CurLiveInfo.is_host = false;
        CurLiveInfo.hostID = "nobody";

        LiveHelper helper = new LiveHelper(app, recorder(), LogModule.LIVE);
        helper.enterRoom();
        until(() -> heardCall("onFlagChanged") != null);
        assertFalse((Boolean) heardCall("onFlagChanged")[0]);
        assertEquals(-1, LiveCloud.roomOf(MySelfInfo.getInstance().getId()));
        assertTrue(LiveCloud.members(ROOM).isEmpty());
        helper.release();
    }

    @Test
    public void aBarragesNumberTagsReachTheRoomAsText() throws Exception {
        imLogin("13900001103");
        Peer host = hostRoom();
        LiveHelper helper = new LiveHelper(app, recorder(), LogModule.LIVE);
        helper.enterRoom();
        until(() -> heardCall("onMusicChanged") != null);

        hostSays(host, 2077, "{\"text\":\"hi\",\"tags\":[5]}");
        until(() -> heardCall("onBatchNotice") != null);
        assertEquals("5", ((List<?>) heardCall("onBatchNotice")[0]).get(0));
        helper.release();
    }

    /** Logs the app's user in to the server and, through LoginPresenter, to IM; its IM id. */
    private String imLogin(String phone) {
        JsonObject user = login(phone);
        final boolean[] ready = {false};
        new LoginPresenter(app, new LiveEventListener() {
            @Override
            public void onResult(boolean isOk, String msg) {
                throw new AssertionError("IM login: " + msg);
            }

            @Override
            public void onReady() {
                ready[0] = true;
            }
        }).login();
        until(() -> ready[0]);
        assertEquals(user.get("id").getAsString(), TIMManager.getInstance().getLoginUser());
        return MySelfInfo.getInstance().getId();
    }

    /** A host whose room (its AV room and IM group) is open with the camera on. */
    private Peer hostRoom() {
        Peer host = new Peer("host");
        ImCloud.createGroup(String.valueOf(ROOM), "AVChatRoom", "live", host.imId);
        LiveCloud.enter(ROOM, host.imId, host.imId, "Host", true, true, null);
        CurLiveInfo.room_id = ROOM;
        CurLiveInfo.is_host = false;
        CurLiveInfo.hostID = host.imId;
        return host;
    }

    /** A room command from the host, as the live SDK sends it. */
    private static void hostSays(Peer host, int cmd, String param) throws Exception {
        JSONObject data = new JSONObject();
        data.put("userAction", cmd);
        data.put("actionParam", param);
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(data.toString().getBytes(StandardCharsets.UTF_8));
        TIMMessage msg = new TIMMessage();
        msg.addElement(elem);
        final boolean[] sent = {false};
        host.im.getConversation(TIMConversationType.Group, String.valueOf(ROOM)).sendMessage(msg, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                throw new AssertionError("host send: " + desc);
            }

            @Override
            public void onSuccess(TIMMessage m) {
                sent[0] = true;
            }
        });
        until(() -> sent[0]);
    }

    /** A room listener that keeps every call it gets (name, then the arguments). */
    private LiveMessageListener recorder() {
        return (LiveMessageListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LiveMessageListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "recorder";
                    }
                    Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                    call[0] = method.getName();
                    if (args != null) System.arraycopy(args, 0, call, 1, args.length);
                    heard.add(call);
                    return null;
                });
    }

    /** The arguments of the last call of that name, null when none came. */
    private Object[] heardCall(String name) {
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (name.equals(heard.get(i)[0])) {
                Object[] args = new Object[heard.get(i).length - 1];
                System.arraycopy(heard.get(i), 1, args, 0, args.length);
                return args;
            }
        }
        return null;
    }
}
