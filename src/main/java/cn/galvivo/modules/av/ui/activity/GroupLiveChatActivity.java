/*
 * Runs the screen for a group live room. It stacks an AV fragment and a chat fragment in one
 * container, lays out the host header, and creates a LiveRoomPresenter that enters the room. Most
 * LiveRoomListener callbacks simply forward to those two fragments. Room state lives in static
 * GroupLiveInfo fields, which this class, the fragments and the finish screen all read and write.
 * Lifecycle and ForegroundDetector callbacks both go through onResume and onStop, which pause or
 * resume the room and send presence commands; the host also runs a three-second heartbeat. When
 * the room ends, the activity either finishes or relaunches itself with a live_finish extra, which
 * opens GroupLiveChatFinishActivity and closes this screen.
 */
package cn.galvivo.modules.av.ui.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseScreenOnActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.av.callback.LiveRoomListener;
import cn.galvivo.modules.av.model.bean.GroupLiveInfo;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.presenter.LiveRoomPresenter;
import cn.galvivo.modules.av.ui.dialog.LiveUserInfoDialog;
import cn.galvivo.modules.av.ui.fragment.GroupLiveChatAvFragment;
import cn.galvivo.modules.av.ui.fragment.GroupLiveChatViewFragment;
import cn.galvivo.modules.av.ui.views.LiveActivityView;
import cn.galvivo.modules.im.model.bean.GroupMembers;
import cn.galvivo.modules.im.ui.adapter.GroupMemberAdapter2;
import cn.galvivo.modules.main.ui.activity.MainActivity;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.presenter.FollowTask;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.ForegroundDetector;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

import com.tencent.ilivesdk.core.ILiveRoomManager;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class GroupLiveChatActivity extends BaseScreenOnActivity implements View.OnClickListener, LiveRoomListener, ForegroundDetector.ForegroundListener {

    /**
     * Set once the live_finish path has launched the finish screen, so a repeated finish intent to
     * the same instance doesn't open it a second time.
     */
    private boolean finishing;
    public LiveRoomPresenter presenter;
    private View offButtonView;
    public GroupLiveChatAvFragment avFragment;
    private GroupLiveChatViewFragment chatViewFragment;
    private Timer heartbeatTimer;
    private MessageDialog micInviteDialog;
    private BaseRecyclerView<GroupMembers.Member, GroupMemberAdapter2.GroupMemberRecyclerViewHolder> headList;
    public AbsoluteLayout fakeMemberLayout;
    private TextView hostNameView;
    private TextView followView;
    private int hostViewWidth;
    private Dialog quitDialog;
    private TextView cmCountView;
    private TextView memberCountView;
    private LiveActivityView activityView;
    /**
     * Timestamp of the newest gift applied to the host's cm total, so a gift message that arrives
     * late can't overwrite a newer total.
     */
    private long lastGiftTime;
    private Dialog waitingDialog;
    /**
     * Set by onLiveStopped so that onHostStateChanged sends a viewer to the finish screen instead
     * of simply closing.
     */
    private boolean roomClosedByServer;
    /**
     * Set by the force-line receiver so that onHostStateChanged returns to MainActivity, which
     * takes priority over every other exit path.
     */
    private boolean forceOffline;
    /**
     * Guards registerReceiver and unregisterReceiver: Android throws if a receiver that isn't
     * registered is unregistered, and onResume and onStop can each run more than once.
     */
    private boolean receiverRegistered;
    /**
     * Number of upcoming onStop calls that should not pause the room; set to 1 before an in-app
     * route jump, and decremented and clamped in onStop.
     */
    public int pendingJump = 0;
    private BroadcastReceiver forceLineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // leaveRoom(false) starts the exit; because forceOffline is set first,
            // onHostStateChanged routes to MainActivity.
            if (intent.getAction().equals("ON_FORCE_LINE") && presenter != null) {
                forceOffline = true;
                presenter.leaveRoom(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the relaunch from restartForFinish creates a fresh instance instead of reaching
        // onNewIntent, this branch skips all room setup and goes straight to the finish screen.
        if (getIntent().getBooleanExtra("live_finish", false)) {
            if (finishing) {
                return;
            }
            finishing = true;
            LogController.logVerbose(LogModule.GROUP_CHAT, "singTask仍然回调onCreate");
            GroupLiveChatFinishActivity.start(this);
            finish();
            return;
        }
        // waitingDialog stays up until onRoomClosed dismisses it.
        setContentView(R.layout.activity_group_chat);
        waitingDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.wait));
        // Views and fragments are built before the presenter exists, because the presenter's
        // callbacks use avFragment, chatViewFragment and the count views.
        initViews();
        initPresenter();
        // Registered for app foreground and background events; the listener is removed again in
        // onDestroy.
        ForegroundDetector.getInstance().addListener(this);
        LogController.logVerbose(LogModule.GROUP_CHAT, "GroupLiveChatActivity onCreate");
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Receives the live_finish intent that restartForFinish delivers to this existing instance
        // through CLEAR_TOP and SINGLE_TOP.
        if (newIntent.getBooleanExtra("live_finish", false)) {
            if (finishing) {
                return;
            }
            finishing = true;
            LogController.logVerbose(LogModule.GROUP_CHAT, "singTask回调onNewIntent");
            GroupLiveChatFinishActivity.start(this);
            finish();
        }
    }

    public static void start(Context context) {
        start(context, false);
    }

    public static void start(Context context, boolean isNewActivity) {
        Intent intent = new Intent(context, GroupLiveChatActivity.class);
        if (isNewActivity) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    private void initViews() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        avFragment = GroupLiveChatAvFragment.newInstance();
        ft.add(R.id.group_chat_container, avFragment);
        chatViewFragment = GroupLiveChatViewFragment.newInstance();
        ft.add(R.id.group_chat_container, chatViewFragment);
        // Both fragments share one container. The state-loss-tolerant commit keeps the transaction
        // from throwing if state was already saved.
        ft.commitAllowingStateLoss();

        offButtonView = findViewById(R.id.group_chat_off);
        offButtonView.setOnClickListener(this);
        fakeMemberLayout = findViewById(R.id.fake_member_layout);

        // The host tile is 24% of the screen width with a 9:11 width-to-height ratio; for example,
        // a 1080px screen gives 259px by 316px (259 * 11 / 9 = 316.6, truncated).
        hostViewWidth = (int) (MyApplication.getScreenRect().width() * 0.24);
        int topViewHeight = (int) (hostViewWidth * 11 / 9.0f);
        View topView = findViewById(R.id.top_view);
        RelativeLayout.LayoutParams topViewParams = (RelativeLayout.LayoutParams) topView.getLayoutParams();
        topViewParams.height = topViewHeight;
        // Places the top view to the right of the host tile, plus a 12dp margin.
        topViewParams.leftMargin = AppUtil.dp2px(12) + hostViewWidth;
        topView.setLayoutParams(topViewParams);

        headList = (BaseRecyclerView) findViewById(R.id.head_list);
        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        headList.setLayoutManager(layoutManager);
        GroupMemberAdapter2 groupMemberRecyclerViewAdapter = new GroupMemberAdapter2(avFragment, false, true, false);
        headList.setUnifyListener(groupMemberRecyclerViewAdapter);

        View hostFakeView = findViewById(R.id.host_fake_view);
        ViewGroup.LayoutParams hostFakeViewParams = hostFakeView.getLayoutParams();
        hostFakeViewParams.width = hostViewWidth;
        // This runs in onCreate before the first layout, so mutating the existing params object is
        // enough without calling setLayoutParams.
        hostFakeViewParams.height = topViewHeight;

        // Only viewers get a click on the host tile, which opens the gift sender aimed at the
        // host.
        if (!GroupLiveInfo.is_host) {
            hostFakeView.setOnClickListener(this);
        }
        hostNameView = (TextView) findViewById(R.id.host_name);
        hostNameView.setOnClickListener(this);
        hostNameView.setText(GroupLiveInfo.host_name);
        followView = (TextView) findViewById(R.id.follow);
        // Depends on hostViewWidth and hostNameView, both assigned above.
        updateFollowButton();
        followView.setOnClickListener(this);

        cmCountView = (TextView) findViewById(R.id.cm_count);
        updateCmCount();
        cmCountView.setOnClickListener(this);

        memberCountView = (TextView) findViewById(R.id.member_count);
        updateMemberCount();

        activityView = (LiveActivityView) findViewById(R.id.live_activity_view);
        activityView.setCallBack(new LiveActivityView.ActivityClickListener() {
            @Override
            public void onClick(LiveActivityView.LiveActivityInfo info) {
                if (info.route != null) {
                    // Lets the onStop caused by this jump pass without pausing the room.
                    pendingJump = 1;
                    UnifyJumpHandler.INS.jump(GroupLiveChatActivity.this, info.route, false);
                }
            }
        });
    }

    /**
     * The null guard covers calls that arrive before initViews has bound the view; updateCmCount
     * has the same guard.
     */
    private void updateMemberCount() {
        if (memberCountView == null) {
            return;
        }
        memberCountView.setText(MyApplication.getResString(R.string.online_member_count) + " " + GroupLiveInfo.member_count);
    }

    private void updateCmCount() {
        if (cmCountView == null) {
            return;
        }
        cmCountView.setText(MyApplication.getResString(R.string.cm_count) + " " + GroupLiveInfo.host_total_cm);
    }

    /**
     * Refreshes both counters from GroupLiveInfo, then replaces the head list items; headList must
     * already be bound by initViews.
     */
    public void updateMembers(List<GroupMembers.Member> members) {
        updateCmCount();
        updateMemberCount();
        headList.getItemAdapter().setItems(members);
    }

    private void initPresenter() {
        presenter = new LiveRoomPresenter(this, this, LogModule.GROUP_CHAT);
        presenter.enterRoom();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation dialog as the close button instead of finishing
        // directly.
        offButtonView.performClick();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.group_chat_off:
                MessageDialog dialog = new MessageDialog(this);
                if (GroupLiveInfo.is_host) {
                    dialog.setContentText(getString(R.string.live_end_ask_tips));
                } else {
                    dialog.setContentText(getString(R.string.live_quit_ask_tips));
                }
                // Not cancelable, so the user must choose a button.
                dialog.setCancelable(false);
                dialog.setListener(new MessageDialog.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        // quitDialog stays up until onHostStateChanged dismisses it. This
                        // user-confirmed exit passes true to leaveRoom; the forced and
                        // server-driven exits pass false.
                        quitDialog = AppUtil.showProgressDialog(GroupLiveChatActivity.this, MyApplication.getResString(R.string.quite_live));
                        presenter.leaveRoom(true);
                    }

                    @Override
                    public void onNegative() {
                    }
                });
                dialog.show();
                break;
            case R.id.host_fake_view:
                avFragment.showSendGift(GroupLiveInfo.host_id, GroupLiveInfo.host_name);
                break;
            case R.id.host_name:
                LiveUserInfoDialog userInfoDialog = new LiveUserInfoDialog(this);
                userInfoDialog.setUserId(GroupLiveInfo.host_id);
                userInfoDialog.setListener(avFragment);
                userInfoDialog.show();
                break;
            case R.id.follow:
                // On success, the shared follow flag is set and the button is hidden, and the
                // result value is ignored. On error, nothing changes and the button stays visible.
                new FollowTask().follow("group_live", GroupLiveInfo.host_id, 0, new FollowTask.FollowCallback() {
                    @Override
                    public void onResult(Integer result) {
                        GroupLiveInfo.is_followed = true;
                        followView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                    }
                });
                break;
        }
    }

    public void updateFollowButton() {
        // Max name width is the screen width minus the 12dp margin, the host tile and fixed
        // 15+68+17+15dp of neighbouring space. For example, 1080px at density 3 with a 259px tile
        // gives 440px, or 230px when the 70dp follow button is shown.
        int maxHostNameWidth = MyApplication.getScreenRect().width() - AppUtil.dp2px(12)
                - hostViewWidth - AppUtil.dp2px(15) - AppUtil.dp2px(68) - AppUtil.dp2px(17) - AppUtil.dp2px(15);
        if (GroupLiveInfo.is_host || GroupLiveInfo.is_followed) {
            followView.setVisibility(View.GONE);
        } else {
            followView.setVisibility(View.VISIBLE);
            maxHostNameWidth -= AppUtil.dp2px(70);
        }
        hostNameView.setMaxWidth(maxHostNameWidth);
    }

    @Override
    public void onRoomClosed() {
        AppUtil.safeDismiss(waitingDialog);
        GroupLiveInfo.member_count++;
        updateMemberCount();
        avFragment.updateMembers(GroupLiveInfo.memberInfos);
        if (GroupLiveInfo.is_host) {
            if (GroupLiveInfo.living) {
                JSONObject object = new JSONObject();
                try {
                    object.put("message", MyApplication.getResString(R.string.live_host_back));
                    presenter.sendGroupCmd(2055, object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            startHeartbeat();
            avFragment.startMemberStatusTimer();
        } else {
            JSONObject object = new JSONObject();
            try {
                // The nickname is substituted for the {name} placeholder in the entry message.
                object.put("message", MyApplication.getResString(R.string.enter_group_live).replace("{name}", MySelfInfo.getInstance().getNickName()));
                presenter.sendGroupCmd(2048, object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            avFragment.onLoadMore(0);
        }
    }

    @Override
    public void onHostStateChanged(boolean isMute, String content) {
        AppUtil.safeDismiss(quitDialog);
        if (GroupLiveInfo.is_host) {
            // The host stops the heartbeat and member timer first, so they don't keep polling
            // after leaving.
            stopHeartbeat();
            avFragment.stopMemberStatusTimer();
        }
        // Returns to the existing MainActivity (CLEAR_TOP and SINGLE_TOP) and closes this screen.
        if (forceOffline) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else {
            // The host gets the finish screen only when isMute is true. A viewer also gets it when
            // roomClosedByServer is set. Every other case shows content as a toast if it has text,
            // then finishes.
            if (GroupLiveInfo.is_host) {
                if (isMute) {
                    LogController.logVerbose(LogModule.GROUP_CHAT, "comeToCurrentActivity  1");
                    restartForFinish();
                } else {
                    if (EmptyCheckUtil.hasText(content)) {
                        ToastUtil.showToast(GroupLiveChatActivity.this, content);
                    }
                    finish();
                }
            } else {
                if (roomClosedByServer || isMute) {
                    LogController.logVerbose(LogModule.GROUP_CHAT, "comeToCurrentActivity  2");
                    restartForFinish();
                } else {
                    if (EmptyCheckUtil.hasText(content)) {
                        ToastUtil.showToast(GroupLiveChatActivity.this, content);
                    }
                    finish();
                }
            }
        }
        // Runs in every branch, because startActivity and finish don't end this method.
        avFragment.clearUserViews();
    }

    private void restartForFinish() {
        // CLEAR_TOP and SINGLE_TOP bring this instance back to the top, so the live_finish extra
        // reaches onNewIntent, or onCreate if the instance was recreated.
        Intent intent = new Intent(this, GroupLiveChatActivity.class);
        intent.putExtra("live_finish", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onMuteChanged(boolean isIlivePlay) {
        // For the host, the heartbeat and member timer restart only while iLive reports being in
        // the room; startHeartbeat ignores the call if a timer already runs.
        if (!isIlivePlay) return;
        if (GroupLiveInfo.is_host && ILiveRoomManager.getInstance().isEnterRoom()) {
            startHeartbeat();
            avFragment.startMemberStatusTimer();
        }
    }

    @Override
    public void onStatusMessage(String sender, String senderName, String message) {
        // Besides notifying the AV fragment, the message text is added to chat as a system message
        // tagged with the sender id.
        avFragment.onMemberJoin();
        onRemoveUser(message, sender);
    }

    @Override
    public void onCommandReceived(String sender, String senderName) {
        avFragment.onMemberQuit();
    }

    @Override
    public void onUserJoined(String sender, String senderName, String message) {
        // The text is added to chat as a system message without a sender id.
        onRemoveUser(message, null);
    }

    @Override
    public void onRoomMessage(String sender, String senderName, String message) {
        onRemoveUser(message, null);
    }

    @Override
    public void onTipShown(String message) {
        avFragment.onUserLeave(message);
    }

    @Override
    public void onLeftRoom(String content) {
        avFragment.onUserBack(content);
    }

    @Override
    public void onError(String content) {
        avFragment.onViewerDownRequest(content);
    }

    @Override
    public void onLiveStopped() {
        presenter.leaveRoom(false);
        // Read later by the viewer branch of onHostStateChanged to choose the finish screen.
        roomClosedByServer = true;
    }

    @Override
    public void onRemoveUser(String text, String id) {
        chatViewFragment.addSystemMessage(text, id);
    }

    @Override
    public void onGiftBroadcast(String sender, String senderName, String message) {
        chatViewFragment.addChatMessage(sender, senderName, message);
    }

    @Override
    public void onMembersChanged(int memberCount, String[] firstSpeakIds) {
        avFragment.onEndpointsUpdate(memberCount, firstSpeakIds);
    }

    @Override
    public void onUserActionAt(String selector, String selectorName, int position) {
        avFragment.onInvitedOnMai(selector, selectorName, position);
    }

    @Override
    public void onUserActionFlag(String selector, String selectorName, int position, boolean granted) {
        avFragment.onApplyOnMai(selector, selectorName, position, granted);
    }

    @Override
    public void onMemberListLoaded(List<GroupLiveInfo.GroupLiveMemberInfo> members) {
        avFragment.updateMembers(members);
    }

    @Override
    public void onToggleChanged(String command, boolean isAllow) {
        avFragment.onApplyResult(command, isAllow);
    }

    @Override
    public void onGiftMessage(IMGiftMsg giftMsg) {
        if (giftMsg == null) {
            return;
        }
        // Only gifts to the host that are newer than the last one applied update the total; for
        // example, times 100 then 90 keep the total from 100. Every gift is still shown in chat.
        if (giftMsg.time > lastGiftTime && giftMsg.receiveUserInfo.id.equals(GroupLiveInfo.host_id)) {
            GroupLiveInfo.host_total_cm = giftMsg.total_cm;
            lastGiftTime = giftMsg.time;
            updateCmCount();
        }
        chatViewFragment.showGift(giftMsg);
    }

    @Override
    public void onActivityInfo(LiveActivityView.LiveActivityInfo info) {
        if (activityView != null) {
            activityView.showSingleActivity(info);
        }
    }

    @Override
    public void onCountChanged(String message, final int count) {
        // Any earlier invite is dismissed first, so only the latest invite is showing.
        if (micInviteDialog != null && micInviteDialog.isShowing()) {
            micInviteDialog.dismiss();
        }
        micInviteDialog = new MessageDialog(this);
        micInviteDialog.setContentText("主播邀请你上麦");
        micInviteDialog.setLeftText("拒绝");
        micInviteDialog.setRightText("接受");
        micInviteDialog.setCancelable(false);
        micInviteDialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                if (presenter != null) {
                    JSONObject object = new JSONObject();
                    try {
                        // Accepting sends command 2057 with the invited position and marks the AV
                        // fragment as on mic without waiting for a reply. Declining sends 2063
                        // with an empty JSON object.
                        object.put("live_position", count);
                        object.put("show_dialog", false);
                        presenter.sendGroupCmd(2057, object);
                        avFragment.onMic = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNegative() {
                if (presenter != null) {
                    presenter.sendGroupCmd(2063, "{}");
                }
            }
        });
        micInviteDialog.show();
    }

    @Override
    public void onEnterHomepage(String id) {
        avFragment.removeApplicant(id);
    }

    private void registerForceLineReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter("ON_FORCE_LINE");
            registerReceiver(forceLineReceiver, filter);
            receiverRegistered = true;
        }
    }

    private void unregisterForceLineReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(forceLineReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * True from a resume until the matching stop; it makes onResume and onStop idempotent when
     * both the lifecycle and the foreground detector call them.
     */
    private boolean liveResumed;
    @Override
    protected void onResume() {
        super.onResume();
        if (!liveResumed){
            DebugLog.debug("切前台，开始上下行");
            liveResumed = true;
            registerForceLineReceiver();
            // Only while iLive is in the room: it resumes the streams, then the host sends the
            // return notice 2055, or a viewer in video chat sends 2051.
            if (ILiveRoomManager.getInstance().isEnterRoom()) {
                ILiveRoomManager.getInstance().onResume();
                if (GroupLiveInfo.is_host) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("message", MyApplication.getResString(R.string.live_host_back));
                        presenter.sendGroupCmd(2055, object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (GroupLiveInfo.onVideoChat) {
                    presenter.sendGroupCmd(2051, "{}");
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The counter can go below zero through the decrement below, so it is clamped back to 0
        // before it is read.
        if (pendingJump < 0) {
            pendingJump = 0;
        }
        // A pending in-app jump consumes one stop without pausing the live room
        if (pendingJump != 0 || !liveResumed) {
            // For example, with pendingJump 1 the jump's stop decrements it to 0 and returns, and
            // the next real stop pauses the room.
            pendingJump--;
            return;
        }
        // Mirrors onResume: it unregisters the receiver and pauses the streams, then the host
        // sends leave notice 2054, or a viewer in video chat sends 2050.
        unregisterForceLineReceiver();
        if (ILiveRoomManager.getInstance().isEnterRoom()) {
            ILiveRoomManager.getInstance().onPause();
            if (GroupLiveInfo.is_host) {
                JSONObject object = new JSONObject();
                try {
                    object.put("message", MyApplication.getResString(R.string.live_host_leave));
                    presenter.sendGroupCmd(2054, object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (GroupLiveInfo.onVideoChat) {
                presenter.sendGroupCmd(2050, "{}");
            }
        }
        // onResume doesn't restart these; only onRoomClosed and onMuteChanged call startHeartbeat
        // again.
        stopHeartbeat();
        avFragment.stopMemberStatusTimer();
        liveResumed = false;
    }

    /**
     * Written on the Timer thread. It is never reset, so onLoadMore(0) runs only after
     * the first valid response of this activity.
     */
    private boolean firstHeartbeat = true;
    private void startHeartbeat() {
        // At most one timer exists; further calls are ignored until stopHeartbeat clears the
        // field.
        if (heartbeatTimer == null) {
            heartbeatTimer = new Timer();
            heartbeatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread immediately and then every 3000ms, so the blocking
                    // execute() call stays off the main thread.
                    Call<BaseResponse<EmptyResponse>> call = RetrofitManager.getInstance().getApi().groupLiveHeartbeat(GroupLiveInfo.room_id + "");
                    try {
                        final Response<BaseResponse<EmptyResponse>> response = call.execute();
                        if (response != null && response.body() != null) {
                            if (firstHeartbeat) {
                                firstHeartbeat = false;
                                avFragment.onLoadMore(0);
                            }
                            final BaseResponse baseResponse = response.body();
                            // For state 401001, the work moves to the main thread, which shows
                            // error_msg when present and leaves the room.
                            if (baseResponse.state == 401001) {
                                MyApplication.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Re-checked on the main thread: if stopHeartbeat ran in
                                        // between, heartbeatTimer is null and the leave is
                                        // skipped.
                                        if (presenter == null || heartbeatTimer == null) {
                                            return;
                                        }
                                        if (baseResponse.data != null && EmptyCheckUtil.hasText(((EmptyResponse) baseResponse.data).error_msg)) {
                                            ToastUtil.showToast(GroupLiveChatActivity.this, ((EmptyResponse) baseResponse.data).error_msg);
                                        }
                                        presenter.leaveRoom(true);
                                    }
                                });
                            }
                        } else {
                            LogController.logError(LogModule.GROUP_CHAT, "心跳返回数据无效");
                        }
                    } catch (IOException e) {
                        // Network failures are only printed, and the timer tries again on the next
                        // tick.
                        e.printStackTrace();
                    }
                }
            }, 0L, 3000L);
        }
    }

    private void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    public void setMemberLayoutVisible(boolean isVisible) {
        // The flag is inverted for the fake member layout: true hides it. setFollowMode receives
        // the flag unchanged.
        if (isVisible) {
            fakeMemberLayout.setVisibility(View.GONE);
        } else {
            fakeMemberLayout.setVisibility(View.VISIBLE);
        }
        avFragment.setFollowMode(isVisible);
    }

    public void setChatViewVisible(boolean isVisible) {
        chatViewFragment.setControlsHidden(isVisible);
    }

    @Override
    public void onForeground() {
        // Guarded by liveResumed, so this and the lifecycle onResume together resume only once.
        onResume();
    }

    @Override
    public void onBackground() {
        // Background goes through the same pendingJump and liveResumed gates as a lifecycle stop.
        onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Only the presenter and the activity view are released here; the force-line receiver
            // is unregistered in onStop.
            presenter.release();
        }
        if (activityView != null) {
            activityView.stopAutoPlay();
        }
        ForegroundDetector.getInstance().removeListener(this);
    }
}
