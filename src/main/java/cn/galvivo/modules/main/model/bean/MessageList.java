/*
 * Turns a notices JSON payload into a MessageList of MessageItem objects. parse walks the
 * "notices" array and copies each entry's string fields and route objects. For each entry it
 * builds an optional item with clickable link ranges and an optional related_item without links.
 * Routes stay as raw JSONObject values for later use. Any JSONException ends the whole parse and
 * yields null, so callers get either a complete list or nothing.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.net.retrofit.ParseInterface;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ui.view.v4.ListItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageList implements BaseBean,ParseInterface<MessageList>,Serializable {
    public List<MessageItem> notices;

    /**
     * Content block of a notice; links starts as an empty list so parse can append without a null
     * check, and it stays empty for related_item.
     */
    public static class Item {
        public String content;
        public String type;
        public JSONObject route;
        public List<LinkItem> links = new ArrayList<>();
    }

    /**
     * Span of the content with its own route; start and end come straight from JSON as integer
     * offsets.
     */
    public static class LinkItem {
        public int start;
        public int end;
        public JSONObject route;
    }

    @Override
    public MessageList parse(JSONObject json_messagelist) {
        JSONArray jsonArray_messageList;
        JSONObject jsonObject_tmp;
        Item item_tmp;
        LinkItem linkItem_tmp;
        if (json_messagelist == null) {
            return null;
        }
        try {
            // getJSONArray throws when "notices" is missing or is not an array; the catch below
            // then makes the method return null rather than an empty list.
            jsonArray_messageList = json_messagelist.getJSONArray("notices");
            MessageList list = new MessageList();
            if (jsonArray_messageList != null) {
                list.notices = new ArrayList<>();
                // Entries are kept in array order; a non-object entry throws and discards every
                // item built so far.
                for (int i = 0; i < jsonArray_messageList.length(); i++) {
                    jsonObject_tmp = jsonArray_messageList.getJSONObject(i);
                    MessageItem item = new MessageItem();
                    item.message_id = JsonFieldUtils.getString(jsonObject_tmp, "message_id");
                    item.icon = JsonFieldUtils.getString(jsonObject_tmp, "icon");
                    item.vip = JsonFieldUtils.getString(jsonObject_tmp, "vip");
                    item.title = JsonFieldUtils.getString(jsonObject_tmp, "title");
                    item.time = JsonFieldUtils.getString(jsonObject_tmp, "time");
                    item.read = JsonFieldUtils.getString(jsonObject_tmp, "read");
                    item.seq = JsonFieldUtils.getString(jsonObject_tmp, "seq");
                    // Optional objects use optJSONObject, so a missing icon_route or route is left
                    // null instead of failing the parse.
                    item.icon_route = jsonObject_tmp.optJSONObject("icon_route");
                    JSONObject json_messageItem = jsonObject_tmp.optJSONObject("item");
                    if (json_messageItem != null) {
                        item_tmp = new Item();
                        item.item = item_tmp;
                        item.item.type = JsonFieldUtils.getString(json_messageItem, "type");
                        item.item.content = JsonFieldUtils.getString(json_messageItem, "content");
                        item.item.route = json_messageItem.optJSONObject("route");
                        JSONArray json_links = json_messageItem.optJSONArray("links");
                        if (json_links != null) {
                            // Each link becomes a LinkItem appended in array order; a non-object
                            // link entry throws and ends the whole parse with null.
                            for (int j = 0; j < json_links.length(); j++) {
                                JSONObject linkJson_tmp = json_links.getJSONObject(j);
                                linkItem_tmp = new LinkItem();
                                linkItem_tmp.start = JsonFieldUtils.getInteger(linkJson_tmp, "start");
                                linkItem_tmp.end = JsonFieldUtils.getInteger(linkJson_tmp, "end");
                                linkItem_tmp.route = linkJson_tmp.optJSONObject("route");
                                item.item.links.add(linkItem_tmp);
                            }
                        }
                    }
                    // related_item reuses the same local and the same Item type, but only type,
                    // content and route are read, so its links list stays empty.
                    json_messageItem = jsonObject_tmp.optJSONObject("related_item");
                    if (json_messageItem != null) {
                        item_tmp = new Item();
                        item.related_item = item_tmp;
                        item.related_item.type = JsonFieldUtils.getString(json_messageItem, "type");
                        item.related_item.content = JsonFieldUtils.getString(json_messageItem, "content");
                        item.related_item.route = json_messageItem.optJSONObject("route");
                    }
                    list.notices.add(item);
                }
                return list;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * One notice row; read, vip and seq are kept as strings from JsonFieldUtils, and item or
     * related_item stay null when absent.
     */
    public static class MessageItem implements ListItem {
        public String message_id;
        public String icon;
        public String vip;
        public String title;
        public String time;
        public String read;
        public String seq;
        public JSONObject icon_route;
        public Item item;
        public Item related_item;
    }
}
