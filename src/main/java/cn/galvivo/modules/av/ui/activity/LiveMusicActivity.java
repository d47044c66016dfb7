/*
 * Hosts the song picker for a live room as three tabbed LiveMusicFragment pages in a ViewPager.
 * The tab set depends on CurLiveInfo.is_host: the host sees "local", "selection" and "chosen"
 * lists, while a viewer sees "selection", "singed" and "chosen". The search box opens
 * LiveSearchMusicActivity with request code 100, and its result either closes this screen or moves
 * the pager to its second page; back and cancel both just finish.
 */
package cn.galvivo.modules.av.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseScreenOnActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.ui.fragment.LiveMusicFragment;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.view.v4.V4TopPagerView;
import cn.galvivo.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class LiveMusicActivity extends BaseScreenOnActivity implements View.OnClickListener {

    private ViewPager viewPager;

    public static void start(Context context) {

        context.startActivity(new Intent(context, LiveMusicActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_music);

        AppUtil.INS.adjustTopContainer(this, findViewById(com.moxin.caipai.R.id.top_bar));

        findViewById(R.id.search_box).setOnClickListener(this);
        ((TextView) findViewById(R.id.search_hint)).setText(MyApplication.getAppString(R.string.search_music));
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);

        V4TopPagerView topPagerView = (V4TopPagerView) findViewById(R.id.tab_box);

        List<String> titles = new ArrayList<>();
        // Raw list so it can be handed to the pager adapter; titles and fragments are added in
        // matching order, so each title labels the page at the same index.
        List fragments = new ArrayList<>();

        if (CurLiveInfo.is_host) {

            titles.add(MyApplication.getAppString(R.string.local_two));
            titles.add(MyApplication.getAppString(R.string.selected));
            titles.add(MyApplication.getAppString(R.string.viewer_choose_music));

            fragments.add(LiveMusicFragment.newInstance("local"));
            fragments.add(LiveMusicFragment.newInstance("selection"));
            fragments.add(LiveMusicFragment.newInstance("chosen"));
        } else {

            titles.add(MyApplication.getAppString(R.string.selected));
            titles.add(MyApplication.getAppString(R.string.host_singed));
            titles.add(MyApplication.getAppString(R.string.viewer_choose_music));

            fragments.add(LiveMusicFragment.newInstance("selection"));
            fragments.add(LiveMusicFragment.newInstance("singed"));
            fragments.add(LiveMusicFragment.newInstance("chosen"));
        }

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // With three pages, a limit of 3 keeps every fragment attached while the user switches
        // tabs.
        viewPager.setOffscreenPageLimit(3);
        CommonFragmentPagerAdapter viewPagerAdapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(viewPagerAdapter);
        // The navigator is adjusted and linked to the pager before the titles are set; the title
        // provider returns each string unchanged.
        topPagerView.adjustNavigator();
        topPagerView.setViewPager(viewPager);
        topPagerView.setTopPagerListener(new V4TopPagerView.TitleProvider<String>() {
            @Override
            public String getTitle(String item) {
                return item;
            }
        });
        topPagerView.setObjectList(titles);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back:
            case R.id.cancel_btn:
                finish();
                break;
            case R.id.search_box:
                // Request code 100 is the one onActivityResult checks for the search result.
                startActivityForResult(new Intent(this, LiveSearchMusicActivity.class), 100);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // The "option" extra picks the next step: "choose" and "play"
        // close the picker, "go_selection" moves to tab 1, and any other value leaves the screen
        // as it is.
        if (resultCode == RESULT_OK && requestCode == 100 && data != null) {
            switch (data.getStringExtra("option")) {
                case "choose":
                case "play":
                    finish();
                    return;
                case "go_selection":
                    viewPager.setCurrentItem(1);
                    return;
                default:
            }
        }
    }
}
