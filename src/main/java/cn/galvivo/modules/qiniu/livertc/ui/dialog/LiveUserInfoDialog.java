/*
 * Shows a profile card for one user inside a live room and lets the viewer act on that user. The
 * caller sets the user id (and optionally a listener) before the dialog is shown. onCreate then
 * wires the views and starts a background fetch of the user's details. When the fetch returns,
 * bindUserInfo fills the card, caches the User and replaces userId with the server id. Click
 * handling then uses that cached User and the shared LiveRoomState to follow, report, open the
 * homepage, or run host and moderator actions (manager, mute, blacklist) through Retrofit calls
 * whose results update the cached User and show toasts.
 */
package cn.galvivo.modules.qiniu.livertc.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.ui.activity.LiveNewActivity;
import cn.galvivo.modules.av.ui.activity.LiveReportActivity;
import cn.galvivo.modules.im.ui.activity.CommonReportActivity;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.BlackListEdit;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A modal profile card whose behaviour depends on the static LiveRoomState (isHost, role, hostId,
 * roomId) and on whether the shown user is the logged-in user.
 */
public class LiveUserInfoDialog extends Dialog implements View.OnClickListener {

    private HeadIconView headIconView;
    private ImageView vipIconView;
    private TextView userNameView;
    private TextView userIdView;
    private TextView addressView;
    private TextView signView;
    private TextView followersCountView;
    private TextView followingsCountView;
    private TextView sendDiamondCountView;
    private TextView receivedCaiCountView;
    private TextView followButton;
    private TextView optionButton;
    private Context context;
    /**
     * The follow state last shown on the button: 0 means not followed, 1 means followed, and any
     * other value means mutual. It is passed back to FollowTask.follow on the next click.
     */
    private int followState;
    /**
     * Holds the id given by setUserId until the details load; after that, bindUserInfo overwrites
     * it with the server id string, or "" when that id is null.
     */
    private String userId;
    private UserActionListener listener;
    /**
     * Stays null until bindUserInfo runs with a non-null result while the dialog is showing. The
     * report, option, mute and manager actions read it.
     */
    private User user;
    private ImageView wealthIconView;
    private TextView reportOptionView;
    private LinearLayout contentLayout;
    private ImageView hostLevelTopView;
    private ImageView hostLevelHeadView;
    private TextView hostLevelTextView;

    /**
     * Optional; every callback site checks for null before calling it.
     */
    public void setListener(UserActionListener listener) {
        this.listener = listener;
    }

    public LiveUserInfoDialog(Context context) {
        super(context);
        this.context = context;

        // Must run before any content is set. Window features cannot be requested once
        // setContentView has been called in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Must be called before the first show(), because onCreate reads userId to decide which
     * buttons to enable and which user to fetch.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_live_user_info);

        headIconView = findViewById(R.id.head_icon_view);
        // The avatar only opens the homepage prompt for a non-host viewer looking at someone
        // else's card. The host, and anyone viewing their own card, gets no click handler.
        if (!LiveRoomState.isHost && !MySelfInfo.getInstance().getId().equals(userId)) headIconView.setOnClickListener(this);
        hostLevelTopView = findViewById(R.id.host_level_top);
        hostLevelHeadView = findViewById(R.id.host_level_head);
        hostLevelTextView = findViewById(R.id.host_level_text);
        userNameView = findViewById(R.id.user_name);
        vipIconView = findViewById(R.id.user_vip);
        userIdView = findViewById(R.id.user_id);
        addressView = findViewById(R.id.user_address);
        signView = findViewById(R.id.tv_sign);

        followersCountView = findViewById(R.id.followers_count);
        followingsCountView = findViewById(R.id.followings_count);
        sendDiamondCountView = findViewById(R.id.send_diamond_count);
        receivedCaiCountView = findViewById(R.id.received_cai_count);
        followButton = findViewById(R.id.follow);
        wealthIconView = findViewById(R.id.wealth_icon);
        reportOptionView = findViewById(R.id.report_option);
        reportOptionView.setOnClickListener(this);

        contentLayout = findViewById(R.id.content);
        followButton.setOnClickListener(this);
        // On your own card the follow button is hidden, and bindUserInfo then skips updating it
        // because it checks visibility.
        if (MySelfInfo.getInstance().getId().equals(userId)) {
            followButton.setVisibility(View.GONE);
        }
        optionButton = findViewById(R.id.tv_option);
        optionButton.setOnClickListener(this);

        // Replaces the default dialog window background so only the layout's own backgrounds are
        // visible.
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);

        // Starts the fetch last, so every view field is assigned before the result can reach
        // bindUserInfo.
        loadUserInfo();
    }

    private void loadUserInfo() {
        // The raw AsyncTask runs the network fetch off the main thread and delivers the result
        // back on the main thread. The empty String array passed to execute is ignored; the fetch
        // reads the userId field instead.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadUser((String[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                onUserLoaded((User) o);
            }

            protected User loadUser(String... params) {
                // Converts the string id with ChatOpener.stringToInteger and passes the "live"
                // source and the current host id, so the fetched details are for this room.
                return ServerApi.fetchUserDetail(ChatOpener.stringToInteger(userId), null, "live",
                        false, LiveRoomState.hostId);
            }

            protected void onUserLoaded(User user) {
                bindUserInfo(user);
            }
        }.execute(new String[0]);
    }

    private void bindUserInfo(User user) {
        // Skips binding when the fetch failed or the dialog was dismissed before it returned. In
        // both cases user stays null.
        if (user == null) return;
        if (!isShowing()) return;
        this.user = user;

        headIconView.setHeadIcon(null, user.getIcon(), "0");
        userNameView.setText(user.getName());

        HeadIconView.setVipBadge(user.getVip(), vipIconView);

        userIdView.setText("ID " + user.getIdInServer());
        addressView.setText(user.getAddress());

        followersCountView.setText(TextFormatUtil.formatCount(user.getFollowersCount()));
        followingsCountView.setText(TextFormatUtil.formatCount(user.getFollowingsCount()));

        // The diamond counts arrive as strings; empty or missing values show "0" instead of a
        // blank field.
        if (EmptyCheckUtil.hasText(user.getSendDiamodCount())) {
            sendDiamondCountView.setText(user.getSendDiamodCount());
        } else {
            sendDiamondCountView.setText("0");
        }

        if (EmptyCheckUtil.hasText(user.receive_diamond_count)) {
            receivedCaiCountView.setText(user.receive_diamond_count);
        } else {
            receivedCaiCountView.setText("0");
        }

        // Only refreshes the follow label when the button is shown, that is, when the card is not
        // your own.
        if (followButton.getVisibility() == View.VISIBLE) {
            updateFollowButton(user.getFollowState());
        }

        signView.setText(user.getSign());

        if (EmptyCheckUtil.hasText(user.wealth_level_icon_live)) {
            ImageLoader.loadImageDirect(context, user.wealth_level_icon_live, 0, wealthIconView);
        }
        if (EmptyCheckUtil.hasText(user.wealth_level_bg_url)) {
            // Loads the wealth background into contentLayout as its background rather than as an
            // image source. getCurrent() picks the drawable currently shown when the resource is a
            // container drawable.
            Glide.with(context).load(user.wealth_level_bg_url).into(new ViewTarget<View, GlideDrawable>(contentLayout) {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> transition) {
                    Drawable current = resource.getCurrent();
                    this.view.setBackground(current);
                }
            });
        }

        // The top level image is loaded only when a URL exists; otherwise the view keeps whatever
        // the layout set.
        if (EmptyCheckUtil.hasText(user.level_top_img_url)) ImageLoader.loadImageNoAnimation(context, user.level_top_img_url, R.drawable.host_level_card_top_bg, hostLevelTopView);
        // The level badge and level text are shown or hidden together, keyed on the head image
        // URL.
        if (EmptyCheckUtil.hasText(user.level_head_img_url)) {
            hostLevelHeadView.setVisibility(View.VISIBLE);
            hostLevelTextView.setVisibility(View.VISIBLE);
            hostLevelTextView.setText(user.curLevel);
            ImageLoader.loadImage(context, user.level_head_img_url, 0, hostLevelHeadView);
        } else {
            hostLevelTextView.setVisibility(View.GONE);
            hostLevelHeadView.setVisibility(View.GONE);
        }

        // The option button appears only on another non-host user's card. The host sees a fixed
        // manage label, and viewers with role 3 or 4 see a mute or unmute label from
        // user.live_mute. Everyone else gets no button.
        if (!MySelfInfo.getInstance().getId().equals(userId) && !LiveRoomState.hostId.equals(userId)) {
            optionButton.setVisibility(View.VISIBLE);
            if (LiveRoomState.isHost) {
                optionButton.setText("管理");
            } else if (LiveRoomState.role == 3
                    || LiveRoomState.role == 4) {
                if (user.live_mute) {
                    optionButton.setText("取消禁言");
                } else {
                    optionButton.setText("禁言");
                }
            } else {
                optionButton.setVisibility(View.GONE);
            }
        } else {
            optionButton.setVisibility(View.GONE);
        }
        // From here on userId is the server id. Head clicks, follow, report and blacklist all use
        // this value, so "" blocks the head and report actions.
        if (user.getIdInServer() != null) {
            userId = String.valueOf(user.getIdInServer());
        } else {
            userId = "";
        }
    }

    /**
     * Example: 0 gives the "+ follow" label, unselected; 1 gives the followed label, selected; 2
     * gives the mutual label, selected. The selected flag lets the button's drawables reflect the
     * state.
     */
    private void updateFollowButton(int followState) {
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
        int id = v.getId();
        if (id == R.id.head_icon_view) {
            // Does nothing until the details have loaded and produced a non-blank server id.
            if (EmptyCheckUtil.isBlankText(userId)) return;
            MessageDialog messageDialog = new MessageDialog(context);
            messageDialog.setContentText("是否退出直播进入Ta的个人主页");
            messageDialog.setLeftText("取消");
            messageDialog.setRightText("确定");
            messageDialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    // Dismisses the card before notifying the listener, so it is gone when the
                    // homepage opens.
                    dismiss();
                    // 观众/主播跳转个人首页
                    if (listener != null) {
                        listener.onEnterHomepage(userId);
                    }
                }

                @Override
                public void onNegative() {

                }
            });
            messageDialog.show();
        } else if (id == R.id.follow) {
            // Logged-in users follow or unfollow through FollowTask. The button and the listener
            // are updated only when FollowTask reports a result; errors are silently ignored.
            if (ServerApi.isLoggedIn()) {
                FollowTask followTask = new FollowTask();
                followTask.follow("live", userId, followState, LiveRoomState.roomId, new FollowTask.FollowCallback() {
                    @Override
                    public void onResult(Integer followType) {
                        updateFollowButton(followType);
                        if (listener != null) {
                            listener.onFollowChanged(userId, followType);
                        }
                    }

                    @Override
                    public void onError() {

                    }
                });
            } else {
                // Not logged in: stores the room id in LiveRoomState.connectType, then opens
                // login.
                LiveRoomState.connectType = LiveRoomState.roomId;
                RegisterAndLoginActivity.start(context, true, false);
            }
        } else if (id == R.id.report_option) {
            // A card for the host reports the live room itself. Any other user is reported by
            // server id, which needs the loaded User.
            if (EmptyCheckUtil.isBlankText(LiveRoomState.hostId) || EmptyCheckUtil.isBlankText(userId)) return;
            if (!LiveRoomState.hostId.equals(userId)) {
                if (user == null) return;
                CommonReportActivity.start(context, Integer.parseInt(user.getIdInServer().toString()), "chat");
            } else {
                LiveReportActivity.launch(getContext(), String.valueOf(LiveRoomState.roomId), "live");
            }
        } else if (id == R.id.tv_option) {
            // The host gets a bottom menu. Viewers with role 3 or 4 toggle mute directly, and any
            // other tap does nothing.
            if (LiveRoomState.isHost) {
                BottomPopDialog popDialog = new BottomPopDialog(context);
                List<PopStringItem> list = new ArrayList<>();
                // "Set manager" is offered only while the user's live_manager is 0; the manager
                // list and blacklist entries are always offered.
                if (user.live_manager == 0) list.add(new PopStringItem("set_manager", "设为管理"));
                list.add(new PopStringItem("manager_list", "管理员列表"));
                list.add(new PopStringItem("mute", user.live_mute ? "取消禁言" : "禁言"));
                list.add(new PopStringItem("black_list", "加入黑名单"));
                // The cancel item has no case in the switch below, so choosing it triggers no
                // action here.
                list.add(new PopStringItem("cancel", "取消"));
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
                                if (EmptyCheckUtil.hasText(LiveRoomState.managerUrl)) {
                                    // Sets LiveNewActivity.stopCount to 1 before opening the
                                    // manager list page, and only when LiveRoomState has a URL for
                                    // it.
                                    LiveNewActivity.stopCount = 1;
                                    H5Activity.start(context, LiveRoomState.managerUrl, true);
                                }
                                break;
                            case "black_list":
                                confirmBlacklist();
                                break;
                        }
                    }
                });
                popDialog.setItems(list);
                popDialog.show();
            } else {
                if (LiveRoomState.role == 3
                        || LiveRoomState.role == 4) {
                    toggleMute();
                }
            }
        }
    }

    /**
     * Unmuting runs immediately. Muting first asks for confirmation, then calls setMute(1).
     */
    private void toggleMute() {
        if (user.live_mute) {
            setMute(0);
        } else {
            MessageDialog messageDialog = new MessageDialog(context);
            messageDialog.setContentText("确定禁言Ta?禁言后不能发弹幕和申请上麦！");
            messageDialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    setMute(1);
                }

                @Override
                public void onNegative() {

                }
            });
            messageDialog.setLeftText("取消");
            messageDialog.setRightText("确定");
            messageDialog.show();
        }
    }

    /**
     * Blacklisting always goes through a confirmation prompt before addToBlacklist runs.
     */
    private void confirmBlacklist() {
        MessageDialog messageDialog = new MessageDialog(context);
        messageDialog.setContentText("拉黑踢出后,Ta将不能进入你的直播间，也不能评论你，私信你");
        messageDialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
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
     * Only setManager(1) is called from this class. On state 200 the cached live_manager becomes
     * mode, so the set-manager menu entry disappears the next time the menu opens.
     */
    private void setManager(int mode) {
        //设为管理员或者取消管理员
        RetrofitManager.getInstance().getApi().setLiveManager(user.getIdInServer().toString(), mode, LiveRoomState.roomId).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                if (response.body() != null) {
                    if (response.body().state == 200) {
                        user.live_manager = mode;
                        ToastUtil.showToast(context, mode == 1 ? "设置管理员成功，此人拥有禁言权限" : "移除管理员成功");
                    }
                    // The server's error_msg is toasted whenever present, independent of the state
                    // check, so a success toast and an error toast can both appear.
                    if (response.body().data != null && EmptyCheckUtil.hasText(response.body().data.error_msg)) {
                        ToastUtil.showToast(context, response.body().data.error_msg);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

            }
        });
    }

    /**
     * Sends 1 to mute or 0 to unmute. On success the cached live_mute is updated, so the next
     * toggle and the host menu label follow the new state.
     */
    private void setMute(int mode) {
        RetrofitManager
                .getInstance()
                .getApi()
                .setLiveMute(
                        user.getIdInServer().toString(), mode, LiveRoomState.roomId
                ).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                if (response.body() != null) {
                    if (response.body().state == 200) {
                        user.live_mute = mode == 1;
                        ToastUtil.showToast(context, mode == 1 ? "禁言成功" : "取消禁言成功");
                        // Only moderators' buttons show a mute label to refresh; the host's button
                        // keeps the manage label.
                        if (LiveRoomState.role == 3
                                || LiveRoomState.role == 4) {
                            if (user.live_mute) {
                                optionButton.setText("取消禁言");
                            } else {
                                optionButton.setText("禁言");
                            }
                        }
                    }
                    if (response.body().data != null && EmptyCheckUtil.hasText(response.body().data.error_msg)) {
                        ToastUtil.showToast(context, response.body().data.error_msg);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

            }
        });
    }

    /**
     * Sends an "add" edit for the current userId in this room, with the room id passed as a
     * string. After binding, userId is the server id.
     */
    private void addToBlacklist() {
        BlackListEdit blackListEdit = new BlackListEdit();
        blackListEdit.user_ids = new ArrayList<>();
        if (userId != null) blackListEdit.user_ids.add(userId);
        blackListEdit.kind = "add";
        blackListEdit.room_id = LiveRoomState.roomId + "";
        RetrofitManager.getInstance().getApi().editBlackList(blackListEdit).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                if (response != null && response.body() != null) {
                    // The success toast also requires a loaded User; error_msg is toasted
                    // independently, as in setMute.
                    if (response.body().state == 200 && user != null) {
                        ToastUtil.showToast(context, "加入黑名单成功");
                    }
                    if (response.body().data != null && EmptyCheckUtil.hasText(response.body().data.error_msg)) {
                        ToastUtil.showToast(context, response.body().data.error_msg);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

            }
        });
    }

    /**
     * Callbacks to the hosting screen. onFollowChanged receives the new follow type from
     * FollowTask, and onEnterHomepage is called after the card has dismissed itself.
     */
    public interface UserActionListener {
        void onFollowChanged(String userId, int followType);

        void onEnterHomepage(String userId);
    }

}
