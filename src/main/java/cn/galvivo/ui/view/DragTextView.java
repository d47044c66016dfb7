/*
 * A movable, scalable caption box drawn on its own. It has a rectangular border, a delete icon on
 * the top-left corner, a scale icon on the bottom-right corner, and centered text laid out with
 * StaticLayout. The box stays centered on centerPoint, given in parent coordinates; updateLayout
 * turns the border size plus one icon into the view's bounds. On a touch down, the distance to the
 * icons picks the mode: delete fires its listener at once, scale resizes by the finger's distance
 * from the center, and anything else moves the center. Scaling rebuilds the corners from baseWidth
 * and baseHeight and changes the font size by the ratio of the new scale to the previous one.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.Font;
import cn.galvivo.modules.studio.util.render.preview.RenderAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DragTextView extends TextView {


    private ViewChangeListener viewChangeListener;

    private int padding = 1;
    private float viewScale = 1;// 缩放比率
    /**
     * This is the scale before the latest change; scaleFont divides by it, so the font size
     * changes relative to it.
     */
    private float viewLastScale = 1.0f;
    /**
     * The unscaled border size in pixels. setLineNum sets baseHeight to 64 per line.
     */
    public int baseWidth = 600;
    private int baseHeight = 64;
    private Drawable deleteIcon, scaleIcon;
    private int iconWidth;
    private int iconHeight;
    private Paint borderPaint;
    private Point scaleHandle = new Point();
    private Point deleteHandle = new Point();
    /**
     * The corners are in view coordinates, shifted by half an icon so the corner icons fit inside
     * the view. They are null until setCorners first runs, and onDraw needs them.
     */
    private Point topLeft, topRight, bottomRight, bottomLeft;
    /**
     * The box center in parent coordinates; the view is laid out around it.
     */
    private PointF centerPoint = new PointF();
    private Path borderPath = new Path();
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private float defaultCenterY = 421 * MyApplication.getScreenRect().width() * 9 * 1.0F / 7680.0F + baseHeight / 2;
    private int fontColor = -1;

    // 状态
    private PointF lastTouch = new PointF();
    private PointF currentTouch = new PointF();
    private int touchMode = 0;//0: idle 1: move 2: scale 3: delete
    private boolean shadow;

    private Matrix matrix = new Matrix();
    private int boundWidth, boundHeight;

    private StaticLayout textLayout, shadowLayout;

    private String text = "测试字幕";

    private int lineNum = 1;
    /**
     * 0 means not read yet. The first touch or getFontSize copies the TextView's text size into
     * it.
     */
    private float fontSize;//for update
    /**
     * The view's last left and top. Adding them to local touch coordinates gives parent
     * coordinates that stay stable while the view moves.
     */
    private int offsetX, offsetY;

    /**
     * These are indices into getCorner: 2 is bottom-right and 0 is top-left.
     */
    private int scaleHandleIndex = 2, deleteHandleIndex = 0;



    private long pressTime; //单击事件
    private float pressX;
    private float pressY;

    private DeleteListener deleteListener;
    private DragClickListener dragClickListener;


    public DragTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public void setOnDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;

    }

    public interface DeleteListener {
        void onDelete();
    }

    public interface DragClickListener {
        void onClick();
    }
    public DragTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            int parentWidth = parent.getWidth();
            int parentHeight = parent.getHeight();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Text wraps at the view width minus one scale-icon width, which leaves half an icon on
        // each side and matches the translate in onDraw.
        textLayout = new StaticLayout(text, textPaint,
                getWidth() - scaleIcon.getIntrinsicWidth(),
                Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        // This uses the same text and paint as textLayout; onDraw switches the shared paint to
        // black and draws it 2 px down and right.
        shadowLayout = new StaticLayout(text, textPaint,
                getWidth() - scaleIcon.getIntrinsicWidth(),
                Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        borderPath.reset();

        //draw点的顺序
        borderPath.moveTo(topLeft.x, topLeft.y);
        borderPath.lineTo(topRight.x, topRight.y);
        borderPath.lineTo(bottomRight.x, bottomRight.y);
        borderPath.lineTo(bottomLeft.x, bottomLeft.y);
        borderPath.lineTo(topLeft.x, topLeft.y );
        borderPath.lineTo(topRight.x, topRight.y );
        canvas.drawPath(borderPath, borderPaint);


        //删除和缩放icon
        scaleIcon.setBounds(
                scaleHandle.x - iconWidth / 2,
                scaleHandle.y - iconHeight / 2,
                scaleHandle.x + iconWidth / 2,
                scaleHandle.y + iconHeight / 2
        );
        scaleIcon.draw(canvas);

        deleteIcon.setBounds(
                deleteHandle.x - iconWidth / 2,
                deleteHandle.y - iconHeight / 2,
                deleteHandle.x + iconWidth / 2,
                deleteHandle.y + iconHeight / 2
        );
        deleteIcon.draw(canvas);


        //文字绘制
        canvas.save();

        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float lineHeight = metrics.bottom - metrics.top;
        // Example: a view height of 100 and one line of height 40 give leftTopY 30, which centers
        // the text block vertically.
        int leftTopY = (int) (getHeight() - (lineNum * lineHeight)) / 2;
        canvas.translate(scaleIcon.getIntrinsicWidth() / 2, leftTopY);
        if (shadow) {
            textPaint.setColor(Color.BLACK);
            canvas.translate(2f, 2f);
            shadowLayout.draw(canvas);
            canvas.translate(-2f, -2f);
        }
        // The shared paint was left black by the shadow, so its color must be restored before the
        // main text is drawn.
        textPaint.setColor(fontColor);
        canvas.translate(0, 0f);
        textLayout.draw(canvas);

        canvas.restore();

        // Laying out again on every draw keeps the bounds matched to centerPoint and the current
        // border size.
        updateLayout();

    }

    private void updateLayout(){
        // Example: baseWidth 600 at scale 1 with padding 1 gives boundWidth 602. With 40 px icons
        // the width is 642, and a center x of 500 gives left 500 - 321 = 179.
        int width = boundWidth + iconWidth;
        int height = boundHeight + iconHeight;
        int newLeft = (int) (centerPoint.x - (width / 2));
        int newTop = (int) (centerPoint.y - (height / 2));

        if (offsetX != newLeft || offsetY != newTop) {
            offsetX = newLeft;
            offsetY = newTop;

        }
        layout(newLeft, newTop, newLeft + width, newTop + height);


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(viewChangeListener != null){
            viewChangeListener.onViewChange();
        }
        if (fontSize == 0){
            fontSize = getTextSize();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressTime = System.currentTimeMillis();

                pressX = event.getX();
                pressY = event.getY();

                // Local coordinates plus the view's offset give parent coordinates, so the delta
                // between events is not disturbed by the view moving under the finger.
                lastTouch.set(event.getX() + offsetX, event.getY() + offsetY);
                // hitTest may call the delete listener right here, on the down event.
                touchMode = hitTest(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                //点击选中事件
                long currentTimeMillis = System.currentTimeMillis();

                float upX = event.getX();
                float upY = event.getY();

                // A tap counts as a click only if it lasted under 300 ms, moved less than 10 px on
                // each axis, began in move mode, and its raw screen point is not exactly a handle
                // point.
                if (currentTimeMillis - pressTime < 300
                        && Math.abs(upX - pressX) < 10
                        && Math.abs(upY - pressY) < 10
                        && dragClickListener != null
                        && touchMode == 1
                        && !getCorner(deleteHandleIndex).equals((int) event.getRawX(), (int) event.getRawY())
                        && !getCorner(scaleHandleIndex).equals((int) event.getRawX(), (int) event.getRawY())) {

                    dragClickListener.onClick();
                }

                touchMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                currentTouch.set(event.getX() + offsetX, event.getY() + offsetY);
                if (touchMode == 2) {
                    int halfWidth = baseWidth / 2;
                    int halfHeight = baseHeight / 2;
                    //对角线
                    float w = (float) Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight);
                    float currentD = distance(centerPoint, currentTouch);
                    float scale = currentD / w;
                    if (scale <= 0.3f) {
                        scale = 0.3f;
                    } else if (scale >= 4.0f) {
                        scale = 4.0f;
                    }
                    // Keeping the previous scale lets the font change by the ratio; for example,
                    // going from 1.0 to 2.0 turns a size of 32 into 64.
                    viewLastScale = viewScale;
                    viewScale = scale;
                    updateScale();
                } else if (touchMode == 1) {
                    //move
                    centerPoint.x += (currentTouch.x - lastTouch.x);
                    centerPoint.y += (currentTouch.y - lastTouch.y);
                    System.out.println(this + "move = " + centerPoint);
                    updateLayout();

                }
                // This runs for every move in every mode, so lastTouch is always current.
                lastTouch.set(currentTouch);
                break;
        }

        return true;
    }

    private void updateScale(){
        int width = (int) (baseWidth * viewScale);
        int height = (int) (baseHeight * viewScale);


        // The border spans the scaled size plus padding on each side, starting at -padding, before
        // setCorners shifts it by half an icon.
        setCorners(
                -padding,
                -padding,
                width + padding,
                height + padding);

        matrix.setScale(viewScale, viewScale);
        matrix.postTranslate(iconWidth / 2, iconHeight / 2);

        // The ratio is taken against viewLastScale, so calling updateScale again without changing
        // viewLastScale applies the same ratio again.
        scaleFont(viewScale / viewLastScale);

        updateLayout();
    }

    private void setCorners(int x1, int y1, int x2, int y2) {
        Point pLT = new Point(x1, y1);
        Point pRT = new Point(x2, y1);
        Point pBR = new Point(x2, y2);
        Point pLB = new Point(x1, y2);

        topLeft = pLT;
        topRight = pRT;
        bottomRight = pBR;
        bottomLeft = pLB;

        // For these axis-aligned corners this equals x2 - x1, measured before the icon shift.
        boundWidth =

                maxOf(topLeft.x, topRight.x, bottomRight.x, bottomLeft.x)
                        - minOf(topLeft.x, topRight.x, bottomRight.x, bottomLeft.x);
        boundHeight =
                maxOf(topLeft.y, topRight.y, bottomRight.y, bottomLeft.y)
                        - minOf(topLeft.y, topRight.y, bottomRight.y, bottomLeft.y);

        //don't forget add all the fixed value to real corner
        int halfIconWidth  = iconWidth/2;
        int halfIconHeight = iconHeight/2;
        topLeft.x     += halfIconWidth;
        topRight.x    += halfIconWidth;
        bottomRight.x += halfIconWidth;
        bottomLeft.x  += halfIconWidth;

        topLeft.y     += halfIconHeight;
        topRight.y    += halfIconHeight;
        bottomRight.y += halfIconHeight;
        bottomLeft.y  += halfIconHeight;

        // The handles are the same Point objects as the corners.
        scaleHandle = getCorner(scaleHandleIndex);
        deleteHandle = getCorner(deleteHandleIndex);
    }

    /**
     * 0 is top-left, 1 top-right, 2 bottom-right, 3 bottom-left; any other index returns top-left.
     */
    private Point getCorner(int index) {
        switch (index) {
            case 0:
                return topLeft;
            case 1:
                return topRight;
            case 2:
                return bottomRight;
            case 3:
                return bottomLeft;
            default:
                return topLeft;
        }
    }

    public int maxOf(Integer... n) {
        List<Integer> list = Arrays.asList(n);
        // Sorting the list also sorts the argument array in place. Called with no arguments, get
        // throws IndexOutOfBoundsException.
        Collections.sort(list);
        return list.get(list.size() - 1);
    }


    public int minOf(Integer... n) {
        List<Integer> list = Arrays.asList(n);
        Collections.sort(list);
        return list.get(0);
    }

    /**
     * The touch point and the handles are both in view coordinates. The hit radius is half of the
     * smaller icon side. Scale is checked first, so it wins where the two overlap. Any other touch
     * returns move mode.
     */
    private int hitTest(float x, float y) {
        PointF touchPoint = new PointF(x, y);
        PointF scalePoint = new PointF(scaleHandle);
        PointF deletePoint = new PointF(deleteHandle);
        float scaleDistance = distance(touchPoint, scalePoint);
        float deleteDistance = distance(touchPoint, deletePoint);
        if (scaleDistance < Math.min(iconWidth / 2, iconHeight / 2)) {
            return 2;
        }
        if (deleteDistance < Math.min(iconWidth / 2, iconHeight / 2)) {
            if(deleteListener != null){
                deleteListener.onDelete();
            }
            return 3;
        }
        return 1;
    }

    private float distance(PointF p1, PointF p2) {
        float xs = p2.x - p1.x;
        float ys = p2.y - p1.y;
        return (float) Math.sqrt(xs * xs + ys * ys);
    }

    private void scaleFont(float fontDelta) {
        // The change is multiplicative, so repeated calls compound.
        fontSize *= fontDelta;
        textPaint.setTextSize(fontSize);
    }

    public void setCenterPoint(PointF centerPoint) {
        // The given PointF is kept as is, so later moves also change the caller's object.
        this.centerPoint = centerPoint;

        updateLayout();
    }

    public PointF getCenterPoint() {
        return centerPoint;
    }

    public void setViewScale(float scale){
        if (viewScale != scale){
            viewScale = scale;

            // updateScale scales the font by the new viewScale over the unchanged viewLastScale.
            updateScale();
            invalidate();
        }
    }

    public float getViewScale() {
        return viewScale;
    }

    public void setViewLastScale(float scale){
        if (viewLastScale != scale){
            viewLastScale = scale;

            updateScale();
        }
    }

    public void setViewChangeListener(ViewChangeListener viewChangeListener) {
        this.viewChangeListener = viewChangeListener;

    }

    public interface ViewChangeListener{
        void onViewChange();
    }

    /**
     * 设置 文本框行数
     */
    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
        // Only baseHeight changes here; the border and bounds pick it up at the next updateScale.
        baseHeight = 64 * lineNum;

        invalidate();
    }

    public float getFontSize() {
        if (fontSize == 0){
            fontSize = getTextSize();
        }

        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;

        // The paint changes without a redraw; the new size shows at the next draw.
        textPaint.setTextSize(fontSize);
    }

    public void setFontColor(int color) {
        this.fontColor = color;
        textPaint.setColor(color);

        invalidate();
    }

    public void setItalic(boolean isItalic){
        if (isItalic){
            // A negative skew slants the glyphs to the right.
            textPaint.setTextSkewX(-0.5f);
        }else {
            textPaint.setTextSkewX(0f);
        }

        invalidate();

    }

    public void setBold(boolean isBold){
        textPaint.setFakeBoldText(isBold);

        invalidate();
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;

        invalidate();
    }

    public void setFont(Font font){
        // The default typeface is used when the font, its path or the loaded typeface is missing.
        if (font != null && font.getPath() != null){
            Typeface typeface = RenderAdapter.INS.getFont(font.getPath());
            if (typeface != null){
                textPaint.setTypeface(typeface);
            }else {
                textPaint.setTypeface(Typeface.DEFAULT);
            }
        }else {
            textPaint.setTypeface(Typeface.DEFAULT);
        }

        invalidate();
    }

    public void setDragViewOnClickListener(DragClickListener dragClickListener) {
        this.dragClickListener = dragClickListener;

    }

}
