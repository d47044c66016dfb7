/*
 * Checks a Transition's file under AppConfig.rootDir and records into the shared
 * ResourceCheckResult. The transition is first passed through TransitionConfig. Then a missing
 * file that needsDownload accepts is queued with its etag and sets code 3. Unlike the sibling
 * checkers, a blank path leaves the result unchanged.
 */
package cn.galvivo.server.handler.film;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.server.bean.film.Transition;
import cn.galvivo.server.bean.film.parent.ResourceFile;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.File;

public class TransitionFileChecker extends FileDownloader {

    private static TransitionFileChecker instance;

    private TransitionFileChecker() {}

    public static TransitionFileChecker getInstance() {
        if (instance == null) {
            instance = new TransitionFileChecker();
        }
        return instance;
    }

    public void checkTransition(Transition trans, ResourceCheckResult result) {
        // Runs before anything is read, so the path and etag used below are the values the
        // transition holds after configureTransition returns.
        TransitionConfig.configureTransition(trans);
        String path = trans.getPath();
        // a transition without a path is skipped without marking the result as failed
        if (EmptyCheckUtil.isBlankText(path)) {
            return;
        }
        File f = new File(AppConfig.rootDir + path);
        // A file already on disk is left alone whatever its etag.
        if (!f.exists()) {
            ResourceFile file = new ResourceFile();
            file.setPath(path);
            file.setEtag(trans.getEtag());
            if (needsDownload(path, trans.getEtag())) {
                result.setCode(3);
                result.getFiles().add(file);
            }
        }
    }
}
