/*
 * Stand-in for XRefreshView (com.andview.refreshview, JCenter only): a vertical container around one
 * content view with a pull-down header and a load-more footer. A pull down past the header's height
 * (or startRefresh) starts a refresh; a pull up at the end of the content, or a RecyclerView scrolled
 * to within the pre-load count of its last item, starts a load-more. The listener is told, the header
 * and footer are driven through their states, and stopRefresh/stopLoadMore/setLoadComplete end them.
 */
package com.andview.refreshview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.andview.refreshview.callback.IFooterCallBack;
import com.andview.refreshview.callback.IHeaderCallBack;
import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.andview.refreshview.utils.Utils;

public class XRefreshView extends LinearLayout {
    /** Pulled distance counts half, as a finger drags against resistance. */
    private static final float DAMPING = 2f;

    private View headerView;
    private View footerView;
    private XRefreshViewListener listener;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable;
    private boolean autoLoadMore = true;
    private boolean silenceLoadMore;
    private boolean moveForHorizontal;
    private int preLoadCount;
    private boolean refreshing;
    private boolean loadingMore;
    private boolean loadComplete;
    private long lastRefreshTime = -1;
    private final int touchSlop;
    private float downX;
    private float downY;
    private int dragDirection;
    private RecyclerView watchedRecyclerView;

    public XRefreshView(Context context) {
        this(context, null);
    }

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public interface XRefreshViewListener {
        @Deprecated
        void onRefresh();

        void onRefresh(boolean isPullDown);

        void onLoadMore(boolean isSilence);

        void onRelease(float direction);

        void onHeaderMove(double headerMovePercent, int offsetY);
    }

    public static class SimpleXRefreshListener implements XRefreshViewListener {
        @Override
        public void onRefresh() {
        }

        @Override
        public void onRefresh(boolean isPullDown) {
        }

        @Override
        public void onLoadMore(boolean isSilence) {
        }

        @Override
        public void onRelease(float direction) {
        }

        @Override
        public void onHeaderMove(double headerMovePercent, int offsetY) {
        }
    }

    public void setXRefreshViewListener(XRefreshViewListener listener) {
        this.listener = listener;
    }

    public void setCustomHeaderView(View header) {
        if (!(header instanceof IHeaderCallBack)) {
            return;
        }
        if (headerView != null) {
            removeView(headerView);
        }
        Utils.removeViewFromParent(header);
        headerView = header;
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ((IHeaderCallBack) header).hide();
    }

    public void setCustomFooterView(View footer) {
        if (!(footer instanceof IFooterCallBack)) {
            return;
        }
        if (footerView != null) {
            removeView(footerView);
        }
        Utils.removeViewFromParent(footer);
        footerView = footer;
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ((IFooterCallBack) footer).show(pullLoadEnable);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        IFooterCallBack footer = footer();
        if (footer != null) {
            footer.show(enable);
        }
    }

    public void setAutoLoadMore(boolean autoLoadMore) {
        this.autoLoadMore = autoLoadMore;
    }

    public void setSilenceLoadMore(boolean silenceLoadMore) {
        this.silenceLoadMore = silenceLoadMore;
    }

    public void setPreLoadCount(int preLoadCount) {
        this.preLoadCount = Math.max(0, preLoadCount);
    }

    public void setMoveForHorizontal(boolean moveForHorizontal) {
        this.moveForHorizontal = moveForHorizontal;
    }

    /**
     * The content never moves with the pull here (only the header shows), so it is always pinned.
     */
    public void setPinnedContent(boolean pinnedContent) {
    }

    public void startRefresh() {
        if (!pullRefreshEnable || refreshing) {
            return;
        }
        refreshing = true;
        loadComplete = false;
        IHeaderCallBack header = header();
        if (header != null) {
            header.show();
            header.onStateRefreshing();
        }
        if (listener != null) {
            listener.onRefresh();
            listener.onRefresh(true);
        }
    }

    public void stopRefresh() {
        stopRefresh(true);
    }

    public void stopRefresh(boolean success) {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        lastRefreshTime = System.currentTimeMillis();
        IHeaderCallBack header = header();
        if (header != null) {
            header.onStateFinish(success);
            header.setRefreshTime(lastRefreshTime);
            header.hide();
        }
    }

    public void stopLoadMore() {
        stopLoadMore(true);
    }

    public void stopLoadMore(boolean hideFooter) {
        if (!loadingMore) {
            return;
        }
        loadingMore = false;
        IFooterCallBack footer = footer();
        if (footer != null) {
            footer.onStateFinish(hideFooter);
        }
    }

    /**
     * Marks that nothing more is to be loaded (true) until the next refresh, or lets loading go on (false).
     */
    public void setLoadComplete(boolean hasComplete) {
        loadComplete = hasComplete;
        loadingMore = false;
        IFooterCallBack footer = footer();
        if (footer != null) {
            if (hasComplete) {
                footer.onStateComplete();
            } else {
                footer.onStateReady();
            }
        }
    }

    private void startLoadMore() {
        if (!pullLoadEnable || loadingMore || loadComplete || refreshing) {
            return;
        }
        loadingMore = true;
        IFooterCallBack footer = footer();
        if (footer != null) {
            footer.show(true);
            footer.onStateRefreshing();
        }
        if (listener != null) {
            listener.onLoadMore(silenceLoadMore);
        }
    }

    private IHeaderCallBack header() {
        return (IHeaderCallBack) headerView;
    }

    /**
     * A RecyclerView content's adapter footer when it has one, else the footer given to this view.
     */
    private IFooterCallBack footer() {
        View content = getContentView();
        if (content instanceof RecyclerView && ((RecyclerView) content).getAdapter() instanceof BaseRecyclerAdapter) {
            View loadMore = ((BaseRecyclerAdapter) ((RecyclerView) content).getAdapter()).getCustomLoadMoreView();
            if (loadMore != null) {
                return (IFooterCallBack) loadMore;
            }
        }
        return (IFooterCallBack) footerView;
    }

    private View getContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView && child != footerView) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View content = getContentView();
        if (content instanceof RecyclerView && content != watchedRecyclerView) {
            watchedRecyclerView = (RecyclerView) content;
            watchedRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (autoLoadMore && (dy > 0 || dx > 0) && nearEnd(recyclerView)) {
                        startLoadMore();
                    }
                }
            });
        }
    }

    private boolean nearEnd(RecyclerView recyclerView) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (!(manager instanceof LinearLayoutManager) || adapter == null) {
            return false;
        }
        int last = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        return last >= adapter.getItemCount() - 1 - preLoadCount;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (moveForHorizontal && Math.abs(dx) > Math.abs(dy)) {
                    return false;
                }
                View content = getContentView();
                if (dy > touchSlop && pullRefreshEnable && !refreshing && headerView != null
                        && (content == null || !content.canScrollVertically(-1))) {
                    dragDirection = 1;
                    return true;
                }
                if (dy < -touchSlop && pullLoadEnable && !loadingMore && !loadComplete
                        && (content == null || !content.canScrollVertically(1))) {
                    dragDirection = -1;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragDirection == 0) {
            return super.onTouchEvent(event);
        }
        int offset = (int) ((event.getY() - downY) / DAMPING);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragDirection > 0) {
                    IHeaderCallBack header = header();
                    int height = Math.max(1, header.getHeaderHeight());
                    header.show();
                    if (offset >= height) {
                        header.onStateReady();
                    } else {
                        header.onStateNormal();
                    }
                    header.onHeaderMove(offset / (double) height, offset, offset);
                    if (listener != null) {
                        listener.onHeaderMove(offset / (double) height, offset);
                    }
                } else if (footer() != null && -offset >= footer().getFooterHeight()) {
                    footer().onReleaseToLoadMore();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onRelease(offset);
                }
                if (dragDirection > 0) {
                    if (offset >= Math.max(1, header().getHeaderHeight())) {
                        startRefresh();
                    } else {
                        header().hide();
                    }
                } else if (footer() == null || -offset >= footer().getFooterHeight()) {
                    startLoadMore();
                }
                dragDirection = 0;
                return true;
            default:
                return true;
        }
    }
}
