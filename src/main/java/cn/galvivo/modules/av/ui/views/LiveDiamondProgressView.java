/*
 * Pages between a DiamondBoxView and a LiveHotProgressView in a ViewPager, with two indicator dots
 * and an automatic flip every five seconds. The setters add each view to pageViews once. Every add
 * or remove runs refreshPages, which shows the dots only for two or more pages, refreshes the
 * adapter and returns to page 0. The adapter attaches and detaches these same view objects, so
 * each page is a live view the caller keeps updating. Page changes, whether swiped or automatic,
 * recolour the dots through updateIndicator.
 */
package cn.galvivo.modules.av.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.galvivo.R;

import java.util.ArrayList;
import java.util.List;

public class LiveDiamondProgressView extends RelativeLayout {

    private Context context;
    private ViewPager viewPager;
    private LinearLayout indicatorContainer;
    private View indexView1, indexView2;
    private DiamondBoxView diamondBoxView;
    private LiveHotProgressView liveHotProgressView;
    /**
     * The page views themselves, in the order their setters were first called.
     */
    private List<View> pageViews = new ArrayList<>();
    private MyViewPagerAdapter pagerAdapter;

    /**
     * Counts automatic flips only; the shown page is this count mod 2, and swipes do not change
     * it.
     */
    private int currentPage = 0;

    public LiveDiamondProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public LiveDiamondProgressView(Context context) {
        this(context, null);
    }

    public LiveDiamondProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(
                R.layout.view_diamond_progress, this, true);
        viewPager = (ViewPager) findViewById(R.id.vp_container);
        indicatorContainer = (LinearLayout) findViewById(R.id.ll_inter);
        indexView1 = findViewById(R.id.view_index1);
        indexView2 = findViewById(R.id.view_index2);
        pagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public class MyViewPagerAdapter extends PagerAdapter {

        @Override

        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the page from the pager; the view stays in pageViews so it can be attached
            // again.
            View child = pageViews.get(position);
            container.removeView(child);
        }

        @Override

        public Object instantiateItem(ViewGroup container, int position) {
            View child = pageViews.get(position);
            container.addView(child);
            // The view itself serves as the key object, which isViewFromObject matches by
            // identity.
            return pageViews.get(position);
        }

        @Override
        public int getCount() {
            if (pageViews != null) {
                return pageViews.size();
            } else {
                return 0;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private void scheduleAutoScroll() {
        // Posts a delayed step only when there are two or more pages.
        if (pagerAdapter != null && pageViews.size() > 1) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Alternates between pages 0 and 1: currentPage 3 gives page 1, and 4 gives
                    // page 0.
                    currentPage++;
                    int value = currentPage % 2;
                    viewPager.setCurrentItem(value);
                    updateIndicator(value);
                    // Re-posts itself, so flipping continues until a check finds one page or
                    // fewer. Each setter call that adds a page starts its own chain.
                    scheduleAutoScroll();
                }
            }, 5000);
        }

    }

    private void updateIndicator(int targetIndex) {
        // Index 0 highlights the first dot; any other index highlights the second, since there are
        // only two dots.
        if (targetIndex == 0) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(2);
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(Color.parseColor("#FF6F69"));
            indexView1.setBackground(drawable);
            drawable = new GradientDrawable();
            drawable.setCornerRadius(2);
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(Color.parseColor("#66ffffff"));
            indexView2.setBackground(drawable);
        } else {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(2);
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(Color.parseColor("#FF6F69"));
            indexView2.setBackground(drawable);
            drawable = new GradientDrawable();
            drawable.setCornerRadius(2);
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(Color.parseColor("#66ffffff"));
            indexView1.setBackground(drawable);
        }
    }

    public void setDiamondBoxView(DiamondBoxView diamondBoxView) {
        this.diamondBoxView = diamondBoxView;
        // Adding the same view again is ignored, so it creates neither a duplicate page nor
        // another flip chain.
        if (!pageViews.contains(diamondBoxView)) {
            pageViews.add(diamondBoxView);
            refreshPages();
            scheduleAutoScroll();
        }
    }

    public void setLiveHotProgressView(LiveHotProgressView liveHotProgressView) {
        this.liveHotProgressView = liveHotProgressView;
        if (!pageViews.contains(liveHotProgressView)) {
            pageViews.add(liveHotProgressView);
            refreshPages();
            scheduleAutoScroll();
        }
    }

    public void removeDiamondBoxView(DiamondBoxView diamondBoxView) {
        // Removing a view that is not a page does nothing; the diamondBoxView field keeps its
        // reference either way.
        if (pageViews.contains(diamondBoxView)) {
            pageViews.remove(diamondBoxView);
            refreshPages();
        }
    }

    private void refreshPages() {
        if (pageViews != null && pageViews.size() > 1) {
            indicatorContainer.setVisibility(View.VISIBLE);
        } else {
            indicatorContainer.setVisibility(View.GONE);
        }
        pagerAdapter.notifyDataSetChanged();
        // Returns to page 0 so the pager does not sit on a position that may have been removed.
        viewPager.setCurrentItem(0);
    }
}
