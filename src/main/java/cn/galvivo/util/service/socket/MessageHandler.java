/*
 * Keeps one WebSocket connection to the push server alive, answers its requests and reconnects
 * after every close. connect() builds a client whose callbacks move state from closed to
 * connecting to opened and back to closed. onClose schedules the next connect() on the handler,
 * with a delay that grows on each failure up to a cap and is reset by onOpen. A timer counts
 * heartbeat periods, and any text message or ping resets the count; once there are too many silent
 * periods the client is closed, which leads into the reconnect path. disconnect() stops all of
 * this for good.
 */
package cn.galvivo.util.service.socket;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import cn.galvivo.application.ActManager;
import cn.galvivo.consts.Settings;
import cn.galvivo.modules.av.ui.activity.GroupLiveChatActivity;
import cn.galvivo.modules.av.ui.activity.LiveNewActivity;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.main.ui.activity.VipOrderActivity;
import cn.galvivo.net.ApiClient;
import cn.galvivo.ui.activity.slide.AlbumEncodeActivity;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.event.Analytics;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.framing.Framedata;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *# 消息处理器
 *消息包：JSONObject{
 *     'version':2,
 *     'type': 'request' (可选值有：request,response),
 *     'id':'',
 *     'body':{
 *         'action': 'config' (可选值有：config配置,top_dialog推送对话框),
 *         'data':{}
 *      }
 *}
 */
public class MessageHandler {
    /**
     * Seconds to wait before the next reconnect; 0 means not yet set, so scheduleReconnect starts
     * from the minimum.
     */
    private int reconnectDelay = 0;
    /**
     * Counts heartbeat periods since the last open, message or ping.
     */
    private int missedHeartbeats = 0;    // 当前心跳次数
    /**
     * Set by disconnect(): no connection is made after it.
     */
    private boolean disconnected = false;

    /**
     * Only closed lets connect() build a new client, so a call while connecting or opened does
     * nothing.
     */
    private ConnectionState state = ConnectionState.closed;
    private Context context;
    /**
     * Tied to the looper of the thread that runs the constructor; reconnects and overlay display
     * are posted to it.
     */
    private Handler handler;
    private Timer timer;
    private org.java_websocket.client.WebSocketClient socketClient;

    public MessageHandler(Context context) {
        this.context = context;
        handler = new Handler();

        // 开始心跳
        timer = new Timer();
        // The timer starts at construction, before any connect(). Its first tick and its period
        // are both heartBeatInterval seconds, and that value is read only once here. Ticks while
        // not opened are ignored. With the defaults, four silent ticks (12 minutes) raise the
        // count to 4, which is above 3, and close the socket.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (state != ConnectionState.opened) return;
                missedHeartbeats += 1;
                // Closing leads to onClose, which marks the state closed and schedules the
                // reconnect.
                if (missedHeartbeats > SocketConfig.heartBeatMaxNoResponse) {
                    // 疑似断线，应该重新连接
                    socketClient.close();
                }
            }
        }, 1000 * SocketConfig.heartBeatInterval, 1000 * SocketConfig.heartBeatInterval);
    }

    // 开始连接
    public void connect() {
        // The flag stops the reconnect loop after disconnect().
        if (disconnected || state != ConnectionState.closed) return;

        String host = Settings.getInstance().getSocketAddress() + "/v2";
        if (EmptyCheckUtil.isBlankText(host)) {
            return;
        }

        Map<String, String> header = new HashMap<>();
        // The client info JSON goes to the server as the utk handshake header.
        header.put("utk", ApiClient.getClientInfoJson());
        // Uses the RFC 6455 draft, with the connect timeout converted from seconds to milliseconds
        // (the default 10 gives 10000).
        socketClient = new org.java_websocket.client.WebSocketClient(URI.create(host),
                new org.java_websocket.drafts.Draft_6455(),
                header, SocketConfig.timeout*1000) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                DebugLog.print("--socket connection success");

                // A successful open resets the backoff, so the next failure waits only the minimum
                // again.
                reconnectDelay = SocketConfig.reconnectMinInterval;  // 设置重连时间间隔为最小值
                missedHeartbeats = 0;
                state = ConnectionState.opened;
            }

            @Override
            public void onMessage(String message) {
                DebugLog.print("--socket message: " + message);
                // Any text from the server counts as proof of life for the heartbeat timer.
                missedHeartbeats = 0;

                // 消息处理
                String requestId = handleMessage(message);
                // Only requests with a handled action return an id; responses and unknown actions
                // get no reply.
                if (EmptyCheckUtil.hasText(requestId)) {
                    // 应答消息
                    MessageHandler.this.send(MessagePacket.buildResponse(requestId));
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                DebugLog.print("--socket close");

                // 自动重连
                state = ConnectionState.closed;
                // Runs on every close, whether local, remote or caused by the heartbeat timer.
                // After disconnect() the posted connect() sees the flag and returns, so no new
                // connection follows.
                scheduleReconnect();
            }

            @Override
            public void onError(Exception ex) {
                // Errors are only logged; reconnecting is left to onClose.
                DebugLog.print("--socket connection error: " + ex.getMessage());
            }

            @Override
            public void onWebsocketPing(WebSocket conn, Framedata frame) {
                // Calling super keeps the library's pong reply, and a ping also resets the
                // heartbeat count.
                super.onWebsocketPing(conn, frame);
                missedHeartbeats = 0;
            }
        };
        // State becomes connecting before the thread starts, so a second connect() in between
        // returns early.
        state = ConnectionState.connecting;
        startConnectThread();
    }

    // 发送消息
    public void send(String msg) {
        // Does nothing when there is no client yet. Library exceptions are only printed, and the
        // message is not queued for later.
        if (EmptyCheckUtil.hasText(msg) && socketClient != null) {
            DebugLog.print("--socket send: " + msg);

            try {
                socketClient.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 断开连接：停止心跳与重连，关闭当前连接
    public void disconnect() {
        // The flag is set first so that a reconnect already posted sees it. A cancelled Timer
        // cannot be rescheduled, so this handler cannot be used again.
        disconnected = true;
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
        if (socketClient != null) {
            socketClient.close();
        }
    }

    // 定时重连
    private void scheduleReconnect() {
        // The delay is 0 only until the first open or scheduled reconnect sets it.
        if (reconnectDelay == 0) {
            reconnectDelay = SocketConfig.reconnectMinInterval;
        }
        DebugLog.print("--socket will reconnect, delayed: " + reconnectDelay);

        // With the defaults, failures without an open wait 2, 3, 4 and so on up to 60 seconds. The
        // step is added only while the delay is below the maximum, so with a step of 7 the
        // sequence 2, 9, … 58 goes to 65 and stays there.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DebugLog.print("--socket reconnect");
                connect();
            }
        }, reconnectDelay * 1000);

        if (reconnectDelay < SocketConfig.reconnectMaxInterval) {
            reconnectDelay += SocketConfig.reconnectIntervalStep;
        }
    }

    /**
     * socketClient.connect() runs on its own thread so that connect() returns at once to its caller.
     */
    private void startConnectThread() {
        new Thread() {
            @Override
            public void run() {
                DebugLog.print("--socket connect");
                socketClient.connect();
            }
        }.start();
    }

    // 处理消息。返回应该回复的消息requestId。如果不需要回复则返回null
    private String handleMessage(String msg) {
        // Returns null for blank input, unparsable JSON, a missing body, any type other than
        // request, and unknown actions.
        if (EmptyCheckUtil.isBlankText(msg)) {
            return null;
        }

        // 消息解析
        JSONObject jsonObject, body;
        String type, requestId;
        try {
            jsonObject = new JSONObject(msg);
            // Every parsed message is reported, whatever its type.
            Analytics.reportStatus(179, jsonObject);
            body = jsonObject.optJSONObject("body");
            type = jsonObject.optString("type");
            // optString gives an empty string for a missing id, which the caller treats as no
            // reply.
            requestId = jsonObject.optString("id");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        if (body == null) return null;

        if ("request".equals(type)) {
            String action = body.optString("action");
            // config stores and applies the data, and is acknowledged even when data is absent.
            if ("config".equals(action)) {
                final JSONObject data = body.optJSONObject("data");
                if (data != null) {
                    SocketConfig.save(data);
                }
                return requestId;
            } else if ("top_dialog".equals(action)) {
                final JSONObject data = body.optJSONObject("data");
                // A top_dialog without data gets no reply.
                if (data == null) return null;

                // 在这些页面里，不弹出推送。
                for (WeakReference<Activity> act : ActManager.INS.getActs()) {
                    Activity activity = act.get();
                    if (activity == null) continue;

                    if (activity instanceof AlbumEncodeActivity
                            || activity instanceof VipCenterActivity
                            || activity instanceof VipOrderActivity
                            || activity instanceof LiveNewActivity
                            || activity instanceof GroupLiveChatActivity
                            ) {
                        return requestId;
                    }
                }

                // The foreground check runs on the handler's thread when the post runs. A push
                // that arrives while the app is in the background is acknowledged but never shown.
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        if (com.blankj.utilcode.util.AppUtils.isAppForeground()) {
                            new OverlayNotifier(context).showOverlay(data);
                        }
                    }
                });
                return requestId;
            }
        }

        return null;
    }

    private enum ConnectionState {
        connecting,     // 正在连接
        opened,         // 连接中
        closed          // 已断开连接
    }
}
