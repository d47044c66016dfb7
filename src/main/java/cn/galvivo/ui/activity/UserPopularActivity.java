/*
 * Shows a two-tab ranking screen, newbie and priest, each tab a UserPopularFragment built with the
 * same category and date from the intent. onCreate maps the optional sub_type extra to a starting
 * tab index, fills the top pager with the two titles, puts the fragments into a pager adapter and
 * links the top view to the pager before switching to the chosen page. The back button only
 * finishes the activity.
 */
package cn.galvivo.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.fragment.UserPopularFragment;
import cn.galvivo.ui.view.ControlScrollViewPager;
import cn.galvivo.ui.view.v4.V4TopPagerView;
import cn.galvivo.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class UserPopularActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private String newbieSubType = "newbie";
    private String priestSubType = "priest";
    private int selectedIndex;

    private ControlScrollViewPager viewPager;
    private List<BaseFragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank_list);

        AppUtil.INS.adjustTopContainer(this, findViewById(R.id.top_container));

        String subType = getIntent().getStringExtra("sub_type");
        int categoryId = getIntent().getIntExtra("category_id", 0);
        String date = getIntent().getStringExtra("date");
        // A missing sub_type falls back to newbie; an unknown value leaves selectedIndex at its
        // default 0, so it also opens on the first tab.
        if (subType == null) {
            subType = newbieSubType;
        }
        if (subType.equals(newbieSubType)) {
            selectedIndex = 0;
        } else if (subType.equals(priestSubType)) {
            selectedIndex = 1;
        }
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        V4TopPagerView topView = findViewById(R.id.top_pager_view);

        // Titles are added in the same order as the fragments below, index 0 newbie and index 1
        // priest, which is the order selectedIndex assumes.
        List<String> items = new ArrayList<>();
        items.add(MyApplication.getResString(R.string.newbie));
        items.add(MyApplication.getResString(R.string.priest));

        topView.adjustNavigator();
        topView.setTopPagerListener(new V4TopPagerView.TitleProvider<String>(){
            @Override
            public String getTitle(String item) {
                return item;
            }
        });
        topView.setObjectList(items);

        viewPager = findViewById(R.id.view_pager);
        viewPager.setCanScroll(true);
        // With only two pages, a limit of 3 covers both of them.
        viewPager.setOffscreenPageLimit(3);

        UserPopularFragment newbieFragment = UserPopularFragment.newInstance(newbieSubType, categoryId, date);
        UserPopularFragment priestFragment = UserPopularFragment.newInstance(priestSubType, categoryId, date);

        fragments = new ArrayList<>();
        fragments.add(newbieFragment);
        fragments.add(priestFragment);

        CommonFragmentPagerAdapter mAdapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(mAdapter);

        // The pager is linked to the top view before the page changes, and page 0 is already the
        // default, so only a non-zero index needs setCurrentItem.
        topView.setViewPager(viewPager);
        if (selectedIndex != 0) {
            viewPager.setCurrentItem(selectedIndex);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            finish();
        }
    }
}
