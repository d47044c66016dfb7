/*
 * Shows a sectioned adapter in a GridView by flattening it into grid positions: each section takes
 * one header row of numColumns cells, followed by its items padded to whole rows. An inner wrapper
 * adapter serves these positions, locate maps any position back to a section and an in-section
 * index, and a click dispatcher uses the same mapping. Only the first header cell shows the title,
 * in a layout wider than a cell that draws across the row because child clipping is kept off. The
 * column count is cached in numColumns and refreshed on resize.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

public class SectionGridView extends GridView {
	private SectionAdapter sectionAdapter;
	private SectionWrapperAdapter wrapperAdapter;
	/**
	 * Column count used by all position math; stays 1 until setAdapter or onSizeChanged reads the
	 * grid's value.
	 */
	private int numColumns = 1;

	public SectionGridView(Context context) {
		super(context);
		disableClipChildren();
	}

	public SectionGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		disableClipChildren();
	}

	public SectionGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		disableClipChildren();
	}

	private void disableClipChildren() {
		// Calls the superclass directly because this class's own setClipChildren ignores every
		// call.
		super.setClipChildren(false);
	}

	/**
	 * Clipping must stay off so the oversized title cell can draw over the rest of its header row.
	 */
	@Override
	public void setClipChildren(boolean clipChildren) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Layout may change the column count, so observers are told to reload the recomputed
		// positions.
		numColumns = getNumColumns();
		if (wrapperAdapter != null) {
			wrapperAdapter.notifyDataChanged();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof SectionAdapter) {
			sectionAdapter = (SectionAdapter) adapter;
			wrapperAdapter = new SectionWrapperAdapter();
			int n = getNumColumns();
			// Only counts above 1 are applied here; otherwise the field keeps its value until
			// onSizeChanged.
			if (n > 1) {
				wrapperAdapter.setNumColumns(n);
			}
			super.setAdapter(wrapperAdapter);
		} else {
			super.setAdapter(adapter);
		}
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		if (listener instanceof SectionItemClickListener) {
			SectionItemClickListener sicl = (SectionItemClickListener) listener;
			// The dispatcher receives flat positions and forwards only real item clicks.
			super.setOnItemClickListener(new SectionItemClickDispatcher(sicl));
		} else {
			super.setOnItemClickListener(listener);
		}
	}

	private class SectionWrapperAdapter implements WrapperListAdapter {
		private final DataSetObservable observable = new DataSetObservable();

		@Override
		public Object getItem(int position) {
			return "";
		}

		public boolean isEmpty() {
			return sectionAdapter == null || sectionAdapter.getSectionCount() == 0;
		}
		public void setNumColumns(int numColumns) {
			if (numColumns < 1) {
				throw new IllegalArgumentException("Number of columns must be 1 or more");
			}
			if (SectionGridView.this.numColumns != numColumns) {
				SectionGridView.this.numColumns = numColumns;
				notifyDataChanged();
			}
		}
		
		@Override
		public int getCount() {
			if (sectionAdapter == null) {
				return 0;
			}
			return getTotalCount();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only the title cell of a header row is enabled; item and padding cells all are.
			int[] xd = locate(position);
			int d = xd[1];
			// d < 0: header row cell (only the first one, d == -numColumns, holds the title)
			// d >= 0: item index inside the section
			if (d < 0) {
				return d == -numColumns;
			}
			return true;
		}
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			if (sectionAdapter != null) {
				return sectionAdapter.hasStableIds();
			}
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int[] xd = locate(position);
			int s = xd[0];
			int d = xd[1];
			boolean visible;
			View view;
			if (d < 0) {
				// Non-title header cells are returned invisible, so they hold their grid slot
				// while the title draws over them.
				boolean isTitle = (d == -numColumns);
				visible = isTitle;
				// section
				View contentView = null;
				SectionHeaderLayout layout;
				// A recycled header layout passes its current child back as convertView, and the
				// child is swapped only if the adapter returns a different view.
				if (convertView instanceof SectionHeaderLayout) {
					layout = (SectionHeaderLayout) convertView;
					contentView = layout.getChildAt(0);
				} else {
					layout = new SectionHeaderLayout(parent.getContext());
				}
				View v = sectionAdapter.getSectionView(s, contentView, parent, isTitle);
				if (v != contentView) {
					if (contentView != null) {
						layout.removeView(contentView);
					}
					layout.addView(v);
				}
				view = layout;
			} else {
				// item
				boolean hasData = d < sectionAdapter.getSectionItemCount(s);
				visible = hasData;
				view = sectionAdapter.getItemView(s, d, convertView, parent,hasData);
			}
			view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			return view;
		}

		@Override
		public int getItemViewType(int position) {
			int[] xd = locate(position);
			int d = xd[1];
			if (d < 0) {
				// Headers get one type number past the adapter's own range, hence the +1 in
				// getViewTypeCount, so header layouts are never recycled as item views.
				return sectionAdapter.getViewTypeCount();
			}
			// The adapter receives the flat grid position here, not the section and index.
			return sectionAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return sectionAdapter.getViewTypeCount() + 1;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers hear both this wrapper's own notices on column or size changes and the
			// wrapped adapter's notifyDataSetChanged.
			observable.registerObserver(observer);
			if (sectionAdapter != null) {
				sectionAdapter.registerDataSetObserver(observer);
			}
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			observable.unregisterObserver(observer);
			if (sectionAdapter != null) {
				sectionAdapter.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return sectionAdapter;
		}

		public void notifyDataChanged() {
			observable.notifyChanged();
		}
	}

	private class SectionHeaderLayout extends FrameLayout {

		public SectionHeaderLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Measured as the grid's inner width plus 200 pixels, so the title cell is wider than
			// one column and extends past its slot.
			int width = SectionGridView.this.getMeasuredWidth()	- SectionGridView.this.getPaddingLeft() - SectionGridView.this.getPaddingRight();
			width += 200;
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)),	heightMeasureSpec);
		}
	}

	private int getTotalCount() {
		int count = 0;
		// With 3 columns and sections of 4 and 2 items: headers 2*3=6, items ceil(4/3)*3=6 and
		// ceil(2/3)*3=3, total 15.
		count += sectionAdapter.getSectionCount() * numColumns;
		for (int i = 0; i < sectionAdapter.getSectionCount(); i++) {
			int n = sectionAdapter.getSectionItemCount(i);
			count += (int) Math.ceil((double) n / numColumns) * numColumns;
		}
		return count;
	}
	
	private int[] locate( int position )
	{
		int base = 0;
		int section = 0;    // section index
		int y = 0;         // in-section index
		boolean found = false;
		// In that example section 0 covers [0,9) and section 1 covers [9,15); position 10 yields
		// section 1 with y = 10-9-3 = -2, a non-title header cell, and 12 yields y = 0, its first
		// item.
		for (int i = 0; i < sectionAdapter.getSectionCount(); i++) {
			int n = sectionAdapter.getSectionItemCount(i);
			int rows = (int) Math.ceil((double) n / numColumns);
			int start = base;    // inclusive
			int end = base + (rows + 1)* numColumns;  // exclusive
			if (position >= end) {
				base = end;
				continue;
			}
			section = i;
			// Header cells get y from -numColumns to -1, the first being the title; items count up
			// from 0.
			y = position - start - numColumns;
			found = true;
			break;
		}
		if (found) {
			return new int[]{section,y};
		}
		// Positions past the end fall back to section 0, index 0.
		return new int[] { 0, 0 };
	}
	
	private class SectionItemClickDispatcher implements AdapterView.OnItemClickListener
	{
		private SectionItemClickListener osicl;

		public SectionItemClickDispatcher(SectionItemClickListener sicl) {
			osicl = sicl;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int[] xd = locate(position);
			int s = xd[0];
			int d = xd[1];
			// d < 0: header row of section s; d >= 0: item index inside section s
			if (d < 0) {
				return;
			}
			// Padding cells in a section's last row are ignored as well.
			boolean valid = d < sectionAdapter.getSectionItemCount(s);
			if (!valid) {
				return;
			}
			osicl.onSectionItemClick((SectionGridView) parent, view, s, d);
		}
	}

	/**
	 * The inherited onItemClick does nothing; only onSectionItemClick is called, through the
	 * dispatcher that setOnItemClickListener installs.
	 */
	public static abstract class SectionItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// dummy
		}

		public abstract void onSectionItemClick(SectionGridView parent, View view, int s, int d);
	}

	/**
	 * The base adapter methods return neutral values because the wrapper calls only the section
	 * methods below, plus view types, stable ids and observer registration.
	 */
	public static abstract class SectionAdapter extends BaseAdapter {
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}

		public abstract int getSectionCount();

		public abstract int getSectionItemCount(int section);

		/**
		 * The flag is true only for the first cell of the header row.
		 */
		public abstract View getSectionView(int section, View convertView, ViewGroup parent, boolean visible);

		/**
		 * position is the index within the section; the flag is false for padding cells past the
		 * item count.
		 */
		public abstract View getItemView(int section, int position, View convertView, ViewGroup parent, boolean visible);
	}
}
