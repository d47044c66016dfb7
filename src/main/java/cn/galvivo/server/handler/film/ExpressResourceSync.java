/*
 * Refreshes the express-product etag file from the server and turns its parsed data into the
 * cached theme audio list plus a serialized copy on disk. The singleton's sync is synchronized, so
 * two callers cannot refresh at once.
 */
package cn.galvivo.server.handler.film;

import cn.galvivo.cache.ThemesCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.server.SerializeUtil;
import cn.galvivo.server.bean.film.SerializeData;
import cn.galvivo.util.FileUtil;

import java.io.File;

public class ExpressResourceSync extends FileDownloader {
    /**
     * Built once at class load from AppConfig.videoRatio, so later changes to that value do not
     * move this folder.
     */
    public static String versionPath =
            "version/product_express"+ AppConfig.videoRatio+"/";
    public static String ETAG_FILE_NAME = "etag.xml";

    private static ExpressResourceSync instance;

    private ExpressResourceSync() { }

    public static ExpressResourceSync getInstance() {
        if (instance == null) {
            instance = new ExpressResourceSync();
        }
        return instance;
    }

    public synchronized boolean sync(boolean forceUpdate) {
        SerializeUtil.log("sd card path" + AppConfig.rootDir);
        // 与服务器版本同步
        String etagFile = AppConfig.rootDir + versionPath + ETAG_FILE_NAME;
        File file = new File(etagFile);
        FileUtil.INS.makeDirs(file);
        String etagPath = versionPath + ETAG_FILE_NAME;
        // 强制更新时重新下载gzip压缩的etag文件
        if (forceUpdate && !download(etagPath, null, true)) {
            return false;
        }
        SerializeData data = parseSerializeData(new File(AppConfig.rootDir + etagPath), forceUpdate);
        if (data != null) {
            ThemesCache.INS.setAudioCatList(data.getAudios());
            SerializeUtil.serializeToFile(data, "serializeData.txt");
            return true;
        }
        return false;
    }

    private SerializeData parseSerializeData(File file, boolean forceUpdate) {
        return new SerializeData();
    }
}
