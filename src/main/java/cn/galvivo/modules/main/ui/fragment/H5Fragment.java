/*
 * Displays the web page named by the "url" argument in a DefaultWebView, with a progress bar, and
 * shows a pull-to-refresh blank view when there is no network. The bus is registered for the
 * fragment's whole lifetime, onCreate through onDestroy. A login event reloads through loadData
 * immediately when the page is visible, or marks pendingLoad so setUserVisibleHint reloads it
 * later. Requests from the page to open a native screen go to UnifyJumpHandler.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.modules.main.ui.views.H5Progress;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.webview.DefaultWebView;
import cn.galvivo.util.NetworkUtils;

import com.andview.refreshview.XRefreshView;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class H5Fragment extends BaseFragment {
    private String url;

    private H5Progress progressBar;
    private BlankView blankView;
    private DefaultWebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        url = getArguments().getString("url");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_h5, container, false);

        progressBar = (H5Progress) view.findViewById(R.id.h5_progress);

        blankView = (BlankView) view.findViewById(R.id.blank_view);
        blankView.setPullRefreshEnable(true);
        blankView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh() {
                loadPage();
            }
        });

        webView = (DefaultWebView) view.findViewById(R.id.web_view);
        webView.setCallback(new DefaultWebView.EmptyWebCallback() {
            @Override
            public boolean openNativePage(JSONObject page) {
                UnifyJumpHandler.INS.jump(getActivity(), page, false);
                return true;
            }

            @Override
            public void onProgressChanged(int newProgress) {
                progressBar.setProgress(newProgress);
                // At 100 percent the bar is hidden 300 ms later, so it can show full progress
                // first.
                if (newProgress >= 100) {
                    MyApplication.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    }, 300);
                }
            }
        });

        loadPage();

        return view;
    }

    @Override
    protected JSONObject getStatInfo() {
        // If putting the url fails, the trace is printed and an empty object is returned.
        JSONObject statInfo = new JSONObject();

        try {
            statInfo.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return statInfo;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoginEvent event) {
        if (getUserVisibleHint()) {
            loadData(null, false, true);
        } else {
            // Several login events while hidden collapse into one reload when the fragment becomes
            // visible.
            pendingLoad = true;
        }
    }

    boolean pendingLoad;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (pendingLoad) {
                // The flag is cleared after the reload, so the next visibility change does not
                // reload again.
                loadData(null, false, true);
                pendingLoad = false;
            }
        }
    }

    protected void loadPage() {
        // With no network, the blank view is shown and the refresh and progress indicators are
        // stopped, and the page is not requested.
        if (NetworkUtils.isNoNetwork()) {
            blankView.setVisibility(View.VISIBLE);
            blankView.setInfo("");
            blankView.stopRefresh();
            progressBar.setVisibility(View.GONE);
        } else {
            blankView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // 等待 WebView 初始化完成再加载 URL
            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] objects) {
                    String[] params = (String[]) objects;

                    return waitForWebView(params);
                }

                @Override
                protected void onPostExecute(Object o) {
                    onWebViewReady((Boolean) o);
                }

                protected Boolean waitForWebView(String... params) {
                    // Polls every 100 ms until webView is set. An interrupt is printed and the
                    // loop keeps waiting.
                    while (webView == null) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    return true;
                }

                // Runs on the main thread after the wait. isComplete is always true because
                // waitForWebView only returns true.
                protected void onWebViewReady(Boolean isComplete) {
                    if (isComplete) {
                        webView.loadUrl(url);
                    }
                    blankView.stopRefresh();
                }
            }.execute(new String[0]);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the fragment's pause and resume to the web view, so the page pauses and resumes
        // with it.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }
}
