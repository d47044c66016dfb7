/*
 * Drives QQ login through the Tencent SDK and hands the resulting access token and openid to a
 * ResultListener. login wraps the caller's callback in a MyListener and keeps it in a field, so
 * getListener returns the listener of the latest login. MyListener's callbacks store the token and
 * openid in this singleton before notifying the callback. fetchUserInfo is separate and takes the
 * token and openid as arguments.
 */
package cn.galvivo.server.handler.film;

import android.app.Activity;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.main.callback.ResultListener;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.HttpUtil;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * qq登录管理器
 *
 */
public class QQLogin {
	// appid
	private String appId = "YOUR_QQ_APP_ID";
	private String accessToken;
	private String openId;
	public static QQLogin instance;
	private MyListener listener;

	private QQLogin() {
	}

	public static QQLogin getInstance() {
		if (instance == null) {
			instance = new QQLogin();
		}
		return instance;
	}

	public MyListener getListener() {
		return listener;
	}

	/**
	 * Each call creates a new Tencent instance and replaces the stored listener, so only the
	 * latest callback is reachable through getListener.
	 */
	public void login(Activity activity, ResultListener callback) {
		Tencent mTencent = Tencent.createInstance(appId, activity);
		listener = new MyListener(callback);
		mTencent.login(activity, "get_simple_userinfo", listener);
	}

	/**
	 * Returns the raw response text with no parsing; appId is sent as oauth_consumer_key.
	 */
	public String fetchUserInfo(String accessToken, String openId) {

		String queryUrl = "https://graph.qq.com/user/get_simple_userinfo?"
				+ "access_token=" + accessToken + "&" + "oauth_consumer_key="
				+ appId + "&" + "openid=" + openId;
		String result = HttpUtil.INSTACE.get(queryUrl);
		DebugLog.print(MyApplication.getResString(R.string.user_info) + result);
		return result;
	}

	public class MyListener implements IUiListener {
		private ResultListener callback;

		public MyListener(ResultListener callback) {
			this.callback = callback;
		}

		@Override
		public void onError(UiError error) {
			DebugLog.print(MyApplication.getResString(R.string.login_fail) + error);
			callback.onError("login error");
		}

		@Override
		public void onComplete(Object response) {
			DebugLog.print(MyApplication.getResString(R.string.login_success));
			try {
				JSONObject json = (JSONObject) response;
				// A ret of 0 is the only success case; any other value, or a missing JSON field,
				// reports an error to the callback instead of a token.
				if (json.getInt("ret") == 0) {
					accessToken = json.getString("access_token");
					openId = json.getString("openid");
					callback.onResult(accessToken, openId);
				} else {
					callback.onError("get token fail");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				callback.onError("get token exception");
			}
		}

		@Override
		public void onCancel() {
			DebugLog.print("cancel");
			// A cancel goes to onFinish with an empty string rather than onError.
			callback.onFinish("");
		}

	}

}
