package cn.galvivo.modules.qiniu.livertc.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.modules.av.ui.fragment.LiveBlankViewFragment;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;

/**
 * The Qiniu room's overlay above the video, as in the Tencent room: a two-page pager whose page 1
 * is the room's business page (chat, gifts, links) and page 0 a blank page a swipe clears the
 * screen to.
 */
public class QNRTCViewFragment extends BaseFragment {
    private QNRTCViewBusinessFragment businessFragment;
    private LiveBlankViewFragment blankFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_live_view, container, false);
        ViewPager viewPager = (ViewPager) root.findViewById(R.id.view_pager);
        businessFragment = new QNRTCViewBusinessFragment();
        blankFragment = new LiveBlankViewFragment();
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? blankFragment : businessFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        viewPager.setCurrentItem(1);
        return root;
    }

    /** The business page, null before the view is made. */
    public QNRTCViewBusinessFragment getBusinessFragment() {
        return businessFragment;
    }
}
