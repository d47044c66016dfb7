/*
 * A ListView whose rows can be reordered by dragging a handle view, found inside each row by the
 * id set with setDragerId. On a touch down over that handle, the row is copied into a bitmap shown
 * in a separate floating window. Moves carry that window with the finger, track the row under it
 * and scroll when the finger nears the list's top or bottom third. On release the window is
 * removed and the DragListener gets the start and drop positions. The list never changes the
 * adapter's data itself.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

public class DragListView extends ListView {

    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private ImageView dragView;
    private int dragerId;
    private int dragFrom;
    private int dragPosition;
    /**
     * This is the distance from the grabbed row's top to the finger, so the floating image keeps
     * the spot where it was grabbed.
     */
    private int touchOffsetY;
    /**
     * This is screen y minus list y at the down event, which converts list coordinates to the
     * window's screen coordinates.
     */
    private int rawOffsetY;

    private int upperBound, lowerBound;
    private int touchSlop;

    private DragListener onDragListener;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public int getDragerId() {
        return dragerId;
    }

    public void setDragerId(int dragerId) {
        this.dragerId = dragerId;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int x = (int)ev.getX();
                int y = (int)ev.getY();
                dragFrom = dragPosition = pointToPosition(x,y);
                if(dragPosition == INVALID_POSITION){
                    return super.onInterceptTouchEvent(ev);
                }
                // dragPosition is an adapter index, and subtracting the first visible position
                // gives the index among the on-screen children.
                ViewGroup item = (ViewGroup)getChildAt(dragPosition-getFirstVisiblePosition());
                touchOffsetY = y - item.getTop();
                rawOffsetY = (int)(ev.getRawY() - y);
                View dragger = item.findViewById(getDragerId());

                // The handle area starts 20 px left of the handle view's left edge. A touch
                // outside it, or over a hidden handle, leaves the list behaving as a plain
                // ListView.
                if(dragger!=null && (x > dragger.getLeft()-20)) {
                    if(dragger.getVisibility() == VISIBLE) {
                        if(onDragListener!=null){
                            int position = pointToPosition(0, y);
                            onDragListener.onDragStart(position);
                        }
                        // Example: a list height of 900, touch y 500 and touch slop 16 give
                        // upperBound min(484, 300) = 300 and lowerBound max(516, 600) = 600. A
                        // touch that starts inside a zone sets the bound a slop past the finger,
                        // so scrolling waits until the finger moves.
                        upperBound = Math.min(y-touchSlop, getHeight()/3);
                        lowerBound = Math.max(y + touchSlop, getHeight() * 2 / 3);
                        item.setDrawingCacheEnabled(true);
                        Bitmap bm = Bitmap.createBitmap(item.getDrawingCache());
                        item.setDrawingCacheEnabled(false);
                        startDrag(bm, y);
                    }
                }
                return false;
            default:break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The list consumes events only while a floating image exists; otherwise normal ListView
        // handling applies.
        if(dragView!=null && dragPosition!=INVALID_POSITION) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                    int upY = (int) ev.getY();
                    stopDrag();
                    // The image is removed before the listener hears of the move. Cancel removes
                    // it without calling drop, so no move is reported.
                    drop(upY);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    stopDrag();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int moveY = (int) ev.getY();
                    updateDrag(moveY);
                    break;
                default:break;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public void startDrag(Bitmap bm, int y){
        stopDrag();
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.TOP;
        layoutParams.x = 0;
        // Example: a row top of 200 and a touch at 230 give touchOffsetY 30. With the list 100 px
        // down the screen, rawOffsetY is 100, so the image top lands at screen y 300, over the
        // row.
        layoutParams.y = y - touchOffsetY + rawOffsetY;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // FLAG_NOT_TOUCHABLE lets touches pass through the image to the list below.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = 0;
        ImageView drawer = new ImageView(getContext());
        drawer.setImageBitmap(bm);

        this.windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(drawer, layoutParams);
        dragView = drawer;
    }

    public void stopDrag(){
        if(dragView!=null){
            windowManager.removeView(dragView);
            dragView = null;
        }
    }

    public void updateDrag(int y){
        // Clamping to touchOffsetY stops the image's top from rising above the list's top.
        int touchY = y < touchOffsetY ? touchOffsetY : y;
        if(dragView!=null) {
            layoutParams.alpha = 0.8f;
            layoutParams.y = touchY - touchOffsetY + rawOffsetY;
            windowManager.updateViewLayout(dragView, layoutParams);
        }
        // x is fixed at 0 so that only height picks the row. A y that hits no row keeps the last
        // valid position.
        int touchedPosition = pointToPosition(0, touchY);
        if(touchedPosition != INVALID_POSITION)
            dragPosition = touchedPosition;

        int offset = 0;
        if(touchY < upperBound) {
            // Placing the row 8 px below its current top scrolls 8 px toward earlier rows on each
            // move event; -8 scrolls toward later ones.
            offset = 8;
        } else if(touchY > lowerBound) {
            offset = -8;
        }

        if(offset!=0) {
            int child = dragPosition-getFirstVisiblePosition();
            int top = getChildAt(child).getTop();
            setSelectionFromTop(dragPosition, top+offset);
        }
    }

    public void drop(int y){
        int touchedPosition = pointToPosition(0,y);
        if(touchedPosition != INVALID_POSITION)
            dragPosition = touchedPosition;
        // A drop above the first visible row or below the last one snaps to the first or last
        // adapter position.
        if(y < getChildAt(0).getTop()){
            dragPosition = 0;
        } else if(y > getChildAt(getChildCount()-1).getBottom()){
            dragPosition = getAdapter().getCount()-1;
        }

        // from and to are adapter positions and may be equal.
        if(dragPosition>=0 && dragPosition< getAdapter().getCount() && onDragListener!=null) {
            onDragListener.onDragMove(dragFrom, dragPosition);
        }
    }

    public DragListener getOnDragListener() {
        return onDragListener;
    }

    public void setOnDragListener(DragListener onDragListener) {
        this.onDragListener = onDragListener;
    }

    public interface DragListener{
        void onDragStart(int from);
        void onDragMove(int from, int to);
    }

}
