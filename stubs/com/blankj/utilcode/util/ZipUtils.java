/*
 * Stand-in for blankj AndroidUtilCode: packs a file or a folder (with what is in it) into a zip.
 */
package com.blankj.utilcode.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

    public static boolean zipFile(File srcFile, File zipFile) throws IOException {
        if (srcFile == null || zipFile == null) return false;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            add(srcFile, "", out, zipFile);
        }
        return true;
    }

    private static void add(File f, String prefix, ZipOutputStream out, File zipFile) throws IOException {
        if (f.equals(zipFile)) return;
        String name = prefix + f.getName();
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children == null || children.length == 0) {
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                return;
            }
            for (File c : children) add(c, name + "/", out, zipFile);
        } else {
            out.putNextEntry(new ZipEntry(name));
            try (InputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            }
            out.closeEntry();
        }
    }
}
