/*
 * Parses a feedback conversation from a JSON object's feedbacks array into FeedQuestionItem
 * entries. Each entry gets a sequence string, a creation date, the raw content object, an action
 * code and optional sender fields. parse fills this instance and returns it, or returns null when
 * the array is missing or an element fails to read.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.net.retrofit.ParseInterface;
import cn.galvivo.ormlite.JsonFieldUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈，信息列表
 */
public class FeedQuestionList implements BaseBean, ParseInterface<FeedQuestionList> {
    public List<FeedQuestionItem> feedQuestionItems;

    @Override
    public FeedQuestionList parse(JSONObject obj) {
        // optJSONArray gives null when the key is absent or not an array; parse then returns null
        // rather than an empty list.
        JSONArray array = obj.optJSONArray("feedbacks");
        if (array != null) {
            // A new list on each call, so a second parse replaces the earlier items.
            feedQuestionItems = new ArrayList<FeedQuestionItem>();
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject object = array.getJSONObject(i);
                    if (object != null) {
                        FeedQuestionItem item = new FeedQuestionItem();
                        item.seq = JsonFieldUtils.getString(object, "seq");
                        item.createdAt = JsonFieldUtils.getDate(object, "created_at");
                        // Kept as the raw JSONObject, or null when absent, leaving its structure
                        // to whoever renders it.
                        item.content = object.optJSONObject("content");
                        item.action = JsonFieldUtils.getInteger(object, "action");

                        // When the entry has no user object, the sender fields stay at their
                        // defaults (null).
                        JSONObject oUser = object.optJSONObject("user");
                        if (oUser != null) {
                            item.userId = JsonFieldUtils.getInteger(oUser, "id");
                            item.icon = JsonFieldUtils.getString(oUser, "icon");
                            item.name = JsonFieldUtils.getString(oUser, "name");
                            item.vip = JsonFieldUtils.getString(oUser, "vip");
                        }

                        feedQuestionItems.add(item);
                    }
                } catch (JSONException e) {
                    // One unreadable element aborts the whole parse: the caller gets null,
                    // although feedQuestionItems already holds the entries read before it.
                    e.printStackTrace();
                    return null;
                }
            }

            return this;
        } else {
            return null;
        }
    }

    /**
     * One feedback entry. userId is an Integer, so it stays null when the entry has no user
     * object.
     */
    public static class FeedQuestionItem implements BaseBean {
        public String seq;
        public Date createdAt;
        public JSONObject content;
        public int action;

        public Integer userId;
        public String icon;
        public String name;
        public String vip;
    }
}
