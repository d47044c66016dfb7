/*
 * Turns slide, album, shoot and scenario data into render section objects by dispatching to
 * type-specific adapters. It also supplies helpers the renderers need: durations, per-frame crop
 * corners, fonts, filter ids and a background bitmap. Scenario lists are wrapped in a fresh Drama
 * that carries selected fields from the current film before conversion. A single-scenario call can
 * prepend a shared default lead-in scenario. The single INS instance lazily creates and caches the
 * lead-in scenario, the default typeface and the album text background, so all callers share them.
 */
package cn.galvivo.modules.studio.util.render.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.config.TemplateBase;
import cn.galvivo.bean.config.TemplateColorful;
import cn.galvivo.bean.config.TemplateStunning;
import cn.galvivo.cache.SlideAlbumCache;
import cn.galvivo.cache.SlideCache;
import cn.galvivo.cache.SlideShootCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.render.preview.album.ColorfulAdapter;
import cn.galvivo.modules.studio.util.render.preview.album.StunningAdapter;
import cn.galvivo.modules.studio.util.render.preview.shoot.ShootAdapter;
import cn.galvivo.modules.studio.util.render.preview.video.VideoRenderAdapter;
import cn.galvivo.server.bean.film.ConfBack;
import cn.galvivo.server.bean.film.Drama;
import cn.galvivo.server.bean.film.GpuFilter;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.UserNewVideoText;
import cn.galvivo.ui.activity.hanlder.SlideConfFactory;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.GzipUtils;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ViewUtil;

import com.galmelix.zhang.gles20.bean.text.filter.FilterLayerBean;
import com.galmelix.zhang.gles20.bean.text.layer.TextLayerBean;
import com.galmelix.zhang.gles20.bean.section.SectionBean;
import com.galmelix.zhang.gles20.bean.rect.RectLayerBean;
import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.utils.ProcedureUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public enum RenderAdapter {
    INS;

    /**
     * Created once on first use and reused; its frame count is reset to 65 each time it is
     * prepended.
     */
    private Scenario defPreviousScenario; //前置场景
    private Typeface defaultTypeface; //默认字体
    private Bitmap albumTextBg;

    /**
     * Only colorful and stunning templates are converted; any other template returns null, so
     * callers must handle a null result.
     */
    public SectionGroup<?, ?> getProcedure(SlideAlbumCache cache, boolean isFirstSectionGroup){
        TemplateBase template = cache.getTemplate();

        if(template instanceof TemplateColorful){
            return ColorfulAdapter.INS.convert(cache, isFirstSectionGroup);
        }
        else if(template instanceof TemplateStunning) {
            return StunningAdapter.INS.convert(cache, isFirstSectionGroup);
        }

        return null;
    }

    public RectLayerBean getProcedure(SlideShootCache cache, boolean isFirstSectionGroup){
        return ShootAdapter.INS.convert(cache, isFirstSectionGroup);
    }

    public SectionBean getProcedure(Drama drama, int rotation, boolean isFirstVideoSectionBean, boolean hasSearchText) {
        return VideoRenderAdapter.INS.convert(drama, rotation, isFirstVideoSectionBean, hasSearchText);
    }

    public SectionBean getProcedure(List<Scenario> scenarioList) {
        return getProcedure(scenarioList, false);
    }

    /**
     * Builds a new Drama instead of editing the current film's one, so setting the scenarios
     * leaves the cached film untouched; with no film loaded a blank Drama is used. Rotation 0 and
     * no search text are passed on.
     */
    public SectionBean getProcedure(List<Scenario> scenarioList, boolean isFirstVideoSectionBean) {
        Drama drama;
        if (SlideCache.INS().film() != null) {
            drama = copy(SlideCache.INS().film().getDrama());
        } else {
            drama = new Drama();
        }
        drama.setScenarios(scenarioList);
        return getProcedure(drama, 0 ,isFirstVideoSectionBean, false);
    }

    public SectionBean getProcedure(Scenario scenario) {
        return getProcedure(scenario, false);
    }

    public SectionBean getProcedure(Scenario scenario, boolean withRatain1s) {
        List<Scenario> scenarioList = new ArrayList<>();
        // The lead-in scenario is added before the given one, so the resulting section starts with
        // those 65 frames.
        if (withRatain1s) {
            if (defPreviousScenario == null) {
                defPreviousScenario = SlideConfFactory.createDefaultScenario();
            }
            ConfBack cfgBack = ((Normal)defPreviousScenario.getConf()).getBack();
            cfgBack.setFrameCount(65); //前置场景的帧数
            scenarioList.add(defPreviousScenario);
        }

        scenarioList.add(scenario);
        return getProcedure(scenarioList);
    }

    /**
     * Only the listed fields are carried over; the caller sets the scenarios, and every other
     * field keeps Drama's defaults.
     */
    private Drama copy(Drama src) {
        Drama dest = new Drama();
        dest.setHasZhemu(src.getHasZhemu());
        dest.setMvMode(src.getMvMode());
        dest.setVersion(src.getVersion());
        dest.setVideoType(src.getVideoType());
        dest.setAudios(src.getAudios());

        dest.setStudioId(src.getStudioId());
        dest.setPostId(src.getPostId());
        return dest;
    }


    public float getDuration(List<Scenario> scenarioList, boolean isFirstVideoSectionBean) {
        return getDuration(getProcedure(scenarioList, isFirstVideoSectionBean));
    }

    public float getDuration(Scenario scenario) {
        return getDuration(getProcedure(scenario));
    }

    /**
     * Every recognised section type is measured the same way with the value 15; any other type,
     * including null, counts as 0.
     */
    public float getDuration(SectionGroup procedure) {
        if(procedure instanceof SectionBean) {
            return ProcedureUtils.INS.getDuration(procedure, 15);
        }
        else if(procedure instanceof TextLayerBean) {
            return ProcedureUtils.INS.getDuration(procedure, 15);
        }
        else if(procedure instanceof FilterLayerBean) {
            return  ProcedureUtils.INS.getDuration(procedure, 15);
        }
        else if(procedure instanceof RectLayerBean) {
            return ProcedureUtils.INS.getDuration(procedure, 15);
        }
        else {
            return 0;
        }
    }

    /**
     * Produces frameCount identical entries with corners ordered top-left, bottom-left, top-right,
     * bottom-right; a frameCount of 0 or less gives an empty list.
     */
    public List<CropParams2> getFixedPositionList(Rect rect, int frameCount) {
        List<CropParams2> list = new ArrayList<>();
        for (int i = 0; i < frameCount; i++) {
            CropParams2 cp = new CropParams2(
                    new PointF(rect.left, rect.top),
                    new PointF(rect.left, rect.bottom),
                    new PointF(rect.right, rect.top),
                    new PointF(rect.right, rect.bottom)
            );
            list.add(cp);
        }
        return list;
    }

    public List<CropParams2> getZoomPositionList(Rect size, Rect zoomSize, Rect rect, int frameCount) {
        // Scales the rect from size's coordinates into zoomSize's with integer math, multiplying
        // before dividing; e.g. size width 1080, zoomSize width 540 and left 300 give 300 * 540 /
        // 1080 = 150. A size with zero width or height throws ArithmeticException.
        Rect r = new Rect(
                rect.left * zoomSize.width() / size.width(),
                rect.top * zoomSize.height() / size.height(),
                rect.right * zoomSize.width() / size.width(),
                rect.bottom * zoomSize.height() / size.height()
        );

        List<CropParams2> list = new ArrayList<>();
        for (int i = 0; i < frameCount; i++) {
            CropParams2 cp = new CropParams2(
                    new PointF(r.left, r.top),
                    new PointF(r.left, r.bottom),
                    new PointF(r.right, r.top),
                    new PointF(r.right, r.bottom)
            );
            list.add(cp);
        }
        return list;
    }

    public Typeface getDefaultTypeface() {
        // The default font path is used as given, without the rootDir prefix. A missing file
        // caches Typeface.DEFAULT; a file that exists but fails to load returns null, which leaves
        // the field null so the next call tries again.
        if (defaultTypeface == null) {
            String defPath = UserNewVideoText.DEFAULTFONTPATH;
            defaultTypeface = getFont(new File(defPath));
        }
        return defaultTypeface;
    }

    /**
     * relPath is relative to AppConfig.rootDir. Zip and gzip fonts are expected to unpack to the
     * same path without the extension, e.g. fonts/a.ttf.zip to fonts/a.ttf. An already unpacked
     * file is reused, failed unpacking gives Typeface.DEFAULT, and the final null check means this
     * never returns null.
     */
    public Typeface getFont(String relPath) {
        File file = new File(AppConfig.rootDir + relPath);
        Typeface tf;
        if (file.getName().endsWith(".zip")) {
            // replace removes every ".zip" in the path, not only the trailing one.
            File output = new File(AppConfig.rootDir + relPath.replace(".zip", ""));
            if (output.exists()) {
                tf = getFont(output);
            } else {
                boolean isSuc = FileUtil.INS.unpackZipToCurrentDir(file.getPath());
                if (isSuc) {
                    tf = getFont(output);
                } else {
                    tf = Typeface.DEFAULT;
                }
            }
        } else if (file.getName().endsWith(".gz")) {
            File output = new File(AppConfig.rootDir + relPath.replace(".gz", ""));
            if (output.exists()) {
                tf = getFont(output);
            } else {
                boolean isSuc = GzipUtils.unzipGzipFile(file);
                if (isSuc) {
                    tf = getFont(output);
                } else {
                    tf = Typeface.DEFAULT;
                }
            }
        } else {
            tf = getFont(file);
        }
        if (tf == null) {
            tf = Typeface.DEFAULT;
        }
        return tf;
    }

    /**
     * Returns Typeface.DEFAULT when the file is missing but null when it exists and fails to load;
     * the public overload turns that null into DEFAULT.
     */
    private Typeface getFont(File file) {
        Typeface tf = Typeface.DEFAULT;
        if (file.exists()) {
            tf = null;
            try {
                tf = Typeface.createFromFile(file);
            } catch (Exception e) {
                tf = null;
            }
        }
      return tf;
    }


    /**
     * Returns the constant whose toString equals the filter id; a null filter, a null id or an
     * unknown id falls back to Origin.
     */
    public RenderConst.FILTER_ID convert(GpuFilter filter) {
        RenderConst.FILTER_ID fid = RenderConst.FILTER_ID.Origin;
        if(filter != null) {
            String id = filter.getId();
            for(RenderConst.FILTER_ID fID : RenderConst.FILTER_ID.values()) {
                if(fID.toString().equals(id)) {
                    return fID;
                }
            }
        }
        return fid;
    }

    // 校验颜色字符串是否非空且可解析
    public boolean isValidColor(String hex) {
        // Empty text is rejected, and so is any colour whose parse result is 0.
        return EmptyCheckUtil.hasText(hex) && ViewUtil.parseColorSafe(hex) != 0;
    }
    public Bitmap getAlbumTextBg(){
        // Decoded from app resources on the first call and kept for the life of the instance; if
        // decoding yields null, the next call tries again.
        if(albumTextBg == null){
            albumTextBg = BitmapFactory.decodeResource(MyApplication.getContext().getResources(), R.drawable.album_text_bg);
        }
        return albumTextBg;
    }
}
