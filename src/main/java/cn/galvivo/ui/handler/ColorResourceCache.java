/*
 * Loads gradient color entries once from the key-value store under "resources_colors" and keeps
 * them in memory. getInstance creates the single instance on first call. Its constructor parses
 * the stored JSON array text, and parseColors appends one ColorEntry per element to the list that
 * getColors returns as is.
 */
package cn.galvivo.ui.handler;

import cn.galvivo.ormlite.dao.KeyValueDao;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColorResourceCache {

    /**
     * One parsed array element; optString yields an empty string for any of the three keys that is
     * absent.
     */
    public static class ColorEntry {
        public String startColor;
        public String endColor;
        public String colorId;
    }

    private static ColorResourceCache instance;

    private List<ColorEntry> colors = new ArrayList<ColorEntry>();

    public static ColorResourceCache getInstance() {
        if (instance == null) {
            instance = new ColorResourceCache();
        }
        return instance;
    }

    private ColorResourceCache() {
        KeyValueDao KeyValueDao = cn.galvivo.ormlite.dao.KeyValueDao.getInstance();
        String colorString = KeyValueDao.findByKey("resources_colors");
        if (EmptyCheckUtil.hasText(colorString)) {
            try {
                JSONArray colorJson = new JSONArray(colorString);
                // A parse failure is printed, not thrown, so entries added before the bad element
                // stay in the list and the rest are dropped.
                parseColors(colors, colorJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public List<ColorEntry> getColors() {
        return colors;
    }

    private void parseColors(List<ColorEntry> colors, JSONArray json) throws JSONException {
        for (int i = 0; i < json.length(); i++) {
            JSONObject colorJSON = json.getJSONObject(i);

            ColorEntry color = new ColorEntry();

            color.startColor = colorJSON.optString("color1");
            color.endColor = colorJSON.optString("color2");
            color.colorId = colorJSON.optString("color_id");

            colors.add(color);
        }
    }

}
