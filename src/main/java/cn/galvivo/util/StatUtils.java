/*
 * Sends one numeric event id to several analytics back ends: the app's own Analytics reporter,
 * MobclickAgent and StatService, plus GsManager when parameters are sent. The id is converted to a
 * string for every SDK.
 */
package cn.galvivo.util;

import cn.galvivo.application.MyApplication;
import cn.galvivo.util.event.Analytics;

import com.baidu.mobstat.StatService;
import com.getui.gs.sdk.GsManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class StatUtils {
    public StatUtils() {
    }

    public static void recordEvent(int kId) {
        Analytics.reportStatusOnly(kId);
        MobclickAgent.onEvent(MyApplication.getContext(), String.valueOf(kId));
        StatService.onEvent(MyApplication.getContext(), String.valueOf(kId), "");
    }

    public static void recordEventWithParams(int kId, Map<String, String> params) {
        JSONObject paramsJson = new JSONObject();
        Properties properties = new Properties();
        // Null or empty params skip copying, so empty JSON and Properties are sent.
        if (params != null && params.size() > 0) {
            Iterator<String> keyIterator = params.keySet().iterator();

            while (keyIterator.hasNext()) {
                String key = keyIterator.next();

                try {
                    paramsJson.put(key, params.get(key));
                    // Properties cannot hold null values, so null entries are skipped there. A key
                    // that throws is logged, and the loop moves on to the next key.
                    if (params.get(key) != null) {
                        properties.setProperty(key, params.get(key));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        GsManager.getInstance().onEvent(String.valueOf(kId), properties);
        Analytics.reportStatus(kId, paramsJson);
        MobclickAgent.onEvent(MyApplication.getContext(), String.valueOf(kId), params);
        StatService.onEvent(MyApplication.getContext(), String.valueOf(kId), String.valueOf(kId), kId, params);
    }
}
