/*
 * Checks whether a film's cover file is present locally and, when it must be fetched, queues it in
 * a ResourceCheckResult; a lazily created singleton reusing FileDownloader.needsDownload.
 */
package cn.galvivo.server.handler.film;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.server.bean.film.Cover;
import cn.galvivo.server.bean.film.parent.ResourceFile;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.File;

public class CoverDownloader extends FileDownloader {
    private static CoverDownloader instance;

    private CoverDownloader() { }

    public static CoverDownloader getInstance() {
        if (instance == null) {
            instance = new CoverDownloader();
        }
        return instance;
    }

    /**
     * An existing file under AppConfig.rootDir leaves result untouched; code 3 plus a queued
     * ResourceFile means the cover must be fetched, and code -1 means the cover has no path.
     */
    public void fetchCover(Cover cover, ResourceCheckResult result) {
        String path = cover.getPath();
        if (EmptyCheckUtil.isBlankText(path)) { // 片尾不存在
            result.setCode(-1);
            return;
        } else { // 片尾存在
            File file = new File(AppConfig.rootDir + path);
            if (!file.exists()) { // 片尾资源不存在
                ResourceFile resource = new ResourceFile();
                resource.setPath(path);
                resource.setEtag(cover.getEtag());
                if (needsDownload(path, cover.getEtag())) { // 片尾需要下载
                    result.setCode(3);
                    result.getFiles().add(resource);
                }
            }
        }

    }
}
