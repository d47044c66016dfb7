/*
 * Supplies one VideoListFragment page per title to a ViewPager, all for one category id, using
 * each title as the tab label. Pages are recorded by position as the pager instantiates them,
 * which is the list getFragment reads.
 */
package cn.galvivo.modules.story.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import cn.galvivo.modules.story.ui.fragment.VideoListFragment;

import java.util.ArrayList;
import java.util.List;

public class CategoryPagerAdapter extends FragmentPagerAdapter {
    private List<VideoListFragment> fragments = new ArrayList<>();
    private List<String> titles;
    private int categoryId;

    public CategoryPagerAdapter(FragmentManager fm, int categoryId, List<String> titles) {
        super(fm);
        this.categoryId = categoryId;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int i) {
        return VideoListFragment.newInstance(categoryId, titles.get(i));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment restored from the FragmentManager rather than
        // calling getItem, so recording here covers new and restored pages alike.
        Object item = super.instantiateItem(container, position);
        // Pads with nulls so set works at any position: with size 1 and position 3, three nulls
        // are added and then slot 3 is set.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        fragments.set(position, (VideoListFragment) item);
        return item;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * Only pages that the pager has already built or restored can be returned; others give null.
     */
    public VideoListFragment getFragment(int index) {
        return index < fragments.size() ? fragments.get(index) : null;
    }
}
