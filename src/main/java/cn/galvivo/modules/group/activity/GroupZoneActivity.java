/*
 * Hosts one group's space in a ViewPager. The first page is always that group's work list. Users
 * who are not watchers also get a second "recommended" page and a tab strip; watchers see a plain
 * title instead. The card and add buttons are shown only on the first page, once GroupWorkFragment
 * has stored the group role here and called updateCardVisibility. Choosing the second page hides
 * both buttons.
 */
package cn.galvivo.modules.group.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.group.fragment.GroupWorkFragment;
import cn.galvivo.modules.group.fragment.GroupWorkRecommendFragment;
import cn.galvivo.modules.im.ui.activity.VideoMessageSelectActivity;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.view.v4.V4TopPagerView;
import cn.galvivo.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupZoneActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ViewPager viewPager;
    private ImageView cardButton;
    private ImageView addButton;
    private String groupId;
    /**
     * The role returned with the work list, written by GroupWorkFragment after each refresh; read
     * only by updateCardVisibility.
     */
    public String role;
    /**
     * Defaults to true when the extra is missing, which gives the single-page watcher layout.
     */
    private boolean isWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_zone);
        groupId = getIntent().getStringExtra("groupId");
        isWatcher = getIntent().getBooleanExtra("is_watcher", true);
        // finish() only schedules the close; the rest of onCreate still runs.
        if (groupId == null) finish();
        initViews();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initViews() {
        // The back button's id comes from the com.moxin.caipai R class; onClick matches the same
        // constant.
        findViewById(com.moxin.caipai.R.id.img_back).setOnClickListener(this);
        cardButton = (ImageView) findViewById(R.id.img_card);
        cardButton.setOnClickListener(this);
        addButton = (ImageView) findViewById(R.id.img_add);
        addButton.setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.vp_group_zone);
        viewPager.addOnPageChangeListener(this);

        TextView titleView = (TextView) findViewById(R.id.title);
        V4TopPagerView topPagerView = (V4TopPagerView) findViewById(R.id.tab_box);
        topPagerView.setLineWidth(AppUtil.dp2px(16));
        List<String> titles = new ArrayList<>();
        List<Fragment> fragments = new ArrayList<>();

        // Page 0 is the work list for every user, so the pages and their indexes in onPageSelected
        // stay the same for both layouts.
        fragments.add(GroupWorkFragment.newInstance(groupId));

        if (!isWatcher) {
            titleView.setVisibility(View.GONE);
            topPagerView.setVisibility(View.VISIBLE);
            titles.add("群空间");
            titles.add("已推荐");
            fragments.add(GroupWorkRecommendFragment.newInstance(groupId));
        } else {
            titleView.setVisibility(View.VISIBLE);
            topPagerView.setVisibility(View.GONE);
        }
        topPagerView.adjustNavigator();

        topPagerView.setViewPager(viewPager);
        // Titles are plain strings, so the provider returns each one unchanged.
        topPagerView.setTopPagerListener(new V4TopPagerView.TitleProvider<String>() {
            @Override
            public String getTitle(String s) {
                return s;
            }
        });
        // For watchers this list is empty and the tab strip stays hidden.
        topPagerView.setObjectList(titles);


        CommonFragmentPagerAdapter viewPagerAdapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(viewPagerAdapter);
    }


    /**
     * The extra keys "groupId" and "is_watcher" must match the ones read in onCreate.
     */
    public static void start(Context context, String room_id, boolean is_watcher, boolean removeTop) {
        Intent intent = new Intent(context, GroupZoneActivity.class);
        intent.putExtra("groupId", room_id);
        intent.putExtra("is_watcher", is_watcher);
        PushHelper.startActivity(context, intent, removeTop);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.moxin.caipai.R.id.img_back:
                finish();
                break;
            case R.id.img_card:
                GroupCardActivity.start(this, groupId, false);
                break;
            case R.id.img_add:
                // Opens the picker with this group's id and the groupzone flag set.
                Intent intent = new Intent(activity, VideoMessageSelectActivity.class);
                intent.putExtra("groupId", groupId);
                intent.putExtra("groupzone", true);
                startActivity(intent);
                break;
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Returning to page 0 re-checks the role; page 1 always hides both buttons.
     */
    @Override
    public void onPageSelected(int position) {
        if (position == 0) {
            updateCardVisibility();
        } else if (position == 1) {
            cardButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only ever makes the buttons visible and never hides them. For example, role "400" on page 0
     * shows both buttons, while role "0" or a null role leaves them as they are.
     */
    public void updateCardVisibility() {
        // role stays null until the work list has been loaded
        if (viewPager.getCurrentItem() == 0 && role != null && !role.equals("0")) {
            cardButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


}
