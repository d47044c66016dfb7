/*
 * Applies a JSON rule set to logging. The "level" integer becomes LogController's enabled mask,
 * each id in "module_enable_ids" turns on the LogModule with that index, and a boolean key sets
 * the static flag below.
 */
package cn.galvivo.util.log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.galvivo.ormlite.JsonFieldUtils;

public class LogConfig {

    public static boolean tencentLogEnabled;

    public void applyJson(JSONObject rules) {

        LogController.setEnabledMask(JsonFieldUtils.getInteger(rules, "level").intValue());

        JSONArray moduleEnableds = rules.optJSONArray("module_enable_ids");
        if (moduleEnableds != null) {
            for (int i = 0; i < moduleEnableds.length(); i++) {
                try {
                    // Ids with no matching module are skipped. Modules are only switched on here,
                    // never off, so a module enabled earlier stays enabled after a new rule set is
                    // applied.
                    int id = (Integer) moduleEnableds.get(i);
                    for (int m =0; m < LogModule.modules.size(); m++) {
                        LogModule module = LogModule.modules.get(m);
                        if (module.index == id) {
                            LogController.setModuleEnabled(module, true);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        tencentLogEnabled = JsonFieldUtils.getBoolean(rules, "tencent_log");

    }

}
