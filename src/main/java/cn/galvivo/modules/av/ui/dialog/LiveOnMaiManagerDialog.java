/*
 * Builds a bottom-anchored dialog with two swipeable pages: users who applied to join the host's
 * mic link, and the room's online audience. Both lists share one row binder, which picks each
 * row's buttons from the caller's userStateMap. Row clicks send numbered group commands through
 * the live activity's presenter and rewrite that map. Invites and accepts also post a 30-second
 * timeout to timeoutHandler, which reverts the user's state if the link is still connecting.
 * setLiveActivity and setUserStateMap must be called before rows are bound or clicked, because
 * binding and clicks use both without a null check.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.ui.activity.LiveNewActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.RoomStats;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.V4TopPagerView;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The dialog is its own ViewPager listener, so switching pages reloads the page being shown.
 */
public class LiveOnMaiManagerDialog extends Dialog implements ViewPager.OnPageChangeListener {

    private Context context;
    private View rootView;
    private ViewPager viewPager;

    /**
     * The two list views are typed with the inner holder class, so both render rows through the
     * same UserUnifyListener.
     */
    private XBaseView<User, UserUnifyListener.UserViewHolder> applyListView;
    private XBaseView<User, UserUnifyListener.UserViewHolder> onlineListView;

    private BlankView applyBlankView;
    private BlankView onlineBlankView;

    // 直播页面
    private LiveNewActivity liveActivity;
    // 用户连麦状态
    private Map<String, String> userStateMap;

    public void setLiveActivity(LiveNewActivity liveActivity) {
        this.liveActivity = liveActivity;
    }

    /**
     * Only the reference is stored, so this dialog and the live activity read and write the same
     * map. Keys are user ids made by ChatOpener.integerToString. Values are state strings such as
     * apply_up_video_mai, connecting_audio or on_video_maiing.
     */
    public void setUserStateMap(Map<String, String> userStateMap) {
        this.userStateMap = userStateMap;
    }

    /**
     * Supplies data only for the online page. onRefresh and onLoadMore pass this loader together
     * with onlineListView, and the apply page never calls them.
     */
    private BaseListLoader.DataSource dataLoader = new BaseListLoader.EmptyDataSource<User>() {

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public List<User> fetchList(boolean isRefresh) {
            // A refresh always asks for the first 20 users of the current room, whatever isRefresh
            // says. A null response is passed on as null.
            RoomStats roomData = ServerApi.getRoomData(CurLiveInfo.room_id, "list", 0, 20);
            if (roomData == null) {
                return null;
            }
            return roomData.users;
        }

        @Override
        public List<User> loadPage(int index) {
            // The offset comes from how many rows the online list already holds, not from index.
            // For example, with 40 users loaded, the request starts at 40 and asks for the next
            // 20.
            RoomStats roomData = ServerApi.getRoomData(CurLiveInfo.room_id, "list", onlineListView.getData().size(),
                    20);
            if (roomData == null) {
                return null;
            }
            return roomData.users;
        }

        @Override
        public void setLoadComplete(boolean nomore) {
            // The online refresh spinner stops and the empty hint is re-evaluated only when the
            // loader reports no more data.
            if (nomore) {
                onlineBlankView.stopRefresh();
                updateOnlineEmptyView();
            }
        }
    };

    /**
     * Receives two delayed messages, each carrying a user id string. What 10 is posted after an
     * invite choice in the invite dialog. What 11 is posted after the up-mai button is pressed.
     * Both fire 30000 ms later.
     */
    private Handler timeoutHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Without an activity or presenter, no command can be sent, so the message is dropped.
            if (liveActivity == null || liveActivity.getLivePresenter() == null) {
                return false;
            }
            switch (msg.what) {
                case 10: {
                    // 邀请连麦请求超时
                    String userId = (String) msg.obj;
                    // The timeout acts only while the user is still in a connecting state. If the
                    // state has moved on, for example to on_video_maiing, or the entry is gone,
                    // nothing happens.
                    if (userStateMap.containsKey(userId)) {
                        String state = userStateMap.get(userId);
                        if (state.equals("connecting_video")) {
                            ToastUtil.showToast(context, "邀请连麦超时，请重试");
                            // The video invite is withdrawn with command 2057, and the audio
                            // invite below with 2067. Removing the entry makes the row show the
                            // invite button again after the rebind.
                            liveActivity.getLivePresenter().sendGroupCmd(2057, userId);
                            userStateMap.remove(userId);
                            onlineListView.getItemAdapter().notifyDataSetChanged();
                        } else if (state.equals("connecting_audio")) {
                            ToastUtil.showToast(context, "邀请连麦超时，请重试");
                            liveActivity.getLivePresenter().sendGroupCmd(2067, userId);
                            userStateMap.remove(userId);
                            onlineListView.getItemAdapter().notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 11: {
                    // 同意连麦请求超时
                    String userId = (String) msg.obj;
                    if (userStateMap.containsKey(userId)) {
                        String state = userStateMap.get(userId);
                        if (state.equals("connecting_video")) {
                            ToastUtil.showToast(context, "连麦超时，请重试");
                            // The user returns to the matching apply state, so their row in the
                            // apply list shows the up-mai button again.
                            userStateMap.put(userId, "apply_up_video_mai");
                            refreshApplyList();
                        } else if (state.equals("connecting_audio")) {
                            ToastUtil.showToast(context, "连麦超时，请重试");
                            userStateMap.put(userId, "apply_up_audio_mai");
                            refreshApplyList();
                        }
                    }
                    break;
                }
            }
            return false;
        }
    });

    public LiveOnMaiManagerDialog(Context context) {
        super(context);
        this.context = context;
        // The no-title feature has to be requested before onCreate calls setContentView, so it is
        // set here in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live_onmai_manager);

        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window is stretched to the full screen width and pinned to the bottom, which fits
        // the slide-in animation used in show.
        lp.width = MyApplication.getScreenRect().width();
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(lp);

        rootView = findViewById(R.id.live_manager_root_view);

        V4TopPagerView tableView = (V4TopPagerView) findViewById(R.id.top_pager_view);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        // Viewpager
        List<View> pageViews = new ArrayList<View>();
        View applyPage;
        // 申请连麦列表
        applyPage = getLayoutInflater().inflate(R.layout.viewpager_recycler_view, null);
        applyListView = (XBaseView<User, UserUnifyListener.UserViewHolder>) applyPage.findViewById(R.id.recycler_view);
        applyBlankView = (BlankView) applyPage.findViewById(R.id.blank_view);
        // 在线列表
        View onlinePage = getLayoutInflater().inflate(R.layout.viewpager_recycler_view, null);
        onlineListView = (XBaseView<User, UserUnifyListener.UserViewHolder>) onlinePage.findViewById(R.id.recycler_view);
        onlineBlankView = (BlankView) onlinePage.findViewById(R.id.blank_view);

        // 设置列表
        applyListView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        onlineListView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        // The apply list never loads from the network. It changes only through addApplyUsers,
        // refreshApplyList, and the down-mai handling.
        applyListView.setPullRefreshEnable(false);
        applyListView.setPullLoadEnable(false);

        applyBlankView.setPullRefreshEnable(false);
        applyBlankView.setPullLoadEnable(false);
        // Only the online blank view allows pull-to-refresh, so an empty audience page can still
        // be reloaded.
        onlineBlankView.setPullRefreshEnable(true);
        onlineBlankView.setPullLoadEnable(false);

        applyBlankView.setImageResource(R.drawable.none_small);
        onlineBlankView.setImageResource(R.drawable.none_small);

        // One binder instance serves both lists. Its refresh and load-more callbacks always target
        // onlineListView.
        UserUnifyListener listener = new UserUnifyListener();
        applyListView.setUnifyListener(listener);
        onlineListView.setUnifyListener(listener);

        // Page order matters: index 0 is the apply list and index 1 is the online list.
        // onPageSelected, the down-mai branch and the title order below all rely on it.
        pageViews.add(applyPage);
        pageViews.add(onlinePage);

        LiveOnMaiManagerViewPagerAdapter adapter = new LiveOnMaiManagerViewPagerAdapter(pageViews);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);

        // 设置顶部TableView
        List<String> objs = new ArrayList<String>();
        // Titles are added in the same order as the pages, so each tab label lines up with its
        // page.
        objs.add(MyApplication.getResString(R.string.apply_up_mai));
        objs.add(MyApplication.getResString(R.string.users_online));

        tableView.adjustNavigator();
        tableView.setViewPager(viewPager);
        tableView.setTopPagerListener(new V4TopPagerView.TitleProvider<String>() {

            @Override
            public String getTitle(String item) {
                return item;
            }
        });
        tableView.setObjectList(objs);

        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    /**
     * Shows the blank view with its hint when the apply list has no rows, and hides it otherwise.
     * Callers run it after every change to the apply data.
     */
    public void updateApplyEmptyView() {
        // 判断UserList是否为空
        if (applyListView.getData().size() > 0) {
            applyBlankView.setVisibility(View.GONE);
        } else {
            applyBlankView.setVisibility(View.VISIBLE);
            applyBlankView.updateInfo("当前没有人申请连麦~", true);
        }
    }

    public void updateOnlineEmptyView() {
        // 判断UserList是否为空
        if (EmptyCheckUtil.hasCollectionItems(onlineListView.getData())) {
            onlineBlankView.setVisibility(View.GONE);
        } else {
            onlineBlankView.setVisibility(View.VISIBLE);
            onlineBlankView.updateInfo("当前直播间没有观众，快去分享给好友吧~", true);
        }
    }

    public XBaseView<User, UserUnifyListener.UserViewHolder> getApplyListView() {
        return applyListView;
    }

    /**
     * The users are appended as given, so a user added twice appears twice in the list.
     */
    public void addApplyUsers(List<User> users) {
        applyListView.getItemAdapter().appendItems(users);
        updateApplyEmptyView();
    }

    /**
     * Rebinds the rows so they pick up new states in userStateMap, then re-checks the empty hint.
     */
    public void refreshApplyList() {
        applyListView.getItemAdapter().notifyDataSetChanged();
        updateApplyEmptyView();
    }

    public void refreshOnlineList() {
        onlineListView.getItemAdapter().notifyDataSetChanged();
        updateOnlineEmptyView();
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int pageIndex) {
        // Selecting the apply page only rebinds local data. Selecting the online page starts a
        // network refresh through dataLoader.
        if (pageIndex == 0) {
            refreshApplyList();
        } else if (pageIndex == 1) {
            onlineListView.startRefresh();
        }
    }

    public int getCurrentPageIndex() {
        return viewPager.getCurrentItem();
    }

    @Override
    public void show() {
        super.show();
        // 自己出来都是重置到第一页
        viewPager.setCurrentItem(0);

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.bottom_slide_in);
        rootView.startAnimation(animation);
    }

    @Override
    public void dismiss() {
        // The real dismiss is delayed by 300 ms on the main handler, so the slide-out animation
        // can play on the still-visible window.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.bottom_slide_out);
        rootView.startAnimation(animation);

        MyApplication.getMainHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                LiveOnMaiManagerDialog.super.dismiss();
            }
        }, 300);

    }

    /**
     * Binds rows for both lists and drives loading for the online list. Each row's controls are
     * chosen from the user's entry in userStateMap.
     */
    public class UserUnifyListener extends BaseListLoader<User, UserUnifyListener.UserViewHolder> {

        public class UserViewHolder extends ItemViewHolder {

            private HeadIconView iconView;
            private TextView nameText;
            private ImageView genderIcon;
            private ImageView ageIcon;

            private ImageView upMaiButton;
            private ImageView downMaiButton;
            private ImageView upMaiingIcon;
            private ImageView inviteUpMaiButton;

            private OnMaiActionListener clickListener;

            public UserViewHolder(View convertView, boolean initViews) {
                super(convertView, initViews);
                // Views are looked up and the click listener is attached only when initViews is
                // true. Otherwise every field stays null.
                if (initViews) {
                    // Each row is forced to the full screen width, matching the dialog's window
                    // width.
                    ViewGroup.LayoutParams lp = convertView.getLayoutParams();
                    lp.width = MyApplication.getScreenRect().width();
                    convertView.setLayoutParams(lp);
                    iconView = (HeadIconView) convertView.findViewById(R.id.item_user_icon);
                    nameText = (TextView) convertView.findViewById(R.id.item_user_name);
                    genderIcon = (ImageView) convertView.findViewById(R.id.item_user_gender);
                    ageIcon = (ImageView) convertView.findViewById(R.id.item_user_age);
                    upMaiButton = (ImageView) convertView.findViewById(R.id.up_mai);
                    downMaiButton = (ImageView) convertView.findViewById(R.id.down_mai);
                    upMaiingIcon = (ImageView) convertView.findViewById(R.id.up_maiing);
                    inviteUpMaiButton = (ImageView) convertView.findViewById(R.id.invite_up_mai);
                    // Each holder owns a single listener, and bindItem points it at the current
                    // user. A recycled row therefore acts on the user it now shows.
                    clickListener = new OnMaiActionListener();
                    iconView.setOnClickListener(clickListener);
                    upMaiButton.setOnClickListener(clickListener);
                    downMaiButton.setOnClickListener(clickListener);
                    inviteUpMaiButton.setOnClickListener(clickListener);
                }
            }

        }

        @Override
        protected Context getLoaderContext() {
            return context;
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_live_user_manager;
        }

        @Override
        public UserViewHolder createHolder(View convertView, boolean initViews) {
            return new UserViewHolder(convertView, initViews);
        }

        @Override
        public void bindItem(UserViewHolder holder, int position, User item, int itemCount) {
            holder.iconView.setHeadIcon(null, item.getIcon(), item.getVip());
            holder.nameText.setText(item.getName());
            String gender = item.getGender();
            holder.genderIcon.setVisibility(EmptyCheckUtil.hasText(gender) ? View.VISIBLE : View.GONE);
            if (EmptyCheckUtil.hasText(gender)) {
                holder.genderIcon.setImageResource(gender.equals("male") ? R.drawable.man : R.drawable.woman);
            }

            // Every optional control is hidden first because rows are recycled. The state check
            // below then turns on at most one control.
            holder.ageIcon.setVisibility(View.GONE);

            holder.inviteUpMaiButton.setVisibility(View.GONE);

            holder.upMaiButton.setVisibility(View.GONE);
            holder.downMaiButton.setVisibility(View.GONE);
            holder.upMaiingIcon.setVisibility(View.GONE);

            // Apply states show the up-mai button, on-mai states show the down-mai button, and
            // connecting states show the in-progress icon. A user with no entry gets the invite
            // button. An entry with any other state leaves all four controls hidden.
            if (userStateMap.containsKey(ChatOpener.integerToString(item.getIdInServer()))) {
                String state = userStateMap.get(ChatOpener.integerToString(item.getIdInServer()));
                if (state.equals("apply_up_audio_mai") || state.equals("apply_up_video_mai")) {
                    holder.upMaiButton.setVisibility(View.VISIBLE);
                } else if (state.equals("on_audio_maiing") || state.equals("on_video_maiing")) {
                    holder.downMaiButton.setVisibility(View.VISIBLE);
                } else if (state.equals("connecting_audio") || state.equals("connecting_video")) {
                    holder.upMaiingIcon.setVisibility(View.VISIBLE);
                }
            } else {
                holder.inviteUpMaiButton.setVisibility(View.VISIBLE);
            }

            holder.clickListener.setUser(item);
        }

        @Override
        public void onRefresh(boolean isManul) {
            // Refreshes always reload the online list from offset 0, using dataLoader.
            refreshData(onlineListView, (Activity) context, 0, 0, dataLoader, isManul);
        }

        @Override
        public void onLoadMore(boolean isManul) {
            loadMore(onlineListView, dataLoader);
        }

        @Override
        public void onItemClick(View v, User item) {}

    }

    /**
     * Handles every clickable control in a row, acting on the user set by the last bindItem.
     */
    public class OnMaiActionListener implements View.OnClickListener {

        private User user;
        /**
         * Links the choice callbacks and the dismiss listener. It is set when a mic type is chosen
         * and cleared on dismiss, so a timeout is posted only if a choice was made.
         */
        private boolean inviteSent;

        public void setUser(User user) {
            this.user = user;
        }

        /**
         * 得到当前连麦人数
         */
        private int countOnMaiUsers() {
            // The host's own entry is skipped, and connecting and on-mai states are counted. For
            // example, host on_video_maiing, A connecting_audio, B on_audio_maiing and C
            // apply_up_video_mai give a count of 2.
            int onMaiCount = 0;
            for (Map.Entry<String, String> entry : userStateMap.entrySet()) {
                if (entry.getKey().equals(CurLiveInfo.hostID)) {
                    continue;
                }
                String state = entry.getValue();
                if (state.equals("connecting_audio")) {
                    onMaiCount++;
                } else if (state.equals("connecting_video")) {
                    onMaiCount++;
                } else if (state.equals("on_video_maiing")) {
                    onMaiCount++;
                } else if (state.equals("on_audio_maiing")) {
                    onMaiCount++;
                }
            }

            return onMaiCount;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.invite_up_mai: // 邀请上麦
                    // At most 3 non-host users may be connecting or linked at once. A fourth
                    // invite is refused with a toast.
                    if (countOnMaiUsers() >= 3) {
                        ToastUtil.showToast(context, MyApplication.getResString(R.string.upper_limit));
                        return;
                    }
                    final MessageDialog messageDialog = new MessageDialog(context);
                    messageDialog.setContentText(MyApplication.getResString(R.string.select_request_invite_onmai_style));
                    messageDialog.setLeftText(MyApplication.getResString(R.string.audio_on_mai));
                    messageDialog.setRightText(MyApplication.getResString(R.string.video_on_mai));
                    messageDialog.show();
                    messageDialog.setListener(new MessageDialog.ButtonCallback() {

                        @Override
                        public void onPositive() {
                            inviteSent = true;
                            liveActivity.getLivePresenter().sendGroupCmd(2049,
                                    ChatOpener.integerToString(user.getIdInServer()));
                            userStateMap.put(ChatOpener.integerToString(user.getIdInServer()), "connecting_video");
                        }

                        @Override
                        public void onNegative() {
                            inviteSent = true;
                            liveActivity.getLivePresenter().sendGroupCmd(2064,
                                    ChatOpener.integerToString(user.getIdInServer()));
                            userStateMap.put(ChatOpener.integerToString(user.getIdInServer()), "connecting_audio");
                        }

                    });
                    messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Runs when the invite dialog closes. It rebinds the online list, then
                            // starts the 30-second invite timeout (what 10) for this user.
                            if (inviteSent) {
                                inviteSent = false;
                                onlineListView.getItemAdapter().notifyDataSetChanged();
                                Message msg = Message.obtain();
                                msg.what = 10;
                                msg.obj = ChatOpener.integerToString(user.getIdInServer());
                                timeoutHandler.sendMessageDelayed(msg, 30000);
                                timeoutHandler.removeMessages(11);
                            }
                        }
                    });
                    break;

                case R.id.up_mai: // 上麦
                    if (countOnMaiUsers() >= 3) {
                        ToastUtil.showToast(context, MyApplication.getResString(R.string.upper_limit));
                        return;
                    }

                    // Only a video applicant is accepted as video, with command 2061. Every other
                    // state, including a missing entry, is accepted as audio with command 2069.
                    if ("apply_up_video_mai".equals(userStateMap.get(ChatOpener
                            .integerToString(user.getIdInServer())))) {
                        liveActivity.getLivePresenter().sendGroupCmd(2061,
                                ChatOpener.integerToString(user.getIdInServer()));
                        userStateMap.put(ChatOpener.integerToString(user.getIdInServer()), "connecting_video");
                    } else {
                        liveActivity.getLivePresenter().sendGroupCmd(2069,
                                ChatOpener.integerToString(user.getIdInServer()));
                        userStateMap.put(ChatOpener.integerToString(user.getIdInServer()), "connecting_audio");
                    }
                    // Only the page currently shown is rebound to show the connecting icon.
                    if (viewPager.getCurrentItem() == 0) {
                        refreshApplyList();
                    } else {
                        onlineListView.getItemAdapter().notifyDataSetChanged();
                    }
                    // Starts the 30-second accept timeout (what 11). If the user is still
                    // connecting when it fires, they go back to their apply state.
                    Message msg = Message.obtain();
                    msg.what = 11;
                    msg.obj = ChatOpener.integerToString(user.getIdInServer());
                    timeoutHandler.sendMessageDelayed(msg, 30000);
                    timeoutHandler.removeMessages(10);
                    break;
                case R.id.down_mai: // 下麦
                    // Only "on_video_maiing" is taken down as video (2050). Every other state
                    // takes the audio path, which also calls addMemberView.
                    if ("on_video_maiing".equals(userStateMap.get(ChatOpener
                            .integerToString(user.getIdInServer())))) {
                        liveActivity.getLivePresenter().sendGroupCmd(2050,
                                ChatOpener.integerToString(user.getIdInServer()));
                    } else {
                        liveActivity.getLivePresenter().sendGroupCmd(2072,
                                ChatOpener.integerToString(user.getIdInServer()));
                        liveActivity.addMemberView(ChatOpener.integerToString(user.getIdInServer()));
                    }

                    // The live activity is told about the user's change after the down command is
                    // sent.
                    liveActivity.updateAvUser(ChatOpener.integerToString(user.getIdInServer()));

                    // 从连麦列表中删除
                    userStateMap.remove(ChatOpener.integerToString(user.getIdInServer()));
                    // 更新连麦申请列表
                    if (viewPager.getCurrentItem() != 0) {
                        // On the online page, the user's row is also removed from the apply list.
                        // The loop stops at the first match, so the index shift from remove never
                        // affects later iterations.
                        for (int i = 0; i < applyListView.getData().size(); i++) {
                            User appliedUser = applyListView.getData().get(i);
                            if (user.getIdInServer().equals(appliedUser.getIdInServer())) {
                                applyListView.getData().remove(appliedUser);
                                refreshApplyList();
                                break;
                            }
                        }
                        onlineListView.getItemAdapter().notifyDataSetChanged();
                    } else {
                        applyListView.getItemAdapter().addItem(user);
                    }
                    break;
                case R.id.item_user_icon: // 点头像查看详情
                    // Opens the profile dialog for the tapped user. The listener is set after
                    // show.
                    LiveUserInfoDialog2 userInfoDialog = new LiveUserInfoDialog2(context);
                    userInfoDialog.setUserId(ChatOpener.integerToString(user.getIdInServer()));
                    userInfoDialog.show();
                    userInfoDialog.setListener(new LiveUserInfoDialog2.UserInfoListener() {

                        @Override
                        public void onFollowChanged(String id, int state) {
                            // Follow changes matter here only when the followed id is the host's.
                            // The state is stored, a nonzero state triggers getNoRoomId, and the
                            // live view is redrawn.
                            if (CurLiveInfo.hostID.equals(id)) {
                                MySelfInfo.getInstance().setFollowState(state);
                                if (state != 0 && liveActivity.getLivePresenter() != null) {
                                    liveActivity.getLivePresenter().getNoRoomId();
                                }
                                liveActivity.refreshLiveView();
                            }
                        }

                        @Override
                        public void onEnterProfile(String id) {
                            // Stores the target user id, then asks the presenter to exit the live
                            // room, if one exists.
                            CurLiveInfo.toUserId = Integer.parseInt(id);
                            if (liveActivity.getLivePresenter() != null) {
                                liveActivity.getLivePresenter().exitLiveWithMessage(true, true);
                            }
                        }
                    });
                    break;
            }
        }

    }

    /**
     * Serves a fixed list of prebuilt views. The same View objects are added and removed, so each
     * page keeps its list state while it is off screen.
     */
    public class LiveOnMaiManagerViewPagerAdapter extends PagerAdapter {

        private List<View> pageViews;

        public LiveOnMaiManagerViewPagerAdapter(List<View> pageViews) {
            this.pageViews = pageViews;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object returned by instantiateItem is the page view itself, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

    }
}
