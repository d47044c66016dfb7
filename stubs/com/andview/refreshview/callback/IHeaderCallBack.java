/*
 * Stand-in for XRefreshView (com.andview.refreshview, JCenter only): the header a refresh container
 * drives through the pull, release, refreshing and finished states.
 */
package com.andview.refreshview.callback;

public interface IHeaderCallBack {
    void onStateNormal();

    void onStateReady();

    void onStateRefreshing();

    void onStateFinish(boolean success);

    void onHeaderMove(double headerMovePercent, int offsetY, int deltaY);

    void setRefreshTime(long lastRefreshTime);

    void hide();

    void show();

    int getHeaderHeight();
}
