/*
 * Checks a ScenarioText's file under AppConfig.rootDir and records into the shared
 * ResourceCheckResult. A blank path sets code -1. A missing file that needsDownload accepts is
 * queued with its etag and sets code 3. An existing file leaves the result as it was.
 */
package cn.galvivo.server.handler.film;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.server.bean.film.ScenarioText;
import cn.galvivo.server.bean.film.parent.ResourceFile;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.File;

public class ScenarioTextFileChecker extends FileDownloader {

    private static ScenarioTextFileChecker instance;

    private ScenarioTextFileChecker() {}

    public static ScenarioTextFileChecker getInstance() {
        if (instance == null) {
            instance = new ScenarioTextFileChecker();
        }
        return instance;
    }

    public void checkScenarioText(ScenarioText st, ResourceCheckResult result) {
        String path = st.getPath();
        if (EmptyCheckUtil.isBlankText(path)) {
            result.setCode(-1);
            return;
        }
        // The path is appended to rootDir without a separator, so it must be relative to that
        // directory in the form rootDir expects.
        File f = new File(AppConfig.rootDir + path);
        if (!f.exists()) {
            ResourceFile file = new ResourceFile();
            file.setPath(path);
            file.setEtag(st.getEtag());
            if (needsDownload(path, st.getEtag())) {
                result.setCode(3);
                result.getFiles().add(file);
            }
        }
    }
}
