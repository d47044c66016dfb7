/*
 * Hosts a web page in a DefaultWebView and connects it to native UI. The url and top-bar
 * visibility come from intent extras, and the page loads on the first onResume. Web callbacks
 * drive the H5TopBar title, progress and share or more buttons, and native page jumps go through
 * UnifyJumpHandler. Native code calls page handlers named onResume, getMenuList, onClickMenu and
 * functionInJs. EventBus events reload the page after login or gift events, and a selected photo
 * is uploaded through ServerApi and CloudAdapter before its path is sent to the page.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.UploadFile;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.bean.eventbus.SelectPhotoEvent;
import cn.galvivo.bean.eventbus.VideoSendGiftEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.views.H5TopBar;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.activity.UploadActivity;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.ui.view.webview.DefaultWebView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;

import com.github.lzyzsd.jsbridge.CallBackFunction;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  通用H5网页跳转
 */
public class H5Activity extends BaseActivity implements View.OnClickListener {
    protected DefaultWebView webView;
    protected String url;
    protected H5TopBar topBar;
    private Context context;
    /**
     * Separates the first onResume, which loads url, from later ones, which resume the web view.
     */
    private boolean urlLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h5);
        context = this;
        url = getIntent().getStringExtra("url");
        topBar = (H5TopBar) findViewById(com.moxin.caipai.R.id.top_bar);
        // The top bar is shown unless the caller passes false for show_topbar.
        topBar.setVisibility(getIntent().getBooleanExtra("show_topbar", true) ? View.VISIBLE : View.GONE);
        findViewById(R.id.top_bar_back).setOnClickListener(this);
        findViewById(R.id.top_bar_close_left).setOnClickListener(this);
        findViewById(R.id.top_bar_share_right).setOnClickListener(this);
        findViewById(R.id.top_bar_setting).setOnClickListener(this);

        webView = (DefaultWebView) findViewById(R.id.web_view);
        webView.setCallback(new DefaultWebView.EmptyWebCallback() {
            @Override
            public boolean openNativePage(JSONObject json) {
                // Returning true tells the web view the jump was handled natively.
                UnifyJumpHandler.INS.jump(H5Activity.this, json, false);
                return true;
            }

            @Override
            public void onTitleReceived(String newTitle) {
                topBar.setTitle(newTitle);
            }

            @Override
            public void onProgressChanged(int newProgress) {
                topBar.setProgress(newProgress);
            }

            @Override
            public boolean showMoreButton(int mode, boolean show) {
                // Modes: 0 hides share and sets the more button from show, 1 shows share only, 2
                // shows both, 3 hides both; any other value leaves the bar unchanged.
                if (mode == 0) {
                    topBar.setShareVisibility(false);
                    topBar.setMoreBtnVisibility(show);
                } else if (mode == 1) {
                    topBar.setShareVisibility(true);
                    topBar.setMoreBtnVisibility(false);
                } else if (mode == 2) {
                    topBar.setShareVisibility(true);
                    topBar.setMoreBtnVisibility(true);
                } else if (mode == 3) {
                    topBar.setShareVisibility(false);
                    topBar.setMoreBtnVisibility(false);
                }
                // Reported as handled for every mode, including unknown ones.
                return true;
            }
        });
        webView.setDownloadListener(new WebDownloadListener());
        // Unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    private void openInBrowser(String url) {
        // Hands the url to any app that can view browsable links, such as a browser.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    protected JSONObject getResumeStatData() {
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Opens the page in the current task.
     */
    public static void start(Context context, String url, boolean showTopBar){
        startWithOptions(context, url, showTopBar, false);
    }

    public static void startWithOptions(Context context, String url, boolean showTopBar, boolean isFromWindow) {
        Intent intent = new Intent(context, H5Activity.class);
        intent.putExtra("url", url);
        intent.putExtra("show_topbar", showTopBar);
        if (isFromWindow) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Login and gift events are both handled by reloading the current page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoginEvent event) {
        if (webView != null) {
            webView.reload();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSendGiftEvent event) {
        if (webView != null) {
            webView.reload();
        }
    }

    private class WebDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // One fixed package link shows a toast first; every download url, that one included,
            // is then opened outside the app.
            if ("https://t.alipayobjects.com/L1/71/100/and/alipay_wap_dc.apk".equals(url)) {
                ToastUtil.showToast(H5Activity.this, "下载支付宝");
            }
            openInBrowser(url);
        }
    }

    /**
     * EventBus 处理返回的图片，上传，再发回js
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SelectPhotoEvent event) {
        // Only a non-empty crop path starts an upload; the progress dialog is shown on the main
        // thread before the worker starts.
        String path = event.imageCropPath;
        if(EmptyCheckUtil.hasText(path)){
            final LoadingDialog progressDialog = AppUtil.showProgressDialog(this, "正在上传图片");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String imgPath = path;
                    String rootDir = AppConfig.rootDir;
                    // Paths under the app root are sent relative to it, e.g. rootDir "/sdcard/app"
                    // and "/sdcard/app/img/a.jpg" give "/img/a.jpg".
                    if(event.imageCropPath.contains(rootDir)){
                        imgPath = event.imageCropPath.substring(rootDir.length());
                    }
                    final UploadFile userPhoto = new UploadFile(MyApplication.getResString(R.string.cover_photo), imgPath, UploadActivity.FILE_TYPE.fmtp);
                    // The signing request runs on the worker thread; only when it succeeds does
                    // the upload start, otherwise the dialog is closed and a toast shown.
                    if(ServerApi.requestUploadSign(userPhoto)){
                        // Final copy so the upload callbacks can read the relative path.
                        final String uploadPath = imgPath;
                        CloudAdapter.INSTANCE.writeFile(userPhoto, new CloudAdapter.UploadListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onProgress(final int progress) {
                                // Dialog updates are posted to the main handler rather than run on
                                // the callback's thread.
                                MyApplication.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setProgress(progress);
                                    }
                                });
                            }

                            @Override
                            public void onFinish(boolean uploadSuccess) {
                                MyApplication.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Sends
                                        // {"option":"photo_upload","data":{"photo_path":...}} to
                                        // the page, then closes the dialog.
                                        try {
                                            JSONObject json = new JSONObject();
                                            json.put("photo_path", uploadPath);
                                            callJs("photo_upload", json);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        AppUtil.safeDismiss(progressDialog);
                                    }
                                });

                            }

                            @Override
                            public void onError(String msg) {

                            }
                        });
                    } else {
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                AppUtil.safeDismiss(progressDialog);
                                ToastUtil.showToast(context, "上传获取签名失败");

                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // urlLoaded is set even when url is null, so loading is attempted only once.
        if (! urlLoaded) {
            if (webView != null && url != null) {
                webView.loadUrl(url);
            }
            urlLoaded = true;
        } else {
            webView.onResume();
            // Tells the page it became visible again, with empty data and no reply handler.
            webView.callHandler("onResume", "", null);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            // After going back in web history the close button appears, so the whole screen can be
            // left in one tap.
            topBar.setCloseVisibility(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the page before unregistering and letting the activity be destroyed.
        webView.loadUrl("about:blank");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_bar_back:
                onBackPressed();
                break;

            case R.id.top_bar_close_left:
                finish();
                break;

            case R.id.top_bar_share_right:
                // The share button reports a menu click flagged as share, with no index.
                sendMenuClick(0, true);
                break;

            case R.id.top_bar_setting:
                showMenu();
                break;
        }
    }

    private void showMenu() {
        // Asks the page for its menu, expected as {"items":[...]} of strings, and shows the items
        // in a bottom dialog; an empty reply shows nothing and bad JSON is only logged.
        webView.callHandler("getMenuList", "", new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                try {
                    if (EmptyCheckUtil.hasText(data)) {
                        JSONObject result = new JSONObject(data);
                        JSONArray items = result.getJSONArray("items");
                        List<PopStringItem> list = new ArrayList<>();
                        for (int i = 0; i < items.length(); i++) {
                            // Item ids are positions as strings, e.g. items ["A","B"] get ids "0"
                            // and "1".
                            list.add(new PopStringItem(i + "", items.getString(i)));
                        }
                        // Cancel gets id "-1", so choosing it reports -1, the same as a plain
                        // dismissal.
                        list.add(new PopStringItem("-1", MyApplication.getResString(R.string.cancel)));

                        BottomPopDialog dialog = new BottomPopDialog(H5Activity.this);
                        dialog.setItems(list);
                        MenuDismissListener listener = new MenuDismissListener();
                        // One listener handles both item clicks and dismissal so it can tell them
                        // apart.
                        dialog.setListener(listener);
                        dialog.setOnDismissListener(listener);
                        dialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void sendMenuClick(int position, boolean isShare) {
        try {
            JSONObject params = new JSONObject();
            if (!isShare) {
                // Example: position 1 sends {"index":1,"is_share":false}, while a share click
                // sends only {"is_share":true}.
                params.put("index", position);
            }
            params.put("is_share", isShare);
            webView.callHandler("onClickMenu", params.toString(), null);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Wraps the payload as option plus data and sends it through functionInJs; the reply is
     * ignored.
     */
    private void callJs(String option, JSONObject data) {
        JSONObject params = new JSONObject();
        try {
            params.put("option", option);
            params.put("data", data);
        } catch (JSONException e){
            e.printStackTrace();
        }
        webView.callHandler("functionInJs", params.toString(), new CallBackFunction() {
            @Override
            public void onCallBack(String data) {

            }
        });
    }

    private class MenuDismissListener implements DialogInterface.OnDismissListener, PopStringDialog.PopItemListener {
        /**
         * Set on item click so a dismissal that follows it does not report a second time.
         */
        boolean dismissedByItem = false;

        @Override
        public void onItemClick(PopStringItem item) {
            int position = Integer.parseInt(item.getId());
            dismissedByItem = true;

            sendMenuClick(position, false);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (!dismissedByItem) {
                // Closing without choosing an item reports index -1 to the page.
                sendMenuClick(-1, false);
            }
        }
    }

}
