package cn.galvivo.util;

import java.io.File;

/**
 * Plain GETs of third-party servers (sign-in profiles and pictures).
 */
public enum HttpUtil {
    INSTACE;

    /**
     * The answer's text, or null when the request fails.
     */
    public String get(String url) {
        return HttpHelper.getInstance().get(url, null, null);
    }

    /**
     * Saves what the url answers to the file.
     */
    public boolean download(String url, File file) {
        return HttpHelper.getInstance().downloadFile(url, null, null, file.getAbsolutePath());
    }
}
