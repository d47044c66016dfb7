package cn.galvivo.modules.av.ui;

import static cn.galvivo.modules.im.ImSupport.apiAs;
import static cn.galvivo.modules.im.ImSupport.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import cn.galvivo.modules.im.ImSupport.Peer;
import cn.galvivo.stub.server.LiveRoomRoutes;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.ui.handler.UnifyJumpHandler;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.google.gson.JsonObject;
import com.tencent.ImCloud;
import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMMessage;
import com.tencent.TIMValueCallBack;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * What these live tests share: a host (another user of the app, on IM) whose room the server has
 * made and opened, the host's room commands, and opening a route the way the app's screens do.
 */
public final class LiveSupport {
    private LiveSupport() {
    }

    /** A host that passed the real-name review and bound a phone; its room is live with this title. */
    public static JsonObject openRoom(Peer host, String title) {
        host.user.addProperty("passport_status", LiveRoomRoutes.PASSPORT_OK);
        host.user.addProperty("phone_number", "1390000" + host.id());
        JsonObject live = apiAs(host.user, "GET", "qiniu/live/create_room", null).getAsJsonObject("data");
        String roomId = live.get("room_id").getAsString();
        JsonObject body = new JsonObject();
        body.addProperty("name", title);
        body.addProperty("logo_path", "live/" + roomId + ".jpg");
        assertEquals(200, apiAs(host.user, "POST", "qiniu/live/" + roomId + "/update_and_start", body.toString())
                .get("state").getAsInt());
        // the room's chat group, as the host's client makes it when the room opens
        ImCloud.createGroup(roomId, "AVChatRoom", roomId, host.imId);
        return live;
    }

    /** The device is on Wi-Fi (on mobile data the rooms ask before playing). */
    public static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Picks the engine the server gives new rooms. */
    public static void useEngine(String engine) {
        StubServer.get().store().config.addProperty("live_engine", engine);
    }

    /**
     * A room command from the host to its room (or to one user when receiveId is set), as its client
     * sends it; param is a JSON object or text.
     */
    public static void hostSays(Peer host, String roomId, int action, String receiveId, Object param) throws Exception {
        JSONObject data = new JSONObject();
        data.put("userAction", action);
        if (receiveId != null) data.put("receiveId", receiveId);
        if (param != null) data.put("actionParam", param);
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(data.toString().getBytes(StandardCharsets.UTF_8));
        TIMMessage msg = new TIMMessage();
        msg.addElement(elem);
        final boolean[] sent = {false};
        host.im.getConversation(TIMConversationType.Group, roomId).sendMessage(msg, new TIMValueCallBack<TIMMessage>() {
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

    /** The room command (userAction) in a message of the room, -1 when it is none. */
    public static int action(TIMMessage message) {
        try {
            return new JSONObject(cn.galvivo.modules.im.ImSupport.text(message)).optInt("userAction", -1);
        } catch (org.json.JSONException e) {
            return -1;
        }
    }

    /** Opens a route as the app's screens do. */
    public static void route(Activity from, String page, String data) throws Exception {
        JSONObject route = new JSONObject();
        route.put("type", "open");
        route.put("page", page);
        route.put("data", new JSONObject(data));
        UnifyJumpHandler.INS.jump(from, route, false);
    }
}
