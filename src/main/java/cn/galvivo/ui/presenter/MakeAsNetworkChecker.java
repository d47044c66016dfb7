/*
 * Decides, before a "make_as" action, whether the network allows it, and asks the user to confirm
 * the use of mobile data. checkNetwork returns true when it has handled the case itself: it shows
 * a toast when there is no network, or asks or answers through the listener on mobile data. It
 * returns false on any other connection, so the caller goes ahead. The mobile-data choice lives in
 * the static ApplicationCache.Flags.MakeAsFlags, so it carries over between instances.
 */
package cn.galvivo.ui.presenter;

import android.content.Context;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.base.Base;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.ui.view.listener.TextListener;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.ToastUtil;

public class MakeAsNetworkChecker extends Base {

    private Context context;
    private TextListener listener;

    public MakeAsNetworkChecker(TextListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Example: with no network it shows a toast and returns true. On mobile data with active
     * already true, it calls onSelect("make_as") at once and returns true. Any other connection
     * returns false and shows nothing.
     */
    public boolean checkNetwork() {
        if (NetworkUtils.isNoNetwork()) {
            if (null != context) {
                ToastUtil.showToast(context, MyApplication.getResString(R.string.no_net));
            }
            return true;
        } else {
            if (NetworkUtils.isMobile()) {
                // On mobile data, ask once and then follow the stored choice
                if (ApplicationCache.Flags.MakeAsFlags.enabled) {

                    // Clearing enabled before the dialog means the forced prompt happens only on
                    // the first mobile check; later checks go by active alone.
                    ApplicationCache.Flags.MakeAsFlags.enabled = false;
                    showWifiConfirm();
                } else {
                    if (!ApplicationCache.Flags.MakeAsFlags.active) {
                        showWifiConfirm();
                    } else {
                        if (null != listener) {
                            listener.onSelect("make_as");
                        }
                    }
                }
                return true;
            } else {

                return false;
            }
        }
    }

    /**
     * With a null context, as after release, no dialog appears and the listener hears nothing,
     * although checkNetwork still returns true.
     */
    private void showWifiConfirm() {
        if (null != context) {
            MessageDialog dialog = new MessageDialog(context);
            dialog.setTitleText(MyApplication.getResString(R.string.not_wifi));
            dialog.setContentText(MyApplication.getResString(R.string.not_wifi_make_as_info));
            dialog.setLeftText(MyApplication.getResString(R.string.no));
            dialog.setRightText(MyApplication.getResString(R.string.yes));
            // Not cancelable, so the user must press one of the two buttons and exactly one of the
            // callbacks runs.
            dialog.setCancelable(false);
            dialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    ApplicationCache.Flags.MakeAsFlags.active = true;
                    if (null != listener) {
                        listener.onSelect("make_as");
                    }
                }

                @Override
                public void onNegative() {
                    ApplicationCache.Flags.MakeAsFlags.active = false;
                    if (null != listener) {
                        listener.onCancel("make_as");
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Drops both references. Later checks return the same values as before but show no toast or
     * dialog and call no listener.
     */
    public void release() {
        listener = null;
        context = null;
    }

}
