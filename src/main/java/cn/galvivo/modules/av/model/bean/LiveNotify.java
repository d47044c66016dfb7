/*
 * Reads a notice from a JSON object: its text, icon URL, display duration and a route object.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveNotify implements BaseBean, FlyBean {

    public String text;
    public float duration;
    public String icon_url;
    public JSONObject route;

    /**
     * A null object throws NullPointerException, which this method does not catch.
     */
    public void parse(JSONObject data) {

        try {
            // A missing "text" throws at once, so the icon, duration and route keep their old
            // values.
            text = data.getString("text");
            icon_url = data.optString("icon_url");
            // The double is narrowed to a float; a missing "i" stops the route from being read.
            duration = (float) data.getDouble("i");
            route = data.getJSONObject("route");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
