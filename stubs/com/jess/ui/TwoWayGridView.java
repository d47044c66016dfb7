/*
 * Stand-in for TwoWayView (com.jess.ui, never published to Maven Central): the grid, here one
 * horizontally scrolling row of the adapter's items.
 */
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;

public class TwoWayGridView extends TwoWayAbsListView {
    public TwoWayGridView(Context context) {
        this(context, null);
    }

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
