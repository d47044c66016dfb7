/*
 * Shows three tabbed pages in this order: privilege (LevelFragment), medal (MedalFragment) and
 * honour list (HonourFragment). The title list and the fragment list are built in the same order
 * so positions match. The starting page comes from the "index" extra.
 */
package cn.galvivo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.main.ui.fragment.MedalFragment;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.fragment.HonourFragment;
import cn.galvivo.ui.fragment.LevelFragment;
import cn.galvivo.ui.view.v4.V4TopPagerView;

import java.util.ArrayList;
import java.util.List;

public class MyMedalActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_medal);

        V4TopPagerView tabBox = (V4TopPagerView) findViewById(R.id.tab_box);

        List<String> objectList = new ArrayList<>();
        objectList.add(MyApplication.getResString(R.string.privilege));
        objectList.add("勋章");
        objectList.add(MyApplication.getResString(R.string.honour_list));

        List fragments = new ArrayList<>();

        Fragment levelFragment = new LevelFragment();
        fragments.add(levelFragment);

        Fragment medalFragment = new MedalFragment();
        fragments.add(medalFragment);

        Fragment honourFragment = new HonourFragment();
        fragments.add(honourFragment);

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // A limit of 3 covers both other pages of the three, so none of them is destroyed while
        // switching tabs.
        viewPager.setOffscreenPageLimit(3);
        CommonFragmentPagerAdapter adapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);


        tabBox.adjustNavigator();
        tabBox.setViewPager(viewPager);
        tabBox.setTopPagerListener(new V4TopPagerView.TitleProvider<String>() {
            @Override
            public String getTitle(String obj) {
                return obj;
            }
        });
        tabBox.setObjectList(objectList);

        Intent intent = getIntent();
        // Page to open first; 0, the privilege page, when the extra is absent.
        int idx = intent.getIntExtra("index", 0);
        viewPager.setCurrentItem(idx);
    }
}
