/*
 * Checks a VideoText's file under AppConfig.rootDir and records into the shared
 * ResourceCheckResult. A blank path sets code -1. A missing file that needsDownload accepts is
 * queued with its etag and sets code 3. An existing file changes nothing.
 */
package cn.galvivo.server.handler.film;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.server.bean.film.VideoText;
import cn.galvivo.server.bean.film.parent.ResourceFile;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.File;

public class VideoTextFileChecker extends FileDownloader {

    private static VideoTextFileChecker instance;

    private VideoTextFileChecker() {}

    public static VideoTextFileChecker getInstance() {
        if (instance == null) {
            instance = new VideoTextFileChecker();
        }
        return instance;
    }

    public void checkVideoText(VideoText vt, ResourceCheckResult result) {
        String path = vt.getPath();
        if (EmptyCheckUtil.isBlankText(path)) {
            result.setCode(-1);
            return;
        }
        File f = new File(AppConfig.rootDir + path);
        if (!f.exists()) {
            // Built before the needsDownload test but added to the result only when that test
            // passes.
            ResourceFile file = new ResourceFile();
            file.setPath(path);
            file.setEtag(vt.getEtag());
            if (needsDownload(path, vt.getEtag())) {
                result.setCode(3);
                result.getFiles().add(file);
            }
        }
    }
}
