package cn.galvivo.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import cn.galvivo.R;
import cn.galvivo.consts.ApiConfig;
import cn.galvivo.modules.av.presenter.LiveSdkHelper;
import cn.galvivo.modules.main.ui.activity.StartActivity;
import cn.galvivo.react_native.RNBridgeModule;
import cn.galvivo.ui.handler.StartupTasks;
import cn.galvivo.util.AppInfoUtil;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ScreenshotObserver;
import cn.galvivo.util.crash.CrashHandler;
import cn.galvivo.util.crash.CrashReportSenderfactory;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.event.ForegroundDetector;

import com.baidu.mobstat.StatService;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Collections;
import java.util.List;

import org.acra.ACRA;
import org.acra.config.ConfigurationBuilder;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The application: holds the app context and the main-thread handler for the static helpers, and
 * does the start-up work (crash reporting, statistics, push, fonts, live SDK) once per process.
 */
public class MyApplication extends Application implements ReactApplication {

    private static MyApplication instance;
    private static Context context;
    private static Handler mainHandler;

    public static Typeface sDefaultTypeface = Typeface.DEFAULT;
    public static Typeface typeface = Typeface.DEFAULT;

    /**
     * 0 while the bundled zips are unpacked (AppInitTask), 1 once they are ready.
     */
    public static volatile int sInitFlag;

    /**
     * The React Native host of the RN pages (ReactFragment: "Find"); their native calls go to
     * RNBridgeModule.
     */
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.<ReactPackage>singletonList(new ReactPackage() {
                @Override
                public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                    return Collections.<NativeModule>singletonList(new RNBridgeModule(reactContext));
                }
            });
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AppConfig and MyPreference read the context in their static init: set it first.
        instance = this;
        context = getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());

        ForegroundDetector.init(this);
        initCrashReport();
        initStatistics();
        initPush();

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build());

        LiveSdkHelper.initSdk(this);
        StartupTasks.runStartupTasks();
        ScreenshotObserver.getInstance().register();
    }

    @SuppressWarnings("unchecked")
    private void initCrashReport() {
        try {
            ACRA.init(this, new ConfigurationBuilder(this)
                    .setReportSenderFactoryClasses(new Class[]{CrashReportSenderfactory.class})
                    .build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
        strategy.setAppChannel(AppInfoUtil.getChannel());
        strategy.setAppVersion(AppInfoUtil.getVersionName());
        CrashReport.setServerUrl(ApiConfig.getCrashReportUrl());
        CrashReport.initCrashReport(this, strategy);

        // Set last, so a crash saves the draft before ACRA reports it and the app exits.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }

    private void initStatistics() {
        // BaseActivity reports pages itself (onPageStart/onPageEnd).
        MobclickAgent.openActivityDurationTrack(false);
        StatService.setAppChannel(this, AppInfoUtil.getChannel(), true);
        StatService.start(this);

        Analytics.setReportUrl(ApiConfig.getStatsReportUrl());
        Analytics.start();
        Analytics.reportAppLaunch(SystemClock.uptimeMillis() - Process.getStartUptimeMillis());
        ForegroundDetector.getInstance().addListener(new ForegroundDetector.ForegroundListener() {
            @Override
            public void onForeground() {
                Analytics.onAppForeground();
            }

            @Override
            public void onBackground() {
                Analytics.heartbeat();
            }
        });
    }

    private void initPush() {
        if (AppUtil.DEVICE_XIAOMI.equals(Build.MANUFACTURER)) {
            MiPushClient.registerPush(this, AppUtil.MI_PUSH_KEY, AppUtil.MI_PUSH_VALUE);
        }
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return context;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static Handler getHandler() {
        return mainHandler;
    }

    public static String getResString(int resId) {
        return context.getString(resId);
    }

    public static String getAppString(int resId) {
        return context.getString(resId);
    }

    public static String getStringRes(int resId) {
        return context.getString(resId);
    }

    public static String getStringById(int resId) {
        return context.getString(resId);
    }

    /**
     * The screen as a rectangle at (0, 0): width() and height() in pixels.
     */
    public static Rect getScreenRect() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
    }

    public static Rect getScreenSize() {
        return getScreenRect();
    }

    public static Rect getScreenBounds() {
        return getScreenRect();
    }

    public static float getScreenDensity() {
        return context.getResources().getDisplayMetrics().density;
    }

    public static float getScaledDensity() {
        return context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static int getStatusBarHeight(Context ctx) {
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? ctx.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Starts the app again from StartActivity in a new task.
     */
    public static void restartApp() {
        Intent intent = new Intent(context, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void exitApp() {
        ActManager.INS.finishAllAct();
        Process.killProcess(Process.myPid());
    }
}
