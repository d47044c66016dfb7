/*
 * A GridView whose items can be dragged to new positions, driven by a GestureDetector. A long
 * press, or a plain down when alwaysDrag is set, begins a drag. The begin step switches to DRAG
 * mode, snapshots the pressed cell into a bitmap and floats it in an ImageView added to the grid's
 * parent. Scroll and move events shift that image by the finger's movement and report a swap each
 * time the finger enters a new position. Lift or cancel hides the image, reports the drop and
 * returns to COMMON mode. DragListener.canDrag returning true marks a position as locked.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import cn.galvivo.R;

public class DragGridViewByGesture extends GridView {

    // 手势监听类
    private GestureDetector.OnGestureListener gestureListener;
    // 手势处理
    private GestureDetector gestureDetector;
    /**
     * Finger coordinates from the previous drag event, used to work out each move's delta.
     */
    float lastX;
    float lastY;
    float startX;

    private View dragItem;
    private ImageView dragImage;

    /**
     * Position of the item being dragged, or -1 when no drag is active.
     */
    public int dragPosition = -1;
    private Bitmap dragBitmap;
    float startY;
    /**
     * Slot the dragged item now occupies after swaps; a swap is reported from here.
     */
    private int lastPosition;
    /**
     * Position under the finger when the drag began.
     */
    private int downPosition;
    /**
     * Position under the finger on the latest move; -1 when between cells.
     */
    private int currentPosition;
    // 是否不需要长按强制直接拖动
    private boolean alwaysDrag = false;
    // 当前模式
    private Mode touchMode = Mode.COMMON;
    // 拖动接口
    public DragListener dragListener;

    public enum Mode {
        COMMON, DRAG
    }

    public DragGridViewByGesture(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureListener = new GestureListener();
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    public void setTouchMode(Mode mode) {
        touchMode = mode;
    }

    public Mode getTouchMode() {
        return touchMode;
    }

    /**
     * Turns the raw gestures into drag start, drag move and click callbacks.
     */
    class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            if (alwaysDrag) {
                onDragBegin(e.getX(), e.getY());
            }
            // Returning true makes onTouchEvent consume every ACTION_DOWN, so GridView's own
            // handler never receives a down event.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // pointToPosition gives -1 when the tap lands on no item.
            int pos = getPositionAt(e.getX(), e.getY());
            if (pos < 0) {
                return false;
            }
            if (dragListener != null) {
                return dragListener.onItemClick(pos);
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Only moves the floating image while a drag is active; e2 is the latest event.
            if (touchMode == Mode.DRAG) {
                onDragMove(e2.getX(), e2.getY());
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Skipped when alwaysDrag is set, since the drag already began on the down event.
            if (!alwaysDrag) {
                onDragBegin(e.getX(), e.getY());
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return false;
        }

    }

    private void notifyItemSwap(int fromPosition, int toPosition) {
        dragListener.onItemSwap(fromPosition, toPosition);
    }

    /**
     * The ImageView is only hidden and its animation cleared, so it is reused on the next drag.
     */
    private void hideDragView(View oldView) {
        if (dragImage != null) {
            dragImage.setAnimation(null);
            dragImage.setVisibility(View.INVISIBLE);
        }
        if (dragBitmap != null) {
            dragBitmap.isRecycled();
        }
    }

    private void showDragView(int pos, View item) {
        float itemWidth = 1f * item.getWidth();
        float itemHeight = 1f * item.getHeight();
        // 构造一个dragBitmap
        dragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(),
                Bitmap.Config.ARGB_8888);
        // Drawing the cell into the bitmap takes a snapshot of how it looks now.
        Canvas canvas = new Canvas(dragBitmap);

        // Adds anti-aliasing and bitmap filtering to everything drawn on this canvas.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        item.draw(canvas);
        // dragImage
        if (dragImage == null) {
            // Created once, on the first drag, and added to the grid's parent so it can float over
            // the grid.
            dragImage = new ImageView(getContext());
            dragImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            dragImage.setAlpha(1f);
            ViewGroup parent = (ViewGroup) getParent();
            parent.addView(dragImage);
        }

        dragImage.setImageBitmap(dragBitmap);

        // The cast requires the parent to be a FrameLayout, since its layout params must be
        // FrameLayout.LayoutParams.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dragImage
                .getLayoutParams();
        // Centre minus half the size gives back the cell's own left and top; with grid left 20 and
        // item left 100, leftMargin is 120.
        float coordinateX = item.getLeft() + 1f * item.getWidth() / 2;
        float coordinateY = item.getTop() + 1f * item.getHeight() / 2;

        params.leftMargin = this.getLeft()
                + (int) (coordinateX - itemWidth / 2);
        params.topMargin = this.getTop() + (int) (coordinateY - itemHeight / 2);
        params.width = (int) (itemWidth);
        params.height = (int) (itemHeight);
        dragImage.setLayoutParams(params);
        dragImage.setVisibility(View.VISIBLE);

        // The shake animation plays on the floating copy, not on the cell.
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        dragImage.startAnimation(shake);
    }

    private void moveDragView(float x, float y) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dragImage
                .getLayoutParams();
        // The compound assignment truncates back to int, so + 0.5 rounds: margin 120 plus 3.7
        // gives 124, and minus 3.7 gives (int)116.8 = 116.
        layoutParams.leftMargin += x + 0.5;
        layoutParams.topMargin += y + 0.5;
        dragImage.setLayoutParams(layoutParams);
        // Checked after each move, so edge scrolling can fire repeatedly while the image stays
        // past an edge.
        checkEdge(layoutParams);
    }

    private void checkEdge(FrameLayout.LayoutParams layoutParams) {
        // Reports true when the image's bottom passes the parent's height and false when its top
        // goes above 0; nothing is reported while it lies fully inside.
        if (layoutParams.topMargin + layoutParams.height > ((ViewGroup) dragImage
                .getParent()).getHeight()) {
            dragListener.onEdgeScroll(true);
        } else if (layoutParams.topMargin < 0) {
            dragListener.onEdgeScroll(false);
        }
    }

    public void setAlwaysDrag(boolean alwaysDrag) {
        this.alwaysDrag = alwaysDrag;
    }

    /**
     * 获取指定x,y位置的gridview中的position
     * @param x
     * @param y
     * @return
     */
    private int getPositionAt(float x, float y) {
        // The float coordinates are truncated to whole pixels.
        return super.pointToPosition((int) x, (int) y);
    }

    private View getItemView(int pos) {
        // getChildAt indexes only visible children, so the first visible position is subtracted;
        // an off-screen position yields null.
        return getChildAt(pos - getFirstVisiblePosition());
    }

    public void setDragAdapter(DragListener adapter) {
        this.dragListener = adapter;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector goes first; when it reports an event as handled, no drag or GridView
        // handling runs for it.
        if (gestureDetector.onTouchEvent(ev)) {
            return true;
        }
        if (touchMode == Mode.DRAG) {
            // Lift or cancel ends the drag, whichever happens.
            if (ev.getAction() == MotionEvent.ACTION_UP
                    || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                return onDragEnd(ev.getX(), ev.getY());
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                return onDragMove(ev.getX(), ev.getY());
            }
        }
        if (touchMode == Mode.COMMON) {
            return super.onTouchEvent(ev);
        }
        // In DRAG mode, other actions the detector did not handle are swallowed.
        return false;
    }

    private boolean onDragMove(float x, float y) {
        // A drag whose start position is locked ignores all moves.
        if (dragListener.canDrag(downPosition)) {
            return false;
        }

        currentPosition = getPositionAt(x, y);

        // The image follows the finger by the delta from the last event, even over locked
        // positions.
        moveDragView(x - lastX, y - lastY);

        // Over a locked position, or between cells if canDrag(-1) is true, no swap is reported and
        // lastPosition stays put, so the item keeps its slot.
        if (dragListener.canDrag(currentPosition)) {
            lastX = x;
            lastY = y;
            return true;
        }

        // A swap is reported only on entering a new position; dragging from 2 over 3 then 4 gives
        // swap(2, 3) then swap(3, 4).
        if (currentPosition != lastPosition) {
            notifyItemSwap(lastPosition, currentPosition);
        }

        lastX = x;
        lastY = y;
        lastPosition = currentPosition;
        return true;
    }

    private boolean onDragEnd(float x, float y) {
        // The cell at the item's final slot is reported as the drop target.
        View oldView = getItemView(lastPosition);
        hideDragView(oldView);
        dragPosition = -1;
        dragListener.onDragDrop(oldView, lastPosition);
        // Back in COMMON mode, later touches reach GridView's own handling.
        touchMode = Mode.COMMON;
        return true;
    }

    private boolean onDragBegin(float x, float y) {
        startX = x;
        startY = y;
        downPosition = getPositionAt(startX, startY);
        // Pressing a locked position starts no drag, and the mode stays COMMON.
        if (dragListener.canDrag(downPosition)) {
            return false;
        }
        touchMode = Mode.DRAG;
        dragItem = getItemView(downPosition);
        // The floating copy is built from the pressed cell before any move arrives.
        showDragView(downPosition, dragItem);
        dragPosition = downPosition;
        // onDragDrop is also called here, at the start, with the picked cell and its position, so
        // listeners receive it at both start and end.
        dragListener.onDragDrop(dragItem,downPosition);
        if (dragListener != null) {
            dragListener.onDragStart();
        }
        // Seeds the move deltas and the swap source with the press point and its position.
        lastX = x;
        lastY = y;
        lastPosition = downPosition;
        return true;
    }

    /**
     * Host callbacks for the drag lifecycle; canDrag returning true marks a position as not
     * draggable.
     */
    public interface DragListener {

        void onDragStart();

        /**
         * 长按拖动位置改变时回调
         *
         * @param fromPosition
         * @param toPosition
         */
        void onItemSwap(int fromPosition, int toPosition);

        /**
         * 长按拖动手指释放时回调
         *
         * @param itemView
         * @param position
         */
        void onDragDrop(View itemView, int position);

        /**
         * 长按拖动到边界
         *
         * @param top
         */
        void onEdgeScroll(boolean top);

        /**
         * 返回true时该位置不可拖动
         *
         * @param position
         * @return
         */
        boolean canDrag(int position);

        /**
         * 单击
         *
         * @param position
         * @return
         */
        boolean onItemClick(int position);

    }
}
