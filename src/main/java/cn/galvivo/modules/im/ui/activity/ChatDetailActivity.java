/*
 * Runs a single chat screen, one-to-one or group, by building a ChatView inside the container from
 * the intent's form_id, chat_type and groupkind extras. For groups of kind "group" it takes a
 * group number from the text after the last underscore of the group id. With that number it loads
 * a server status bar and polls the member list every five seconds through timerHandler message
 * 107. The status bar and the group-video strip share the statusBarShown, hasMembers and
 * statusBarDismissed flags, which decide which of the two is visible. Top-bar buttons open a peer
 * menu (block, clear, report) or a group menu (mute, managers, invite), EventBus events close the
 * screen or show the follow prompt, and the ChatView reports typing and title changes back through
 * onResult.
 */
package cn.galvivo.modules.im.ui.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.av.presenter.GroupLiveEnterPresenter;
import cn.galvivo.modules.group.activity.GroupManagerSettingListActivity;
import cn.galvivo.modules.group.activity.GroupZoneActivity;
import cn.galvivo.modules.im.model.bean.DelConverEvent;
import cn.galvivo.modules.im.model.bean.ExitGroupEvent;
import cn.galvivo.modules.im.model.bean.FollowEvent;
import cn.galvivo.modules.im.model.bean.GroupMembers;
import cn.galvivo.modules.im.model.bean.GroupStatusBar;
import cn.galvivo.modules.im.presenter.BlacklistManager;
import cn.galvivo.modules.im.ui.adapter.GroupMemberAdapter2;
import cn.galvivo.modules.im.ui.views.ChatView;
import cn.galvivo.modules.im.ui.views.MultiImageTopBar;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.ColorVUserActivity;
import cn.galvivo.ui.activity.PostActivity;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import com.tencent.TIMCallBack;
import com.tencent.TIMConversationType;
import com.tencent.TIMFriendResult;
import com.tencent.TIMFriendStatus;
import com.tencent.TIMGroupBaseInfo;
import com.tencent.TIMGroupManager;
import com.tencent.TIMGroupMemberInfo;
import com.tencent.TIMGroupMemberRoleType;
import com.tencent.TIMGroupReceiveMessageOpt;
import com.tencent.TIMGroupSelfInfo;
import com.tencent.TIMValueCallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens to three sources: its own clicks, window layout passes for keyboard height, and two
 * callbacks. GroupMemberAdapter2 calls onLoadMore to page the member strip, and ChatView calls
 * onResult through setCallBack.
 */
public class ChatDetailActivity extends BaseActivity
        implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener,
        GroupMemberAdapter2.GroupMemberListener, ResultCallback {
    /**
     * Holds the current ChatView; handleIntent removes all children before adding a new one, so
     * only one conversation is shown at a time.
     */
    private RelativeLayout container;
    private RelativeLayout attentionLayout;
    private LinearLayout groupVideoLayout;
    private BaseRecyclerView<GroupMembers.Member, GroupMemberAdapter2.GroupMemberRecyclerViewHolder> membersView;

    private ChatView chatView;
    /**
     * Suffix of groupId after its last underscore, set only for groups of kind "group" and reset
     * to null for every new conversation; the status bar, member polling, zone, manager and invite
     * screens all need it.
     */
    private String groupNum;
    /**
     * Starts empty and is restored on the top bar three seconds after a typing notice, so it must
     * hold the last title ChatView reported.
     */
    private String title = "";
    private Handler uiHandler;
    /**
     * True only when the groupkind extra equals "group"; handleIntent resets it before reading the
     * new intent.
     */
    private boolean isGroup = false;
    /**
     * Assigned only in loadSelfInfo, only ever to true, and handed to the manager settings screen.
     */
    private boolean isOwner = false;
    /**
     * Starts at -1 so the first layout pass normally differs from it and pushes an initial margin
     * into the ChatView.
     */
    private int lastKeyboardHeight = -1;

    private MultiImageTopBar topBar;
    private View rightButton;
    private ImageView secondRightButton;
    /**
     * Stays null until the group's receive option is loaded; while it is null the group menu
     * leaves out the mute item.
     */
    private String muteLabel;

    /**
     * Holds a TIMConversationType name; a blank extra falls back to C2C, so the click handler
     * always sees one of the two names or another given value.
     */
    private String chatType;
    private String groupId;
    /**
     * Set from form_id for one-to-one chats; handleIntent compares it with a new form_id to spot a
     * repeat open of the same peer, and the follow, block and report actions all use it.
     */
    private String peerId;
    /**
     * Tracks the group's receive option; after a successful change the menu flips it locally
     * instead of reloading it.
     */
    private TIMGroupReceiveMessageOpt receiveMsgOpt;

    /**
     * Null until getSelfInfo returns, so owner-only menu items stay hidden until then.
     */
    private TIMGroupMemberRoleType selfRole;

    //群状态
    private View statusBarLayout;//消息条布局
    private TextView statusBarText;//消息条文字
    private ImageView statusBarClose;//消息条关闭按钮

    //群房间
    private TextView userCountText;

    //关注
    private TextView attentionText;//关注按钮

    /**
     * Blocks a second follow request while one AsyncTask is still running; cleared when the result
     * comes back.
     */
    private boolean isFollowPending = false;

    private ImageView moreButton;
    /**
     * Last successful status-bar response; a tap on the bar follows its route.
     */
    private GroupStatusBar statusBarInfo;

    /**
     * True while a loaded status bar is visible; loadMembers shows the video strip only while this
     * is false.
     */
    private boolean statusBarShown;
    /**
     * True when the latest member load returned users; loadGroupStatus uses it to decide whether
     * it should schedule the auto-hide itself.
     */
    private boolean hasMembers;
    /**
     * Makes the 20-second auto-hide of the status bar get posted at most once. It is never
     * cleared, so this holds for the whole activity even across new intents.
     */
    private boolean statusBarDismissed;

    /**
     * Room id from the latest member-list response, 0 until one arrives; enterLive passes it to
     * joinLive.
     */
    private int roomId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_chat_detail);
        uiHandler = new Handler();

        topBar = findViewById(com.moxin.caipai.R.id.top_bar);
        findViewById(R.id.topBarLeftImage).setOnClickListener(this);

        rightButton = findViewById(R.id.topBarRightImage);
        rightButton.setOnClickListener(this);

        secondRightButton = findViewById(R.id.topBarSecondRightImage);
        secondRightButton.setOnClickListener(this);

        //主体
        container = findViewById(R.id.container);

        //群视频
        groupVideoLayout = findViewById(R.id.ll_group_video);

        //普通群的状态条
        statusBarLayout = findViewById(R.id.status_bar);
        statusBarText = findViewById(R.id.status_bar_text);
        statusBarClose = findViewById(R.id.status_bar_close);
        statusBarLayout.setOnClickListener(this);
        statusBarClose.setOnClickListener(this);

        //更多按钮
        moreButton = findViewById(R.id.iv_group_more);
        moreButton.setOnClickListener(this);
        //房间成员列表
        membersView = findViewById(R.id.rv_group_user);

        //关注
        attentionLayout = findViewById(R.id.rl_attention);
        attentionText = findViewById(R.id.tv_attention);
        attentionText.setOnClickListener(this);

        // Horizontal member strip; the adapter gets this activity as listener, which is how
        // onLoadMore pages more members in.
        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(this,
                LinearLayout.HORIZONTAL, false);
        membersView.setLayoutManager(layoutManager);
        membersView.setUnifyListener(new GroupMemberAdapter2(this, true));

        //房间成员个数
        userCountText = findViewById(R.id.tv_user_count);
        userCountText.setOnClickListener(v -> enterLive());

        // Hidden until loadMembers finds at least one user.
        groupVideoLayout.setVisibility(View.GONE);

        // Registered before handleIntent so the exit and follow events are already received for
        // the first conversation; unregistered in onDestroy.
        EventBus.getDefault().register(this);
        handleIntent(getIntent());

        // Added last so onGlobalLayout runs once views and chatView exist; removed again in
        // onDestroy.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    //进入群视频播放
    private void enterLive() {
        // Joins using roomId from the last member load; before any load succeeds this is 0.
        GroupLiveEnterPresenter enterPresenter = new GroupLiveEnterPresenter(this);
        enterPresenter.joinLive(roomId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void loadGroupMembers() {
        // Gets the full member list from the IM SDK only to count it. An error or an empty list
        // leaves the ChatView's count unchanged, and chatView is read when the callback runs, so
        // the count goes to the view current at that time.
        TIMGroupManager.getInstance().getGroupMembers(groupId, new TIMValueCallBack<List<TIMGroupMemberInfo>>() {
            @Override
            public void onError(int i, String s) {
            }

            @Override
            public void onSuccess(List<TIMGroupMemberInfo> timGroupMemberInfos) {
                if (EmptyCheckUtil.hasCollectionItems(timGroupMemberInfos)) {

                    int groupMemberCount = timGroupMemberInfos.size();
                    if (chatView != null) {
                        chatView.setMemberCount(groupMemberCount);
                    }
                }
            }
        });
    }

    private void handleIntent(Intent intent) {
        // form_id is a peer id for one-to-one chats and a group id for group chats.
        String formId = intent.getStringExtra("form_id");
        attentionLayout.setVisibility(View.GONE);
        // A repeat open for the current peer keeps the existing view and only reloads its room
        // info, as happens after a follow.
        if (EmptyCheckUtil.hasText(peerId) && peerId.equals(formId)) {
            //关注了
            if (chatView != null) {
                chatView.loadRoomInfo();
            }
            return;
        }

        // A repeat open for the current group keeps everything as it is, including polling.
        if (EmptyCheckUtil.hasText(groupId) && groupId.equals(formId)) {
            //群没有变化
            return;
        }

        // Stops the previous group's polling before switching, so an old group number is not
        // polled after a switch.
        timerHandler.removeMessages(107);
        groupVideoLayout.setVisibility(View.GONE);
        topBar.hideSecondRightImage();

        // Reset before the new intent is read so group-only state from the previous conversation
        // does not carry over.
        isGroup = false;
        groupNum = null;

        String isGroupStr = intent.getStringExtra("groupkind");
        if (EmptyCheckUtil.hasText(isGroupStr)) {
            isGroup = isGroupStr.equals("group");
        }


        chatType = intent.getStringExtra("chat_type");
        // A missing or blank chat_type is treated as a one-to-one chat.
        if (EmptyCheckUtil.isBlankText(chatType)) {
            chatType = TIMConversationType.C2C.name();
        }

        if (chatType.equals(TIMConversationType.C2C.name())) {
            //单聊
            if (!EmptyCheckUtil.hasText(formId)) {
                finish();
                return;
            }
            int peer;
            // The peer id must parse as an int; for example "abc" throws and closes the screen
            // instead of opening a chat.
            try {
                peer = Integer.parseInt(formId);
            } catch (Exception e) {
                finish();
                return;
            }
            // A peer of -1 builds no ChatView, so the container keeps whatever it held.
            if (peer != -1) {
                peerId = ChatOpener.integerToString(peer);
                chatView = new ChatView(this, formId);
                chatView.setCallBack(ChatDetailActivity.this);
                container.removeAllViews();
                container.addView(chatView);
            }
        } else if (chatType.equals(TIMConversationType.Group.name())) {
            groupId = formId;

            //普通群
            if (isGroup) {
                if (groupId != null) {
                    // For "post_123", lastIndexOf gives 4, index 5, groupNum "123". An id ending
                    // in "_" gives index equal to length, so there is no groupNum and no polling;
                    // an id without "_" gives index 0 and the whole id is used.
                    int index = groupId.lastIndexOf("_") + 1;
                    if (index < groupId.length()) {
                        groupNum = groupId.substring(index);
                        topBar.setRightSecondImage(R.drawable.nav_zone_icon);
                        loadGroupStatus();
                        loadMembers(true, 0);
                        // First poll runs five seconds later; after that timerHandler reschedules
                        // itself.
                        timerHandler.sendEmptyMessageDelayed(107, 5000);
                    }
                }
                loadGroupMembers();
            }

            String titleStr = intent.getStringExtra("group_name");
            if (EmptyCheckUtil.hasText(titleStr)) {
                topBar.setTitle(titleStr);
            }

            // Checked after the group-number step, so an empty group id still closes the screen
            // before any ChatView is built.
            if (!EmptyCheckUtil.hasText(groupId)) {
                finish();
                return;
            }

            chatView = new ChatView(this, groupId, "Group", true);
            container.removeAllViews();
            container.addView(chatView);

            //是否是群视频
            if (isGroup) {
                chatView.setIsGroupLive(true);
            } else {
                chatView.setIsGroupLive(false);
            }

            //获取自己在群里的角色和消息接收设置
            loadSelfInfo();
        }

        // When the ChatView reports onInit, this screen closes.
        if (chatView != null) {
            // Attached to whichever ChatView is current, so a new conversation replaces the
            // listener along with the view.
            chatView.setInitListener(new ChatView.InitListener() {
                @Override
                public void onInit() {
                    ChatDetailActivity.this.finish();
                }
            });
        }
    }

    //加载状态条
    private void loadGroupStatus() {
        // Only groups of kind "group" have a groupNum, so other chats never request a status bar.
        if (EmptyCheckUtil.isBlankText(groupNum)) {
            return;
        }
        RetrofitManager.getInstance().getApi().getGroupStatus(groupNum).enqueue(new Callback<BaseResponse<GroupStatusBar>>() {
            @Override
            public void onResponse(Call<BaseResponse<GroupStatusBar>> call, Response<BaseResponse<GroupStatusBar>> response) {
                if (response != null && response.body() != null && response.body().data != null) {
                    // Any other state, a missing body or a failure leaves the bar and the video
                    // strip as they were.
                    if (response.body().state == 200) {
                        statusBarInfo = response.body().data;
                        //先隐藏群视频
                        groupVideoLayout.setVisibility(View.GONE);
                        //显示状态条
                        statusBarLayout.setVisibility(View.VISIBLE);
                        statusBarText.setText(statusBarInfo.text);
                        statusBarShown = true;

                        // Schedules the hide here only if members are already loaded; otherwise
                        // loadMembers schedules it when users arrive. Both paths share
                        // statusBarDismissed, so only one hide is posted.
                        if (hasMembers) {
                            if (!statusBarDismissed) {
                                statusBarDismissed = true;
                                MyApplication.getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        //隐藏状态条
                                        statusBarShown = false;
                                        // Hiding the bar does not show the video strip itself; the
                                        // next poll sees statusBarShown false and makes the strip
                                        // visible.
                                        statusBarLayout.setVisibility(View.GONE);
                                    }
                                }, 20000);
                            }
                        }

                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<GroupStatusBar>> call, Throwable t) {
            }
        });
    }

    private void loadMembers(boolean refresh, int page) {
        if (EmptyCheckUtil.isBlankText(groupNum)) {
            groupVideoLayout.setVisibility(View.GONE);
            return;
        }

        // Asks for up to 20 members per page in the "chat" scene; page 0 together with refresh
        // replaces the strip.
        RetrofitManager.getInstance().getApi().getGroupMemberList(groupNum, "chat", page, 20).enqueue(new Callback<GroupMembers>() {
            @Override
            public void onResponse(Call<GroupMembers> call, retrofit2.Response<GroupMembers> response) {
                if (response.body() != null) {
                    if (EmptyCheckUtil.hasCollectionItems(response.body().users)) {
                        hasMembers = true;

                        roomId = response.body().room_id;
                        // The video strip and the status bar are never both made visible here:
                        // with the bar showing, the strip waits for the bar's auto-hide.
                        if (!statusBarShown) {
                            groupVideoLayout.setVisibility(View.VISIBLE);
                        } else {
                            if (!statusBarDismissed) {
                                statusBarDismissed = true;
                                MyApplication.getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        //隐藏状态条
                                        statusBarShown = false;
                                        statusBarLayout.setVisibility(View.GONE);
                                    }
                                }, 20000);
                            }
                        }
                        // Polling always passes refresh true and page 0, so the strip is rebuilt
                        // every five seconds, while onLoadMore appends later pages.
                        if (refresh) {
                            //刷新
                            membersView.getItemAdapter().setItems(response.body().users);
                        } else {
                            //加载更多
                            membersView.getItemAdapter().addItems(response.body().users);
                        }
                        // For example member_count 3 gives "3人正在群视频".
                        String countString = response.body().member_count + "人正在群视频";
                        userCountText.setText(countString);
                    } else {
                        //没有值
                        if (refresh) {
                            hasMembers = false;
                            groupVideoLayout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    //没有值
                    if (refresh) {
                        hasMembers = false;
                        groupVideoLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<GroupMembers> call, Throwable t) {
                call.cancel();
                if (refresh) {
                    groupVideoLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    // 在UI线程执行，可以更新UI
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void exitGroupEvent(ExitGroupEvent event) {
        // Compares the event's id with groupNum, the suffix, not the full groupId, so one-to-one
        // chats never match.
        if (event.groupId != null && event.groupId.equals(groupNum)) {
            ChatDetailActivity.this.finish();
        }
    }

    /**
     * 关注更新事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showFollowEvent(FollowEvent event) {
        // Shows the follow prompt; it stays until a follow succeeds or handleIntent hides it for a
        // new conversation.
        if (attentionLayout != null && attentionLayout.getVisibility() != View.VISIBLE) {
            attentionLayout.setVisibility(View.VISIBLE);
        }
    }

    //关注发送者
    private void followPeer() {
        // A second tap while a request is running is ignored.
        if (isFollowPending) {
            return;
        }
        isFollowPending = true;

        new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... values) {
                // Runs the network call off the main thread; the result comes back through
                // onPostExecute on the main thread.
                return ServerApi.followUser(peerId, "chatdetail");
            }

            @Override
            protected void onPostExecute(Integer result) {
                onFollowResult(result);
            }

            protected void onFollowResult(Integer status) {
                isFollowPending = false;
                // Status 1 or 2 counts as success; a null or any other status only clears the
                // pending flag, with no message.
                if (status != null && (status == 1 || status == 2)) {
                    ToastUtil.showToast(ChatDetailActivity.this, "关注成功,可以聊天了");
                    if (attentionLayout != null) {
                        attentionLayout.setVisibility(View.GONE);
                    }

                    //刷新
                    if (chatView != null) {
                        chatView.loadRoomInfo();
                    }

                }
            }

        }.execute();
    }

    //获取用户信息
    private void loadSelfInfo() {
        // The role lookup and the group-list lookup below are independent calls, and either can
        // finish first.
        TIMGroupManager.getInstance().getSelfInfo(groupId, new TIMValueCallBack<TIMGroupSelfInfo>() {
            @Override
            public void onError(int i, String s) {
            }

            @Override
            public void onSuccess(TIMGroupSelfInfo timGroupSelfInfo) {

                selfRole = timGroupSelfInfo.getRole();

                //是否是群主
                if (TIMGroupMemberRoleType.Owner.equals(selfRole)) {
                    // A non-owner role leaves isOwner as it was.
                    isOwner = true;
                }
            }
        });

        //获取消息接收设置
        TIMGroupManager.getInstance().getGroupList(new TIMValueCallBack<List<TIMGroupBaseInfo>>() {
            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onSuccess(List<TIMGroupBaseInfo> mGroupList) {
                // Takes the first group whose id contains groupId and stops, so only that group's
                // receive option is used.
                for (TIMGroupBaseInfo mGroup : mGroupList) {
                    if (mGroup.getGroupId().contains(groupId)) {
                        receiveMsgOpt = mGroup.getSelfInfo().getRecvMsgOption();
                        //更新消息屏蔽状态
                        updateMuteLabel(receiveMsgOpt);
                        break;
                    }
                }
            }
        });
    }

    /**
     * A null option changes nothing, so the mute item stays hidden.
     */
    private void updateMuteLabel(TIMGroupReceiveMessageOpt msgOpt) {
        if (msgOpt == null) {
            return;
        }

        // The label names the opposite action: a muted group offers unmute, any other option
        // offers mute.
        if (TIMGroupReceiveMessageOpt.NotReceive.equals(msgOpt)) {
            muteLabel = MyApplication.getResString(R.string.cancel_close_message);
        } else {
            muteLabel = MyApplication.getResString(R.string.close_message);
        }


        // Shows a toast when the stored option is NotReceive, with wording for groups of kind
        // "group" or for other groups.
        if (TIMGroupReceiveMessageOpt.NotReceive.equals(receiveMsgOpt)) {
            if (isGroup) {
                ToastUtil.showToast(this, MyApplication.getResString(R.string.group_message_is_close));
            } else {
                ToastUtil.showToast(this, MyApplication.getResString(R.string.post_message_is_close));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_group_more:
                //进入群视频
                enterLive();
                break;
            case R.id.status_bar:
                if (statusBarInfo != null && statusBarInfo.route != null) {
                    UnifyJumpHandler.INS.jump(this, statusBarInfo.route, false);
                }
                break;
            case R.id.status_bar_close:
                statusBarLayout.setVisibility(View.GONE);
                break;
            case R.id.topBarLeftImage:
                // Lets the ChatView refresh its list before the screen closes.
                if (chatView != null) {
                    chatView.refreshList();
                }
                finish();
                break;
            case R.id.topBarRightImage:
                // The one-to-one menu needs the current blacklist first, so it opens only after
                // loadBlacklist returns.
                if (TIMConversationType.C2C.name().equals(chatType)) {
                    loadBlacklist(true);
                } else if (TIMConversationType.Group.name().equals(chatType)) {
                    showMoreMenu();
                }

                break;
            case R.id.topBarSecondRightImage:
                GroupZoneActivity.start(this, groupNum, false, false);
                break;
            case R.id.tv_attention:
                //关注
                followPeer();
                break;
        }
    }

    private void showMoreMenu() {
        // Rebuilt on each tap, so changes to role and mute state show up the next time it opens.
        List<PopStringItem> items = new ArrayList<>();

        //非群组时进入剧组
        if (!isGroup) {
            items.add(new PopStringItem("enter_post", "进入剧组"));
        }

        //普通群 群主添加管理员
        if (isGroup && TIMGroupMemberRoleType.Owner.equals(selfRole)) {
            items.add(new PopStringItem("enter_group", "设置副群主"));
        }

        // Appears only after updateMuteLabel has run once, or after a toggle has succeeded.
        if (muteLabel != null) {
            items.add(new PopStringItem("black_name", muteLabel));
        }

        //群主添加邀请加入群组
        if (isGroup && TIMGroupMemberRoleType.Owner.equals(selfRole)) {
            items.add(new PopStringItem("invite", "邀请加入群组"));
        }

        items.add(new PopStringItem("cancel",
                MyApplication.getResString(R.string.cancel),
                getResources().getColor(R.color.v4_outstanding)));

        BottomPopDialog popDialog = new BottomPopDialog(this);
        popDialog.setItems(items);
        popDialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                switch (item.getId()) {
                    case "enter_post":
                        openPost();
                        break;
                    case "enter_group":
                        openGroupManage();
                        break;
                    case "black_name":
                        // Switches NotReceive to ReceiveAndNotify and any other option to
                        // NotReceive.
                        TIMGroupManager.getInstance().modifyReceiveMessageOpt(
                                groupId,
                                TIMGroupReceiveMessageOpt.NotReceive.equals(receiveMsgOpt) ?
                                        TIMGroupReceiveMessageOpt.ReceiveAndNotify : TIMGroupReceiveMessageOpt.NotReceive,
                                new TIMCallBack() {
                                    @Override
                                    public void onError(int i, String s) {
                                        ToastUtil.showToast(ChatDetailActivity.this, getString(R.string.submit_fail));
                                    }

                                    @Override
                                    public void onSuccess() {
                                        ToastUtil.showToast(ChatDetailActivity.this, MyApplication.getResString(R.string.submit_success));
                                        // Local state and label flip only on success; a failure
                                        // leaves both as they were and shows a toast.
                                        if (TIMGroupReceiveMessageOpt.NotReceive.equals(receiveMsgOpt)) {
                                            receiveMsgOpt = TIMGroupReceiveMessageOpt.ReceiveAndNotify;
                                            muteLabel = MyApplication.getResString(R.string.close_message);
                                        } else {
                                            receiveMsgOpt = TIMGroupReceiveMessageOpt.NotReceive;
                                            muteLabel = MyApplication.getResString(R.string.cancel_close_message);
                                        }
                                    }
                                });
                        break;
                    case "invite":
                        openUserPage();
                        break;
                    case "cancel":
                        break;
                }
            }
        });
        popDialog.show();
    }

    //打开用户列表
    private void openUserPage() {
        Intent intent = new Intent(this, ColorVUserActivity.class);
        // Passes the group number, not the full group id, to the user list.
        intent.putExtra("groupId", groupNum);
        startActivity(intent);
    }

    private void openPost() {
        Integer postId = null;
        try {
            // Uses the same suffix rule as handleIntent; a suffix that is not a number is logged
            // and no screen opens.
            int index = groupId.lastIndexOf("_") + 1;
            if (index < groupId.length()) {
                postId = Integer.parseInt(groupId.substring(index));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (postId != null) {
            Intent intent = new Intent(this, PostActivity.class);
            intent.putExtra("post_id", postId);
            startActivity(intent);
        }

    }

    private void openGroupManage() {
        // Needs groupNum, so groups that are not of kind "group" cannot open manager settings.
        if (EmptyCheckUtil.isBlankText(groupNum)) {
            return;
        }
        GroupManagerSettingListActivity.start(this, groupNum, isOwner, false);
    }

    private void loadBlacklist(final boolean showMenu) {
        // With showMenu false the list is fetched again after a block change and the dialog is
        // built but not shown.
        BlacklistManager.getBlacklist(new TIMValueCallBack<List<String>>() {
            @Override
            public void onError(int i, String s) {
                ToastUtil.showToast(ChatDetailActivity.this, getString(R.string.server_busy));
            }

            @Override
            public void onSuccess(List<String> strings) {
                showPeerMenu(strings, showMenu);
            }
        });
    }

    private void showPeerMenu(List<String> blacklist, boolean needShow) {
        // The blacklist callback can arrive after the activity is gone, so no dialog is built
        // then.
        if (isDestroyed()) {
            return;
        }
        List<PopStringItem> items = new ArrayList<>();
        //是否已经拉黑
        if (EmptyCheckUtil.hasCollectionItems(blacklist) && blacklist.contains(peerId)) {
            items.add(new PopStringItem("remove_black", "解除屏蔽"));
        } else {
            items.add(new PopStringItem("black_name", "屏蔽消息"));
        }

        items.add(new PopStringItem("clear_message", "清空聊天"));
        items.add(new PopStringItem("report", MyApplication.getResString(R.string.report)));

        items.add(new PopStringItem("cancel",
                MyApplication.getResString(R.string.cancel),
                getResources().getColor(R.color.v4_outstanding)));

        BottomPopDialog popDialog = new BottomPopDialog(this);
        popDialog.setItems(items);
        popDialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                switch (item.getId()) {
                    case "black_name":
                        BlacklistManager.addToBlacklist(Collections.singletonList(peerId), new TIMValueCallBack<List<TIMFriendResult>>() {
                            @Override
                            public void onError(int i, String s) {
                                ToastUtil.showToast(ChatDetailActivity.this, "屏蔽消息失败");
                            }

                            @Override
                            public void onSuccess(List<TIMFriendResult> results) {
                                // Only the first result is checked, since a single peer is sent;
                                // on success the list is fetched again without showing the menu.
                                if (results.get(0).getStatus() == TIMFriendStatus.TIM_FRIEND_STATUS_SUCC) {
                                    ToastUtil.showToast(ChatDetailActivity.this, "成功屏蔽消息");
                                    loadBlacklist(false);
                                }
                            }
                        });
                        break;
                    case "remove_black":
                        //解除拉黑
                        BlacklistManager.removeFromBlacklist(Collections.singletonList(peerId), new TIMValueCallBack<List<TIMFriendResult>>() {
                            @Override
                            public void onError(int i, String s) {
                                ToastUtil.showToast(ChatDetailActivity.this, "解除屏蔽失败");
                            }

                            @Override
                            public void onSuccess(List<TIMFriendResult> results) {
                                if (results.get(0).getStatus() == TIMFriendStatus.TIM_FRIEND_STATUS_SUCC) {
                                    ToastUtil.showToast(ChatDetailActivity.this, "成功解除屏蔽");
                                    loadBlacklist(false);
                                }
                            }
                        });
                        break;
                    case "clear_message":
                        if (chatView != null) {
                            chatView.deleteAllMessages();
                        }
                        // Posts a delete event for this C2C conversation so that other subscribers
                        // can drop it after the messages are cleared here.
                        DelConverEvent event = new DelConverEvent("");
                        event.id = peerId;
                        event.timConversationType = TIMConversationType.C2C;
                        EventBus.getDefault().post(event);
                        break;
                    case "report":
                        //举报
                        CommonReportActivity.start(ChatDetailActivity.this, Integer.parseInt(peerId), "chat");
                        break;


                }
            }
        });
        // The dialog is built either way; only a call from the top-bar button shows it.
        if (needShow) {
            popDialog.show();
        }
    }

    /**
     * Message 107 drives member polling: each run reloads page 0 and posts the next run in five
     * seconds, until removeMessages(107) stops the loop.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 107) {
                loadMembers(true, 0);
                timerHandler.sendEmptyMessageDelayed(107, 5 * 1000);
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        //刷新定时器
        if (EmptyCheckUtil.hasText(groupNum)) {
            timerHandler.sendEmptyMessage(107);
        }

        if (chatView != null) {
            chatView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the layout listener, the pending poll and the EventBus registration so no
        // callbacks reach the destroyed screen through them.
        getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        timerHandler.removeMessages(107);
        EventBus.getDefault().unregister(this);

        if (chatView != null) {
            chatView.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //停止定时器
        timerHandler.removeMessages(107);
        if (chatView != null) {
            chatView.onPause();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results of screens opened from the chat to the current ChatView.
        if (chatView != null) {
            chatView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResult(Object... args) {
        // A Boolean argument means the peer is typing: the top bar shows the typing text for three
        // seconds and then goes back to title. A String argument becomes the new title.
        if (args[0] != null && args[0] instanceof Boolean) {
            topBar.setTitle(getString(R.string.chat_typing));
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    topBar.setTitle(title);
                }
            }, 3000);
        } else if (args[0] != null && args[0] instanceof String) {
            title = (String) args[0];
            topBar.setTitle(title);
        }
    }

    @Override
    public void onMemberSelected(String userId) {

    }

    @Override
    public void onLoadMore(int page) {
        // Called by the member adapter for later pages; these are appended, not replaced.
        loadMembers(false, page);
    }

    @Override
    public void onGlobalLayout() {
        // Keyboard tracking is active only when AppConfig.isPreview is set.
        if (!AppConfig.isPreview) return;

        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        Rect screenRect = MyApplication.getScreenRect();
        int screen_height = screenRect.height();
        int display_bottom = rect.bottom;
        // Screen height minus the bottom of the visible frame is the keyboard height; for example
        // a 2000 px screen with a visible bottom of 1200 gives 800, and a closed keyboard gives 0.
        int heightDifference = screen_height - display_bottom;

        // Pushes the margin only when the height changes, since layout passes happen far more
        // often than keyboard changes.
        if (lastKeyboardHeight != heightDifference) {
            lastKeyboardHeight = heightDifference;
            chatView.setInputMargin(lastKeyboardHeight);
        }
    }
}
