/*
 * Handles saveImage. The page sends a type and content, and the image is written on a background
 * thread to a new jpg under AppConfig.tmpDir, either by decoding base64 content or by downloading
 * content as a URL. On success the file is inserted into the media store and a media scan
 * broadcast is sent. The page is then answered with ret through the callback held in a field,
 * which the finished task reads.
 */
package cn.galvivo.ui.view.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.retrofit.RetrofitManager;

import com.github.lzyzsd.jsbridge.BridgeHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class SaveImageHandler implements BridgeHandler {
    /**
     * Holds the callback from the latest handler call. The save task reads it when it finishes,
     * not when it starts.
     */
    private com.github.lzyzsd.jsbridge.CallBackFunction callback;

    @Override
    public void handler(String data, com.github.lzyzsd.jsbridge.CallBackFunction callback) {
        this.callback = callback;
        try {
            JSONObject params = new JSONObject(data);
            String type = params.optString("type");
            String content = params.optString("content");
            // optString gives an empty string for a missing key, which saveImage treats as nothing
            // to do.
            saveImage(type, content);
        } catch (JSONException e) {
            // Malformed data is only logged, and the page gets no reply.
            e.printStackTrace();
        }
    }

    public void saveImage(final String type, final String content) {
        // Returns before any task starts, so the page gets no reply at all.
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(content)) {
            return;
        }
        // The file is named after the current time in milliseconds, appended directly to tmpDir
        // with no separator added, followed by .jpg.
        final String filePath = AppConfig.tmpDir + System.currentTimeMillis() + ".jpg";
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            @Override protected Boolean doInBackground(String... params) {
                return saveInBackground(params);
            }

            @Override protected void onPostExecute(Boolean success) {
                onImageSaved(success);
            }

            protected Boolean saveInBackground(String... params) {
                boolean success = false;
                // Any type other than base64 or url leaves success false, so nothing is written
                // and the page gets ret false.
                switch (type) {
                    case "base64":
                        try {
                            // The decoded bytes are written in one call, and try-with-resources
                            // closes the stream even if the write throws.
                            try (java.io.OutputStream out = new java.io.FileOutputStream(filePath)) { out.write(org.java_websocket.util.Base64.decode(content)); }
                            success = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "url":
                        success = downloadImage(content, filePath);
                        break;
                }
                return success;
            }

            protected void onImageSaved(Boolean success) {
                super.onPostExecute(success);
                try {
                    if (success) {
                        // Runs on the main thread once the task ends. insertImage copies the file
                        // into the gallery with filePath as its title, and the scan broadcast asks
                        // the media scanner to index the file itself.
                        MediaStore.Images.Media.insertImage(MyApplication.getContext()
                                .getContentResolver(), new File(filePath).getAbsolutePath(), filePath, null);
                        MyApplication.getContext().sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
                    }
                    // The reply is sent whether or not saving worked. An exception in the media
                    // steps jumps to the catch below and skips the reply.
                    JSONObject resp = new JSONObject();
                    resp.put("ret", success);
                    if (callback != null) {
                        callback.onCallBack(resp.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        task.execute();
    }

    /**
     * Runs synchronously on the task's background thread via call.execute. A failed status, an
     * empty body or an I/O error all give false.
     */
    private static boolean downloadImage(String url, String path) {
        Call<ResponseBody> call = RetrofitManager.getInstance().getApi().downloadFile(url);
        try {
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()
                    && response.body() != null) {
                return writeResponseToFile(response.body(), path);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies the body to the file in 8192-byte chunks until read returns -1, then flushes. Any I/O
     * error, including one while closing, gives false. The finally block closes the input stream
     * before the output stream.
     */
    private static boolean writeResponseToFile(ResponseBody responseBody, String path) {
        try {
            File file = new File(path);
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                byte[] fileReader = new byte[8192];
                inputStream = responseBody.byteStream();
                outputStream = new FileOutputStream(file);

                while (true) {
                    int read = inputStream.read(fileReader);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(fileReader, 0, read);
                }
                outputStream.flush();
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }
}
