/*
 * Carries what the file checkers found: a status code and the list of files to fetch. The code
 * starts at 1 and keeps whichever value a checker wrote last, so the order of checks decides
 * whether -1 or 3 survives.
 */
package cn.galvivo.server.handler.film;

import cn.galvivo.server.bean.film.parent.ResourceFile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ResourceCheckResult {

    private int code = 1;
    /**
     * getFiles hands out this list itself, so the checkers' add calls grow it directly.
     */
    private List<ResourceFile> files = new ArrayList<>();

    /** 去除部分资源文件，重复资源 */
    public List<ResourceFile> getFiles() {
        // Walks the list in order and keeps the first entry seen for each path. For paths a, b, a
        // the second a is collected and then dropped through removeAll, which matches entries by
        // ResourceFile.equals.
        Set<String> checkDupSet = new HashSet<>();
        List<ResourceFile> dupResourceFiles = new ArrayList<>();
        for (ResourceFile file : files) {
            if (checkDupSet.contains(file.getPath())) {
                dupResourceFiles.add(file);
            } else {
                checkDupSet.add(file.getPath());
            }
        }
        files.removeAll(dupResourceFiles);
        return files;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
