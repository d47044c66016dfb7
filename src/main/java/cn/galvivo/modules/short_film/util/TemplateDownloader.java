/*
 * Downloads short-film templates and fonts on background threads. Each task fetches a gzipped
 * config from the user root URL, unpacks it under AppConfig.rootDir, then fetches every file
 * listed in its 'resource' array, reporting progress through the public handler. A file is fetched
 * again only when needsUpdate finds it missing or finds its MD5 differs from the given etag.
 * downloadResources refuses paths that resolve outside rootDir, and downloadFile performs the HTTP
 * GET and retries on timeouts. prepareResources runs a similar config-then-resources sequence on
 * the caller's thread and returns the result instead of posting messages.
 */
package cn.galvivo.modules.short_film.util;

import android.os.Handler;
import android.os.Message;

import cn.galvivo.base.Base;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.model.bean.DownLoadBean;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean;
import cn.galvivo.modules.short_film.bean.TextFontBean;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.GzipUtils;
import cn.galvivo.util.HttpHelper;
import cn.galvivo.util.IoUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.event.Analytics;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateDownloader extends Base {


    /**
     * Set by the owner before a download starts. Each worker checks it for null before every
     * message, so a null handler only silences progress. Messages come from obtainMessage and are
     * delivered on the thread this Handler is bound to.
     */
    public Handler handler;

    /**
     * Returns at once; the work runs on a new thread. Each message carries a DownLoadBean with the
     * list position: what=121 at start with progress 0, what=122 as progress rises, and what=123
     * at the end with downLoadSuccess set. A config that is already current skips every download
     * and is reported as a success.
     */
    public void downloadTemplate(final ShortFilmTemplateListBean.ShortFilmTemplateItemBean item, final int position){

        new Thread(new Runnable() {
            @Override
            public void run() {
                String template_id = item.template_id;
                if(handler!=null){
                    Message msg = handler.obtainMessage();
                    DownLoadBean downLoadBean = new DownLoadBean();
                    downLoadBean.position = position;
                    downLoadBean.downLoadProgress = 0;
                    downLoadBean.downLoadSuccess = false;
                    msg.what = 121;
                    msg.obj = downLoadBean;
                    handler.sendMessage(msg);
                }

                // config_path names the gzipped file. The local path drops '.gz' to name the
                // unpacked JSON, the remote path keeps it, and the archive is saved at localPath +
                // '.gz'.
                String cloudPath = item.config_path.replace(".gz","");
                String localPath = AppConfig.rootDir + cloudPath;
                String remotePath = AppConfig.getUserRootDir() + item.config_path;

                FileUtil.mkParentDir(localPath);

                boolean success = true;
                // The etag is checked against the unpacked JSON, not the archive.
                if(needsUpdate(localPath, item.config_etag)){
                    File localFile = new File(localPath + ".gz");
                    success = downloadFile(remotePath, localFile,1);
                    if(success){
                        if(handler!=null){
                            Message msg = handler.obtainMessage();
                            DownLoadBean downLoadBean = new DownLoadBean();
                            downLoadBean.position = position;
                            downLoadBean.downLoadProgress = 10;
                            downLoadBean.downLoadSuccess = false;
                            msg.what = 122;
                            msg.obj = downLoadBean;
                            handler.sendMessage(msg);
                        }
                        //解压到各个路径
                        success = GzipUtils.unzipGzipFile(localFile);
                        // If the JSON has no 'resource' array, lists no entries or fails to parse,
                        // success keeps the unzip result. Otherwise it becomes true only after the
                        // last entry succeeds, and false at the first failure.
                        String jsonData = FileUtil.INS.readFile2String(new File(localPath));
                        JSONObject resources = null;
                        try {
                            resources = new JSONObject(jsonData);
                            if(resources!=null&&resources.has("resource")){
                                JSONArray jsonArray = resources.optJSONArray("resource");
                                for(int i=0;i<jsonArray.length();i++){
                                    // This local item shadows the template parameter inside the
                                    // loop; template_id was read before it, so that value is
                                    // unaffected.
                                    JSONObject item = jsonArray.optJSONObject(i);
                                    boolean result = downloadResources(item);
                                    if(result){
                                        if(handler!=null){
                                            Message msg = handler.obtainMessage();
                                            DownLoadBean downLoadBean = new DownLoadBean();
                                            downLoadBean.position = position;
                                            // Resources fill the range above the 10 reached after
                                            // unpacking. With 4 entries, i=1 gives
                                            // (int)(2/4*90)=45, reported as 55, and the last entry
                                            // reports 100.
                                            int progress = (int)((i+1)*1.0f/jsonArray.length() *90);
                                            downLoadBean.downLoadProgress = progress + 10;
                                            downLoadBean.downLoadSuccess = false;
                                            msg.what = 122;
                                            msg.obj = downLoadBean;
                                            handler.sendMessage(msg);
                                        }
                                        if(i==jsonArray.length()-1){
                                            success = true;
                                        }
                                    }else{
                                        success = false;
                                        break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        success = false;
                    }
                }
                // Only the unpacked JSON is deleted, so a later call finds it missing and
                // downloads it again; resources already fetched stay in place.
                if(!success){
                    File file = new File(localPath);
                    file.delete();
                }

                // The outcome and template id are sent to Analytics whether or not the download
                // succeeded, before the final message.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("template_id",template_id);
                    jsonObject.put("download_success",success);
                    Analytics.reportStatus(150,jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(handler!=null){
                    Message msg = handler.obtainMessage();
                    DownLoadBean downLoadBean = new DownLoadBean();
                    downLoadBean.position = position;
                    downLoadBean.downLoadProgress = 0;
                    downLoadBean.downLoadSuccess = success;
                    msg.what = 123;
                    msg.obj = downLoadBean;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Follows the downloadTemplate flow with other message codes: what=124 at start, 122 for
     * progress over 0..100, and 126 at the end. Unlike downloadTemplate, it leaves the config file
     * in place on failure and sends no analytics.
     */
    public  void downloadFont(final TextFontBean.Font item, final int position){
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
                String cloudEtag = item.config_etag;
                String localPath = AppConfig.rootDir + item.config_path.replace(".gz", "");
                String remotePath = AppConfig.getUserRootDir() + item.config_path;

                FileUtil.mkParentDir(localPath);
                // only a fully downloaded, non-empty resource list counts as success
                boolean success = false;

                // The resource list is read even when the config is current or its download or
                // unzip failed. Text that can't be parsed is caught by the broad catch below, and
                // success stays false.
                if (needsUpdate(localPath, cloudEtag)) {
                    String gzPath = localPath + ".gz";
                    File gzFile = new File(gzPath);
                    if (downloadFile(remotePath, gzFile,1)) {
                        //解压到各个路径
                        GzipUtils.unzipGzipFile(gzFile);
                    }
                }
                String jsonData = FileUtil.INS.readFile2String(new File(localPath));
                JSONObject resources = null;
                try {
                    resources = new JSONObject(jsonData);
                    if (resources != null && resources.has("resource")) {
                        JSONArray jsonArray = resources.optJSONArray("resource");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject resource = jsonArray.optJSONObject(i);
                            boolean result = downloadResources(resource);
                            if (result) {
                                if (handler != null) {
                                    Message msg = handler.obtainMessage();
                                    DownLoadBean downLoadBean = new DownLoadBean();
                                    downLoadBean.position = position;
                                    // With 4 resources, i=1 gives (int)(2/4*100)=50.
                                    int progress = (int) ((i + 1) * 1.0f / jsonArray.length() * 100);
                                    downLoadBean.downLoadProgress = progress;
                                    downLoadBean.downLoadSuccess = false;
                                    msg.what = 122;
                                    msg.obj = downLoadBean;
                                    handler.sendMessage(msg);
                                }
                                if (i == jsonArray.length() - 1) {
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
                }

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
     * Returns true when the entry's file is already current or was fetched and, for '.gz' paths,
     * unpacked. It returns false for a null entry, a blank path, a path outside rootDir, or a
     * failed download or unzip. For gzipped entries the etag is compared with the unpacked file,
     * e.g. 'a/b.json.gz' is checked as 'a/b.json'.
     */
    private boolean downloadResources(JSONObject resources) {
        if(resources!=null){
            String cloudPath = resources.optString("path");
            String cloudMd5 = resources.optString("etag");
            boolean isGzip = cloudPath.endsWith(".gz");
            if(EmptyCheckUtil.hasText(cloudPath)){
                String localPath = AppConfig.rootDir + cloudPath;
                // Rejects any path that resolves outside rootDir after canonicalization, e.g. one
                // that climbs out with '../'.
                if(!isInsideRootDir(localPath)){
                    return false;
                }
                FileUtil.mkParentDir(localPath);
                String remotePath = AppConfig.getUserRootDir() + cloudPath;
                if(!isGzip){
                    // A blank etag makes needsUpdate return false, so that entry counts as present
                    // and is not fetched.
                    if(needsUpdate(localPath, cloudMd5)){
                        return downloadFile(remotePath, new File(localPath),1);
                    }else{
                        return true;
                    }
                }else{
                    if(needsUpdate(localPath.replace(".gz",""), cloudMd5)){
                        boolean success = downloadFile(remotePath, new File(localPath),1);
                        if(success){
                            //解压到各个路径
                            success = GzipUtils.unzipGzipFile(new File(localPath));
                        }
                        return success;
                    }else{
                        return true;
                    }
                }

            }
            return false;
        }
        return false;
    }



    /**
     * Compares canonical paths, which resolve '..' and symbolic links. Adding the separator before
     * startsWith stops a sibling such as /root2 from passing as /root, and the equals check
     * accepts the root itself. An IOException while resolving counts as outside.
     */
    private static boolean isInsideRootDir(String localPath) {
        try {
            String base = new File(String.valueOf(AppConfig.rootDir)).getCanonicalPath();
            String target = new File(localPath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * reTryTime starts at 1. Each socket or connect timeout recurses with the count plus one, and
     * the call returns false once the count exceeds 10, so there are at most ten attempts. A
     * status of 400 or more, a protocol error or any other IOException fails without a retry.
     */
    public static boolean downloadFile(String url,File dest, int reTryTime) {
        Closeable closeable = null;

        try {
            if(reTryTime > 10) return false;

            // An existing destination is deleted first, so new bytes never append to an old or
            // partial file.
            if (dest.exists()) {
                dest.delete();
            } else {
                FileUtil.INS.makeDirs(dest);
            }

            DebugLog.print("download start: " + url);
            HttpGet get = new HttpGet(url);
            HttpClient client = HttpHelper.getInstance().createClient(5 * 1000);
            HttpResponse response = client.execute(get);
            StatusLine statusLine = response.getStatusLine();
            int http_status = statusLine.getStatusCode();
            // Any status below 400 is treated as success and its body is written to dest.
            if (http_status >= 400) {
                DebugLog.print("---------------------------download fail: " + http_status + ": " + url);
                return false;
            }

            BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
            byte[] buffer = new byte[1024];
            // The output stream is kept in closeable so the finally block closes it on every exit
            // path.
            closeable = new FileOutputStream(dest);
            while (true) {
                int c = bis.read(buffer);
                if (c == -1) {
                    break;
                }
                ((FileOutputStream) closeable).write(buffer, 0, c);
            }
            DebugLog.print("download success: " + url);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return false;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            DebugLog.print( "socket timeout: " + url);

            IoUtil.closeQuietly(closeable);
            // The partial file is closed before recursing, and the retry deletes it because dest
            // now exists.
            return downloadFile(url, dest, reTryTime+1);
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            DebugLog.print("connect timeout: " + url);

            IoUtil.closeQuietly(closeable);
            return downloadFile(url, dest, reTryTime+1);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtil.closeQuietly(closeable);
        }

        return true;
    }

    /**
     * Returns true only when both arguments are non-blank and the file is missing or its MD5
     * differs from cloudMd5. A blank path or blank etag always yields false. The comparison is an
     * exact string match against what Md5Util.fileMd5 returns.
     */
    public static boolean needsUpdate(String localPath, String cloudMd5){
        if (!EmptyCheckUtil.isBlankText(localPath)
                && !EmptyCheckUtil.isBlankText(cloudMd5)) {
            File file = new File(localPath);
            if (!file.exists()) {
                file = new File(localPath);
                if (!file.exists()) {
                    return true;
                }
            }
            if (!Md5Util.fileMd5(file.getPath()).equals(cloudMd5)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the caller's thread and returns the overall result. Unlike downloadTemplate, a
     * config with no 'resource' key or with JSON that fails to parse still counts as success,
     * while empty text counts as failure. A resource loop stops at the first failed entry.
     */
    public boolean prepareResources(String requestPath, String etag){
        String remotePath = AppConfig.getUserRootDir() + requestPath;

        File specialTemplateDirFile = new File(DraftPathUtil.toAbsolutePath(requestPath.replace(".gz","")));
        String specialTemplateDir = specialTemplateDirFile.getAbsolutePath();
        FileUtil.mkParentDir(specialTemplateDir);
        boolean success = true;

        if(needsUpdate(remotePath, etag)){
            //文件解压和下载
            String localFile = specialTemplateDir + ".gz";
            File lPath = new File(localFile);
            if(downloadFile(remotePath, lPath,1)){
                //解压到各个路径
                success = GzipUtils.unzipGzipFile(lPath);
                if(success){
                    // The unpacked file is the archive path with '.gz' removed, which is
                    // specialTemplateDir itself.
                    String jsonData = FileUtil.INS.readFile2String(new File(localFile.replace(".gz","")));
                    if(EmptyCheckUtil.hasText(jsonData)){
                        try {
                            JSONObject jsonObject = new JSONObject(jsonData);
                            if(jsonObject.has("resource")){
                                JSONArray resources = jsonObject.optJSONArray("resource");
                                for(int i=0; i<resources.length(); i++){
                                    JSONObject item = resources.optJSONObject(i);
                                    success = downloadResources(item);
                                    if(!success){
                                        break;
                                    }else {
                                        if(i==resources.length()-1){
                                            success = true;
                                        }
                                    }
                                }
                            }else{
                                success = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            success = true;
                        }
                    }else{
                        success = false;
                    }
                }
            }else{
                success = false;
            }

        }
        // On failure the unpacked config is removed, so no partial config is left at that path.
        if(!success){
            if(specialTemplateDirFile.exists()){
                specialTemplateDirFile.delete();
            }
        }
        return success;
    }

}
