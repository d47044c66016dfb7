/*
 * Parses a "posts" JSON array into PostBar objects, handing each entry to PostBar.parse.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.net.retrofit.ParseInterface;
import cn.galvivo.ormlite.model.PostBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostList implements ParseInterface<PostList> {
    public List<PostBar> posts;

    @Override
    public PostList parse(JSONObject json_result) {
        // optJSONArray returns null when "posts" is absent, and the method then returns null
        // rather than an empty list.
        JSONArray array_json = json_result.optJSONArray("posts");
        if (array_json != null) {
            PostList list = new PostList();
            PostBar item;
            JSONObject json;
            list.posts = new ArrayList<>();
            for (int i = 0; i < array_json.length(); i++) {
                // Errors are caught per entry, so a non-object element is skipped and later posts
                // still parse.
                try {
                    json = array_json.getJSONObject(i);
                    item = new PostBar();
                    list.posts.add(item.parse(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return list;
        }
        return null;
    }
}
