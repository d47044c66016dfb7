/*
 * Two-tab selector. Clicking either tab records its index, reports it through the ResultCallback,
 * then marks that tab selected and recolors both. The constructor selects tab 0 by simulating a
 * click before any listener can be set, so a listener only hears of later clicks or setCurIndex
 * calls.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.util.Callbacks.ResultCallback;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

public class TabSelectView extends LinearLayout implements View.OnClickListener {

    private Context context;

    /**
     * Text colors for the selected and the unselected tab, applied by refreshTabs.
     */
    public static final int selectedColor = Color.parseColor("#f55a45");
    public static final int unselectedColor = Color.parseColor("#333333");

    private List<TextView> tabs = new ArrayList<TextView>();
    /**
     * Zero until a tab is clicked; only onClick changes it, to 0 for the left tab and 1 for the
     * right.
     */
    private int curIndex;

    private ResultCallback tabClickListener;

    public TabSelectView(Context context) {
        this(context, null);
    }

    public TabSelectView(Context context, AttributeSet attrs){
        this(context, attrs,0);
    }

    public TabSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);
        this.context = context;

        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater.from(context).inflate(R.layout.nav_tab_bg_layout, this, true);

        TextView tab_left = (TextView) findViewById(R.id.tab_left);
        TextView tab_right = (TextView) findViewById(R.id.tab_right);
        tabs.add(tab_left);
        tabs.add(tab_right);

        for (int i = 0; i < tabs.size(); i++) {
            TextView tab = (TextView) tabs.get(i);
            tab.setOnClickListener(this);
        }

        setCurIndex(curIndex);
    }

    /**
     * titles needs at least as many entries as there are tabs (two); a shorter list makes get
     * throw IndexOutOfBoundsException.
     */
    public void setTitles(List<String> titles) {
        for (int i = 0; i < tabs.size(); i++) {
            TextView tab = tabs.get(i);
            tab.setText(titles.get(i));
        }
    }

    public void setTabClickListener(ResultCallback tabClickListener) {
        this.tabClickListener = tabClickListener;
    }

    /**
     * index must be 0 or 1. It goes through performClick, so the listener is notified exactly as
     * for a user tap, even when that tab is already selected.
     */
    public void setCurIndex(int index) {
        if (EmptyCheckUtil.hasCollectionItems(tabs)) {
            tabs.get(index).performClick();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_left:
                curIndex = 0;
                refreshTabs();
                break;
            case R.id.tab_right:
                curIndex = 1;
                refreshTabs();
                break;
        }
    }

    private void refreshTabs() {
        if (tabClickListener != null) {
            // The callback runs before the tabs are recolored, so inside it the previous tab still
            // looks selected.
            tabClickListener.onResult(curIndex);
        }

        for (int i = 0; i < tabs.size(); i++) {
            TextView tab = tabs.get(i);
            if (i == curIndex) {
                tab.setSelected(true);
                tab.setTextColor(selectedColor);
            } else {
                tab.setSelected(false);
                tab.setTextColor(unselectedColor);
            }
        }
    }

}
