package cn.galvivo.ui.view.v4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge.BadgePagerTitleView;

import cn.galvivo.testing.StubServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The tab strip with counters: counts over 99 read "99+", a zero count shows no badge, dot tabs
 * show a dot for any count, a strip of one tab or none is hidden, and a tap on a title turns the
 * pager to that tab.
 */
@RunWith(StubServerRunner.class)
public class V4TopPagerBadgeViewTest {

    @Test
    public void badgesFollowTheCounts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        V4TopPagerBadgeView strip = new V4TopPagerBadgeView(activity);
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        strip.setViewPager(pager);
        strip.setObjectList(Arrays.asList(new V4TopPagerBadgeView.BadgeItem("Comments", 150, true),
                new V4TopPagerBadgeView.BadgeItem("Likes", 0, true),
                new V4TopPagerBadgeView.BadgeItem("System", 3, false)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, strip.getVisibility());
        TextView comments = (TextView) badge(strip, 0);
        assertEquals("99+", comments.getText().toString());
        assertEquals(View.VISIBLE, comments.getVisibility());
        assertEquals(View.GONE, badge(strip, 1).getVisibility());
        assertEquals(View.VISIBLE, badge(strip, 2).getVisibility());

        View systemTitle = (View) ((BadgePagerTitleView) strip.getNavigator().getPagerTitleView(2)).getInnerPagerTitleView();
        systemTitle.performClick();
        assertEquals(2, pager.getCurrentItem());

        strip.setObjectList(Collections.singletonList(new V4TopPagerBadgeView.BadgeItem("Comments", 1, true)));
        assertEquals(View.GONE, strip.getVisibility());
    }

    private static View badge(V4TopPagerBadgeView strip, int index) {
        return ((BadgePagerTitleView) strip.getNavigator().getPagerTitleView(index)).getBadgeView();
    }
}
