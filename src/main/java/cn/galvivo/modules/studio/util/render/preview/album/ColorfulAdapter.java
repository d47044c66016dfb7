package cn.galvivo.modules.studio.util.render.preview.album;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.Layout;

import cn.galvivo.bean.Photo;
import cn.galvivo.bean.config.TemplateColorful;
import cn.galvivo.cache.SlideAlbumCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.Settings;
import cn.galvivo.modules.studio.util.render.preview.RenderAdapter;
import cn.galvivo.modules.studio.util.slide.render.handler.common.SlideLayout;
import cn.galvivo.modules.studio.util.slide.render.handler.effect.SlideLayoutBuilder;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ViewUtil;

import com.galmelix.zhang.gles20.bean.CropParams;
import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.bean.LayerInfo;
import com.galmelix.zhang.gles20.bean.TextStyle2;
import com.galmelix.zhang.gles20.bean.text.filter.FilterLayerBean;
import com.galmelix.zhang.gles20.bean.text.filter.FusionLayerBean;
import com.galmelix.zhang.gles20.consts.RenderConst;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a colorful-template album into render layers, timed as SlideLayoutBuilder lays it out:
 * the head words over the template's background video, one section per photo (its square crop
 * over the background, its sentence below), and the tail logo.
 */
public enum ColorfulAdapter {
    INS;

    /**
     * Seconds each photo shows when the album sets no speed.
     */
    public static float secondPerPhoto = 3f;

    private Rect albumRect = new Rect(0, 0, 320, 320);
    private Rect textRect = new Rect(20, 280, 300, 340);
    private Rect tailImageRect = new Rect(101, 192, 379, 288);
    private int textScale = 2;

    public FilterLayerBean convert(SlideAlbumCache c, boolean needLogo) {
        TemplateColorful t = (TemplateColorful) c.getTemplate();
        List<Photo> photos = c.getPhotos();
        FilterLayerBean filter = new FilterLayerBean();
        if (EmptyCheckUtil.hasCollectionItems(photos)) {
            SlideLayout layout = SlideLayoutBuilder.buildLayout(c);
            List<FusionLayerBean> sections = new ArrayList<>();
            if (layout.getHeadFrames() > 0) {
                FusionLayerBean head = newSection(c, t, layout.getHeadFrames());
                head.setTextStyle(textStyle(c, c.getHeadWords(), albumRect, head.getFrameCount(), true));
                head.setTextType(RenderConst.TextType.normal);
                sections.add(head);
            }
            int framesPerPhoto = layout.getPhotoFrames() / Math.max(1, photos.size());
            List<String> words = c.getWords();
            for (int i = 0; i < photos.size(); i++) {
                Photo p = photos.get(i);
                FusionLayerBean section = newSection(c, t, framesPerPhoto);
                CropParams crop = new CropParams();
                crop.setCropType(RenderConst.CROP_TYPE.squre);
                crop.setTransform(p.getStdSquareMatrix());
                crop.setPoints(RenderAdapter.INS.getFixedPositionList(albumRect, framesPerPhoto));
                crop.setPath(p.getOrigPath());
                crop.setCropRect(p.getOrigSize());
                section.setCropParams(crop);
                String word = words != null && words.size() > i ? words.get(i) : null;
                if (EmptyCheckUtil.hasText(word)) {
                    section.setTextStyle(textStyle(c, word, textRect, framesPerPhoto, false));
                    section.setTextType(RenderConst.TextType.normal);
                }
                sections.add(section);
            }
            FusionLayerBean tail = new FusionLayerBean();
            tail.setFrameCount(layout.getTailFrames());
            tail.setEnabled(true);
            CropParams crop = new CropParams();
            crop.setPath(AppConfig.rootDir + "inner/album_tail_logo.png");
            crop.setCropType(RenderConst.CROP_TYPE.none);
            crop.setPoints(RenderAdapter.INS.getFixedPositionList(tailImageRect, tail.getFrameCount()));
            tail.setCropParams(crop);
            sections.add(tail);
            filter.setLayers(sections);
        }
        if (needLogo) {
            LayerInfo endLogo = new LayerInfo();
            endLogo.setWidth(Settings.getInstance().getLogoStartTime() * 15);
            endLogo.setHeight(Settings.getInstance().getLogoEndTime() * 15);
            endLogo.setName(AppConfig.rootDir + "inner/logo.mov");
            endLogo.setRegion(RenderConst.sizeThumb);
            float right = endLogo.getRegion().width() - 5;
            endLogo.setQuad(new CropParams2(new PointF(right - 100, 15), new PointF(right - 100, 43),
                    new PointF(right, 15), new PointF(right, 43)));
            filter.addLayer(endLogo);
        }
        return filter;
    }

    private FusionLayerBean newSection(SlideAlbumCache c, TemplateColorful t, int frameCount) {
        FusionLayerBean section = new FusionLayerBean();
        section.setFrameCount(frameCount);
        section.setFilter(RenderAdapter.INS.convert(c.getFilter()));
        if (EmptyCheckUtil.hasText(t.getBgVideo())) {
            section.setName(AppConfig.rootDir + t.getBgVideo());
        }
        return section;
    }

    private TextStyle2 textStyle(SlideAlbumCache c, String text, Rect rect, int frameCount, boolean head) {
        TextStyle2 style = new TextStyle2();
        style.setText(text);
        style.setAlignment(Paint.Align.CENTER);
        style.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        style.setBold(head);
        style.setWidth(rect.width() * textScale);
        style.setHeight(rect.height() * textScale);
        style.setTextSize((head ? 18 : 16) * textScale);
        if (RenderAdapter.INS.isValidColor(c.getTextColor())) {
            style.setTextColor(ViewUtil.parseColorSafe(c.getTextColor()));
        } else {
            style.setTextColor(Color.WHITE);
            style.setShadowImage(RenderAdapter.INS.getAlbumTextBg());
        }
        style.setTypeface(c.getFont() != null && EmptyCheckUtil.hasText(c.getFont().getPath())
                ? RenderAdapter.INS.getFont(c.getFont().getPath()) : RenderAdapter.INS.getDefaultTypeface());
        style.setLines(RenderAdapter.INS.getZoomPositionList(albumRect, RenderConst.sizeThumb, rect, frameCount));
        return style;
    }
}
