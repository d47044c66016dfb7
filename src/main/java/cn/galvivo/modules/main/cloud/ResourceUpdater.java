/*
 * Keeps local copies of a manifest and of every resource it lists. Each path is fetched from
 * AppConfig.getUserRootDir() plus the path and stored at the same path under AppConfig.rootDir,
 * but only when TemplateDownloader.isFileChanged reports a change for the given tag; .gz files are
 * then unpacked. updateResource handles the manifest, and verifyManifest parses its JSON and
 * passes each entry to verifyResourceEntry, which repeats the download and unpack steps for that
 * resource.
 */
package cn.galvivo.modules.main.cloud;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.download.TemplateDownloader;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.GzipUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceUpdater {

    public interface ProgressListener {
        void onProgress(int percent);
    }

    /**
     * 更新下载manifest文件，并根据该文件下载其中列出的资源
     * @param urlAppend 下载url的结尾
     * @param lastDate 用于判断文件是否已变化的标识
     * @return true-更新成功，false-更新失败
     */
    public static boolean updateResource(String urlAppend,String lastDate){
        String localFile = AppConfig.rootDir.concat(urlAppend);
        String url = AppConfig.getUserRootDir()+urlAppend;
        FileUtil.mkParentDir(localFile);
        boolean needUnZip = localFile.endsWith(".gz");
        // replace removes every ".gz" in the path, not only the suffix. For a path without it,
        // tarFile equals localFile, so the manifest is read straight from the downloaded file.
        String tarFile = localFile.replace(".gz","");
        boolean isLatest;
        if(TemplateDownloader.isFileChanged(localFile, lastDate)){
            //自动重试次数
            int autoDownloadTimes = 1;
            isLatest = TemplateDownloader.downloadWithRetry(url, new File(localFile), autoDownloadTimes);
            if(isLatest && needUnZip){
                GzipUtils.unzipGzipFile(new File(localFile));
            }
        }else{
            // An unchanged archive is unpacked again only when its unpacked copy is missing.
            if (needUnZip && !new File(tarFile).exists()){
                GzipUtils.unzipGzipFile(new File(localFile));
            }
        }

        //验证manifest
        String manifest = FileUtil.INS.readFile2String(new File(tarFile));
        boolean verification = false;
        if(EmptyCheckUtil.hasText(manifest) && verifyManifest(manifest)){
            verification = true;
        }
        //如果manifest损坏了，则删掉
        if(!verification){
            // Only the downloaded file is deleted; an unpacked copy stays on disk.
            new File(localFile).delete();
        }

        return verification;
    }


    /**
     * 验证manifest
     * @param manifest manifest文件内容
     * @return 是否合法
     */
    private static boolean verifyManifest(String manifest){

        boolean isManifestValidated = false;
        JSONObject jsonObject = null;
        try{
            jsonObject = new JSONObject(manifest);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(jsonObject == null) return isManifestValidated;

        JSONArray resources = jsonObject.optJSONArray("resource");
        //没有resource列表时视为合法
        if(resources == null || resources.length() <= 0){
            isManifestValidated = true;
            return isManifestValidated;
        }

        //逐项处理全部资源，结果取决于最后一项
        for(int i = 0;i < resources.length(); i++){
            JSONObject resource = resources.optJSONObject(i);
            // verifyResourceEntry runs first in the condition, so every entry is downloaded, but
            // only the last result counts: entries that fail, fail, pass give true, while pass,
            // pass, fail give false.
            if(verifyResourceEntry(resource) && i == resources.length() - 1){
                isManifestValidated = true;
            }
        }

        return isManifestValidated;
    }

    private static boolean verifyResourceEntry(JSONObject resource){
        boolean isResourceEntryValidated = false;
        if(resource == null) return isResourceEntryValidated;

        String filePath = resource.optString("path");
        String lastUpdateTime = resource.optString("etag");
        // optString returns "" for an absent key, so a missing path or etag is rejected here just
        // like a blank one.
        if(EmptyCheckUtil.isBlankText(filePath) || EmptyCheckUtil.isBlankText(lastUpdateTime)) return false;
        if(hasParentSegment(filePath)) return false;

        boolean isCompressed = filePath.endsWith(".gz");
        String localFile = AppConfig.rootDir + filePath;
        String tarFile = localFile.replace(".gz","");
        String url = AppConfig.getUserRootDir()+filePath;
        FileUtil.mkParentDir(localFile);
        boolean isLatest;
        if(TemplateDownloader.isFileChanged(localFile, lastUpdateTime)){
            //自动重试次数
            int autoDownloadTimes = 1;
            isLatest = TemplateDownloader.downloadWithRetry(url, new File(localFile), autoDownloadTimes);
            if(isLatest && isCompressed){
                isLatest = GzipUtils.unzipGzipFile(new File(localFile));
            }
        }else{
            // An unchanged file counts as current; for an archive the unpack result replaces the
            // download result, so a failed unpack fails the entry.
            isLatest = true;
            if (isCompressed && !new File(tarFile).exists()){
                isLatest = GzipUtils.unzipGzipFile(new File(localFile));
            }
        }
        isResourceEntryValidated = isLatest;
        return isResourceEntryValidated;
    }

    private static boolean hasParentSegment(String filePath){
        // Splits on forward and back slashes and trims each piece, so "a/ ../b" is caught while
        // "a/..b" is not.
        for(String segment : filePath.split("[/\\\\]")){
            if("..".equals(segment.trim())){
                return true;
            }
        }
        return false;
    }

}
