/*
 * Shows a profile card for one user inside a live room and lets the viewer follow them, open their
 * profile, report them, or manage them. The caller sets the target id with setUserId before the
 * dialog is shown. onCreate then finds the views, decides which controls are clickable, and starts
 * loadUserInfo, which fetches the user in the background. bindUserInfo fills the views and stores
 * the result in user, which the click handlers and the Retrofit calls for manager, mute and
 * blacklist read and update. The viewer's role comes from the static CurLiveInfo fields, and
 * follow changes and profile entry are reported back through UserInfoListener.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.ui.activity.LiveNewActivity;
import cn.galvivo.modules.av.ui.activity.LiveReportActivity;
import cn.galvivo.modules.im.ui.activity.CommonReportActivity;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.BlackListEdit;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.presenter.FollowTask;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.TextFormatUtil;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One onClick handles the follow button, head icon, report option and manage option by switching
 * on the clicked view's id.
 */
public class LiveUserInfoDialog2 extends Dialog implements View.OnClickListener{
    private Context context;
    private String userId;
    private TextView userNameText;
    private ImageView vipIcon;
    private TextView userIdText;
    private TextView addressText;
    private TextView followersCountText, followingsCountText;
    private TextView sendDiamondCountText, receivedCaiCountText;
    private TextView followButton;
    /**
     * Last known follow state, taken from the server or from FollowTask: 0 means not followed, 1
     * means followed, and any other value means mutual follow. It is passed to FollowTask so the
     * task knows which way to toggle.
     */
    private int followState;
    private HeadIconView headIconView;
    private TextView signText;
    private ImageView wealthLevelIcon;
    private LinearLayout contentLayout;
    private ImageView hostLevelTopIcon;
    private ImageView hostLevelHeadIcon;
    private TextView hostLevelText;
    private TextView manageOptionText;
    private TextView reportOption;

    /**
     * Set only by bindUserInfo after a successful fetch, and null until then. The manage, mute and
     * report paths read its server id and its live_manager and live_mute flags.
     */
    private User user;

    private UserInfoListener listener;

    public void setListener(UserInfoListener listener) {
        this.listener = listener;
    }

    public LiveUserInfoDialog2(Context context) {
        super(context);
        this.context = context;
        // Window features must be requested before content is set, so the title bar is removed
        // here rather than in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * onCreate and loadUserInfo read this id, so it has to be set before the dialog is first
     * shown. bindUserInfo later replaces it with the server id of the loaded user.
     */
    public void setUserId(String id){
        userId = id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live_user_info);

        headIconView = (HeadIconView) findViewById(R.id.head_icon_view);
        // The head icon is clickable only when the viewer is not the host and the card is not the
        // viewer's own. This keeps the host from leaving their own room through the card.
        if (!CurLiveInfo.is_host && !MySelfInfo.getInstance().getId().equals(userId)) {
            headIconView.setOnClickListener(this);
        }
        hostLevelTopIcon = (ImageView) findViewById(R.id.host_level_top);
        hostLevelHeadIcon = (ImageView) findViewById(R.id.host_level_head);
        hostLevelText = (TextView) findViewById(R.id.host_level_text);
        userNameText = (TextView) findViewById(R.id.user_name);
        vipIcon = (ImageView) findViewById(R.id.user_vip);
        userIdText = (TextView) findViewById(R.id.user_id);
        addressText = (TextView) findViewById(R.id.user_address);
        signText = (TextView) findViewById(R.id.tv_sign);
        followersCountText = (TextView) findViewById(R.id.followers_count);
        followingsCountText = (TextView) findViewById(R.id.followings_count);
        sendDiamondCountText = (TextView) findViewById(R.id.send_diamond_count);
        receivedCaiCountText = (TextView) findViewById(R.id.received_cai_count);
        followButton = (TextView) findViewById(R.id.follow);
        wealthLevelIcon = (ImageView) findViewById(R.id.wealth_icon);
        reportOption = (TextView) findViewById(R.id.report_option);
        reportOption.setOnClickListener(this);
        contentLayout = (LinearLayout) findViewById(R.id.content);
        followButton.setOnClickListener(this);
        // bindUserInfo later treats a visible follow button as meaning "not the viewer", so this
        // GONE state also stops follow-state binding.
        if (MySelfInfo.getInstance().getId().equals(userId)) {  // 自己不能关注自己
            followButton.setVisibility(View.GONE);
        }
        manageOptionText = (TextView) findViewById(R.id.tv_option);
        manageOptionText.setOnClickListener(this);

        // A transparent window background lets the layout's own shape and the wealth background
        // image show without the default dialog frame.
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);

        // Called last because bindUserInfo writes into every view found above.
        loadUserInfo();
    }

    // 获取用户信息
    private void loadUserInfo() {
        // The fetch runs on a background thread and its result is delivered on the main thread to
        // bindUserInfo. The request passes the target's numeric id, the "live" context and the
        // current host id.
        new AsyncTask<String, Void, User>() {

            @Override
            protected User doInBackground(String... params) {
                return ServerApi.fetchUserDetail(ChatOpener.stringToInteger(userId), null, "live", false, CurLiveInfo.hostID);
            }

            @Override
            protected void onPostExecute(User user) {
                bindUserInfo(user);
            }
        }.execute();
    }

    // 绑定用户信息
    private void bindUserInfo(User user) {
        // A failed fetch leaves the layout's placeholder values in place and user stays null.
        if (user == null) {
            return;
        }

        // If the dialog was dismissed before the fetch returned, nothing is bound and user stays
        // null.
        if (!isShowing()) {
            return;
        }
        this.user = user;
        headIconView.setHeadIcon(null, user.getIcon(), "0");
        userNameText.setText(user.getName());
        HeadIconView.setVipBadge(user.getVip(), vipIcon);
        userIdText.setText("ID " + user.getIdInServer());
        addressText.setText(user.getAddress());
        followersCountText.setText(TextFormatUtil.formatCount(user.getFollowersCount()));// 粉丝
        followingsCountText.setText(TextFormatUtil.formatCount(user.getFollowingsCount()));//关注数

        // The diamond counts arrive as strings. A blank or missing value is shown as "0" instead
        // of an empty field.
        if (EmptyCheckUtil.hasText(user.getSendDiamodCount())) { // 钻石
            sendDiamondCountText.setText(user.getSendDiamodCount());
        } else {
            sendDiamondCountText.setText("0");
        }

        if (EmptyCheckUtil.hasText(user.receive_diamond_count)) {
            receivedCaiCountText.setText(user.receive_diamond_count);
        } else {
            receivedCaiCountText.setText("0");
        }
        if (followButton.getVisibility() == View.VISIBLE) { // 不是自己
            updateFollowState(user.getFollowState());   // 关注
        }

        signText.setText(user.getSign());
        if (EmptyCheckUtil.hasText(user.wealth_level_icon_live)) {
            ImageLoader.loadImageDirect(context, user.wealth_level_icon_live, 0, wealthLevelIcon);
        }
        if (EmptyCheckUtil.hasText(user.wealth_level_bg_url)) {
            // A custom ViewTarget makes Glide apply the loaded image as the background of
            // contentLayout, since it is not an ImageView. getCurrent() takes the drawable's
            // current state for setBackground.
            Glide.with(context).load(user.wealth_level_bg_url).into(new ViewTarget<View, GlideDrawable>(contentLayout) {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    getView().setBackground(resource.getCurrent());
                }
            });
        }
        if (EmptyCheckUtil.hasText(user.level_top_img_url)) {
            ImageLoader.loadImageNoAnimation(context, user.level_top_img_url, R.drawable.host_level_card_top_bg, hostLevelTopIcon);
        }
        // The level icon and level text are shown or hidden together, depending only on whether a
        // head image URL exists.
        if (EmptyCheckUtil.hasText(user.level_head_img_url)) {
            hostLevelHeadIcon.setVisibility(View.VISIBLE);
            hostLevelText.setVisibility(View.VISIBLE);
            hostLevelText.setText(user.curLevel);
            ImageLoader.loadImage(context, user.level_head_img_url, 0, hostLevelHeadIcon);
        } else {
            hostLevelText.setVisibility(View.GONE);
            hostLevelHeadIcon.setVisibility(View.GONE);
        }
        // The manage button is hidden for the viewer themself and for the host. The host sees
        // "管理", which opens a menu, and roles 3 and 4 see a direct mute toggle. For example, a
        // role 3 viewer looking at a muted user sees "取消禁言".
        if (MySelfInfo.getInstance().getId().equals(userId) || CurLiveInfo.hostID.equals(userId)) {
            manageOptionText.setVisibility(View.GONE);  // 自己和主播不显示管理按钮
        } else {
            manageOptionText.setVisibility(View.VISIBLE);
            if (CurLiveInfo.is_host) {
                manageOptionText.setText("管理");
            } else if (CurLiveInfo.role == 3 || CurLiveInfo.role == 4) {
                if (user.live_mute) {
                    manageOptionText.setText("取消禁言");
                }else {
                    manageOptionText.setText("禁言");
                }
            } else {
                manageOptionText.setVisibility(View.GONE);  // 普通观众 不显示管理按钮
            }
        }

        // Later follow, report, profile and blacklist calls use the server's id. A missing id
        // becomes "", which makes the head-icon and report clicks return early.
        if (user.getIdInServer() != null) {
            userId = String.valueOf(user.getIdInServer());
        } else {
            userId = "";
        }
    }

    // 设置关注状态
    private void updateFollowState(int followState) {
        // The follow state is stored first so that the next follow click sends the state the
        // button now shows. selected=true marks both followed and mutual states.
        this.followState = followState;
        if (followState == 0) {
            followButton.setText("+ " + MyApplication.getResString(R.string.follow));
            followButton.setSelected(false);
        } else {
            followButton.setSelected(true);
            if (followState == 1) {
                followButton.setText(MyApplication.getResString(R.string.has_followed));
            } else {
                followButton.setText(MyApplication.getResString(R.string.follow_each_other));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.follow: // 关注
                // The viewer is not logged in, so no follow is sent. The current room is saved in
                // toRoomId before the login screen opens.
                if (!ServerApi.isLoggedIn()) {
                    CurLiveInfo.toRoomId = CurLiveInfo.room_id;
                    RegisterAndLoginActivity.start(context, true, false);
                } else {
                    // FollowTask gets the current state and returns the new one, which updates the
                    // button and is forwarded to the listener. An error leaves the button
                    // unchanged.
                    new FollowTask().follow("live", userId, followState,
                            CurLiveInfo.room_id, new FollowTask.FollowCallback() {
                        @Override
                        public void onResult(Integer followState) {
                            updateFollowState(followState);
                            if (listener != null) {
                                listener.onFollowChanged(userId, followState);
                            }
                        }

                        @Override
                        public void onError() {

                        }
                    });
                }
                break;
            case R.id.head_icon_view:
                // This is blank when the server returned no id for the user.
                if (EmptyCheckUtil.isBlankText(userId)) {
                    return;
                }
                MessageDialog messageDialog = new MessageDialog(context);
                messageDialog.setContentText("是否退出直播进入Ta的个人主页");
                messageDialog.setLeftText("取消");
                messageDialog.setRightText("确定");
                messageDialog.setListener(new MessageDialog.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        // The card is closed before the listener is told, so it is gone before the
                        // caller leaves the live room.
                        dismiss();
                        if (listener != null) {
                            listener.onEnterProfile(userId);
                        }
                    }

                    @Override
                    public void onNegative() {

                    }
                });
                messageDialog.show();
                break;
            case R.id.report_option:
                // Both ids are needed to tell whether the target is the host.
                if (EmptyCheckUtil.isBlankText(CurLiveInfo.hostID) || EmptyCheckUtil.isBlankText(userId)) {
                    return;
                }
                // A non-host target is reported as a user through the generic report screen, with
                // its server id parsed to int and kind "chat". The host is reported by room id
                // through the live report screen.
                if (!CurLiveInfo.hostID.equals(userId)) {
                    if (user == null) {
                        return;
                    }
                    CommonReportActivity.start(context, Integer.parseInt(user.getIdInServer().toString()), "chat");
                } else {
                    LiveReportActivity.launch(getContext(), String.valueOf(CurLiveInfo.room_id), "live");
                }
                break;
            case R.id.tv_option:
                // The host gets a bottom menu built in display order. "设为管理" appears only when the
                // user is not yet a manager, and the mute label follows the current live_mute.
                // "cancel" matches no case below, so choosing it runs no action.
                if (CurLiveInfo.is_host) {
                    BottomPopDialog popDialog = new BottomPopDialog(context);
                    List<PopStringItem> items = new ArrayList<>();
                    if (user.live_manager == 0) {
                        items.add(new PopStringItem("set_manager", "设为管理"));
                    }
                    items.add(new PopStringItem("manager_list", "管理员列表"));
                    items.add(new PopStringItem("mute", user.live_mute ? "取消禁言" : "禁言"));
                    items.add(new PopStringItem("black_list", "加入黑名单"));
                    items.add(new PopStringItem("cancel", "取消"));
                    popDialog.setListener(new PopStringDialog.PopItemListener() {
                        @Override
                        public void onItemClick(PopStringItem item) {
                            switch (item.getId()) {
                                case "set_manager":
                                    setManager(1);
                                    break;
                                case "mute":
                                    toggleMute();
                                    break;
                                case "manager_list":
                                    if (EmptyCheckUtil.hasText(CurLiveInfo.managerUrl)) {
                                        LiveNewActivity.stopCount = 1;    // 跳转webView
                                        H5Activity.start(context, CurLiveInfo.managerUrl, true);
                                    }
                                    break;
                                case "black_list":
                                    confirmKickUser();
                                    break;
                            }
                        }
                    });
                    popDialog.setItems(items);
                    popDialog.show();
                } else if (CurLiveInfo.role == 3 || CurLiveInfo.role == 4) {
                    toggleMute();
                }
                break;
        }
    }

    private void toggleMute() {
        // Unmuting is sent at once. Muting first asks for confirmation, because it stops the user
        // from sending comments and requesting the mic.
        if (user.live_mute) {
            setMute(0);
        } else {
            MessageDialog dialog = new MessageDialog(context);
            dialog.setContentText("确定禁言Ta?禁言后不能发弹幕和申请上麦！");
            dialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    setMute(1);
                }

                @Override
                public void onNegative() {

                }
            });
            dialog.setLeftText("取消");
            dialog.setRightText("确定");
            dialog.show();
        }
    }

    // 确定是否踢出房间
    private void confirmKickUser() {
        MessageDialog messageDialog = new MessageDialog(context);
        messageDialog.setContentText("拉黑踢出后,Ta将不能进入你的直播间，也不能评论你，私信你");
        messageDialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                // The blacklist request is sent only after the host confirms.
                addToBlacklist();
            }

            @Override
            public void onNegative() {
            }
        });
        messageDialog.setLeftText("取消");
        messageDialog.setRightText("确定");
        messageDialog.show();
    }

    /**
     * 设置或移除管理员
     */
    private void setManager(final int manager) {
        // On state 200 the local live_manager flag is updated, so the next menu no longer offers
        // "设为管理". A server error_msg is shown whatever the state, and network failures are silent.
        RetrofitManager.getInstance().getApi().setLiveManager(user.getIdInServer().toString(), manager, CurLiveInfo.room_id)
                .enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                        if (response.body() != null) {
                            if (response.body().state == 200) {
                                user.live_manager = manager;
                                ToastUtil.showToast(context, manager == 1 ? "设置管理员成功，此人拥有禁言权限":"移除管理员成功");
                            }
                            if (response.body().data != null) {
                                EmptyResponse data = response.body().data;
                                if (EmptyCheckUtil.hasText(data.error_msg)) {
                                    ToastUtil.showToast(context, data.error_msg);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                    }
                });
    }

    /**
     * 禁言或取消禁言
     */
    private void setMute(final int mute) {
        // On state 200, live_mute is updated, so the host menu label is correct the next time it
        // is built. Only roles 3 and 4 have the button text refreshed here, because the host's
        // button always reads "管理".
        RetrofitManager.getInstance().getApi().setLiveMute(user.getIdInServer().toString(), mute, CurLiveInfo.room_id)
                .enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                        if (response.body() != null) {
                            if (response.body().state == 200) {
                                user.live_mute = (mute == 1);
                                ToastUtil.showToast(context, mute == 1 ? "禁言成功" : "取消禁言成功");
                                if (CurLiveInfo.role == 3 || CurLiveInfo.role == 4) {
                                    if (user.live_mute) {
                                        manageOptionText.setText("取消禁言");
                                    }else {
                                        manageOptionText.setText("禁言");
                                    }
                                }
                            }
                            if (response.body().data != null) {
                                EmptyResponse data = response.body().data;
                                if (EmptyCheckUtil.hasText(data.error_msg)) {
                                    ToastUtil.showToast(context, data.error_msg);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                    }
                });
    }

    /**
     * 加入黑名单
     */
    private void addToBlacklist() {
        // The request carries the single current userId, or an empty list if it is null. The room
        // id is sent as a string.
        BlackListEdit edit = new BlackListEdit();
        edit.user_ids = new ArrayList<>();
        if (userId != null) {
            edit.user_ids.add(userId);
        }
        edit.kind = "add";
        edit.room_id = CurLiveInfo.room_id + "";
        RetrofitManager.getInstance().getApi().editBlackList(edit).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call,
                                   Response<BaseResponse<EmptyResponse>> response) {
                // A toast appears only on state 200 and when user was loaded. Any server error_msg
                // is shown separately, and network failures are silent.
                if (response != null && response.body() != null) {
                    if (response.body().state == 200) {
                        //加入黑名单成功
                        if (user != null) {
                            ToastUtil.showToast(context, "加入黑名单成功");
                        }
                    }
                    if (response.body().data != null) {
                        EmptyResponse data = response.body().data;
                        if (EmptyCheckUtil.hasText(data.error_msg)) {
                            ToastUtil.showToast(context, data.error_msg);
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
            }
        });
    }

    /**
     * Callbacks for the screen that owns the dialog: onFollowChanged receives the new follow state
     * after a successful follow call, and onEnterProfile receives the user id after the viewer
     * confirms leaving the live room.
     */
    public static interface UserInfoListener {
        public void onFollowChanged(String userId, int followState);
        public void onEnterProfile(String userId);
    }
}
