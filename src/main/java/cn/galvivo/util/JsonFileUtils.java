package cn.galvivo.util;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JSON kept in files.
 */
public class JsonFileUtils {

    /**
     * The JSON array in the file, or null when it can't be read or is no array.
     */
    public static JSONArray readArray(String path) {
        String text = FileUtil.INS.readFile2String(new File(path));
        if (text == null) return null;
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
