package cn.galvivo.modules.main.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.bean.eventbus.SelectPhotoEvent;
import cn.galvivo.consts.ApiConfig;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.activity.RoutinePostWebActivity;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * In-app web pages (H5Activity) opened by the url_open route: the page is loaded with the
 * user's session, names the top bar, opens native screens through the JS bridge and gets the
 * photos the user picks uploaded; an activity post's page (RoutinePostWebActivity) hears when the
 * user joined.
 */
@RunWith(StubServerRunner.class)
public class H5ActivityTest {
    private final StubServer server = StubServer.get();

    /** The screen the user opens the page from. */
    private Activity from;

    @Before
    public void setUp() throws Exception {
        ActManager.setFromStart(true);
        from = Robolectric.buildActivity(Activity.class).setup().get();
        String phone = "13600007777";
        ServerApi.requestPhoneCode(phone, "login");
        String token = ServerApi.verifyPhoneCode(phone, server.store().smsCodes.get(phone), "login", false);
        assertNotNull(ServerApi.loginByPhoneToken(phone, token));
    }

    @Test
    public void theUrlOpenRouteShowsThePageWhoseBridgeOpensNativeScreens() throws Exception {
        String url = server.baseUrl() + "activities/7/activity_detail";
        UnifyJumpHandler.INS.jump(from, new JSONObject().put("page", "url_open")
                .put("data", new JSONObject().put("url", url).put("top_bar", 1)), false);
        H5Activity page = open(shadowOf(from).getNextStartedActivity());
        WebView web = page.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);

        assertEquals(url, shadow.getLastLoadedUrl());
        JSONObject utk = new JSONObject(shadow.getLastAdditionalHttpHeaders().get("utk"));
        assertEquals(ServerApi.getCurrentUser().getAtk(), utk.getString("atk"));

        shadow.getWebChromeClient().onReceivedTitle(web, "夏日活动");
        assertEquals("夏日活动", ((TextView) page.findViewById(R.id.top_bar_title)).getText().toString());

        String next = server.baseUrl() + "activities/8/activity_detail";
        fromPage(web, "openNativePage", new JSONObject().put("page", "url_open")
                .put("data", new JSONObject().put("url", next)).toString());
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals(next, opened.getStringExtra("url"));
    }

    @Test
    public void aPickedPhotoIsUploadedAndHandedToThePage() throws Exception {
        H5Activity.start(from, server.baseUrl() + "activities/7/activity_detail", true);
        H5Activity page = open(shadowOf(from).getNextStartedActivity());
        WebView web = page.findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        File photo = new File(AppConfig.rootDir + "temp/h5_photo.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3, 4});
        }

        SelectPhotoEvent picked = new SelectPhotoEvent("");
        picked.imageCropPath = photo.getPath();
        EventBus.getDefault().post(picked);
        await("handed to the page", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("photo_upload"));

        assertEquals(4, server.store().files.get("temp/h5_photo.jpg").length);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("h5_photo.jpg"));
    }

    @Test
    public void anActivityPostShowsItsPageAndTellsItWhenTheUserJoined() throws Exception {
        PostBar post = new PostBar();
        post.setIdInServer(31);
        post.setKind("activities");
        post.setEveryoneScan(true);
        ActivityDispatchManager.INS.startPostActivity(from, post, 0);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(RoutinePostWebActivity.class.getName(), intent.getComponent().getClassName());
        intent.putExtra("slideCode", "s-1");
        RoutinePostWebActivity page = Robolectric.buildActivity(RoutinePostWebActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        assertEquals(ApiConfig.baseUrl + "activities/31/activity_detail", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());

        Intent join = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(31, join.getSerializableExtra("postId"));
        shadowOf(page).receiveResult(join, Activity.RESULT_OK, new Intent());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();

        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("join_done"));
    }

    private H5Activity open(Intent intent) {
        assertEquals(H5Activity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(H5Activity.class, intent).setup().get();
    }

    /** What the page's script does: a call to a native handler through the bridge's JS interface. */
    private static void fromPage(WebView web, String handler, String data) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("WebViewJavascriptBridgeNative");
        Method call = bridge.getClass().getDeclaredMethod("callHandler", String.class, String.class, String.class);
        call.setAccessible(true);
        call.invoke(bridge, handler, data, null);
        ShadowLooper.idleMainLooper();
    }

    private static void await(String what, BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(what, done.getAsBoolean());
    }
}
