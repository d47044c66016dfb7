/*
 * Drives a WeChat OAuth login. login sends an authorization request through the WeChat SDK, and
 * the app later hands the SDK's reply to onResp. A successful reply's code is then exchanged for
 * an access token on a background AsyncTask before the caller's ResultListener hears the result.
 * The listener and progress dialog sit in fields of this single shared instance, so a later login
 * call replaces the listener that any pending reply will reach. getUserInfo is a separate call
 * that returns the raw profile response for a token and openid.
 */
package cn.galvivo.server.handler.film;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.main.callback.ResultListener;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.HttpHelper;
import cn.galvivo.util.ToastUtil;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatLoginHelper {

    private static WeChatLoginHelper instance;

    /**
     * Set by login and read on every reply path, always behind a null check.
     */
    private ResultListener loginCallback;
    private String appId = "YOUR_WECHAT_APP_ID";
    /**
     * Written when the token task starts and dismissed when it finishes; it is shared by every
     * task this instance runs.
     */
    private Dialog progressDialog;

    private WeChatLoginHelper() {}

    public static WeChatLoginHelper getInstance() {
        if (instance == null) {
            instance = new WeChatLoginHelper();
        }
        return instance;
    }

    public void login(Context context, ResultListener loginCallback) {
        if (!isWeChatInstalled(context)) {
            ToastUtil.showToast(context, MyApplication.getResString(R.string.weixin_unstall));
        }

        // Stored before the request goes out so that onResp and the token task can report back to
        // this caller.
        this.loginCallback = loginCallback;
        IWXAPI api;
        api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        // The scope asks for user-info access and the transaction string tags this request. The
        // answer comes back later through onResp, not as a return value.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.transaction = "transaction_login";
        api.sendReq(req);
    }

    /**
     * Trusts the SDK's own check first. Only if that says no does it scan every installed package
     * for the WeChat package name, returning true on the first match.
     */
    public boolean isWeChatInstalled(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        boolean flag = api.isWXAppInstalled();
        if (!flag) {
            List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
            if (packageInfos != null) {
                for (int i = 0; i < packageInfos.size(); ++i) {
                    String packageName = packageInfos.get(i).packageName;
                    if (packageName.equals("com.tencent.mm")) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    public void onResp(Activity activity, BaseResp resp) {
        // The cast assumes the SDK delivered a SendAuth.Resp; any other response type throws
        // ClassCastException here.
        SendAuth.Resp authResp = (SendAuth.Resp) resp;
        // 0 moves on to the token exchange. -4 and -2 map to the refused and cancelled messages,
        // and every other code falls to the generic cancel message.
        switch (authResp.errCode) {
            case 0:
                requestAccessToken(authResp);
                break;
            case -4:
                if (loginCallback != null) {
                    loginCallback.onError(MyApplication.getResString(R.string.you_refuse_login));
                }
                break;
            case -2:
                if (loginCallback != null) {
                    loginCallback.onError(MyApplication.getResString(R.string.you_cancel_login));
                }
                break;
            default:
                if (loginCallback != null) {
                    loginCallback.onError(MyApplication.getResString(R.string.cancel_login));
                }
                break;
        }
    }

    private void requestAccessToken(SendAuth.Resp resp) {
        // A blank authorization code ends the login with an error before any task or network work
        // starts.
        if (EmptyCheckUtil.isBlankText(resp.code)) {
            if (loginCallback != null) {
                loginCallback.onError("get code fail");
            }
            return;
        }

        // The authorization code is the single String argument, and the Integer result is 1 on
        // success or -1 on any failure.
        new AsyncTask<String, Void, Integer>() {

            // Filled in by doInBackground and read in onPostExecute, which AsyncTask runs after
            // the background step completes.
            private String accessToken, openId, unionId;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is shown only when a live top activity exists.
                WeakReference<Activity> weakTopActivity = ActManager.INS.getTopActivity();
                if (weakTopActivity != null && weakTopActivity.get() != null) {
                    progressDialog = AppUtil.showProgressDialog(weakTopActivity.get(), MyApplication.getResString(R.string.is_login));
                }
            }

            protected Integer doInBackground(String... params) {
                // https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code
                Map<String, String> reqParams = new HashMap<String, String>();
                reqParams.put("appid", "YOUR_WECHAT_APP_ID");
                reqParams.put("secret", "YOUR_WECHAT_APP_SECRET");
                reqParams.put("code", params[0]);
                reqParams.put("grant_type", "authorization_code");
                String responseStr = HttpHelper.getInstance().get("https://api.weixin.qq.com/sns/oauth2/access_token", reqParams, null);
                // A blank response gives -1 without any attempt to parse it.
                if (EmptyCheckUtil.isBlankText(responseStr)) {
                    return -1;
                }
                try {
                    JSONObject object = new JSONObject(responseStr);
                    // getString throws JSONException when a key is absent. So a reply lacking any
                    // one of the three fields, such as an error body, ends in -1.
                    accessToken = object.getString("access_token");
                    openId = object.getString("openid");
                    unionId = object.getString("unionid");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return -1;
                }
                return 1;
            }

            // Runs on the UI thread. The dialog is dismissed on both outcomes before the listener
            // gets onResultDetail for 1 or onError for anything else.
            protected void onPostExecute(Integer result) {
                AppUtil.safeDismiss(progressDialog);
                if (result == 1) {
                    if (loginCallback != null) {
                        loginCallback.onResultDetail(accessToken, openId, unionId);
                    }
                } else if (loginCallback != null) {
                    loginCallback.onError("get token fail");
                }
            }
        }.execute(resp.code);
    }

    /**
     * Sends the token and openid as query parameters through HttpHelper and returns the response
     * text unparsed, so callers must read the JSON themselves.
     */
    public String getUserInfo(String accessToken, String openId) {
        Map<String, String> reqParams = new HashMap<String, String>();
        reqParams.put("access_token", accessToken);
        reqParams.put("openId", openId);
        return HttpHelper.getInstance().get("https://api.weixin.qq.com/sns/userinfo", reqParams, null);
    }
}
