/*
 * Writes one object to a file and reads it back with Java serialization. saveObject replaces any
 * existing file and reports success as a boolean. loadObject returns null on any failure, so
 * callers check the type of what comes back.
 */
package cn.galvivo.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectFileUtil {

    public static boolean saveObject(Serializable obj, String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Parent directories are created first so that opening the output stream does not fail on
        // a new cache folder.
        FileUtil.mkParentDir(path);
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        ObjectOutputStream obs = null;
        try {
            obs = new ObjectOutputStream(new FileOutputStream(path));
            obs.writeObject(obj);
            obs.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public static Object loadObject(String path) {
        Object obj = null;
        ObjectInputStream oos = null;
        try {
            oos = new ObjectInputStream(new FileInputStream(path));
            obj = oos.readObject();
            oos.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A missing file, a corrupt stream or an unknown class all give null here instead of
            // an exception.
            return null;
        }
        return obj;
    }
}
