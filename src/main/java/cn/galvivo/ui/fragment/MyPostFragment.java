/*
 * Shows a user's posts in two tabs, joined and created, each a child fragment built for the given
 * user id and share flag. newInstance puts both values in the arguments bundle, onCreate reads
 * them back, and onCreateView builds the tab titles, the pager adapter and the tab bar. When the
 * user is the current user the titles come from string resources; otherwise fixed third-person
 * labels are used.
 */
package cn.galvivo.ui.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.main.ui.fragment.PostCreateFragment;
import cn.galvivo.modules.main.ui.fragment.PostJoinFragment;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.view.v4.V4TopPagerView;

import java.util.ArrayList;
import java.util.List;

public class MyPostFragment extends BaseFragment {
  private Integer userId;
  private boolean shareMode;

  public static MyPostFragment newInstance(Integer userId, boolean shareMode) {
    MyPostFragment fragment = new MyPostFragment();
    Bundle args = new Bundle();
    // putInt takes an int, so userId is unboxed here and a null id throws.
    args.putInt("user_id", userId);
    args.putBoolean("share", shareMode);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    // Read back as an int and boxed, so userId is never null after this.
    userId = args.getInt("user_id");
    shareMode = args.getBoolean("share");
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_post, container, false);
    V4TopPagerView tabBox = (V4TopPagerView) view.findViewById(R.id.tab_box);

    List<String> titles = new ArrayList();
    // equals compares the boxed values; a null current user id gives the other-user titles.
    if (userId.equals(ServerApi.getCurrentUserId())) {
      titles.add(MyApplication.getResString(R.string.my_join));
      titles.add(MyApplication.getResString(R.string.my_create));
    } else {
      titles.add("他加入的");
      titles.add("他创建的");
    }

    // Fragment order must match the titles list: joined first, created second.
    List fragments = new ArrayList();
    fragments.add(PostJoinFragment.newInstance(userId, shareMode));
    fragments.add(PostCreateFragment.newInstance(userId, shareMode));

    ViewPager content = (ViewPager) view.findViewById(R.id.vp_post);
    CommonFragmentPagerAdapter adapter =
        new CommonFragmentPagerAdapter(getChildFragmentManager(), fragments);
    content.setAdapter(adapter);

    tabBox.adjustNavigator();
    tabBox.setViewPager(content);
    // The pager is attached first, then setObjectList supplies the titles; this provider hands
    // each title string back unchanged.
    tabBox.setTopPagerListener(
        new V4TopPagerView.TitleProvider<String>() {

          @Override
          public String getTitle(String s) {
            return s;
          }
        });
    tabBox.setObjectList(titles);

    return view;
  }
}
