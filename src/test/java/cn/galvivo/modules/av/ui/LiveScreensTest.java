package cn.galvivo.modules.av.ui;

import static cn.galvivo.modules.av.ui.LiveSupport.action;
import static cn.galvivo.modules.av.ui.LiveSupport.hostSays;
import static cn.galvivo.modules.av.ui.LiveSupport.onWifi;
import static cn.galvivo.modules.av.ui.LiveSupport.openRoom;
import static cn.galvivo.modules.av.ui.LiveSupport.route;
import static cn.galvivo.modules.im.ImSupport.host;
import static cn.galvivo.modules.im.ImSupport.login;
import static cn.galvivo.modules.im.ImSupport.openStarted;
import static cn.galvivo.modules.im.ImSupport.startedAny;
import static cn.galvivo.modules.im.ImSupport.text;
import static cn.galvivo.modules.im.ImSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.ui.activity.LiveFinishActivity;
import cn.galvivo.modules.av.ui.activity.LiveNewActivity;
import cn.galvivo.modules.av.ui.activity.LivePublishActivity;
import cn.galvivo.modules.im.ImSupport.Peer;
import cn.galvivo.modules.qiniu.QNRTCLiveTest;
import cn.galvivo.stub.server.Call;
import cn.galvivo.stub.server.P12Routes;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.util.MessageDialog;

import com.google.gson.JsonObject;
import com.tencent.ImCloud;
import com.tencent.TIMMessage;
import com.tencent.ilivesdk.LiveCloud;
import com.tencent.ilivesdk.core.ILiveRoomManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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

    @Test
    public void viewerWatchesChatsAndSeesTheRoomEndWhenTheHostLeaves() throws Exception {
        Peer anchor = new Peer("Anchor");
        String roomId = openRoom(anchor, "Morning show").get("room_id").getAsString();
        // the host's camera is on in its AV room
        LiveCloud.enter(Integer.parseInt(roomId), anchor.imId, anchor.imId, "Host", true, true, null);
        JsonObject me = login("13900001301");

        route(host(), "live", "{\"id\":" + roomId + "}");
        until(() -> startedAny());
        ActivityController<LiveNewActivity> live = opened(LiveNewActivity.class);
        assertNotNull(StubServer.get().lastCall("qiniu/live/" + roomId + "/join"));
        until(() -> LiveCloud.members(Integer.parseInt(roomId)).contains(me.get("id").getAsString()));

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
    public void hostOpensARoomWithItsLastCoverAndEndsIt() throws Exception {
        JsonObject me = login("13900001302");
        me.addProperty("passport_status", P12Routes.PASSPORT_OK);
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
}
