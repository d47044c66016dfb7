/*
 * Hosts a two-tab story screen: a top title strip bound to a swipeable pager whose two pages are a
 * recommend fragment and an index fragment, plus a back button and a shoot button that opens the
 * story editor. onCreate inflates the layout and finds all views before wiring clicks, then runs
 * setupTopPager and setupViewPager in that order. The strip is therefore bound to the pager before
 * the pager receives its adapter.
 */
package cn.galvivo.modules.story.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.modules.story.ui.fragment.StoryIndexFragment;
import cn.galvivo.modules.story.ui.fragment.StoryRecommendFragment;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.view.ControlScrollViewPager;
import cn.galvivo.ui.view.v4.V4TopPagerView;
import cn.galvivo.util.AppUtil;

import java.util.ArrayList;

/**
 * Screen holding the tab strip and the pager; both are looked up in onCreate and used by the two
 * setup methods, so those methods must run after the findViewById calls.
 */
public class StoryIndexActivity extends BaseActivity {
    private V4TopPagerView<String> topPagerView;
    private ControlScrollViewPager viewPager;

    private ImageView backButton;
    private ImageView shootButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_index_new);

        viewPager = findViewById(R.id.view_pager);
        topPagerView = findViewById(R.id.top_pager_view);

        backButton = findViewById(com.moxin.caipai.R.id.img_back);
        shootButton = findViewById(R.id.img_shoot);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the back icon through the normal back handling, so any back behaviour
                // from BaseActivity also applies here.
                onBackPressed();
            }
        });
        shootButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoryEditActivity.start(activity, 0, false, true);
            }
        });

        setupTopPager();
        setupViewPager();
    }

    private void setupTopPager() {
        // Styles the strip: 18 text size, an underline 3dp high and 32dp wide, 21dp padding and
        // 4dp corner radius, all converted to pixels by AppUtil.dp2px.
        topPagerView.setTextSize(18);
        topPagerView.setLineHeight(AppUtil.dp2px(3.0F));
        topPagerView.setLineWidth(AppUtil.dp2px(32.0F));
        topPagerView.padding = AppUtil.dp2px(21.0F);
        topPagerView.roundRadius = AppUtil.dp2px(4.0F);

        // Title order must match the fragment order in setupViewPager, since both are paired by
        // page position: index 0 is the recommend page and index 1 the index page.
        ArrayList<String> titleList = new ArrayList<>();
        titleList.add("推荐");
        titleList.add("话题");
        // The list items are already the display titles, so the provider hands each one back
        // unchanged.
        topPagerView.setTopPagerListener(new V4TopPagerView.TitleProvider<String>() {
            @Override
            public String getTitle(String s) {
                return s;
            }
        });
        // One normal colour and two accent colours are passed; the accent colour is the same for
        // both.
        topPagerView.setListAndColors(titleList, Color.parseColor("#333333"), Color.parseColor("#F55A45"), Color.parseColor("#F55A45"));
        topPagerView.setViewPager(viewPager);
    }

    private void setupViewPager() {
        // Swiping between the two pages is allowed, in addition to tapping a title.
        viewPager.setCanScroll(true);

        // Fragments are added in page order; adding or reordering a page here needs the same
        // change in titleList.
        ArrayList fragmentList = new ArrayList<>();
        fragmentList.add(StoryRecommendFragment.newInstance());
        fragmentList.add(StoryIndexFragment.newInstance());

        CommonFragmentPagerAdapter adapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(adapter);
    }

}
