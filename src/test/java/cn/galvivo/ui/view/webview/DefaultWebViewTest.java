package cn.galvivo.ui.view.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.json.JSONObject;
import cn.galvivo.consts.ApiConfig;
import cn.galvivo.net.ServerApi;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * What a page asks of the app's web view through the JS bridge: showMoreBtn goes to the screen's
 * callback and its answer goes back to the page; setTextSize zooms the page text. Only the app's
 * own pages get the user's atk.
 */
@RunWith(StubServerRunner.class)
public class DefaultWebViewTest {

    @Test
    public void thePageReachesTheScreenThroughTheBridge() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DefaultWebView webView = new DefaultWebView(activity);
        final int[] asked = new int[2];
        webView.setCallback(new DefaultWebView.EmptyWebCallback() {
            @Override
            public boolean openNativePage(JSONObject data) {
                return false;
            }

            @Override
            public boolean showMoreButton(int type, boolean show) {
                asked[0] = type;
                asked[1] = show ? 1 : 0;
                return true;
            }
        });

        fromPage(webView, "showMoreBtn", "{\"type\":2,\"show\":true}", "cb_1");
        assertEquals(2, asked[0]);
        assertEquals(1, asked[1]);
        String answer = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("cb_1") && answer.contains("\\\"ret\\\":true"));

        fromPage(webView, "setTextSize", "{\"percent\":150}", null);
        assertEquals(150, webView.getSettings().getTextZoom());
    }

    @Test
    public void onlyTheAppsOwnPagesGetTheUsersAtk() throws Exception {
        String phone = "13600008888";
        ServerApi.requestPhoneCode(phone, "login");
        String token = ServerApi.verifyPhoneCode(phone, StubServer.get().store().smsCodes.get(phone), "login", false);
        String atk = ServerApi.loginByPhoneToken(phone, token).getAtk();
        DefaultWebView webView = new DefaultWebView(Robolectric.buildActivity(Activity.class).setup().get());

        webView.loadUrl(ApiConfig.webBaseUrl + "pages/h5_agreement");
        fromPage(webView, "getInfo", "", "cb_1");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains(atk));

        webView.loadUrl("https://example.com/page");
        assertNull(shadowOf(webView).getLastAdditionalHttpHeaders().get("utk"));
        fromPage(webView, "getInfo", "", "cb_2");
        String answer = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("cb_2") && !answer.contains(atk));
    }

    /** What the page's script does: a call to a native handler through the bridge's JS interface. */
    private static void fromPage(WebView web, String handler, String data, String callbackId) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("WebViewJavascriptBridgeNative");
        Method call = bridge.getClass().getDeclaredMethod("callHandler", String.class, String.class, String.class);
        call.setAccessible(true);
        call.invoke(bridge, handler, data, callbackId);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
