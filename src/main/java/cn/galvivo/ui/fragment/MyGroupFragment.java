/*
 * Shows the groups a user has joined and the groups they created as two swipeable pages under a
 * tab strip. newInstance stores the user id and share flag in the arguments and onCreate reads
 * them back. onCreateView builds both child fragments from those values and pairs each with a
 * title.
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
import cn.galvivo.modules.main.ui.fragment.GroupCreateFragment;
import cn.galvivo.modules.main.ui.fragment.GroupJoinFragment;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.view.v4.V4TopPagerView;

import java.util.ArrayList;
import java.util.List;

public class MyGroupFragment extends BaseFragment {

    private Integer userId;
    private boolean shareMode;
    private ViewPager viewPager;

    private V4TopPagerView<String> tabBox;
    private List<BaseFragment> pageFragments;

    public static MyGroupFragment newInstance(Integer userId, boolean shareMode) {
        MyGroupFragment friendFragment = new MyGroupFragment();
        Bundle bundle = new Bundle();
        // putInt unboxes userId, so a null userId throws NullPointerException here.
        bundle.putInt("user_id", userId);
        bundle.putBoolean("share", shareMode);
        friendFragment.setArguments(bundle);
        return friendFragment;
    }

    public MyGroupFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getInt yields 0 when no user_id was stored.
        userId = bundle.getInt("user_id");
        shareMode = bundle.getBoolean("share");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_group, container, false);
        tabBox = (V4TopPagerView<String>) root.findViewById(R.id.tab_box);

        List<String> titles = new ArrayList<>();
        // Titles depend on whether the shown user is the signed-in one; other users get
        // third-person labels meaning joined by him and created by him.
        if (userId.equals(ServerApi.getCurrentUserId())) {
            titles.add(MyApplication.getResString(R.string.my_join));
            titles.add(MyApplication.getResString(R.string.my_create));
        } else {
            titles.add("他加入的");
            titles.add("他创建的");
        }

        // Page order must match title order: joined groups first, created groups second.
        pageFragments = new ArrayList<>();
        pageFragments.add(GroupJoinFragment.newInstance(userId, shareMode));
        pageFragments.add(GroupCreateFragment.newInstance(userId, shareMode));

        viewPager = (ViewPager) root.findViewById(R.id.vp_group);
        // The child fragment manager keeps both pages owned by this fragment.
        CommonFragmentPagerAdapter pageAdapter = new CommonFragmentPagerAdapter(getChildFragmentManager(), pageFragments);
        viewPager.setAdapter(pageAdapter);

        tabBox.adjustNavigator();
        tabBox.setViewPager(viewPager);
        // Each tab title is the title string itself.
        tabBox.setTopPagerListener(new V4TopPagerView.TitleProvider<String>() {
            @Override
            public String getTitle(String data) {
                return data;
            }
        });
        tabBox.setObjectList(titles);
        return root;
    }
}
