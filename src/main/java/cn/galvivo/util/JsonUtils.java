package cn.galvivo.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON text of lists kept in the preferences.
 */
public class JsonUtils {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * The strings of a JSON array; an empty list for no text or text that is not such an array.
     */
    public static List<String> parseStringList(String json) {
        if (EmptyCheckUtil.isBlankText(json)) return new ArrayList<>();
        try {
            List<String> list = GSON.fromJson(json, new TypeToken<List<String>>() {}.getType());
            return list == null ? new ArrayList<String>() : list;
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
    }
}
