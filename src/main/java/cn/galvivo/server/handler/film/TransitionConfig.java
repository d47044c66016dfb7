/*
 * Builds three transitions and a default tail cover from media bundled with the app. Bundled files
 * come from an inner.zip asset that ensureCopied unpacks under AppConfig.rootDir whenever a needed
 * file is missing. The create methods then fill Cover or Transition beans, and configureTransition
 * chooses the transition type, media and frame lists by id. Display names are read from string
 * resources through MyApplication.
 */
package cn.galvivo.server.handler.film;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.server.bean.film.ConfBack;
import cn.galvivo.server.bean.film.ConfFront;
import cn.galvivo.server.bean.film.ConfText;
import cn.galvivo.server.bean.film.Cover;
import cn.galvivo.server.bean.film.Position;
import cn.galvivo.server.bean.film.Transition;
import cn.galvivo.server.bean.film.VideoFrame;
import cn.galvivo.server.bean.film.parent.ResourceFile;
import cn.galvivo.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TransitionConfig extends FileDownloader {
    public final String primaryId = "8a102daf48c59a500148f90d054f0061";
    public final String secondaryId = "8a102daf47d288ec0147d3141157001b";
    public static String blackFlashId = "shanhei";
    public static String whiteFlashId = "shanbai";
    public static String overlayId = "diehua";
    /**
     * Frames per side for the three transitions; configureTransition reads it at each call, so a
     * change applies only to transitions configured afterward.
     */
    public static int frameCount = 15;

    /**
     * Each row holds a style key, a display name from string resources, a logo image path and a
     * scenariotext-conf.xml path, in that order; the names are resolved once, when the class is
     * loaded.
     */
    public static String[][] textStyles = {{"textbg3", MyApplication.getResString(R.string.light), "resources/express_logo/textbg_3_logo.jpg", "version/product_express3_0/text/textbg3/scenariotext-conf.xml"},
            {"textbg2-2", MyApplication.getResString(R.string.guangyao), "resources/express_logo/textbg2_logo.jpg", "version/product_express3_0/text/textbg2-2/scenariotext-conf.xml"},
            {"textbg0", MyApplication.getResString(R.string.classic), "resources/express_logo//textbg0_logo.jpg", "version/product_express3_0/text/textbg0/scenariotext-conf.xml"},
            {"textbg9_qrj", MyApplication.getResString(R.string.love), "resources/express_logo/textbg9_qrj_logo.jpg", "version/product_express3_0/text/textbg9_qrj/scenariotext-conf.xml"},
            {"textbg23", MyApplication.getResString(R.string.dream), "resources/express_logo/textbg23_logo.jpg", "version/product_express3_0/text/textbg23/scenariotext-conf.xml"}};

    /**
     * Eleven filter display names, also resolved once at class load, so they keep the language
     * active at that moment.
     */
    public static String[] filterNames = {MyApplication.getResString(R.string.origin),
            MyApplication.getResString(R.string.hudson), MyApplication.getResString(R.string.old),
            MyApplication.getResString(R.string.hefe), MyApplication.getResString(R.string.sutro),
            MyApplication.getResString(R.string.brannan), MyApplication.getResString(R.string.valencia),
            MyApplication.getResString(R.string.nash_ville), MyApplication.getResString(R.string.lomo),
            MyApplication.getResString(R.string.inkwell), MyApplication.getResString(R.string.xproll)};

    private static TransitionConfig instance;

    private TransitionConfig() { }

    public static TransitionConfig getInstance() {
        if (instance == null) {
            instance = new TransitionConfig();
        }
        return instance;
    }

    /**
     * Returns null unless the check leaves the result code at 1; fetchCover sets -1 for a blank
     * path and 3 when the tail file is still missing and needs a download.
     */
    public Cover createDefaultCover() {
        Cover cover = new Cover();
        cover.setPath("inner/default-tail.xml");
        // Each of the three files is checked on its own, so any missing one triggers a full unpack
        // of inner.zip.
        ensureCopied(new File(AppConfig.rootDir + cover.getPath()));
        ensureCopied(new File(AppConfig.rootDir + "inner/pianweitext_backvideo.mp4"));
        ensureCopied(new File(AppConfig.rootDir + "inner/pianwei_mask.mov"));
        ResourceCheckResult result = new ResourceCheckResult();
        CoverDownloader.getInstance().fetchCover(cover, result);
        if (result.getCode() != 1) {
            return null;
        }
        return cover;
    }

    /**
     * The file argument is only tested for existence. Any missing file causes the whole inner.zip
     * asset to be copied to rootDir and unpacked there; only after a successful unpack is an
     * existing font under resources/express_font copied into inner/resources/express_font.
     */
    private void ensureCopied(File file) {
        if (!file.exists()) { // 本地不存在
            FileUtil.copyAssetsToSdcard(MyApplication.getContext(),
                    "inner.zip", AppConfig.rootDir + "inner.zip");
            boolean ok = FileUtil.INS.unpackZipToCurrentDir(AppConfig.rootDir + "inner.zip");

            if (ok) {
                String fontFile = AppConfig.rootDir + "resources/express_font/fzhejt.ttf";
                File font = new File(fontFile);
                if (font.exists()) {
                    String targetFontFile = AppConfig.rootDir + "inner/resources/express_font/fzhejt.ttf";
                    FileUtil.INS.copyFile(fontFile, targetFontFile, true);
                }
            }
        }
    }

    public ConfText createDefaultText() {

        new ResourceCheckResult();

        ensureCopied(new File(AppConfig.rootDir + "inner/default-normal-text.xml"));

        return null;
    }

    /**
     * Sets the id, localized name, and logo with its etag, then leaves type, media and frames to
     * configureTransition, which keys on blackFlashId.
     */
    public Transition createBlackTransition() {
        Transition transition = new Transition();
        transition.setId(blackFlashId);
        transition.setName(MyApplication.getResString(R.string.flash_black));
        transition.setLogoPath("resources/express_logo/transition_shanhei_logo.jpg");
        transition.setLogoEtag("9943f36be0133aaf160bf840e4da4248");
        configureTransition(transition);
        return transition;
    }

    /**
     * Same as createBlackTransition, but keyed on whiteFlashId, which selects the white front
     * video.
     */
    public Transition createWhiteTransition() {
        Transition transition = new Transition();
        transition.setId(whiteFlashId);
        transition.setName(MyApplication.getResString(R.string.flash_white));
        transition.setLogoPath("resources/express_logo/transition_shanbai_logo.jpg");
        transition.setLogoEtag("923ed5dbefc7b09417ec89f821aa7175");
        configureTransition(transition);
        return transition;
    }

    /**
     * Keyed on overlayId, so configureTransition gives it an overlay type with a back mask instead
     * of a front video.
     */
    public Transition createOverlayTransition() {
        Transition transition = new Transition();
        transition.setId(overlayId);
        transition.setName(MyApplication.getResString(R.string.stacked));
        transition.setLogoPath("resources/express_logo/transition_diehua_logo.jpg");
        transition.setLogoEtag("7c3c35f13dab3ce96cdfdffbbfac049b");
        configureTransition(transition);
        return transition;
    }

    /**
     * Fills a transition whose id matches one of the three ids above; null is ignored. An unknown
     * id skips the type and media setup but still gets frame lists built from whatever counts it
     * already carries.
     */
    public static void configureTransition(Transition transition) {
        if (transition == null) {
            return;
        }

        // The two flash transitions differ only in their front video; both use TransInTurn with
        // frameCount frames on each side, e.g. 15 for the last and 15 for the next frame list.
        if (blackFlashId.equals(transition.getId())) {
            transition.setVersion(1);
            transition.setType(Transition.TransInTurn);
            transition.setLastFrameCount(frameCount);
            transition.setNextFrameCount(frameCount);
            ConfFront front = new ConfFront();
            ResourceFile video = new ResourceFile("inner/transition_black.mov", 0, null);
            front.setType(0);
            front.setVideo(video);
            transition.setFront(front);
        } else if (whiteFlashId.equals(transition.getId())) {
            transition.setVersion(1);
            transition.setType(Transition.TransInTurn);
            transition.setLastFrameCount(frameCount);
            transition.setNextFrameCount(frameCount);
            ConfFront front = new ConfFront();
            ResourceFile video = new ResourceFile("inner/transition_white.mov", 0, null);
            front.setType(0);
            front.setVideo(video);
            transition.setFront(front);
        } else if (overlayId.equals(transition.getId())) {
            transition.setVersion(1);
            transition.setType(Transition.TransOverlay);
            transition.setScenarioOrder(Transition.TransNextAbove);
            transition.setLastFrameCount(frameCount);
            transition.setNextFrameCount(frameCount);
            ConfBack back = new ConfBack();
            back.setMask(new ResourceFile("inner/transition_overlay.mp4", 0, null));
            transition.setBack(back);
        }

        // Runs after the branches, so the lists match the counts just set.
        transition.setLastFrame(buildFrames(transition.getLastFrameCount()));
        transition.setNextFrame(buildFrames(transition.getNextFrameCount()));
    }

    /**
     * Returns count identical positions, each a separate object, e.g. 15 for the transitions
     * above; a count of zero or less gives an empty list.
     */
    private static VideoFrame buildFrames(int count) {
        VideoFrame frame = new VideoFrame();
        List<Position> positions = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            positions.add(new Position(
                    0f, 0f, 1704f, 0f, 0f,
                    960f, 1704f, 960f));
        }
        frame.setPositions(positions);
        return frame;
    }
}
