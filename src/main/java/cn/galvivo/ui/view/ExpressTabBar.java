/*
 * Row of equal-width tab buttons built from the comma-separated tabTitles attribute, with a 4 px
 * indicator line under the selected tab. initTabs creates a horizontal LinearLayout of weighted
 * buttons, whose text colour follows the selected state, and the bottom-aligned line.
 * onSizeChanged then sizes the line to one tab width. updateSelection changes only the button
 * states and selectedIndex; selectTab also moves the line. setLineViewOffsetRatio lets a caller
 * slide the line by a fraction of the width and selects the tab nearest the line. Clicks select a
 * tab first and then notify the listener.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.galvivo.R;

import java.util.ArrayList;
import java.util.List;

public class ExpressTabBar extends RelativeLayout implements View.OnClickListener {

    private String[] tabTitles;
    private int selectedIndex;
    private List<Button> tabButtons;
    private View lineView;
    private int tabWidth;
    private int viewWidth;
    private int unselectedColor;
    private int selectedColor;

    public interface OnTabSelectedListener{
        void onTabSelected(ExpressTabBar tabBar, int index, String title);
    }

    private OnTabSelectedListener listener;

    public ExpressTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ExpressTabBar);
        String titles = a.getString(R.styleable.ExpressTabBar_tabTitles);
        // A missing or empty attribute falls back to two tabs; "a,b,c" splits into three titles.
        if(TextUtils.isEmpty(titles))
            titles = "tab1,tab2";
        tabTitles = titles.split(",");
        // Text colours default to gray for unselected tabs and blue for the selected one.
        unselectedColor = a.getColor(R.styleable.ExpressTabBar_unselectedColor, Color.GRAY);
        selectedColor = a.getColor(R.styleable.ExpressTabBar_selectedColor, Color.BLUE);
        a.recycle();
        initTabs();
    }

    private void initTabs(){
        LinearLayout topLinear = new LinearLayout(getContext());
        topLinear.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        topLinear.setLayoutParams(params);
        this.addView(topLinear);

        tabButtons = new ArrayList<>();
        for(int i=0; i<tabTitles.length; i++) {
            Button btn = new Button(getContext());
            btn.setBackgroundColor(Color.TRANSPARENT);
            btn.setText(tabTitles[i]);
            // ColorStateList takes the first matching entry, so the selected state must come
            // before the empty catch-all.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_selected},
                    new int[]{}
            };
            int[] colors = new int[]{selectedColor, unselectedColor};
            ColorStateList colorList = new ColorStateList(states, colors);
            btn.setTextColor(colorList);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            btn.setPadding(0, 0, 0, 0);
            // Zero width with weight 1 gives each button an equal share of the row.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            btn.setLayoutParams(buttonParams);
            btn.setOnClickListener(this);
            // The tag holds the tab index that onClick reads back.
            btn.setTag(i);
            topLinear.addView(btn);

            tabButtons.add(btn);
        }

        lineView = new View(getContext());
        lineView.setBackgroundColor(selectedColor);
        // Placeholder size; onSizeChanged sets the real width to one tab.
        LayoutParams lineParams = new LayoutParams(100, 4);
        lineParams.leftMargin = 0;
        lineParams.addRule(ALIGN_PARENT_BOTTOM);
        lineView.setLayoutParams(lineParams);
        this.addView(lineView);

        // Calls updateSelection rather than selectTab because tabWidth is still 0 here;
        // onSizeChanged positions the line.
        updateSelection(0);
    }

    @Override
    public void onClick(View v) {
        // Selects the tab before notifying the listener, so getSelectedIndex already returns the
        // new index inside the callback.
        int index = (Integer)v.getTag();
        selectTab(index);
        if(listener!=null) {
            Button btn = (Button) v;
            listener.onTabSelected(this, index, btn.getText().toString());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMeasuredWidth();
        // Example: a width of 1080 with 3 tabs gives tabWidth 360.
        tabWidth = Math.round(1.0f * viewWidth / tabTitles.length);
        LayoutParams lineParams = (LayoutParams)lineView.getLayoutParams();
        lineParams.width = tabWidth;
        // Reapplies the margin from selectedIndex, so the line stays under the selected tab after
        // a resize.
        lineParams.leftMargin = tabWidth * selectedIndex;
        lineView.setLayoutParams(lineParams);
    }

    public void setLineViewOffsetRatio(float ratio){
        LayoutParams lineParams = (LayoutParams)lineView.getLayoutParams();
        // Example: viewWidth 1080, tabWidth 360 and ratio 0.5 put the line at 540, and
        // (540+180)/360 selects tab 2; ratio 0.4 gives 432, which selects tab 1. tabWidth is the
        // divisor, so this needs onSizeChanged to have run.
        lineParams.leftMargin = Math.round(ratio * viewWidth);
        lineView.setLayoutParams(lineParams);
        updateSelection((lineParams.leftMargin+tabWidth/2)/tabWidth);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index){
        // Does not notify the listener; only clicks do.
        this.selectedIndex = index;
        selectTab(index);
    }

    private void updateSelection(int index){
        // Out-of-range indices are ignored.
        if(index<0 || index >= tabButtons.size()) return;

        for(Button btn : tabButtons)
            btn.setSelected(false);
        tabButtons.get(index).setSelected(true);
        selectedIndex = index;
    }

    private void selectTab(int index) {
        if(index<0 || index >= tabButtons.size()) return;
        updateSelection(index);
        LayoutParams lineParams = (LayoutParams)lineView.getLayoutParams();
        // The line jumps straight to the tab with no animation.
        lineParams.leftMargin = tabWidth * index;
        lineView.setLayoutParams(lineParams);
    }

    public void setListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }
}
