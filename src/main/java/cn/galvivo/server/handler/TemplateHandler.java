package cn.galvivo.server.handler;

import cn.galvivo.bean.config.TemplateBase;
import cn.galvivo.bean.config.TemplateColorful;
import cn.galvivo.bean.config.TemplateStunning;
import cn.galvivo.bean.config.VideoConfig;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.HttpHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells whether an album template's resource files (its videos, masks, fronts, background video
 * and font, by their paths under AppConfig.rootDir) are all on the device.
 */
public enum TemplateHandler {
    INSTANCE;

    public boolean isValid(TemplateBase template) {
        return isValid(template, null);
    }

    /**
     * Checks the template's files and records the result on it. Each missing file is put into
     * missing (path to its size as the CDN reports it) when a map is given.
     */
    public boolean isValid(TemplateBase template, Map<String, Integer> missing) {
        boolean valid = true;
        for (String path : resourcesOf(template)) {
            if (!new File(AppConfig.rootDir + path).exists()) {
                valid = false;
                if (missing != null) {
                    missing.put(path, cdnSize(path));
                }
            }
        }
        template.setValidated(true);
        template.setValid(valid);
        return valid;
    }

    /**
     * The size the CDN gives for the file (or for its .gz copy, which stunning templates fetch),
     * from its qhash answer; 0 when the CDN does not know it.
     */
    private static int cdnSize(String path) {
        for (String name : new String[]{path, path + ".gz"}) {
            String answer = HttpHelper.getInstance().fetchMd5(AppConfig.getUserRootDir(), name);
            if (answer != null && !"server_error".equals(answer)) {
                try {
                    return new JSONObject(answer).optInt("fsize");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    private static List<String> resourcesOf(TemplateBase template) {
        List<String> paths = new ArrayList<>();
        if (template instanceof TemplateStunning) {
            TemplateStunning stunning = (TemplateStunning) template;
            if (stunning.getHead() != null) {
                addVideo(paths, stunning.getHead().getVideo());
            }
            addVideos(paths, stunning.getVideos());
            addVideos(paths, stunning.getGcVideos());
        } else if (template instanceof TemplateColorful) {
            TemplateColorful colorful = (TemplateColorful) template;
            addPath(paths, colorful.getBgVideo());
            if (colorful.getFont() != null) {
                addPath(paths, colorful.getFont().getPath());
            }
        }
        return paths;
    }

    private static void addVideos(List<String> paths, List<VideoConfig> videos) {
        if (videos == null) return;
        for (VideoConfig video : videos) {
            addVideo(paths, video);
        }
    }

    private static void addVideo(List<String> paths, VideoConfig video) {
        if (video == null) return;
        addPath(paths, video.getPath());
        addPath(paths, video.getMask());
        addPath(paths, video.getFront());
    }

    private static void addPath(List<String> paths, String path) {
        if (EmptyCheckUtil.hasText(path) && !paths.contains(path)) {
            paths.add(path);
        }
    }
}
