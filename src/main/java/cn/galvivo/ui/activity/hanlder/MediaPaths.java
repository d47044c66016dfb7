/*
 * Builds relative storage paths for media files and creates new Scenario beans. Video, image and
 * .ser paths go under a video2 folder named for the current year and month, then the user image
 * directory. Render and cloud paths are flat folders keyed only by id and extension.
 */
package cn.galvivo.ui.activity.hanlder;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DateUtils;

import java.util.Date;

public class MediaPaths {

    /**
     * Each call gets a fresh id from AppUtil.getUUID. The name is fixed, and only the type varies.
     */
    public static Scenario createScenario(int type) {
        Scenario scenario = new Scenario();
        scenario.setId(AppUtil.getUUID());
        scenario.setName("acmeapp");
        scenario.setType(type);
        return scenario;
    }

    private static String videoDirPath() {
        // The folder is worked out on every call, so two paths built on either side of a month
        // boundary land in different folders, even for the same id.
        return "video2/" + DateUtils.formatDateWith(new Date(), "yyyyMM")+"/";
    }

    public static String buildVideoImagePath(String id, int i) {
        // The index i tells apart several images of one id. For example, id abc with i 2 ends in
        // abc_2.jpg.
        return videoDirPath() + AppConfig.userImageDir+"/"+ id + "_" + i + ".jpg";
    }

    public static String buildVideoPath(String videoId) {
        return videoDirPath() + AppConfig.userImageDir+"/"+ videoId + ".mp4";
    }

    public static String buildVideoSerPath(String videoId) {
        return videoDirPath() + AppConfig.userImageDir+"/"+ videoId + ".ser";
    }

    public static String renderVideoPath(String id) {
        return "render/video/" + id + ".mp4";
    }

    public static String renderPhotoPath(String id) {
        return "render/photos/" + id + ".jpg";
    }

    public static String renderAudioPath(String id) {
        return "render/audios/" + id + ".m4a";
    }

    public static String cloudVideoPath(String id) {
        return "cloud/video/" + id + ".mp4";
    }

    public static String cloudPhotoPath(String id) {
        return "cloud/photos/" + id + ".jpg";
    }

    public static String cloudAudioPath(String id) {
        return "cloud/audios/" + id + ".m4a";
    }

    public static String cloudTemplatePath(String id) {
        return "cloud/template/" + id + ".json";
    }

}
