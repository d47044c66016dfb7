package cn.galvivo.modules.main.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.main.ui.fragment.BaseSearchFragment;
import cn.galvivo.modules.main.ui.fragment.SearchResultGroupFragment;
import cn.galvivo.modules.main.ui.fragment.SearchResultUserFragment;
import cn.galvivo.modules.main.ui.fragment.SearchResultVideoFragment;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.view.v4.SimpleTabView;
import cn.galvivo.ui.view.v4.V4TopPagerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索结果界面，用户、群组、视频的搜索结果
 * 支持通过横向滑动切换tab
 */
public class SearchResultNewActivity extends SearchResultBaseActivity implements ViewPager.OnPageChangeListener,View.OnClickListener,SimpleTabView.OnTabSelectListener {
    private ViewPager pager;
    private List<BaseFragment> fragments;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        V4TopPagerView v4TopPagerView = (V4TopPagerView) findViewById(R.id.tab_box);
        List<String> titles=new ArrayList<>();
        titles.add(getString(R.string.find_user));
        titles.add(getString(R.string.find_group));
        titles.add(getString(R.string.find_video));

        int pageIndex = getIntent().getIntExtra("type", 0);
        fragments = new ArrayList<>();
        fragments.add(new SearchResultUserFragment());
        fragments.add(new SearchResultGroupFragment());
        fragments.add(new SearchResultVideoFragment());

        pager = (ViewPager) findViewById(R.id.view_pager);
        pager.setOffscreenPageLimit(3);
        pager.addOnPageChangeListener(this);
    
        CommonFragmentPagerAdapter adapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(adapter);

        initFromIntent();

        v4TopPagerView.adjustNavigator();
        v4TopPagerView.setViewPager(pager);
        v4TopPagerView.setTopPagerListener(new V4TopPagerView.TitleProvider<String>() {
            @Override
            public String getTitle(String obj) {
                return obj;
            }
        });
        v4TopPagerView.setObjectList(titles);

        pager.setCurrentItem(pageIndex);

    }

    @Override
    public void doSearch() {
        BaseSearchFragment fragment = (BaseSearchFragment) fragments.get(pager.getCurrentItem());
        fragment.setKeyword(query);
    }

    @Override
    public void onTabSelected(int position) {
        pager.setCurrentItem(position);
    }

    @Override
    public void onPageSelected(final int position) {
        BaseSearchFragment fragment = (BaseSearchFragment) fragments.get(position);
        fragment.setKeyword(query);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected int getLayoutId() {
        return  R.layout.activity_search_new_result;
    }
}
