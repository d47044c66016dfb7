/*
 * Android service that owns one message handler for its whole life. It loads the saved config,
 * builds the handler and connects. On each foreground or background switch it sends an app_status
 * request carrying the status and the current time in milliseconds. onStartCommand forwards a
 * non-empty msg extra as a raw frame, and onDestroy unregisters the listener and disconnects.
 * Binding returns null, so the service is only used by starting it.
 */
package cn.galvivo.util.service.socket;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.event.ForegroundDetector;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketService extends Service {
    private MessageHandler messageHandler;
    private ForegroundDetector.ForegroundListener foregroundListener;

    @Override
    public void onCreate() {
        super.onCreate();

        // Config is loaded before the handler is built, because the heartbeat timer reads its
        // interval only once, in the handler's constructor.
        SocketConfig.load();
        messageHandler = new MessageHandler(this);
        messageHandler.connect();

        foregroundListener = new ForegroundDetector.ForegroundListener() {
            @Override
            public void onForeground() {
                JSONObject data = new JSONObject();
                try {
                    data.put("status", "foreground");
                    data.put("timestamp", System.currentTimeMillis());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // While the socket is down the status update is lost, not queued.
                messageHandler.send(MessagePacket.buildRequest("app_status", data));
            }

            @Override
            public void onBackground() {
                JSONObject data = new JSONObject();
                try {
                    data.put("status", "background");
                    data.put("timestamp", System.currentTimeMillis());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                messageHandler.send(MessagePacket.buildRequest("app_status", data));
            }
        };
        ForegroundDetector.getInstance().addListener(foregroundListener);
    }

    @Override
    public void onDestroy() {
        // The detector is process-wide: its listener goes with the service, so a destroyed service
        // reports nothing more. Its socket is closed and not reconnected.
        ForegroundDetector.getInstance().removeListener(foregroundListener);
        messageHandler.disconnect();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service.
        if (intent != null) {
            String msg = intent.getStringExtra("msg");
            if (EmptyCheckUtil.hasText(msg)) {
                messageHandler.send(msg);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
