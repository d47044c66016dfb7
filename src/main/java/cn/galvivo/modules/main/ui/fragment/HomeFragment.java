/*
 * Builds the home screen as a ViewPager of child fragments with a title strip above it.
 * onCreateView reads the cached home digest from Settings and turns each entry into a title plus a
 * fragment. The two are kept in parallel lists, so title i labels page i. With no digest it falls
 * back to four fixed tabs. selectPage stores the wanted page in pendingPosition, which
 * onCreateView applies once the pager is built, and selecting a SubDigestFragment titled 同城 asks
 * for the location permission.
 */
package cn.galvivo.modules.main.ui.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.consts.Settings;
import cn.galvivo.modules.main.model.bean.HomeDigest;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.view.v4.V4TopPagerView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import com.blankj.utilcode.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页
 */
public class HomeFragment extends BaseFragment {
    /**
     * Tab labels handed to topPagerView. They are index-aligned with fragments, and every branch
     * below adds to both lists together.
     */
    private List<String> titles;
    private ViewPager viewPager;
    private List<BaseFragment> fragments;

    /**
     * Page asked for through selectPage that onCreateView still has to apply; -1 means there is no
     * pending request.
     */
    public int pendingPosition = -1;
    private V4TopPagerView<String> topPagerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_main, container, false);

        titles = new ArrayList<>();
        fragments = new ArrayList<>();

        Quan2Fragment quan2Fragment = null;

        HomeDigest homeDigest = Settings.getInstance().homeDigest;
        topPagerView = (V4TopPagerView<String>) parentView.findViewById(R.id.top_pager_view);
        // Digest entries of type live and quan always get a page. Any other type gets one only
        // when both its name and id have text, so an entry missing either is dropped together with
        // its title.
        if (homeDigest != null && EmptyCheckUtil.hasCollectionItems(homeDigest.itemHomes)) {
            for (int index = 0; index < homeDigest.itemHomes.size(); index++) {
                HomeDigest.ItemHome item = homeDigest.itemHomes.get(index);
                switch (item.type) {
                    case "live":
                        addTitle(inflater, item.name);
                        fragments.add(SubLiveDigestFragment.newInstance(item.id, item.name, true));
                        break;
                    case "quan":
                        addTitle(inflater, item.name);
                        // Kept in a local so the pending-position step below can find this page by
                        // identity. If the digest lists several quan entries, only the last one is
                        // remembered.
                        quan2Fragment = new Quan2Fragment();
                        fragments.add(quan2Fragment);
                        break;
                    default:
                        if (EmptyCheckUtil.hasText(item.name) && EmptyCheckUtil.hasText(item.id)) {
                            addTitle(inflater, item.name);
                            fragments.add(SubDigestFragment.newInstance(item.id, item.name, false));
                        }
                        break;
                }
            }
        } else {
            // Used when no digest or an empty item list is cached: four fixed tabs, with the
            // Quan2Fragment at index 2 in both titles and fragments.
            addTitle(inflater, "热门");
            addTitle(inflater, "直播");
            addTitle(inflater, "彩友圈");
            addTitle(inflater, "同城");
            fragments.add(SubDigestFragment.newInstance("8888", "热门", false));
            fragments.add(SubDigestFragment.newInstance("8890", "直播", true));
            quan2Fragment = new Quan2Fragment();
            fragments.add(quan2Fragment);
            fragments.add(SubDigestFragment.newInstance("8891", "同城", false));
        }

        viewPager = (ViewPager) parentView.findViewById(R.id.view_pager);
        // Pages up to three steps from the current one stay alive, so with the four fallback tabs
        // no page is destroyed while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The position indexes the same fragments list the adapter was built from, so it
                // picks the page just shown.
                BaseFragment fragment = fragments.get(position);
                if (fragment instanceof SubDigestFragment) {
                    SubDigestFragment subDigestFragment = (SubDigestFragment) fragment;
                    // The match is on title text rather than id, so any digest tab carrying the
                    // same name also triggers the request.
                    if (subDigestFragment.title.equals("同城")) {
                        requestLocationPermission();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        CommonFragmentPagerAdapter fragmentPagerAdapter = new CommonFragmentPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(fragmentPagerAdapter);
        topPagerView.adjustNavigator();
        topPagerView.setViewPager(viewPager);
        // Titles are already strings, so each object is its own label.
        topPagerView.setTopPagerListener(new V4TopPagerView.TitleProvider<String>() {
            @Override
            public String getTitle(String s) {
                return s;
            }
        });
        topPagerView.setNormalColor(Color.parseColor("#333333"));
        topPagerView.setLineHeight(AppUtil.dp2px(3.0F));
        topPagerView.setTextSize(18);
        topPagerView.setObjectList(titles);

        // Applies a page requested before this view existed. A value past the last page is neither
        // applied nor cleared. With the four fallback tabs, a pending 1 selects the second page.
        if (pendingPosition != -1 && pendingPosition < fragments.size()) {
            // A pending 3 makes the Quan2Fragment force-refresh and selects wherever it actually
            // sits, which is index 2 in the fallback layout. Without a Quan2Fragment, 3 is treated
            // as a plain index.
            if (pendingPosition == 3 && quan2Fragment != null) {
                quan2Fragment.setForceRefresh(true);
                int index = fragments.indexOf(quan2Fragment);
                if (index != -1) {
                    viewPager.setCurrentItem(index);
                }
            } else {
                viewPager.setCurrentItem(pendingPosition);
            }
            // Cleared so that building the view again does not repeat the jump.
            pendingPosition = -1;
        }

        return parentView;
    }

    /**
     * Only the title is stored; the inflater is not used.
     */
    public void addTitle(LayoutInflater inflater, String title) {
        titles.add(title);
    }

    /**
     * Reloads the visible page with no callback, no forced refresh and notify set. It relies on
     * onCreateView having set viewPager and fragments.
     */
    public void refreshCurrentFragment() {
        int position = viewPager.getCurrentItem();
        BaseFragment fragment = fragments.get(position);
        fragment.loadData(null, false, true);
    }

    /**
     * The position is stored even when the pager already exists, so onCreateView applies it again
     * if the view is rebuilt.
     */
    public void selectPage(int position) {
        pendingPosition = position;
        if (viewPager != null) {
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * Requests the location permission group through PermissionUtils. A grant does nothing
     * further, while a denial shows a toast pointing the user to settings.
     */
    private void requestLocationPermission() {
        PermissionUtils.permission(new String[]{"android.permission-group.LOCATION"})
                .callback(new PermissionUtils.FullCallback() {
                    @Override
                    @SuppressLint("MissingPermission")
                    public void onGranted(List<String> granted) {

                    }

                    @Override
                    public void onDenied(List<String> deniedForever, List<String> denied) {
                        ToastUtil.showToast(getActivity(), "请在设置中开启定位权限");
                    }
                })
                .request();
    }
}
