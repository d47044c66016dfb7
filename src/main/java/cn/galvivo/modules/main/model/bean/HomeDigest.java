/*
 * Converts a JSON array of home sections into ItemHome objects with an id, name and type. The
 * TYPE_ constants name the type strings a section can carry. Elements that fail to read are
 * skipped rather than aborting the rest.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.net.retrofit.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeDigest {
    public static final String TYPE_LIVE = "live";
    public static final String TYPE_QUAN = "quan";
    public static final String TYPE_SAMECITY = "same_city";
    public static final String TYPE_DIGEST = "digest";

    public List<ItemHome> itemHomes;

    public void parse(JSONArray items) {
        // A null array returns at once and leaves itemHomes as it was, which is null on a fresh
        // instance.
        if (items == null) return;

        // Each call replaces the earlier list.
        itemHomes = new ArrayList<ItemHome>();
        for (int i = 0; i < items.length(); i++) {
            try {
                ItemHome itemHome = JsonUtils.fromJsonObject(items.getJSONObject(i), ItemHome.class);
                itemHomes.add(itemHome);
            } catch (JSONException e) {
                // A bad element is logged and skipped; later elements still load. For example,
                // from three elements with the second unreadable, two items result.
                e.printStackTrace();
            }
        }
    }

    public class ItemHome {
        public String id;
        public String name;
        public String type;
    }

}
