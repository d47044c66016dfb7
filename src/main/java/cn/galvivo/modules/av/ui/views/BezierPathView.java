/*
 * Draws one red curve from near the bottom left upward, built from two cubic Bezier segments. The
 * curve's height, control points and end point are re-randomised on every onDraw. getPointX steps
 * offsetX on each draw, which shifts where the curve ends horizontally.
 */
package cn.galvivo.modules.av.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DebugLog;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class BezierPathView extends View {

    private Paint paint;
    private Path path;
    private Random random;
    private int randomRange = AppUtil.dp2px(150);
    private int baseWidth = AppUtil.dp2px(50);
    private int offsetX;
    private int bottomMargin = AppUtil.dp2px(40);
    private int minHeight = AppUtil.dp2px(400);
    private int randomSpan = AppUtil.dp2px(350);
    private int segmentDivisor = 6;
    private final AtomicInteger counter = new AtomicInteger(0);

    public BezierPathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public BezierPathView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(context);
    }

    private void initPaint(Context context){
        random = new Random();
        path = new Path();
        paint = new Paint();
        paint.setColor(Color.RED);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int initialX = random.nextInt(randomRange);
        // 起点Y坐标，距底部bottomMargin
        int y = getHeight() - bottomMargin;
        // Curve height in px. For example, at density 1 with counter 0 and a random span of 100, i
        // = 800 + 0 + 100 = 900, so factor = 150. On a 1000 px view that gives y = 960, y2 = 510
        // and y3 = 60.
        int i = minHeight * 2 + counter.intValue() * 15 + random.nextInt(randomSpan);
        int factor = i / segmentDivisor;
        getPointX();
        // 顶点X坐标
        int x = offsetX + initialX;
        // 顶部Y坐标
        int y3 = y - i;
        int y2 = y - i / 2;


        path.reset();
        //从baseWidth底部出发
        path.moveTo(baseWidth, y);
        // An even offset puts the first control point right of baseWidth and the second left, and
        // an odd offset does the reverse, so the lower segment bends into an S between the start
        // and the midpoint.
        int controlOffsetX = random.nextInt(randomRange);
        // 画中控点和顶点

        path.cubicTo(
                baseWidth + (controlOffsetX % 2 == 0 ? controlOffsetX : -controlOffsetX),
                y - factor/1,
                baseWidth + (controlOffsetX % 2 == 0 ? -controlOffsetX : controlOffsetX),
                y2 + factor/1,
                baseWidth,
                y2);
        // The upper segment starts again at the midpoint and climbs to (x, y3), with control
        // points one factor above the midpoint and one factor below the top.
        path.moveTo(baseWidth, y2);
        path.cubicTo(
                baseWidth,
                y2 - factor/ 1,
                x,
                y3 + (factor / 1),
                x,
                y3);
        DebugLog.debug("y = " + y);
        DebugLog.debug("y2 = " + y2);
        DebugLog.debug("y3 = " + y3);
        DebugLog.debug("x2 = " + y);
        DebugLog.debug("factor = " + factor);

        canvas.drawPath(path, paint);
    }

    /**
     * Starting from 0, offsetX alternates 0, -10, 0, -10: 0 falls in the first range and drops to
     * -10, and -10 falls in the second range and rises back to 0. A value outside both ranges is
     * reset to baseWidth, from which it steps down by 10 each draw.
     */
    private void getPointX() {
        if (offsetX <= baseWidth && offsetX >= 0) {
            offsetX -= 10;
        } else if (offsetX >= -baseWidth && offsetX <= 0) {
            offsetX += 10;
        } else {
            offsetX = baseWidth;
        }
    }

}
