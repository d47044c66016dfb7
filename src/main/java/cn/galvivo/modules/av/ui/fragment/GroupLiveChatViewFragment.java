/*
 * Hosts a two-page ViewPager whose pages are an empty fragment and the live chat fragment, and
 * opens on the chat page. The public methods pass chat messages, system messages, gifts and
 * control visibility straight to that chat fragment.
 */
package cn.galvivo.modules.av.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.R;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;

/**
 * 小组直播中的页面。又分为两个小页面
 *
 */
public class GroupLiveChatViewFragment extends BaseFragment {
    /**
     * Both page fragments are created in onCreateView, so the forwarding methods below only work
     * after the view exists.
     */
    private GroupLiveBlankViewFragment blankFragment;
    private GroupLiveRealViewFragment realFragment;

    public static GroupLiveChatViewFragment newInstance() {
        GroupLiveChatViewFragment groupLiveChatViewFragment = new GroupLiveChatViewFragment();
        return groupLiveChatViewFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_live_chat_view, container, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        realFragment = new GroupLiveRealViewFragment();
        blankFragment = new GroupLiveBlankViewFragment();
        // The adapter uses the manager that hosts this fragment, not a child fragment manager.
        FragmentManager fm = getFragmentManager();
        ChatPagerAdapter adapter = new ChatPagerAdapter(fm);
        viewPager.setAdapter(adapter);
        // Page 0 is the blank fragment and page 1 the chat page, so the chat controls show first
        // and the empty page sits to the left.
        viewPager.setCurrentItem(1);

        return view;
    }

    public void addSystemMessage(String content, String contentUserId){
        realFragment.showSystemMessage(content, contentUserId);
    }

    public void addChatMessage(String identity, String content, String senderName) {
        realFragment.addChatMessage(identity, content, senderName);
    }

    /**
     * Passing true hides the barrage list and bottom bar, because the target's parameter also
     * means hidden.
     */
    public void setControlsHidden(boolean hidden) {
        realFragment.setLiveControlsVisible( hidden);
    }

    public void showGift(IMGiftMsg msg) {
        realFragment.showGift(msg);
    }

    private class ChatPagerAdapter extends FragmentPagerAdapter{

        public ChatPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 returns the chat fragment, but getCount limits positions
            // to 0 and 1.
            if (position==0)
                return blankFragment;
            return realFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
