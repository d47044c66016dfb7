/*
 * Parses film data for slides. It maps stored Material rows to Conf subclasses, dispatches each
 * Conf to the checker for its type, and derives a scenario's hasVoice flag from its backing video.
 * It also builds the default video scenario, clamps its frame count to a transition, and creates
 * or looks up video drafts. toConf and applyConfHandler are linked by type: a Conf built from a
 * material code reaches the matching checker through the same instanceof split. Video drafts use
 * type code 5, the code existsVideoSlide queries, with paths under draft/video/<userImageDir>/.
 */
package cn.galvivo.ui.activity.hanlder;

import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.ormlite.dao.DraftDao;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.server.bean.film.ConfBack;
import cn.galvivo.server.bean.film.Cover;
import cn.galvivo.server.bean.film.GpuFilter;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.bean.film.Pfconf;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.ScenarioText;
import cn.galvivo.server.bean.film.Transition;
import cn.galvivo.server.bean.film.VideoText;
import cn.galvivo.server.bean.film.parent.Conf;
import cn.galvivo.server.bean.film.parent.ResourceFile;
import cn.galvivo.server.handler.film.CoverDownloader;
import cn.galvivo.server.handler.film.NormalFileChecker;
import cn.galvivo.server.handler.film.PfconfFileChecker;
import cn.galvivo.server.handler.film.ResourceCheckResult;
import cn.galvivo.server.handler.film.ScenarioTextFileChecker;
import cn.galvivo.server.handler.film.TransitionConfig;
import cn.galvivo.server.handler.film.TransitionFileChecker;
import cn.galvivo.server.handler.film.VideoTextFileChecker;
import cn.galvivo.util.AudioUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.TextFormatUtil;

import java.io.File;

/**
 * 影片相关的解析操作
 */
public class SlideConfFactory {

    private static float           defaultScaleX = 0.5f;
    private static float           defaultScaleY = 0.5f;

    /**
     * 是否是视频类型影片
     */
    public static boolean isVideoSlideType(Integer slideType) {
        // Null is not video; only slide types 5, 7 and 9 count.
        if(slideType == null) {
            return false;
        }
        return slideType == 5 || slideType == 7
                || slideType == 9;
    }

    /**
     * 把 Material 转换为 Conf
     */
    public static Conf toConf(Material material) {
        if (material == null) {
            return null;
        }

        Conf conf = null;
        // Material type codes map as 1 Cover, 4 ScenarioText, 3 Pfconf, 6 Normal, 101 Transition
        // by code, 103 GpuFilter and 21 VideoText; codes 5, 7 and 9 reach the video branch.
        if (material.getMaterialType() == 1) {
            conf = new Cover();
        } else if (material.getMaterialType() == 4) {
            conf = new ScenarioText();
        } else if (material.getMaterialType() == 3) {
            conf = new Pfconf();
        } else if (material.getMaterialType() == 6) {
            conf = new Normal();
        } else if (material.getMaterialType() == 101) {
            conf = getTransitionForMaterial(material);
        } else if (material.getMaterialType() == 103) {
            conf = new GpuFilter();
        } else if (material.getMaterialType() == 21) {
            conf = new VideoText();
        } else if (isVideoSlideType(material.getMaterialType())) {
            conf = new Normal();

            Normal normal = (Normal) conf;
            // The HD mp4 is used when its path is set and the file is valid, else the regular mp4;
            // when neither passes, the Normal has no back.
            normal.matrilIdInserver = material.getIdInServer();
            if (EmptyCheckUtil.hasText(material.hd_mp4_path)
                    && FileUtil.isValidFile(AppConfig.rootDir + material.hd_mp4_path)) {
                ConfBack back = new ConfBack();
                normal.setBack(back);
                back.setVideo(new ResourceFile(material.hd_mp4_path, 0, material.hd_mp4_etag));
                // A non-positive duration is set to 5 on the material itself; frames are duration
                // times 15, truncated, so 5 gives 75.
                if (material.getDuration() <= 0) {
                    material.setDuration(5);
                }

                back.setFrameCount((int) (material.getDuration() * 15));
            } else if (EmptyCheckUtil.hasText(material.mp4_path)
                    && FileUtil.isValidFile(AppConfig.rootDir + material.mp4_path)) {
                ConfBack back = new ConfBack();
                normal.setBack(back);
                back.setVideo(new ResourceFile(material.mp4_path, 0, material.mp4_etag));
                if (material.getDuration() <= 0) {
                    material.setDuration(5);
                }

                back.setFrameCount((int) (material.getDuration() * 15));
            }
        }

        conf.setId(material.getMaterialCode());
        conf.setPath(material.getConfigPath());
        conf.setEtag(material.getConfigEtag());
        // A remote logo URL takes priority over the local logo path; when neither has text the
        // logo path stays unset, while the logo etag is copied either way.
        if (EmptyCheckUtil.hasText(material.logo_url)) {
            conf.setLogoPath(material.logo_url);
        } else if(EmptyCheckUtil.hasText(material.getLogoPath())){
            conf.setLogoPath(material.getLogoPath());
        }
        conf.setLogoEtag(material.getLogoEtag());
        conf.setVersion(material.getRenderer());
        conf.setName(material.getName());
        conf.setCreateTime(TextFormatUtil.formatDateTime(material.getCreatedAt()));

        return conf;
    }

    /**
     * 根据素材编码获取转场
     */
    private static Transition getTransitionForMaterial(Material material){
        if(material == null){
            return null;
        }

        String code = material.getMaterialCode();

        // Only the black flash, white flash and overlay codes get preset transitions; any other
        // code, null included, gets a plain Transition.
        if(TransitionConfig.blackFlashId.equals(code)){
            return TransitionConfig.getInstance().createBlackTransition();
        } else if(TransitionConfig.whiteFlashId.equals(code)){
            return TransitionConfig.getInstance().createWhiteTransition();
        } else if(TransitionConfig.overlayId.equals(code)){
            return TransitionConfig.getInstance().createOverlayTransition();
        }

        return new Transition();
    }

    /**
     * 检查配置的资源，并把结果保存在result中
     */
    public static void applyConfHandler(Conf conf, ResourceCheckResult result){
        // Only the first matching type's checker runs; a Conf matching none leaves the result
        // untouched.
        if (conf instanceof ScenarioText) {
            ScenarioTextFileChecker.getInstance().checkScenarioText((ScenarioText) conf, result);
        } else if (conf instanceof Normal) {
            NormalFileChecker.getInstance().checkNormal((Normal) conf, result);
        } else if (conf instanceof Cover) {
            CoverDownloader.getInstance().fetchCover((Cover) conf, result);
        } else if (conf instanceof Pfconf) {
            PfconfFileChecker.getInstance().checkPfconf((Pfconf) conf, result);
        } else if (conf instanceof Transition) {
            TransitionFileChecker.getInstance().checkTransition((Transition) conf, result);
        } else if (conf instanceof VideoText) {
            VideoTextFileChecker.getInstance().checkVideoText((VideoText) conf, result);
        } else if (conf instanceof GpuFilter) {
            // GPU filters get code 1 without any resource check.
            result.setCode(1);//gpu滤镜不检查，直接设置状态
        }
    }

    /**
     * 获取视频场景的hasVoice属性
     */
    public static void resolveHasVoice(Scenario scenario) {
        // A flag that is already set is kept. A Normal without a back returns with the flag still
        // null, so a later call can evaluate it again; confs that are not Normal get false.
        if (scenario.getHasVoice() == null) {
            Boolean hasVoice = false;

            if (scenario.getConf() instanceof Normal) {
                if (((Normal) scenario.getConf()).getBack() == null) {
                    return;
                }


                String videoPath = ((Normal) scenario.getConf()).getBack().getVideo().getPath();
                // A completely imported video's path is used as is, while other paths are relative
                // to rootDir.
                if(scenario.getCompleteImport()){
                    hasVoice = AudioUtil.isFormatSupported(videoPath);
                }else {
                    hasVoice = AudioUtil.isFormatSupported(AppConfig.rootDir + videoPath);
                }
            }

            scenario.setHasVoice(hasVoice);
        }
    }

    /**
     * 创建默认场景
     */
    public static Scenario createDefaultScenario() {
        String videoName = "kj_taohua_1.mp4";
        // The bundled asset is copied into rootDir/inner only when the file is missing, so later
        // calls reuse it.
        if (!new File(AppConfig.rootDir + "inner/" + videoName).exists()) {
            FileUtil.copyAssetsToSdcard(MyApplication.getContext(), videoName, AppConfig.rootDir + "inner/" + videoName);
        }

        Scenario scenario = MediaPaths.createScenario(5);

        Normal normal = new Normal();
        ConfBack back = new ConfBack();
        // 29 frames matches the cap that adjustFrameCount applies.
        back.setFrameCount(29);
        back.setVideo(new ResourceFile("inner/" + videoName, 0, null));
        normal.setBack(back);
        scenario.setConf(normal);

        return scenario;
    }

    /**
     * 根据转场调整默认视频的总帧数
     */
    public static void adjustFrameCount(Scenario suite, Transition transition) {
        if (suite == null || !(suite.getConf() instanceof Normal)) {
            return;
        }

        // With no transition the count is 8, else the transition's last frame count plus 6, capped
        // at 29; 20 gives 26 and 30 gives 29.
        int totalFrame = 8;
        if (transition != null) {
            totalFrame = transition.getLastFrameCount() + 6;
        }
        totalFrame = Math.min(totalFrame, 29);
        ((Normal) suite.getConf()).getBack().setFrameCount(totalFrame);
    }

    /**
     * 创建视频草稿
     */
    public static Draft createVideoDraft(String slideCode) {
        // Same as the album draft but with type 5 and draft/video/ paths; the draft is not saved
        // here.
        Draft draft = new Draft();
        draft.setSlideCode(slideCode);
        draft.setSlideType(5);
        draft.setUdid(AppConfig.userImageDir);
        draft.setSerPath("draft/video/" + AppConfig.userImageDir + "/" + slideCode + ".ser");
        draft.setLogoPath("draft/video/" + AppConfig.userImageDir + "/" + slideCode + "_1.jpg");
        draft.setRenderer(AppConfig.sessionPort);
        return draft;
    }

    /**
     * 判断视频草稿是否存在
     */
    public static boolean existsVideoSlide(String slideCode) {
        // True when a type-5 draft with this slide code exists.
        return DraftDao.getInstance().findByCode(5, slideCode) != null;
    }

}
