/*
 * A RelativeLayout that the user drags with one finger inside an area as wide as the screen and
 * 16:9 in height. Each move shifts the view by the finger's offset from the grab point, clamps the
 * new rectangle to that area, applies it with layout(), and records its four corners in a Position
 * that callers read through getLeftPosition.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import cn.galvivo.application.MyApplication;
import cn.galvivo.server.bean.film.Position;

public class DragLayout extends RelativeLayout
{
    /**
     * dragging is stateActive from a down until an up or cancel, and stateIdle otherwise.
     */
    private int action, dragging;
    private final int stateActive = 1, stateIdle = 0;
    /**
     * Stays null until the first move that actually shifts the view.
     */
    private Position leftPosition;
    private int touchX = 0, touchY = 0, lastTouchX = 0, lastTouchY = 0;

    public DragLayout(Context context, AttributeSet attr)
    {
        super(context, attr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        action = event.getAction();
        // These coordinates are local to this view, so they change as the view itself moves.
        touchX = (int) event.getX();
        touchY = (int) event.getY();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                dragging = stateActive;

                lastTouchX = touchX;
                lastTouchY = touchY;
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = stateActive;

                int dx = touchX - lastTouchX;
                int dy = touchY - lastTouchY;

                int top = getTop();
                int left = getLeft();

                // A zero delta skips the relayout, and the Position keeps its last value.
                if (dx != 0 || dy != 0)
                {
                    int right, down;
                    int maxScreenWidth = MyApplication.getScreenRect().width();
                    // keep the view inside a 16:9 area as wide as the screen
                    int maxScreenHeight =(maxScreenWidth*9)/16;
                    left += dx;
                    top += dy;
                    right = left + getWidth();
                    down = top + getHeight();
                    // The Tmp copies hold the clamped rectangle. Each clamp keeps the view's width
                    // and height unchanged.
                    int topTmp = top, rightTmp = right, downTmp = down, leftTmp = left;

                    if (left < 0)
                    {
                        rightTmp = getWidth();
                        leftTmp = 0;
                    }
                    if (top < 0)
                    {
                        downTmp = getHeight();
                        topTmp = 0;
                    }
                    // Example: a screen width of 1920 gives a 1080-high area. A 400-wide view
                    // pushed to left 1700 has right 2100, so it becomes left 1520, right 1920. The
                    // right and bottom clamps run last, so a view larger than the area ends up
                    // aligned to the far edge.
                    if(rightTmp>maxScreenWidth)
                    {
                        leftTmp = maxScreenWidth-getWidth();
                        rightTmp = maxScreenWidth;
                    }
                    if(downTmp>maxScreenHeight)
                    {
                        topTmp = maxScreenHeight-getHeight();
                        downTmp = maxScreenHeight;
                    }

                    // The corners are passed as x,y pairs in the order top-left, top-right,
                    // bottom-left, bottom-right.
                    leftPosition = new Position((float) leftTmp, (float) topTmp, (float) rightTmp, (float) topTmp, (float) leftTmp, (float) downTmp, (float) rightTmp, (float) downTmp);

                    this.layout(leftTmp, topTmp, rightTmp, downTmp);
                    System.out.println(leftTmp + "----------up"+topTmp+"*----------------------right"+rightTmp+"----------------------------------------down"+downTmp);
                }
                // touchX - dx equals the previous lastTouchX, so the reference stays at the grab
                // point. Because the view has moved by dx, the finger's next local coordinate is
                // measured against that same point.
                lastTouchX = touchX - dx;
                lastTouchY = touchY - dy;
                break;
            case MotionEvent.ACTION_UP:
                dragging = stateIdle;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = stateIdle;
            default:
                break;
        }
        return true;
    }

    public Position getLeftPosition()
    {
        return leftPosition;
    }

    public void setLeftPosition(Position leftPosition)
    {
        this.leftPosition = leftPosition;
    }
}
