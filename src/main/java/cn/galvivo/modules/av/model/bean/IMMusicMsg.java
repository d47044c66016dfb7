/*
 * Reads a music event from a JSON object into public fields and an optional UserInfo for the
 * requesting user. Top-level fields are set first; the user part then runs inside one try block,
 * so a missing "u" object throws, is printed, and leaves userInfo null while the earlier fields
 * stay set.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.ormlite.JsonFieldUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMMusicMsg implements FlyBean {

    public String id;
    public String name;
    public long time;
    public String total_cm;
    public String room_cm;
    public int type;
    public String total_diamonds_receive;
    public String room_diamonds;
    public UserInfo userInfo;

    public void parse(JSONObject data) {
        if (null == data) {
            return;
        }

        id = JsonFieldUtils.getString(data, "id");
        name = JsonFieldUtils.getString(data, "name");
        time = JsonFieldUtils.getLong(data, "ts");
        total_cm = JsonFieldUtils.getString(data, "total_cm");
        room_cm = JsonFieldUtils.getString(data, "room_cm");
        // The type comes from key "t" here, unlike the gift message, which reads "type".
        type = JsonFieldUtils.getInteger(data, "t");
        total_diamonds_receive = JsonFieldUtils.getString(data, "total_diamonds_receive");
        room_diamonds = JsonFieldUtils.getString(data, "room_diamonds");
        try {
            JSONObject uMsg = data.getJSONObject("u");
            if (uMsg == null) {
                return;
            }
            userInfo = new UserInfo();
            userInfo.id = JsonFieldUtils.getString(uMsg, "id");
            userInfo.name = JsonFieldUtils.getString(uMsg, "name");
            userInfo.icon = JsonFieldUtils.getString(uMsg, "icon");
            userInfo.vip = JsonFieldUtils.getString(uMsg, "vip");
            userInfo.userNameColor = JsonFieldUtils.getString(uMsg, "user_name_color");
            // Tags are read from the top-level object, not from the "u" object.
            JSONArray tags = data.optJSONArray("tags");
            if (tags != null && tags.length() > 0) {
                userInfo.tags = new ArrayList<>();
                for (int i = 0; i < tags.length(); i++) {
                    // An exception here leaves the loop through the outer catch, so tags added
                    // before the failure are kept and the rest are dropped.
                    userInfo.tags.add(tags.getString(i));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A separate type from IMGiftMsg.UserInfo, with no pendant_path; parse never assigns the tag
     * field.
     */
    public static class UserInfo {
        public String id;
        public String name;
        public String icon;
        public String vip;
        public List<String> tags;
        public int tag;
        public String userNameColor;
    }
}
