/*
 * Holds one user's content sections (medals, lives, followed users, groups, videos), their counts
 * and two trace/scene strings, and builds itself from a JSON object in parse. Gson turns each
 * array present in the JSON into a typed list, except videos, which are converted element by
 * element through ApiClient.parseQuanData. An absent key leaves its list null, its count 0 and the
 * two strings at the org.json optString default. Parsing runs top to bottom, so a JSONException
 * stops it midway and returns whatever was filled before.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.QuanData;
import cn.galvivo.consts.TargetType;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.retrofit.ParseInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserWorks implements ParseInterface<UserWorks> {

    public static final String TYPE_POST = "post";
    public static final String TYPE_GROUP = "group";

    public List<Medals.MedalInfo> medals;
    public List<UserLive> lives;
    public List<UserFollowItem> userFollowItems;
    public List<UserGroup> groups;
    /**
     * Counts are read from their own keys rather than taken from list sizes, so they can differ
     * from the lengths of the lists.
     */
    public int groups_count;
    public int medals_count;
    public int lives_count;
    public int videos_count;
    public List<QuanData> videos;

    public String dm_trace_id;
    public String dm_scene_id;

    public static class UserLive {
        public String logo_url;
        public String room_id;
        public String kind;
        public Map<?, ?> route;
        public String title;
        public String watched_count;
        public int top;
        public String seq;
        public String date;
        public String desc_img_url;
        public String tag_img_url;
    }

    public static class UserGroup {
        public String type;
        public String logo_url;
        public String mark_url;
        public String id;
        public String title;
        public List<String> tags;
        public Map<?, ?> route;
        public String desc;
        public Map<?, ?> icon_route;
        public String post_info;
    }

    /**
     * Returns a new instance and leaves this one untouched, so it can be called on any instance;
     * the result is never null.
     */
    @Override
    public UserWorks parse(JSONObject data) {

        Gson g = new Gson();
        UserWorks works = new UserWorks();
        try {
            if (data.has("medals")) {
                JSONArray image_infos = data.getJSONArray("medals");
                // Each pass deserializes the whole array again and reassigns medals, so the result
                // equals a single call; with an empty array the body never runs and medals stays
                // null, while the other lists become empty.
                for (int i = 0; i < image_infos.length(); i++) {
                    works.medals = g.fromJson(image_infos.toString(), new TypeToken<List<Medals.MedalInfo>>() {
                    }.getType());
                }
            }

            if (data.has("lives")) {
                JSONArray image_infos = data.getJSONArray("lives");
                works.lives = g.fromJson(image_infos.toString(), new TypeToken<List<UserLive>>() {
                }.getType());
            }

            if (data.has("users")) {
                JSONArray image_infos = data.getJSONArray("users");
                works.userFollowItems = g.fromJson(image_infos.toString(), new TypeToken<List<UserFollowItem>>() {
                }.getType());
            }
            if (data.has("groups")) {
                JSONArray image_infos = data.getJSONArray("groups");
                works.groups = g.fromJson(image_infos.toString(), new TypeToken<List<UserGroup>>() {
                }.getType());
            }

            // optInt yields 0 when a count key is missing or not numeric.
            works.groups_count = data.optInt("groups_count");
            works.medals_count = data.optInt("medals_count");
            works.lives_count = data.optInt("lives_count");
            works.videos_count = data.optInt("videos_count");

            works.dm_trace_id = data.optString("dm_trace_id");
            works.dm_scene_id = data.optString("dm_scene_id");

            if (data.has("videos")) {
                // Created only when the key exists; entries for which parseQuanData returns null
                // are dropped, so the list can be shorter than the array.
                works.videos = new ArrayList<>();
                JSONArray videos = data.getJSONArray("videos");
                for (int i = 0; i < videos.length(); i++) {
                    QuanData model = ApiClient.parseQuanData(videos.getJSONObject(i), null, new TargetType[]{TargetType.video, TargetType.album, TargetType.new_album, TargetType.shoot, TargetType.content});
                    if (model != null) {
                        works.videos.add(model);
                    }
                }
            }

        } catch (JSONException e) {
            // Reached when a present key is not an array or a video element is not an object;
            // every step after the failing one is skipped.
            e.printStackTrace();
        }

        return works;
    }

}
