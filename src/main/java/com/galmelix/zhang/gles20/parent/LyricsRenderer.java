/*
 * Draws lyric text as a texture in two modes. updateFrameBitmap reads subtitle lines keyed by
 * frame number and grows each new line's scale over the following frames. drawLyricsFrame reads
 * timed lyric lines and sets the scale to the share of the current line already sung, word by
 * word. Both rebuild frameBitmap from a TextStyle2 through BitmapUtils and draw it into slot
 * textureIndex2 at coordinates computed once, and initPictureProgram resets that cached state.
 */
package com.galmelix.zhang.gles20.parent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import cn.galvivo.util.lyricsparser.model.LyricsLineInfo;

import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.bean.LyricsTrack;
import com.galmelix.zhang.gles20.bean.SubtitleInfo;
import com.galmelix.zhang.gles20.bean.TextStyle2;
import com.galmelix.zhang.gles20.shader.ShaderRenderer;
import com.galmelix.zhang.gles20.utils.BitmapUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.galmelix.zhang.gles20.utils.PositionUtils;
import com.galmelix.zhang.gles20.utils.TextureUtils;

/**
 * describe 歌词渲染帧
 */
public abstract class LyricsRenderer extends ShaderRenderer {
    private Bitmap frameBitmap;
    private float[] textureCoords;
    protected int textureIndex2;
    /**
     * Frame number at which the shown subtitle line began; lineDuration is its scale-up length in
     * frames, set to 1..120 for each new line.
     */
    private int lineStartTime;
    private int lineDuration;

    private int currentWordIndex;
    private StringBuilder wordBuilder;
    private String currentLyric;
    private Paint paint;
    private LyricsTrack lastLyricsState;
    private int currentLineIndex;
    /**
     * Milliseconds a fully sung line stays on screen after its end, capped at maxGapMillis; 0
     * means not yet worked out.
     */
    private int gapToNextLine;
    private int maxGapMillis = 5000;

    public LyricsRenderer(Context mCtx, Rect viewport) {
        super(mCtx, viewport);
    }

    @Override
    public void initPictureProgram() {
        super.initPictureProgram();
        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
        textureCoords = null;
        lineStartTime = 0;
        currentLineIndex = 0;
        gapToNextLine = 0;
        lastLyricsState = null;
    }

    /**
     * A missing entry continues the current line, a non-empty string starts a new one, and an
     * empty string blanks the output.
     */
    public void updateFrameBitmap(SubtitleInfo subtitleInfo, int frame) {
        String lineLyrics = subtitleInfo.getLines().get(frame);
        TextStyle2 textStyle = subtitleInfo.getStyle();
        if (lineLyrics == null) {
            // Keep animating the previous line
            if (frameBitmap != null && currentLyric != null && frame - lineStartTime < 150) {
                textStyle.setText(currentLyric);
                textStyle.setItalic(true);
                // The scale climbs linearly toward 1.1 over lineDuration and is capped at 1.
                // Example: a start at frame 100 with lineDuration 120 gives 60/120*1.1 = 0.55 at
                // frame 160, and from frame 210 on it gives 1. Redraws stop 150 frames after the
                // start.
                textStyle.setScale(Math.min(1.0f, (frame - lineStartTime * 1.0f) / lineDuration * 1.1f));
                if (frameBitmap != null) frameBitmap.recycle();
                BitmapUtils.INS.generateBitmap(textStyle);
                frameBitmap = textStyle.getBackgroundImage();
                renderFrame(subtitleInfo);
            }
        } else if (!lineLyrics.equals("")) {
            // New line
            lineStartTime = frame;
            textStyle.setText(lineLyrics);
            textStyle.setItalic(true);
            textStyle.setScale(0);
            BitmapUtils.INS.generateBitmap(textStyle);
            if (frameBitmap != null) frameBitmap.recycle();
            frameBitmap = textStyle.getBackgroundImage();
            renderFrame(subtitleInfo);
            lineDuration = 0;
            currentLyric = lineLyrics;

            // lineDuration becomes the gap to the first key met in iteration that is later than
            // this frame, capped at 120. For example, a key at frame+60 gives 60 and one at
            // frame+500 gives 120, and with no later key the fallback also gives 120.
            for (Integer lineFrame : subtitleInfo.getLines().keySet()) {
                if (lineFrame > frame) {
                    lineDuration = Math.min(120, lineFrame - frame);
                    break;
                }
            }
            if (lineDuration == 0) {
                lineDuration = 120;
            }
        } else {
            if (frameBitmap != null) frameBitmap.recycle();
            // One fully transparent pixel replaces the bitmap and currentLyric is cleared, so
            // later frames without an entry stop redrawing the old line.
            frameBitmap = Bitmap.createBitmap(new int[]{0}, 1, 1, Bitmap.Config.ARGB_8888);
            currentLyric = null;
        }

    }


    /**
     * Time is frame*1000/15 plus the track offset, so frame 30 is 2000 ms plus the offset, and
     * results under 500 ms draw nothing. The method then finds the tracked line, measures how much
     * of it has been sung and draws it with that fraction.
     */
    public void drawLyricsFrame(LyricsTrack lyricsTrack, int frame) {
        if (paint == null) {
            paint = new Paint();
            wordBuilder = new StringBuilder();
        }

        // Get the milliseconds that have elapsed
        int elapsedMillis = (int) ((int) (frame * 1000.0f / 15.0f) + lyricsTrack.offset);
        // Only start showing lyrics once a song starts
        if (elapsedMillis < 500) return;

        // 查找开始播放的歌词
        LyricsLineInfo line = lyricsTrack.lyricsLineInfos.get(currentLineIndex);
        if (line == null) return;
        // Inside the gap before this line, the last fully sung line is redrawn only while time is
        // before its end plus gapToNextLine; otherwise nothing is drawn.
        if (elapsedMillis < line.getStartTime()) {
            // Keep rendering the same frame
            if (gapToNextLine > 0 && lastLyricsState != null && elapsedMillis < lyricsTrack.lyricsLineInfos.get(currentLineIndex - 1).getEndTime() + gapToNextLine) {
                renderLyrics(lastLyricsState);
            }
            return;
        } else {
            // Moves forward past every line whose end time has passed; landing in a gap takes the
            // same lingering path as above.
            while (elapsedMillis > line.getEndTime()) {
                currentLineIndex++;
                line = lyricsTrack.lyricsLineInfos.get(currentLineIndex);
                if (line == null) return;
                if (elapsedMillis < line.getStartTime()) {
                    // Keep rendering the same frame
                    if (gapToNextLine > 0 && lastLyricsState != null && elapsedMillis < lyricsTrack.lyricsLineInfos.get(currentLineIndex - 1).getEndTime() + gapToNextLine) {
                        renderLyrics(lastLyricsState);
                    }
                    return;
                }
            }
        }

        String lineLyrics = line.getLineLyrics();
        TextStyle2 textStyle = lyricsTrack.textStyle;
        if (CollectionUtil.isNotEmpty(lineLyrics)) {
            if (frameBitmap != null) frameBitmap.recycle();
            float bitmapWidth = paint.measureText(lineLyrics);
            int[] lineIntervalList = line.getWordsDisInterval();
            String[] lineWordList = line.getLyricsWords();
            int startTime = line.getStartTime();
            elapsedMillis -= startTime;

            int skippedTime = 0;
            float substrWidth = 0; // Word to be rendered
            float alphaWidth = 0; // Previous words
            wordBuilder.delete(0, wordBuilder.length());

            // Adds up word durations until they reach the elapsed time. That word becomes current:
            // skippedTime falls back to its start, substrWidth is its width and alphaWidth is the
            // width of the words before it. If the last word ends before the elapsed time, the
            // whole line counts as sung.
            for (int wordIndex = 0; wordIndex < lineIntervalList.length; wordIndex++) {
                skippedTime += lineIntervalList[wordIndex];
                String lineWord = lineWordList[wordIndex];
                if (skippedTime >= elapsedMillis) {
                    skippedTime -= lineIntervalList[wordIndex];
                    currentWordIndex = wordIndex;
                    substrWidth = paint.measureText(lineWord);
                    alphaWidth = paint.measureText(wordBuilder.toString());
                    break;
                } else if (wordIndex == lineIntervalList.length - 1) {
                    currentWordIndex = wordIndex;
                    skippedTime = elapsedMillis;
                    alphaWidth = bitmapWidth;
                    break;
                } else {
                    wordBuilder.append(lineWord);
                }
            }

            int wordDuration = lineIntervalList[currentWordIndex];
            float timeDiff = (elapsedMillis - skippedTime) * 1.0f;
            float lineAlpha = (alphaWidth + timeDiff / wordDuration * substrWidth) / bitmapWidth;

            // For a finished line, the gap is set once as the next start minus this end, or
            // maxGapMillis with no next line, and is capped at maxGapMillis. The track is kept for
            // redrawing in that gap, and any partly sung frame clears both.
            if (lineAlpha >= 1) {
                if (gapToNextLine == 0) {
                    if (lyricsTrack.lyricsLineInfos.get(currentLineIndex + 1) != null) {
                        gapToNextLine = lyricsTrack.lyricsLineInfos.get(currentLineIndex + 1).getStartTime() - line.getEndTime();
                    } else {
                        gapToNextLine = maxGapMillis;
                    }

                    if (gapToNextLine > maxGapMillis) {
                        gapToNextLine = maxGapMillis;
                    }
                }
                lastLyricsState = lyricsTrack;
            } else {
                gapToNextLine = 0;
                lastLyricsState = null;
            }

            textStyle.setText(lineLyrics);
            textStyle.setItalic(true);
            textStyle.setScale(lineAlpha);
            BitmapUtils.INS.generateBitmap(textStyle);
            frameBitmap = textStyle.getBackgroundImage();
            renderLyrics(lyricsTrack);
        } else {
            if (frameBitmap != null) frameBitmap.recycle();
            frameBitmap = Bitmap.createBitmap(new int[]{0}, 1, 1, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Coordinates come from the first entry of the style's lines and the rect from initInkwell on
     * first use, and are kept until initPictureProgram clears them. The bitmap is uploaded and
     * blended on every call.
     */
    private void renderFrame(SubtitleInfo subtitleInfo) {
        if (textureCoords == null) {
            CropParams2 crom = PositionUtils.INS.get(subtitleInfo.getStyle().getLines(), 0);
            textureCoords = TextureUtils.INS.resize(initInkwell(), crom);
        }
        drawTexture(frameBitmap, textureIndex2, true, textureCoords, true);
    }

    /**
     * Shares the textureCoords cache with renderFrame, so whichever runs first fixes the
     * placement.
     */
    private void renderLyrics(LyricsTrack lyricsTrack) {
        if (textureCoords == null) {
            CropParams2 crom = PositionUtils.INS.get(lyricsTrack.textStyle.getLines(), 0);
            textureCoords = TextureUtils.INS.resize(initInkwell(), crom);
        }
        drawTexture(frameBitmap, textureIndex2, true, textureCoords, true);
    }

    protected abstract Rect initInkwell();

}
