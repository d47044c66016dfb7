package cn.galvivo.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import org.json.JSONObject;

/**
 * A banner: its image and where a tap leads (a route, from parse, or the same route as a map when
 * Gson read the banner).
 */
public class DigestBanner implements BaseBean {
    private String id;
    @SerializedName("logo_url")
    private String logoUrl;
    private transient JSONObject route;
    @SerializedName("route")
    public Map<String, Object> routMap;

    public void parse(JSONObject json) {
        id = json.optString("id", null);
        logoUrl = json.optString("logo_url", null);
        route = json.optJSONObject("route");
    }

    public String getId() {
        return id;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public JSONObject getRoute() {
        return route;
    }
}
