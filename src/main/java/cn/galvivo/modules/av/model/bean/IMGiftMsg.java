/*
 * Reads a gift event from a JSON object into public fields, including the sending user under "u"
 * and the receiving user under "tu". parse copies the top-level values first, then builds each
 * nested UserInfo through parseUserInfo. IMSuperGiftMsg reuses this by calling parse before
 * reading its own keys, so fields added here reach that subclass too.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.ormlite.JsonFieldUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMGiftMsg {

    public String id;
    public String icon;
    public String name;
    public int count;
    public long time;
    /**
     * Filled from the short key "i", just as count comes from "c" and time from "ts".
     */
    public int durationTime;
    public int type;
    public String zip_url;
    public String room_id;
    public String box_id;
    public long box_ts;
    public String app_ver;
    public String box_icon;
    public String total_diamonds_receive;
    public String room_diamonds;
    public String hour_rank;

    /**
     * Both values stay strings as received, like the diamond totals below.
     */
    public String total_cm, room_cm;

    public UserInfo userInfo;
    public UserInfo receiveUserInfo;

    /**
     * A null object returns at once and leaves every field untouched.
     */
    public void parse(JSONObject data) {
        if (null == data) {
            return;
        }

        id = JsonFieldUtils.getString(data, "id");
        icon = JsonFieldUtils.getString(data, "icon");
        name = JsonFieldUtils.getString(data, "name");
        count = JsonFieldUtils.getInteger(data, "c");
        time = JsonFieldUtils.getLong(data, "ts");
        durationTime = JsonFieldUtils.getInteger(data, "i");
        total_cm = JsonFieldUtils.getString(data, "total_cm");
        room_cm = JsonFieldUtils.getString(data, "room_cm");
        type = JsonFieldUtils.getInteger(data, "type");
        zip_url = JsonFieldUtils.getString(data, "zip_url");
        // These five use org.json's optString and optLong directly, so a missing key gives "" or
        // 0.
        room_id = data.optString("room_id");
        box_id = data.optString("box_id");
        box_icon = data.optString("box_icon");
        box_ts = data.optLong("box_ts");
        app_ver = data.optString("app_ver");
        total_diamonds_receive = JsonFieldUtils.getString(data, "total_diamonds_receive");
        room_diamonds = JsonFieldUtils.getString(data, "room_diamonds");
        hour_rank = JsonFieldUtils.getString(data, "hour_rank");

        // The "tu" lookup sits after this early return, so an event without "u" leaves both
        // userInfo and receiveUserInfo null even when "tu" is present.
        JSONObject u = data.optJSONObject("u");
        if (null == u) {
            return;
        }
        userInfo = new UserInfo();
        parseUserInfo(userInfo, u);

        JSONObject tMsg = data.optJSONObject("tu");
        if (tMsg == null) {
            return;
        }
        receiveUserInfo = new UserInfo();
        parseUserInfo(receiveUserInfo, tMsg);

    }

    /**
     * Fills the given UserInfo in place; the caller creates it and owns it.
     */
    private void parseUserInfo(UserInfo userInfo, JSONObject data) {
        userInfo.id = JsonFieldUtils.getString(data, "id");
        userInfo.name = JsonFieldUtils.getString(data, "name");
        userInfo.icon = JsonFieldUtils.getString(data, "icon");
        userInfo.vip = JsonFieldUtils.getString(data, "vip");
        userInfo.pendant_path = JsonFieldUtils.getString(data, "pendant_path");
        userInfo.userNameColor = JsonFieldUtils.getString(data, "user_name_color");
        JSONArray tags = data.optJSONArray("tags");
        // A missing or empty array leaves tags null, not an empty list, so readers must
        // null-check.
        if (tags != null && tags.length() > 0) {
            userInfo.tags = new ArrayList<>();
            for (int i = 0; i < tags.length(); i++) {
                // The catch is per element: one bad entry is printed and skipped, and the loop
                // goes on with the next index.
                try {
                    userInfo.tags.add(tags.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Parsed user summary; parse never assigns the tag field.
     */
    public static class UserInfo {
        public String id;
        public String name;
        public String icon;
        public String vip;
        public List<String> tags;
        public int tag;
        public String pendant_path;
        public String userNameColor;
    }
}
