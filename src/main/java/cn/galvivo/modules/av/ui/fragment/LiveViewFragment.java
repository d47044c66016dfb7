/*
 * Hosts a two-page ViewPager and relays every live-room event to its overlay page. Page 0 is an
 * empty fragment and page 1 is the live-room overlay fragment. Each public method passes its
 * arguments to one method of the real fragment, sometimes under a different name, so callers only
 * talk to this class. Both page fragments are created in onCreateView, so the relay methods need
 * the view to exist first; before that they throw NullPointerException. On detach the child
 * fragment manager is cleared through reflection.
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
import cn.galvivo.modules.av.model.bean.BeatAnimalBag;
import cn.galvivo.modules.av.model.bean.ColorBarrageIM;
import cn.galvivo.modules.av.model.bean.CommunicateMsg;
import cn.galvivo.modules.av.model.bean.FreeGiftTipMsg;
import cn.galvivo.modules.av.model.bean.IMFloatMsg;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.modules.av.model.bean.IMMusicMsg;
import cn.galvivo.modules.av.model.bean.IMSuperGiftMsg;
import cn.galvivo.modules.av.model.bean.LiveNotify;
import cn.galvivo.modules.av.model.bean.SystemMsgBean;
import cn.galvivo.modules.av.ui.views.LiveActivityView;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.ormlite.model.User;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class LiveViewFragment extends BaseFragment {
    ViewPager viewPager;
    /**
     * Both page fragments are kept as fields so the adapter returns these same instances and the
     * relay methods reach the one shown on page 1.
     */
    private LiveRealViewFragment realFragment;
    private LiveBlankViewFragment blankFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_live_view, container, false);
        viewPager = (ViewPager) root.findViewById(R.id.view_pager);
        realFragment = new LiveRealViewFragment();
        blankFragment = new LiveBlankViewFragment();
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Opens on page 1, the real overlay, with the blank page to its left, so a swipe toward
        // the right reveals the empty page.
        viewPager.setCurrentItem(1);
        return root;
    }

    public void setPlayingState(boolean isPlaying) {
        realFragment.refreshMemberCount(isPlaying);
    }

    public void showSystemMsg(SystemMsgBean bean) {
        realFragment.showSystemMessage(bean);
    }

    public void clearLiveContent() {
        realFragment.refreshLiveInfo();
    }

    public void showNotice(List<String> notice, String cover, String headBg, String notBg, String noticeBg) {
        // The two null arguments fill parameters of the real fragment's showUserMessage that this
        // overload does not expose.
        realFragment.showUserMessage(notice, cover, headBg, notBg, null, noticeBg, null);
    }

    public void showSuperGift(IMSuperGiftMsg message) {
        realFragment.showSuperGift(message);
    }

    public void hideSuperGift(IMSuperGiftMsg message) {
        realFragment.handleSuperGift(message);
    }

    public void showFloatMsg(IMFloatMsg floatMsg) {
        realFragment.showFloatMessage(floatMsg);
    }

    public void showGiftMsg(IMGiftMsg message) {
        realFragment.handleGiftNotice(message);
    }

    public void showMusicMsg(String msg, String uuid, IMMusicMsg musicMsg) {
        realFragment.showMusicMessage(msg, uuid, musicMsg);
    }

    public void showSystemBarrage(String msg, String uuid, String userUid,
                                  SystemMsgBean systemMessage, String chatColor,
                                  String nameColor, String bgColor) {
        realFragment.showEnterMessage(msg, uuid, userUid, systemMessage, chatColor, nameColor, bgColor);
    }

    public void showTextMsg(String msg, String uuid) {
        realFragment.removeMember(msg, uuid);
    }

    public void showMemberNotice(List<String> comments, String cover,
                                String headBg, String notBg, String chatColor, String nameColor) {
        realFragment.showLikeMessage(comments, cover, headBg, notBg, chatColor, nameColor);
    }

    public void showStatusMsg(String msg, boolean isFollow, String status, String uuid) {
        realFragment.handleRefuse(msg, isFollow, status, uuid);
    }

    public void showUserInfo(boolean online, User user) {
        realFragment.updateMaiUser(online, user);
    }

    /**
     * type and args pass through untouched; how they are read is decided entirely by
     * handleMaiChange.
     */
    public void updateMembers(int type, String[] args) {
        realFragment.handleMaiChange(type, args);
    }

    public void showHostMessage(String text) {
        realFragment.showErrorText(text);
    }

    public void showUserMessage(String msg) {
        realFragment.showSystemText(msg);
    }

    public void showActivityBean(LiveActivityView.LiveActivityBean bean) {
        realFragment.showActivityBean(bean);
    }

    public void showFreeGiftTip(FreeGiftTipMsg freeGiftTipMsg) {
        realFragment.showFreeGiftTip(freeGiftTipMsg);
    }

    public void showCommunicateMsg(CommunicateMsg communicateMsg) {
        realFragment.showCommunicateMsg(communicateMsg);
    }

    public void showColorBarrage(ColorBarrageIM msg) {
        realFragment.showColorBarrage(msg);
    }

    public void showLiveAnimal(Live.LiveAnimal liveAnimal) {
        realFragment.updateLiveAnimal(liveAnimal);
    }

    public void showBeatAnimal(BeatAnimalBag beatAnimalBag) {
        realFragment.showBeatAnimalBag(beatAnimalBag);
    }

    public void resetLive() {
        realFragment.updateFollowButton();
    }

    /**
     * Returns the real fragment's own maiStatusByUser field, so callers get the same map object
     * that field refers to at the time of the call, not a snapshot.
     */
    public Map<String, String> getMemberState() {
        return realFragment.maiStatusByUser;
    }

    public void showLiveNotify(LiveNotify notify) {
        realFragment.showLiveNotify(notify);
    }

    public void setPanelOpen(boolean open) {
        realFragment.refreshRoom(open);
    }

    public void setBarrageEnabled(boolean flag) {
        realFragment.showSendGiftDialog(flag);
    }

    /**
     * Fixed two-page adapter over the child fragment manager; it hands out the two pre-built
     * fragments instead of creating new ones in getItem.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the blank page, and any other position, in practice 1, is the real
            // overlay.
            return position == 0 ? blankFragment : realFragment;
        }

        @Override
        public int getCount() {
            // Must stay in step with getItem and with setCurrentItem(1) in onCreateView.
            return 2;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // 通过反射清空 Fragment 持有的 mChildFragmentManager
        Class fragmentClass = Fragment.class;
        try {
            // The field is looked up on the support Fragment class itself, since getDeclaredField
            // does not search superclasses. It is then set on this instance after setAccessible
            // lifts the private access check.
            Field childManagerField = fragmentClass.getDeclaredField("mChildFragmentManager");
            childManagerField.setAccessible(true);
            childManagerField.set(this,null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }
}
