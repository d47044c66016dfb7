/*
 * Wraps the live-room HTTP endpoints. Each static method fills a room or user id into a URL
 * template, builds a string parameter map or a JSON body, and sends it through an inherited
 * ApiClient request helper. It then reads the reply's "state" field and treats only 200 as
 * success, returning a boolean, an object that is null on failure, or a HeartBeatBean. getLiveInfo
 * and startLive also write static fields of CurLiveInfo, so code reading CurLiveInfo later sees
 * whatever the most recent successful call stored.
 */
package cn.galvivo.net;

import android.text.TextUtils;

import cn.galvivo.consts.ApiConfig;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.HeartBeatBean;
import cn.galvivo.modules.av.ui.dialog.LiveLevelUpdateDialog;
import cn.galvivo.net.retrofit.JsonUtils;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.ormlite.model.LiveInfo2;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveApi extends ApiClient {

    /**
     * Endpoint URLs are built once from ApiConfig.baseUrl; the {room_id} and {user_id}
     * placeholders are filled per call with String.replace, which leaves the constants themselves
     * unchanged.
     */
    private static final String signUrl = ApiConfig.baseUrl + "live/sign";
    private static final String createRoomUrl = ApiConfig.baseUrl + "v2/live/create_room";
    private static final String updateAndStartUrl = ApiConfig.baseUrl + "qiniu/live/{room_id}/update_and_start";
    private static final String qiniuUpdateAndStartUrl = ApiConfig.baseUrl + "qiniu/live/{room_id}/update_and_start";
    private static final String endLiveUrl = ApiConfig.baseUrl + "live/{room_id}/end";
    private static final String joinLiveUrl = ApiConfig.baseUrl + "live/{room_id}/join";
    private static final String heartBeatUrl = ApiConfig.baseUrl + "live/{room_id}/heart_beat";
    private static final String infoUrl = ApiConfig.baseUrl + "live/{room_id}/info";
    private static final String kickedUrl = ApiConfig.baseUrl + "live/{room_id}/kicked";
    private static final String userLiveUrl = ApiConfig.baseUrl + "user/{user_id}/live";
    private static final String userLiveV2Url = ApiConfig.baseUrl + "v2/user/{user_id}/live";
    private static final String deletePlaybackUrl = ApiConfig.baseUrl + "live/delete_playback";

    /**
     * Collects room ids from each entry's route JSON and posts them together as "room_ids". When
     * EmptyCheckUtil.hasCollectionItems rejects the list, no request is sent and false is
     * returned; otherwise the result is true only for state 200.
     */
    public static boolean deletePlaybacks(List<LiveInfo2> liveInfo2List) {
        String url = deletePlaybackUrl;
        JSONObject result;
        if (EmptyCheckUtil.hasCollectionItems(liveInfo2List)) {
            JSONObject postParam = new JSONObject();

            JSONArray roomIdArray = new JSONArray();
            for (int i = 0; i < liveInfo2List.size(); i++) {
                LiveInfo2 live = liveInfo2List.get(i);
                String route = live.route;
                if (!TextUtils.isEmpty(route)) {
                    // The try sits inside the loop so one malformed route only skips that entry;
                    // for example a route of {"data":{"id":"42"}} adds "42", while a missing
                    // "data" object throws and is passed over.
                    try {
                        JSONObject routeJson = new JSONObject(route);
                        JSONObject data = routeJson.getJSONObject("data");
                        String roomId = JsonFieldUtils.getString(data, "id");
                        if (!TextUtils.isEmpty(roomId)) {
                            roomIdArray.put(roomId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The request is still sent when every route was skipped, carrying an empty room_ids
            // array.
            try {
                postParam.put("room_ids", roomIdArray);

                result = postJson(url, postParam);
                int state = result.getInt("state");
                if (state == 200) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Fetches one page of a user's lives from the v2 endpoint; start and length are sent only when
     * non-null, leaving the server's defaults otherwise. Returns a list, empty if "data" is an
     * empty array, and null on a non-200 state or any JSON error, which also discards entries
     * already parsed.
     */
    public static List<LiveInfo2> getUserLives(int userId, Integer start, Integer length) {
        String url = userLiveV2Url.replace("{user_id}", String.valueOf(userId));
        Map<String, String> paramsMap = new HashMap<>();
        if (start != null) {
            paramsMap.put("start", start.toString());
        }
        if (length != null) {
            paramsMap.put("length", length.toString());
        }

        JSONObject result = requestQuick(url, paramsMap);
        try {
            int state = result.getInt("state");
            if (state == 200) {
                List<LiveInfo2> liveInfo2List = new ArrayList<>();
                JSONArray data = result.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject liveJson = data.getJSONObject(i);
                    LiveInfo2 liveInfo2 = new LiveInfo2();
                    liveInfo2.parse(liveJson);
                    liveInfo2List.add(liveInfo2);
                }
                return liveInfo2List;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean kickUser(Integer roomId, Integer userId) {
        // roomId and userId are unboxed through toString, so both must be non-null or a
        // NullPointerException is thrown before any request is made.
        String url = kickedUrl.replace("{room_id}", roomId.toString());
        Map<String, String> paramsMap = new HashMap<>();
        try {
            // The user to remove is sent under the "admin_user_id" key; true is returned only for
            // state 200.
            paramsMap.put("admin_user_id", userId.toString());

            JSONObject result = requestWithUserInfo(url, paramsMap);
            int state = result.getInt("state");
            if (state == 200) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the parsed Live from data.live, or null when the state is not 200, the "live" object
     * is absent, or parsing fails.
     */
    public static Live getLiveInfo(Integer roomId) {
        JSONObject result = requestQuick(infoUrl.replace("{room_id}", roomId.toString()), new HashMap<String, String>());
        try {
            int state = result.getInt("state");
            if (state == 200) {
                JSONObject data = result.getJSONObject("data");
                JSONObject liveJson = data.optJSONObject("live");
                if (liveJson != null) {
                    Live live = new Live();
                    live.parse(liveJson);
                    // CurLiveInfo.chosen_tips is overwritten only when the key is present, so a
                    // reply without it keeps the previous room's value.
                    if (liveJson.has("chosen_music_tips")) {
                        CurLiveInfo.chosen_tips = JsonFieldUtils.getString(liveJson, "chosen_music_tips");
                    }
                    return live;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Blank id or atk values are left out of the request rather than sent empty; the result is
     * data.sign on state 200, otherwise null.
     */
    public static String getSign(String id, String atk) {
        String url = signUrl;
        Map<String, String> paramsMap = new HashMap<>();
        if (EmptyCheckUtil.hasText(id)) {
            paramsMap.put("id", id);
        }
        if (EmptyCheckUtil.hasText(atk)) {
            paramsMap.put("atk", atk);
        }

        JSONObject result = requestQuick(url, paramsMap);
        try {
            int state = result.getInt("state");
            if (state == 200) {
                JSONObject data = result.getJSONObject("data");
                return JsonFieldUtils.getString(data, "sign");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 发送直播心跳，结果包括几种情况
     * 1. 200，living状态，bean的living为true，可能带有直播升级信息
     * 2. 200，非living状态，bean的living为false，并带回提示msg
     * 3. 不为200或解析失败，bean的living保持为true
     */
    public static HeartBeatBean getCachedUser(String roomId) {
        HeartBeatBean bean = new HeartBeatBean();
        // Because the bean starts as living, only an explicit state-200 reply with living false
        // can end the live on the caller's side.
        bean.living = true;

        // roomId is already a String here, unlike the Integer ids taken by the other room methods.
        String url = heartBeatUrl.replace("{room_id}", roomId);
        JSONObject result = requestWithUserInfo(url, new HashMap<String, String>());

        try {
            int state = result.getInt("state");
            if (state == 200) {
                JSONObject data = result.getJSONObject("data");
                boolean living = JsonFieldUtils.getBoolean(data, "living");
                if (living) {
                    bean.living = true;
                    if (data.has("live_level_update")) {//直播升级
                        // The nested object is converted by serializing it back to text and
                        // letting Gson bind it to LiveLevelUpdateBean; when the key is absent the
                        // field keeps the bean's default.
                        bean.live_level_update = new Gson().fromJson(
                                data.getJSONObject("live_level_update").toString(), LiveLevelUpdateDialog.LiveLevelUpdateBean.class);
                    }
                } else {
                    bean.living = false;
                    bean.msg = JsonFieldUtils.getString(data, "msg");
                }
            } else {
                // Failures are only logged, and the bean is still returned with living true.
                LogController.logError(LogModule.LIVE, "心跳不成功" + state);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogController.logError(LogModule.LIVE, "心跳不成功 " + e.getMessage());
        }

        return bean;
    }

    /**
     * Sends the room's name, logo and kind before starting it; activity_name is added only when it
     * is non-null and non-empty. Returns 1 on state 200 and null otherwise, so callers can only
     * test for null.
     */
    public static Integer startLive(Live live) {
        Map<String, String> paramsMap = new HashMap<>();
        String url = updateAndStartUrl.replace("{room_id}", live.getRoom_id().toString());
        paramsMap.put("name", live.getName());
        paramsMap.put("logo_path", live.getLogoPath());
        paramsMap.put("logo_etag", live.getLogoEtag());
        paramsMap.put("kind", live.getKind());
        if (null != live.getActivity_name() && !live.getActivity_name().isEmpty()) {
            paramsMap.put("activity_name", live.getActivity_name());
        }
        JSONObject result = requestWithUserInfo(url, paramsMap);

        try {
            int state = result.getInt("state");
            if (state == 200) {
                if (result.has("data")) {
                    JSONObject jsonObject = result.getJSONObject("data");
                    // CurLiveInfo.liveBitRate is replaced only when data.live_bitrate is present;
                    // otherwise the earlier value stays.
                    if (jsonObject.has("live_bitrate")) {
                        CurLiveInfo.liveBitRate = JsonUtils
                                .fromJsonObject(jsonObject.getJSONObject("live_bitrate"), CurLiveInfo.LiveBitRate.class);
                    }
                }
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Ends the given room and returns true only when the server answers with state 200.
     */
    public static boolean endLive(Integer roomId) {
        JSONObject result = requestWithUserInfo(endLiveUrl.replace("{room_id}", roomId.toString()), new HashMap<String, String>());

        try {
            int state = result.getInt("state");
            if (state == 200) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

}
