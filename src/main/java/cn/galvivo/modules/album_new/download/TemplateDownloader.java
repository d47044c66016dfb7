/*
 * Downloads templates, subtitle effects and typefaces that are described by a gzipped JSON config,
 * each on a new thread. Every run posts a start message to handler, maps the config to a local
 * file under AppConfig.storageDir and uses isFileChanged to compare that file's MD5 with the
 * item's etag. When they differ, it fetches the archive with downloadWithRetry under a temporary
 * name, unzips it and fetches each entry of the "resource" array through processResource. It
 * copies the temporary file over the local one only if every step succeeded, and a final message
 * carries the outcome.
 */
package cn.galvivo.modules.album_new.download;

import android.os.Handler;
import android.os.Message;

import cn.galvivo.base.Base;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.model.bean.DownLoadBean;
import cn.galvivo.modules.album_new.model.bean.SubTitleEffectBody;
import cn.galvivo.modules.album_new.model.bean.SubTitleTypeFaceBody;
import cn.galvivo.modules.album_new.model.bean.TemplateListBody;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.GzipUtils;
import cn.galvivo.util.HttpHelper;
import cn.galvivo.util.IoUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.event.Analytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateDownloader extends Base {
    /**
     * Public and optional: every send is guarded by a null test, so with no handler the work still
     * runs, just without messages. Messages are built on worker threads and delivered on the
     * handler's looper.
     */
    public Handler handler;

    /**
     * Message codes: 121 at start, 122 after each resource with a percentage, and 123 at the end
     * with the outcome. position is echoed in each message so the receiver can match the item.
     * This is the only method here that also reports the result to Analytics.
     */
    public void downloadTemplate(TemplateListBody.TemplateItem templateItem, final int position) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int template_id = templateItem.template_id;
                // Starts true so that an unchanged local file, for which nothing is fetched,
                // counts as a success.
                boolean success = true;
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    DownLoadBean downLoadBean = new DownLoadBean();
                    downLoadBean.position = position;
                    downLoadBean.downLoadProgress = 0;
                    downLoadBean.downLoadSuccess = false;
                    msg.what = 121;
                    msg.obj = downLoadBean;
                    handler.sendMessage(msg);
                }
                String config_path = templateItem.config_path;
                String config_etag = templateItem.config_etag;
                // String.replace removes every ".gz", not only a suffix; the remote URL below
                // keeps the original name with its extension.
                config_path = config_path.replace(".gz", "");
                String localPath = AppConfig.storageDir + config_path;
                String remoteUrl = AppConfig.getUserRootDir() + templateItem.config_path;
                FileUtil.mkParentDir(localPath);

                // Example: config_path "t/a.json.gz" gives localPath storageDir + "t/a.json", and
                // the archive is saved as "t/a.jsontemp.gz". The unzipped text is then read from
                // "t/a.jsontemp", so the live file is replaced only by the final copy.
                String dstPath = localPath + "temp";
                // The etag is treated as the MD5 of the unzipped file; isFileChanged describes the
                // blank and missing cases.
                boolean isFileChanged = isFileChanged(localPath, config_etag);
                if (isFileChanged) {
                    String source = dstPath + ".gz";
                    if (downloadWithRetry(remoteUrl, new File(source), 1)) {
                        // This unzip result is provisional, because the resource loop below
                        // overwrites it.
                        success = GzipUtils.unzipGzipFile(new File(source));
                        String content = FileUtil.INS.readFile2String(new File(dstPath));
                        try {
                            JSONObject json = null;
                            if (content != null) {
                                json = new JSONObject(content);
                            } else {
                                success = false;
                            }
                            // Without a "resource" key, success keeps the unzip result and only
                            // the config itself is installed.
                            if (json != null && json.has("resource")) {
                                JSONArray children = json.optJSONArray("resource");
                                for (int i = 0; i < children.length(); i++) {
                                    JSONObject child = children.optJSONObject(i);
                                    if (processResource(child)) {
                                        if (handler != null) {
                                            Message msg = handler.obtainMessage();
                                            DownLoadBean downLoadBean = new DownLoadBean();
                                            downLoadBean.position = position;
                                            // Progress is the share of resources finished,
                                            // truncated: with 3 resources, i = 0 gives (1/3)*100 =
                                            // 33.33, cast to 33, and the last one gives 100.
                                            downLoadBean.downLoadProgress = (int) (((i+1) * 1.0f / children.length()) * 100);
                                            downLoadBean.downLoadSuccess = false;
                                            msg.what = 122;
                                            msg.obj = downLoadBean;
                                            handler.sendMessage(msg);
                                        }
                                        // Only the last resource sets success back to true, so all
                                        // of them must pass; an empty array skips the loop and
                                        // leaves the unzip result.
                                        if (i == children.length() - 1) {
                                            success = true;
                                        }
                                    } else {
                                        // One failed resource stops the loop, and the later
                                        // entries are not fetched.
                                        success = false;
                                        break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        success = false;
                    }
                }
                // The temporary file is deleted right after this whatever the result, so a failed
                // run leaves the previous local file in place.
                if (success) {
                    FileUtil.INS.copyFile(dstPath, localPath);
                }
                new File(dstPath).delete();
                // 代表完成
                JSONObject status = new JSONObject();
                try {
                    status.put("template_id", template_id);
                    status.put("download_success", success);
                    // Reports template_id and the outcome under event code 150.
                    Analytics.reportStatus(150, status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    DownLoadBean downLoadBean = new DownLoadBean();
                    downLoadBean.position = position;
                    downLoadBean.downLoadProgress = 0;
                    downLoadBean.downLoadSuccess = success;
                    // Progress is reset to 0, and the outcome travels in downLoadSuccess.
                    msg.what = 123;
                    msg.obj = downLoadBean;
                    handler.sendMessage(msg);
                }

            }
        }).start();


    }

    /**
     * Follows the same flow as downloadTemplate, with code 124 at start, 122 for progress and 126
     * at the end, and no Analytics report.
     */
    public void downloadShortFilmTemplate(ShortFilmTemplateListBean.ShortFilmTemplateItemBean templateItem, final int position) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    DownLoadBean downLoadBean = new DownLoadBean();
                    downLoadBean.position = position;
                    downLoadBean.downLoadProgress = 0;
                    downLoadBean.downLoadSuccess = false;
                    msg.what = 124;
                    msg.obj = downLoadBean;
                    handler.sendMessage(msg);
                }
                String config_path = templateItem.config_path;
                String config_etag = templateItem.config_etag;
                // Here ".gz" is stripped from the whole path, storageDir included.
                String localPath = (AppConfig.storageDir + config_path).replace(".gz", "");
                String remoteUrl = AppConfig.getUserRootDir() + templateItem.config_path;
                FileUtil.mkParentDir(localPath);
                String dstPath = localPath + "temp";
                boolean isFileChanged = isFileChanged(localPath, config_etag);
                boolean success = true;
                if (isFileChanged) {
                    String source = dstPath + ".gz";
                    if (downloadWithRetry(remoteUrl, new File(source), 1)) {
                        success = GzipUtils.unzipGzipFile(new File(source));
                        String content = FileUtil.INS.readFile2String(new File(dstPath));
                        try {
                            // Unlike downloadTemplate, there is no null check on content; any
                            // exception from parsing is caught below and marks the run as failed.
                            JSONObject json = new JSONObject(content);
                            if (json != null && json.has("resource")) {
                                JSONArray children = json.optJSONArray("resource");
                                for (int i = 0; i < children.length(); i++) {
                                    JSONObject child = children.optJSONObject(i);
                                    if (processResource(child)) {
                                        if (handler != null) {
                                            Message msg = handler.obtainMessage();
                                            DownLoadBean downLoadBean = new DownLoadBean();
                                            downLoadBean.position = position;
                                            downLoadBean.downLoadProgress = (int) (((i+1) * 1.0f / children.length()) * 100);
                                            downLoadBean.downLoadSuccess = false;
                                            msg.what = 122;
                                            msg.obj = downLoadBean;
                                            handler.sendMessage(msg);
                                        }
                                        if (i == children.length() - 1) {
                                            success = true;
                                        }
                                    } else {
                                        success = false;
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                }
                if (success) {
                    FileUtil.INS.copyFile(dstPath, localPath);
                }
                new File(dstPath).delete();
                // 代表完成
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    DownLoadBean downLoadBean = new DownLoadBean();
                    downLoadBean.position = position;
                    downLoadBean.downLoadProgress = 0;
                    downLoadBean.downLoadSuccess = success;
                    msg.what = 126;
                    msg.obj = downLoadBean;
                    handler.sendMessage(msg);
                }

            }

        }).start();


    }

    /**
     * Subtitle effects use their own codes: 134 at start, 135 for each resource and 136 at the
     * end.
     */
    public void downloadSubTitleEffect(SubTitleEffectBody.SubTitleEffectItem subTitleEffectItem, final int position) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    DownLoadBean downLoadBean = new DownLoadBean();
                    downLoadBean.position = position;
                    downLoadBean.downLoadProgress = 0;
                    downLoadBean.downLoadSuccess = false;
                    msg.what = 134;
                    msg.obj = downLoadBean;
                    handler.sendMessage(msg);
                }
                String config_path = subTitleEffectItem.config_path;
                String config_etag = subTitleEffectItem.config_etag;
                String localPath = (AppConfig.storageDir + config_path).replace(".gz", "");
                String remoteUrl = AppConfig.getUserRootDir() + subTitleEffectItem.config_path;
                FileUtil.mkParentDir(localPath);
                String dstPath = localPath + "temp";
                boolean isFileChanged = isFileChanged(localPath, config_etag);
                if (isFileChanged) {
                    String source = dstPath + ".gz";
                    if (downloadWithRetry(remoteUrl, new File(source), 1)) {
                        success = GzipUtils.unzipGzipFile(new File(source));
                        String content = FileUtil.INS.readFile2String(new File(dstPath));
                        try {
                            JSONObject json = null;
                            json = new JSONObject(content);
                            if (json != null && json.has("resource")) {
                                JSONArray children = json.optJSONArray("resource");
                                for (int i = 0; i < children.length(); i++) {
                                    JSONObject child = children.optJSONObject(i);
                                    if (processResource(child)) {
                                        if (handler != null) {
                                            Message msg = handler.obtainMessage();
                                            DownLoadBean downLoadBean = new DownLoadBean();
                                            downLoadBean.position = position;
                                            downLoadBean.downLoadProgress = (int) (((i+1) * 1.0f / children.length()) * 100);
                                            downLoadBean.downLoadSuccess = false;
                                            msg.what = 135;
                                            msg.obj = downLoadBean;
                                            handler.sendMessage(msg);
                                        }
                                        if (i == children.length() - 1) {
                                            success = true;
                                        }
                                    } else {
                                        success = false;
                                        break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse error marks the run as failed, so the temporary file is not
                            // installed.
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                }
                if (success) {
                    FileUtil.INS.copyFile(dstPath, localPath);
                }
                new File(dstPath).delete();
                // 代表完成
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    DownLoadBean downLoadBean = new DownLoadBean();
                    downLoadBean.position = position;
                    // The end message sets only position and the outcome, not downLoadProgress.
                    downLoadBean.downLoadSuccess = success;
                    msg.what = 136;
                    msg.obj = downLoadBean;
                    handler.sendMessage(msg);
                }

            }
        }).start();


    }

    /**
     * Typefaces post no progress, only 124 at start and 126 at the end, which are the same codes
     * as downloadShortFilmTemplate, so the codes alone do not tell the two kinds apart.
     */
    public void downloadSubTitleTypeFace(SubTitleTypeFaceBody.SubTitleTypeFace subTitleTypeFace, final int position) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    DownLoadBean downLoadBean = new DownLoadBean();
                    downLoadBean.position = position;
                    downLoadBean.downLoadProgress = 0;
                    downLoadBean.downLoadSuccess = false;
                    msg.what = 124;
                    msg.obj = downLoadBean;
                    handler.sendMessage(msg);
                }
                String config_path = subTitleTypeFace.config_path;
                String config_etag = subTitleTypeFace.config_etag;
                String localPath = (AppConfig.storageDir + config_path).replace(".gz", "");
                String remoteUrl = AppConfig.getUserRootDir() + subTitleTypeFace.config_path;
                FileUtil.mkParentDir(localPath);
                String dstPath = localPath + "temp";
                boolean isFileChanged = isFileChanged(localPath, config_etag);
                boolean success = true;
                if (isFileChanged) {
                    String source = dstPath + ".gz";
                    if (downloadWithRetry(remoteUrl, new File(source), 1)) {
                        success = GzipUtils.unzipGzipFile(new File(source));
                        String content = FileUtil.INS.readFile2String(new File(dstPath));
                        try {
                            JSONObject json = new JSONObject(content);
                            if (json != null && json.has("resource")) {
                                JSONArray children = json.optJSONArray("resource");
                                for (int i = 0; i < children.length(); i++) {
                                    JSONObject child = children.optJSONObject(i);
                                    // No progress is reported, but the rule is the same: every
                                    // resource must succeed.
                                    if (processResource(child)) {
                                        if (i == children.length() - 1) {
                                            success = true;
                                        }
                                    } else {
                                        success = false;
                                        break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                }
                if (success) {
                    FileUtil.INS.copyFile(dstPath, localPath);
                }
                new File(dstPath).delete();
                // 代表完成
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    DownLoadBean downLoadBean = new DownLoadBean();
                    downLoadBean.position = position;
                    downLoadBean.downLoadProgress = 0;
                    downLoadBean.downLoadSuccess = success;
                    msg.what = 126;
                    msg.obj = downLoadBean;
                    handler.sendMessage(msg);
                }

            }
        }).start();


    }

    /**
     * Fetches one entry of a config's "resource" array and returns whether its file is now
     * current. A null entry or an empty path returns false, which makes the callers stop and fail
     * the whole item.
     */
    private boolean processResource(JSONObject child) {
        if (child != null) {
            // optString returns "" for a missing key, so a missing path ends in false, and a
            // missing etag makes isFileChanged report no change.
            String path = child.optString("path");
            String etag = child.optString("etag");
            boolean zip = path.endsWith(".gz");
            if (EmptyCheckUtil.hasText(path)) {
                String localPath = AppConfig.storageDir + path;
                // Rejects entries whose path would land outside storageDir, such as "../x".
                if (!isInsideStorageDir(localPath)) {
                    return false;
                }
                FileUtil.mkParentDir(localPath);
                String remoteUrl = AppConfig.getUserRootDir() + path;
                // Plain files are compared and saved under their own names.
                if (!zip) {
                    if (isFileChanged(localPath, etag)) {
                        boolean success = downloadWithRetry(remoteUrl, new File(localPath), 1);
                        return success ? true : false;
                    } else {
                        return true;
                    }
                } else {
                    // For a .gz entry, the etag is checked against the unzipped name. The archive
                    // itself is downloaded to the .gz path and then passed to
                    // GzipUtils.unzipGzipFile.
                    boolean isFileChanged = isFileChanged(localPath.replace(".gz", ""), etag);
                    if (isFileChanged) {
                        if (downloadWithRetry(remoteUrl, new File(localPath), 1)) {
                            boolean success = GzipUtils.unzipGzipFile(new File(localPath));
                            return success ? true : false;
                        } else {
                            return false;
                        }
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes "." and ".." and follows symbolic
     * links, then requires the target to start with the base plus a separator. The separator stops
     * a sibling such as "/d/colorv2/x" from matching the base "/d/colorv". An IOException counts
     * as outside.
     */
    private static boolean isInsideStorageDir(String localPath) {
        try {
            String base = new File(AppConfig.storageDir).getCanonicalPath();
            String target = new File(localPath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 下载到相应的位置
     */
    public boolean downloadToPath(String remoteUrl, String localPath) {
        // Downloads an archive to localPath and returns the result of unzipping it; a failed
        // download returns false without unzipping.
        if (downloadWithRetry(remoteUrl, new File(localPath), 1)) {
            return GzipUtils.unzipGzipFile(new File(localPath));
        }
        return false;
    }

    /**
     * 下载文件，并自动重试
     *
     * @param retryCount 当前尝试次数
     */
    public static boolean downloadWithRetry(String url, File file, int retryCount) {
        // Callers pass retryCount 1, so with this limit at most ten attempts are made, and a retry
        // happens only after a socket or connect timeout. An HTTP status of 400 or more, a
        // protocol error or any other IOException fails at once.
        if (retryCount > 10) {
            return false; // 重试超过10次，返回失败
        }

        // An existing file is removed first so that each attempt starts empty; otherwise
        // FileUtil.makeDirs is asked to prepare directories for it.
        if (file.exists()) {
            file.delete();
        } else {
            FileUtil.INS.makeDirs(file);
        }

        FileOutputStream fos = null;

        try {
            DebugLog.print("download start: " + url);
            HttpGet httpGet = new HttpGet(url);

            HttpClient client = HttpHelper.getInstance().createClient(5000);
            HttpResponse response = client.execute(httpGet);

            // Any status below 400 is streamed to the file as content.
            if (response.getStatusLine().getStatusCode() >= 400) {
                DebugLog.print("---------------------------download fail: " + response.getStatusLine().getStatusCode() + ": " + url);
                return false;
            }

            BufferedInputStream istream = new BufferedInputStream(response.getEntity().getContent());
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int count;
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while ((count = istream.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }

            DebugLog.print("download success: " + url);
            return true;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            DebugLog.print("socket timeout: " + url);
            IoUtil.closeQuietly(fos);
            return downloadWithRetry(url, file, retryCount + 1);// 重试
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            DebugLog.print("connect timeout: " + url);
            IoUtil.closeQuietly(fos);
            return downloadWithRetry(url, file, retryCount + 1);// 重试
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtil.closeQuietly(fos);
        }

        // Reached after a protocol error or another IO error, which are logged but not retried.
        return false;
    }

    /**
     * Returns true when localPath must be downloaded. A blank path or blank remoteMd5 returns
     * false, meaning unchanged, so the item is skipped and counted as a success; a missing file
     * returns true. Otherwise the file's MD5 is compared with remoteMd5 by exact, case-sensitive
     * String.equals.
     */
    public static boolean isFileChanged(String localPath, String remoteMd5) {
        if (EmptyCheckUtil.isBlankText(localPath) || EmptyCheckUtil.isBlankText(remoteMd5)) {
            return false;
        }
        File file = new File(localPath);
        if (!file.exists()) {
            file = new File(localPath);
            if (!file.exists()) { // 下载文件
                return true;
            }
        }
        return !Md5Util.fileMd5(file.getPath()).equals(remoteMd5);
    }

    /**
     * Drops queued messages with codes 121 through 126 and then clears handler; worker threads
     * test the field before each send, so sends that begin afterwards are skipped.
     */
    public void release() {
        if (handler != null) {
            handler.removeMessages(121);
            handler.removeMessages(122);
            handler.removeMessages(123);
            handler.removeMessages(124);
            handler.removeMessages(125);
            handler.removeMessages(126);
            handler = null;
        }
    }
}
