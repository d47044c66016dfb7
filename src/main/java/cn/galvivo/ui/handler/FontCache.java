/*
 * Loads the font list once from the key-value store under "resources_fonts" and keeps it in
 * memory. getInstance builds the single instance on first call. Its constructor parses the stored
 * JSON array, and parseFonts maps each object's fields through JsonFieldUtils onto a new Font
 * added to the list that getFonts returns as is.
 */
package cn.galvivo.ui.handler;

import cn.galvivo.bean.Font;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.dao.KeyValueDao;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FontCache {

    private static FontCache instance;

    private List<Font> fonts = new ArrayList<Font>();

    public static FontCache getInstance() {
        if (instance == null) {
            instance = new FontCache();
        }
        return instance;
    }

    private FontCache() {
        KeyValueDao KeyValueDao = cn.galvivo.ormlite.dao.KeyValueDao.getInstance();
        String fontsString = KeyValueDao.findByKey("resources_fonts");
        if (EmptyCheckUtil.hasText(fontsString)) {
            try {
                JSONArray fontJson = new JSONArray(fontsString);
                // A malformed element is printed, not thrown, and fonts parsed before it remain in
                // the list.
                parseFonts(fonts, fontJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public List<Font> getFonts() {
        return fonts;
    }

    private void parseFonts(List<Font> fonts, JSONArray json) throws JSONException {
        for (int i = 0; i < json.length(); i++) {
            JSONObject fontJSON = json.getJSONObject(i);

            Font font = new Font();

            // id and size are read as integers and the other five fields as strings; keys are
            // snake_case, such as logo_path.
            font.setId(JsonFieldUtils.getInteger(fontJSON, "id"));
            font.setName(JsonFieldUtils.getString(fontJSON, "name"));
            font.setPath(JsonFieldUtils.getString(fontJSON, "path"));
            font.setEtag(JsonFieldUtils.getString(fontJSON, "etag"));
            font.setLogoPath(JsonFieldUtils.getString(fontJSON, "logo_path"));
            font.setLogoEtag(JsonFieldUtils.getString(fontJSON, "logo_etag"));
            font.setSize(JsonFieldUtils.getInteger(fontJSON, "size"));

            fonts.add(font);
        }
    }

}
