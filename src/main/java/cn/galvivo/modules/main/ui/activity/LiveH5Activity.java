/*
 * Hosts a web page in a DefaultWebView under a top bar whose title, progress, share and more
 * buttons are driven by callbacks from the page, and exchanges messages with the page's JavaScript
 * through named bridge handlers. The URL, top-bar visibility and a transparent-background flag
 * come from the extras written by start. The page loads on the first onResume, and later resumes
 * notify it through the "onResume" handler. Login and gift events reload the page, and a
 * photo-selection event uploads the cropped image on a worker thread before passing its path back
 * to the page. Share taps, menu choices and menu dismissals are reported through "onClickMenu".
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;

import cn.galvivo.R;
import cn.galvivo.application.DialogActivity;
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
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import com.github.lzyzsd.jsbridge.CallBackFunction;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveH5Activity extends DialogActivity implements View.OnClickListener {
    /**
     * Read from the "url" extra; it is loaded once in onResume and included in the resume stats.
     */
    protected String url;
    private Context context;
    protected DefaultWebView webView;
    protected H5TopBar topBar;
    /**
     * Stays false until the first onResume, which sets it even when there is no URL, so every
     * later resume takes the resume branch.
     */
    private boolean pageLoaded = false;
    /**
     * Read from the "translate" extra; when true, the web view background is set to transparent.
     */
    private boolean translucent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        translucent = getIntent().getBooleanExtra("translate", false);

        setContentView(R.layout.activity_h5);
        context = this;
        url = getIntent().getStringExtra("url");
        topBar = (H5TopBar) findViewById(com.moxin.caipai.R.id.top_bar);
        topBar.setVisibility(getIntent().getBooleanExtra("show_topbar", true) ? View.VISIBLE : View.GONE);
        findViewById(R.id.top_bar_back).setOnClickListener(this);
        findViewById(R.id.top_bar_close_left).setOnClickListener(this);
        findViewById(R.id.top_bar_share_right).setOnClickListener(this);
        findViewById(R.id.top_bar_setting).setOnClickListener(this);
        webView = (DefaultWebView) findViewById(R.id.web_view);
        if (translucent) {
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
        webView.setCallback(new DefaultWebView.EmptyWebCallback() {
            @Override
            public boolean openNativePage(JSONObject json) {
                // A page request to open a native screen is passed to UnifyJumpHandler; returning
                // true reports it as handled.
                UnifyJumpHandler.INS.jump(LiveH5Activity.this, json, false);
                return true;
            }

            @Override
            public void onTitleReceived(String title) {
                topBar.setTitle(title);
            }

            @Override
            public void onProgressChanged(int progress) {
                topBar.setProgress(progress);
            }

            @Override
            public boolean showMoreButton(int use_more_menu, final boolean show) {
                // The mode chooses the buttons: 0 hides share and shows more according to show, 1
                // shows share only, 2 shows both and 3 shows neither. Any other value leaves the
                // bar unchanged but still returns true.
                if (use_more_menu == 0) {
                    //title empty, option btn
                    topBar.setShareVisibility(false);
                    topBar.setMoreBtnVisibility(show);
                } else if (use_more_menu == 1) {
                    //title share, no more
                    topBar.setShareVisibility(true);
                    topBar.setMoreBtnVisibility(false);
                } else if (use_more_menu == 2) {
                    //title share, with more
                    topBar.setShareVisibility(true);
                    topBar.setMoreBtnVisibility(true);
                } else if (use_more_menu == 3) {
                    //title empty, no more
                    topBar.setShareVisibility(false);
                    topBar.setMoreBtnVisibility(false);
                }
                return true;
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // One fixed installer address also shows a toast first; every download, that one
                // included, is handed to openInBrowser.
                if ("https://t.alipayobjects.com/L1/71/100/and/alipay_wap_dc.apk".equals(downloadUrl)) {
                    ToastUtil.showToast(LiveH5Activity.this, "下载支付宝");
                }
                openInBrowser(downloadUrl);
            }
        });
        // Paired with the unregister in onDestroy, so the Subscribe methods below receive events
        // only while the activity exists.
        EventBus.getDefault().register(this);
    }

    /**
     * 下载应用，通过系统browser开启
     */
    private void openInBrowser(String downloadUrl) {
        // ACTION_VIEW with the BROWSABLE category lets a browser open the URL; startActivity
        // throws ActivityNotFoundException if nothing can handle it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(downloadUrl));
        startActivity(intent);
    }

    @Override
    protected JSONObject getResumeStatData() {
        // The stats payload is an object with a "url" key; a JSON error is printed and the object
        // is still returned.
        JSONObject obj = new JSONObject();
        try {
            obj.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Writes the three extras that onCreate reads.
     */
    public static void start(Context ctx, String url, boolean showTopBar, boolean translate, boolean newTask) {
        Intent intent = new Intent(ctx, LiveH5Activity.class);
        intent.putExtra("url", url);
        intent.putExtra("show_topbar", showTopBar);
        intent.putExtra("translate", translate);
        if (newTask) {
            PushHelper.openInNewTask(ctx, intent);
        } else {
            ctx.startActivity(intent);
        }
    }

    /**
     * Reloads the current page on the main thread whenever a LoginEvent is posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoginEvent e) {
        if (webView != null) {
            webView.reload();
        }
    }

    /**
     * A VideoSendGiftEvent reloads the page the same way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSendGiftEvent e) {
        if (webView != null) {
            webView.reload();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final SelectPhotoEvent event) {
        // Only events with a non-empty crop path start an upload; the progress dialog shown here
        // is dismissed when the upload finishes or when the signature request fails.
        if (EmptyCheckUtil.hasText(event.imageCropPath)) {
            final LoadingDialog dialog = AppUtil.showProgressDialog(this, "正在上传图片");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String rootDir = AppConfig.rootDir;
                    String realPath = event.imageCropPath;
                    // Strips the root directory to get a relative path; for example, rootDir
                    // "/r/app" and path "/r/app/img/1.jpg" give "/img/1.jpg".
                    if (event.imageCropPath.contains(rootDir)) {
                        //去掉root dir获取相对路径
                        realPath = event.imageCropPath.substring(rootDir.length());
                    }
                    final String photoPath = realPath;
                    UploadFile uploadFile = new UploadFile(MyApplication.getResString(R.string.cover_photo), photoPath, UploadActivity.FILE_TYPE.fmtp);
                    // The signature request runs synchronously on this worker thread; on false,
                    // the dialog is dismissed and a toast shown via the main handler.
                    boolean res = ServerApi.requestUploadSign(uploadFile);
                    if (res) {
                        CloudAdapter.UploadListener listener = new CloudAdapter.UploadListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onProgress(final int progress) {
                                // Progress is posted to the main handler before the dialog is
                                // touched.
                                MyApplication.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.setProgress(progress);
                                    }
                                });
                            }

                            @Override
                            public void onFinish(boolean success) {
                                // Whether or not success is true, the page receives the relative
                                // path under "photo_path" via callJs with option "photo_upload",
                                // and then the dialog is dismissed.
                                MyApplication.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject data = new JSONObject();
                                            data.put("photo_path", photoPath);
                                            callJs("photo_upload", data);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        AppUtil.safeDismiss(dialog);
                                    }
                                });
                            }

                            @Override
                            public void onError(String error) {

                            }
                        };

                        CloudAdapter.INSTANCE.writeFile(uploadFile, listener);
                    } else {
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                AppUtil.safeDismiss(dialog);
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
        // Pauses the web view with the activity; the matching webView.onResume runs in the
        // later-resume branch of onResume.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume loads url; each later resume resumes the web view and calls the page's
        // "onResume" handler with an empty payload.
        if (!pageLoaded) {
            if (webView != null && url != null) {
                webView.loadUrl(url);
            }
            pageLoaded = true;
        } else {
            webView.onResume();
            webView.callHandler("onResume", "", null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web history first and shows the close button after each step
        // back; with no history, the activity handles back normally.
        if (webView.canGoBack()) {
            webView.goBack();
            topBar.setCloseVisibility(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // A blank page is loaded before unregistering, so the current page is replaced before the
        // activity is destroyed.
        webView.loadUrl("about:blank");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The back button acts like the back key, close finishes regardless of web history, share
        // reports is_share true with no index, and setting asks the page for a menu.
        switch (v.getId()) {
            case R.id.top_bar_back://返回
                onBackPressed();
                break;
            case R.id.top_bar_close_left:
                finish();
                break;
            case R.id.top_bar_share_right:
                sendMenuClick(0, true);
                break;
            case R.id.top_bar_setting:
                showMenu();
                break;
        }
    }

    private void showMenu() {
        // Expects a result like {"items":["A","B"]}; each entry's position becomes its id ("0",
        // "1"), and a cancel item with id "-1" is added. An empty result shows nothing, and a
        // missing "items" key only prints the JSON error.
        webView.callHandler("getMenuList", "", new CallBackFunction() {
            @Override
            public void onCallBack(String result) {
                try {
                    if (EmptyCheckUtil.hasText(result)) {
                        JSONObject json = new JSONObject(result);
                        final JSONArray items = json.getJSONArray("items");
                        List<PopStringItem> data = new ArrayList<>();
                        for (int i = 0; i < items.length(); ++i) {
                            data.add(new PopStringItem("" + i, items.getString(i)));
                        }
                        data.add(new PopStringItem("-1", MyApplication.getResString(R.string.cancel)));

                        BottomPopDialog dialog = new BottomPopDialog(LiveH5Activity.this);
                        dialog.setItems(data);
                        // One object handles both clicks and dismissal, so it can tell whether the
                        // dialog closed after a choice.
                        MenuSelectListener listener = new MenuSelectListener();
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

    private class MenuSelectListener implements DialogInterface.OnDismissListener, PopStringDialog.PopItemListener {
        boolean clicked = false;

        @Override
        public void onItemClick(PopStringItem item) {
            // Turns the item id back into an index; the cancel item gives -1, the same value as a
            // plain dismissal.
            int idx = Integer.parseInt(item.getId());
            clicked = true;
            sendMenuClick(idx, false);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // With no click, dismissal reports -1; a click sets clicked, so a later dismissal
            // sends nothing more.
            if (!clicked) {
                sendMenuClick(-1, false);
            }
        }
    }

    /**
     * A menu choice sends {"index":2,"is_share":false}; a share tap sends only {"is_share":true}.
     */
    private void sendMenuClick(int index, boolean isShare) {
        JSONObject data = new JSONObject();
        try {
            if (!isShare) {
                data.put("index", index);
            }
            data.put("is_share", isShare);

            webView.callHandler("onClickMenu", data.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the payload as {"option":option,"data":data} and sends it through "functionInJs"; the
     * page's reply is ignored.
     */
    private void callJs(String option, JSONObject data) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("option", option);
            obj.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        webView.callHandler("functionInJs", obj.toString(), new CallBackFunction() {
            @Override
            public void onCallBack(String result) {

            }
        });
    }
}
