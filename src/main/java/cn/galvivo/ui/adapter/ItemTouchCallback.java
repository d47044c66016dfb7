/*
 * Callback contract for moving and dismissing list items, asking whether drag and swipe are
 * enabled, and signalling the end of a drag.
 */
package cn.galvivo.ui.adapter;

import android.support.v7.widget.RecyclerView;

public interface ItemTouchCallback {
    boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder, int srcPos, int targetPos);

    void onItemDismiss(int position);

    boolean isLongPressDragEnabled();

    boolean isSwipeEnabled();

    void onDragFinished();
}
