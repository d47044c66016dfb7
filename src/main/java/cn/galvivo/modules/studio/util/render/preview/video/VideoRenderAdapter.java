/*
 * Converts a whole drama model into the renderer's section bean. convert first attaches MV-mode
 * lyrics from the first audio when needed. It then walks the scenarios from a start index,
 * dispatching each scenario config to the matching section builder and hanging each scenario's
 * transition on the previous section. Finally it appends an optional default tail and an optional
 * watermark logo layer. Parsed lyric files are cached back on the audio objects, and the default
 * tail cover is created once and kept on the singleton.
 */
package cn.galvivo.modules.studio.util.render.preview.video;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.Settings;
import cn.galvivo.modules.studio.util.render.preview.RenderAdapter;
import cn.galvivo.ormlite.dao.LrcInfo;
import cn.galvivo.server.bean.film.ConfBack;
import cn.galvivo.server.bean.film.ConfFront;
import cn.galvivo.server.bean.film.Cover;
import cn.galvivo.server.bean.film.Drama;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.bean.film.Pfconf;
import cn.galvivo.server.bean.film.ResourceAudio;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.ScenarioText;
import cn.galvivo.server.bean.film.Transition;
import cn.galvivo.server.bean.film.parent.Conf;
import cn.galvivo.server.handler.film.TransitionConfig;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.LrcParser;
import cn.galvivo.util.lyricsparser.LyricsParser;
import cn.galvivo.util.lyricsparser.model.LyricsInfo;

import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.bean.LayerInfo;
import com.galmelix.zhang.gles20.bean.LyricsTrack;
import com.galmelix.zhang.gles20.bean.SubtitleInfo;
import com.galmelix.zhang.gles20.bean.TextStyle2;
import com.galmelix.zhang.gles20.bean.section.ClipDecoder;
import com.galmelix.zhang.gles20.bean.section.SectionBean;
import com.galmelix.zhang.gles20.bean.section.SectionDataBean;
import com.galmelix.zhang.gles20.bean.transation.Transation;
import com.galmelix.zhang.gles20.consts.RenderConst;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * RenderDrama 构造的适配器
 */
public enum VideoRenderAdapter {
    INS;

    /**
     * Minimum length in frames (60) that a preceding section must exceed before a transition is
     * attached to it.
     */
    public final int transationMin = 2 * 30;
    private Cover defaultTail;
    /**
     * Lyric text box with left 200, top 800, right 1500 and bottom 956, so 1300 wide and 156 high;
     * both lyric styles use it.
     */
    private Rect lrcCoordSize = new Rect(200, 800, 1500, 956);

    private Cover getDefaultTail() {
        // Kept once created. A null result from createDefaultCover leaves the field null, so
        // creation is tried again on the next call.
        if (defaultTail == null) {
            defaultTail = TransitionConfig.getInstance().createDefaultCover();
        }
        return defaultTail;
    }


    public SectionBean convert(Drama drama, int dramaFirstScenarioIdx, boolean needDefaultTail, boolean needWaterMark) {
        SectionBean renderDrama = new SectionBean();
        if (drama.getMvMode() && EmptyCheckUtil.hasCollectionItems(drama.getAudios())) {
            // KRC lyrics take priority and go to the lyrics track; only when there are none are
            // LRC lines converted and stored as the frame.
            LyricsTrack lyricsTrackWithConf = convertKrc(drama.getAudios().get(0));
            if (lyricsTrackWithConf != null) {
                renderDrama.setLyricsTrack(lyricsTrackWithConf);
            } else {
                renderDrama.setFrame(convertLrc(drama.getAudios().get(0)));
            }
        }

        List<SectionDataBean> renderScenarios = new ArrayList<>();
        List<Scenario> scenarios = drama.getScenarios();

        // loop every Scenario, add generated renderScenario to renderDrama's sectionData list
        for (int i = dramaFirstScenarioIdx; i < scenarios.size(); i++) {
            Scenario scenario = scenarios.get(i);
            // A scenario's transition belongs to the boundary before it, so it is set on the last
            // section already built. It is dropped for the first scenario, when nothing has been
            // built yet, or when that section is 60 frames or shorter. If getTransation fails it
            // returns null, and that null is what gets set.
            if (scenario.getTransition() != null) {
                if (i > 0 && renderScenarios.size() > 0) {
                    Transation trans = getTransation(scenario.getTransition());
                    SectionDataBean lastScenario = renderScenarios.get(renderScenarios.size() - 1);
                    if (lastScenario.getFrameCount() > transationMin) {
                        lastScenario.setTransation(trans);
                    }
                }
            }

            Conf conf = scenario.getConf();
            if (conf instanceof Cover) {
                SectionDataBean renderScenario = CoverPageBuilder.getInstance().buildCover(drama, scenario, (Cover) conf);
                renderScenarios.add(renderScenario);
            } else if (conf instanceof ScenarioText) {
                SectionDataBean renderScenario = TextSceneBuilder.getInstance().buildTextScene(drama, scenario, (ScenarioText) conf);
                renderScenarios.add(renderScenario);
            } else if (conf instanceof Pfconf) {
                List<SectionDataBean> renderScenario = getPage(drama, scenario, (Pfconf) conf, renderDrama);
                // A frame is present only when LRC lyrics were used; in that case these sections'
                // text styles are removed.
                if (renderDrama.getFrame() != null) {
                    for (SectionDataBean iter : renderScenario) {
                        iter.setTextStyles(null);
                    }
                }
                renderScenarios.addAll(renderScenario);
            } else if (conf instanceof Normal) {
                SectionDataBean renderScenario = NormalSectionPreviewBuilder.getInstance().buildNormalSection(drama, scenario, (Normal) conf);
                renderScenario.setCompleteImport(scenario.getCompleteImport());

                // 单张图的适配微调
                if (scenario.getCompleteImport()) {
                    // The vertex holds four points as x,y pairs read in index order 0–1, 2–3, 4–5,
                    // 6–7, so it must have at least eight values.
                    float[] coords = scenario.getUserInput().getVertex();
                    CropParams2 cropParams2 = new CropParams2(new PointF(coords[0], coords[1]), new PointF(coords[2], coords[3]), new PointF(coords[4], coords[5]), new PointF(coords[6], coords[7]));
                    // Only the second and third points are tested; if all four of their
                    // coordinates are below 900, every coordinate is doubled. Example: (100,50,
                    // 100,400, 800,50, 800,400) passes and becomes (200,100, 200,800, 1600,100,
                    // 1600,800).
                    if (coords[4] < 900 && coords[5] < 900 &&
                            coords[2] < 900 && coords[3] < 900) {
                        cropParams2 = new CropParams2(
                                new PointF(coords[0] * 2, coords[1] * 2),
                                new PointF(coords[2] * 2, coords[3] * 2),
                                new PointF(coords[4] * 2, coords[5] * 2),
                                new PointF(coords[6] * 2, coords[7] * 2));
                    }
                    renderScenario.setQuad(cropParams2);
                }
                if (renderDrama.getFrame() != null) {
                    renderScenario.setTextStyles(null);
                }

                renderScenarios.add(renderScenario);
            }
        }

        // add tail
        if (needDefaultTail && getDefaultTail() != null) {
            // getDefaultTail has already made the field non-null, so it is read directly. The tail
            // is built by CoverSceneBuilder rather than CoverPageBuilder, and a null result is
            // skipped.
            SectionDataBean renderScenario4Tail = CoverSceneBuilder.getInstance().buildCoverScene(drama, defaultTail);
            if (renderScenario4Tail != null) renderScenarios.add(renderScenario4Tail);
        }

        renderDrama.setSections(renderScenarios);

        if (needWaterMark) {
            LayerInfo imageLayer = new LayerInfo();
            // The layer's width and height fields carry the logo start and end times multiplied by
            // 15, the same per-second frame factor used for LRC timing.
            imageLayer.setWidth(Settings.getInstance().getLogoStartTime() * 15);
            imageLayer.setHeight(Settings.getInstance().getLogoEndTime() * 15);
            imageLayer.setName(AppConfig.rootDir + "inner/logo.mov");
            imageLayer.setRegion(RenderConst.sizeLandscape);
            // The logo quad is 298 wide and spans y 60 to 144, with its right edge 20 in from the
            // region's right side. For a region 1920 wide, x runs from 1602 to 1900.
            int offsetX = imageLayer.getRegion().width() - 20;
            CropParams2 cropParam2 = new CropParams2(
                    new PointF(offsetX - 298, 60),// top left
                    new PointF(offsetX - 298, 144),// bottom left
                    new PointF(offsetX, 60),// top right
                    new PointF(offsetX, 144));// bottom right
            imageLayer.setQuad(cropParam2);
            renderDrama.setLogoLayer(imageLayer);
        }
        return renderDrama;
    }

    private Transation getTransation(Transition trans) {
        // Transition and order types are ordinals into the renderer enums. Any missing required
        // part, such as a null last or next frame, ends in the caught NullPointerException and a
        // null result. An out-of-range ordinal is not caught.
        try {
            Transation transation = new Transation();
            transation.setType(Transation.TransType.values()[trans.getType()]);
            transation.setOrder(Transation.TransOrder.values()[trans.getScenarioOrder()]);

            ConfBack confBack = trans.getBack();
            if (confBack != null) {
                if (confBack.getVideo() != null) {
                    // The back video becomes the input name and the back mask the output name,
                    // while the front video becomes the label.
                    transation.setInputName(AppConfig.rootDir + confBack.getVideo().getPath());
                }
                if (confBack.getMask() != null) {
                    transation.setOutputName(AppConfig.rootDir + confBack.getMask().getPath());
                }
            }

            ConfFront confFront = trans.getFront();
            if (confFront != null) {
                transation.setFusion(RenderConst.FusionType.values()[confFront.getType()]);
                if (confFront.getVideo() != null) {
                    transation.setLabel(AppConfig.rootDir + confFront.getVideo().getPath());
                }
            }

            transation.setInTime(trans.getLastFrameCount());
            transation.setOutTime(trans.getNextFrameCount());

            transation.setInputs(RenderParamConverter.toQuads(trans.getLastFrame().getPositions()));
            transation.setOutputs(RenderParamConverter.toQuads(trans.getNextFrame().getPositions()));
            return transation;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * get infoList of pfconf
     *
     * @return if pfconf is null or framentType is unknown do nothing
     */
    private List<SectionDataBean> getPage(Drama drama, Scenario scenario, Pfconf pfconf, SectionBean renderDrama) {
        List<SectionDataBean> sections = new ArrayList<>();
        if (pfconf != null) {
            // Any other frame type leaves the list empty.
            if (pfconf.getFrameType() == Pfconf.FRAME_TYPE_SINGLE || pfconf.getFrameType() == Pfconf.FRAME_TYPE_SINGLE_VAGUE) {
                sections = VideoSceneBuilder.getInstance().buildVideoScenes(scenario, pfconf, drama);
            } else if (pfconf.getFrameType() == Pfconf.FRAME_TYPE_MULTIPLY) {
                sections = MultiPhotoFramePreviewBuilder.getInstance().buildSections(scenario, pfconf, drama);
            } else if (pfconf.getFrameType() == Pfconf.FRAME_TYPE_MULTIPLY_AS_SINGLE_VAGUE) {
                sections = PhotoFramePreviewBuilder.getInstance().buildSections(scenario, pfconf, drama);
            }

            // 处理自定义背景
            if (scenario.getUserInput().getSelfBackground() != null) {
                // With a custom background, the built sections are wrapped as clips of one
                // background decoder added to the drama, and their subtitle and caption slots are
                // cleared. The decoder holds the same list that is returned, so later changes to
                // these sections also reach it.
                ClipDecoder bg = new ClipDecoder();
                bg.clips = sections;
                bg.setPath(AppConfig.rootDir + scenario.getUserInput().getSelfBackground().getPath());
                renderDrama.getBackgrounds().add(bg);
                for (SectionDataBean iter : sections) {
                    iter.setSubtitle(null);
                    iter.setCaption(null);
                }
            }
        }
        return sections;
    }

    private SubtitleInfo convertLrc(ResourceAudio audio) {
        // A parsed LrcInfo cached on the audio is reused. Otherwise the file is parsed once and
        // cached, and any parse failure yields null.
        if (audio.getLrcInfo() != null) {
            return convertLrc(audio.getLrcInfo());
        }
        if (EmptyCheckUtil.isBlankText(audio.getLrcPath())) return null;

        try {
            LrcInfo lrcInfo = new LrcParser().parse(AppConfig.rootDir + audio.getLrcPath());
            audio.setLrcInfo(lrcInfo);

            return convertLrc(lrcInfo);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private SubtitleInfo convertLrc(LrcInfo lrcInfo) {
        if (lrcInfo == null) return null;
        SubtitleInfo subtitle = new SubtitleInfo();
        // The SubtitleInfo metadata fields carry the album, artist, author and title from the LRC
        // header.
        subtitle.setFontFile(lrcInfo.getAlbum());
        subtitle.setFontFamily(lrcInfo.getArtist());
        subtitle.setLanguage(lrcInfo.getBySomeBody());
        subtitle.setText(lrcInfo.getTitle());

        List<Long> timeKeys = new ArrayList<>();
        timeKeys.addAll(lrcInfo.getInfos().keySet());
        Collections.sort(timeKeys);//不自排序的话，每行的起始位置会乱

        long last = 0;
        Map<Integer, String> lines = new LinkedHashMap<>();

        for (Long key : timeKeys) {
            // Keys are treated as milliseconds and turned into frames at 15 per second. A line is
            // kept when it starts more than 15 frames after the previous key, or while the
            // previous frame is still 0; last advances even for dropped keys. Example: keys 0,
            // 1000, 1500 and 4000 give frames 0, 15, 22 and 60. Frames 0 and 15 are kept because
            // last is 0, 22 is dropped (7 after 15), and 60 is kept (38 after 22).
            Long frameIdx = (key * 15 / 1000);
            //剔除一行之内的重复词语
            if (frameIdx - last > 15 || last == 0) {
                lines.put(frameIdx.intValue(), lrcInfo.getInfos().get(key));
            }
            last = frameIdx;
        }
        subtitle.setLines(lines);

        // Both lyric formats share this style: centered red text at size 90, positioned by the
        // fixed position list built from the lyric box.
        TextStyle2 textStyle = new TextStyle2();
        textStyle.setWidth(lrcCoordSize.width());
        textStyle.setHeight(lrcCoordSize.height());
        textStyle.setTypeface(RenderAdapter.INS.getDefaultTypeface());
        textStyle.setAlignment(Paint.Align.CENTER);
        textStyle.setColor(Color.parseColor("#ff0000"));
        textStyle.setFontSize(90);
        textStyle.setLines(RenderAdapter.INS.getFixedPositionList(lrcCoordSize, 1));
        subtitle.setStyle(textStyle);
        return subtitle;
    }

    private LyricsTrack convertKrc(ResourceAudio audio) {
        // Uses the same caching as the LRC path, on the audio's lyricsInfo field; parse errors are
        // not caught here.
        if (audio.lyricsInfo != null) {
            return convertKrc(audio.lyricsInfo);
        }
        if (EmptyCheckUtil.isBlankText(audio.krcPath)) return null;

        audio.lyricsInfo = new LyricsParser(new File(AppConfig.rootDir + audio.krcPath))
                .getLyricsInfo();
        return convertKrc(audio.lyricsInfo);
    }

    private LyricsTrack convertKrc(LyricsInfo krcInfo) {
        if (krcInfo == null) return null;
        LyricsTrack track = new LyricsTrack();
        track.title = krcInfo.getTitle();
        track.artist = krcInfo.getArtist();
        track.by = krcInfo.getBy();

        track.offset = krcInfo.getOffset();
        track.total = krcInfo.getTotal();
        track.lyricsLineInfos = krcInfo.getLyricsLineInfos();
        // lineCount mirrors the size of the line list, which must be non-null.
        track.lineCount = krcInfo.getLyricsLineInfos().size();

        TextStyle2 textStyle = new TextStyle2();
        textStyle.setWidth(lrcCoordSize.width());
        textStyle.setHeight(lrcCoordSize.height());
        textStyle.setTypeface(RenderAdapter.INS.getDefaultTypeface());
        textStyle.setAlignment(Paint.Align.CENTER);
        textStyle.setColor(Color.parseColor("#ff0000"));
        textStyle.setFontSize(90);
        textStyle.setLines(RenderAdapter.INS.getFixedPositionList(lrcCoordSize, 1));
        track.textStyle = textStyle;
        return track;
    }
}
