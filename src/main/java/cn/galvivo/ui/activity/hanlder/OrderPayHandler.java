/*
 * Requests payment details for a source from the server on a background thread and turns them into
 * a share action. The dialog is shown first; in the background the details are fetched, a fallback
 * icon is set, and a ShareObject and ShareHelper are prepared. Back on the UI thread the dialog is
 * dismissed and the prepared object is shared, or a failure toast is shown.
 */
package cn.galvivo.ui.activity.hanlder;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

import cn.galvivo.R;
import cn.galvivo.bean.OthersPayBean;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.ServerApi;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

public class OrderPayHandler {
    private Activity activity;

    public OrderPayHandler(Activity activity) {
        this.activity = activity;
    }

    public void placeOrder(final String sourceType, final String sourceId, final Integer payType, final String message) {
        // Fields of the anonymous task carry state from the background step to onPostExecute;
        // shareHelper and shareObject are set only when a payBean came back, which is the same
        // condition showResult tests before using them.
        new AsyncTask() {
            private Dialog progressDialog;
            private ShareObject shareObject;
            private ShareHelper shareHelper;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtil.showProgressDialog(activity,
                        activity.getString(R.string.place_ordering));
            }

            protected OthersPayBean fetchPayInfo(Object... params) {
                OthersPayBean payBean = ServerApi.getOthersPayInfo(sourceType, sourceId, payType, message);
                if (payBean != null) {
                    if (EmptyCheckUtil.isBlankText(payBean.getIcon())) {
                        // A blank icon is replaced by the user root directory joined with the
                        // current user's icon path.
                        payBean.setIcon(AppConfig.getUserRootDir() + ApiClient.getCurrentUser().getIcon());
                    }
                    shareHelper = new ShareHelper(activity);
                    // The thumbnail name appends "_mini.jpg" to the full icon path, so "x/a.png"
                    // becomes "x/a.png_mini.jpg".
                    String miniIcon = payBean.getIcon() + "_mini.jpg";
                    shareObject = new ShareObject();
                    shareObject.title = payBean.getTitle();
                    // Runs on the background thread.
                    shareObject.mini_path = shareHelper.resolveCachedImage(payBean.getIcon(), miniIcon);
                    shareObject.desc = payBean.getContent();
                    shareObject.url = payBean.getUrl();
                    // Fixed channel and share type values, passed to the share as they stand.
                    shareObject.channel = "2";
                    shareObject.share_type = "normal";
                }
                return payBean;
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return fetchPayInfo(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                // The raw AsyncTask type hands over an Object, so it is cast back to the bean
                // fetchPayInfo returned.
                showResult((OthersPayBean) o);
            }

            protected void showResult(OthersPayBean o) {
                AppUtil.safeDismiss(progressDialog);
                if (o != null) {
                    shareHelper.share(shareObject);
                } else {
                    ToastUtil.showToast(activity, activity.getString(R.string.place_order_fail));
                }
            }
        }.execute();

    }
}
