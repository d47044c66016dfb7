/*
 * Shows a pushed notification as a full-width window over other apps at the top of the screen. The
 * constructor finds a live activity, either the context itself or the top of the activity stack.
 * When overlay permission is missing, it offers a dialog that opens the system permission
 * settings. showOverlay adds the view to the window manager and hands it to PushDialog. A set
 * shared by all instances makes sure only the newest notification stays on screen.
 */
package cn.galvivo.util.service.socket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.ui.presenter.PushDialog;
import cn.galvivo.util.MessageDialog;

import com.blankj.utilcode.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class OverlayNotifier {
    /**
     * Overlay views now added to the window manager, guarded by locking on the set itself.
     */
    private static Set<View> pendingViews = new HashSet<>();

    private Context context;
    private Activity activity;

    public OverlayNotifier(Context context) {
        this.context = context;

        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            WeakReference<Activity> topActivity = ActManager.INS.getTopActivity();
            if (topActivity != null && topActivity.get() != null) {
                activity = topActivity.get();
            }
        }
        // Without a live activity no dialog can be shown, so only a toast appears and the
        // permission check is skipped.
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            ToastUtils.showShort("需要打开应用悬浮窗权限才能看到应用通知");
            return;
        }

        // Overlay permission is a runtime setting only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(activity)) {
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setContentText("应用需要悬浮窗权限才能展示通知");
            dialog.setRightText("去打开");
            dialog.setLeftText("取消");
            dialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    // 申请权限
                    Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                    activity.startActivity(i);
                }

                @Override
                public void onNegative() {
                }
            });
            dialog.show();
        }
    }

    public void showOverlay(JSONObject data) {
        // Returns silently without permission; the constructor has already offered the settings
        // dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(context)) {
            return;
        }
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The application's window manager is used, so the overlay does not depend on any activity
        // window.
        final WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // API 26 and above need TYPE_APPLICATION_OVERLAY for such windows, and older versions use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        lp.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input keeps going to the window behind.
        lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;   // 不可获取焦点
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.x = 0;
        lp.y = 0;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        final LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
        final LinearLayout notifyView = (LinearLayout) inflater.inflate(R.layout.activity_colorv_notifycation, null);
        wm.addView(notifyView, lp);
        // Measures with no size limits, so the measured size reflects the content.
        notifyView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)    //不知道长宽
        );

        PushDialog dialog = new PushDialog(context);
        // On dismiss the view leaves the screen and the shared set.
        dialog.setDismissListener(new PushDialog.DismissListener() {
            @Override
            public void onDismiss() {
                wm.removeView(notifyView);

                synchronized (pendingViews) {
                    pendingViews.remove(notifyView);
                }
            }
        });
        dialog.show(notifyView, data, true);

        // 正在显示的推送窗口全部移除掉
        synchronized (pendingViews) {
            // Old views are removed before the new one is added, so the set ends up holding only
            // it. For example, with A on screen, showing B removes A and leaves {B}.
            for (View v : pendingViews) {
                wm.removeView(v);
            }
            pendingViews.clear();
            pendingViews.add(notifyView);
        }
    }
}
