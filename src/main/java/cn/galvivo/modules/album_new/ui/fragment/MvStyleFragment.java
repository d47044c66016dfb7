/*
 * Hosts three subtitle tabs (font, style and offset) in a ViewPager under a title strip and
 * records a stat event when a page is selected. initData runs in onCreate, so the child fragments
 * exist before onCreateView builds the pager adapter. Each child gets this fragment's own
 * arguments bundle, so all three see the same category value.
 */
package cn.galvivo.modules.album_new.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.view.v4.V4TopPagerView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.StatUtils;

import java.util.ArrayList;
import java.util.List;

public class MvStyleFragment extends BaseFragment {

  @BindView(R.id.top_pager_view)
  V4TopPagerView<String> mTopPagerView;
  @BindView(R.id.view_pager)
  ViewPager mViewPager;

  private List<BaseFragment> fragments;
  /**
   * Index-aligned with fragments: the title at position i labels the fragment at position i.
   */
  private ArrayList<String> titles;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initData();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_mv_style, container, false);
    ButterKnife.bind(this, view);
    setupPager();
    addPageListener();
    return view;
  }

  private void addPageListener() {
    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        // Each of the three page positions records its own event id; any other position records
        // nothing.
        switch (position) {
          case 0:
            StatUtils.recordEvent(51501006);
            break;
          case 1:
            StatUtils.recordEvent(51501007);
            break;
          case 2:
            StatUtils.recordEvent(51501008);
            break;
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
  }

  private void initData() {
    titles = new ArrayList<>();
    titles.add("字体");
    titles.add("样式");
    titles.add("偏移");

    fragments = new ArrayList<>();
    Bundle bundle = getArguments();
    MvFontFragment mvFontFragment = new MvFontFragment();
    mvFontFragment.setArguments(bundle);

    MvFontStyleFragment fontStyleFragment = new MvFontStyleFragment();
    fontStyleFragment.setArguments(bundle);

    MvFontOffsetFragment offsetFragment = new MvFontOffsetFragment();
    offsetFragment.setArguments(bundle);

    fragments.add(mvFontFragment);
    fragments.add(fontStyleFragment);
    fragments.add(offsetFragment);
  }

  private void setupPager() {
    CommonFragmentPagerAdapter pagerAdapter = new CommonFragmentPagerAdapter(getChildFragmentManager(), fragments);
    mViewPager.setAdapter(pagerAdapter);
    // With three pages, a limit of 3 keeps every child fragment alive, so switching tabs never
    // recreates them or refetches their data.
    mViewPager.setOffscreenPageLimit(3);

    mTopPagerView.adjustNavigator();
    mTopPagerView.roundRadius = AppUtil.dp2px(22);

    mTopPagerView.setLineHeight(AppUtil.dp2px(6));

    //ViewPager至少设置一个Adapter
    mTopPagerView.setViewPager(mViewPager);

    mTopPagerView.setNormalColor(Color.parseColor("#FF797979"));
    mTopPagerView.setTopPagerListener(new V4TopPagerView.TitleProvider<String>() {
      @Override
      public String getTitle(String item) {
        return item;
      }
    });

    // This second call replaces the earlier line height, so the indicator ends up 3dp tall.
    mTopPagerView.setLineHeight(AppUtil.dp2px(3));
    mTopPagerView.setTextSize(18);
    // The titles are set last, after the view pager and the title provider are in place, because
    // the strip renders each title through that provider.
    mTopPagerView.setObjectList(titles);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }
}
