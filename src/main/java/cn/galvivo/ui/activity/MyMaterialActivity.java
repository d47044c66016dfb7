/*
 * Shows two MaterialFragment pages under a pair of custom tabs, fav at index 0 and history at
 * index 1. currentIndex holds the selected page. Swipes and tab clicks both set it and call
 * updateTabs, which moves the pager and updates each tab's selected state and underline.
 */
package cn.galvivo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.ui.activity.slide.MaterialFragment;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MyMaterialActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    public static void launch(Context context, boolean removeOld) {
        Intent intent = new Intent(context, MyMaterialActivity.class);
        PushHelper.startActivity(context, intent, removeOld);
    }

    private ViewPager viewPager;
    private TextView historyTab;
    private TextView favTab;
    private View historyLine;
    private View favLine;
    private List<BaseFragment> fragments;
    /**
     * Starts at 0, so the fav page is the one shown first.
     */
    private int currentIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_material);

        findViewById(com.moxin.caipai.R.id.img_back).setOnClickListener(this);
        historyTab = (TextView) findViewById(R.id.tv_history);
        historyTab.setOnClickListener(this);
        favTab = (TextView) findViewById(R.id.tv_fav);
        favTab.setOnClickListener(this);
        historyLine = findViewById(R.id.line_history);
        favLine = findViewById(R.id.line_fav);

        viewPager = (ViewPager) findViewById(R.id.view_pager);

        fragments = new ArrayList<>();
        // Index 0 is the fav tab and index 1 the history tab, as mapped in updateTabs; the two
        // pages differ only in the flags passed to newInstance.
        MaterialFragment tabFragment = MaterialFragment
                .newInstance(false, null, true, false, true, true);
        fragments.add(tabFragment);
        tabFragment = MaterialFragment.newInstance(false, null,
                false, true, false, true);
        fragments.add(tabFragment);
        CommonFragmentPagerAdapter adapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);

        updateTabs();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The guard keeps updateTabs from running again when the change comes from setCurrentItem
        // inside updateTabs, which has already set currentIndex.
        if (currentIndex != position) {
            currentIndex = position;
            updateTabs();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.moxin.caipai.R.id.img_back:
                finish();
                break;
            case R.id.tv_history:
                // The history tab maps to page 1.
                if (currentIndex != 1) {
                    currentIndex = 1;
                    updateTabs();
                }
                break;
            case R.id.tv_fav:
                if (currentIndex != 0) {
                    currentIndex = 0;
                    updateTabs();
                }
                break;
            default:
                break;
        }
    }

    private void updateTabs() {
        // Moves the pager first, then makes the tab highlights and underlines agree with
        // currentIndex.
        viewPager.setCurrentItem(currentIndex);

        favTab.setSelected(currentIndex == 0);
        historyTab.setSelected(currentIndex == 1);

        favLine.setVisibility(currentIndex == 0 ? View.VISIBLE : View.GONE);
        historyLine.setVisibility(currentIndex == 1 ? View.VISIBLE : View.GONE);
    }

}
