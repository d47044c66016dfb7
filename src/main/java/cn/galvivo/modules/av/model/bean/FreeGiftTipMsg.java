/*
 * Parses a free gift tip from JSON, keeping only its text field.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

import org.json.JSONObject;

public class FreeGiftTipMsg implements BaseBean {

    public String text;

    public void parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        // optString gives an empty string when "text" is missing.
        text = jsonObject.optString("text");
    }
}
