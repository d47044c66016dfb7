/*
 * Turns the cached album into the two inputs SlideRenderer needs. buildLayout splits the video
 * into head, photo and tail frame counts at 15 fps; buildSlideModel reads the album's
 * TemplateColorful to make a head text style, one text style, mask, overlay video and fade flag
 * per template rule, and one photo transform per photo effect. Template positions and sizes are
 * divided by TemplateColorful.positionNumberBase to become canvas fractions, and fonts are
 * unpacked from a zip under AppConfig.rootDir on first use, falling back to Typeface.DEFAULT.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.effect;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import cn.galvivo.bean.Photo;
import cn.galvivo.bean.config.ColorConfig;
import cn.galvivo.bean.config.FontConfig;
import cn.galvivo.bean.config.PhotoEffectConfig;
import cn.galvivo.bean.config.RuleConfig;
import cn.galvivo.bean.config.TemplateColorful;
import cn.galvivo.cache.SlideAlbumCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.render.preview.album.ColorfulAdapter;
import cn.galvivo.modules.studio.util.slide.render.handler.common.SlideLayout;
import cn.galvivo.modules.studio.util.slide.render.handler.common.SlideTransform;
import cn.galvivo.modules.studio.util.slide.render.handler.common.TextStyle2;
import cn.galvivo.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * desc : 幻灯片布局构建
 */

public class SlideLayoutBuilder {

    /**
     * Example: with 10 photos at 2 s each there are 300 photo frames, head words add 3.2 × 15 = 48
     * head frames, the tail adds 15, so totalFrames is 363 and duration 24.2 s.
     */
    public static SlideLayout buildLayout(SlideAlbumCache slideAlbum) {
        SlideLayout layout = new SlideLayout();

        final float DEFAULT_FPP = ColorfulAdapter.secondPerPhoto; // 每张图片时长
        final int DEFAULT_FPS = 15; // 每秒帧数
        final int TAIL_DURATION = 1; // 片尾时长
        final float HEAD_DURATION = 3.2f; // 片头时长


        float fpp = slideAlbum.getSpeed(); // 每张图片时长
        // A speed of 0 means unset, so the adapter's default seconds per photo is used.
        if (fpp == 0) {
            fpp = DEFAULT_FPP;
        }

        List<Photo> photos = slideAlbum.getPhotos();
        List<String> sentenceList = slideAlbum.getWords();
        // The longer of the photo and sentence lists decides the length, so extra sentences
        // lengthen the show while the renderer cycles photos by modulo.
        int photoCount = Math.max(photos.size(), sentenceList.size());
        // Adding 0.5 before the int cast rounds to the nearest frame for non-negative values, e.g.
        // 7 × 1.5 × 15 = 157.5 becomes 158.
        int photoFrames = (int) (photoCount * fpp * DEFAULT_FPS + 0.5f);

        String headWords = slideAlbum.getHeadWords();
        boolean hasHeadWords = !TextUtils.isEmpty(headWords);
        int headFrames = hasHeadWords ? (int) (HEAD_DURATION * DEFAULT_FPS + 0.5f) : 0;

        int tailFrames = (int) (TAIL_DURATION * DEFAULT_FPS + 0.5f);
        int totalFrames = headFrames + photoFrames + tailFrames;

        layout.setPhotoFrames(photoFrames);
        layout.setPhotoCount(photoCount);

        layout.setHasHeadWords(hasHeadWords);
        layout.setHeadFrames(headFrames);

        layout.setTailFrames(tailFrames);
        layout.setTotalFrames(totalFrames);
        layout.setDuration(totalFrames * 1f / DEFAULT_FPS);

        return layout;
    }

    public static SlideModel buildSlideModel(SlideAlbumCache slideAlbum) {
        SlideModel model = new SlideModel();

        TemplateColorful template = (TemplateColorful) slideAlbum.getTemplate();
        // Template coordinates and font sizes are divided by this base to turn them into fractions
        // of the canvas.
        int mMvConfigVersion = TemplateColorful.positionNumberBase;

        Typeface typeface = loadTypeface(template.getFont());
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }

        // Start from the left default's white text on black and let template colors override them.
        int headTextColor = TextStyle2.getLeftDefault().getTextColor();
        int headTextBgColor = TextStyle2.getLeftDefault().getBackgroundColor();
        List<ColorConfig> colors = template.getColors();
        if (colors != null) {
            // Entries are scanned in order, so if an id appears twice the last one wins; ids other
            // than text and corner are ignored.
            for (ColorConfig color : colors) {
                if ("text".equals(color.getId())) {
                    // Alpha arrives as 0..1 and is scaled to 0..255 with truncation, so 0.5
                    // becomes 127.
                    headTextColor = Color.argb((int) (color.getAlpha() * 255f),
                            color.getRed(), color.getGreen(), color.getBlue());
                }

                if ("corner".equals(color.getId())) {
                    headTextBgColor = Color.argb((int) (color.getAlpha() * 255f),
                            color.getRed(), color.getGreen(), color.getBlue());
                }
            }
        }

        // 转换HEAD
        TextStyle2 headStyle = new TextStyle2();
        headStyle.setTypeface(typeface);
        headStyle.setTextColor(headTextColor);
        headStyle.setBackgroundColor(headTextBgColor);

        // A non-positive head size falls back to 20f, which unlike the scaled branch is not
        // divided by the base.
        headStyle.setTextSize(template.getHeadFontSize() > 0
                ? template.getHeadFontSize() * 1f / mMvConfigVersion : 20f);
        headStyle.setBounds(new RectF(0, 0, 1, 1));
        model.setHeadStyle(headStyle);

        // A missing rule list becomes empty, leaving every per-rule list empty.
        List<RuleConfig> rules = template.getRules();
        if (rules == null) {
            rules = new ArrayList<>();
        }

        List<String> gcVideos = model.getGcVideos();
        gcVideos.clear();

        List<Boolean> fades = model.getFades();
        fades.clear();

        List<TextStyle2> textStyles = model.getTextStyles();
        textStyles.clear();

        List<String> masks = model.getMasks();
        masks.clear();

        // Each rule appends exactly one entry to gcVideos, textStyles, masks and fades, so the
        // four lists stay the same length and index-aligned for the renderer's modulo lookups.
        for (RuleConfig rule : rules) {
            gcVideos.add(rule.getGcVideo());

            TextStyle2 switchStyle = new TextStyle2();
            switchStyle.setTypeface(typeface);

            switchStyle.setTextSize(rule.getFontSize() * 1f / mMvConfigVersion);
            switchStyle.setTextColor(headTextColor);
            switchStyle.setBackgroundColor(headTextBgColor);

            switchStyle.setAlign(parseAlignment(rule.getAlignment()));
            // The rule box in template units becomes a fractional RectF; with a base of 320, x 20
            // and width 280 give left 0.0625 and right 0.9375.
            switchStyle.setBounds(new RectF(
                    rule.getX() * 1f / mMvConfigVersion, rule.getY() * 1f / mMvConfigVersion,
                    (rule.getX() + rule.getWidth()) * 1f / mMvConfigVersion,
                    (rule.getY() + rule.getHeight()) * 1f / mMvConfigVersion));

            textStyles.add(switchStyle);
            masks.add(rule.getMask());

            // Fade is true only when the rule's value is exactly the string "0"; null or any other
            // value gives false.
            fades.add("0".equals(rule.getFade()));
        }

        // 记录每张图片的变换效果
        List<SlideTransform> effects = model.getPhotoTransforms();
        effects.clear();

        // Unlike colors and rules, photo effects get no null check, so the template must supply a
        // list.
        for (PhotoEffectConfig pec : template.getPhotoEffects()) {
            SlideTransform effect = SlideEffects.buildEffect(pec);
            effects.add(effect);
        }

        return model;
    }

    private static final String ALIGN_LEFT = "left";
    private static final String ALIGN_RIGHT = "right";

    /**
     * Null or unrecognised values fall back to left alignment.
     */
    private static Paint.Align parseAlignment(String ali) {
        Paint.Align align = Paint.Align.LEFT; // 默认居左对齐
        if (ALIGN_LEFT.equals(ali)) {
            align = Paint.Align.LEFT;
        } else if (ALIGN_RIGHT.equals(ali)) {
            align = Paint.Align.RIGHT;
        } else if ("center".equals(ali)) {
            align = Paint.Align.CENTER;
        }

        return align;
    }

    // 根据FontConfig载入Typeface
    private static Typeface loadTypeface(FontConfig font) {
        // A null font yields null, which buildSlideModel replaces with the default typeface;
        // otherwise the config path is taken relative to the root directory.
        if (font == null) return null;
        String fontPath = AppConfig.rootDir + font.getPath();
        Typeface fontTypeface = loadTypefaceFromPath(fontPath);

        return fontTypeface;
    }

    // 根据路径载入Typeface
    private static Typeface loadTypefaceFromPath(String fontPath) {
        if (TextUtils.isEmpty(fontPath)) return null;
        // The whole path is lower-cased and ".zip" removed to name the unpacked font, e.g.
        // /root/Fonts/Kai.ZIP becomes /root/fonts/kai.
        String fontDirPath = fontPath.toLowerCase(Locale.US)
                .replace(".zip", "");
        if (TextUtils.isEmpty(fontDirPath)) return null;

        Typeface typeface;

        File fontDir = new File(fontDirPath);
        // The archive is unpacked only when that path does not exist yet, so later calls reuse the
        // earlier result.
        if (!fontDir.exists()) {
            // 解压ZIP文件
            FileUtil.INS.unpackZipToCurrentDir(fontPath);
        }

        typeface = createTypefaceFromFile(fontDirPath);

        return typeface;
    }

    // 从字体路径获得Typeface对象
    private static Typeface createTypefaceFromFile(String fontDirPath) {
        File fontFile = new File(fontDirPath);
        // Returns null when nothing exists at the derived path, and any exception from
        // Typeface.createFromFile is swallowed to null too, so the caller falls back to the
        // default typeface.
        if (!fontFile.exists()) return null;

        Typeface tf = null;
        try {
            tf = Typeface.createFromFile(fontFile);
        } catch (Exception e) {
        }

        return tf;
    }
}
