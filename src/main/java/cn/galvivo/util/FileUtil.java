package cn.galvivo.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * File helpers: directories, copies, text files, the bundled assets and zip/gzip packages.
 */
public enum FileUtil {
    INS;

    /**
     * Creates the parent directories of the file at this path.
     */
    public static void mkParentDir(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * A file that exists and is not empty.
     */
    public static boolean isValidFile(String path) {
        if (TextUtils.isEmpty(path)) return false;
        File f = new File(path);
        return f.isFile() && f.length() > 0;
    }

    /**
     * A valid file whose MD5 is the given one; without an MD5 to compare, any valid file.
     */
    public static boolean isValidFile(String path, String md5) {
        if (!isValidFile(path)) return false;
        return TextUtils.isEmpty(md5) || md5.equalsIgnoreCase(Md5Util.fileMd5(path));
    }

    /**
     * The extension after the last dot, without the dot; "" when there is none.
     */
    public static String getFileExt(String filename) {
        if (filename == null) return "";
        int dot = filename.lastIndexOf('.');
        int slash = filename.lastIndexOf(File.separatorChar);
        return dot > slash ? filename.substring(dot + 1) : "";
    }

    /**
     * Copies an asset of the app to this path, replacing what is there.
     */
    public static boolean copyAssetsToSdcard(Context context, String assetName, String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetName);
            mkParentDir(path);
            writeStream(in, new File(path));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    public void mkDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Creates the parent directories of this file.
     */
    public void makeDirs(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * Creates the file (and its directories) if it does not exist.
     */
    public boolean createFile(File file) {
        if (file.exists()) return true;
        makeDirs(file);
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void deleteFileOnExsit(String path) {
        if (path == null) return;
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Deletes the folder with everything in it.
     */
    public void deleteFolder(String path) {
        if (path == null) return;
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        f.delete();
    }

    /**
     * Adds the files in this folder and its sub-folders to the list.
     */
    public void listFiles(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, files);
            } else {
                files.add(child);
            }
        }
    }

    public long getFileSize2KB(File file) {
        return file.length() / 1024;
    }

    /**
     * Copies the file unless the target exists already.
     */
    public boolean copyFile(String src, String dst) {
        return copyFile(src, dst, false);
    }

    public boolean copyFile(String src, String dst, boolean overwrite) {
        File target = new File(dst);
        if (target.exists() && !overwrite) return true;
        File source = new File(src);
        if (!source.isFile()) return false;
        InputStream in = null;
        try {
            in = new FileInputStream(source);
            makeDirs(target);
            writeStream(in, target);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The file's text (UTF-8), or null when it can't be read.
     */
    public String readFile2String(File file) {
        if (file == null || !file.isFile()) return null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(reader);
        }
    }

    /**
     * Appends the text to the file, creating it when needed.
     */
    public boolean writeString2File(File file, String text) {
        if (file == null || text == null) return false;
        makeDirs(file);
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            writer.write(text);
            writer.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * The names of the files in the zip, relative to where it unpacks.
     */
    public List<String> getZipFilePath(String zipPath) {
        List<String> names = new ArrayList<>();
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipPath);
            java.util.Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    names.add(entry.getName());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        }
        return names;
    }

    /**
     * Unpacks the zip into the folder that holds it. False if any entry fails or would land
     * outside that folder.
     */
    public boolean unpackZipToCurrentDir(String zipPath) {
        File zipFile = new File(zipPath);
        if (!zipFile.isFile()) return false;
        ZipInputStream in = null;
        try {
            File base = zipFile.getAbsoluteFile().getParentFile().getCanonicalFile();
            in = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(base, entry.getName()).getCanonicalFile();
                if (!target.getPath().startsWith(base.getPath() + File.separator)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    makeDirs(target);
                    OutputStream out = new FileOutputStream(target);
                    try {
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                }
                in.closeEntry();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    public boolean unpackGZipToCurrentDir(String gzPath, String targetPath) {
        InputStream in = null;
        try {
            in = new GZIPInputStream(new FileInputStream(gzPath));
            File target = new File(targetPath);
            makeDirs(target);
            writeStream(in, target);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    private static void writeStream(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
