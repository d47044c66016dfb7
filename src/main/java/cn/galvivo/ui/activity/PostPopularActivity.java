/*
 * Shows three pages of popular posts, for day, week and month, under a tab strip, and opens on the
 * page named by the "sub_type" extra. Titles and fragments are added in the same order, so tab i
 * matches fragment i. The tab strip is linked to the pager only after the pager has its adapter,
 * and the back button closes the screen.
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
import cn.galvivo.ui.fragment.PostPopularFragment;
import cn.galvivo.ui.view.ControlScrollViewPager;
import cn.galvivo.ui.view.v4.V4TopPagerView;

import java.util.ArrayList;
import java.util.List;

public class PostPopularActivity extends BaseActivity implements View.OnClickListener {
    private List<BaseFragment> fragments;

    private ControlScrollViewPager viewPager;
    private ImageView backButton;
    /**
     * These keys both choose the start page and are passed to the matching fragment.
     */
    private String dayKey = "day";
    private String weekKey = "week";
    private String monthKey = "month";
    private int selectedIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank_list);

        String sb = getIntent().getStringExtra("sub_type");
        // With no extra the day page is shown.
        if (sb == null)
            sb = dayKey;

        // Maps the key to a page index, e.g. "week" gives 1; an unknown key leaves selectedIndex
        // at 0.
        if (sb.equals(dayKey))
            selectedIndex = 0;
        else if (sb.equals(weekKey))
            selectedIndex = 1;
        else if (sb.equals(monthKey))
            selectedIndex = 2;

        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        V4TopPagerView topPagerView = (V4TopPagerView) findViewById(R.id.top_pager_view);
        ArrayList<String> titles = new ArrayList<>();
        titles.add(MyApplication.getResString(R.string.day_popular));
        titles.add(MyApplication.getResString(R.string.week_popular));
        titles.add(MyApplication.getResString(R.string.month_popular));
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
        // A limit of 3 keeps all three pages built while the user swipes.
        viewPager.setOffscreenPageLimit(3);
        PostPopularFragment fist = PostPopularFragment.newInstance(dayKey);
        PostPopularFragment second = PostPopularFragment.newInstance(weekKey);
        PostPopularFragment third = PostPopularFragment.newInstance(monthKey);


        fragments = new ArrayList<>();
        fragments.add(fist);
        fragments.add(second);
        fragments.add(third);

        viewPager.setAdapter(new CommonFragmentPagerAdapter(getSupportFragmentManager(), fragments));
        topPagerView.setViewPager(viewPager);
        // The pager already starts on page 0, so only other indexes need a jump.
        if (selectedIndex != 0)
            viewPager.setCurrentItem(selectedIndex);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }
    }

}
