/*
 * Stand-in for TwoWayView (com.jess.ui, never published to Maven Central): a list that lays its items
 * out in one horizontal row and scrolls them by drag. Only the items in view are children, the first
 * child being the first visible item; a tap on an item is an item click, and scroll state and the
 * visible range go to the OnScrollListener.
 */
package com.jess.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class TwoWayAbsListView extends TwoWayAdapterView<ListAdapter> {
    private ListAdapter adapter;
    private OnScrollListener onScrollListener;
    private final List<View> itemViews = new ArrayList<>();
    private boolean itemsDirty;
    private int scrollOffset;
    private int contentWidth;
    private int firstPosition;
    private float lastX;
    private float downX;
    private boolean dragging;
    private final int touchSlop;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildItems();
        }

        @Override
        public void onInvalidated() {
            rebuildItems();
        }
    };

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(TwoWayAbsListView view, int scrollState);

        void onScroll(TwoWayAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public TwoWayAbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scrollOffset = 0;
        rebuildItems();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    /**
     * Items are asked of the adapter again at the next layout, when this view's size is known.
     */
    private void rebuildItems() {
        itemsDirty = true;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int tallest = 0;
            if (adapter != null && adapter.getCount() > 0) {
                View probe = adapter.getView(0, null, this);
                probe.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                tallest = probe.getMeasuredHeight();
            }
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(tallest, height) : tallest;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (itemsDirty || changed) {
            itemsDirty = false;
            itemViews.clear();
            contentWidth = 0;
            int count = adapter == null ? 0 : adapter.getCount();
            int childHeightSpec = MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY);
            for (int i = 0; i < count; i++) {
                View item = adapter.getView(i, null, this);
                ViewGroup.LayoutParams lp = item.getLayoutParams();
                int childWidthSpec = lp != null && lp.width > 0
                        ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                item.measure(childWidthSpec, childHeightSpec);
                contentWidth += item.getMeasuredWidth();
                itemViews.add(item);
            }
            scrollOffset = Math.max(0, Math.min(scrollOffset, contentWidth - (r - l)));
        }
        layoutItems();
    }

    private void layoutItems() {
        removeAllViewsInLayout();
        int width = getWidth();
        int x = -scrollOffset;
        int first = -1;
        int visible = 0;
        for (int i = 0; i < itemViews.size(); i++) {
            View item = itemViews.get(i);
            int w = item.getMeasuredWidth();
            if (x + w > 0 && x < width) {
                addViewInLayout(item, -1, item.getLayoutParams() == null ? generateDefaultLayoutParams() : item.getLayoutParams(), true);
                item.layout(x, 0, x + w, item.getMeasuredHeight());
                if (first < 0) {
                    first = i;
                }
                visible++;
            }
            x += w;
        }
        firstPosition = Math.max(first, 0);
        if (onScrollListener != null) {
            onScrollListener.onScroll(this, firstPosition, visible, itemViews.size());
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    private void scrollItemsBy(int dx) {
        int max = Math.max(0, contentWidth - getWidth());
        int next = Math.max(0, Math.min(max, scrollOffset + dx));
        if (next != scrollOffset) {
            scrollOffset = next;
            layoutItems();
            invalidate();
        }
    }

    private void reportScrollState(int state) {
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(this, state);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = lastX = event.getX();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    reportScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                }
                if (dragging) {
                    scrollItemsBy((int) (lastX - event.getX()));
                }
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                } else {
                    clickAt(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                }
                return true;
            default:
                return true;
        }
    }

    private void clickAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                int position = firstPosition + i;
                performItemClick(child, position, adapter.getItemId(position));
                return;
            }
        }
    }
}
