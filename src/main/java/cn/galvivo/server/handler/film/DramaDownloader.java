/*
 * Checks whether a film's drama file exists locally and, if it must be fetched, adds it to a
 * ResourceCheckResult; a lazily created singleton built on FileDownloader.needsDownload.
 */
package cn.galvivo.server.handler.film;

import cn.galvivo.server.bean.film.Drama;
import cn.galvivo.server.bean.film.parent.ResourceFile;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.File;
import java.util.Set;

public class DramaDownloader extends FileDownloader {
    private static DramaDownloader instance;

    private DramaDownloader() { }

    public static DramaDownloader getInstance() {
        if (instance == null) {
            instance = new DramaDownloader();
        }
        return instance;
    }

    /**
     * Same check as CoverDownloader.fetchCover, but a needed download is marked with code 2; a
     * blank path gives -1, and an existing file under AppConfig.rootDir leaves result untouched.
     */
    public void fetchDrama(Drama drama, ResourceCheckResult result,
                           Set<String> iosDowloadFiles) {
        String path = drama.getPath();
        if (EmptyCheckUtil.isBlankText(path)) {
            result.setCode(-1);
            return;
        } else {
            File file = new File(AppConfig.rootDir + path);
            if (!file.exists()) {
                ResourceFile resource = new ResourceFile();
                resource.setPath(path);
                resource.setEtag(drama.getEtag());
                if (needsDownload(path, drama.getEtag())) {
                    result.setCode(2);
                    result.getFiles().add(resource);
                }
            }
        }
    }
}
