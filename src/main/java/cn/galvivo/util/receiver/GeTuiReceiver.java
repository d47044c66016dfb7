/*
 * Handles a GeTui push broadcast whose payload is in the "custom_content" extra. The payload is
 * saved in ApplicationCache.pushHelper before MyApplication.restartApp() when
 * PushHelper.fromNotifyStart() is true, and otherwise goes to PushHelper.handleCommonMessage.
 */
package cn.galvivo.util.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.GtStatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GeTuiReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
	    String receiverString = intent.getStringExtra("custom_content");
	    DebugLog.debugTagged("GeTuiIntentService", "onReceive" + receiverString);

	    if(PushHelper.fromNotifyStart()){
		    DebugLog.print("--push----------------------------------set push helper GeTuiReceiver");

		    PushHelper pushHelper = new PushHelper();
		    pushHelper.setGetuiPushString(receiverString);
		    ApplicationCache.pushHelper = pushHelper;
		    MyApplication.restartApp();
	    }else{
		    DebugLog.print("--push----------------------------------handle bd message GeTuiReceiver");

		    PushHelper.handleCommonMessage(receiverString, context);
	    }
	    // Runs after either branch: the payload is read as JSON and its channel and push_id are
	    // reported with action code 2; bad JSON or a missing key only skips this report.
	    try {
		    JSONObject jsonObject = new JSONObject(receiverString);
		    String channel = jsonObject.getString("channel");
		    String push_id = jsonObject.getString("push_id");
		    int action_code = 2;
		    GtStatUtils.reportStat(channel,push_id,action_code);

	    } catch (JSONException e) {
		    e.printStackTrace();
	    }
    }

}
