package cn.galvivo.modules.av.ui;

import static cn.galvivo.modules.av.ui.LiveSupport.action;
import static cn.galvivo.modules.im.ImSupport.apiAs;
import static cn.galvivo.modules.av.ui.LiveSupport.hostSays;
import static cn.galvivo.modules.av.ui.LiveSupport.onWifi;
import static cn.galvivo.modules.av.ui.LiveSupport.openRoom;
import static cn.galvivo.modules.av.ui.LiveSupport.route;
import static cn.galvivo.modules.im.ImSupport.host;
import static cn.galvivo.modules.im.ImSupport.login;
import static cn.galvivo.modules.im.ImSupport.openStarted;
import static cn.galvivo.modules.im.ImSupport.row;
import static cn.galvivo.modules.im.ImSupport.startedAny;
import static cn.galvivo.modules.im.ImSupport.text;
import static cn.galvivo.modules.im.ImSupport.until;
import static cn.galvivo.modules.main.ui.MainUiSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.ViewGroup;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.ui.views.DiamondBoxView;
import cn.galvivo.modules.av.model.bean.LiveBeautyBean;
import cn.galvivo.modules.av.model.bean.GroupLiveInfo;
import cn.galvivo.modules.av.ui.activity.GroupLiveChatActivity;
import cn.galvivo.modules.av.ui.activity.GroupLiveChatFinishActivity;
import cn.galvivo.modules.av.ui.activity.GroupLiveChatPublishActivity;
import cn.galvivo.modules.av.ui.activity.LiveDynamicListActivity;
import cn.galvivo.modules.av.ui.activity.LiveDynamicSettingActivity;
import cn.galvivo.modules.av.ui.activity.LiveFinishActivity;
import cn.galvivo.modules.av.ui.activity.LiveMusicActivity;
import cn.galvivo.modules.av.ui.activity.LiveNewActivity;
import cn.galvivo.modules.av.ui.activity.LivePlayBackActivity;
import cn.galvivo.modules.av.ui.activity.LivePublishActivity;
import cn.galvivo.modules.av.ui.dialog.OpenBoxDialog;
import cn.galvivo.modules.av.ui.dialog.RedBagDialog;
import cn.galvivo.modules.im.ImSupport.Peer;
import cn.galvivo.modules.main.ui.MainUiSupport;
import cn.galvivo.modules.main.ui.activity.BindPhoneActivity;
import cn.galvivo.modules.qiniu.QNRTCLiveTest;
import cn.galvivo.stub.server.Call;
import cn.galvivo.stub.server.LiveRoomRoutes;
import cn.galvivo.stub.server.GroupAndTopicRoutes;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.activity.AuthenticationActivity;
import cn.galvivo.ui.activity.MyLiveActivity;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.MessageDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tencent.ImCloud;
import com.tencent.TIMMessage;
import com.tencent.ilivesdk.LiveCloud;
import com.tencent.ilivesdk.core.ILiveRoomManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The live screens on the Tencent engine (rooms without live_param), reached from the app's routes.
 */
@RunWith(StubServerRunner.class)
public class LiveScreensTest {

    @Before
    public void setUp() {
        if (ILiveRoomManager.getInstance().isEnterRoom()) {
            ILiveRoomManager.getInstance().quitRoom(null);
        }
        ImCloud.reset();
        onWifi();
        ActManager.setFromStart(true);
        LiveCloud.reset();
        CurLiveInfo.is_host = false;
        CurLiveInfo.isLiving = false;
        CurLiveInfo.onVideoChat = false;
        CurLiveInfo.onAudioChat = false;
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

    /** The host's room is live with its camera on in its AV room. */
    private static String openTencentRoom(Peer anchor, String title) {
        String roomId = openRoom(anchor, title).get("room_id").getAsString();
        LiveCloud.enter(Integer.parseInt(roomId), anchor.imId, anchor.imId, "Host", true, true, null);
        return roomId;
    }

    /** Opens the room from its route, as the home tab does, until I am in its AV room. */
    private ActivityController<LiveNewActivity> watch(String roomId, JsonObject me) throws Exception {
        route(host(), "live", "{\"id\":" + roomId + "}");
        until(() -> startedAny());
        ActivityController<LiveNewActivity> live = opened(LiveNewActivity.class);
        assertNotNull(StubServer.get().lastCall("qiniu/live/" + roomId + "/join"));
        until(() -> LiveCloud.members(Integer.parseInt(roomId)).contains(me.get("id").getAsString()));
        return live;
    }

    @Test
    public void viewerWatchesChatsAndSeesTheRoomEndWhenTheHostLeaves() throws Exception {
        Peer anchor = new Peer("Anchor");
        String roomId = openTencentRoom(anchor, "Morning show");
        JsonObject me = login("13900001301");

        ActivityController<LiveNewActivity> live = watch(roomId, me);

        View screen = live.get().getWindow().getDecorView();
        until(() -> screen.findViewById(R.id.live_user_name) != null);
        assertEquals("Anchor", ((TextView) screen.findViewById(R.id.live_user_name)).getText().toString());

        // My barrage reaches the room as command 2077.
        ((EditText) screen.findViewById(R.id.edit_text)).setText("good morning");
        screen.findViewById(R.id.send_msg).performClick();
        until(() -> anchor.received.stream().anyMatch(m -> action(m) == 2077));
        TIMMessage chat = anchor.received.stream().filter(m -> action(m) == 2077).findFirst().get();
        assertTrue(text(chat).contains("good morning"));

        // The host leaves (command 2): the room closes for me and its end page opens.
        hostSays(anchor, roomId, 2, null, "");
        until(() -> startedAny());
        // the room screen is told to close (it is on top, so it gets the intent)
        Intent finish = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(finish.getBooleanExtra("live_finish", false));
        live.newIntent(finish);
        assertTrue(live.get().isFinishing());
        openStarted(LiveFinishActivity.class);
    }

    @Test
    public void viewersEnteringTheRoomAreCountedAndJoinItsTopList() throws Exception {
        Peer anchor = new Peer("Anchor");
        String roomId = openTencentRoom(anchor, "Evening show");
        JsonObject me = login("13900001314");

        LiveNewActivity live = watch(roomId, me).get();
        View screen = live.getWindow().getDecorView();
        until(() -> screen.findViewById(R.id.head_list) != null);
        BaseRecyclerView<?, ?> top = screen.findViewById(R.id.head_list);
        TextView count = screen.findViewById(R.id.live_num);
        // I am in its top list from the start
        until(() -> top.getData().size() == 1);

        // Two more viewers enter: the server tells the room (command 1), which counts them and
        // asks for its members again at its next refresh.
        for (String name : new String[]{"Ann", "Bob"}) {
            apiAs(StubServer.get().store().newUser(name, null), "GET", "qiniu/live/" + roomId + "/join", null);
        }
        until(() -> top.getData().size() == 3);
        assertEquals("top", StubServer.get().lastCall("live/" + roomId + "/users").param("kind"));
        assertEquals("3人", count.getText().toString());
        assertEquals("Ann", ((User) top.getData().get(1)).getName());
        assertEquals("Bob", ((User) top.getData().get(2)).getName());
        // the list shows an avatar for each of the three, side by side within it
        MainUiSupport.layout(live);
        assertEquals(3, top.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(top.getChildAt(i).findViewById(R.id.item_member_icon).isShown());
            assertTrue(top.getChildAt(i).getRight() <= top.getWidth());
        }
    }

    @Test
    public void aViewerEnteringSeesTheCountTheTopListAndTheHostsDiamondsAtOnce() throws Exception {
        JsonObject car = new JsonObject();
        car.addProperty("gift_id", "car");
        car.addProperty("name", "跑车");
        car.addProperty("price", 30);
        StubServer.get().store().list("live_gifts").add(car);
        Peer anchor = new Peer("Anchor");
        String roomId = openTencentRoom(anchor, "Cars");
        Peer fan = new Peer("Fan");
        fan.user.addProperty("diamond_count", 30);
        apiAs(fan.user, "GET", "qiniu/live/" + roomId + "/join", null);
        apiAs(fan.user, "GET", "v1/live/gift/send/" + roomId + "/car", null);
        JsonObject me = login("13900001315");

        // Nobody else enters or gives: the room's own answer fills the count, top list and counter.
        LiveNewActivity live = watch(roomId, me).get();
        until(() -> live.findViewById(R.id.head_list) != null
                && ((BaseRecyclerView<?, ?>) live.findViewById(R.id.head_list)).getData().size() == 2);
        assertEquals("2人", ((TextView) live.findViewById(R.id.live_num)).getText().toString());
        assertEquals("钻石 30", ((TextView) live.findViewById(R.id.like_count)).getText().toString());
        MainUiSupport.layout(live);
        RecyclerView top = live.findViewById(R.id.head_list);
        assertEquals(2, top.getChildCount());
        assertTrue(top.getChildAt(1).findViewById(R.id.item_member_icon).isShown());
    }

    @Test
    public void hostOpensARoomWithItsLastCoverAndEndsIt() throws Exception {
        JsonObject me = login("13900001302");
        me.addProperty("passport_status", LiveRoomRoutes.PASSPORT_OK);
        String roomId = QNRTCLiveTest.earlierShow(me);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        route(host(), "publish_live", "{}");
        until(() -> startedAny());
        LivePublishActivity publish = opened(LivePublishActivity.class).get();
        ((EditText) publish.findViewById(R.id.et_input_title)).setText("Tea time");
        publish.findViewById(R.id.tv_start_live).performClick();
        until(() -> startedAny());
        ActivityController<LiveNewActivity> live = opened(LiveNewActivity.class);

        // The server opened the room with the title and the earlier cover; my camera is on in it.
        Call start = StubServer.get().lastCall("qiniu/live/" + roomId + "/update_and_start");
        assertEquals("Tea time", start.param("name"));
        assertEquals("live/cover.jpg", start.param("logo_path"));
        String myId = me.get("id").getAsString();
        until(() -> LiveCloud.roomOf(myId) == Integer.parseInt(roomId) && LiveCloud.hasCamera(myId));
        // and my room's count shows (nobody watches yet)
        until(() -> "0人".equals(((TextView) live.get().findViewById(R.id.live_num)).getText().toString()));

        // Ending the show: the AV room closes, the server ends the room and the end page opens.
        live.get().findViewById(R.id.live_off).performClick();
        QNRTCLiveTest.clickRight((MessageDialog) ShadowDialog.getLatestDialog());
        until(() -> startedAny());
        Intent finish = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(finish.getBooleanExtra("live_finish", false));
        live.newIntent(finish);
        openStarted(LiveFinishActivity.class);
        assertEquals(-1, LiveCloud.roomOf(myId));
        until(() -> StubServer.get().lastCall("live/" + roomId + "/end") != null);
    }

    @Test
    public void followedHostsShowLiveOrCanBeUrgedAndNoticeSwitchesAreSaved() throws Exception {
        Peer onAir = new Peer("OnAir");
        openRoom(onAir, "Live now");
        Peer quiet = new Peer("Quiet");
        JsonObject me = login("13900001303");
        StubServer.get().store().follows.put(me.get("id").getAsString() + ":" + onAir.id(), true);
        StubServer.get().store().follows.put(me.get("id").getAsString() + ":" + quiet.id(), true);
        JsonObject notice = new JsonObject();
        notice.addProperty("id", "follow_live");
        notice.addProperty("text", "Followed hosts go live");
        notice.addProperty("open", true);
        StubServer.get().store().list("live_notice_settings").add(notice);

        // the home page's followed-live bar opens the list
        LiveDynamicListActivity.launch(host(), false);
        LiveDynamicListActivity list = opened(LiveDynamicListActivity.class).get();
        XBaseView<?, ?> rows = list.findViewById(R.id.recommend_recycler);
        until(() -> rows.getData().size() == 2);
        View live = row(rows.getRecyclerView(), 0).itemView;
        assertEquals("OnAir", ((TextView) live.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.VISIBLE, live.findViewById(R.id.living_box).getVisibility());

        // The host who is not live can be urged once.
        TextView urge = row(rows.getRecyclerView(), 1).itemView.findViewById(R.id.tv_encourage_living);
        assertEquals("催播", urge.getText().toString());
        urge.performClick();
        until(() -> "已催播".equals(((TextView) row(rows.getRecyclerView(), 1).itemView.findViewById(R.id.tv_encourage_living)).getText().toString()));
        assertNotNull(StubServer.get().lastCall("live/" + quiet.id() + "/encourage"));

        // The notice switches come from the server; turning one off saves them.
        list.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();
        LiveDynamicSettingActivity settings = opened(LiveDynamicSettingActivity.class).get();
        RecyclerView switches = settings.findViewById(R.id.recycler_dynamic_settings);
        until(() -> switches.getAdapter().getItemCount() == 1);
        View setting = row(switches, 0).itemView;
        assertEquals("Followed hosts go live", ((TextView) setting.findViewById(R.id.item_text)).getText().toString());
        View toggle = setting.findViewById(R.id.item_switch);
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        until(() -> StubServer.get().lastCall("live/recommend_set") != null);
        assertFalse(StubServer.get().lastCall("live/recommend_set").jsonObject().getAsJsonArray("settings")
                .get(0).getAsJsonObject().get("open").getAsBoolean());
    }

    @Test
    public void hostWatchesTheReplayOfTheLastShowWithItsChat() throws Exception {
        JsonObject me = login("13900001304");
        me.addProperty("passport_status", LiveRoomRoutes.PASSPORT_OK);
        String roomId = QNRTCLiveTest.earlierShow(me);
        long startAt = apiAs(me, "GET", "live/" + roomId + "/info", null).getAsJsonObject("data")
                .getAsJsonObject("live").get("start_at").getAsLong();
        // the IM service's export of the show's chat, kept with the replay
        String chat = "[{\"From_Account\":{\"id\":\"7\",\"name\":\"Fan\"},\"MsgTime\":" + (startAt + 1)
                + ",\"MsgBody\":[{\"MsgType\":\"TIMTextElem\",\"MsgContent\":{\"Text\":\"nice show\"}}]}]";
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(chat.getBytes(StandardCharsets.UTF_8));
        }
        StubServer.get().store().files.put("live/" + roomId + "/barrage.json.gz", gz.toByteArray());
        // the recording is a minute long (what the device's media framework reads of it)
        String video = StubServer.get().baseUrl() + "cdn/live/" + roomId + "/playback.mp4";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");

        // My live page lists the replay of my last show.
        route(host(), "my_live", "{}");
        MyLiveActivity mine = opened(MyLiveActivity.class).get();
        ((ViewPager) mine.findViewById(R.id.view_pager)).setCurrentItem(1);
        until(() -> mine.findViewById(R.id.x_base_view) != null
                && ((XBaseView<?, ?>) mine.findViewById(R.id.x_base_view)).getData().size() == 1);
        XBaseView<?, ?> replays = mine.findViewById(R.id.x_base_view);

        // Opening it plays the show and its chat comes back at its time.
        ((ItemViewHolder) row(replays.getRecyclerView(), 0)).contentView.performClick();
        until(() -> startedAny());
        LivePlayBackActivity replay = opened(LivePlayBackActivity.class).get();
        assertEquals(roomId, replay.getIntent().getStringExtra("roomId"));
        RecyclerView barrages = replay.findViewById(R.id.brv_barrage_list);
        until(() -> barrages.getAdapter() != null && barrages.getAdapter().getItemCount() > 0
                && cn.galvivo.modules.im.ImSupport.rowText(barrages, barrages.getAdapter().getItemCount() - 1).contains("nice show"));
    }

    @Test
    public void viewerChoosesASongForTheHost() throws Exception {
        Peer anchor = new Peer("Anchor");
        String roomId = openTencentRoom(anchor, "Songs");
        JsonObject song = new JsonObject();
        song.addProperty("song_id", "s1");
        song.addProperty("name", "Moonlight");
        song.addProperty("artist", "Lin");
        song.addProperty("duration", "03:20");
        StubServer.get().store().list("karaoke_songs").add(song);
        JsonObject me = login("13900001305");
        ActivityController<LiveNewActivity> live = watch(roomId, me);

        // the room's "ktv" option opens the song list
        LiveMusicActivity.start(live.get());
        LiveMusicActivity songs = opened(LiveMusicActivity.class).get();
        until(() -> songs.findViewById(R.id.x_base_view) != null
                && ((XBaseView<?, ?>) songs.findViewById(R.id.x_base_view)).getData().size() == 1);
        View row = row(((XBaseView<?, ?>) songs.findViewById(R.id.x_base_view)).getRecyclerView(), 0).itemView;
        assertEquals("Moonlight", ((TextView) row.findViewById(R.id.name)).getText().toString());

        // Choosing it (the free way) puts it on the host's list and the room hears of it (2075).
        row.findViewById(R.id.music_option).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_left).performClick();
        until(() -> anchor.received.stream().anyMatch(m -> action(m) == 2075));
        // the server tells the room while it handles the call, and keeps the call after
        until(() -> StubServer.get().lastCall("v1/live/karaoke/choose/" + roomId + "/s1") != null);
        assertEquals("normal", StubServer.get().lastCall("v1/live/karaoke/choose/" + roomId + "/s1").param("type"));
        JsonObject chosen = apiAs(anchor.user, "GET", "v1/live/karaoke/choose/" + roomId, null).getAsJsonObject("data");
        assertEquals("s1", chosen.getAsJsonArray("songs").get(0).getAsJsonObject().get("song_id").getAsString());
    }

    @Test
    public void memberOpensTheGroupVideoRoomAMemberJoinsAndTheHostEndsIt() throws Exception {
        JsonObject me = login("13900001306");
        String myId = me.get("id").getAsString();
        JsonObject group = GroupAndTopicRoutes.newGroup(StubServer.get().store(), me.get("id").getAsInt(), "Film club", "groups/club.jpg", "", "");
        String groupId = group.get("id").getAsString();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);

        // the group chat's video button opens the publish page, with the group's icon as cover
        route(host(), "publish_group_live", "{\"group_id\":\"" + groupId + "\"}");
        until(() -> startedAny());
        GroupLiveChatPublishActivity publish = opened(GroupLiveChatPublishActivity.class).get();
        ((EditText) publish.findViewById(R.id.et_input_title)).setText("Movie night");
        publish.findViewById(R.id.tv_start_live).performClick();
        until(() -> startedAny());
        me.addProperty("cai_coin", 35);
        ActivityController<GroupLiveChatActivity> room = opened(GroupLiveChatActivity.class);
        int roomId = GroupLiveInfo.room_id;
        Call start = StubServer.get().lastCall("v1/group/live/" + groupId + "/" + roomId + "/start");
        assertEquals("Movie night", start.param("title"));
        assertEquals("groups/club.jpg", start.param("logo_url"));
        until(() -> LiveCloud.roomOf(myId) == roomId);
        // the members list brings the coins the host holds now
        until(() -> "菜币 35".equals(((TextView) room.get().findViewById(R.id.cm_count)).getText().toString()));

        // another member joins while it is live
        Peer fan = new Peer("Fan");
        GroupAndTopicRoutes.addMember(group, fan.id(), GroupAndTopicRoutes.MEMBER);
        assertTrue(apiAs(fan.user, "GET", "v1/group/live/" + roomId + "/join", null).getAsJsonObject("data").get("living").getAsBoolean());

        // The member gives me a rose of 10 (as its app does): it shows in the room's chat and my
        // line rises by it.
        JsonObject rose = new JsonObject();
        rose.addProperty("gift_id", "g1");
        rose.addProperty("name", "Rose");
        rose.addProperty("price", 10);
        StubServer.get().store().list("live_gifts").add(rose);
        fan.user.addProperty("diamond_count", 10);
        assertEquals(200, apiAs(fan.user, "GET", "v1/group/live/send_gift/" + roomId + "/g1/" + myId, null).get("state").getAsInt());
        until(() -> texts(room.get().getWindow().getDecorView()).contains("Fan\n送了Rose"));
        until(() -> "菜币 45".equals(((TextView) room.get().findViewById(R.id.cm_count)).getText().toString()));

        // The host ends it: the AV room closes, the end page counts the member, the room is over.
        room.get().findViewById(R.id.group_chat_off).performClick();
        QNRTCLiveTest.clickRight((MessageDialog) ShadowDialog.getLatestDialog());
        until(() -> startedAny());
        room.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        GroupLiveChatFinishActivity end = opened(GroupLiveChatFinishActivity.class).get();
        assertEquals(-1, LiveCloud.roomOf(myId));
        until(() -> "1".equals(((TextView) end.findViewById(R.id.watch_count)).getText().toString()));
        assertEquals("10", ((TextView) end.findViewById(R.id.cm_count)).getText().toString());
        assertFalse(apiAs(fan.user, "GET", "v1/group/live/" + roomId + "/join", null).getAsJsonObject("data").get("living").getAsBoolean());
    }

    @Test
    public void publishingAsksForTheRealNameReviewThenForABoundPhone() throws Exception {
        JsonObject me = login("13900001307");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        // not reviewed: the review page opens instead of the publish page
        route(host(), "publish_live", "{}");
        until(() -> startedAny());
        Intent review = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), review.getComponent().getClassName());
        assertEquals(0, review.getIntExtra("passport_status", -1));

        // reviewed but with no phone: starting sends the host to bind one, the room stays closed
        me.addProperty("passport_status", LiveRoomRoutes.PASSPORT_OK);
        me.remove("phone_number");
        route(host(), "publish_live", "{}");
        until(() -> startedAny());
        opened(LivePublishActivity.class).get().findViewById(R.id.tv_start_live).performClick();
        Intent bind = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BindPhoneActivity.class.getName(), bind.getComponent().getClassName());
        assertTrue(StubServer.get().allCalls().stream().noneMatch(c -> c.path.endsWith("/update_and_start")));
    }

    @Test
    public void groupVideoIsForMembersAndAnEndedRoomOpensItsEndPage() throws Exception {
        Peer host = new Peer("Hostess");
        host.user.addProperty("phone_number", "13900001309");
        JsonObject group = GroupAndTopicRoutes.newGroup(StubServer.get().store(), host.id(), "Book club", "groups/book.jpg", "", "");
        String groupId = group.get("id").getAsString();
        int roomId = apiAs(host.user, "GET", "v1/group/live/" + groupId + "/create", null)
                .getAsJsonObject("data").get("room_id").getAsInt();
        apiAs(host.user, "POST", "v1/group/live/" + groupId + "/" + roomId + "/start", "{\"title\":\"Chapter one\"}");
        apiAs(host.user, "GET", "v1/group/live/" + roomId + "/finished", null);
        login("13900001308");

        // not a member: the server refuses and nothing opens
        route(host(), "publish_group_live", "{\"group_id\":\"" + groupId + "\"}");
        until(() -> "你不是该群成员".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(startedAny());

        // the room's link after it ended opens its end page
        route(host(), "group_live", "{\"id\":" + roomId + "}");
        until(() -> startedAny());
        GroupLiveChatFinishActivity end = opened(GroupLiveChatFinishActivity.class).get();
        until(() -> "Hostess".equals(((TextView) end.findViewById(R.id.group_name)).getText().toString()));
    }

    @Test
    public void aNewHostGetsTheServersBeautyLevelsWithItsDefaultPicked() throws Exception {
        for (String level : new String[]{"0", "1", "2"}) {
            JsonObject beauty = new JsonObject();
            beauty.addProperty("level", level);
            beauty.addProperty("white", Integer.parseInt(level) * 3);
            beauty.addProperty("editable", true);
            if (level.equals("1")) beauty.addProperty("selected", true);
            StubServer.get().store().list("live_beauty_levels").add(beauty);
        }
        JsonObject me = login("13900001310");
        me.addProperty("passport_status", LiveRoomRoutes.PASSPORT_OK);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        route(host(), "publish_live", "{}");
        until(() -> startedAny());
        LivePublishActivity publish = opened(LivePublishActivity.class).get();
        until(() -> StubServer.get().lastCall("live/beauty/config_get") != null);
        until(() -> LiveBeautyBean.liveBeautys.size() == 3);

        // The beauty button shows the server's levels, the server's default picked.
        publish.findViewById(R.id.set_beauty).performClick();
        Dialog beauty = ShadowDialog.getLatestDialog();
        RecyclerView levels = beauty.findViewById(R.id.recycler_level);
        assertEquals(3, levels.getAdapter().getItemCount());
        TextView picked = row(levels, 1).itemView.findViewById(R.id.tv_beauty_level);
        assertEquals("1", picked.getText().toString());
        assertTrue(picked.isSelected());
        assertFalse(row(levels, 0).itemView.findViewById(R.id.tv_beauty_level).isSelected());
    }

    @Test
    public void colouredBarrageCostsItsDiamondsAndScrollsThroughTheRoom() throws Exception {
        JsonObject gold = new JsonObject();
        gold.addProperty("barrage_id", "gold");
        gold.addProperty("title", "金色弹幕");
        gold.addProperty("price", 5);
        StubServer.get().store().list("live_barrages").add(gold);
        Peer anchor = new Peer("Anchor");
        String roomId = openTencentRoom(anchor, "Barrage");
        JsonObject me = login("13900001311");
        me.addProperty("diamond_count", 12);
        ActivityController<LiveNewActivity> live = watch(roomId, me);
        View screen = live.get().getWindow().getDecorView();
        until(() -> screen.findViewById(R.id.tv_color1) != null
                && "金色弹幕".equals(((TextView) screen.findViewById(R.id.tv_color1)).getText().toString()));

        // With the coloured barrage on, my text costs the type's price and the room sees it (2090).
        screen.findViewById(R.id.ll_color_switch).performClick();
        ((EditText) screen.findViewById(R.id.edit_text)).setText("好看");
        screen.findViewById(R.id.send_msg).performClick();
        until(() -> anchor.received.stream().anyMatch(m -> action(m) == 2090));
        until(() -> StubServer.get().lastCall("live/" + roomId + "/barrage/pay") != null);
        assertEquals("gold", StubServer.get().lastCall("live/" + roomId + "/barrage/pay").param("barrage_id"));
        assertEquals(7, me.get("diamond_count").getAsInt());
        TIMMessage barrage = anchor.received.stream().filter(m -> action(m) == 2090).findFirst().get();
        assertTrue(text(barrage).contains("好看"));
    }

    @Test
    public void aRedPacketSentFromTheRoomMenuIsPaidAndShowsInTheRoom() throws Exception {
        JsonObject redpack = new JsonObject();
        redpack.addProperty("title", "红包");
        redpack.addProperty("kind", "redpack");
        StubServer.get().store().list("live_host_options").add(redpack);
        JsonObject total = new JsonObject();
        total.addProperty("total", "10");
        StubServer.get().store().list("live_redpack_totals").add(total);
        JsonObject num = new JsonObject();
        num.addProperty("num", "2");
        StubServer.get().store().list("live_redpack_nums").add(num);
        JsonArray rules = new JsonArray();
        rules.add("每个红包至少1钻石");
        StubServer.get().store().config.add("live_redpack_rules", rules);
        StubServer.get().store().config.addProperty("box_delay", 0);
        Peer anchor = new Peer("Anchor");
        String roomId = openTencentRoom(anchor, "Packets");
        JsonObject me = login("13900001313");
        me.addProperty("diamond_count", 25);
        ActivityController<LiveNewActivity> live = watch(roomId, me);
        View screen = live.get().getWindow().getDecorView();
        until(() -> screen.findViewById(R.id.live_option) != null);

        // The room menu's red packet: 10 diamonds in 2 shares.
        screen.findViewById(R.id.live_option).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        RecyclerView options = menu.findViewById(R.id.option_recycler);
        until(() -> {
            layout(menu.getWindow().getDecorView());
            return options.getChildCount() == 1;
        });
        options.getChildAt(0).performClick();
        Dialog send = ShadowDialog.getLatestDialog();
        // the server's rules show once the dialog has its preview (and with it the pickers' choices)
        until(() -> texts(send.getWindow().getDecorView()).contains("每个红包至少1钻石"));
        pick(send, R.id.rl_diamond_count);
        pick(send, R.id.rl_bag_count);
        send.findViewById(R.id.iv_send_red_bag).performClick();
        until(() -> anchor.received.stream().anyMatch(m -> action(m) == 2081));
        until(() -> StubServer.get().lastCall("live/" + roomId + "/redpack/create") != null);
        assertEquals(15, me.get("diamond_count").getAsInt());
        assertEquals("2", StubServer.get().lastCall("live/" + roomId + "/redpack/create").param("num"));

        // The packet shows in the room as a box to open; opening it gives me a share, and its detail lists who got one.
        until(() -> findBox(screen) != null && findBox(screen).isShown());
        // (the room's box message says when it opens; a tap within that second still shows only its sender)
        java.util.regex.Matcher due = java.util.regex.Pattern.compile("box_ts\\\\?\":(\\d+)").matcher(
                text(anchor.received.stream().filter(m -> action(m) == 2081).findFirst().get()));
        assertTrue(due.find());
        until(() -> System.currentTimeMillis() / 1000 > Long.parseLong(due.group(1)));
        findBox(screen).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof RedBagDialog && me.get("diamond_count").getAsInt() > 15);
        Dialog opened = ShadowDialog.getLatestDialog();
        opened.findViewById(R.id.tv_check_detail).performClick();
        XBaseView<?, ?> takers = opened.findViewById(R.id.xbv_group);
        until(() -> takers.getData().size() == 1);
    }

    @Test
    public void theBoxTheBeatenBeastDropsIsOpenedInItsRoom() throws Exception {
        JsonObject nian = new JsonObject();
        nian.addProperty("hp", 30);
        nian.addProperty("drop", "box");
        nian.addProperty("reward_desc", "头像框");
        StubServer.get().store().config.add("live_nian", nian);
        JsonObject car = new JsonObject();
        car.addProperty("gift_id", "car");
        car.addProperty("price", 30);
        StubServer.get().store().list("live_gifts").add(car);
        String roomId = openTencentRoom(new Peer("Anchor"), "Nian");
        watch(roomId, login("13900001316"));

        // A fan's gift beats the beast, which drops a box (command 2093); I open it.
        Peer fan = new Peer("Fan");
        fan.user.addProperty("diamond_count", 30);
        apiAs(fan.user, "GET", "v1/live/gift/send/" + roomId + "/car", null);
        until(() -> ShadowDialog.getLatestDialog() instanceof OpenBoxDialog);
        Dialog box = ShadowDialog.getLatestDialog();
        box.findViewById(R.id.iv_open).performClick();
        until(() -> box.findViewById(R.id.rl_get).getVisibility() == View.VISIBLE);
        assertEquals("头像框", ((TextView) box.findViewById(R.id.tv_get_desc)).getText().toString());
        assertNotNull(StubServer.get().lastCall("live/nian/" + roomId + "/box/detail"));
    }

    /** Opens the picker under the button and takes its first choice. */
    private static void pick(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView choices = picker.findViewById(R.id.rcv_red_bag);
        until(() -> {
            layout(picker.getWindow().getDecorView());
            return choices.getChildCount() > 0;
        });
        choices.getChildAt(0).findViewById(R.id.cardview_container).performClick();
    }

    private static View findBox(View view) {
        if (view instanceof DiamondBoxView) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findBox(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
    }
}
