package cn.galvivo.ui.view.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.json.JSONObject;
import cn.galvivo.testing.StubServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * What a page asks of the app's web view through the JS bridge: showMoreBtn goes to the screen's
 * callback and its answer goes back to the page; setTextSize zooms the page text.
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

    /** What the page's script does: a call to a native handler through the bridge's JS interface. */
    private static void fromPage(WebView web, String handler, String data, String callbackId) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("WebViewJavascriptBridgeNative");
        Method call = bridge.getClass().getDeclaredMethod("callHandler", String.class, String.class, String.class);
        call.setAccessible(true);
        call.invoke(bridge, handler, data, callbackId);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
