package cn.galvivo.util.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.util.Md5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decoded thumbnails kept as JPEG files under the cache folder, one per key. Screens switch it on
 * while they show many photos; when off, nothing is read or written.
 */
public class ImageDiskCache {
    private static volatile boolean enabled;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    private File fileFor(String key) {
        return new File(AppConfig.tmpDir + "image_cache/" + Md5Util.md5(key) + ".jpg");
    }

    public Bitmap get(String key) {
        if (!enabled) return null;
        File f = fileFor(key);
        return f.isFile() ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    public void put(String key, Bitmap bitmap) {
        if (!enabled || bitmap == null) return;
        File f = fileFor(key);
        f.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            f.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
