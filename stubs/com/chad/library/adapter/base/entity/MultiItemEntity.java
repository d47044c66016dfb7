/*
 * Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library, JitPack only): an item that names
 * its own view type, read by BaseMultiItemQuickAdapter.
 */
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
