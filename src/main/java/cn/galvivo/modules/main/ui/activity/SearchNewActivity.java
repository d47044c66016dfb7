/*
 * Search landing screen with three tabs for users, groups and videos, each a fragment in a
 * ViewPager driven by a V4TopPagerView tab strip. The opening tab comes from the "index" extra.
 * Tapping the search box opens SearchResultNewActivity and passes the current tab index as "type".
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.main.ui.fragment.InterestGroupFragment;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.fragment.FindVideoFragment;
import cn.galvivo.ui.fragment.InterestingUserFragment;
import cn.galvivo.ui.view.v4.V4TopPagerView;
import cn.galvivo.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索界面
 */
public class SearchNewActivity extends BaseActivity implements View.OnClickListener {
    
    /**
     * Kept as a field so onClick can read the current tab.
     */
    private ViewPager viewPager;

    /**
     * index follows the fragment order below: 0 users, 1 groups, 2 videos.
     */
    public static void start(Context context, int index) {
        Intent intent = new Intent(context, SearchNewActivity.class);
        intent.putExtra("index",index);
        PushHelper.openInNewTask(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_search);
        AppUtil.INS.adjustTopContainer(this, findViewById(com.moxin.caipai.R.id.top_bar));
        findViewById(R.id.search_box).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);

        V4TopPagerView tabBox = (V4TopPagerView) findViewById(R.id.tab_box);
        tabBox.setLineWidth(AppUtil.dp2px(16));
        tabBox.setLineHeight(AppUtil.dp2px(3));
        tabBox.roundRadius = AppUtil.dp2px(22);

        // Titles and fragments must stay in the same order, because tab i labels page i.
        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.find_user));
        titles.add(getString(R.string.find_group));
        titles.add(getString(R.string.find_video));

        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(new InterestingUserFragment());
        fragmentList.add(new InterestGroupFragment());
        fragmentList.add(new FindVideoFragment());

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // A limit equal to the page count keeps all three fragments alive while switching tabs.
        viewPager.setOffscreenPageLimit(fragmentList.size());
        CommonFragmentPagerAdapter adapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(adapter);

        tabBox.adjustNavigator();
        tabBox.setViewPager(viewPager);
        // The provider returns each title string as it is.
        tabBox.setTopPagerListener(new V4TopPagerView.TitleProvider<String>(){
            @Override
            public String getTitle(String s) {
                return s;
            }
        });
        tabBox.setObjectList(titles);

        // Defaults to 0; ViewPager clamps values outside 0 to 2.
        int index = getIntent().getIntExtra("index",0);
        viewPager.setCurrentItem(index);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Cancel and back both just close the screen.
            case R.id.cancel_btn:
            case R.id.back:
                finish();
                break;
            case R.id.search_box:
                Intent intent = new Intent(this, SearchResultNewActivity.class);
                // type is the page index, 0 to 2, in the same order as the tabs.
                intent.putExtra("type", viewPager.getCurrentItem());
                startActivity(intent);
                break;
        }
    }
    
}
