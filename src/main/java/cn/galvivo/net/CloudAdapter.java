package cn.galvivo.net;

import cn.galvivo.bean.UploadFile;
import cn.galvivo.consts.ApiConfig;
import cn.galvivo.consts.Settings;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;

/**
 * The app's file storage: uploads a work's files under their relative paths (the keys the server
 * knows them by) and downloads stored files from the CDN. Uploads go to the upload host
 * (ApiConfig.baseUrl + "upload/"), downloads to Settings.getCdnUrl(). Every call is synchronous,
 * so callers run it off the main thread.
 */
public enum CloudAdapter {
    INSTANCE;

    /**
     * Progress of one upload. onProgress gets whole percents; onFinish tells whether the file is
     * stored; onError carries the reason of a failure before onFinish(false).
     */
    public interface UploadListener {
        void onStart();

        void onProgress(int percent);

        void onFinish(boolean success);

        void onError(String message);
    }

    private static final int TIMEOUT_MS = 30000;

    /**
     * Uploads rootDir + path under the key path, asking for its signature first.
     */
    public boolean writeFile(String path) {
        return writeFile(path, null);
    }

    public boolean writeFile(String path, UploadListener listener) {
        if (EmptyCheckUtil.isBlankText(path)) return false;
        UploadFile file = new UploadFile(path);
        if (!ServerApi.requestUploadSigns(Collections.singletonList(file))) {
            if (listener != null) {
                listener.onError("no upload signature for " + path);
                listener.onFinish(false);
            }
            return false;
        }
        return writeFile(file, listener);
    }

    /**
     * Uploads the file's local copy under file.path with the signature from
     * ServerApi.requestUploadSigns. A file marked canBeNull that does not exist counts as written.
     */
    public boolean writeFile(UploadFile file, UploadListener listener) {
        if (listener != null) listener.onStart();
        File local = new File(file.localPath());
        if (!local.isFile()) {
            boolean skipped = file.canBeNull;
            if (!skipped && listener != null) listener.onError("file not found: " + file.path);
            if (listener != null) listener.onFinish(skipped);
            return skipped;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uploadUrl(file.path)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            if (file.sign != null) connection.setRequestProperty("sign", file.sign);
            if (file.md5 != null) connection.setRequestProperty("md5", file.md5);
            long total = local.length();
            connection.setFixedLengthStreamingMode(total);
            try (InputStream in = new FileInputStream(local); OutputStream out = connection.getOutputStream()) {
                byte[] buf = new byte[8192];
                long sent = 0;
                int lastPercent = -1;
                int count;
                while ((count = in.read(buf)) != -1) {
                    out.write(buf, 0, count);
                    sent += count;
                    int percent = total == 0 ? 100 : (int) (sent * 100 / total);
                    if (listener != null && percent != lastPercent) {
                        listener.onProgress(percent);
                        lastPercent = percent;
                    }
                }
            }
            int code = connection.getResponseCode();
            boolean success = code == HttpURLConnection.HTTP_OK;
            if (!success && listener != null) listener.onError("upload of " + file.path + " answered " + code);
            if (listener != null) listener.onFinish(success);
            return success;
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(String.valueOf(e.getMessage()));
                listener.onFinish(false);
            }
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Downloads the stored file with this key (a relative path) from the CDN to localPath. Returns 1
     * when the file is there afterwards, -1 otherwise.
     */
    public int downloadObject(String key, String localPath) {
        if (EmptyCheckUtil.isBlankText(key)) return -1;
        try {
            return downloadAbsoObject(Settings.getInstance().getCdnUrl() + encodePath(key), localPath);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Downloads the URL to localPath as it is stored (a ".gz" stays packed). Returns 1 on success,
     * -1 on failure (nothing is left at localPath then).
     */
    public int downloadAbsoObject(String url, String localPath) {
        if (EmptyCheckUtil.isBlankText(url) || EmptyCheckUtil.isBlankText(localPath)) return -1;
        File target = new File(localPath);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        File tmp = new File(localPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int count;
                while ((count = in.read(buf)) != -1) {
                    out.write(buf, 0, count);
                }
            }
            if (target.exists()) target.delete();
            return tmp.renameTo(target) ? 1 : -1;
        } catch (IOException e) {
            e.printStackTrace();
            tmp.delete();
            return -1;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String uploadUrl(String key) throws IOException {
        return ApiConfig.baseUrl + "upload" + encodePath(key);
    }

    /**
     * The key as a URL path: "/" then each segment percent-encoded.
     */
    private static String encodePath(String key) throws IOException {
        StringBuilder path = new StringBuilder();
        for (String segment : key.split("/")) {
            if (segment.isEmpty()) continue;
            path.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        return path.toString();
    }
}
