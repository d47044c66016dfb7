/*
 * Checks a Pfconf's file under AppConfig.rootDir and writes into the caller's ResourceCheckResult.
 * A blank path sets code -1. A missing file that needsDownload accepts is added with its etag and
 * sets code 3. A file already on disk changes nothing.
 */
package cn.galvivo.server.handler.film;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.server.bean.film.Pfconf;
import cn.galvivo.server.bean.film.parent.ResourceFile;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.File;

public class PfconfFileChecker extends FileDownloader {

    private static PfconfFileChecker instance;

    private PfconfFileChecker() {}

    public static PfconfFileChecker getInstance() {
        if (instance == null) {
            instance = new PfconfFileChecker();
        }
        return instance;
    }

    public void checkPfconf(Pfconf pfconf, ResourceCheckResult result) {
        String path = pfconf.getPath();
        if (EmptyCheckUtil.isBlankText(path)) {
            result.setCode(-1);
            return;
        }
        File f = new File(AppConfig.rootDir + path);
        // Only absence on disk is tested here. A present file is never compared by etag, so it is
        // never queued again.
        if (!f.exists()) {
            ResourceFile file = new ResourceFile();
            file.setPath(path);
            file.setEtag(pfconf.getEtag());
            if (needsDownload(path, pfconf.getEtag())) {
                result.setCode(3);
                result.getFiles().add(file);
            }
        }
    }
}
