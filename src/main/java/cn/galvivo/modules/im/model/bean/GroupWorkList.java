/*
 * Parses a group works response by hand: host flag, role and notice, then an obs array from which
 * only video entries are kept. Each kept entry becomes an Item whose target is its item_data
 * decoded by Gson into Work. parse fills and returns this same instance.
 */
package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.net.retrofit.ParseInterface;
import cn.galvivo.ui.view.v4.ListItem;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupWorkList implements BaseBean, ParseInterface<GroupWorkList> {
    public boolean group_host;
    /**
     * role and group_notice are static, so each parse overwrites the value every instance reads.
     */
    public static String role;
    public static String group_notice;
    public List<Item> obs;

    @Override
    public GroupWorkList parse(JSONObject data) {
        // With null data nothing is assigned and obs keeps its previous value.
        if (data!=null){
            group_host = data.optBoolean("group_host");
            GroupWorkList.role = data.optString("role");
            group_notice = data.optString("group_notice");
        }
        JSONArray jArrOb = data != null ? data.optJSONArray("obs") : null;
        if (jArrOb != null) {
            // A fresh list on each parse replaces any earlier obs.
            obs = new ArrayList<>();
            final Gson gson = new Gson();
            for (int i = 0; i < jArrOb.length(); i++) {
                try {
                    // 根据target_type判断类型

                    JSONObject jObjOb = jArrOb.getJSONObject(i);
                    String type = jObjOb.optString("target_type");
                    // Entries of any other target_type are skipped; for example, one video and one
                    // photo entry give an obs of size 1.
                    if ("video".equals(type)) {
                        // 转换为本地对象
                        final Item local_item = new Item();
                        local_item.target_type = type;
                        local_item.item_id = jObjOb.optString("item_id");
                        JSONObject data_obj = jObjOb.optJSONObject("item_data");
                        // Missing item_data leaves target null.
                        if (data_obj != null) {
                            local_item.target = gson.fromJson(data_obj.toString(), Work.class);
                        }
                        obs.add(local_item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return this;
    }

    public static class Work implements BaseBean {
        public SimpleUser user;

        public boolean recommend;
        public int logo_height;
        public int logo_width;
        public String logo_url;
        public String play_count;
        public String time;
        /**
         * 标签
         */
        public String tag_url;
        public boolean is_owner;
        public String desc;
        public Map<?, ?> route;
    }

    public static class Item implements BaseBean, ListItem {
        public String target_type;
        /**
         * Declared as Object; parse stores a Work here for video items.
         */
        public Object target;
        public String item_id;
    }
}
