/*
 * Receives callbacks from the Baidu push SDK. A successful bind reports the appid, user, channel
 * and request ids through ServerApi on a new thread. A clicked notification's custom content is
 * either saved in ApplicationCache.pushHelper before MyApplication.restartApp() or handed straight
 * to PushHelper.handleCommonMessage, chosen by PushHelper.fromNotifyStart(). Arrived notifications
 * go to PushHelper.handleMessageArrived, and the tag and unbind results are only printed.
 */
package cn.galvivo.util.receiver;

import android.content.Context;

import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.net.ServerApi;
import cn.galvivo.util.DebugLog;

import com.baidu.android.pushservice.PushMessageReceiver;

import java.util.List;

public class BaiduPushMessageReceiver extends PushMessageReceiver {
	
	public static final String TAG = "BaiduPushMessageReceiver";
	
	/**
	 * 绑定结果回调
	 * @param context 上下文
	 * @param errorCode 0为成功
	 * @param appid    应用id
	 */
	@Override
	public void onBind(Context context, int errorCode, final String appid, final String userId, final String channelId, final String requestId) {
		// Built and printed whether or not the bind succeeded.
		String responseString = "onBind errorCode=" + errorCode + " appid=" + appid + " userId=" + userId + " channelId=" + channelId + " requestId=" + requestId;
		DebugLog.print("------------+++++++++++++++onbind: " + responseString);

		// Only a zero error code is reported; the call runs on its own thread so the callback
		// returns without waiting for it.
		if (errorCode == 0) {
			new Thread() {
				@Override
				public void run() {
					ServerApi.reportChannelRequest(appid, userId, channelId, requestId);
				}
			}.start();
		}
	}

	@Override
	public void onMessage(Context context, String message, String customContentString) {
		String messageString = "透传消息 message=" + message + " customContentString=" + customContentString;
	}

	/**
	 * 通知点击回调
	 */
	@Override
	public void onNotificationClicked(Context context, String title, String description, String customContentString) {
		String notifyString = "通知点击 title=" + title + " description=" + description + " customContent=" + customContentString;
		
		DebugLog.print(notifyString);

		// In this branch the content is stored instead of handled here, and the cache is filled
		// before restartApp is called.
		if (PushHelper.fromNotifyStart()){
			DebugLog.print("--push----------------------------------set push helper BaiduPushMessageReceiver");
			PushHelper pushHelper = new PushHelper();
			pushHelper.setBdPushString(customContentString);
			ApplicationCache.pushHelper = pushHelper;
			MyApplication.restartApp();
		}else{
			DebugLog.print("--push----------------------------------handle bd message BaiduPushMessageReceiver");

			PushHelper.handleCommonMessage(customContentString, context);
		}

		
	}

	@Override
	public void onNotificationArrived(Context context, String title,
			String description, String customContentString) {

		// Unlike a click, arrival is passed on without checking fromNotifyStart.
		PushHelper.handleMessageArrived(customContentString, context);
	}

	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags,
			String requestId) {
		String responseString = "onSetTags errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
		DebugLog.print("------------+++++++++++++++onbind: " + responseString);
	}

	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags,
			String requestId) {
		String responseString = "onDelTags errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
		DebugLog.print("------------+++++++++++++++onbind: " + responseString);
	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
		String responseString = "onListTags errorCode=" + errorCode + " tags="
				+ tags;
		DebugLog.print("------------+++++++++++++++onbind: " + responseString);
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {

		String responseString = "onUnbind errorCode=" + errorCode
				+ " requestId = " + requestId;
		DebugLog.print("------------+++++++++++++++onbind: " + responseString);
	}

}
