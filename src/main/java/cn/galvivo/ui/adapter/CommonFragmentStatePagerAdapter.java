/*
 * Same as CommonFragmentPagerAdapter but built on FragmentStatePagerAdapter, which removes
 * off-screen fragments, keeps only their saved state, and calls getItem again when their pages
 * return.
 */
package cn.galvivo.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Content:状态页适配器
 */
public class CommonFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    private List<? extends Fragment> fragments;

    public CommonFragmentStatePagerAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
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
