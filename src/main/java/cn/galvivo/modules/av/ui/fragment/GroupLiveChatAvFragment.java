/*
 * Lays out one host video tile and six member seats (positions 1–6) over the Tencent iLive
 * AVRootView, and keeps each seat's status, video placement and buttons in step with mic events.
 * memberInfoMap holds each seat's record, the item view's R.id.tag_first tag marks whether a seat
 * is taken, and the SDK's video views are bound to seats by index. Stream events
 * (onEndpointsUpdate and first-frame callbacks) and relayed commands flow into onUserOnMai,
 * onUserBack, onUserLeave and onUserDown, which update the records and call the matching show*View
 * method to redraw the seat. Seat tables received from elsewhere go through updateMembers, and a
 * timer sends this side's table every five seconds. onCreateView must run first, because it builds
 * the map, the lists and the views that every other method reads.
 */
package cn.galvivo.modules.av.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.SendGiftRes;
import cn.galvivo.bean.eventbus.RechargeSuccessEvent;
import cn.galvivo.consts.ApiConfig;
import cn.galvivo.modules.av.media.GiftDownloader;
import cn.galvivo.modules.av.model.bean.CheckFollowStateResponse;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.GiftInfos;
import cn.galvivo.modules.av.model.bean.GroupLiveInfo;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.presenter.LiveRoomPresenter;
import cn.galvivo.modules.av.ui.activity.GroupLiveChatActivity;
import cn.galvivo.modules.av.ui.dialog.GroupLiveInviteDialog;
import cn.galvivo.modules.av.ui.dialog.LiveSendGiftDialog;
import cn.galvivo.modules.av.ui.dialog.LiveUserInfoDialog;
import cn.galvivo.modules.im.model.bean.GroupMembers;
import cn.galvivo.modules.im.ui.adapter.GroupMemberAdapter2;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.presenter.FollowTask;
import cn.galvivo.ui.view.BitmapRenderer;
import cn.galvivo.ui.view.TextureView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.view.AVRootView;
import com.tencent.ilivesdk.view.AVVideoView;
import com.tencent.ilivesdk.view.VideoListener;
import com.tencent.livesdk.ILVLiveManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles clicks on the overlay seat views and receives callbacks from the invite dialog, the user
 * info dialog and the member list adapter. Seat positions are 1-based everywhere; list indexes are
 * position - 1.
 */
public class GroupLiveChatAvFragment extends BaseFragment implements
        View.OnClickListener,
        GroupLiveInviteDialog.GroupInviteListener,
        LiveUserInfoDialog.UserInfoListener,
        GroupMemberAdapter2.GroupMemberListener {
    /**
     * Checked by onPositionClick before an apply dialog is offered; showOnMaiView sets it to false
     * once the local user's own seat is shown as on mic.
     */
    public boolean onMic = false;//当前观众是否正在上麦中
    /**
     * True from the moment an apply command is sent until onApplyResult, onInvitedOnMai or the
     * 8-second timeout in onPositionClick clears it, so a second application can't be sent
     * meanwhile.
     */
    private boolean applying = false;
    private ViewGroup rootView;
    private AVRootView avRootView;
    private TextureView backgroundView;
    /**
     * Pixel rectangles for the six seats, index = position - 1; showOnMaiView moves a member's
     * video view onto the matching rectangle.
     */
    private List<MemberSlot> memberSlots;
    /**
     * One holder per seat, index = position - 1. The itemView's R.id.tag_first tag holds the
     * seated member id, or null when the seat is free, which is what findEmptyPosition and
     * isPositionEmpty test.
     */
    private List<MemberViewHolder> memberViews;
    /**
     * Keyed by live_position 1–6; onCreateView fills every key, and later code replaces whole
     * entries rather than removing them, so get(p) for p in 1–6 does not return null.
     */
    private Map<Integer, GroupLiveInfo.GroupLiveMemberInfo> memberInfoMap;
    private LayoutInflater inflater;
    /**
     * Chooses which of the two button sets is shown: true shows the buttons inside the seat item,
     * false shows the ones on the activity's overlay copy.
     */
    private boolean showFollow;
    /**
     * Ids the host has invited and is waiting on; handed to the invite dialog, and an id is
     * dropped after 30 seconds, when that member applies, or through removeApplicant.
     */
    private List<String> pendingInviteIds;
    private GroupLiveInviteDialog memberDialog;
    /**
     * Seat the host clicked before opening the invite dialog; onInviteClick sends it as the target
     * position.
     */
    private int selectedPosition;
    /**
     * Members whose stream dropped without a down request. A stream that reappears for an id in
     * this list counts as a return, not a new mic-up.
     */
    private LinkedList<String> leaveIds;
    /**
     * Ids that are expected to leave the mic for good. When their stream disappears the id is
     * consumed and the seat is freed, instead of being marked as temporarily away.
     */
    private LinkedList<String> downIds;

    /**
     * One pending 30-second timer per temporarily away member, created only on the host;
     * cancelLeaveTimer removes an entry when that member comes back or goes down.
     */
    private List<LeaveTimer> leaveTimers;
    private Timer memberStatusTimer;
    private Timer memberListTimer;
    /**
     * Set by onMemberJoin and onMemberQuit and cleared by the list refresh timer, so a burst of
     * joins costs at most one reload per 5-second tick.
     */
    private boolean listNeedsRefresh;

    public static GroupLiveChatAvFragment newInstance() {
        return new GroupLiveChatAvFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the inflater because initViews inflates the seat items into rootView later.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_group_live_chat_av, container, false);
        this.inflater = inflater;
        pendingInviteIds = new LinkedList<>();
        downIds = new LinkedList<>();
        memberInfoMap = new HashMap<>();
        leaveTimers = new ArrayList<>();
        // Seeds positions 1–6 with empty records (status -1) so every seat lookup has an entry
        // before any broadcast or event arrives.
        for (int i = 1; i < 7; i ++) {
            GroupLiveInfo.GroupLiveMemberInfo info = new GroupLiveInfo.GroupLiveMemberInfo();
            info.live_position = i;
            info.status = -1;
            memberInfoMap.put(i, info);
        }
        leaveIds = new LinkedList<>();
        initViews();
        // Needed for the recharge subscriber upDataDiamondCount; onDestroyView unregisters it.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    protected void loadData(Callbacks.ResultCallback resultCallback, boolean clear, boolean hasNext) {
        super.loadData(resultCallback, clear, hasNext);
        loadGiftInfos();
    }

    /**
     * Fetches the group gift list asynchronously. The body is kept in giftInfos for the first
     * construction of the gift dialog. A failure leaves giftInfos unchanged.
     */
    private void loadGiftInfos() {
        Call<GiftInfos> call = RetrofitManager.getInstance().getApi().getGroupGiftList(GroupLiveInfo.group_id);
        call.enqueue(new Callback<GiftInfos>() {
            @Override
            public void onResponse(Call<GiftInfos> call, Response<GiftInfos> response) {
                giftInfos = response.body();
                // The body may be null; preloadGifts returns early in that case.
                preloadGifts(giftInfos);
            }

            @Override
            public void onFailure(Call<GiftInfos> call, Throwable t) {

            }
        });
    }

    /**
     * Starts downloads only for items whose type is 1 and whose zip_url is non-empty. Each zip
     * goes into the directory GiftDownloader derives from its URL. Other items are skipped.
     */
    private void preloadGifts(GiftInfos info) {
        if (info == null || !EmptyCheckUtil.hasCollectionItems(info.gift_list)) {
            return;
        }
        for (GiftInfos.GiftItem item : info.gift_list) {
            if (item.type == 1) {
                if (EmptyCheckUtil.hasText(item.zip_url)) {
                    GiftDownloader.downloadGift(item.zip_url, GiftDownloader.getGiftDirectory(item.zip_url));
                }
            }
        }
    }

    /**
     * Draws the group logo through a BitmapRenderer into backgroundView with a translucent black
     * padding colour. Once a rendered frame is ready, that frame becomes avRootView's background.
     * Until then the raw logo bitmap loaded by Glide is used.
     */
    private void initBackgroundImage() {
        final BitmapRenderer renderer = new BitmapRenderer();
        renderer.fitMode = 2;
        renderer.padding = Color.parseColor("#4d000000");
        backgroundView.setRenderer(renderer);
        backgroundView.setDrawFinishCallBack(new TextureView.DrawFinishCallback() {
            @Override
            public void onFrameReady(Bitmap bitmap) {
                // Takes the rendered bitmap from backgroundView, not the callback argument, so the
                // background shows the renderer's fitted and padded result.
                avRootView.setBackground(backgroundView.getBitmap());
            }
        });
        com.bumptech.glide.Glide.with(this).load(GroupLiveInfo.logo_url).asBitmap().into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
                renderer.setBitmap(bitmap);
                // Asks for a render with the new bitmap; the draw-finish callback above then
                // replaces the raw background set on the next line.
                backgroundView.requestRender();
                avRootView.setBackground(bitmap);
            }
        });

    }

    /**
     * 初始化群视图
     */
    private void initViews() {
        // Host tile is 24% of screen width with an 11:9 height ratio; seats split the width minus
        // 12dp on each side into three columns with height = width / 0.835. Example at 1080px
        // wide, if dp2px(12) is 36: host 259×316, slot width (1080 - 72) / 3 = 336, slot height
        // 402.
        int width = MyApplication.getScreenSize().width();
        final int hostWidth = (int) (width * 0.24);
        final int hostHeight = (int) (hostWidth * 11 / 9f);
        int slotWidth = (int) ((width - 2 * AppUtil.dp2px(12)) / 3.0f);
        int slotHeight = (int) (slotWidth / 0.835);

        View hostBox = rootView.findViewById(R.id.host_line_border_box);
        ViewGroup.LayoutParams params = hostBox.getLayoutParams();
        // Makes the host border box the same size as the host video tile placed in
        // onFirstFrameRecved.
        params.width = hostWidth; params.height = hostHeight;

        avRootView = rootView.findViewById(R.id.group_chat_root_view);
        backgroundView = rootView.findViewById(R.id.backgroud_image);
        avRootView.setAutoOrientation(false);
        // Makes avRootView the SDK's render target, so the sub views created below belong to it.
        ILVLiveManager.getInstance().setAvVideoView(avRootView);
        initBackgroundImage();
        // Runs when the SDK creates its video sub views. Each of indexes 0–6 is shrunk to zero
        // size, so nothing shows until a stream's first frame places it. A listener is attached
        // only to views that don't have one yet, which keeps repeated callbacks from stacking
        // listeners.
        avRootView.setSubCreatedListener(new AVRootView.onSubViewCreatedListener() {
            @Override
            public void onSubViewCreated() {
                for (int i = 0; i < 7; i++) {
                    DebugLog.debugTagged("group_live", "onSubViewCreated " + i);
                    AVVideoView videoView = avRootView.getViewByIndex(i);
                    videoView.setPosWidth(0);
                    videoView.setPosHeight(0);
                    videoView.autoLayout();
                    if (videoView.getVideoListener() == null) {
                        VideoListener videoListener = new VideoListener() {
                            @Override
                            public void onFirstFrameRecved(int width, int height, int angle, String identifier) {
                                DebugLog.debugTagged("group_live", "onFirstFrameRecved " + identifier);
                                // 本地画面第一帧回调identifier为本地用户id
                                if (identifier != null && identifier.equals(MySelfInfo.getInstance().getId())) {
                                    // 默认开启美颜
                                    ILiveSDK.getInstance().getAvVideoCtrl().inputBeautyParam(5);
                                    ILiveSDK.getInstance().getAvVideoCtrl().inputWhiteningParam(1);
                                }
                                // Calling equals on host_id keeps a null identifier out of this
                                // branch; a null id falls through to the mic-up branch.
                                if (GroupLiveInfo.host_id.equals(identifier)) {
                                    LogController.logVerbose(LogModule.GROUP_CHAT, "onFirstFrameRecved 收到主播上麦第一帧回调");
                                    AVVideoView videoView = avRootView.getViewByIndex(0);
                                    videoView.setPosWidth(hostWidth);
                                    videoView.setPosHeight(hostHeight);
                                    videoView.setPosLeft(AppUtil.dp2px(12));
                                    // Top of the host tile = group_live_top_padding + 12dp; the
                                    // seat rows below are measured from this same base.
                                    videoView.setPosTop((int) (MyApplication.getContext().getResources().getDimension(R.dimen.group_live_top_padding) + AppUtil.dp2px(12)));
                                    videoView.autoLayout();
                                } else if (leaveIds.contains(identifier)) {
                                    LogController.logVerbose(LogModule.GROUP_CHAT, "onFirstFrameRecved 收到有人回来 " + identifier);
                                    onUserBack(identifier);
                                } else {
                                    LogController.logVerbose(LogModule.GROUP_CHAT, "onFirstFrameRecved 收到有人上麦 " + identifier);
                                    // onUserOnMai ends in showOnMaiView, which can place the video
                                    // now that the SDK knows the stream's view index.
                                    onUserOnMai(identifier);
                                }
                            }

                            @Override
                            public void onHasVideo(String identifier, int srcType) {

                            }

                            @Override
                            public void onNoVideo(String identifier, int srcType) {

                            }
                        };
                        videoView.setVideoListener(videoListener);
                    }
                }
            }
        });
        // Builds the 3×2 seat grid: seat i (0-based) is column i % 3 and row i / 3. x = 12dp +
        // column × slotWidth; y = top padding + 12dp + hostHeight + 15dp + row × slotHeight.
        // Example i = 4: column 1, row 1, so x = 12dp + slotWidth and y is one slotHeight below
        // the first row.
        AbsoluteLayout memberLayout = rootView.findViewById(R.id.member_item_layout);
        memberSlots = new ArrayList<>();
        memberViews = new ArrayList<>();
        for (int i = 0; i < 6; i ++) {
            MemberSlot slot = new MemberSlot();
            slot.x = AppUtil.dp2px(12) + i % 3 * slotWidth;
            slot.y = (int) (MyApplication.getContext().getResources().getDimension(R.dimen.group_live_top_padding)
                    + AppUtil.dp2px(12) + hostHeight + AppUtil.dp2px(15) + (i / 3 * slotHeight));
            slot.width = slotWidth;
            slot.height = slotHeight;
            memberSlots.add(slot);
            RelativeLayout itemView = (RelativeLayout) this.inflater.inflate(R.layout.group_member_live_item, rootView, false);
            ViewGroup.LayoutParams lineLeftParams = itemView.findViewById(R.id.line_left).getLayoutParams();
            ViewGroup.LayoutParams lineRightParams = itemView.findViewById(R.id.line_right).getLayoutParams();
            RelativeLayout.LayoutParams lineTopParams = (RelativeLayout.LayoutParams) itemView.findViewById(R.id.line_top).getLayoutParams();
            RelativeLayout.LayoutParams lineBottomParams = (RelativeLayout.LayoutParams) itemView.findViewById(R.id.line_bottom).getLayoutParams();
            // Border lines are set so shared edges are drawn only once. Top-row outer seats draw
            // all four 1dp lines. The top-middle seat (i == 1) draws only top and bottom, with the
            // margins removed, because its neighbours draw the verticals. Bottom-row outer seats
            // drop the top line, since the row above provides it. The bottom-middle seat (i == 4)
            // keeps only its bottom line.
            if (i / 3 == 0) {
                if (i == 1) {
                    lineTopParams.leftMargin = 0; lineTopParams.rightMargin = 0;
                    lineBottomParams.leftMargin = 0; lineBottomParams.rightMargin = 0;
                    setLineSizes(lineLeftParams, 0, lineTopParams, AppUtil.dp2px(1), lineRightParams, 0, lineBottomParams, AppUtil.dp2px(1));
                } else {
                    setLineSizes(lineLeftParams, AppUtil.dp2px(1), lineTopParams, AppUtil.dp2px(1), lineRightParams, AppUtil.dp2px(1), lineBottomParams, AppUtil.dp2px(1));
                }
            } else {
                if (i == 4) {
                    lineBottomParams.leftMargin = 0; lineBottomParams.rightMargin = 0;
                    setLineSizes(lineLeftParams, 0, lineTopParams, 0, lineRightParams, 0, lineBottomParams, AppUtil.dp2px(1));
                } else {
                    setLineSizes(lineLeftParams, AppUtil.dp2px(1), lineTopParams, 0, lineRightParams, AppUtil.dp2px(1), lineBottomParams, AppUtil.dp2px(1));
                }
            }
            MemberViewHolder memberViewHolder = new MemberViewHolder();
            memberViewHolder.itemView = itemView;
            memberViewHolder.insideLayout = itemView.findViewById(R.id.member_inside_layout);
            memberViewHolder.posText = itemView.findViewById(R.id.member_pos);
            // Seat label is the 1-based position.
            memberViewHolder.posText.setText("" + (i + 1));
            memberViewHolder.optionText = itemView.findViewById(R.id.member_option);
            // Empty seats read "invite" for the host and "apply" for viewers; showInvalidView
            // applies the same choice when a seat is freed.
            if (GroupLiveInfo.is_host) {
                setButtonText(memberViewHolder.optionText, R.string.invite_up_mai, LiveRoomPresenter.GOLD_TRANSLUCENT_COLOR);
            } else {
                setButtonText(memberViewHolder.optionText, R.string.apply_to_up_mai, LiveRoomPresenter.GOLD_TRANSLUCENT_COLOR);
            }
            memberViewHolder.nameText = itemView.findViewById(R.id.member_name);
            memberViewHolder.offImage = itemView.findViewById(R.id.group_member_off);
            memberViewHolder.offImage.setOnClickListener(this);
            memberViewHolder.followText = itemView.findViewById(R.id.group_member_follow);
            memberViewHolder.interruptView = itemView.findViewById(R.id.member_interrupt_view);
            // The same params, built from the slot rectangle, place both the real item and its
            // overlay copy, so the two line up exactly.
            AbsoluteLayout.LayoutParams itemParams = new AbsoluteLayout.LayoutParams(slotWidth, slotHeight, slot.x, slot.y);
            memberLayout.addView(itemView, itemParams);

            // The clickable copy goes into the activity's fakeMemberLayout. Its views carry the
            // seat position in R.id.tag_first, which onClick reads back. When no activity is
            // attached, the holder's fake fields stay null.
            if (getLiveActivity() != null) {
                RelativeLayout itemFake = (RelativeLayout) this.inflater.inflate(R.layout.group_member_live_item_fake, rootView, false);
                itemFake.setOnClickListener(this);
                itemFake.setTag(R.id.tag_first, i + 1);
                TextView followViewFake = itemFake.findViewById(R.id.group_member_follow_fake);
                followViewFake.setTag(R.id.tag_first, i + 1);
                memberViewHolder.followFakeText = followViewFake;
                followViewFake.setOnClickListener(this);
                ImageView offImage = itemFake.findViewById(R.id.group_member_off_fake);
                offImage.setTag(R.id.tag_first, i + 1);
                offImage.setOnClickListener(this);
                memberViewHolder.offFakeImage = offImage;
                getLiveActivity().fakeMemberLayout.addView(itemFake, itemParams);
            }
            memberViews.add(memberViewHolder);
        }
    }

    /**
     * Widths apply to the vertical lines and heights to the horizontal ones; a value of 0 hides
     * that line.
     */
    private void setLineSizes(ViewGroup.LayoutParams lineLeftParams, int width_left, ViewGroup.LayoutParams lineTopParams, int height_top,
                              ViewGroup.LayoutParams lineRightParams, int width_right, ViewGroup.LayoutParams lineBottomParams, int height_bottom) {
        lineLeftParams.width = width_left;
        lineRightParams.width = width_right;
        lineTopParams.height = height_top;
        lineBottomParams.height = height_bottom;
    }


    /**
     * Sends this side's seat table as command 2053. It starts after 200 ms and repeats every 5 s.
     * Each send holds a live_members array of member_id, member_name, live_position and status for
     * positions 1–6, plus a timestamp. Calling it again while running does nothing. The task runs
     * on the Timer's own thread and reads memberInfoMap as it stands at that moment. Sends are
     * skipped while no presenter is reachable.
     */
    public void startMemberStatusTimer() {
        if (memberStatusTimer == null) {
            memberStatusTimer = new Timer();
            memberStatusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        JSONObject data = new JSONObject();
                        JSONArray memberArray = new JSONArray();
                        for (int i = 1; i < 7; i ++) {
                            GroupLiveInfo.GroupLiveMemberInfo info = memberInfoMap.get(i);
                            JSONObject memJobj = new JSONObject();
                            memJobj.put("member_id", info.member_id);
                            memJobj.put("member_name", info.member_name);
                            memJobj.put("live_position", info.live_position);
                            memJobj.put("status", info.status);
                            memberArray.put(memJobj);
                        }
                        data.put("live_members", memberArray);
                        data.put("ts", System.currentTimeMillis());
                        if (getPresenter() != null) {
                            getPresenter().sendGroupCmd(2053, data);
                        }
                    } catch (JSONException e) {
                        e .printStackTrace();
                    }
                }
            }, 200, 5000);
        }
    }

    public void stopMemberStatusTimer() {
        if (memberStatusTimer != null) {
            memberStatusTimer.cancel();
            // A cancelled java.util.Timer can't be scheduled again, so the field is nulled to let
            // a later start create a new one.
            memberStatusTimer = null;
        }
    }

    /**
     * colorId goes straight to setTextColor, so it must be a packed ARGB colour value, not a
     * resource id.
     */
    private void setButtonText(TextView textView, int textId, int colorId) {
        textView.setText(MyApplication.getResString(textId));
        textView.setTextColor(colorId);
    }

    /**
     * Applies a received seat list. An entry whose status or member id differs from the stored
     * record replaces it, keeps the old av_index so the video view can still be unbound, and
     * redraws the seat for its status. An unchanged entry leaves the stored record in place. Each
     * entry's live_position must be 1–6, because the old record is read without a check. Example:
     * seat 3 stored as X at status 0 and received as X at status 2 becomes a leave view.
     */
    public void updateMembers(List<GroupLiveInfo.GroupLiveMemberInfo> members) {
        if (EmptyCheckUtil.isEmptyCollection(members)) {
            return;
        }
        boolean hasUser = false;
        for (int i = 0; i < members.size(); i ++) {
            GroupLiveInfo.GroupLiveMemberInfo info = members.get(i);
            GroupLiveInfo.GroupLiveMemberInfo oldInfo = memberInfoMap.get(info.live_position);
            if (info.status != oldInfo.status || !info.member_id.equals(oldInfo.member_id)) {
                info.av_index = oldInfo.av_index;
                memberInfoMap.put(info.live_position, info);
                // Statuses outside -1 to 2 are stored but draw nothing.
                switch (info.status) {
                    case -1:
                        LogController.logVerbose(LogModule.GROUP_CHAT, "收到主播广播" + info.member_id + "invalid");
                        showInvalidView(info);
                        break;
                    case 0:
                        LogController.logVerbose(LogModule.GROUP_CHAT, "收到主播广播" + info.member_id + "在麦上");
                        showOnMaiView(info);
                        break;
                    case 1:
                        LogController.logVerbose(LogModule.GROUP_CHAT, "收到主播广播" + info.member_id + "等待上麦");
                        showWaitingView(info);
                        break;
                    case 2:
                        LogController.logVerbose(LogModule.GROUP_CHAT, "收到主播广播" + info.member_id + "暂时离开");
                        showLeaveView(info);
                        break;
                }
            }
            // Checks every entry, changed or not. This tells a non-host viewer whether the list
            // still seats them; the host never sets hasUser.
            if (!hasUser) {
                if (!CurLiveInfo.is_host) {
                    hasUser = MySelfInfo.getInstance().getId().equals(info.member_id);
                }
            }
        }
        if (!hasUser) {
            // A viewer who is in a video chat but no longer appears in the received list leaves
            // the mic.
            if (CurLiveInfo.onVideoChat && !CurLiveInfo.is_host) {
                if (getPresenter() != null) {
                    LogController.logVerbose(LogModule.GROUP_CHAT, "收到主播广播不包含自己，被动下麦");
                    getPresenter().downFromMic(true);
                }
            }
        }
    }

    /**
     * Keeps the video binding and shows the interruption overlay with the name; the buttons still
     * follow updateButtons, so the host can still remove the seat while the member is away.
     */
    private void showLeaveView(GroupLiveInfo.GroupLiveMemberInfo info) {
        MemberViewHolder holder = memberViews.get(info.live_position - 1);
        DebugLog.debugTagged("group_live", "memberLeaveView");
        holder.insideLayout.setVisibility(View.GONE);
        holder.interruptView.setVisibility(View.VISIBLE);
        holder.nameText.setVisibility(View.VISIBLE);
        updateButtons(info, holder);
    }

    /**
     * A waiting seat shows the white "waiting" text and hides every action button in both the real
     * and overlay sets. It doesn't change the occupancy tag, so callers that claim a seat set the
     * tag themselves.
     */
    private void showWaitingView(GroupLiveInfo.GroupLiveMemberInfo info) {
        MemberViewHolder holder = memberViews.get(info.live_position - 1);
        DebugLog.debugTagged("group_live", "memberWaitingView");
        holder.insideLayout.setVisibility(View.VISIBLE);
        setButtonText(holder.optionText, R.string.waiting_up_mai, LiveRoomPresenter.WHITE_TRANSLUCENT_COLOR);
        holder.interruptView.setVisibility(View.GONE);
        holder.offImage.setVisibility(View.GONE);
        holder.offFakeImage.setVisibility(View.GONE);
        holder.followText.setVisibility(View.GONE);
        holder.followFakeText.setVisibility(View.GONE);
        holder.nameText.setVisibility(View.GONE);
        if (memberDialog != null) {
            memberDialog.refresh();
        }
    }

    /**
     * Frees the seat. A known av_index is unbound from the SDK view, and the occupancy tag is
     * cleared so findEmptyPosition and isPositionEmpty see the seat as free again. The text goes
     * back to the role's invite or apply prompt.
     */
    private void showInvalidView(GroupLiveInfo.GroupLiveMemberInfo info) {
        if (info.av_index != -1) {
            avRootView.bindIdAndView(info.av_index,1,null);
        }
        MemberViewHolder holder = memberViews.get(info.live_position - 1);
        DebugLog.debugTagged("group_live", "memberInvalidView");
        holder.itemView.setTag(R.id.tag_first, null);
        holder.insideLayout.setVisibility(View.VISIBLE);
        if (GroupLiveInfo.is_host) {
            setButtonText(holder.optionText, R.string.invite_up_mai, LiveRoomPresenter.GOLD_TRANSLUCENT_COLOR);
        } else {
            setButtonText(holder.optionText, R.string.apply_to_up_mai, LiveRoomPresenter.GOLD_TRANSLUCENT_COLOR);
        }
        holder.interruptView.setVisibility(View.GONE);
        holder.offImage.setVisibility(View.GONE);
        holder.offFakeImage.setVisibility(View.GONE);
        holder.followText.setVisibility(View.GONE);
        holder.followFakeText.setVisibility(View.GONE);
        holder.nameText.setVisibility(View.GONE);
        if (memberDialog != null) {
            memberDialog.refresh();
        }
    }

    /**
     * Marks the seat as on mic. Any pending leave timer for the member is cancelled, so a
     * returning member isn't removed 30 seconds later.
     */
    private void showOnMaiView(final GroupLiveInfo.GroupLiveMemberInfo info) {
        if (info.member_id.equals(MySelfInfo.getInstance().getId())) {
            onMic = false;
        }
        cancelLeaveTimer(info.member_id);
        DebugLog.debugTagged("group_live", "memberOnMaiView " + info.member_name);
        MemberViewHolder holder = memberViews.get(info.live_position - 1);

        // The SDK may not have a view for this stream yet, which gives -1. The seat is still
        // marked taken, and the video is placed when the stream's first frame calls back into this
        // method through onUserOnMai.
        int index = avRootView.findUserViewIndex(info.member_id, 1);
        if (index != -1) {
            avRootView.bindIdAndView(index, 1, info.member_id);
            info.av_index = index;
            MemberSlot slot = memberSlots.get(info.live_position - 1);
            AVVideoView videoView = avRootView.getViewByIndex(index);
            videoView.setPosWidth(slot.width);
            videoView.setPosHeight(slot.height);
            videoView.setPosTop(slot.y);
            videoView.setPosLeft(slot.x);
            videoView.autoLayout();
        }
        // Sets the occupancy tag to the member id, which also lets the off button in onClick find
        // whom to remove.
        holder.itemView.setTag(R.id.tag_first, info.member_id);
        holder.insideLayout.setVisibility(View.GONE);
        holder.interruptView.setVisibility(View.GONE);
        holder.nameText.setVisibility(View.VISIBLE);
        holder.nameText.setText(info.member_name);
        updateButtons(info, holder);
        if (memberDialog != null) {
            memberDialog.refresh();
        }
    }

    /**
     * Uses the first seat whose record holds this id; if no seat holds it, the event is ignored.
     * Seat members other than the local user then get a follow-state query.
     */
    private void onUserOnMai(String identifier) {
        for (int i = 1; i < 7; i ++) {
            GroupLiveInfo.GroupLiveMemberInfo info = memberInfoMap.get(i);
            if (info.member_id.equals(identifier)) {
                info.status = 0;
                showOnMaiView(info);
                if (!MySelfInfo.getInstance().getId().equals(identifier)) {
                    checkFollowState(identifier);
                }
                break;
            }
        }
    }

    /**
     * Queries whether the local user follows memberId. A response is only acted on when its state
     * is 200 and the member is not followed. In that case, the seat holding the id has is_followed
     * set to false and the follow button for the current mode shown. A failure or an
     * already-followed member changes nothing.
     */
    private void checkFollowState(final String memberId) {
        Call<BaseResponse<CheckFollowStateResponse>> call = RetrofitManager.getInstance().getApi().checkFollowState(memberId);
        call.enqueue(new Callback<BaseResponse<CheckFollowStateResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<CheckFollowStateResponse>> call, Response<BaseResponse<CheckFollowStateResponse>> response) {
                if (response == null || response.body() == null) {
                    return;
                }
                BaseResponse<CheckFollowStateResponse> dal = response.body();
                if (response.body().state != 200) {
                    return;
                }
                if (dal.data.is_followed) {
                    return;
                }
                for (int i = 1; i < 7; i ++) {
                    GroupLiveInfo.GroupLiveMemberInfo info = memberInfoMap.get(i);
                    if (info.member_id.equals(memberId)) {
                        info.is_followed = dal.data.is_followed;
                        MemberViewHolder holder = memberViews.get(info.live_position - 1);
                        if (showFollow) {
                            holder.followText.setVisibility(View.VISIBLE);
                        } else {
                            holder.followFakeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<CheckFollowStateResponse>> call, Throwable t) {

            }
        });
    }

    /**
     * 处理成员上麦、回来、下麦和暂时离开的事件
     */
    public void onEndpointsUpdate(int update_type, String[] update_list) {
        switch(update_type){
            case 3:
                for (int i = 0; i < update_list.length; i++) {
                    if (!update_list[i].equals(GroupLiveInfo.host_id)) {
                        if (leaveIds.contains(update_list[i])) {
                            LogController.logVerbose(LogModule.GROUP_CHAT, "onEndpointsUpdateInfo " + update_list[i] + " 回来");
                            onUserBack(update_list[i]);
                        } else {
                            LogController.logVerbose(LogModule.GROUP_CHAT, "onEndpointsUpdateInfo " + update_list[i] + " 上麦");
                            onUserOnMai(update_list[i]);
                        }
                    }
                }
                break;
            case 4:
                for (int i = 0; i < update_list.length; i++) {
                    if (!update_list[i].equals(GroupLiveInfo.host_id)) {
                        if (downIds.contains(update_list[i])) {
                            downIds.remove(update_list[i]);
                            LogController.logVerbose(LogModule.GROUP_CHAT, "onEndpointsUpdateInfo " + update_list[i] + " 下麦");
                            onUserDown(update_list[i]);
                        } else {
                            LogController.logVerbose(LogModule.GROUP_CHAT, "onEndpointsUpdateInfo " + update_list[i] + " 暂时离开");
                            onUserLeave(update_list[i]);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first free seat as a 1-based position, or -1 when all six are taken. Example:
     * seats 1 and 2 tagged, seat 3 untagged gives 3.
     */
    public synchronized int findEmptyPosition() {
        for (int i = 0; i < memberViews.size(); i ++) {
            if (memberViews.get(i).itemView.getTag(R.id.tag_first) == null) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * position must be 1–6, because it indexes memberViews at position - 1.
     */
    public synchronized boolean isPositionEmpty(int position) {
        return memberViews.get(position - 1).itemView.getTag(R.id.tag_first) == null;
    }

    /**
     * Clears the leave state first, so a running 30-second timer can't remove the member a second
     * time. It then resets only a seat that isn't already empty: the video view shrinks to zero,
     * the record is blanked with is_followed set to true, and the seat is redrawn as free.
     */
    private void onUserDown(String identifier) {
        leaveIds.remove(identifier);
        cancelLeaveTimer(identifier);
        for (int i = 1; i < 7; i ++) {
            GroupLiveInfo.GroupLiveMemberInfo info = memberInfoMap.get(i);
            if (info.member_id.equals(identifier) && info.status != -1) {
                DebugLog.debugTagged("group_live", "memberDown " + identifier);
                int index = avRootView.findUserViewIndex(info.member_id, 1);
                if (index != -1) {
                    AVVideoView avVideoView = avRootView.getViewByIndex(index);
                    avVideoView.setPosHeight(0);
                    avVideoView.setPosWidth(0);
                    avVideoView.autoLayout();
                }
                info.member_id = "";
                info.member_name = "";
                info.is_followed = true;
                info.status = -1;
                showInvalidView(info);
                break;
            }
        }
    }

    /**
     * Marks a dropped stream as temporarily away. A repeat for an id already in leaveIds returns
     * at once. The id is recorded even if no seat holds it, so a later reappearance still counts
     * as a return. Only the first matching seat that isn't already at status 2 changes.
     */
    public void onUserLeave(final String identifier) {
        if (leaveIds.contains(identifier)) {
            return;
        }
        LogController.logVerbose(LogModule.GROUP_CHAT, "有人离开 " + identifier);
        DebugLog.debugTagged("group_live", "memberLeave " + identifier);
        leaveIds.add(identifier);
        for (int i = 1; i < 7; i ++) {
            GroupLiveInfo.GroupLiveMemberInfo info = memberInfoMap.get(i);
            if (info.member_id.equals(identifier) && info.status != 2) {
                info.status = 2;
                showLeaveView(info);
                // On the host, the away member gets 30 seconds. If they are still in leaveIds, the
                // fragment's destroyed flag is false and this timer is still registered, command
                // 2062 is sent and the seat is freed. A return or down in the meantime removes the
                // timer, so the check fails and nothing happens.
                if (GroupLiveInfo.is_host) {
                    final LeaveTimer leaveTimer = new LeaveTimer(identifier);
                    leaveTimers.add(leaveTimer);
                    leaveTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (leaveIds.contains(identifier)) {
                                if (!destroyed && leaveTimers.contains(leaveTimer)) {
                                    LogController.logVerbose(LogModule.GROUP_CHAT, "主播30后秒下麦暂时离开用户 " + identifier);
                                    DebugLog.debugTagged("group_live", "30后秒下麦暂时离开用户 " + identifier);
                                    try {
                                        JSONObject data = new JSONObject();
                                        data.put("member_id", identifier);
                                        data.put("ts", System.currentTimeMillis());
                                        if (getPresenter() != null) {
                                            getPresenter().sendGroupCmd(2062, data);
                                            // The timer runs on its own thread, so the seat reset,
                                            // which touches views, is posted to the main thread.
                                            MyApplication.getMainHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    onUserDown(identifier);
                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, 30000);
                }
                break;
            }
        }
    }

    /**
     * Acts only for ids in leaveIds. The id is removed, and the first seat holding it is set back
     * to status 0 and redrawn; showOnMaiView also cancels the member's leave timer.
     */
    public void onUserBack(String identifier) {
        if (leaveIds.contains(identifier)) {
            LogController.logVerbose(LogModule.GROUP_CHAT, "memberBack " + identifier);
            DebugLog.debugTagged("group_live", "memberBack " + identifier);
            leaveIds.remove(identifier);
            for (int i = 1; i < 7; i ++) {
                GroupLiveInfo.GroupLiveMemberInfo info = memberInfoMap.get(i);
                if (info.member_id.equals(identifier)) {
                    info.status = 0;
                    showOnMaiView(info);
                    break;
                }
            }
        }
    }

    /**
     * 某人被邀请上麦
     */
    public void onInvitedOnMai(String member_id, String member_name, int live_position) {
        if (MySelfInfo.getInstance().getId().equals(member_id)) {
            applying = false;
        }
        GroupLiveInfo.GroupLiveMemberInfo info = new GroupLiveInfo.GroupLiveMemberInfo();
        info.live_position = live_position;
        info.member_id = member_id;
        info.member_name = member_name;
        info.status = 1;
        memberInfoMap.put(live_position, info);
        showWaitingView(info);

        if (member_id.equals(MySelfInfo.getInstance().getId())) {
            if (getPresenter() != null) {
                LogController.logVerbose(LogModule.GROUP_CHAT, "主播同意我上麦，我开始上麦");
                getPresenter().upToMic(true);

                JSONObject object = new JSONObject();
                try {
                    object.put("message", MySelfInfo.getInstance().getNickName() + "上麦");
                    getPresenter().sendGroupCmd(2066, object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads up to 20 group members ("top" order, direct passed through) and updates the group's
     * member count and total. The list goes to the activity when one is attached. A failure is
     * ignored. Each call also makes sure the 5-second refresh timer is running.
     */
    @Override
    public void onLoadMore(int direct) {
        Call<GroupMembers> imAttentionGroupMembers = RetrofitManager.getInstance().getApi().getGroupMemberList(GroupLiveInfo.group_id, "top", direct, 20);
        imAttentionGroupMembers.enqueue(new Callback<GroupMembers>() {
            @Override
            public void onResponse(Call<GroupMembers> call, Response<GroupMembers> response) {
                if (response == null || response.body() == null) {
                    return;
                }
                GroupMembers members = response.body();
                GroupLiveInfo.member_count = members.member_count;
                GroupLiveInfo.host_total_cm = members.total_cm;
                if (getLiveActivity() != null) {
                    getLiveActivity().updateMembers(members.users);
                }
            }

            @Override
            public void onFailure(Call<GroupMembers> call, Throwable t) {

            }
        });
        startMemberListRefresh();
    }

    /**
     * Starts after 5 s and repeats every 5 s. It reloads from direction 0 only when a join or quit
     * has set listNeedsRefresh. The timer is created once, so calls from onLoadMore after that do
     * nothing.
     */
    private void startMemberListRefresh() {
        if (memberListTimer == null) {
            memberListTimer = new Timer();
            memberListTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (listNeedsRefresh) {
                        onLoadMore(0);
                        listNeedsRefresh = false;
                    }
                }
            }, 5000, 5000);
        }
    }

    private void stopMemberListRefresh() {
        if (memberListTimer != null) {
            memberListTimer.cancel();
            memberListTimer = null;
        }
    }

    /**
     * Bumps the local count at once; the next reload replaces it with the server's figure.
     */
    public void onMemberJoin() {
        GroupLiveInfo.member_count ++;
        listNeedsRefresh = true;
    }

    /**
     * The count is only decremented while above zero, so it can't go negative.
     */
    public void onMemberQuit() {
        listNeedsRefresh = true;
        if (GroupLiveInfo.member_count > 0) {
            GroupLiveInfo.member_count --;
        }
    }

    @Override
    public void onMemberSelected(String memId) {
        // The dialog reports follow changes, kick requests and homepage clicks back to this
        // fragment.
        final LiveUserInfoDialog dialog = new LiveUserInfoDialog(getContext());
        dialog.setUserId(memId);
        dialog.setListener(this);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Overlay seat views carry their 1-based position in this tag; any other view leaves
        // position at -1.
        Object tagObj = v.getTag(R.id.tag_first);
        int position = -1;
        if (tagObj != null && tagObj instanceof Integer) {
            position = (int) tagObj;
        }
        switch (v.getId()) {
            case R.id.cm_count:
                if (getLiveActivity() == null) {
                    return;
                }
                // Flags the activity before opening the rich-list page for the host's id in
                // H5Activity.
                getLiveActivity().pendingJump = 1;
                H5Activity.start(getActivity(), ApiConfig.H5_HOST + "/pages/gift/rich_guys?user_id=" + GroupLiveInfo.host_id, true);
                return;
            case R.id.item_member_layout_fake:
                onPositionClick(position);
                return;
            // Removes the member seated at this position. The id goes into downIds first, so the
            // type-4 stream event that follows frees the seat instead of marking it away. The host
            // sends command 2062 and frees the seat locally. A viewer on their own seat confirms
            // first; cancelling puts the buttons back through updateButtons.
            case R.id.group_member_off_fake:
                final MemberViewHolder holder = memberViews.get(position - 1);
                Object memberTag = holder.itemView.getTag(R.id.tag_first);
                if (memberTag != null && memberTag instanceof String) {
                    final String memberid = (String) memberTag;
                    if (getPresenter() == null) {
                        return;
                    }
                    downIds.add(memberid);
                    if (GroupLiveInfo.is_host) {
                        try {
                            JSONObject data = new JSONObject();
                            data.put("member_id", memberid);
                            data.put("ts", System.currentTimeMillis());
                            getPresenter().sendGroupCmd(2062, data);
                            onUserDown(memberid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (memberid.equals(MySelfInfo.getInstance().getId())) {
                        MessageDialog dialog = new MessageDialog(getContext());
                        dialog.setContentText("是否立即下麦");
                        dialog.setCancelable(false);
                        final int pos = position;
                        dialog.setListener(new MessageDialog.ButtonCallback() {
                            @Override
                            public void onPositive() {
                                // Sends command 2060 with an empty body, stops the local mic, then
                                // frees the own seat without waiting for the stream event.
                                getPresenter().sendGroupCmd(2060, "{}");
                                getPresenter().downFromMic(false);
                                onUserDown(MySelfInfo.getInstance().getId());
                            }

                            @Override
                            public void onNegative() {
                                updateButtons(memberInfoMap.get(pos), holder);
                            }
                        });
                        dialog.show();
                    }
                }
                break;
            // Follows the seat's member through FollowTask with source "group_live" when the seat
            // has a member id. Any result marks the record followed and hides the tapped button;
            // errors change nothing.
            case R.id.group_member_follow_fake:
                final GroupLiveInfo.GroupLiveMemberInfo memberInfo = memberInfoMap.get(position);
                final View view = v;
                if (EmptyCheckUtil.hasText(memberInfo.member_id)) {
                    new FollowTask().follow("group_live", memberInfo.member_id, 0, new FollowTask.FollowCallback() {
                        @Override
                        public void onResult(Integer result) {
                            memberInfo.is_followed = true;
                            view.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {

                        }
                    });
                }

                break;
        }
    }

    /**
     * Seat taps. A seat with status -1 or 3 opens the invite dialog for the host, or an apply flow
     * for a viewer. An on-mic seat (status 0) opens the gift dialog unless it is the local user's
     * own seat. Waiting and away seats do nothing.
     */
    private void onPositionClick(final int position) {
        if (memberInfoMap.get(position).status == -1
                || memberInfoMap.get(position).status == 3) {
            if (GroupLiveInfo.is_host) {
                // Created on first use and kept. It gets memberInfoMap and pendingInviteIds, and
                // is refreshed whenever a seat or invite changes.
                if (memberDialog == null) {
                    memberDialog = new GroupLiveInviteDialog(getContext());
                    memberDialog.setMemberInfos(memberInfoMap);
                    memberDialog.setInvitingIds(pendingInviteIds);
                    memberDialog.setListener(this);
                }
                selectedPosition = position;
                memberDialog.show();
            } else if (GroupLiveInfo.onVideoChat) {
                ToastUtil.showToast(getContext(), "您已经上麦了");
            } else if (applying) {
                ToastUtil.showToast(getContext(), "您当前正在申请上麦");
            }  else if (onMic) {
                ToastUtil.showToast(getContext(), "您当前正在上麦");
            } else {
                MessageDialog dialog = new MessageDialog(getContext());
                dialog.setContentText("是否立即上麦？");
                dialog.setCancelable(false);
                dialog.setListener(new MessageDialog.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        // Checks the guards again, because a state can change while the confirm
                        // dialog is open.
                        if (applying || onMic || GroupLiveInfo.onVideoChat) {
                            return;
                        }
                        // Sends command 2057 with the position and show_dialog set to true for
                        // viewers who aren't group members. If no result clears applying within 8
                        // seconds, it is reset and a retry toast is shown.
                        applying = true;
                        JSONObject data = new JSONObject();
                        try {
                            data.put("live_position", position);
                            data.put("show_dialog", !GroupLiveInfo.is_member);
                            if (getPresenter() != null)
                                getPresenter().sendGroupCmd(2057, data);
                            MyApplication.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (applying) {
                                        applying = false;
                                        ToastUtil.showToast(getContext(), "申请上麦失败，请重试");
                                    }
                                }
                            }, 8000);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNegative() {

                    }
                });
                dialog.show();
            }
        } else if (memberInfoMap.get(position).status == 0) {
            GroupLiveInfo.GroupLiveMemberInfo info = memberInfoMap.get(position);
            if (MySelfInfo.getInstance().getId().equals(info.member_id)) {
                return;
            }
            showSendGift(info.member_id, info.member_name);
        }
    }

    /**
     * Built once and reused; showSendGift replaces its listener on every call so gifts go to the
     * latest target.
     */
    private LiveSendGiftDialog sendGiftDialog;
    private GiftInfos giftInfos;

    /**
     * Opens the gift dialog aimed at memberId. giftInfos is passed only when the dialog is first
     * constructed and may still be null then; the dialog can fetch the list itself through
     * createGiftInfosCall. Showing the dialog makes the activity's chat view visible, and
     * dismissing hides it.
     */
    public void showSendGift(final String memberId, String nickName) {
        if (sendGiftDialog == null) {
            sendGiftDialog = new LiveSendGiftDialog(getContext(), giftInfos);
        }
        sendGiftDialog.setListener(new LiveSendGiftDialog.LiveSendGiftListener() {
            @Override
            public Call<GiftInfos> createGiftInfosCall() {
                return RetrofitManager.getInstance().getApi().getGroupGiftList(GroupLiveInfo.group_id);
            }

            @Override
            public Call<BaseResponse<SendGiftRes>> createSendGiftCall(final String giftId) {
                // The send call carries the room id as a string, the chosen gift id and the target
                // member captured when the listener was set.
                return RetrofitManager.getInstance().getApi().sendGroupGift(
                        GroupLiveInfo.room_id + ""
                        , giftId
                        , memberId
                );

            }

            @Override
            public void onDiamondShopClick() {
                if (getLiveActivity() != null) {
                    getLiveActivity().pendingJump = 1;
                }
            }

            @Override
            public void onHeatUpdated(int anchorHeat, String anchorHeatHourRank) {

            }

            @Override
            public void onHourRankUpdated(int hourRank) {

            }
        });
        sendGiftDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (getLiveActivity() != null) {
                    getLiveActivity().setChatViewVisible(false);
                }
            }
        });
        if (!sendGiftDialog.isShowing())
            sendGiftDialog.show();
        sendGiftDialog.setSendToVisible(true);
        sendGiftDialog.setSendToName(nickName);
        if (getLiveActivity() != null) {
            getLiveActivity().setChatViewVisible(true);
        }
    }

    /**
     * Runs on the main thread after a recharge. An existing gift dialog refreshes its diamond
     * count; otherwise the cached gift list is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void upDataDiamondCount(RechargeSuccessEvent event) {
        if (sendGiftDialog != null) {
            sendGiftDialog.refreshDiamondCount();
        } else {
            giftInfos = null;
        }
    }

    /**
     * 从邀请中的成员列表移除
     */
    public void removeApplicant(String identifier) {
        pendingInviteIds.remove(identifier);
        if (memberDialog != null) {
            memberDialog.refresh();
        }
    }

    /**
     * True when the id already appears in any seat record, whatever its status, so onApplyOnMai
     * ignores repeat applications; a null id also counts as seated. The loop runs 1 to size(),
     * which matches the keys only because the map holds exactly positions 1–6.
     */
    private boolean isMember(String identifier) {
        if (identifier == null)
            return true;
        for (int i = 1; i <= memberInfoMap.size(); i ++) {
            if (identifier.equals(memberInfoMap.get(i).member_id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Host side of an application. The applicant leaves the pending invite list, is ignored if
     * already seated, and is otherwise bound to a seat. An applicant who isn't a group member is
     * bound only after the host confirms. A refusal sends command 2069 with the id.
     */
    public void onApplyOnMai(final String id, final String nickName, final int position, final boolean notMember) {
        pendingInviteIds.remove(id);
        DebugLog.debugTagged("group_live", "主播收到观众申请上麦 " + nickName);
        if (isMember(id)) {
            return;
        }
        if (notMember) {
            MessageDialog dialog = new MessageDialog(getContext());
            dialog.setContentText("非群组成员\"" + nickName + "\"申请上麦，是否同意？");
            dialog.setCancelable(false);
            dialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    bindMemberToPosition(id, nickName, position);
                }

                @Override
                public void onNegative() {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("member_id", id);
                        object.put("ts", System.currentTimeMillis());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (getPresenter() != null) {
                        getPresenter().sendGroupCmd(2069, object);
                    }

                }
            });
            dialog.show();
        } else {
            bindMemberToPosition(id, nickName, position);
        }
    }

    /**
     * Seats an approved applicant in the requested seat if it is free, or else in the first free
     * seat. When all six seats are taken, it sends refusal command 2058 instead. The tag is set
     * before anything else so the next application sees the seat as taken. Example: position 2
     * requested, seats 1–2 taken, seat 3 free gives seat 3, and command 2059 carries live_position
     * 3.
     */
    private void bindMemberToPosition(final String id, final String nickName, final int position) {
        if (isPositionEmpty(position)) {
            DebugLog.debugTagged("group_live", "主播查到该位置没人 " + position);
            memberViews.get(position - 1).itemView.setTag(R.id.tag_first, id);
            GroupLiveInfo.GroupLiveMemberInfo memberInfo = new GroupLiveInfo.GroupLiveMemberInfo();
            memberInfo.member_id = id;
            memberInfo.member_name = nickName;
            memberInfo.live_position = position;
            memberInfo.status = 1;
            memberInfoMap.put(position, memberInfo);
            JSONObject object = new JSONObject();
            try {
                object.put("member_id", id);
                object.put("member_name", nickName);
                object.put("live_position", position);
                object.put("ts", System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (getPresenter() != null) {
                getPresenter().sendGroupCmd(2059, object);
            }
            showWaitingView(memberInfo);
            // Frees the seat if the same member is still waiting after 30 s; a seat that has
            // changed member or status meanwhile is left alone.
            MyApplication.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    GroupLiveInfo.GroupLiveMemberInfo memInfo = memberInfoMap.get(position);
                    if (!destroyed && memInfo.status == 1
                            && id.equals(memInfo.member_id)) {
                        DebugLog.debugTagged("group_live", "30s后没有上麦，变更为原始状态 " + position);
                        memInfo.status = -1;
                        showInvalidView(memInfo);
                    }
                }
            }, 30000);
        } else {
            final int emptyPosition = findEmptyPosition();
            if (emptyPosition == -1) {
                DebugLog.debugTagged("group_live", "主播查到该位置有人，其他位置也被占用，所以拒绝上麦 ");
                JSONObject object = new JSONObject();
                try {
                    object.put("member_id", id);
                    object.put("ts", System.currentTimeMillis());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (getPresenter() != null) {
                    getPresenter().sendGroupCmd(2058, object);
                }
                return;
            }
            DebugLog.debugTagged("group_live", "主播查到该位置有人，又找了一个没有人的位置分配 " + emptyPosition);
            memberViews.get(emptyPosition - 1).itemView.setTag(R.id.tag_first, id);
            final GroupLiveInfo.GroupLiveMemberInfo memberInfo = new GroupLiveInfo.GroupLiveMemberInfo();
            memberInfo.member_id = id;
            memberInfo.member_name = nickName;
            memberInfo.live_position = emptyPosition;
            memberInfo.status = 1;
            memberInfoMap.put(emptyPosition, memberInfo);
            JSONObject object = new JSONObject();
            try {
                object.put("member_id", id);
                object.put("member_name", nickName);
                object.put("live_position", emptyPosition);
                object.put("ts", System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (getPresenter() != null) {
                getPresenter().sendGroupCmd(2059, object);
            }
            showWaitingView(memberInfo);
            MyApplication.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    GroupLiveInfo.GroupLiveMemberInfo memInfo = memberInfoMap.get(emptyPosition);
                    if (!destroyed && memInfo.status == 1
                            && id.equals(memInfo.member_id)) {
                        DebugLog.debugTagged("group_live", "30s后没有上麦，变更为原始状态 " + emptyPosition);
                        memInfo.status = -1;
                        showInvalidView(memInfo);
                    }
                }
            }, 30000);
        }
    }

    /**
     * Frees the viewer's seat at once and records the id so the stream removal that follows is
     * treated as a down, not a temporary leave.
     */
    public void onViewerDownRequest(String id) {
        LogController.logVerbose(LogModule.GROUP_CHAT, "收到有人观众请求下麦消息 " + id);
        downIds.add(id);
        onUserDown(id);
    }

    /**
     * Ignores results for other users. For the local user it clears applying, so the 8-second
     * timeout stays quiet, and shows a rejection or failure toast.
     */
    public void onApplyResult(String id, boolean rejected) {
        if (id.equals(MySelfInfo.getInstance().getId())) {
            applying = false;
            if (rejected) {
                ToastUtil.showToast(getContext(), "主播拒绝了您的上麦申请");
            } else {
                ToastUtil.showToast(getContext(), "申请上麦失败，请重试");
            }
        }
    }

    /**
     * Real views live in memberLayout; the fake* fields point at the clickable overlay copy and
     * stay null when no activity was attached at build time.
     */
    private class MemberViewHolder {
        public View itemView;
        public View insideLayout;
        public TextView posText;
        public TextView optionText;
        public TextView nameText;
        public ImageView offImage;
        public TextView followText;
        public ImageView offFakeImage;
        public TextView followFakeText;
        public View interruptView;
    }

    /**
     * Seat rectangle in pixels, shared by the item's AbsoluteLayout params and the on-mic video
     * view position.
     */
    private class MemberSlot {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    /**
     * Returns null when detached; the cast needs the host activity to be a GroupLiveChatActivity.
     */
    private GroupLiveChatActivity getLiveActivity() {
        return (GroupLiveChatActivity) getActivity();
    }

    /**
     * Null whenever the fragment is detached; callers then skip sending commands.
     */
    private LiveRoomPresenter getPresenter() {
        return getLiveActivity() != null ? getLiveActivity().presenter : null;
    }

    /**
     * showFollow decides which of the two button sets can be visible; the other set is always
     * hidden. The off button shows on the local user's own seat or for the host. The follow button
     * shows when is_followed is false. Example: showFollow false, host, member not followed: both
     * overlay buttons visible, both inner ones hidden.
     */
    private void updateButtons(GroupLiveInfo.GroupLiveMemberInfo info, MemberViewHolder holder) {
        holder.offImage.setVisibility((showFollow && (info.member_id.equals(MySelfInfo.getInstance().getId()) || GroupLiveInfo.is_host)) ? View.VISIBLE : View.GONE);
        holder.followText.setVisibility((showFollow && !info.is_followed) ? View.VISIBLE : View.GONE);
        holder.offFakeImage.setVisibility((!showFollow && (info.member_id.equals(MySelfInfo.getInstance().getId()) || GroupLiveInfo.is_host)) ? View.VISIBLE : View.GONE);
        holder.followFakeText.setVisibility((!showFollow && !info.is_followed) ? View.VISIBLE : View.GONE);
    }

    /**
     * Redraws buttons only for on-mic (0) and away (2) seats. Empty and waiting seats keep the
     * buttons their show methods hid.
     */
    public void setFollowMode(boolean showFollow) {
        this.showFollow = showFollow;
        for (int i = 0; i < memberViews.size(); i++) {
            GroupLiveInfo.GroupLiveMemberInfo info = memberInfoMap.get(i + 1);
            MemberViewHolder holder = memberViews.get(i);
            if (info.status == 0
                    || info.status == 2) {
                updateButtons(info, holder);
            }
        }
    }

    @Override
    public void onAvatarClick(GroupMembers.Member member) {
        final LiveUserInfoDialog dialog = new LiveUserInfoDialog(getContext());
        dialog.setUserId(member.id);
        dialog.setListener(this);
        dialog.show();
    }

    @Override
    public void onEnterHomepage(String mId) {
    }

    /**
     * Host invite. Returns early when detached, without marking the member as pending. Otherwise
     * the member stays pending for 30 s unless removed earlier, and command 2061 is sent with the
     * seat chosen in onPositionClick.
     */
    @Override
    public void onInviteClick(final GroupMembers.Member member) {
        if (getLiveActivity() == null) {
            return;
        }
        pendingInviteIds.add(member.id);
        MyApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && pendingInviteIds.contains(member.id)) {
                    pendingInviteIds.remove(member.id);
                    if (memberDialog != null) {
                        memberDialog.refresh();
                    }
                }
            }
        }, 30000);

        try {
            JSONObject object = new JSONObject();
            object.put("member_id", member.id);
            object.put("live_position", selectedPosition);
            if (getPresenter() != null)
                getPresenter().sendGroupCmd(2061, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean canKickOff(String mId) {
        // Only the host may kick, and never themselves.
        return GroupLiveInfo.is_host && !MySelfInfo.getInstance().getId().equals(mId);
    }

    @Override
    public void onKickOff(String mId) {
        // Sends command 2064 only; this method leaves the seats unchanged.
        if (getPresenter() != null) {
            try {
                JSONObject object = new JSONObject();
                object.put("member_id", mId);
                getPresenter().sendGroupCmd(2064, object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For a seated member, sets is_followed from result (non-zero means followed) and shows the
     * follow button for the current mode. For the host's id, updates the group-wide flag and the
     * activity's follow button instead.
     */
    @Override
    public void onFollowChanged(String mId, int result) {
        if (!GroupLiveInfo.host_id.equals(mId)) {
            for (int i = 1; i < 7; i ++) {
                GroupLiveInfo.GroupLiveMemberInfo info = memberInfoMap.get(i);
                if (info.member_id.equals(mId)) {
                    info.is_followed = result != 0;
                    MemberViewHolder holder = memberViews.get(info.live_position - 1);
                    if (showFollow) {
                        holder.followText.setVisibility(View.VISIBLE);
                    } else {
                        holder.followFakeText.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
        } else {
            GroupLiveInfo.is_followed = result != 0;
            if (getLiveActivity() != null) {
                getLiveActivity().updateFollowButton();
            }
        }
    }

    /**
     * A java.util.Timer, each with its own background thread, tagged with the member it waits on
     * so cancelLeaveTimer can find it.
     */
    public class LeaveTimer extends Timer {
        public String targetId;
        public LeaveTimer(String targetId) {
            this.targetId = targetId;
        }
    }

    /**
     * Stops the list refresh timer and undoes onCreateView's EventBus registration before the
     * views go away.
     */
    @Override
    public void onDestroyView() {
        stopMemberListRefresh();
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Cancels and removes the first timer for the id. Removal also makes a task already running
     * fail its leaveTimers.contains check.
     */
    public void cancelLeaveTimer(String identifier) {
        if (EmptyCheckUtil.hasCollectionItems(leaveTimers)) {
            for (int i = 0; i < leaveTimers.size(); i++) {
                LeaveTimer timer = leaveTimers.get(i);
                if (timer != null && timer.targetId.equals(identifier)) {
                    DebugLog.debugTagged("group_live", "cancel timer " + identifier);
                    timer.cancel();
                    leaveTimers.remove(i);
                    break;
                }
            }
        }
    }

    public void clearUserViews() {
        avRootView.clearUserView();
    }
}
