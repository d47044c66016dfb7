package cn.galvivo.util.service.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.activity.MainActivity;

import cn.galvivo.ormlite.dao.KeyValueDao;
import cn.galvivo.stub.server.SocketStub;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.util.event.ForegroundDetector;
import cn.galvivo.util.service.BackgroundService;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The long-lived socket. SocketService (started by MainActivity after the start screen)
 * connects to the socket address, takes the server's config pushes, acknowledges requests and
 * reports when the app comes to the foreground; a server's top_dialog shows its banner over the
 * screen in front.
 */
@RunWith(StubServerRunner.class)
public class SocketServiceTest {
    private final SocketStub socket = StubServer.get().socket();
    private ServiceController<SocketService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    private void startService() throws Exception {
        final int connected = socket.handshakes().size();
        service = Robolectric.buildService(SocketService.class,
                new Intent(RuntimeEnvironment.getApplication(), SocketService.class)).create();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return socket.handshakes().size() > connected;
            }
        });
    }

    private int responses() {
        int n = 0;
        for (JsonObject p : socket.received()) {
            if ("response".equals(p.get("type").getAsString())) n++;
        }
        return n;
    }

    /**
     * The packets the app sent in answer to requests, once there are this many.
     */
    private JsonObject lastResponseOnceThereAre(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return responses() >= count;
            }
        });
        JsonObject last = null;
        for (JsonObject p : socket.received()) {
            if ("response".equals(p.get("type").getAsString())) last = p;
        }
        return last;
    }

    private JsonObject statusReport(final String status) throws Exception {
        final JsonObject[] found = new JsonObject[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (JsonObject p : socket.received()) {
                    if (isStatusReport(p, status)) {
                        found[0] = p;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    private static boolean isStatusReport(JsonObject p, String status) {
        return "request".equals(p.get("type").getAsString())
                && status.equals(p.getAsJsonObject("body").getAsJsonObject("data").get("status").getAsString());
    }

    private int statusReports(String status) {
        int n = 0;
        for (JsonObject p : socket.received()) {
            if (isStatusReport(p, status)) n++;
        }
        return n;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void takesTheServersConfigAcknowledgesItAndReportsTheForeground() throws Exception {
        startService();
        assertTrue(socket.handshakes().get(socket.handshakes().size() - 1).startsWith("/v2 "));

        JsonObject config = new JsonObject();
        config.addProperty("heart_beat_interval", 60);
        config.addProperty("reconnect_max_interval", 30);
        int before = responses();
        int pushed = socket.push("config", config);
        assertTrue(pushed >= 1);

        JsonObject ack = lastResponseOnceThereAre(before + pushed);
        assertEquals(200, ack.get("status").getAsInt());
        assertEquals(60, SocketConfig.heartBeatInterval);
        assertEquals(30, SocketConfig.reconnectMaxInterval);
        // Kept for the next start.
        assertEquals(60, new JSONObject(KeyValueDao.getInstance().findByKey("socket_config_data")).getInt("heart_beat_interval"));

        // The foreground detector is process-wide and was registered with the first Application
        // of this JVM; every Robolectric test has its own.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ForegroundDetector.getInstance());
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.pause();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("app_status", statusReport("background").getAsJsonObject("body").get("action").getAsString());
        screen.resume();
        assertEquals("app_status", statusReport("foreground").getAsJsonObject("body").get("action").getAsString());
    }

    @Test
    public void aServiceStoppedAndStartedAgainReportsTheBackgroundOnce() throws Exception {
        startService();
        service.destroy();
        startService();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ForegroundDetector.getInstance());
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        int before = statusReports("background");

        screen.pause();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        waitFor(() -> statusReports("background") > before);
        Thread.sleep(200);
        assertEquals(before + 1, statusReports("background"));
    }

    @Test
    public void aStoppedServiceClosesItsSocketAndConnectsNoMore() throws Exception {
        startService();
        int open = socket.openConnections();
        int connected = socket.handshakes().size();

        service.destroy();
        service = null;
        waitFor(() -> socket.openConnections() < open);
        for (int i = 0; i < 3; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        assertEquals(connected, socket.handshakes().size());
    }

    @Test
    public void aTopDialogShowsItsBannerOverTheMainScreen() throws Exception {
        // the user has allowed what the app asks for, drawing over other apps too
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        // as Android does, the main screen gets the binder of the local service it binds
        Intent bind = new Intent(app, BackgroundService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(BackgroundService.class).onBind(bind));
        Robolectric.buildActivity(MainActivity.class).setup().visible();
        startService();

        JsonObject dialog = new JsonObject();
        dialog.addProperty("dialog_id", "d1");
        dialog.addProperty("user_name", "阿花");
        dialog.addProperty("content", "邀请你看她的直播");
        int before = responses();
        int pushed = socket.push("top_dialog", dialog);
        assertEquals(200, lastResponseOnceThereAre(before + pushed).get("status").getAsInt());
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (View banner : ((ShadowWindowManagerImpl) shadowOf(windows)).getViews()) {
                    TextView content = banner.findViewById(R.id.tv_push_content);
                    if (content != null && "邀请你看她的直播".contentEquals(content.getText())) {
                        return "阿花".contentEquals(((TextView) banner.findViewById(R.id.tv_push_title)).getText());
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void requestsOfUnknownActionsGetNoAnswer() throws Exception {
        startService();
        int before = responses();

        socket.push("no_such_action", new JsonObject());
        int pushed = socket.push("config", new JsonObject());

        // Packets are handled in order: the config's answer comes after any answer to the first.
        lastResponseOnceThereAre(before + pushed);
        Thread.sleep(200);
        assertEquals(before + pushed, responses());
    }
}
