/*
 * Holds the socket tuning values as static fields, with built-in defaults, which the message
 * handler reads. load() restores a config stored under one key in the key-value store. save()
 * stores a config sent by the server and applies it at once. Both go through applyConfig, which
 * keeps the current value for any key that is missing or not an integer.
 */
package cn.galvivo.util.service.socket;

import cn.galvivo.ormlite.dao.KeyValueDao;
import cn.galvivo.util.EmptyCheckUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket配置项。
 * 远程推送消息(config)可以实时更新参数。
 */
public class SocketConfig {

    public static int timeout = 10;                 // 连接超时，单位s
    public static int heartBeatInterval = 180;      // 判断网络心跳的时间间隔，3分钟
    public static int heartBeatMaxNoResponse = 3;   // 最大无响应次数
    public static int reconnectMinInterval = 2;     // 重连的时间，单位s
    public static int reconnectIntervalStep = 1;    // 每次进行重连，增量时间，单位s
    public static int reconnectMaxInterval = 60;    // 最大重连时间

    /**
     * A missing or unparsable stored value leaves the current fields as they are.
     */
    public static void load() {
        String json = KeyValueDao.getInstance().findByKey("socket_config_data");
        if (EmptyCheckUtil.hasText(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                applyConfig(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void save(JSONObject data) {
        // The whole object is stored, so the next load() replays every key it holds.
        KeyValueDao.getInstance().save("socket_config_data", data.toString());
        applyConfig(data);
    }

    private static void applyConfig(JSONObject data) {
        timeout = data.optInt("timeout", timeout);
        heartBeatInterval = data.optInt("heart_beat_interval", heartBeatInterval);
        heartBeatMaxNoResponse = data.optInt("heart_beat_max_no_response", heartBeatMaxNoResponse);
        reconnectMinInterval = data.optInt("reconnect_min_interval", reconnectMinInterval);
        reconnectIntervalStep = data.optInt("reconnect_interval_step", reconnectIntervalStep);
        reconnectMaxInterval = data.optInt("reconnect_max_interval", reconnectMaxInterval);
    }
}
