/*
 * Persists the font list as a set of Gson JSON strings under key "data" in the private "_font"
 * preferences, and rebuilds Font objects from that set on load.
 */
package cn.galvivo.modules.short_film.manager;

import android.content.Context;
import android.content.SharedPreferences;

import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.short_film.bean.TextFontBean.Font;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FontStorage {
    public static void saveFonts(List<Font> fonts) {
        SharedPreferences sp = MyApplication.getContext().getSharedPreferences("_font", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Stored as a string set, so fonts that serialize to identical JSON collapse into one and
        // the saved order is not kept.
        Set<String> set = new HashSet<>();
        for(Font font : fonts) {
            set.add(new Gson().toJson(font));
        }
        edit.putStringSet("data", set);
        edit.apply();
    }

    public static List<Font> loadFonts() {
        SharedPreferences sp = MyApplication.getContext().getSharedPreferences("_font", Context.MODE_PRIVATE);
        Set<String> rs = (HashSet<String>) sp.getStringSet("data", null);
        // Returns null, not an empty list, when nothing was ever saved.
        if(rs == null) {
            return null;
        }

        List<Font> fonts = new ArrayList<>();
        for(String fontJson : rs) {
            Font font = new Gson().fromJson(fontJson, Font.class);
            fonts.add(font);
        }
        return fonts;
    }
}
