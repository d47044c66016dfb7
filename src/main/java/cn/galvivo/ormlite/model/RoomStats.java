/*
 * Parses a room statistics JSON object into a list of User entries and several counters. The users
 * array is read first, and every scalar field follows inside the same try block, so a
 * JSONException from the array stops parsing before any counter is set.
 */
package cn.galvivo.ormlite.model;

import cn.galvivo.ormlite.JsonFieldUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomStats {
    public List<User> users;
    public int memberCount;
    public int likeCount;
    public String watchedCount;
    public String totalcm;
    public String roomcm;

    /**
     * 用户接收的房币
     */
    public String total_diamonds_receive;

    /**
     * 直播间获得房币总数
     */
    public String room_diamonds;

    public void parse(JSONObject json){
        try {
            JSONArray usersJson = json.getJSONArray("users");
            // The new list is assigned only after the users array is found; if the key is missing,
            // users keeps its previous value, which is null on a fresh object.
            users = new ArrayList<>();
            for (int i = 0; i < usersJson.length(); i++) {
                JSONObject userJson = usersJson.getJSONObject(i);
                User user = new User();
                user.parse(userJson);

                users.add(user);
            }
            this.memberCount = JsonFieldUtils.getInteger(json, "member_count");
            this.likeCount = JsonFieldUtils.getInteger(json, "like_count");
            this.watchedCount = JsonFieldUtils.getString(json, "watched_count");
            this.totalcm = JsonFieldUtils.getString(json, "total_cm");
            this.roomcm = JsonFieldUtils.getString(json, "room_cm");
            this.total_diamonds_receive = JsonFieldUtils.getString(json, "total_diamonds_receive");
            this.room_diamonds = JsonFieldUtils.getString(json, "room_diamonds");
        } catch (JSONException e) {
            // Errors are only printed; if entry i fails, users holds entries 0 to i-1 and none of
            // the counters are filled.
            e.printStackTrace();
        }
    }
}
