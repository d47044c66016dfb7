package cn.galvivo.util.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.galvivo.bean.PushHelper;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.modules.main.ui.activity.StartActivity;
import cn.galvivo.stub.server.Call;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.activity.SettingActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.service.GeTuiIntentService;
import cn.galvivo.util.service.GeTuiPushService;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Receiving pushes. The app registers with the push services (GeTui and Baidu from the
 * main screen, Mi push at start on Xiaomi phones), binds the ids they give it on the server, shows
 * the messages pushed to it and opens them when they are tapped.
 */
@RunWith(StubServerRunner.class)
public class PushTest {
    private final StubServer server = StubServer.get();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Long startTime = ApplicationCache.startTime;

    @After
    public void restoreStartTime() {
        ApplicationCache.startTime = startTime;
    }

    /**
     * Runs the intent services the push SDK started, as the system would.
     */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (GeTuiIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(GeTuiIntentService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    private Call await(String path, String key, String value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            for (Call call : server.calls(path)) {
                if (value.equals(call.param(key))) return call;
            }
            assertTrue("no " + path + " with " + key + "=" + value, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static JSONObject customContent(String route) throws Exception {
        return new JSONObject().put("from", "colorv").put("id", "7").put("channel", "getui").put("push_id", "p-7")
                .put("route", new JSONObject(route));
    }

    @Test
    public void aGeTuiMessageIsShownAndTappingItOpensTheApp() throws Exception {
        // What MainActivity does once started.
        PushManager.getInstance().initialize(app, GeTuiPushService.class);
        PushManager.getInstance().registerPushIntentService(app, GeTuiIntentService.class);
        String clientId = PushManager.getInstance().getClientid(app);
        assertEquals("getui", await("push/bind", "client_id", clientId).param("kind"));

        GTTransmitMessage message = new GTTransmitMessage();
        message.setTaskId("task-7");
        message.setMessageId("msg-7");
        message.setClientId(clientId);
        JSONObject payload = new JSONObject().put("title", "新作品").put("content", "你关注的人发布了作品")
                .put("custom_content", customContent("{\"page\":\"setting\"}").toString());
        message.setPayload(payload.toString().getBytes(StandardCharsets.UTF_8));
        GTIntentService.deliver(app, GeTuiIntentService.class, message);

        assertEquals("1", await("push/getui/stat", "push_id", "p-7").param("action"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("新作品", shadowOf(shown.get(0)).getContentTitle());

        // Tapped soon after the start (as StartActivity notes it): the message waits for the start
        // screen.
        ApplicationCache.startTime = System.currentTimeMillis();
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        app.sendBroadcast(tap);
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
        assertNotNull(ApplicationCache.pushHelper);
        assertEquals("2", await("push/getui/stat", "action", "2").param("action"));
    }

    @Test
    public void aGeTuiNotificationWithNoMessageBeforeItArrivesAndOpens() {
        ApplicationCache.startTime = 0L;
        GeTuiIntentService service = Robolectric.setupService(GeTuiIntentService.class);
        GTNotificationMessage notification = new GTNotificationMessage();
        notification.setTitle("新作品");

        service.onNotificationMessageArrived(app, notification);
        service.onNotificationMessageClicked(app, notification);

        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aPushOpenedWhileTheAppRunsGoesToItsRoute() throws Exception {
        ApplicationCache.startTime = 0L;

        PushHelper.handleCommonMessage(customContent("{\"page\":\"setting\"}").toString(), app);

        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnreadablePushOpensTheMessageList() {
        ApplicationCache.startTime = 0L;

        PushHelper.handleCommonMessage("{not json", app);

        assertEquals("cn.galvivo.modules.main.ui.activity.MessageActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMiAndBaiduPushIdsAreBoundOnTheServer() throws Exception {
        // MyApplication on a Xiaomi phone, and MainActivity.
        MiPushClient.registerPush(app, AppUtil.MI_PUSH_KEY, AppUtil.MI_PUSH_VALUE);
        // Baidu push is started once per process; stopping it (as on logout) lets it start again.
        AppUtil.stopPushWork(app);
        AppUtil.startPushWork(app);

        assertEquals("mipush", await("push/bind", "kind", "mipush").param("kind"));
        Call baidu = await("push/bind", "kind", "baidu");
        assertNotNull(baidu.param("client_id"));
        assertNotNull(baidu.param("push_user_id"));
    }
}
