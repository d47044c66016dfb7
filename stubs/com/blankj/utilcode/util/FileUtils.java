/*
 * Stand-in for blankj AndroidUtilCode: file copies, existence, and listing a folder.
 */
package com.blankj.utilcode.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class FileUtils {

    /**
     * Copies a file, replacing the target; false when the source is not a file or the copy fails.
     */
    public static boolean copyFile(String srcPath, String destPath) {
        File src = new File(srcPath);
        File dest = new File(destPath);
        if (!src.isFile() || src.equals(dest)) return false;
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * The files and folders in the folder, and with isRecursive those below them.
     */
    public static List<File> listFilesInDir(String dirPath, boolean isRecursive) {
        List<File> list = new ArrayList<>();
        File[] files = new File(dirPath).listFiles();
        if (files == null) return list;
        for (File f : files) {
            list.add(f);
            if (isRecursive && f.isDirectory()) list.addAll(listFilesInDir(f.getPath(), true));
        }
        return list;
    }
}
