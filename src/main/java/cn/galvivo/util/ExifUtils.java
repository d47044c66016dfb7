package cn.galvivo.util;

import android.media.ExifInterface;

import java.io.IOException;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The EXIF data of photos (time, camera, place, orientation) as JSON, one object per photo that
 * has any.
 */
public class ExifUtils {
    private static final String[] TAGS = {ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_IMAGE_WIDTH,
            ExifInterface.TAG_IMAGE_LENGTH};

    public static JSONArray toJsonArray(Collection<String> paths) {
        JSONArray array = new JSONArray();
        for (String path : paths) {
            try {
                ExifInterface exif = new ExifInterface(path);
                JSONObject json = new JSONObject();
                for (String tag : TAGS) {
                    String value = exif.getAttribute(tag);
                    if (value != null) json.put(tag, value);
                }
                if (json.length() > 0) {
                    json.put("path", path);
                    array.put(json);
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }
}
