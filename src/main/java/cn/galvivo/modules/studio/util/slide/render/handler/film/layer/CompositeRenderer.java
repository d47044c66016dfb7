/*
 * Composites one frame of an express section from five layers and, on top of them, a lyric line
 * warped into a fixed quad. Callers run initLayers first, then hand new sections to setSection,
 * which prepares every layer on a background thread and stores any SlideException. After that,
 * callers call updateFrame and draw once per frame. updateFrame re-enables all layers when the
 * frame number changes, and draw rethrows the stored error before painting the layers bottom to
 * top with the lyrics last. Lyric text is rendered into two reusable 520x36 bitmaps, a white fill
 * and a black stroke, which keep the last drawn line until a new one replaces it.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.film.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.modules.studio.util.slide.render.handler.film.ExpressSection;
import cn.galvivo.server.TemplateConst;
import cn.galvivo.server.bean.film.Position;
import cn.galvivo.util.PaintUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompositeRenderer {
    private VideoMaskLayer videoMaskLayer;
    private ImageSectionRenderer2 audioLayer;
    private ImageSectionRenderer mediaLayer;
    private FrameSectionRenderer overlayLayer;
    private FilmSectionRenderer effectLayer;
    /**
     * -1 never matches a real frame, so the first updateFrame after initLayers reports a change.
     */
    private int currentFrame = -1;
    private boolean changed = true;
    private boolean drawLyricFlag;
    private long lastLyricTime;
    private ExpressSection pendingSection;
    /**
     * Set by the background preparation in setSection and rethrown by draw, so a failed
     * preparation surfaces on the render path; a successful preparation clears it again.
     */
    private SlideException error;
    private TextPaint lyricPaint;
    private TextPaint strokePaint;
    private Bitmap lyricMaskBitmap;
    private PointF lyricOffset;
    private PointF maskOffset;
    private Bitmap lyricBitmap;//歌词叠加层图片
    /**
     * Returns whether frame differs from the last one seen; only then are all five layers
     * re-enabled, which makes layers such as VideoMaskLayer reload their sources on their next
     * draw.
     */
    public boolean updateFrame(ExpressSection section, int frame) {
        changed = frame != currentFrame;
        if(changed) {
            mediaLayer.setEnabled(true);
            overlayLayer.setEnabled(true);
            videoMaskLayer.setEnabled(true);
            effectLayer.setEnabled(true);
            audioLayer.setEnabled(true);
        }
        currentFrame = frame;
        return changed;
    }
    /**
     * Returns false without drawing when section is null; otherwise draws in a fixed stacking
     * order, so later layers cover earlier ones and the lyric overlay ends up topmost.
     */
    public boolean draw(Canvas c, ExpressSection section, int frame, int sectionFrame) throws SlideException {
        if(error != null) throw error;
        if(section == null) return false;

        audioLayer.drawImages(c, section, frame);
        overlayLayer.render(c, section, frame, sectionFrame);
        mediaLayer.render(c, section, frame, sectionFrame);

        audioLayer.drawImagesFrame(c, section, frame, sectionFrame);
        effectLayer.render(c, section, frame, sectionFrame);
        videoMaskLayer.draw(c, section, frame, sectionFrame);    // 前景视频模板

        drawLyrics(c, section, frame, sectionFrame);

        return true;
    }

    private void drawLyrics(Canvas c, ExpressSection section, int frame, int sectionFrame) {
        //段索引为2或1、无声音或无歌词信息时不绘制
        if (section.getSectionIndex() == 2
                || section.getSectionIndex() == 1
                || section.getSilent() || section.getAudio() == null || section.getAudio().getLrcInfo() == null) {
            return;
        }


        // Paints and the font are rebuilt on each call; the fill is white and the stroke is a 2px
        // black outline, both centre-aligned so drawText shifts them to the middle of the bitmap.
        lyricPaint = new TextPaint();
        strokePaint = new TextPaint();
        lyricPaint.setColor(Color.WHITE);
        strokePaint.setColor(Color.BLACK);

        lyricPaint.setAntiAlias(true);
        strokePaint.setAntiAlias(true);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);

        lyricPaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setTextAlign(Paint.Align.CENTER);
        // Quad in template coordinates, 515 wide and 38 tall, that drawWarped scales to the canvas
        // and maps the 520x36 lyric bitmaps onto.
        Position pos = new Position();
        lyricPaint.setTextSize(30);
        strokePaint.setTextSize(30);
        pos.setBottomLeftX(168f);
        pos.setBottomLeftY(455f);
        pos.setBottomRightX(683f);
        pos.setBottomRightY(455f);
        pos.setTopLeftX(168f);
        pos.setTopLeftY(417f);
        pos.setTopRightX(683f);
        pos.setTopRightY(417f);

        // If the font file is absent or fails to load, typeface stays null and both paints keep
        // the default face.
        Typeface typeface = null;
        try {
            File file = new File(AppConfig.rootDir + "resources/express_font/ygyt.ttf");
            if (file.exists()) {
                typeface = Typeface.createFromFile(AppConfig.rootDir + "resources/express_font/ygyt.ttf" );
                lyricPaint.setTypeface(typeface);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        strokePaint.setTypeface(typeface);
        // A new section start hides the lyric until a line is chosen for it.
        if (sectionFrame == 0)
            drawLyricFlag = false;
        // Created once and reused; drawText clears them only when a new line is chosen, so between
        // line changes the previous text is drawn again.
        if (lyricBitmap == null) {
            lyricBitmap = Bitmap.createBitmap(520,36, Bitmap.Config.ARGB_8888);
            lyricMaskBitmap = Bitmap.createBitmap(520,36, Bitmap.Config.ARGB_8888);
        }
        String preLrc = null;
        Long lyricTime = 0l;
        Iterator<Map.Entry<Long, String>> iter = section.getAudio().getLrcInfo().getInfos().entrySet().iterator();
        List<String> filterString = new ArrayList<String>();
        filterString.add(MyApplication.getAppString(R.string.zuoci));
        filterString.add(MyApplication.getAppString(R.string.zuoci));
        filterString.add(MyApplication.getAppString(R.string.singing));
        filterString.add("《");
        filterString.add("：");

        // Audio start and lyric keys are put on one scale: the start is multiplied by 15, and each
        // key is multiplied by 15 and then divided by 1000 with long division. For example, start
        // 2 gives 30 and key 2500 gives 37, and newIndex is the current position on that scale.
        int audioStartFrame = (int) (15 * section.getAudio().getStart());
        Float audioEndFrame = (float) (15 * section.getAudio().getEnd());
        int newIndex = sectionFrame + audioStartFrame;
        long beginTime = audioStartFrame;
        Long preLrcTime = beginTime;
        long interval = -0;
        // Resets the last shown lyric time to the audio start at section start, or when it leaves
        // the range 0 to 10000.
        if (lastLyricTime < 0 || lastLyricTime > 10000 || sectionFrame == 0)
            lastLyricTime = beginTime;
        // Walks the lyrics in the map's iteration order, remembering the previous entry, and stops
        // at the first line that should be drawn.
        while (iter.hasNext()) {
            Map.Entry<Long, String> entry = iter.next();
            lyricTime = 15 * entry.getKey() / 1000 - interval;
            String lrc = entry.getValue();
            // Only at frame 0: when the position falls strictly between the previous and this
            // entry's time, the previous line is already in progress, so it is drawn at once.
            if (frame == 0 && newIndex < lyricTime && newIndex > preLrcTime && preLrc != null) {
                drawLyricFlag = true;
                boolean isInFilter = false;
                for (String filter : filterString) {
                    if (preLrc.contains(filter)) {
                        isInFilter = true;
                        break;
                    }
                }
                if (!isInFilter) {
                    //然后绘制这一句
                    drawText(lyricBitmap, preLrc, lyricPaint, false, false);
                    drawText(lyricMaskBitmap, preLrc, strokePaint, false, false);
                }
                lastLyricTime = preLrcTime;
                System.out.print("lrc frame :"+sectionFrame+" text "+lrc + "\n");
                break;
            }

            // A line becomes current once the position has reached its time and that time is later
            // than the last line shown; for example, lastLyricTime 30, lyric at 37 and newIndex 40
            // draws it.
            if (lastLyricTime < lyricTime && newIndex >= lyricTime && lrc != null) {
                boolean isInFilter = false;
                for (String filter : filterString) {
                    if (lrc.contains(filter)) {
                        isInFilter = true;
                        break;
                    }
                }
                // Lines containing a filter string are not rendered, but lastLyricTime still
                // advances, so the bitmaps keep showing the earlier line.
                if (!isInFilter) {
                    //然后绘制这一句
                    drawText(lyricBitmap, lrc, lyricPaint, false, false);
                    drawText(lyricMaskBitmap, lrc, strokePaint, false, false);
                }
                lastLyricTime = lyricTime;
                System.out.print("lrc frame :"+sectionFrame+" text "+lrc + "\n");
                drawLyricFlag = true;
                break;
            }
            preLrc = entry.getValue();
            preLrcTime = lyricTime;
        }
        // The stroke bitmap is drawn half a unit right and down of the fill, so the outline sits
        // just under the white text.
        lyricOffset = new PointF();
        maskOffset = new PointF();
        lyricOffset.set(0,-10);
        maskOffset.set(0.5f,-9.5f);
        // Drawing into a separate layer groups the stroke and the fill before they reach the
        // canvas.
        if (lyricMaskBitmap != null && lyricBitmap != null && drawLyricFlag) {
            int layerCount = c.saveLayer(0, 0, c.getWidth(), c.getHeight(), null,
                    Canvas.ALL_SAVE_FLAG);
            drawWarped(c, lyricMaskBitmap, pos, maskOffset);
            drawWarped(c, lyricBitmap, pos, lyricOffset);
            c.restoreToCount(layerCount);
        }
    }
    /**
     * Maps the bitmap's four corners onto the roi quad plus offset, scaled from template units by
     * canvas width divided by TemplateConst.code. With a scale of 2, the top-left corner with
     * offset (0,-10) lands at (336, 814). A null roi draws the bitmap unwarped at the origin.
     */
    protected void drawWarped(Canvas c, Bitmap bitmap, Position roi, PointF offset) {
        int width = (int)(bitmap.getWidth() + 0.5f);
        int height = (int)(bitmap.getHeight() + 0.5f);
        int sc = c.save();
        if(roi != null) {
            int code = TemplateConst.code;
            float dm = code * 1f;
            float radio = 1f * c.getWidth() / dm;
            Matrix mat = new Matrix();
            float[] dst, src = new float[] {
                    0, 0,
                    width, 0,
                    0, height,
                    width, height
            };
            dst = new float[] {
                    radio * (roi.getTopLeftX() + offset.x), radio * (roi.getTopLeftY() + offset.y),
                    radio * (roi.getTopRightX() + offset.x), radio * (roi.getTopRightY() + offset.y),
                    radio * (roi.getBottomLeftX() + offset.x), radio * (roi.getBottomLeftY() + offset.y),
                    radio * (roi.getBottomRightX() + offset.x), radio * (roi.getBottomRightY() + offset.y)
            };
            // src.length >> 1 is 4, the number of corner pairs, which gives a full perspective
            // mapping.
            mat.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
            c.concat(mat);
        }
        c.drawBitmap(bitmap, 0, 0, null);
        c.restoreToCount(sc);
    }



    /**
     * Clears bmp and lays text out across its full width with 0.92 line spacing; returns the extra
     * x and y shift applied, which is 0,0 when both fill flags are false, as in drawLyrics.
     */
    protected float[] drawText(Bitmap bmp, String text, TextPaint lyricPaint, boolean widthFill, boolean heightFill) {
        Canvas c = new Canvas(bmp);
        c.setDrawFilter(PaintUtils.DRAW_FILTER);
        c.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        StaticLayout layout = new StaticLayout(text,  lyricPaint, bmp.getWidth(),
                Layout.Alignment.ALIGN_NORMAL, 0.92f, 0f, false);
        // StaticLayout draws each line from its left edge, so with a right- or centre-aligned
        // paint the canvas is moved to the right edge or the middle to keep the text inside the
        // bitmap.
        if(lyricPaint.getTextAlign() == Paint.Align.RIGHT) {
            c.translate(layout.getWidth(), 0);
        }
        if(lyricPaint.getTextAlign() == Paint.Align.CENTER) {
            c.translate(layout.getWidth() / 2, 0);
        }
        float xo = 0, yo = 0;
        //计算矫正
        float w;
        // With widthFill, a left- or right-aligned text narrower than the layout is moved halfway
        // toward the centre; for example, layout 520 and text 320 give xo 100 for LEFT.
        if(widthFill && (w = measureWidth(text, lyricPaint)) > 0 && w < layout.getWidth()) {
            if(lyricPaint.getTextAlign() == Paint.Align.LEFT) {
                xo = 1f * (layout.getWidth() - w) / 2;
            }
            if(lyricPaint.getTextAlign() == Paint.Align.RIGHT) {
                xo = -1f * (layout.getWidth() - w) / 2;
            }
        }
        // heightFill centres the text vertically; text taller than the bitmap gives a negative
        // offset, which is clamped to 0 so the text starts at the top.
        if(heightFill) {
            yo = 1f * (c.getHeight() - layout.getHeight()) / 2;
        }
        if(yo < 0) yo = 0;
        c.translate(xo, yo);
        layout.draw(c);

        return new float[]{xo, yo};
    }
    /**
     * Width of the widest line separated by newlines; an empty string gives 0, which skips the
     * width correction.
     */
    private float measureWidth(String text, TextPaint paint) {
        String[] parts = text.split("\n");
        float w = 0;
        for(String s: parts) {
            w = Math.max(w, paint.measureText(s));
        }
        return w;
    }
    /**
     * Ignores a repeat of the section already being prepared. Otherwise it prepares all five
     * layers on a new thread, storing or clearing error, then clears pendingSection so the same
     * section can be requested again. A null section only clears the pending marker.
     */
    public void setSection(final ExpressSection section) {
        if(pendingSection == section) {
            return;
        }else {
            pendingSection = section;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if(section != null) {
                    try {
                        mediaLayer.prepareVideo(section);
                        overlayLayer.loadSection(section);
                        videoMaskLayer.releaseSources(section);
                        effectLayer.refreshCaches(section);
                        audioLayer.prepare(section);
                        error = null;
                    }catch (SlideException e) {
                        error = e;
                    }
                }
                pendingSection = null;
            }
        });
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * Must run before updateFrame, draw or setSection, which use the layers without null checks;
     * existing layers are kept and only the frame marker is reset.
     */
    public void initLayers() {
        currentFrame = -1;
        if(mediaLayer == null) mediaLayer = new ImageSectionRenderer();
        if(overlayLayer == null) overlayLayer = new FrameSectionRenderer();
        if(videoMaskLayer == null) videoMaskLayer = new VideoMaskLayer();
        if(effectLayer == null) effectLayer = new FilmSectionRenderer();
        if(audioLayer == null) audioLayer = new ImageSectionRenderer2();
    }
}
