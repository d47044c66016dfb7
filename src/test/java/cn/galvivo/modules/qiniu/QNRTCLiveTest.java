package cn.galvivo.modules.qiniu;

import static cn.galvivo.modules.av.ui.LiveSupport.action;
import static cn.galvivo.modules.av.ui.LiveSupport.hostSays;
import static cn.galvivo.modules.av.ui.LiveSupport.onWifi;
import static cn.galvivo.modules.av.ui.LiveSupport.openRoom;
import static cn.galvivo.modules.av.ui.LiveSupport.route;
import static cn.galvivo.modules.av.ui.LiveSupport.useEngine;
import static cn.galvivo.modules.im.ImSupport.host;
import static cn.galvivo.modules.im.ImSupport.login;
import static cn.galvivo.modules.im.ImSupport.openStarted;
import static cn.galvivo.modules.im.ImSupport.startedAny;
import static cn.galvivo.modules.im.ImSupport.text;
import static cn.galvivo.modules.im.ImSupport.until;
import static cn.galvivo.modules.im.ImSupport.apiAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.modules.im.ImSupport.Peer;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.modules.qiniu.livertc.ui.activity.QNRTCLiveActivity;
import cn.galvivo.modules.qiniu.livertc.ui.activity.QNRTCLiveFinishActivity;
import cn.galvivo.modules.qiniu.livertc.ui.activity.QNRTCPublishActivity;
import cn.galvivo.stub.server.Call;
import cn.galvivo.stub.server.LiveRoomRoutes;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import com.google.gson.JsonObject;
import com.qiniu.droid.rtc.QNRTCManager;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRemoteSurfaceView;
import com.qiniu.droid.rtc.QNRoomEventListener;
import com.qiniu.droid.rtc.RTCCloud;
import com.tencent.ImCloud;
import com.tencent.TIMMessage;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.view.v4.BaseRecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Qiniu live rooms (the server's live_param picks them): watching one from the route the home
 * tab and pushes open.
 */
@RunWith(StubServerRunner.class)
public class QNRTCLiveTest {

    @Before
    public void setUp() {
        ImCloud.reset();
        onWifi();
        ActManager.setFromStart(true);
        RTCCloud.reset();
        LiveRoomState.isHost = false;
        LiveRoomState.isPublishing = false;
        LiveRoomState.isMicOn = false;
        useEngine("qiniu");
    }

    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Opens the screen the app started; it is closed after the test (its room listeners go). */
    private <T extends Activity> ActivityController<T> opened(Class<T> type) {
        ActivityController<T> screen = openStarted(type);
        screens.add(screen);
        return screen;
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void viewerWatchesChatsAndSeesTheRoomEndWhenTheHostLeaves() throws Exception {
        Peer anchor = new Peer("Anchor");
        String roomId = openRoom(anchor, "Evening show").get("room_id").getAsString();
        JsonObject me = login("13900001201");

        route(host(), "live", "{\"id\":" + roomId + "}");
        until(() -> startedAny());
        ActivityController<QNRTCLiveActivity> live = opened(QNRTCLiveActivity.class);
        QNRTCLiveActivity screen = live.get();
        assertNotNull(StubServer.get().lastCall("qiniu/live/" + roomId + "/join"));
        until(() -> screen.getBusinessFragment() != null && screen.getBusinessFragment().getView() != null);

        // The host's name shows over the room's merged stream, which plays for a viewer.
        View business = screen.getBusinessFragment().getView();
        assertEquals("Anchor", ((TextView) business.findViewById(R.id.live_user_name)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textv_rtmp).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.qn_local_view).getVisibility());

        // My chat line reaches the room (command 2077) as the host's client gets it.
        ((EditText) business.findViewById(R.id.edit_text)).setText("hello anchor");
        business.findViewById(R.id.send_msg).performClick();
        until(() -> anchor.received.stream().anyMatch(m -> action(m) == 2077));
        TIMMessage chat = anchor.received.stream().filter(m -> action(m) == 2077).findFirst().get();
        assertEquals("hello anchor", new JSONObject(text(chat)).getJSONObject("actionParam").getString("text"));
        assertEquals(me.get("id").getAsString(), chat.getSender());

        // The host leaves (command 10002): the room ends for me and its end page opens.
        hostSays(anchor, roomId, 10002, null, null);
        until(() -> screen.isFinishing());
        openStarted(QNRTCLiveFinishActivity.class);
        assertTrue(LiveRoomState.hostId.equals(anchor.imId));
    }

    @Test
    public void hostOpensARoomWithItsLastCoverPublishesAndEndsIt() throws Exception {
        JsonObject me = login("13900001202");
        me.addProperty("passport_status", LiveRoomRoutes.PASSPORT_OK);
        String roomId = earlierShow(me);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        route(host(), "publish_live", "{}");
        until(() -> startedAny());
        QNRTCPublishActivity publish = opened(QNRTCPublishActivity.class).get();
        ((EditText) publish.findViewById(R.id.et_input_title)).setText("Night songs");
        publish.findViewById(R.id.tv_start_live).performClick();
        until(() -> startedAny());
        ActivityController<QNRTCLiveActivity> liveScreen = opened(QNRTCLiveActivity.class);
        QNRTCLiveActivity live = liveScreen.get();

        // The server opened the room with the title and the earlier cover; my device publishes in it.
        Call start = StubServer.get().lastCall("qiniu/live/" + roomId + "/update_and_start");
        assertEquals("Night songs", start.param("name"));
        assertEquals("live/cover.jpg", start.param("logo_path"));
        until(() -> RTCCloud.publishers(roomId).containsKey(me.get("id").getAsString()));
        assertEquals(View.VISIBLE, live.findViewById(R.id.qn_local_view).getVisibility());

        // A viewer's device in the room sees me publish with video.
        QNRTCManager viewerDevice = new QNRTCManager();
        List<String> heard = new ArrayList<>();
        viewerDevice.setRoomEventListener(recorder(heard));
        viewerDevice.initialize(RuntimeEnvironment.getApplication(), new QNRTCSetting(), null);
        viewerDevice.joinRoom(token(roomId, "42"));
        until(() -> heard.contains("onJoinedRoom"));
        assertEquals(Collections.singletonList(me.get("id").getAsString()), viewerDevice.getPublishingUserList());

        // Ending the show: the room is told (10002), the server ends it and the end page opens.
        live.findViewById(R.id.live_off).performClick();
        clickRight((MessageDialog) ShadowDialog.getLatestDialog());
        until(() -> StubServer.get().lastCall("live/" + roomId + "/end") != null && startedAny());
        until(() -> heard.contains("onRemoteUserLeaved " + me.get("id").getAsString()));
        // the room screen is told to close (it is on top, so it gets the intent)
        Intent finish = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(finish.getBooleanExtra("live_finish", false));
        liveScreen.newIntent(finish);
        assertTrue(live.isFinishing());
        openStarted(QNRTCLiveFinishActivity.class);
        assertEquals(0, apiAs(me, "GET", "live/" + roomId + "/heart_beat", null).getAsJsonObject("data").get("living").getAsInt());
        viewerDevice.destroy();
    }

    @Test
    public void viewerLinksWithVideoWhenTheHostAcceptsAndLeavesTheLink() throws Exception {
        Peer anchor = new Peer("Anchor");
        JsonObject room = openRoom(anchor, "Duet night");
        String roomId = room.get("room_id").getAsString();
        // the host's device publishes in its room
        QNRTCManager hostDevice = new QNRTCManager();
        List<String> hostHeard = new ArrayList<>();
        hostDevice.setRoomEventListener(recorder(hostHeard));
        hostDevice.initialize(RuntimeEnvironment.getApplication(), new QNRTCSetting(), null);
        hostDevice.joinRoom(room.getAsJsonObject("live_param").get("roomToken").getAsString());
        hostDevice.publish();
        JsonObject me = login("13900001203");
        String myId = me.get("id").getAsString();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        route(host(), "live", "{\"id\":" + roomId + "}");
        until(() -> startedAny());
        QNRTCLiveActivity screen = opened(QNRTCLiveActivity.class).get();
        until(() -> screen.getBusinessFragment() != null && screen.getBusinessFragment().getView() != null);

        // I ask the host for a video link (12060, to the host).
        screen.getBusinessFragment().getView().findViewById(R.id.live_wheat).performClick();
        clickRight((MessageDialog) ShadowDialog.getLatestDialog());
        until(() -> anchor.received.stream().anyMatch(m -> action(m) == 12060));

        // The host takes me on video (12070): I join the RTC room, publish video and see the host.
        hostSays(anchor, roomId, 12070, myId, null);
        until(() -> Boolean.TRUE.equals(RTCCloud.publishers(roomId).get(myId)));
        until(() -> hostHeard.contains("onRemotePublished " + myId));
        QNRemoteSurfaceView hostView = screen.findViewById(R.id.qn_remote_video1);
        until(() -> anchor.imId.equals(hostView.getStreamUserId()) && hostView.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.qn_local_view).getVisibility());

        // I leave the link: the host is told (12061) and my device leaves the RTC room.
        screen.getBusinessFragment().getView().findViewById(R.id.live_wheat).performClick();
        clickRight((MessageDialog) ShadowDialog.getLatestDialog());
        until(() -> anchor.received.stream().anyMatch(m -> action(m) == 12061));
        until(() -> hostHeard.contains("onRemoteUserLeaved " + myId));
        assertFalse(RTCCloud.members(roomId).contains(myId));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textv_rtmp).getVisibility());
        hostDevice.destroy();
    }

    @Test
    public void viewerSendsAGiftFromTheGiftPanel() throws Exception {
        Peer anchor = new Peer("Anchor");
        String roomId = openRoom(anchor, "Gift night").get("room_id").getAsString();
        JsonObject rose = new JsonObject();
        rose.addProperty("gift_id", "g1");
        rose.addProperty("name", "Rose");
        rose.addProperty("icon", "gifts/rose.png");
        rose.addProperty("price", 10);
        StubServer.get().store().list("live_gifts").add(rose);
        anchor.user.addProperty("cai_coin", 5);
        JsonObject me = login("13900001204");
        me.addProperty("diamond_count", 100);
        route(host(), "live", "{\"id\":" + roomId + "}");
        until(() -> startedAny());
        QNRTCLiveActivity screen = opened(QNRTCLiveActivity.class).get();
        until(() -> screen.getBusinessFragment() != null && screen.getBusinessFragment().getView() != null);

        // The gift panel lists the server's gifts and my diamonds.
        screen.getBusinessFragment().getView().findViewById(R.id.iv_send_gift).performClick();
        Dialog panel = ShadowDialog.getLatestDialog();
        GridView gifts = panel.findViewById(R.id.gv_gift);
        until(() -> gifts.getAdapter().getCount() == 1);
        assertEquals("钻石 100", ((TextView) panel.findViewById(R.id.tv_diamond_count)).getText().toString());

        // Sending the rose costs its price, and the room hears the gift (2074).
        gifts.performItemClick(gifts.getAdapter().getView(0, null, gifts), 0, 0);
        panel.findViewById(R.id.tv_send_gift).performClick();
        until(() -> "钻石 90".equals(((TextView) panel.findViewById(R.id.tv_diamond_count)).getText().toString()));
        assertNotNull(StubServer.get().lastCall("v1/live/gift/send/" + roomId + "/g1"));
        assertEquals(90, me.get("diamond_count").getAsInt());
        until(() -> anchor.received.stream().anyMatch(m -> action(m) == 2074));

        // The rose earns the host its price in coins, and the host's counter shows what the room got.
        assertEquals(15, anchor.user.get("cai_coin").getAsInt());
        TextView counter = screen.getBusinessFragment().getView().findViewById(R.id.like_count);
        until(() -> counter.getVisibility() == View.VISIBLE && "钻石 10".equals(counter.getText().toString()));
    }

    @Test
    public void viewersEnteringTheRoomAreCountedAndJoinItsTopList() throws Exception {
        Peer anchor = new Peer("Anchor");
        String roomId = openRoom(anchor, "Entries").get("room_id").getAsString();
        login("13900001206");
        route(host(), "live", "{\"id\":" + roomId + "}");
        until(() -> startedAny());
        QNRTCLiveActivity screen = opened(QNRTCLiveActivity.class).get();
        until(() -> screen.getBusinessFragment() != null && screen.getBusinessFragment().getView() != null);
        View business = screen.getBusinessFragment().getView();
        BaseRecyclerView<?, ?> head = business.findViewById(R.id.head_list);
        until(() -> head.getData().size() == 1);

        // Two more viewers enter: the server tells the room (command 10001), which counts them and
        // asks for its members again at its next refresh.
        for (String name : new String[]{"Ann", "Bob"}) {
            apiAs(StubServer.get().store().newUser(name, null), "GET", "qiniu/live/" + roomId + "/join", null);
        }
        until(() -> head.getData().size() == 3);
        assertEquals("3人", ((TextView) business.findViewById(R.id.live_num)).getText().toString());
        assertEquals("Ann", ((User) head.getData().get(1)).getName());
        assertEquals("Bob", ((User) head.getData().get(2)).getName());
    }

    @Test
    public void theRoomsTopListPutsWhoSpentMostFirst() throws Exception {
        Peer anchor = new Peer("Anchor");
        String roomId = openRoom(anchor, "Top").get("room_id").getAsString();
        JsonObject rose = new JsonObject();
        rose.addProperty("gift_id", "g1");
        rose.addProperty("price", 10);
        StubServer.get().store().list("live_gifts").add(rose);
        Peer quiet = new Peer("Quiet");
        Peer giver = new Peer("Giver");
        giver.user.addProperty("diamond_count", 30);
        apiAs(quiet.user, "GET", "qiniu/live/" + roomId + "/join", null);
        apiAs(giver.user, "GET", "qiniu/live/" + roomId + "/join", null);
        apiAs(giver.user, "GET", "v1/live/gift/send/" + roomId + "/g1", null);
        login("13900001205");

        route(host(), "live", "{\"id\":" + roomId + "}");
        until(() -> startedAny());
        QNRTCLiveActivity screen = opened(QNRTCLiveActivity.class).get();
        until(() -> screen.getBusinessFragment() != null && screen.getBusinessFragment().getView() != null);

        // The room's head list: the members, the one who spent most first, then by when they came.
        BaseRecyclerView<?, ?> head = screen.getBusinessFragment().getView().findViewById(R.id.head_list);
        until(() -> head.getData().size() == 3);
        assertEquals("top", StubServer.get().lastCall("live/" + roomId + "/users").param("kind"));
        assertEquals(giver.id(), ((User) head.getData().get(0)).getIdInServer().intValue());
        assertEquals(quiet.id(), ((User) head.getData().get(1)).getIdInServer().intValue());
    }

    /** The user's room, where an earlier show left its cover on the server. */
    public static String earlierShow(JsonObject user) {
        JsonObject earlier = new JsonObject();
        earlier.addProperty("logo_path", "live/cover.jpg");
        earlier.addProperty("logo_etag", "etag1");
        String roomId = apiAs(user, "GET", "qiniu/live/create_room", null).getAsJsonObject("data").get("room_id").getAsString();
        apiAs(user, "POST", "qiniu/live/" + roomId + "/update_and_start", earlier.toString());
        apiAs(user, "POST", "live/" + roomId + "/end", null);
        return roomId;
    }

    /** A room token for a user, as the server hands it out. */
    static String token(String roomId, String userId) {
        JsonObject access = new JsonObject();
        access.addProperty("roomName", roomId);
        access.addProperty("userId", userId);
        return "qnrtc:" + Base64.getEncoder().encodeToString(access.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A room listener that notes each event (name, then the user it is about). */
    static QNRoomEventListener recorder(List<String> heard) {
        return (QNRoomEventListener) Proxy.newProxyInstance(QNRTCLiveTest.class.getClassLoader(),
                new Class<?>[]{QNRoomEventListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 1 : "recorder";
                    }
                    heard.add(method.getName() + (args != null && args.length > 0 && args[0] instanceof String ? " " + args[0] : ""));
                    return null;
                });
    }

    /** Taps the dialog's right button, as the user does. */
    public static void clickRight(MessageDialog dialog) {
        dialog.findViewById(R.id.btn_right).performClick();
    }
}
