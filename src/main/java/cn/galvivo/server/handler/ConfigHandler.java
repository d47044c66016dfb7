package cn.galvivo.server.handler;

import cn.galvivo.consts.ApiConfig;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.Settings;
import cn.galvivo.net.ApiClient;
import cn.galvivo.util.AppInfoUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the server's configuration for this client (hosts, switches, home tabs...) into Settings.
 */
public enum ConfigHandler {
    INSTANCE;

    private static final String configUrl = ApiConfig.baseUrl + "config/any";

    /**
     * Online, asks the server for the config of this install and version and hands it to
     * Settings, which keeps it for the next start. Offline there is nothing to ask: Settings holds
     * the config of the last online start. Returns whether a new config was taken.
     */
    public boolean configAny(boolean online) {
        if (!online) {
            Settings.getInstance();
            return false;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("udid", AppConfig.userImageDir);
            body.put("version_code", AppInfoUtil.getVersionCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject result = ApiClient.postJson(configUrl, body);
        JSONObject data = result.optInt("state") == 200 ? result.optJSONObject("data") : null;
        if (data == null) {
            return false;
        }
        Settings.getInstance().parse(data);
        return true;
    }
}
