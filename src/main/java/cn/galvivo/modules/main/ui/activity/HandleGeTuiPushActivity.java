/*
 * Takes the JSON string in the "custom_content" extra and either hands it to PushHelper here or
 * forwards it to StartActivity, depending on ActManager.isFromStart(). It then reports two stat
 * calls for the payload's channel and push_id, and finishes without showing a screen.
 */
package cn.galvivo.modules.main.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.galvivo.application.ActManager;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.util.GtStatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HandleGeTuiPushActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("HandleGeTuiPushActivity", " onCreate");

        String payloadjson = getIntent().getStringExtra("custom_content");

        // When isFromStart() is false, the payload is not handled here; it is passed on to
        // StartActivity under the same "custom_content" key.
        if (ActManager.isFromStart()) {
            PushHelper.handleMessageArrived(payloadjson, this);
        } else {
            Intent intent = new Intent(this, StartActivity.class);
            intent.putExtra("custom_content", payloadjson);
            startActivity(intent);
        }
        // The stats are reported after either branch. A missing "channel" or "push_id" key, or a
        // payload that is not a JSON object, throws JSONException, and both reports are skipped.
        try {
            JSONObject object = new JSONObject(payloadjson);
            GtStatUtils.reportStat(object.getString("channel"), object.getString("push_id"), 1);
            GtStatUtils.reportStat(object.getString("channel"), object.getString("push_id"), 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // finish() runs on every path, so the activity closes as soon as onCreate returns.
        finish();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("HandleGeTuiPushActivity", " onDestroy");
    }
}
