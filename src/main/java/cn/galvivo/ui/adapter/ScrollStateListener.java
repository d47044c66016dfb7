/*
 * Callbacks for when scrolling comes to rest and when a refresh starts or stops.
 */
package cn.galvivo.ui.adapter;

public interface ScrollStateListener {
    void onScrollIdle();

    void onRefreshStateChanged(boolean isRefreshing);
}
