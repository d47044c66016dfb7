/*
 * Stand-in for StickyGridHeaders (com.tonicartos.widget.stickygridheaders, not on Maven Central): a
 * grid adapter whose items fall into sections, each with a header.
 */
package com.tonicartos.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersBaseAdapter extends ListAdapter {
    int getCountForHeader(int header);

    int getNumHeaders();

    View getHeaderView(int position, View convertView, ViewGroup parent);
}
