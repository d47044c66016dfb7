/*
 * Bridge WebView whose constructors each enable DOM storage, install a chrome client and then let
 * the subclass register its JS handlers. The chrome client passes page titles and loading progress
 * to abstract hooks before running the default handling.
 */
package cn.galvivo.ui.view.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.github.lzyzsd.jsbridge.BridgeWebView;

public abstract class BaseWebView extends BridgeWebView {
    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // These run inside the superclass constructor, before any subclass field initialisers or
        // constructor body. registerHandlers and the hooks therefore cannot rely on subclass
        // fields being set yet.
        initSettings();
        registerHandlers();
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSettings();
        registerHandlers();
    }

    public BaseWebView(Context context) {
        super(context);
        initSettings();
        registerHandlers();
    }

    protected abstract void registerHandlers();

    protected abstract void onTitleReceived(String title);

    protected abstract void onProgressChanged(int newProgress);

    protected void initSettings() {
        getSettings().setDomStorageEnabled(true);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                onTitleReceived(title);
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Qualified with BaseWebView.this because, inside the anonymous client, the name
                // onProgressChanged resolves to the client's own two-argument method.
                BaseWebView.this.onProgressChanged(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
    }
}
