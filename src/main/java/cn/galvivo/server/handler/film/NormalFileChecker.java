/*
 * Decides whether a Normal item's file has to be fetched and records the outcome in a shared
 * ResourceCheckResult. A usable back video ends the check early. Otherwise a blank path marks the
 * result with -1. A path missing on disk is queued with its etag, and the code set to 3, when
 * needsDownload agrees. An existing file leaves the result untouched.
 */
package cn.galvivo.server.handler.film;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.server.bean.film.ConfBack;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.bean.film.parent.ResourceFile;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;

import java.io.File;

public class NormalFileChecker extends FileDownloader {

    private static NormalFileChecker instance;

    private NormalFileChecker() {}

    public static NormalFileChecker getInstance() {
        if (instance == null) {
            instance = new NormalFileChecker();
        }
        return instance;
    }

    public void checkNormal(Normal normal, ResourceCheckResult result) {
        ConfBack back = normal.getBack();
        // The early return needs all three: a back config, its video, and a valid file under
        // rootDir. In that case result is never written.
        if (back != null
                && back.getVideo() != null
                && FileUtil.isValidFile(AppConfig.rootDir + back.getVideo().getPath())) {
            return;
        }
        String path = normal.getPath();
        if (EmptyCheckUtil.isBlankText(path)) {
            result.setCode(-1);
            return;
        }
        // rootDir and path are joined by plain string concatenation, so any separator must already
        // be in one of them.
        File f = new File(AppConfig.rootDir + path);
        if (!f.exists()) {
            ResourceFile file = new ResourceFile();
            file.setPath(path);
            file.setEtag(normal.getEtag());
            // The ResourceFile is built first but only reaches the result when needsDownload
            // returns true.
            if (needsDownload(path, normal.getEtag())) {
                result.setCode(3);
                result.getFiles().add(file);
            }
        }
    }
}
