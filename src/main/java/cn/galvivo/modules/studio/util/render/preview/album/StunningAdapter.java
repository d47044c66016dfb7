/*
 * Turns an album cache whose template is a `TemplateStunning` into a `FilterLayerBean`, the layer
 * list the renderer plays. `convert` lays out the sections in order: an optional head clip with
 * the title words, then one content clip per photo, with a gc clip slotted in after every sixth
 * photo, then a fixed three-second tail image. A logo layer can be appended at the end.
 * `getSection` builds each `FusionLayerBean` from a clip config, applying the album's filter, text
 * size, colour and font. It then adds either title text, caption text plus a photo crop, or
 * nothing beyond the clip itself. The private `convert` turns a template position into a
 * four-corner quad.
 */
package cn.galvivo.modules.studio.util.render.preview.album;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;

import cn.galvivo.bean.Font;
import cn.galvivo.bean.Photo;
import cn.galvivo.bean.config.FrameConfig;
import cn.galvivo.bean.config.HeadConfig;
import cn.galvivo.bean.config.PositionConfig;
import cn.galvivo.bean.config.TemplateStunning;
import cn.galvivo.bean.config.VideoConfig;
import cn.galvivo.cache.SlideAlbumCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.Settings;
import cn.galvivo.modules.studio.util.render.preview.RenderAdapter;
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

public enum StunningAdapter {
    INS;

    /**
     * Tail logo placement in the 320×320 design space: 278×96 pixels whose top-left corner is at
     * (101, 192).
     */
    private Rect tailImageRect = new Rect(101, 192, 379, 288);
    private Rect textCoordSize = new Rect(20, 280, 300, 340);
    private Rect headTextCoordSize = new Rect(20, 0, 300, 320);
    /**
     * Design space shared by the text rectangles; `getZoomPositionList` maps rectangles given in
     * it onto `RenderConst.sizeThumb`.
     */
    private Rect albumCoordSize = new Rect(0, 0, 320, 320);
    private int secondTail = 3; //尾页展示秒数
    private int gcPerPhotoNum = 6; //多个配图的间隔片段数
    /**
     * Doubles both the text box and the base font size. For example, the caption box of 280×60
     * becomes 560×120 and the head box of 280×320 becomes 560×640.
     */
    private int textScal = 2; //文字的缩放比例

    /**
     * Without both photos and template clips no layers are set, and the result holds at most the
     * logo layer. Sections are collected in play order, so the position in `secs` is the playback
     * order.
     */
    public FilterLayerBean convert(SlideAlbumCache c, boolean needLogo) {
        TemplateStunning t = (TemplateStunning) c.getTemplate();
        List<Photo> pl = c.getPhotos();
        String headWords = c.getHeadWords();
        List<String> wl = c.getWords();
        FilterLayerBean filter = new FilterLayerBean();
        List<VideoConfig> videos = t.getVideos();

        if (EmptyCheckUtil.hasCollectionItems(pl) && EmptyCheckUtil.hasCollectionItems(videos)) {
            List secs = new ArrayList<>();

            // 首页
            HeadConfig headConfig = t.getHead();
            if(headConfig != null){
                FusionLayerBean fusionLayer = getSection(headConfig.getVideo(), null, headWords, null, true, false, c);
                secs.add(fusionLayer);
            }

            // 多个配图
            List<FusionLayerBean> gcSecs = new ArrayList<>();
            // Gc sections are built once, up front. With fewer gc clips than insertion points, the
            // same `FusionLayerBean` instance is added to the list more than once.
            if (EmptyCheckUtil.hasCollectionItems(t.getGcVideos())) {
                for (VideoConfig gcVideoConfig : t.getGcVideos()) {
                    FusionLayerBean fusionLayer = getSection(gcVideoConfig, null, null, null, false, true, c);
                    gcSecs.add(fusionLayer);
                }
            }

            // `videoIndex` is kept across photos, so clips rotate through the whole album instead
            // of restarting for each photo. `gcIndex` rotates the gc sections the same way.
            int videoIndex = 0;
            int gcIndex = 0;
            for (int pIndex = 0; pIndex < pl.size(); pIndex++) {
                Photo p = pl.get(pIndex);
                String text = null;
                // Captions pair with photos by index; photos beyond the end of the word list get
                // no caption.
                if (EmptyCheckUtil.hasCollectionItems(wl) && wl.size() > pIndex) {
                    text = wl.get(pIndex);
                }
                // 跳过与照片方向不符的片段
                int tries = 0;
                while (true) {
                    // Wraps back to the first clip once the index runs past the end of the list.
                    if (EmptyCheckUtil.hasCollectionItems(videos) && videos.size() <= videoIndex) {
                        videoIndex = 0;
                    }
                    VideoConfig videoConfig = videos.get(videoIndex);
                    videoIndex++;
                    Rect origSize = p.getOrigSize();
                    boolean isPhotoPort = origSize != null && origSize.width() < origSize.height();
                    // Portrait photos skip type 0 clips and other photos skip type 1 clips. Type 2
                    // fits either, and skipped clips are consumed from the cycle. If no clip in the
                    // list fits, the last one tried is used.
                    tries++;
                    // Worked example with clip types [0, 1, 2] and a portrait photo. Index 0 (type
                    // 0) is skipped with tries = 1, and index 1 (type 1) is taken. A following
                    // landscape photo then starts at index 2 (type 2) and takes it. The `tries`
                    // bound stops the loop after one pass through the list.
                    if (!isPhotoPort && videoConfig.getType() != 1
                            || isPhotoPort && videoConfig.getType() != 0
                            || tries >= videos.size()) {
                        secs.add(getSection(videoConfig, p, null, text, false, false, c));
                        break;
                    }
                }
                // A gc section follows photos 6, 12, 18 and so on. For 13 photos and 1 gc clip,
                // that one section appears twice.
                if ((pIndex + 1) % gcPerPhotoNum == 0 && EmptyCheckUtil.hasCollectionItems(gcSecs)) {
                    secs.add(gcSecs.get(gcIndex));
                    gcIndex++;
                    if (gcSecs.size() <= gcIndex) {
                        gcIndex = 0;
                    }
                }
            }

            // 尾页
            FusionLayerBean fusionLayer = new FusionLayerBean();
            // Three seconds at 15 frames each, which is 45 frames.
            fusionLayer.setFrameCount(secondTail * 15);
            CropParams crop = new CropParams();
            fusionLayer.setEnabled(true);
            crop.setPath(AppConfig.rootDir + "inner/album_tail_logo.png");
            crop.setCropType(RenderConst.CROP_TYPE.none);
            // The logo image keeps the same rectangle in every frame and has no crop applied.
            crop.setPoints(RenderAdapter.INS.getFixedPositionList(tailImageRect, fusionLayer.getFrameCount()));
            fusionLayer.setCropParams(crop);
            secs.add(fusionLayer);

            filter.setLayers(secs);
        }
        //片尾LOGO
        if (needLogo) {
            LayerInfo endLogo = new LayerInfo();
            // Width and height carry the logo's start and end times converted to frames (seconds ×
            // 15), not pixel sizes.
            endLogo.setWidth(Settings.getInstance().getLogoStartTime() * 15);
            endLogo.setHeight(Settings.getInstance().getLogoEndTime() * 15);
            endLogo.setName(AppConfig.rootDir + "inner/logo.mov");
            endLogo.setRegion(RenderConst.sizeThumb);
            // The quad is 100 pixels wide, ending 5 pixels inside the region's right edge, and
            // spans y from 15 to 43. For a region width W, x runs from W−105 to W−5.
            float marginRight = endLogo.getRegion().width() - 5;
            int height = 43;
            int width = 100;
            PointF topLeft = new PointF(marginRight - width, 15);
            PointF bottomLeft = new PointF(marginRight - width, height);
            PointF topRight = new PointF(marginRight, 15);
            PointF bottomRight = new PointF(marginRight, height);
            CropParams2 endLogoQuad = new CropParams2(topLeft, bottomLeft, topRight, bottomRight);
            endLogo.setQuad(endLogoQuad);
            filter.addLayer(endLogo);
        }
        return filter;
    }

    /**
     * Every section gets the clip's frame count, the album filter and the clip path. After that,
     * `isFirst` selects the title layout, `isContentGc` alone leaves the section bare, and
     * otherwise caption text and a crop of photo `p` are added. Because the content branch reads
     * `p`, callers must pass a photo when both flags are false.
     */
    private FusionLayerBean getSection(VideoConfig vc, Photo p, String headWords, String word, boolean isFirst, boolean isContentGc, SlideAlbumCache stunningCache) {

        FusionLayerBean fusionLayer = new FusionLayerBean();
        fusionLayer.setFrameCount(vc.getFrameCount());
        fusionLayer.setFilter(RenderAdapter.INS.convert(stunningCache.getFilter()));
        fusionLayer.setName(AppConfig.rootDir + vc.getPath());
        float textSizeScale = 1; //文字字体放大系数
        Integer textSize = stunningCache.getTextSize();
        if (textSize != null && textSize > 0) {
            // Maps the stored size linearly: 1 gives 0.75, 2 gives 1.0 and 4 gives 1.5. A null or
            // non-positive size keeps the scale at 1.
            textSizeScale = 0.5f + textSize / 4f;
        }
        Bitmap bg = null;
        Integer textColor = null;
        // Exactly one of the two is set. A valid custom colour leaves `bg` null, while any other
        // value supplies the background bitmap and leaves `textColor` null, so the text later
        // falls back to white.
        if(RenderAdapter.INS.isValidColor(stunningCache.getTextColor())){
            textColor = ViewUtil.parseColorSafe(stunningCache.getTextColor());
        }else{
            bg = RenderAdapter.INS.getAlbumTextBg();
        }
        Font font = stunningCache.getFont();

        Typeface typeface;
        // The default typeface is used when there is no font or when the font has no path.
        if (font != null) {
            if (EmptyCheckUtil.hasText(font.getPath())) {
                typeface = RenderAdapter.INS.getFont(font.getPath());
            } else {
                typeface = RenderAdapter.INS.getDefaultTypeface();
            }
        } else {
            typeface = RenderAdapter.INS.getDefaultTypeface();
        }

        if (isFirst) { //片头
            // A head section without title words gets no text style at all; only the blending
            // below can still apply.
            if (EmptyCheckUtil.hasText(headWords)) {
                TextStyle2 textStyle2 = new TextStyle2();
                textStyle2.setText(headWords);
                textStyle2.setWidth(headTextCoordSize.width() * textScal);
                textStyle2.setHeight(headTextCoordSize.height() * textScal);
                textStyle2.setAlignment(Paint.Align.CENTER);
                textStyle2.setBold(true);
                textStyle2.setTextSize((int) (18 * textScal * textSizeScale));
                textStyle2.setTypeface(typeface);
                List<CropParams2> framePosition = RenderAdapter.INS.getZoomPositionList(albumCoordSize, RenderConst.sizeThumb, headTextCoordSize, fusionLayer.getFrameCount());
                textStyle2.setLines(framePosition);
                // A mask switches the title to white text with a black stroke, using the chosen
                // colour, possibly null, as the shadow.
                if (EmptyCheckUtil.hasText(vc.getMask())) {
                    fusionLayer.setValue(AppConfig.rootDir + vc.getMask());
                    textStyle2.setTextColor(-1);
                    textStyle2.setStrokeColor(Integer.valueOf(Color.BLACK));
                    textStyle2.setShadowColor(textColor);
                    fusionLayer.setTextType(RenderConst.TextType.fullscreen);

                    // When the clip defines its own text box, that box, size and first-frame
                    // positions replace the zoomed head layout.
                    if (vc.getTextWidth() > 0 && vc.getTextHeight() > 0) {
                        fusionLayer.setTextType(RenderConst.TextType.partscreen);
                        textStyle2.setWidth(vc.getTextWidth());
                        textStyle2.setHeight(vc.getTextHeight());
                        textStyle2.setTextSize(vc.getTextSize());
                        // The title is cut to the clip's character limit; for example, a limit of
                        // 8 keeps the first 8 characters of a 12-character title.
                        if (headWords.length() > vc.getTextCount()) {
                            textStyle2.setText(headWords.substring(0, vc.getTextCount()));
                        }
                        List<CropParams2> points = new ArrayList<>();
                        List<PositionConfig> positionConfigs = ((FrameConfig) vc.getFrames().get(0)).getPositions();
                        for (PositionConfig positionConfig : positionConfigs) {
                            CropParams2 cropParams2 = convert(positionConfig);
                            points.add(cropParams2);
                        }
                        textStyle2.setLines(points);
                    }
                } else {
                    textStyle2.setTextColor(textColor != null ? textColor : Color.WHITE);
                    textStyle2.setShadowImage(bg);
                    textStyle2.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
                    fusionLayer.setTextType(RenderConst.TextType.normal);
                }
                fusionLayer.setTextStyle(textStyle2);
            }
            // The clip's blending name is matched against the `FusionType` constant names. If no
            // name matches, the fusion type and front overlay stay unset.
            if (EmptyCheckUtil.hasText(vc.getBlending()) && EmptyCheckUtil.hasText(vc.getFront())) {
                for (RenderConst.FusionType ft : RenderConst.FusionType.values()) {
                    if (ft.toString().equals(vc.getBlending())) {
                        fusionLayer.setFusionType(ft);
                        fusionLayer.setTag(AppConfig.rootDir + vc.getFront());
                        return fusionLayer;
                    }
                }
            }
        } else if (!isContentGc) { //内容
            if (EmptyCheckUtil.hasText(word)) {
                TextStyle2 textStyle2 = new TextStyle2();
                textStyle2.setText(word);
                textStyle2.setShadowImage(bg);
                textStyle2.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
                textStyle2.setWidth(textCoordSize.width() * textScal);
                textStyle2.setHeight(textCoordSize.height() * textScal);
                textStyle2.setAlignment(Paint.Align.CENTER);
                textStyle2.setTextColor(textColor != null ? textColor : Color.WHITE);
                textStyle2.setTextSize((int) (16 * textScal * textSizeScale));
                textStyle2.setTypeface(typeface);
                List<CropParams2> framePosition = RenderAdapter.INS.getZoomPositionList(albumCoordSize, RenderConst.sizeThumb, textCoordSize, fusionLayer.getFrameCount());
                textStyle2.setLines(framePosition);
                fusionLayer.setTextStyle(textStyle2);
                fusionLayer.setTextType(RenderConst.TextType.normal);
            }
            // Content clips always get a mask value set, whether or not a caption was added.
            fusionLayer.setValue(AppConfig.rootDir + vc.getMask());

            if (EmptyCheckUtil.hasText(vc.getBlending()) && EmptyCheckUtil.hasText(vc.getFront())) {
                for (RenderConst.FusionType ft : RenderConst.FusionType.values()) {
                    if (ft.toString().equals(vc.getBlending())) {
                        fusionLayer.setFusionType(ft);
                        fusionLayer.setTag(AppConfig.rootDir + vc.getFront());
                        break;
                    }
                }
            }
            CropParams crop = new CropParams();
            // Type 0 clips, which only non-portrait photos are given, crop 4:3, and type 1 clips,
            // given to portrait photos, crop 3:4. Type 2 crops square using the photo's own square
            // matrix, and any other type leaves the crop type unset.
            switch (vc.getType()) {
                case 0:
                    crop.setCropType(RenderConst.CROP_TYPE.rect43);
                    break;
                case 1:
                    crop.setCropType(RenderConst.CROP_TYPE.rect34);
                    break;
                case 2:
                    crop.setCropType(RenderConst.CROP_TYPE.squre);
                    crop.setTransform(p.getStdSquareMatrix());
                    break;
            }
            List<CropParams2> points = new ArrayList<>();
            // Only the first frame config's positions are read; each one becomes one quad in the
            // crop's point list.
            List<PositionConfig> positionConfigs = ((FrameConfig) vc.getFrames().get(0)).getPositions();
            for (PositionConfig positionConfig : positionConfigs) {
                CropParams2 cropParams2 = convert(positionConfig);
                points.add(cropParams2);
            }
            crop.setPoints(points);
            crop.setPath(p.getOrigPath());
            crop.setCropRect(p.getOrigSize());
            fusionLayer.setCropParams(crop);
        }
        return fusionLayer;
    }

    /**
     * Copies the four corners into a `CropParams2` in the order top-left, bottom-left, top-right,
     * bottom-right, the same order the logo quad uses.
     */
    private CropParams2 convert(PositionConfig positionConfig) {
        PointF topleft = new PointF(positionConfig.getTopLeft().getX(), positionConfig.getTopLeft().getY());
        PointF bottomleft = new PointF(positionConfig.getBottomLeft().getX(), positionConfig.getBottomLeft().getY());
        PointF topright = new PointF(positionConfig.getTopRight().getX(), positionConfig.getTopRight().getY());
        PointF bottomright = new PointF(positionConfig.getBottomRight().getX(), positionConfig.getBottomRight().getY());
        return new CropParams2(topleft, bottomleft, topright, bottomright);
    }
}
