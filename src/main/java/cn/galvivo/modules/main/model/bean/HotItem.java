package cn.galvivo.modules.main.model.bean;

import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.view.v4.ListItem;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one trending entry parsed from JSON. parse first reads flat fields: sequence, logo and its
 * size, tag images, item id and route. It then builds the target map by switching on target_type,
 * so the keys and value types in target depend on that type. Nested users are parsed with
 * User.parse, and jsonArray2UserList turns a users array into a list. A missing route or target is
 * logged, and the item is left partly filled instead of throwing.
 */
public class HotItem implements ListItem {

    /**
     * Read with optString, so a missing key yields an empty string, unlike the fields read through
     * JsonFieldUtils.
     */
    public String q;
    //序号
    public String seq;
    //tab头标图标
    public String tag_icon_url;
    //热门标签视频类型
    public String target_type;
    //热门标签视频数据
    public HashMap<String, Object> target;
    //热门logo
    public String logo_url;
    //热门高
    public int logo_height;
    //热门宽
    public int logo_width;
    //tag 标签个性化
    public String tagImageUrl;
    public String dm_item_id;
    //route路由
    public JSONObject route;

    public void parse(JSONObject object) {
        q = object.optString("q");
        seq = JsonFieldUtils.getString(object, "seq");
        logo_url = JsonFieldUtils.getString(object, "logo_url");
        logo_width = JsonFieldUtils.getInteger(object, "logo_width");
        logo_height = JsonFieldUtils.getInteger(object, "logo_height");
        tagImageUrl = JsonFieldUtils.getString(object, "tag_image_url");
        dm_item_id = JsonFieldUtils.getString(object, "dm_item_id");
        try {
            // getJSONObject throws when route is absent or not an object; route then keeps its
            // earlier value (null on a fresh item) and parsing continues.
            route = object.getJSONObject("route");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        tag_icon_url = JsonFieldUtils.getString(object, "tag_icon_url");
        target_type = JsonFieldUtils.getString(object, "target_type");
        // Replaced on every call, so a failed target read leaves an empty or partly filled map
        // rather than a stale one.
        target = new HashMap<>();
        try {
            // A missing target object throws here and jumps to the catch with the map still empty.
            JSONObject targetJson = object.getJSONObject("target");
            // Values that match no case leave target empty. If target_type is null, switching on
            // it throws NullPointerException, which the JSONException handler does not catch.
            switch (target_type) {
                // quiz and live share one branch and store user, title, desc_image_url and
                // desc_text.
                case "quiz":
                case "live":
                    User user = new User();
                    // A missing user object throws before anything is stored, so target stays
                    // empty for this entry.
                    user.parse(targetJson.getJSONObject("user"));
                    target.put("user", user);
                    target.put("title", JsonFieldUtils.getString(targetJson, "title"));
                    target.put("desc_image_url", JsonFieldUtils.getString(targetJson, "desc_image_url"));
                    target.put("desc_text", JsonFieldUtils.getString(targetJson, "desc_text"));
                    break;
                case "video":
                    User user2 = new User();
                    user2.parse(targetJson.getJSONObject("user"));
                    target.put("user", user2);
                    target.put("title", JsonFieldUtils.getString(targetJson, "title"));
                    target.put("info", JsonFieldUtils.getString(targetJson, "info"));
                    target.put("info_color", JsonFieldUtils.getString(targetJson, "info_color"));
                    // getBoolean throws if is_bold is absent or not boolean. In that case user,
                    // title, info and info_color are already stored, but desc_text and
                    // desc_image_url are not.
                    target.put("is_bold", targetJson.getBoolean("is_bold"));
                    target.put("desc_text", JsonFieldUtils.getString(targetJson, "desc_text"));
                    target.put("desc_image_url", JsonFieldUtils.getString(targetJson, "desc_image_url"));
                    break;
                case "other":
                    // Only the description image is kept for this type.
                    target.put("desc_image_url", JsonFieldUtils.getString(targetJson,"desc_image_url"));
                    break;
                case "activity":
                    target.put("title",JsonFieldUtils.getString(targetJson,"title"));
                    target.put("time",JsonFieldUtils.getString(targetJson,"time"));
                    target.put("desc_text",JsonFieldUtils.getString(targetJson,"desc_text"));
                    target.put("desc_image_url",JsonFieldUtils.getString(targetJson,"desc_image_url"));
                    target.put("bg_image_url",JsonFieldUtils.getString(targetJson,"bg_image_url"));
                    break;
                // rank and hour_live_rank both read a users array into a User list; hour_live_rank
                // also stores its own route, which optJSONObject leaves null when absent.
                case "rank":
                    JSONArray array = targetJson.getJSONArray("users");
                    List<User> users = jsonArray2UserList(array);
                    target.put("users",users);
                    target.put("title",JsonFieldUtils.getString(targetJson,"title"));
                    target.put("desc_text",JsonFieldUtils.getString(targetJson,"desc_text"));
                    target.put("bg_image_url",JsonFieldUtils.getString(targetJson,"bg_image_url"));
                    break;
                case "hour_live_rank":
                    JSONArray array2 = targetJson.getJSONArray("users");
                    List<User> users2 = jsonArray2UserList(array2);
                    target.put("users",users2);
                    target.put("title",JsonFieldUtils.getString(targetJson,"title"));
                    target.put("desc_text",JsonFieldUtils.getString(targetJson,"desc_text"));
                    target.put("bg_image_url",JsonFieldUtils.getString(targetJson,"bg_image_url"));
                    target.put("route",targetJson.optJSONObject("route"));
                    break;
                case "xs_activity":
                    target.put("title",JsonFieldUtils.getString(targetJson,"title"));
                    // Here desc_image_url is converted with Gson using a List<String> type token,
                    // so readers get a list of strings, not the single string the other types
                    // store.
                    target.put("desc_image_url",new Gson().fromJson(JsonFieldUtils.getList(targetJson,"desc_image_url"),new TypeToken<List<String>>(){}.getType()));
                    target.put("desc_text",JsonFieldUtils.getString(targetJson,"desc_text"));
                    // Gradient colors kept under camelCase keys, unlike the snake_case keys of the
                    // other branches.
                    target.put("startColor",JsonFieldUtils.getString(targetJson,"startColor"));
                    target.put("endColor",JsonFieldUtils.getString(targetJson,"endColor"));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one User per element. An element that cannot be read is logged and skipped, so the
     * list can be shorter than the array: from four elements with one bad, three users result.
     * Both callers pass the result of getJSONArray, which never returns null.
     */
    private List<User> jsonArray2UserList(JSONArray array) {
        List<User> users = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            User u = new User();
            try {
                u.parse(array.getJSONObject(i));
                users.add(u);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return users;
    }

}
