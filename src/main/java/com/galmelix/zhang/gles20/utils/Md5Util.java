package com.galmelix.zhang.gles20.utils;

/**
 * MD5 (lower-case hex) of a file's content, under the names the engine and the cloud uploads use;
 * the content MD5 is also the file's etag. Empty when the file can't be read.
 */
public class Md5Util {

    public static String fileMd5(String path) {
        return cn.galvivo.util.Md5Util.fileMd5(path);
    }

    public static String getFileMd5(String path) {
        return fileMd5(path);
    }

    public static String getMd5(String path) {
        return fileMd5(path);
    }

    public static String md5(String path) {
        return fileMd5(path);
    }

    public static String md5OfFile(String path) {
        return fileMd5(path);
    }

    public static String fileEtag(String path) {
        return fileMd5(path);
    }
}
