/*
 * Shows a row of equal-width text tabs inside the box container of an inflated layout and tracks
 * which tab is current. setTitles and setTitlesAt store the titles and rebuild every tab.
 * updateTabSelection marks the current tab's title as selected and shows only its block. Tapping a
 * different tab goes through setCurrentIndex, which also notifies the OnTabSelectListener; a
 * rebuild through setTitlesAt does not notify.
 */
package cn.galvivo.ui.view.v4;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

public class SimpleTabView extends LinearLayout {
    private Context context;
    private ViewGroup tabBox;

    private List<String> titles;
    private List<TabHolder> tabHolders = new ArrayList<>();
    private int currentIndex = 0;
    private OnTabSelectListener tabSelectListener;

    public SimpleTabView(Context context) {
        super(context);
        initView(context);
    }

    public SimpleTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SimpleTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // The layout is inflated straight into this view, and tabs are added to its box container.
        View rootView = inflate(context, R.layout.view_sample_tab_view, this);
        tabBox = (ViewGroup) rootView.findViewById(R.id.box);
    }

    public void setTitles(List<String> titles) {
        setTitlesAt(titles, 0);
    }

    public void setTitlesAt(List<String> titles, int index) {
        this.titles = titles;
        // index is not checked, and an out-of-range value simply leaves no tab marked.
        currentIndex = index;

        buildTabs();
    }

    private void buildTabs() {
        tabBox.removeAllViews();
        tabHolders.clear();

        // Null or empty titles leave the box empty, so the selection pass has nothing to mark.
        if (EmptyCheckUtil.hasCollectionItems(titles)) {
            for (int i = 0; i < titles.size(); i++) {
                TabHolder holder = new TabHolder();
                String title = titles.get(i);

                // The view is inflated without a parent, so its layout params are set here. Zero
                // width with weight 1 shares the row evenly.
                View view = inflate(context, R.layout.view_sample_tab_view_item, null);
                view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

                holder.title = (TextView) view.findViewById(R.id.title);
                //设置条目名字
                holder.title.setText(title);
                //条目下面的选中标记
                holder.block = view.findViewById(R.id.block);

                // The separator is shown only on the second tab when there are exactly two tabs.
                // With three or more tabs, none is shown.
                if (i > 0) {
                    if (titles.size() == 2) {
                        view.findViewById(R.id.sep).setVisibility(View.VISIBLE);
                    }
                }

                view.setOnClickListener(new TabClickListener(i));

                tabBox.addView(view);
                tabHolders.add(holder);
            }
        }

        updateTabSelection();
    }

    private void updateTabSelection() {
        for (int i = 0; i < tabHolders.size(); i++) {
            TabHolder holder = tabHolders.get(i);
            if (i == currentIndex) {
                holder.title.setSelected(true);
                holder.block.setVisibility(View.VISIBLE);
            } else {
                holder.title.setSelected(false);
                holder.block.setVisibility(View.GONE);
            }
        }
    }

    class TabClickListener implements OnClickListener {
        private int index;
        public TabClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // Tapping the tab that is already current does nothing, so the listener is not
            // notified again.
            if (this.index != currentIndex) {
                setCurrentIndex(index);
            }
        }
    }

    /**
     * Unlike a tap, a direct call notifies the listener even when index is already current.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
        updateTabSelection();
        if (tabSelectListener != null) {
            tabSelectListener.onTabSelected(index);
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    class TabHolder {
        TextView title;
        View block;
    }

    public static interface OnTabSelectListener {
        public void onTabSelected(int index);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.tabSelectListener = listener;
    }
}
