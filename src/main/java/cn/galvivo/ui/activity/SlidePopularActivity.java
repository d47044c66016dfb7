/*
 * Shows daily, weekly and monthly popular rankings as three swipeable pages under a title strip,
 * and opens on the page named by the "sub_type" extra. The titles and the fragments are added in
 * the same order, so title i labels fragment i. The page index maps day to 0, week to 1 and month
 * to 2, and that index is used both to pick the first page and to build the pager.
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
import cn.galvivo.ui.fragment.SlidePopularFragment;
import cn.galvivo.ui.view.ControlScrollViewPager;
import cn.galvivo.ui.view.v4.V4TopPagerView;

import java.util.ArrayList;
import java.util.List;

public class SlidePopularActivity extends BaseActivity implements View.OnClickListener {

    private List<BaseFragment> fragments;

    private ImageView backButton;

    private ControlScrollViewPager viewPager;

    /**
     * The page shown first. It stays at 0 when sub_type matches none of the three type strings.
     */
    private int initialPage;

    /**
     * These strings are compared against the extra and also passed to each fragment, so callers
     * must send exactly these values.
     */
    private String dayType = "day";
    private String weekType = "week";
    private String monthType = "month";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank_list);

        String sub_type = getIntent().getStringExtra("sub_type");
        // A missing extra falls back to the daily page.
        if (sub_type == null) {
            sub_type = dayType;
        }
        if (sub_type.equals(dayType)) {
            this.initialPage = 0;
        } else if (sub_type.equals(weekType)) {
            this.initialPage = 1;
        } else if (sub_type.equals(monthType)) {
            this.initialPage = 2;
        }
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        V4TopPagerView topPagerView = (V4TopPagerView) findViewById(R.id.top_pager_view);
        List<String> titles = new ArrayList<>();
        titles.add(MyApplication.getAppString(R.string.day_popular));
        titles.add(MyApplication.getAppString(R.string.week_popular));
        titles.add(MyApplication.getAppString(R.string.month_popular));
        topPagerView.adjustNavigator();
        topPagerView.setTopPagerListener(new V4TopPagerView.TitleProvider<String>() {
            @Override
            public String getTitle(String o) {
                return o;
            }
        });
        topPagerView.setObjectList(titles);

        viewPager = (ControlScrollViewPager) findViewById(R.id.view_pager);

        viewPager.setCanScroll(true);
        // A limit of 3 keeps all three pages alive, so swiping between rankings does not rebuild a
        // fragment.
        viewPager.setOffscreenPageLimit(3);

        SlidePopularFragment dayFragment = SlidePopularFragment.newInstance(dayType);

        SlidePopularFragment weekFragment = SlidePopularFragment.newInstance(weekType);

        SlidePopularFragment monthFragment = SlidePopularFragment.newInstance(monthType);

        fragments = new ArrayList<>();
        fragments.add(dayFragment);
        fragments.add(weekFragment);
        fragments.add(monthFragment);

        CommonFragmentPagerAdapter fragmentPagerAdapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(fragmentPagerAdapter);
        topPagerView.setViewPager(viewPager);
        // The pager already starts at page 0, so only the week or month page needs an explicit
        // jump. For example, sub_type "month" gives initialPage 2.
        if (this.initialPage != 0) {
            viewPager.setCurrentItem(this.initialPage);
        }
    }

    @Override
    public void onClick(View view) {
        // The back arrow is the only view registered with this listener.
        if (view == backButton) {
            finish();
        }
    }
}
