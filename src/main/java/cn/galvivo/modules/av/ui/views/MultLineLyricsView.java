/*
 * Draws scrolling, karaoke-style lyrics, or a centred title line when there are no lyrics or
 * playback is still before the first line. updatePosition drives the display. It adds the parser
 * offset to the playback time and asks LyricsParser for the line, word and word progress. It then
 * animates scrollOffset toward line index × line height. onDraw reads that shared state: the
 * current line sits near the vertical centre, fading lines are drawn above it and dimmer lines
 * below. refresh routes each repaint to the UI thread. setLyrics must supply the parser and the
 * wrapped lines before any lyrics can be drawn.
 */
package cn.galvivo.modules.av.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;

import cn.galvivo.util.AppUtil;
import cn.galvivo.util.TimeUtil;
import cn.galvivo.util.lyricsparser.LyricsParser;
import cn.galvivo.util.lyricsparser.model.LyricsLineInfo;

import java.util.TreeMap;

/**
 * 动态歌词显示 - 自定义view
 */
public class MultLineLyricsView extends View {

    // 上下文、普通画笔、高亮画笔、标题画笔
    private Context context;
    /**
     * normalPaint draws the rows around the current line and is the basis of every line-height
     * calculation. titlePaint (white) draws the title and the unhighlighted current line.
     * highlightPaint (yellow) draws its highlighted part.
     */
    private Paint normalPaint, highlightPaint, titlePaint;
    // 歌词行、字各自的索引,用于定位
    private int currentLineIndex = -1, currentWordIndex = -1;
    // 歌词的解析类
    private LyricsParser lyricsParser;
    // 歌词每一行以及其中每一个词的详细信息
    private TreeMap<Integer, LyricsLineInfo> lyricsLines;
    // 是否显示歌词
    private boolean hasLrc;
    // 显示的文字(提示语)
    private String titleText = "示例音乐，更懂你";
    /**
     * In pixels, from 19dp in applyTextSizes, and shared by all three paints.
     */
    private int textSize;
    // 歌词行间距
    private int lineSpacing = AppUtil.dp2px(7f);
    // 定时同步的消息类型与间隔
    private int seekMessageWhat = 1;
    private int seekDelay = 1000;
    /**
     * Length in ms of each line-change scroll animation.
     */
    private int animDuration = 400;
    // 歌词行滚动偏移量
    private float scrollOffset = 0;
    // 当前行高亮部分的宽度，用于歌词动态变色
    private float highlightWidth = 0;
    // 当前字已播放的时长,用于歌词动态变色的精准呈现
    private int wordProgress = 0;
    // 高亮裁剪区域的上下填充
    private int clipPadding = 5;
    private int unusedOffset = 0, scrollRange = 15, unusedDelay = 1500, unusedStep = 2;
    // 是否正在进行同步操作
    private boolean seekPending = false;
    private Handler handler;
    // 是否暂停展示
    private boolean paused = false;
    // 是否正改变字号
    private boolean fontSizeChanging = false;
    /**
     * Alpha range for the rows above the current line; the 0x4B (75) difference is spread over
     * half the rows that fit on screen.
     */
    private int maxAlpha = 0xFF, minAlpha = 0xB4;
    // 当前播放位置
    private int playPosition = 0;
    private int touchSlop;
    private int minFlingVelocity;

    private int maxFlingVelocity;



    public MultLineLyricsView(Context context) {
        super(context);
        init(context);
    }

    public MultLineLyricsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MultLineLyricsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
          init(context);
    }

    /**
     * Every constructor ends here; paints, colours, sizes and the handler must exist before the
     * first onDraw or updatePosition.
     */
    private void init(Context context) {
        this.context = context;
        // 首先拿到其实例
        normalPaint = new Paint();
        normalPaint.setDither(true);
        // 抗锯齿
        normalPaint.setAntiAlias(true);

        titlePaint = new Paint();
        titlePaint.setDither(true);
        titlePaint.setAntiAlias(true);
        titlePaint.setColor(Color.WHITE);

        highlightPaint = new Paint();
        highlightPaint.setDither(true);
        highlightPaint.setAntiAlias(true);

        applyColors();
        applyTextSizes();

        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();

        // A Handler built without a Looper binds to the looper of the thread running the
        // constructor, normally the UI thread, so handleMessage can change view state directly.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // 结束同步，滚动回当前行
                        seekPending = false;
                        // Animates from wherever scrollOffset was left back to the current line's
                        // rest offset, then repaints.
                        animateScrollTo(currentLineIndex * getLineHeight(normalPaint));
                        refresh();
                        break;

                    case 0:
                        // 进行同步，低频率
                        if (!paused) {
                            // seekMessageWhat is 1, so a what-0 message becomes a delayed
                            // end-of-seek; while paused nothing is scheduled and seekPending stays
                            // as it is.
                            handler.sendEmptyMessageDelayed(seekMessageWhat,
                                    seekDelay);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void applyColors() {
        highlightPaint.setColor(Color.parseColor("#F4D849"));
        titlePaint.setColor(Color.parseColor("#ffffff"));
        normalPaint.setColor(Color.parseColor("#ffffff"));
    }

    private void applyTextSizes() {
        // Always 19dp, whatever the caller; setFontSize reuses this, so re-splitting there uses
        // the same size.
        textSize = AppUtil.dp2px(19f);
        normalPaint.setTextSize(textSize);
        titlePaint.setTextSize(textSize);
        highlightPaint.setTextSize(textSize);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Example: first line starts at 12000 ms and playPosition is 5000, so onHeader is true and
        // the title is drawn instead of lyrics.
        boolean onHeader = false;
        if (lyricsLines != null && lyricsLines.size() > 0) {
            if (playPosition < lyricsLines.get(0).getStartTime())
                onHeader = true;
        }
        if (!hasLrc || lyricsLines == null || lyricsLines.size() == 0 || onHeader) {
            // 绘制歌词标题
            drawTitle(canvas);
        } else {
            // 绘制歌词内容
            drawLyrics(canvas);
        }
        if (seekPending) {
            // 同步伴奏
            syncAudioToLine(canvas);
        }
    }

    /**
     * 同步到行
     */
    private void syncAudioToLine(Canvas canvas) {
        // 同步伴奏
        int line = getScrollLrcLineNum();
        // The line comes from scrollOffset rather than currentLineIndex, so it follows where the
        // view is scrolled to.
        TimeUtil.formatMillisToTime(lyricsLines.get(line).getStartTime());
    }


    /**
     *
     * 绘制标题
     */
    private void drawTitle(Canvas canvas) {
        titlePaint.getFontMetrics();
        //文字宽
        float textWidth = titlePaint.measureText(titleText);
        int lrcHeight = (int) getTextHeight(titlePaint);
        float x = (getWidth() - textWidth) / 2;
        // getTextHeight is usually negative because ascent is negative, so subtracting it puts the
        // baseline slightly below the middle. Example: height 400, lrcHeight -20 gives y = 210,
        // which roughly centres the glyphs.
        float y = (getMeasuredHeight() - lrcHeight)/2;
        //画标题文字
        canvas.drawText(titleText, x, y, titlePaint);
    }

    /**
     * 绘制歌词
     */
    private void drawLyrics(Canvas canvas) {
        // 计算当前行的y坐标
        float y = (getMeasuredHeight() - (int) getTextHeight(highlightPaint)) / 2 + currentLineIndex
                * (getLineHeight(normalPaint)) - scrollOffset;
        y -= AppUtil.dp2px(17f);
        LyricsLineInfo lineInfo;
        // 画每行文字内容
        //上部分
        for (int i = currentLineIndex - 1; i >= 0; i--) {
            lineInfo = lyricsLines.get(i);
            String lineContent = lineInfo.getLineLyrics();
            float textWidth = normalPaint.measureText(lineContent);
            float x = (getWidth() - textWidth) / 2;
            // Each row above is one line height higher. Once a row comes within a line height plus
            // spacing of the top, every earlier row is higher still, so the loop breaks. A row too
            // low to fit, as happens mid-scroll, is only skipped.
            float lineY = y - (currentLineIndex - i) * getLineHeight(normalPaint);
            //超出上边界则停止绘制
            if (lineY < getLineHeight(normalPaint) + lineSpacing)
                break;

            //控制下边距，超出的行不绘制
            if (lineY + getLineHeight(normalPaint) + lineSpacing> getHeight())
                continue;
            // Integer arithmetic. Example: height 600, line height 60, spacing 20 gives 600/2/80 =
            // 3, plus 1 = 4. Then 75/4 = 18 per line of distance, so a row 2 lines from the scroll
            // line loses 36 and gets alpha 219.
            int halfLineCount = getHeight() / 2 / (getLineHeight(normalPaint) + lineSpacing) + 1;
            int alphaChange = (maxAlpha - minAlpha) / halfLineCount
                    * Math.abs(getScrollLrcLineNum() - i);
            int nextAlpha = Math.max(maxAlpha - alphaChange, 0);
            // Floored at 0 so a row far from the centre never gets a negative alpha.
            normalPaint.setAlpha(nextAlpha);
            canvas.drawText(lineContent, x, lineY, normalPaint);
        }

        //画中间、高亮
        drawCurrentLine(canvas, y);

        //下部分
        for (int i = currentLineIndex + 1; i < lyricsLines.size(); i++) {
            lineInfo = lyricsLines.get(i);
            String lineContent = lineInfo.getLineLyrics();
            float textWidth = normalPaint.measureText(lineContent);
            float x = (getWidth() - textWidth) / 2;
            // Rows below start 3dp further down than those above, on top of the whole-line-height
            // steps.
            float lineY = (i - currentLineIndex) * getLineHeight(normalPaint) + y + AppUtil.dp2px(3f);
            // The checks are reversed from the upper loop: rows still above the top limit may
            // scroll into view further down, so they are skipped. The first row past the bottom
            // ends the loop.
            if (lineY < getLineHeight(normalPaint) + lineSpacing)
                continue;
            if (lineY + getLineHeight(normalPaint) + lineSpacing> getHeight())
                break;
            int halfLineCount = getHeight() / 2 / (getLineHeight(normalPaint) + lineSpacing) + 1;
            int alphaChange = (maxAlpha - minAlpha) / halfLineCount
                    * Math.abs(getScrollLrcLineNum() - i);
            int nextAlpha = Math.max(maxAlpha - alphaChange, 0);
            // Rows below the current line are drawn at a fixed alpha of 0x99, whatever their
            // distance.
            normalPaint.setAlpha(maxAlpha - 0x66);
            canvas.drawText(lineContent, x, lineY, normalPaint);
        }
    }

    /**
     * @Name: drawCurrentLine
     * @Description: 绘制当前正在播放的歌词行
     * @param y:当前歌词行Y坐标
     * @return：无
     */
    private void drawCurrentLine(Canvas canvas, float y) {
        // 已经超出屏幕
        if (y < getLineHeight(normalPaint) + lineSpacing)
            return;
        //控制下边距
        if (y + getLineHeight(normalPaint) + lineSpacing> getHeight())
            return;
        LyricsLineInfo lineInfo = lyricsLines.get( currentLineIndex );
        String lineContent = lineInfo.getLineLyrics();
        // The full line width centres the line and is the highlight width when no word is
        // selected.
        float textWidth = highlightPaint.measureText(lineContent);
        if (currentWordIndex == -1) {
            highlightWidth = textWidth;
        } else {
            String[] words = lineInfo.getLyricsWords();
            int[] timeOffs = lineInfo.getWordsDisInterval();
            String preLine = "", curWord;
            // Preceding words are joined untrimmed, but the current word is trimmed before it is
            // measured.
            for (int i = 0; i < currentWordIndex; i++) preLine += words[i];
            curWord = words[currentWordIndex].trim();
            // Highlight = width of the words before + width of the current word × played/duration.
            // Example: 120 px before, word 40 px, duration 400 ms, 100 ms played: 120 + 40/400 ×
            // 100 = 130 px.
            highlightWidth = highlightPaint.measureText(preLine)
                    + highlightPaint.measureText(curWord)/timeOffs[currentWordIndex] * wordProgress;
        }
        //歌词y值
        int lrcHeight = (int) getTextHeight(titlePaint);
        float x = (getWidth() - textWidth) / 2;
        //画歌词
        canvas.save();
        // The whole line is drawn white first. The canvas is then clipped to the left
        // highlightWidth pixels, within a band of text height plus clipPadding above and below the
        // baseline, and the line is redrawn in yellow, so only that part turns yellow.
        titlePaint.setAlpha(0xFF);
        canvas.drawText(lineContent, x, y, titlePaint);
        //裁剪，画高亮部分
        canvas.clipRect(x,
                y - Math.abs(lrcHeight) - clipPadding,
                x + highlightWidth,
                y + Math.abs(lrcHeight) + clipPadding);
        highlightPaint.setAlpha(0xFF);
        canvas.drawText(lineContent, x, y, highlightPaint);
        // Undoes the clip from save(), so the rows drawn after this call are not cut to the
        // highlight box.
        canvas.restore();
    }

    /**
     *
     * @Name: getScrollLrcLineNum
     * @Description: 通过偏移量来获取当前歌词行的索引
     * @param  无
     * @return：歌词行索引
     */
    private int getScrollLrcLineNum(){
        // Adding half a line height rounds to the nearest line. Example: line height 60,
        // scrollOffset 100: (100 + 30)/60 = 2.
        int offset = getLineHeight(normalPaint) / 2;
        int number = (int) ((scrollOffset + offset) / getLineHeight(normalPaint));
        // Clamped to 0 … size-1 so the index is always a valid key into lyricsLines.
        if (number >= lyricsLines.size()) {
            number = lyricsLines.size() - 1;
        } else
            if (number < 0)
				number = 0;
        return number;
    }

    /**
     * 滚至下一行
     */
    private void animateScrollTo(int nextOffset) {
        // Starts at the current scrollOffset, so a new scroll continues smoothly from wherever the
        // previous one had reached.
        ValueAnimator animator = ValueAnimator.ofFloat(
                 scrollOffset, nextOffset
        );

        // 歌词滚动动画监听器
        ValueAnimator.AnimatorUpdateListener animatorListener = new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (Float) valueAnimator.getAnimatedValue();
                // A seek that begins mid-scroll stops the animation, so scrollOffset stays under
                // the seek's control.
                if (seekPending) {
                    valueAnimator.cancel();
                    return;
                }
                scrollOffset = value;
                refresh();
            }
        };

        animator.addUpdateListener(animatorListener);
        animator.setDuration(animDuration);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    /**
     * @Name: updatePosition
     * @Description: 更新播放位置
     * @param ：position: 当前播放位置
     * @return：无
     */
    public synchronized void updatePosition( int position) {
        // Stored before the early return so onDraw's title-or-lyrics check uses the latest
        // position.
        playPosition = position;
        if (lyricsParser == null || fontSizeChanging)
            return;
        // The parser offset shifts the lyrics timing. Example: position 10000 with offset 500
        // looks up time 10500.
        int fixPosition = position + lyricsParser.getOffset();

        int positionLine = lyricsParser.findLineIndex(fixPosition);
        if (positionLine != currentLineIndex) {
            //切换到新行，重置高亮并滚动
            highlightWidth = 0;
            currentWordIndex = 0;
            int height = getLineHeight(normalPaint);
            int nextOffset = height * positionLine;
            currentLineIndex = positionLine;
            animateScrollTo(nextOffset);
        }
        // Word index and progress are refreshed on every call, even within the same line, so the
        // highlight keeps growing.
        currentWordIndex =  lyricsParser.findWordIndex(currentLineIndex, fixPosition);
        wordProgress = lyricsParser.getWordProgress(currentLineIndex, fixPosition);
        //更新歌词，刷新
        refresh();
    }

    /**
     * 设置歌词
     */
    public void setLyrics(LyricsParser lyricsParser) {
        this.lyricsParser = lyricsParser;
        // Lines are wrapped to the view's measured width at the moment of this call, using
        // normalPaint's text size.
        this.lyricsLines = lyricsParser.getSplitLines(getMeasuredWidth(),normalPaint);
        // The -1 indices force the next updatePosition to see a line change and scroll to it.
        this.currentLineIndex = -1;
        this.currentWordIndex = -1;
        this.highlightWidth = 0;
        this.scrollOffset = 0;
        this.paused = false;
        this.seekPending = false;
        //设置歌名
        if (lyricsParser != null && lyricsParser.getLyricsInfo() != null){
            // Title becomes "artist-title" from the parser's lyrics info.
            this.titleText =  lyricsParser.getLyricsInfo().getArtist() + "-" + lyricsParser.getLyricsInfo().getTitle();
        } else {
            this.titleText = "示例音乐，更懂你";
        }
        refresh();
    }

    /**
     * 设置hasLrc
     * @param hasLrc
     */
    public void setHasLrc(boolean hasLrc) {
        this.hasLrc = hasLrc;
        refresh();
    }

    /**
     * 清除歌词显示与标题
     */
    public void clearLyrics() {
        // Only hides lyrics and blanks the title with spaces; the parser and split lines are kept,
        // so setHasLrc(true) shows them again.
        this.hasLrc = false;
        this.titleText = "    ";
        refresh();
    }

    public boolean getHasLrc(){
        return this.hasLrc;
    }

    /**
     * 改变文字大小
     */
    public synchronized void setFontSize(int position) {
        // Blocks updatePosition until the lines are re-split and scrollOffset is reset below.
        fontSizeChanging = true;
        applyTextSizes();
        // Re-wraps the lines with the paint's current size, since a size change alters where lines
        // break and how many there are.
        lyricsLines = lyricsParser.getSplitLines(getMeasuredWidth(),normalPaint);
        position += lyricsParser.getOffset();
        int line = lyricsParser.findLineIndex(position);
        // Jumps straight to the rest offset of the line without animating, because line heights
        // have changed.
        scrollOffset = getLineHeight(normalPaint) * line;
        if (line != currentLineIndex) {
            currentLineIndex = line;
        }
        refresh();
        fontSizeChanging = false;
        // Recomputes word index and progress for the new line layout.
        updatePosition(position);
    }


    /**
     * @Name: refresh
     * @Description: 刷新
     */
    private void refresh() {
        // invalidate may only be called on the UI thread; updatePosition is synchronized and may
        // run elsewhere, so other threads use postInvalidate.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }

    }



    /**
     * @Name: getLineHeight
     * @Description: 获取行高度
     */
    public int getLineHeight(Paint paint) {
        // Line height = spacing + |text height|. Example: spacing 21 px and text height -45 give
        // 66 px.
        return lineSpacing + (int) Math.abs(getTextHeight(paint));
    }


    public double getTextHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Paint.FontMetrics ascent is negative and descent positive, so this sum is usually
        // negative; callers take Math.abs or subtract it.
        return Math.ceil(fm.descent + fm.ascent);
    }

}
