/*
 * Common base for the app's screens. It registers each instance with ActManager and restarts the
 * app when a screen other than StartActivity is created before the start flag is set. It pairs
 * analytics, crash-report and page-stat calls with onResume and onPause. It also routes the
 * hardware back key to a chosen view, tracks a dispatch listener key delivered in the act_code
 * extra, filters touch events, and owns a loading dialog plus a CompositeDisposable that is
 * disposed in onDestroy.
 */
package cn.galvivo.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.activity.StartActivity;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.handler.ErrorLogger;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.receiver.NetworkBroadcast;

import com.baidu.mobstat.StatService;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.disposables.CompositeDisposable;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * Intent extra holding the dispatch listener key; it is read at creation and again on every
     * new intent.
     */
    public static String actCodeExtra = "act_code";

    protected Activity activity;

    private View backFuncView;
    private boolean resumed;

    protected NetworkBroadcast networkReceiver = new NetworkBroadcast();

    private String dispatchListenerKey;

    protected CompositeDisposable disposables;

    private String pageName="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        // Registration and the disposables both come before the early return below, so onDestroy
        // still finds this instance listed and a non-null disposables to dispose.
        ActManager.INS.onActCreate(this);

        disposables = new CompositeDisposable();

        // Any screen other than StartActivity created while the start flag is unset restarts and
        // exits the app without running the rest of setup.
        if (getClass() != StartActivity.class && !ActManager.isFromStart()) {
            DebugLog.print("------> " + getClass().getSimpleName() + " not from startAct, restart from startAct");
            MyApplication.restartApp();
            MyApplication.exitApp();
            return;
        }

        if (savedInstanceState != null) {
            ErrorLogger.logActivityState("savedInstanceState", this, "savedInstanceState is not null");
        }

        StatService.setOn(this, 1);

        handleIntent(getIntent());

        // Posted so it runs after onCreate returns, when a subclass's setContentView has happened
        // and topBarLeftBtn can be found. A back view set explicitly earlier keeps priority.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (backFuncView == null) {
                    View topBarLeftBtn = findViewById(R.id.topBarLeftBtn);
                    if (topBarLeftBtn != null) {
                        setBackFuncView(topBarLeftBtn);
                    }
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String dispatchListenerKey = intent.getStringExtra(actCodeExtra);
        // A missing extra leaves any existing key untouched.
        if (dispatchListenerKey != null) {
            setDispatchListenerKey(dispatchListenerKey);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume, so each pause unregisters exactly what the
        // last resume registered.
        unregisterReceiver(networkReceiver);
        // baidu统计
        StatService.onPause(this);
        Analytics.onPageStop(this, getPauseStatData());
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    @Override
    protected void onResume() {
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, intentFilter);

        ActManager.INS.onActResume(this);
        // baidu统计
        StatService.onResume(this);

        Analytics.onPageStart(this, getResumeStatData());
        super.onResume();
        resumed = true;
        CrashReport.putUserData(this, "activity", getClass().getSimpleName());

        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(this.getClass().getName());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the listener held under this screen's key in ActivityDispatchManager; the key may
        // be null if no act_code extra ever arrived.
        ActivityDispatchManager.INS.removeDispatchListener(getDispatchListenerKey());

        ActManager.INS.onActDestory(this);
        disposables.dispose();
    }

    @Override
    public void onBackPressed() {
        // With a back view set, back only clicks it, and does nothing while the view is disabled;
        // without one, back simply finishes.
        if (backFuncView != null) {
            if (backFuncView.isEnabled()) {
                backFuncView.performClick();
            }
        } else {
            finish();
        }
    }

    public void setPageName(String name){
        this.pageName=name;
    }

    /**
     * 设置手机返回实体键的作用按钮
     *
     * @param btn 对应的按钮
     */
    public void setBackFuncView(View btn) {
        this.backFuncView = btn;
    }

    public String getDispatchListenerKey() {
        return dispatchListenerKey;
    }

    public void setDispatchListenerKey(String dispatchListenerKey) {
        // Replacing a key first removes the old key's listener from the manager; setting the same
        // key again removes that listener too.
        if (this.dispatchListenerKey != null) {
            ActivityDispatchManager.INS.removeDispatchListener(this.dispatchListenerKey);
        }

        this.dispatchListenerKey = dispatchListenerKey;
    }

    private long lastTouchTime;
    private boolean touchDebounceEnabled = true;
    private boolean multiTouchEnabled = false;

    public void setMultiTouchEnabled(boolean enabled) {
        multiTouchEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 未开启多点触控时拦截第二根手指的按下事件
        final int actionMask = ev.getAction() & MotionEvent.ACTION_MASK;

        if (!touchDebounceEnabled && actionMask == MotionEvent.ACTION_DOWN) {
            if (isRapidClick()) {
                return true;
            }
        } else if (!multiTouchEnabled && actionMask == MotionEvent.ACTION_POINTER_DOWN) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * A touch within 1000 ms of the last accepted one counts as rapid, and only accepted touches
     * move the timestamp. Touches at 0, 600 and 1200 ms give rapid at 600 and accepted at 1200; a
     * negative gap (clock moved back) is accepted.
     */
    public boolean isRapidClick() {
        boolean rapid = false;
        long now = System.currentTimeMillis();
        long timeDiff = now - lastTouchTime;
        if (timeDiff >= 0 && timeDiff <= 1000) {
            rapid = true;
        } else {
            lastTouchTime = now;
        }

        return rapid;
    }

    public String getActivityName() {
        return getClass().getName();
    }

    private LoadingDialog progressDialog;

    public void showCancelableLoading() {
        // A dialog already showing is left alone; an existing hidden one is reused rather than
        // rebuilt.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }

        if(progressDialog == null) {
            progressDialog = AppUtil.getCancelableProgressDialog(this, MyApplication.getContext().getString(R.string.loading));
        }

        AppUtil.safeShow(progressDialog);

    }

    public void hideCancelableLoading() {
        AppUtil.safeDismiss(progressDialog);
        // Cleared so the next showCancelableLoading creates a fresh dialog.
        progressDialog = null;
    }

    //统计数据
    protected JSONObject getResumeStatData() {
        return null;
    }

    protected JSONObject getPauseStatData() {
        return null;
    }
}
