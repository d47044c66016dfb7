/*
 * Shows a two-page pager, anchor level first and live replays second, with tab titles kept in the
 * same order as the fragments. The top bar right button starts hidden and is shown only while page
 * 1 is selected. A click on it while visible toggles manage mode in liveFragment. setTitleText
 * lets other code change that button's label.
 */
package cn.galvivo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.fragment.MyLiveFragment;
import cn.galvivo.ui.fragment.MyLiveLevelFragment;
import cn.galvivo.ui.view.v4.V4TopPagerView;
import cn.galvivo.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class MyLiveActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    public static void launch(Context context, boolean removeOld) {
        Intent intent = new Intent(context, MyLiveActivity.class);
        PushHelper.startActivity(context, intent, removeOld);
    }

    private Button rightButton;
    private MyLiveFragment liveFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_live);

        rightButton = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        rightButton.setOnClickListener(this);
        // Hidden at first because the pager opens on page 0, the level page.
        rightButton.setVisibility(View.INVISIBLE);

        V4TopPagerView topView = (V4TopPagerView) findViewById(R.id.top_pager_view);
        topView.setTopPagerListener(new V4TopPagerView.TitleProvider<String>() {

            @Override
            public String getTitle(String obj) {
                return obj;
            }
        });
        // Title order must match the fragments list order below, since V4TopPagerView pairs them
        // by position.
        List<String> objectList = new ArrayList<>();
        objectList.add("主播等级");
        objectList.add("直播回放");
        topView.setLineHeight(AppUtil.dp2px(3));
        topView.adjustNavigator();
        topView.setObjectList(objectList);

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        List fragments = new ArrayList<>();
        Fragment levelFragment = MyLiveLevelFragment.newInstance();
        fragments.add(levelFragment);
        liveFragment = MyLiveFragment.newInstance();
        fragments.add(liveFragment);

        CommonFragmentPagerAdapter adapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        topView.setViewPager(viewPager);

    }

    @Override
    public void onPageSelected(int position) {
        // Page 1 is liveFragment, the only page the right button acts on.
        rightButton.setVisibility(position == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        // The visibility check ignores clicks while the button is hidden on the level page.
        if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn && rightButton.getVisibility() == View.VISIBLE) {
            liveFragment.toggleManageMode();
        }
    }

    /**
     * Sets the label of the top bar right button, not the screen title.
     */
    public void setTitleText(String text) {
        rightButton.setText(text);
    }

}
