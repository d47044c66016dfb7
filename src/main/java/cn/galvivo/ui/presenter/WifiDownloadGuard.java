/*
 * Checks the network before the download of a given url and asks the user to confirm the use of
 * mobile data. checkNetworkForDownload returns true when it has handled the case itself, by a
 * toast when there is no network or through the listener on mobile data. It returns false
 * otherwise, so the caller downloads directly. The choice is kept in the static
 * ApplicationCache.Flags.DownloadFlags, separate from MakeAsFlags.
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

public class WifiDownloadGuard extends Base {

    private TextListener listener;
    private Context context;

    public WifiDownloadGuard(Context context, TextListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Example: on mobile data with active true, it calls onSelect(url) at once and returns true.
     * With active false, the dialog shows again on every call.
     */
    public boolean checkNetworkForDownload(final String url) {
        if (NetworkUtils.isNoNetwork()) {
            if (null != context) {
                ToastUtil.showToast(context, MyApplication.getResString(R.string.no_net));
            }
            return true;

        } else {
            if (NetworkUtils.isMobile()) {
                // On mobile data, ask once and then follow the stored choice
                if (ApplicationCache.Flags.DownloadFlags.enabled) {
                    // Cleared before the dialog, so the forced first prompt happens once; later
                    // calls go by active.
                    ApplicationCache.Flags.DownloadFlags.enabled = false;

                    showWifiConfirm(url);
                } else {
                    if (!ApplicationCache.Flags.DownloadFlags.active) {
                        showWifiConfirm(url);
                    } else {
                        if (listener != null) {
                            listener.onSelect(url);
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
     * The url is passed on to whichever listener method the pressed button calls. With a null
     * context nothing is shown and no listener method runs.
     */
    private void showWifiConfirm(final String url) {
        if (null != context) {
            MessageDialog dialog = new MessageDialog(context);
            dialog.setTitleText(MyApplication.getResString(R.string.not_wifi));
            dialog.setContentText(MyApplication.getResString(R.string.no_wifi_down_info));
            // Not cancelable, so one of the two buttons always gives the answer.
            dialog.setCancelable(false);
            dialog.setLeftText(MyApplication.getResString(R.string.no));
            dialog.setRightText(MyApplication.getResString(R.string.yes));
            dialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    ApplicationCache.Flags.DownloadFlags.active = true;
                    if (listener != null) {
                        listener.onSelect(url);
                    }
                }

                @Override
                public void onNegative() {
                    ApplicationCache.Flags.DownloadFlags.active = false;
                    if (listener != null) {
                        listener.onCancel(url);
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * After this, checks return the same values but show no UI and call no listener.
     */
    public void release() {
        this.listener = null;
        this.context = null;
    }

}
