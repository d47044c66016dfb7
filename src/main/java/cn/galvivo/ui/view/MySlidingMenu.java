/*
 * Builds a side-menu layout: an outer box holds a menu container 5/6 of the screen wide and a main
 * container one full screen wide. Moving the outer box's left margin by -menuWidth hides the menu,
 * so only the main container shows. setMenu and setMainView add the caller's views into these
 * containers.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;

/**
 * 侧滑控件
 */
public class MySlidingMenu extends LinearLayout {
    private LinearLayout outBox;
    private LinearLayout leftBox;
    private LinearLayout rightBox;

    private int menuWidth;
    private boolean opened;
    private SlidingMenuListener listener;

    private int slideDuration = 300;

    public MySlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public MySlidingMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.my_slideing_menu, this, true);

        outBox = (LinearLayout)findViewById(R.id.out_box);
        // On a 1080px-wide screen the menu is 900px wide.
        menuWidth = MyApplication.getScreenRect().width() * 5 / 6;
        // A negative left margin equal to the menu width pushes the menu off screen to the left,
        // which is the closed state.
        setOffset(-menuWidth);
        opened = false;

        leftBox = (LinearLayout)findViewById(R.id.inner_box_left);
        // The widths are written straight into the existing layout params during construction,
        // before the first layout pass.
        leftBox.getLayoutParams().width = menuWidth;
        rightBox = (LinearLayout)findViewById(R.id.inner_box_right);
        rightBox.getLayoutParams().width = MyApplication.getScreenRect().width();
    }

    private void setOffset(int offset) {
        // Casting to LinearLayout.LayoutParams requires outBox's parent in the layout resource to
        // be a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)outBox.getLayoutParams();
        lp.setMargins(offset, 0, 0, 0);
        outBox.setLayoutParams(lp);
    }

    public void setMainView(View view) {
        rightBox.addView(view);
    }

    public void setMenu(View view) {
        leftBox.addView(view);
    }

    public void setOnSlidingMenuListener(SlidingMenuListener listener) {
        this.listener = listener;
    }

    public interface SlidingMenuListener {
    }
}
