/*
 * Parses a coloured barrage message from a JSON object into the sender's user info, the text, a
 * colour scheme and optional hidden-identity info. parse builds each nested holder only when its
 * key is present. An absent section therefore leaves that field at its previous value, which is
 * null on a fresh object.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import org.json.JSONObject;

/**
 * 彩贝弹幕IM
 */
public class ColorBarrageIM implements BaseBean {

    public RealUserInfo realUserInfo;
    public String text;
    public SummaryColor color;
    public HideUserInfo hideUserInfo;

    public void parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        // Each user field is read with optString, so a missing key gives an empty string rather
        // than null.
        if (jsonObject.has("u")) {
            realUserInfo = new RealUserInfo();
            JSONObject u = jsonObject.optJSONObject("u");
            realUserInfo.id = u.optString("id");
            realUserInfo.icon = u.optString("icon");
            realUserInfo.name = u.optString("name");
            realUserInfo.vip = u.optString("vip");
            realUserInfo.tag = u.optString("tag");
            realUserInfo.pendant_path = u.optString("pendant_path");
        }
        // Text is assigned whenever the object is non-null, and is an empty string when the key is
        // absent, unlike the optional nested sections.
        text = jsonObject.optString("text");
        // The four colour strings are copied as given, and no format check happens here.
        if (jsonObject.has("color")) {
            JSONObject _color = jsonObject.optJSONObject("color");
            color = new SummaryColor();
            color.name = _color.optString("name");
            color.text = _color.optString("text");
            color.back1 = _color.optString("back1");
            color.back2 = _color.optString("back2");
        }

        // The hidden info is built first and dropped when hide_name is empty, so callers can test
        // hideUserInfo for null to tell whether the sender shows a hidden identity.
        if (jsonObject.has("hide")) {
            JSONObject hide = jsonObject.optJSONObject("hide");
            hideUserInfo = new HideUserInfo();
            hideUserInfo.hide_name = hide.optString("hide_name");
            hideUserInfo.hide_icon = hide.optString("hide_icon");
            hideUserInfo.hide_location = hide.optString("hide_location");
            // no hidden identity without a hidden name
            if (CollectionUtil.isEmpty(hideUserInfo.hide_name)) {
                hideUserInfo = null;
            }
        }
    }

    /**
     * Sender identity read from the "u" object, all fields kept as strings.
     */
    public static class RealUserInfo implements BaseBean {
        public String id;
        public String icon;
        public String name;
        public String vip;
        public String tag;
        public String pendant_path;
    }

    /**
     * Name, text and two background values read from the "color" object.
     */
    public static class SummaryColor implements BaseBean {
        public String name;
        public String text;
        public String back1;
        public String back2;
    }

    /**
     * Hidden name, icon and location, kept only when hide_name is non-empty.
     */
    public static class HideUserInfo implements BaseBean {
        public String hide_name;
        public String hide_icon;
        public String hide_location;
    }
}
