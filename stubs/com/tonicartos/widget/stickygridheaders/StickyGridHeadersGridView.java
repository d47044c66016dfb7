/*
 * Stand-in for StickyGridHeaders (com.tonicartos.widget.stickygridheaders, not on Maven Central): a
 * GridView that shows each section's header across a whole row before the section's items, and fills
 * the last row of a section with blank cells so the next header starts a new row. Headers do not stay
 * pinned while scrolling.
 */
package com.tonicartos.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class StickyGridHeadersGridView extends GridView {
    private boolean headersIgnorePadding;

    public StickyGridHeadersGridView(Context context) {
        super(context);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadersIgnorePadding(boolean headersIgnorePadding) {
        this.headersIgnorePadding = headersIgnorePadding;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter instanceof StickyGridHeadersBaseAdapter) {
            adapter = new SectionedAdapter((StickyGridHeadersBaseAdapter) adapter);
        }
        super.setAdapter(adapter);
    }

    private int columns() {
        return Math.max(1, getNumColumns() > 0 ? getNumColumns() : 1);
    }

    /**
     * Lays the sections out cell by cell: a header cell then blanks to the end of its row, the items,
     * then blanks to the end of the last item row.
     */
    private class SectionedAdapter extends BaseAdapter {
        private static final int HEADER = -1;
        private static final int HEADER_FILLER = -2;
        private static final int ITEM_FILLER = -3;
        private final StickyGridHeadersBaseAdapter delegate;
        private final List<int[]> cells = new ArrayList<>();

        SectionedAdapter(StickyGridHeadersBaseAdapter delegate) {
            this.delegate = delegate;
            delegate.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        /** Each cell is {kind or item position, section}. */
        private void buildCells() {
            cells.clear();
            int columns = columns();
            int item = 0;
            for (int section = 0; section < delegate.getNumHeaders(); section++) {
                cells.add(new int[]{HEADER, section});
                for (int i = 1; i < columns; i++) {
                    cells.add(new int[]{HEADER_FILLER, section});
                }
                int count = delegate.getCountForHeader(section);
                for (int i = 0; i < count; i++) {
                    cells.add(new int[]{item++, section});
                }
                for (int i = count % columns; i != 0 && i < columns; i++) {
                    cells.add(new int[]{ITEM_FILLER, section});
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            buildCells();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            buildCells();
            return cells.size();
        }

        @Override
        public Object getItem(int position) {
            int kind = cells.get(position)[0];
            return kind >= 0 ? delegate.getItem(kind) : null;
        }

        @Override
        public long getItemId(int position) {
            int kind = cells.get(position)[0];
            return kind >= 0 ? delegate.getItemId(kind) : -1;
        }

        @Override
        public boolean isEnabled(int position) {
            return cells.get(position)[0] >= 0 && delegate.isEnabled(cells.get(position)[0]);
        }

        @Override
        public int getViewTypeCount() {
            return delegate.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int kind = cells.get(position)[0];
            if (kind >= 0) {
                return delegate.getItemViewType(kind);
            }
            return kind == HEADER ? delegate.getViewTypeCount() : delegate.getViewTypeCount() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int[] cell = cells.get(position);
            if (cell[0] >= 0) {
                return delegate.getView(cell[0], convertView, parent);
            }
            if (cell[0] == HEADER) {
                // The header cell is as wide as the whole row; the blanks after it are hidden under it.
                FrameLayout holder = convertView instanceof FrameLayout ? (FrameLayout) convertView : new FrameLayout(getContext());
                View old = holder.getChildCount() > 0 ? holder.getChildAt(0) : null;
                View header = delegate.getHeaderView(cell[1], old, holder);
                if (header != old) {
                    holder.removeAllViews();
                    int width = headersIgnorePadding ? getWidth() : getWidth() - getPaddingLeft() - getPaddingRight();
                    holder.addView(header, new FrameLayout.LayoutParams(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                holder.setClipChildren(false);
                return holder;
            }
            View blank = convertView != null ? convertView : new View(getContext());
            blank.setVisibility(INVISIBLE);
            return blank;
        }
    }
}
