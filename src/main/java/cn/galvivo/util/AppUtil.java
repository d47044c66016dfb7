/*
 * Groups static helpers used across the app with a few instance helpers reached through INS. They
 * build and show loading dialogs that refuse a finishing activity, show and hide the soft
 * keyboard, and convert dp, sp and px through densities held by MyApplication. Others handle
 * Base64, file deletion, installing a package, the login check, and starting and stopping the push
 * service with channel tags. The only mutable shared state is pushWorkStarted: startPushWork sets
 * it and stopPushWork clears it, so a repeated start is skipped until a stop.
 */
package cn.galvivo.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.view.BlackProgressDialog;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.WhiteProgressDialog;

import com.baidu.android.pushservice.PushManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public enum AppUtil {
    /**
     * The single enum constant; instance helpers are called as AppUtil.INS.method(...), while the
     * rest are static.
     */
    INS;

    public static final String DEVICE_HUWEI = "HUAWEI";

    public static final String DEVICE_XIAOMI = "Xiaomi";
    public static final String MI_PUSH_KEY = "YOUR_MI_PUSH_APP_ID";
    public static final String MI_PUSH_VALUE = "YOUR_MI_PUSH_APP_KEY";
    /**
     * Static flag that makes startPushWork run its body at most once until stopPushWork clears it.
     */
    private static boolean pushWorkStarted;

    /**
     * Works only when the context is an Activity and returns null otherwise or for a finishing
     * activity. If show() throws, the error is printed and the unshown dialog is still returned,
     * so callers must null-check the result.
     */
    public static LoadingDialog showProgressDialog(Context context, String msg) {
        if (context instanceof Activity) {
            LoadingDialog dialog = getProgressDialog((Activity) context, msg);
            if (dialog != null) {
                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return dialog;
        }
        return null;
    }

    /**
     * Same flow as showProgressDialog but builds the black dialog style through
     * getProgressDialogBlack.
     */
    public static LoadingDialog showProgressDialogBlack(Context context, String msg) {
        if (context instanceof Activity) {
            LoadingDialog dialog = getProgressDialogBlack((Activity) context, msg);
            if (dialog != null) {
                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return dialog;
        }
        return null;
    }

    /**
     * Returns true only when every char is an ASCII digit, scanning from the end. An empty string
     * gives true because the loop never runs, and "-1" or "1.5" give false.
     */
    public static boolean isNumeric(String str) {
        int i = str.length();
        while (--i >= 0) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    private static LoadingDialog getProgressDialogBlack(Activity activity, String progressMsg) {
        // Returns null for a null or finishing activity so no dialog is built on a window that is
        // going away.
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        LoadingDialog progressDialog = new BlackProgressDialog(activity, progressMsg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        return progressDialog;
    }

    public static LoadingDialog getProgressDialog(Activity activity, String progressMsg) {
        return getProgressDialog(activity, progressMsg, null);
    }

    /**
     * Neither the back key nor outside touches dismiss this dialog; cancelListener may be null, as
     * the two-argument overload passes.
     */
    public static LoadingDialog getProgressDialog(Activity activity, String progressMsg, Callbacks.ResultCallback cancelListener) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        LoadingDialog progressDialog = new WhiteProgressDialog(activity, progressMsg);
        progressDialog.setCancelable(false);
        progressDialog.setCancelListener(cancelListener);
        progressDialog.setCanceledOnTouchOutside(false);

        return progressDialog;
    }

    public static LoadingDialog getCancelableProgressDialog(Activity activity, String msg) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        LoadingDialog dialog = new WhiteProgressDialog(activity, msg);
        // Unlike the other builders this one does not call setCancelable and sets LoadingDialog's
        // own touch-outside option to true before setCanceledOnTouchOutside(false).
        dialog.setCancelOnTouchOutside(true);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    public static LoadingDialog getHorizontalProgressDialog(Activity activity, String progressMsg, boolean cancelable) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        LoadingDialog progressDialog = new WhiteProgressDialog(activity, progressMsg);
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(false);
        // Progress starts at 0 so later setProgress updates count up from empty; cancelable
        // affects only the back key, outside touches stay off.
        progressDialog.setProgress(0);

        return progressDialog;
    }

    /**
     * Overload that stays non-cancelable and takes a cancelListener, which may be null.
     */
    public static LoadingDialog getHorizontalProgressDialog(Activity activity, String progressMsg, Callbacks.ResultCallback cancelListener) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        LoadingDialog progressDialog = new WhiteProgressDialog(activity, progressMsg);
        progressDialog.setCancelable(false);
        progressDialog.setCancelListener(cancelListener);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgress(0);

        return progressDialog;
    }

    public static String getUUID() {
        // Removing the four dashes leaves 32 lowercase hex characters, e.g. "123e4567-e89b-..."
        // becomes "123e4567e89b...".
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    public static void closeKeyBoard(View editView) {
        if (editView == null) {
            return;
        }
        // Focus is cleared before hiding so the view no longer holds input focus once the keyboard
        // is gone.
        editView.clearFocus();
        InputMethodManager imm = (InputMethodManager) editView.getContext().getSystemService
                (Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
    }

    public static void showKeyBoard(EditText editView) {
        if (editView == null) {
            return;
        }
        editView.requestFocus();
        InputMethodManager imm = (InputMethodManager) editView.getContext().getSystemService
                (Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current keyboard state instead of forcing it open;
        // HIDE_NOT_ALWAYS lets a later non-forced hide close it.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void closeKeyBoard(Activity activity) {
        if (activity == null) {
            return;
        }
        //要求当前窗口有焦点
        if (activity.getCurrentFocus() != null) {
            // The focused view supplies the window token needed to hide the keyboard; with no
            // focused view there is no token, so nothing is done.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService
                    (Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } else {
            return;
        }
    }

    public static void keepScreenOn(Activity activity) {
        // The flag holds only while this activity's window is shown; cancelKeepScreenOn must be
        // called on the same activity to clear it.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void cancelKeepScreenOn(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static float dp2pxFloat(float dpValue) {
        // Density comes from MyApplication, e.g. 3.0 turns 10dp into 30.0px; dp2px rounds that to
        // the nearest int.
        float scale = MyApplication.getScreenDensity();
        return dpValue * scale;
    }

    public static int dp2px(float dpValue) {
        return Math.round(dp2pxFloat(dpValue));
    }

    public static float px2dpFloat(float px) {
        // Inverse of dp2pxFloat: at density 2.0, 45px gives 22.5dp, which px2dp rounds to 23 with
        // Math.round.
        return 1.0f * px / MyApplication.getScreenDensity();
    }

    public static int px2dp(float px) {
        return Math.round(px2dpFloat(px));
    }

    public static int px2sp(float pxValue) {
        final float fontScale = MyApplication.getScaledDensity();
        // Adding 0.5 before the int cast rounds to nearest for non-negative values, e.g. 31px at
        // scaled density 2.0 gives 15.5 + 0.5, so 16.
        return (int) (pxValue / fontScale + 0.5f);
    }

    public static int sp2px(float spValue) {
        final float fontScale = MyApplication.getScaledDensity();
        // Same rounding in the other direction: 14sp at scaled density 1.5 gives 21.0 + 0.5, so
        // 21.
        return (int) (spValue * fontScale + 0.5f);
    }

    public static void requestMediaScan(Context context, String path) {
        try {
            // Asks the media scanner to index one file so it shows up in media queries; any
            // exception from building the Uri or broadcasting is printed and ignored.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(path);
            intent.setData(Uri.fromFile(file));
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取一个view相对于一个特定的view的x,y坐标
     *
     * @param view          view
     * @param ancester      参考的view
     * @param xyCoordinates 坐标，[x,y]
     * @return 累计缩放比例
     */
    public static float getCoordRelative(View view, View ancester, int[] xyCoordinates) {
        // Works on a float copy so matrix mapping keeps fractions until the final rounding; the
        // caller's array is overwritten with the result.
        float[] xy = new float[2];
        xy[0] = xyCoordinates[0];
        xy[1] = xyCoordinates[1];
        // Applies this view's own transform (scale, rotation, translation) before adding its
        // position inside the parent.
        view.getMatrix().mapPoints(xy);
        float scale = 1.0f * view.getScaleX();
        xy[0] += view.getLeft();
        xy[1] += view.getTop();
        ViewParent viewParent = view.getParent();
        // Climbs while the parent is a View and not the ancestor; if the ancestor is never met,
        // the loop stops at the view root and the result is relative to it.
        for (; viewParent instanceof View && viewParent != ancester; viewParent = ((View) viewParent).getParent()) {
            View viewRelative = (View) viewParent;
            viewRelative.getMatrix().mapPoints(xy);
            scale *= viewRelative.getScaleX();
            // An ancestor's scroll shifts its children on screen, so it is subtracted: left 10
            // with scrollX 4 adds 6.
            xy[0] += viewRelative.getLeft() - viewRelative.getScrollX();
            xy[1] += viewRelative.getTop() - viewRelative.getScrollY();
        }
        xyCoordinates[0] = Math.round(xy[0]);
        xyCoordinates[1] = Math.round(xy[1]);
        // Product of scaleX of the view and every ancestor visited, not counting the ancestor
        // itself; 0.5 under a 2.0 parent gives 1.0.
        return scale;
    }

    public static void appComment(Context c) {
        try {
            // Opens this package's store page through the market scheme; NEW_TASK lets a
            // non-Activity context start it, and when no app handles it the exception leads to a
            // toast.
            Uri uri = Uri.parse("market://details?id=cn.galvivo");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            String text = c.getString(R.string.no_app_store);
            ToastUtil.showToast(c, text);
        }
    }



    public static void setVipLevel(String level, ImageView imageView) {
        // Null or "0" hides the badge, "1" to "3" pick a drawable, and any other value such as "4"
        // or " 1" also hides it.
        if (level == null || level.equals("0")) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            if (level.equals("1")) {
                imageView.setImageResource(R.drawable.vip_normal);
            } else if (level.equals("2")) {
                imageView.setImageResource(R.drawable.vip_higher);
            } else if (level.equals("3")) {
                imageView.setImageResource(R.drawable.vip_super);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 尝试关闭一个Dialog，如果出现异常则忽略
     *
     * @param dialog
     */
    public static void safeDismiss(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 尝试显示一个Dialog，如果出现异常则忽略
     *
     * @param dialog
     */
    public static void safeShow(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startPushWork(Context context) {
        // Both manufacturer branches call startWork with the "api_key" meta-data and then set the
        // same three tags.
        if (!pushWorkStarted) {
            if (android.os.Build.MANUFACTURER.equals(DEVICE_HUWEI)) {
                PushManager.startWork(context, 0,
                        AppInfoUtil.getMetaDataString(context, "api_key"));
                // Tags are the channel, "render_" plus AppConfig.sessionPort, and "version_" plus
                // the version name, so pushes can target these groups.
                List<String> channels = new ArrayList<>();
                channels.add(AppInfoUtil.getChannel());
                channels.add("render_" + AppConfig.sessionPort);
                channels.add("version_" + AppInfoUtil.getVersionName());
                PushManager.setTags(context, channels);
            } else {
                PushManager.startWork(context,
                        0, AppInfoUtil.getMetaDataString(context, "api_key"));
                List<String> channels = new ArrayList<>();
                channels.add(AppInfoUtil.getChannel());
                channels.add("render_" + AppConfig.sessionPort);
                channels.add("version_" + AppInfoUtil.getVersionName());
                PushManager.setTags(context, channels);
            }
            pushWorkStarted = true;
        }
    }

    public static void stopPushWork(Context context) {
        // Clearing the flag lets a later startPushWork run its body again.
        PushManager.stopWork(context);
        pushWorkStarted = false;
    }

    /**
     * 获取当前WIFI连接的DNS信息
     */
    public static String getClientInfo(Context context) {
        StringBuilder sb = new StringBuilder();

        WifiManager wifi_service = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getDhcpInfo reads the current Wi-Fi lease; its DNS fields are packed ints decoded by
        // intToIp, and the text is both printed and returned.
        DhcpInfo dhcpInfo = wifi_service.getDhcpInfo();

        sb.append("网络信息：");
        sb.append("\n dns1：" + intToIp(dhcpInfo.dns1));
        sb.append("\n dns2：" + intToIp(dhcpInfo.dns2));
        sb.append("\n");
        System.out.println(sb.toString());
        return sb.toString();
    }

    /**
     * 将得到的int类型的IP转换为String类型
     *
     * @param ip
     * @return
     */
    private static String intToIp(int ip) {
        return (ip & 0xFF) + "."
                + ((ip >> 8) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "."
                + (ip >> 24 & 0xFF);

    }

    public void adjustTopContainer(Context context, View topBar) {
        // getDimension returns pixels as a float; the cast drops the fraction.
        adjustTopContainer(context, topBar, (int) context.getResources().getDimension(R.dimen.top_bar_height));
    }

    public void adjustTopContainer(Context context, View topBar, int heightWithoutPadding) {
        int paddingTop = (int) context.getResources().getDimension(R.dimen.top_bar_padding_top);
        // Every side is set, so existing left, right and bottom padding become 0. Height is
        // content plus padding, e.g. 48px + 24px = 72px, and the view must already have layout
        // params.
        topBar.setPadding(0, paddingTop, 0, 0);

        ViewGroup.LayoutParams params = topBar.getLayoutParams();
        params.height = heightWithoutPadding + paddingTop;
        topBar.setLayoutParams(params);

    }

    public int getTopBarHeight(Context context) {
        // 44dp at the current density plus the status bar, e.g. density 3 and a 72px bar give 132
        // + 72 = 204px.
        return dp2px(44.0f) + MyApplication.getStatusBarHeight(context);
    }

    public String base64Encode(String str) {
        if (str == null) {
            return null;
        }
        String result = null;

        try {
            // Base64.DEFAULT wraps output every 76 characters and ends it with a newline, which
            // callers must strip when exact text is required.
            byte[] strBytes = str.getBytes("utf-8");
            // Base64 加密
            result = android.util.Base64.encodeToString(strBytes, android.util.Base64.DEFAULT);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String base64Decode(String str) {
        if (str == null) {
            return null;
        }
        String result = null;
        // decode with base64
        byte[] strBytes = android.util.Base64.decode(str, android.util.Base64.DEFAULT);
        try {
            result = new String(strBytes, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Deletes depth-first so each directory is emptied before its own delete. root itself is kept,
     * and a false return from delete() is ignored.
     */
    public void deleteAllFiles(File root) {
        if (root.exists()) {
            File files[] = root.listFiles();
            if (files != null)
                for (File f : files) {
                    if (f.isDirectory()) { // 判断是否为文件夹
                        deleteAllFiles(f);
                        try {
                            f.delete();
                        } catch (Exception e) {
                        }
                    } else {
                        if (f.exists()) { // 判断是否存在
                            try {
                                f.delete();
                            } catch (Exception e) {
                            }
                        }
                    }

                }
        }
    }

    /**
     * True when a running process entry has this pid and exactly the package name, i.e. the code
     * runs in the main process rather than one with a ":" suffix.
     */
    private boolean shouldMiInit(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public static void installApk(final Context context, String apkPath) {
        try {
            // 修改文件权限
            String command = "chmod 644 " + apkPath;
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);

            // 安装文件
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A file Uri with the package-archive MIME type lets the system installer take the
            // file.
            intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getPhotoUploadPath() {
        // Gives "photos/" + AppConfig.userImageDir + "/" + 32 hex chars + ".jpg", with a fresh
        // UUID name on each call.
        return "photos/" + AppConfig.userImageDir + "/" + getUUID() + ".jpg";
    }

    public static String getTime(int second) {
        // 125 gives "02:05" and 3600 gives "60:00"; minutes are not capped at two digits, so 6000
        // gives "100:00".
        String minute = second / 60 + "";
        String secondText = second % 60 + "";

        if (minute.length() == 1) {
            minute = "0" + minute;
        }

        if (secondText.length() == 1) {
            secondText = "0" + secondText;
        }

        return minute + ":" + secondText;
    }

    public static boolean afterLogin(Context context) {
        // Opens the login screen when not logged in and returns false so the caller stops; true
        // means the caller may proceed.
        if (!ServerApi.isLoggedIn()) {
            RegisterAndLoginActivity.start(context, true, false);
            return false;
        }
        return true;
    }
}
