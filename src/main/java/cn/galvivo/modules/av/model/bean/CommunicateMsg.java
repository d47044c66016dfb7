/*
 * Parses a message from JSON into a receiver id, a logo URL, a show time and a list of
 * question-and-answer items. Each array element becomes a QAItem with one question, two answers
 * and two related IM strings.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunicateMsg implements BaseBean {

    public String receiveid;
    public String logoUrl;
    public String showTime;
    public List<QAItem> qaList;

    public void parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        // The scalar fields use optString, which gives an empty string for missing keys.
        receiveid = jsonObject.optString("receiveid");
        logoUrl = jsonObject.optString("logoUrl");
        showTime = jsonObject.optString("showTime");
        // optJSONArray returns null when the key is missing or is not an array; in that case, or
        // when the array is empty, qaList is left unassigned, which is null on a fresh object.
        JSONArray jsonArray = jsonObject.optJSONArray("qaList");
        if (jsonArray != null  && jsonArray.length() > 0) {
            qaList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // getJSONObject throws when an element is not an object, and the catch skips
                    // only that element; for example, a three-element array with one bad entry
                    // yields two items.
                    JSONObject qaJson = jsonArray.getJSONObject(i);
                    if (qaJson != null) {
                        QAItem item = new QAItem();
                        item.question = qaJson.optString("question");
                        item.answerOne = qaJson.optString("answerOne");
                        item.answerTwo = qaJson.optString("answerTwo");
                        item.IMOne = qaJson.optString("IMOne");
                        item.IMTwo = qaJson.optString("IMTwo");
                        qaList.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public static class QAItem implements BaseBean {
        public String question;
        public String answerOne;
        public String answerTwo;
        public String IMOne;
        public String IMTwo;
    }
}
