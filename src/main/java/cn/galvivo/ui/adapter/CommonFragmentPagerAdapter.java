/*
 * Feeds a caller-supplied list of fragments to a ViewPager through FragmentPagerAdapter, which
 * keeps each created fragment in the FragmentManager and calls getItem only for positions it does
 * not hold yet.
 */
package cn.galvivo.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Content:通用碎片适配器
 */
public class CommonFragmentPagerAdapter extends FragmentPagerAdapter {
    private List<? extends Fragment> fragments;

    public CommonFragmentPagerAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
