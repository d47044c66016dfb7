/*
 * Runs a Weibo SSO login and then fetches the user's profile. login stores the activity and
 * listener, builds an AuthInfo with the app key, redirect and scopes, and starts SsoHandler
 * authorization with an AuthListener. The hosting activity must forward its onActivityResult here
 * so the handler can finish. AuthListener then checks the token, asks the users API for the
 * profile and reports to the ResultListener. All of this state lives in fields of one shared
 * instance, so each login replaces the activity, listener and handler any pending flow uses.
 * isWeiboInstalled is a standalone package scan.
 */
package cn.galvivo.server.handler.film;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.main.callback.ResultListener;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.ToastUtil;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.List;
import java.util.Locale;

public class WeiboLoginHelper {

    private static WeiboLoginHelper instance;

    private ResultListener loginCallback;
    private SsoHandler ssoHandler;
    /**
     * Used both as the context for the users API and for toasts shown from the listeners.
     */
    private Activity activity;
    /**
     * Holds the token from the latest completed authorization and is overwritten on each
     * onComplete.
     */
    private com.sina.weibo.sdk.auth.Oauth2AccessToken accessToken;

    private WeiboLoginHelper() {}

    public static WeiboLoginHelper getInstance() {
        if (instance == null) {
            instance = new WeiboLoginHelper();
        }
        return instance;
    }

    /**
     * Always returns true. Success or failure arrives later through the listener, not through this
     * value.
     */
    public boolean login(Activity activity, ResultListener loginCallback) {
        this.activity = activity;
        this.loginCallback = loginCallback;
        com.sina.weibo.sdk.auth.AuthInfo mAuthInfo = new com.sina.weibo.sdk.auth.AuthInfo(
                activity,
                "YOUR_WEIBO_APP_KEY",
                "http://sns.whalecloud.com/sina2/callback",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        // Kept in a field because onActivityResult has to hand results to this same handler.
        this.ssoHandler = new SsoHandler(activity, mAuthInfo);
        this.ssoHandler.authorize(new AuthListener());
        return true;
    }

    class AuthListener implements com.sina.weibo.sdk.auth.WeiboAuthListener {
        /**
         * Builds a token from the bundle and, only when its check passes, requests user details.
         * If the check fails, the callback reports an error.
         */
        @Override
        public void onComplete(Bundle values) {
            DebugLog.print("-----------------------------------------------------------------------------weibo login 1");
            accessToken = com.sina.weibo.sdk.auth.Oauth2AccessToken.parseAccessToken(values);
            if (accessToken.isSessionValid()) {
                DebugLog.print("-----------------------------------------------------------------------------weibo login 2");
                com.sina.weibo.sdk.openapi.UsersAPI usersAPI = new com.sina.weibo.sdk.openapi.UsersAPI(activity, "YOUR_WEIBO_APP_KEY", accessToken);
                // The uid text from the token is parsed to a long because the users API show call
                // takes a numeric id.
                long uid = Long.parseLong(accessToken.getUid());
                DebugLog.print("-----------------------------------------------------------------------------weibo login uid: " + uid);
                // show returns at once. The profile JSON or an exception arrives later in this
                // RequestListener.
                usersAPI.show(uid, new com.sina.weibo.sdk.net.RequestListener() {
                    @Override
                    public void onComplete(String json) {
                        DebugLog.print("-----------------------------------------------------------------------------weibo login 3");
                        // An empty response is reported to the caller as an error.
                        if (!TextUtils.isEmpty(json)) {
                            DebugLog.print("-----------------------------------------------------------------------------weibo login 4");
                            // User.parse turns the JSON into a User. Its id string, screen name,
                            // avatar URL and gender are the four values onResultFull receives.
                            com.sina.weibo.sdk.openapi.models.User userInfo = com.sina.weibo.sdk.openapi.models.User.parse(json);
                            if (userInfo != null) {
                                DebugLog.print("-----------------------------------------------------------------------------weibo login 5");
                                String gender = userInfo.gender;
                                if ("f".equals(gender)) {
                                } else if ("m".equals(gender)) {
                                }
                                loginCallback.onResultFull(
                                        userInfo.idstr, userInfo.screen_name, userInfo.profile_image_url, userInfo.gender);
                            } else {
                                ToastUtil.showToast(activity, MyApplication.getResString(R.string.loginfail));
                            }
                        } else {
                            ToastUtil.showToast(activity, MyApplication.getResString(R.string.loginfail));
                            loginCallback.onError("User info empty");
                        }
                    }
                    // A toast is shown and loginCallback is told about this failure, like the
                    // auth failure below.
                    @Override
                    public void onWeiboException(WeiboException e) {
                        ToastUtil.showToast(activity, MyApplication.getResString(R.string.loginfail));
                        loginCallback.onError("User info exception : " + e.getMessage());
                    }
                });
            } else {
                ToastUtil.showToast(activity, MyApplication.getResString(R.string.loginfail));
                loginCallback.onError("Auth session invalid");
            }
        }
        @Override
        public void onCancel() {
            // A cancel reaches the listener as onFinish rather than onError, so callers can tell
            // it apart from a failure.
            ToastUtil.showToast(activity, MyApplication.getResString(R.string.cancel_login));
            loginCallback.onFinish("Auth cancel");
        }
        @Override
        public void onWeiboException(WeiboException e) {
            ToastUtil.showToast(activity, MyApplication.getResString(R.string.loginfail));
            // The exception message is appended so the caller sees why authorization failed.
            loginCallback.onError("Auth exception : " + e.getMessage());
        }
    }

    /**
     * Uses the application context's package manager and returns false when none is available.
     * Otherwise it walks every installed package and returns true on the first whose lowercased
     * name is the Weibo package.
     */
    public static boolean isWeiboInstalled(Context context) {
        PackageManager manager = context.getApplicationContext().getPackageManager();
        if (manager == null) {
            return false;
        }
        List<PackageInfo> mList = manager.getInstalledPackages(0);
        for (PackageInfo info : mList) {
            // Lowercasing with Locale.ENGLISH keeps the match independent of the device locale,
            // whose casing rules could otherwise change letters.
            if ("com.sina.weibo".equals(info.packageName.toLowerCase(Locale.ENGLISH))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must be called from the hosting activity's onActivityResult. Before login has created a
     * handler, the call does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
