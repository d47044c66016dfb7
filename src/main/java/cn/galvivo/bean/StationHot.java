/*
 * Parses a hot listing response into HotItem and DigestBanner lists plus scene, trace and query
 * text strings. Parsing runs in one try block, so a JSON error stops it partway and keeps whatever
 * was already set.
 */
package cn.galvivo.bean;

import cn.galvivo.modules.main.model.bean.HotItem;
import cn.galvivo.ormlite.JsonFieldUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationHot {
    public String dm_scene_id;
    public String dm_trace_id;

    public String q_text;

    public List<HotItem> hotItems;

    private List<DigestBanner> banners;

    public void parse(JSONObject json) {
        // A null json leaves every field as it was.
        if (json != null) {

            try {
                dm_scene_id = JsonFieldUtils.getString(json, "dm_scene_id");
                dm_trace_id = JsonFieldUtils.getString(json, "dm_trace_id");
                // getJSONArray throws when hot_items is absent, which skips everything after the
                // first two strings. For example, a body holding only dm_scene_id and dm_trace_id
                // leaves hotItems, banners and q_text null.
                JSONArray dataArray = json.getJSONArray("hot_items");
                JSONObject item;

                // Each call starts a fresh list; a bad element stops the loop, and the items added
                // so far are kept.
                hotItems = new ArrayList<>();
                for (int i = 0; i < dataArray.length(); i++) {
                    item = dataArray.getJSONObject(i);
                    HotItem template = new HotItem();
                    template.parse(item);
                    hotItems.add(template);
                }

                // A missing banner key also throws, so this call sets neither banners nor q_text,
                // while hotItems is already filled.
                JSONArray bannerArray = json.getJSONArray("banner");
                if (bannerArray != null) {
                    banners = new ArrayList<>();
                    for (int i = 0; i < bannerArray.length(); i++) {
                        item = bannerArray.getJSONObject(i);
                        DigestBanner banner = new DigestBanner();
                        banner.parse(item);
                        banners.add(banner);
                    }
                }

                dm_trace_id = JsonFieldUtils.getString(json, "dm_trace_id");
                dm_scene_id = JsonFieldUtils.getString(json, "dm_scene_id");
                // q_text is read last, so it is set only when both arrays parse.
                q_text = JsonFieldUtils.getString(json, "q_text");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public List<DigestBanner> getBanners() {
        return banners;
    }

    public List<HotItem> getHotItems() {
        return hotItems;
    }
}
