/*
 * Stand-in for XRefreshView (com.andview.refreshview, JCenter only): a RecyclerView adapter whose
 * subclasses give only their own items; it adds an optional header row before them and the
 * load-more footer row after them, and hands item positions on without the header.
 */
package com.andview.refreshview.recyclerview;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.andview.refreshview.callback.IFooterCallBack;
import com.andview.refreshview.utils.Utils;

public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = -3;
    private static final int TYPE_FOOTER = -1;

    protected View customLoadMoreView;
    protected View customHeaderView;

    public abstract VH getViewHolder(View view);

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem);

    public abstract void onBindViewHolder(VH holder, int position, boolean isItem);

    public abstract int getAdapterItemCount();

    public int getAdapterItemViewType(int position) {
        return 0;
    }

    /**
     * Adapter position of the first item: 1 while a header row is shown.
     */
    public int getStart() {
        return customHeaderView == null ? 0 : 1;
    }

    /**
     * Shows headerView as the first row; null removes the header row.
     */
    public void setHeaderView(View headerView, RecyclerView recyclerView) {
        Utils.removeViewFromParent(headerView);
        // the header is a row as wide as the list from the start, before the list lays it out
        if (headerView != null && headerView.getLayoutParams() == null) {
            headerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        customHeaderView = headerView;
        notifyDataSetChanged();
    }

    public void setCustomLoadMoreView(View footerView) {
        if (footerView instanceof IFooterCallBack) {
            Utils.removeViewFromParent(footerView);
            customLoadMoreView = footerView;
            notifyDataSetChanged();
        }
    }

    public View getCustomLoadMoreView() {
        return customLoadMoreView;
    }

    private int footerCount() {
        return customLoadMoreView == null ? 0 : 1;
    }

    @Override
    public final int getItemCount() {
        return getStart() + getAdapterItemCount() + footerCount();
    }

    @Override
    public final int getItemViewType(int position) {
        if (position < getStart()) {
            return TYPE_HEADER;
        }
        if (position >= getStart() + getAdapterItemCount()) {
            return TYPE_FOOTER;
        }
        return getAdapterItemViewType(position - getStart());
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            Utils.removeViewFromParent(customHeaderView);
            return getViewHolder(customHeaderView);
        }
        if (viewType == TYPE_FOOTER) {
            Utils.removeViewFromParent(customLoadMoreView);
            return getViewHolder(customLoadMoreView);
        }
        return onCreateViewHolder(parent, viewType, true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type != TYPE_HEADER && type != TYPE_FOOTER) {
            onBindViewHolder((VH) holder, position - getStart(), true);
        }
    }

    /**
     * In a grid the header and footer rows span all columns.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) manager;
            final GridLayoutManager.SpanSizeLookup itemLookup = grid.getSpanSizeLookup();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int type = getItemViewType(position);
                    if (type == TYPE_HEADER || type == TYPE_FOOTER) {
                        return grid.getSpanCount();
                    }
                    return itemLookup == null ? 1 : itemLookup.getSpanSize(position);
                }
            });
        }
    }
}
