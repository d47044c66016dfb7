/*
 * Stand-in for the Sina Weibo SDK: a Weibo user as the users API answers it.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public String idstr;
    public String screen_name;
    public String profile_image_url;
    public String gender;

    public static User parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            User user = new User();
            user.idstr = object.optString("idstr", null);
            user.screen_name = object.optString("screen_name", null);
            user.profile_image_url = object.optString("profile_image_url", null);
            user.gender = object.optString("gender", null);
            return user;
        } catch (JSONException e) {
            return null;
        }
    }
}
