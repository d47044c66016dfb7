/*
 * Runs the interactive layer drawn over a live video room: the chat list, the member head list,
 * gift and entrance animations, paid coloured barrages, the follow banner, option dialogs and, for
 * the host, the list of viewers asking to go on mic. Room-wide values live in static LiveRoomState
 * fields, which this fragment both seeds its views from and writes back to. Other code pushes room
 * events in through the public methods, and each one ends in a presenter queue or in
 * appendChatEntity. Outgoing chat and mic actions go through the activity's ChatRoomController,
 * reached by getRoomManager. Setup runs in onCreateView, and the first onResume starts a 5-second
 * timer that reloads the member list only after joins or leaves. onDestroyView and onDestroy
 * release presenters, timers and the EventBus registration.
 */
package cn.galvivo.modules.qiniu.livertc.ui.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.percent.PercentRelativeLayout;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.SendGiftRes;
import cn.galvivo.bean.eventbus.RechargeSuccessEvent;
import cn.galvivo.bean.eventbus.ShareEvent;
import cn.galvivo.consts.WebUrls;
import cn.galvivo.modules.av.callback.LiveStatusListener;
import cn.galvivo.modules.av.media.GiftDownloader;
import cn.galvivo.modules.av.model.bean.BeatAnimalBag;
import cn.galvivo.modules.av.model.bean.ChatEntity;
import cn.galvivo.modules.av.model.bean.ColorBarrageIM;
import cn.galvivo.modules.av.model.bean.ColorBarragePayResponse;
import cn.galvivo.modules.av.model.bean.CommunicateMsg;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.FlyBean;
import cn.galvivo.modules.av.model.bean.FreeGiftTipMsg;
import cn.galvivo.modules.av.model.bean.GiftInfos;
import cn.galvivo.modules.av.model.bean.IMFloatMsg;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.modules.av.model.bean.IMSuperGiftMsg;
import cn.galvivo.modules.av.model.bean.LiveNotify;
import cn.galvivo.modules.av.model.bean.LiveResponse;
import cn.galvivo.modules.av.model.bean.LiveTaskActionEvent;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.model.bean.SystemMsgBean;
import cn.galvivo.modules.av.presenter.BarrageScroller;
import cn.galvivo.modules.av.presenter.DiamondBoxPresenter;
import cn.galvivo.modules.av.presenter.FlyWindowManager;
import cn.galvivo.modules.av.presenter.FrameAnimPresenter;
import cn.galvivo.modules.av.presenter.GiftShowPresenter;
import cn.galvivo.modules.av.presenter.LinkMicQueuePresenter;
import cn.galvivo.modules.av.presenter.LiveAnimalPresenter;
import cn.galvivo.modules.av.presenter.LiveProgressPresenter;
import cn.galvivo.modules.av.presenter.LiveTopListLoader;
import cn.galvivo.modules.av.presenter.MsgAnimPresenter;
import cn.galvivo.modules.av.presenter.UserEnterAnimPresenter;
import cn.galvivo.modules.av.ui.activity.LiveNewActivity;
import cn.galvivo.modules.av.ui.chat.MemberAdapter;
import cn.galvivo.modules.av.ui.chat.SystemMsgAdapter;
import cn.galvivo.modules.av.ui.dialog.BeatAnimalBagDialog;
import cn.galvivo.modules.av.ui.dialog.LiveBeautyDialog;
import cn.galvivo.modules.av.ui.dialog.LiveHostTaskDialog;
import cn.galvivo.modules.av.ui.dialog.LiveOptionDialog;
import cn.galvivo.modules.av.ui.dialog.LiveSendGiftDialog;
import cn.galvivo.modules.av.ui.dialog.LiveSendGiftGuidePopup;
import cn.galvivo.modules.av.ui.dialog.LiveUserTimeRankDialog;
import cn.galvivo.modules.av.ui.dialog.OpenBoxDialog;
import cn.galvivo.modules.av.ui.dialog.RedBagDialog;
import cn.galvivo.modules.av.ui.dialog.SendRedBagDialog;
import cn.galvivo.modules.av.ui.views.CommunicateMsgView;
import cn.galvivo.modules.av.ui.views.DiamondBoxView;
import cn.galvivo.modules.av.ui.views.HeartLayout;
import cn.galvivo.modules.av.ui.views.LiveActivityView;
import cn.galvivo.modules.av.ui.views.LiveDiamondProgressView;
import cn.galvivo.modules.av.ui.views.LiveHotProgressView;
import cn.galvivo.modules.main.ui.activity.DiamondGoodsActivity;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.qiniu.livertc.handler.ChatRoomController;
import cn.galvivo.modules.qiniu.livertc.model.im.QNSystemMsgBean;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.modules.qiniu.livertc.ui.activity.QNRTCLiveActivity;
import cn.galvivo.modules.qiniu.livertc.ui.dialog.LiveUserInfoDialog;
import cn.galvivo.modules.qiniu.livertc.ui.dialog.QNLiveOnMaiManagerDialog;
import cn.galvivo.modules.qiniu.livertc.util.UserFactory;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.ormlite.model.RoomStats;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.NewShareActivity;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.presenter.FollowTask;
import cn.galvivo.ui.view.VipPendantHeaderView;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.ScrollSpeedLinearLayoutManger;
import cn.galvivo.ui.view.webview.DefaultWebView;
import cn.galvivo.util.AppInfoUtil;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.LruCacheUtil;
import cn.galvivo.util.MaxLengthInputFilter;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.PermissionDialogUtil;
import cn.galvivo.util.TextFormatUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import com.blankj.utilcode.util.PermissionUtils;
import com.tencent.TIMFriendshipManager;
import com.tencent.TIMUserProfile;
import com.tencent.TIMValueCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment acts as the listener for its own views (click, key, touch, global layout) and for
 * the dialogs and adapters it creates. Each dialog or adapter gets `this` as its callback, so user
 * actions inside them come back into the methods below.
 */
public class QNRTCViewBusinessFragment extends BaseFragment
        implements View.OnClickListener, View.OnKeyListener,
        View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener, LiveStatusListener,
        FlyWindowManager.FlyQueueListener, SystemMsgAdapter.SystemMsgListener, MemberAdapter.MemberListener,
        LiveOptionDialog.HostOptionListener, RedBagDialog.OnUserClickListener, LiveUserTimeRankDialog.OnFollowListener,
        CommunicateMsgView.AnswerListener, LiveUserInfoDialog.UserActionListener {

    /**
     * Gift icons wider than this are scaled down in cacheGiftIcon before they are cached. The
     * value is converted to pixels once, when the class loads; for example, 25dp at density 3 is
     * 75px.
     */
    private static final int ICON_MAX_WIDTH = AppUtil.dp2px(25.0F);
    /**
     * Distance in pixels that animateTopBox slides the top bar upward while the soft keyboard is
     * open, and back down when it closes.
     */
    private static final int TOP_BOX_SLIDE_DISTANCE = AppUtil.dp2px(180.0F);

    /**
     * Root content view of the whole activity window, not of this fragment. onGlobalLayout reads
     * its visible display frame to detect the keyboard. The layout listener is added in onResume
     * and removed in onPause, so it is registered at most once while resumed.
     */
    private View contentView;

    /**
     * Created lazily on the first click of live_user or apply_up_info. While it is null,
     * addApplyUser parks applicants in pendingUsers and removeMaiUser and onUserLeave edit that
     * list instead. onDestroy sets it back to null.
     */
    private QNLiveOnMaiManagerDialog onMaiManagerDialog;

    /**
     * Chat and system-message list. Its data list only grows through appendChatEntity, which also
     * trims it and scrolls it.
     */
    private BaseRecyclerView<ChatEntity, SystemMsgAdapter.SystemMsgViewHolder> barrageList;

    private View sendMsgBox;

    private View liveUserView;

    private EditText messageEditText;

    private MyLinearLayoutManager headLayoutManager;

    private MyLinearLayoutManager barrageLayoutManager;

    /**
     * MemberAdapter for the head list. It is kept in a field so onStatusResult can call clearShown
     * before replacing the items.
     */
    private MemberAdapter headListListener;

    private LinearLayout giftAnimationLayout1;
    private LinearLayout giftAnimationLayout2;

    private LiveHotProgressView hotProgressView;

    /**
     * Loads pages of the room's member list; results come back through onStatusResult. onDestroy
     * releases it and sets it to null, which is why refreshOnStart and onPositionReached check it
     * for null before calling loadTop.
     */
    private LiveTopListLoader livePresenter;

    /**
     * Makes refreshOnStart(true) run on the first onResume only. That call counts this user into
     * memberCount and starts the rank timer, so repeating it would count the user twice and start
     * a second timer.
     */
    private boolean pendingFirstResume = true;

    private CommunicateMsgView communicateMsgView;
    private LinearLayout colorOptionLayout;
    private TextView color1Text;
    private TextView color2Text;
    private TextView color3Text;
    private LinearLayout colorSwitchLayout;
    private TextView colorSwitchText;
    private View colorSwitchView;

    private LinearLayout colorBarrageLayout1;
    private LinearLayout colorBarrageLayout2;
    private LinearLayout colorBarrageLayout3;

    /**
     * Scrolls incoming paid coloured barrages (from onColorBarrageIm) across the three barrage
     * rows. onDestroy clears it.
     */
    private BarrageScroller colorBarragePresenter;

    private ImageView animalImage;
    private ProgressBar animalProgressBar;
    private LiveAnimalPresenter animalPresenter;

    private View followBgView;

    private TextView timeLevelText;

    private LiveActivityView activityView;
    private DefaultWebView webView;
    private MessageDialog alertDialog;
    private LiveHostTaskDialog hostTaskDialog;
    /**
     * Maps a user id string to that user's mic state label: "apply_up_video_mai" or
     * "apply_up_audio_mai" while they are applying, "on_video_maiing" or "on_audio_maiing" once
     * they are on mic. It is handed to the mic manager dialog through setMaiStates when that
     * dialog is created. Entries are removed on refusal, on leaving, and in removeMaiUser.
     */
    public Map<String, String> maiStateMap;
    /**
     * Number shown on the host's application badge. It goes up for new applicants that arrive
     * while the manager dialog is missing or hidden, goes down when an applicant leaves (never
     * below zero), and is reset to 0 when the dialog is opened.
     */
    private int applyCount;
    /**
     * Applicants received before the mic manager dialog exists. They are passed to the dialog
     * once, right after its first show.
     */
    private List<User> pendingUsers;
    /**
     * Gift list handed to LiveSendGiftDialog when that dialog is first built. It is set to null by
     * a recharge event that arrives before the dialog exists.
     */
    private GiftInfos giftInfos;
    /**
     * Host only: shows a rolling line of applicant names. It stays null for viewers. It is paused
     * while the keyboard is open and cleared when the badge count drops to zero.
     */
    private LinkMicQueuePresenter applyUpPresenter;

    private GiftShowPresenter giftAnimationPresenter;
    private FrameAnimPresenter fullScreenGiftPresenter;

    private DiamondBoxPresenter diamondPresenter;

    private FlyWindowManager musicGiftPresenter;

    private MsgAnimPresenter enterEffectPresenter;

    private UserEnterAnimPresenter userIntoPresenter;

    private LiveProgressPresenter hotProgressPresenter;

    private LiveBeautyDialog beautyDialog;

    private LiveSendGiftDialog sendGiftDialog;

    private LiveOptionDialog optionDialog;

    /**
     * Last non-empty list of coloured barrage types. Its first three entries map to color1Text
     * through color3Text.
     */
    private List<LiveResponse.ColorBarrage> colorBarrages;
    /**
     * Id of the coloured barrage type that sendMessage pays for. It is set only by
     * selectColorBarrage, and only when the chosen index lies inside colorBarrages.
     */
    private String barrageId;
    /**
     * One-based index of the selected barrage button (1 to 3), or 0 before the first successful
     * selection. handleBarrageResponse re-applies it after the types are refreshed.
     */
    private int selectedColorIndex;

    /**
     * When true, sendMessage sends text through the paid coloured-barrage API instead of as plain
     * room chat. It is toggled by the switch and also drives updateColorSwitchStyle.
     */
    private boolean colorSwitchOn;

    /**
     * Set by onOptionSelected and reset to false before each show of the option dialog. While it
     * is set, the dialog's dismiss listener does not call showOptionBoxes, so the chosen option
     * decides whether the boxes stay hidden (the beauty dialog hides them again).
     */
    private boolean skipOptionRestore;

    private ImageView wheatButton;

    /**
     * Cleared when a finger goes down on the chat list or a barrage is touched.
     * enableBarrageRunnable sets it back 5 seconds after the finger lifts.
     */
    private boolean barrageScrollEnabled = true;
    /**
     * Created on the first ACTION_UP on the chat list, so ACTION_DOWN must check it for null
     * before cancelling a pending re-enable.
     */
    private Handler resumeHandler;

    private Runnable enableBarrageRunnable = new Runnable() {
        @Override
        public void run() {
            barrageScrollEnabled = true;
        }
    };

    /**
     * Public flag set at the very start of onDestroyView, before super runs, so other code can
     * tell the views are being torn down.
     */
    public boolean viewDestroyed;

    private Context context;
    private View fragmentView;
    private PercentRelativeLayout rootView;
    private TextView liveNumText;
    private TextView userNameText;
    private TextView diamondText;
    private VipPendantHeaderView hostIcon;
    private HeartLayout heartLayout;
    private ImageView sendGiftButton;
    private TextView userCountText;

    private View optionBox;
    private View sendMsgTopView;
    private View optionButton;
    private ImageView barrageButton;
    private LinearLayout musicGiftLayout;
    private View topBox;
    private LinearLayout seniorGiftTipLayout;
    private ImageView fullScreenGiftButton;
    private RelativeLayout enterEffectLayout;
    private LinearLayout enterDescLayout;
    private ImageView enterEffectImage;
    private ImageView wealthLevelImage;
    private TextView descText;
    private DiamondBoxView diamondBoxView;
    private LiveDiamondProgressView diamondProgressView;
    private View coverView;
    private ImageView hostRocketButton;
    private ImageView viewerRocketButton;

    /**
     * Views are built before LiveTopListLoader is created, and the EventBus registration here is
     * matched by the unregister in onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        fragmentView = inflater.inflate(R.layout.fragment_qnrtc_business, container, false);
        initViews(fragmentView);
        livePresenter = new LiveTopListLoader(this, true);
        EventBus.getDefault().register(this);
        return fragmentView;
    }

    /**
     * Ignores the paging arguments and the callback; it only starts the gift list download, so
     * gift icons and effect packages get cached ahead of use.
     */
    @Override
    protected void loadData(ResultCallback resultCallback, boolean isLoadMore, boolean cached) {
        loadGiftInfos();
    }

    /**
     * Wires every view and presenter. It seeds the host icon and name, hour rank, animal, heat and
     * barrage types from LiveRoomState, and shows the host or the viewer option box depending on
     * LiveRoomState.isHost. It must run before any public event method, because those methods use
     * the views and presenters assigned here.
     */
    private void initViews(View view) {
        contentView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);

        hostIcon = (VipPendantHeaderView) view.findViewById(R.id.host_icon);
        hostIcon.setOnClickListener(this);


        rootView = (PercentRelativeLayout) view.findViewById(R.id.prl_root_view);
        // Each touch on the overlay is also sent to the render fragment's root view, so gestures
        // reach the video layer underneath. Returning false lets the overlay still handle its own
        // click, which counts as a like.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getRenderFragment().getRootView().dispatchTouchEvent(event);
                return false;
            }
        });

        rootView.setOnClickListener(this);
        hostIcon.setImages(LiveRoomState.hostIcon, LiveRoomState.pendantPath);

        liveNumText = (TextView) view.findViewById(R.id.live_num);

        userNameText = (TextView) view.findViewById(R.id.live_user_name);
        userNameText.setText(LiveRoomState.hostName);

        followBgView = view.findViewById(R.id.follow_bg);

        followBox = view.findViewById(R.id.follow_box);

        enterEffectLayout = (RelativeLayout) view.findViewById(R.id.rl_enter_live_effect);

        enterDescLayout = (LinearLayout) view.findViewById(R.id.ll_enter_live_desc);

        enterEffectImage = (ImageView) view.findViewById(R.id.iv_enter_live_effect);

        wealthLevelImage = (ImageView) view.findViewById(R.id.iv_wealth_level);

        descText = (TextView) view.findViewById(R.id.tv_desc);

        followBox.setOnClickListener(this);
        // Needs followBox, which is assigned just above, and followBgView, which its animation
        // moves.
        updateFollowState();

        headList = (BaseRecyclerView<User, MemberAdapter.MemberViewHolder>) view.findViewById(R.id.head_list);
        headLayoutManager = new MyLinearLayoutManager(context, MyLinearLayoutManager.HORIZONTAL, false);
        headList.setLayoutManager(headLayoutManager);
        coverView = view.findViewById(R.id.v_cover);

        headListListener = new MemberAdapter(context, this);
        headList.setUnifyListener(headListListener);

        diamondText = (TextView) view.findViewById(R.id.like_count);
        diamondText.setOnClickListener(this);

        musicGiftLayout = (LinearLayout) view.findViewById(R.id.ll_music_gift);

        topBox = view.findViewById(R.id.rl_top_box);
        seniorGiftTipLayout = (LinearLayout) view.findViewById(R.id.ll_senior_gift_tip);

        barrageList = (BaseRecyclerView<ChatEntity, SystemMsgAdapter.SystemMsgViewHolder>) view.findViewById(R.id.live_barrage_list);
        barrageList.setOnTouchListener(this);
        // stackFromEnd keeps the first few messages at the bottom of the list; appendChatEntity
        // turns it off once there are more than two. An add duration of 0 stops a fade-in on every
        // new message.
        barrageLayoutManager = new ScrollSpeedLinearLayoutManger(getContext(), ScrollSpeedLinearLayoutManger.VERTICAL, false);
        barrageLayoutManager.setStackFromEnd(true);
        barrageList.getItemAnimator().setAddDuration(0L);
        barrageList.setLayoutManager(barrageLayoutManager);
        barrageList.setUnifyListener(new SystemMsgAdapter(context, this));

        giftAnimationLayout1 = (LinearLayout) view.findViewById(R.id.ll_gift_animation1);
        giftAnimationLayout2 = (LinearLayout) view.findViewById(R.id.ll_gift_animation2);

        diamondProgressView = (LiveDiamondProgressView) view.findViewById(R.id.ldpv_view);
        diamondBoxView = new DiamondBoxView(getContext());

        optionBox = view.findViewById(R.id.live_option_box);

        View hostOptionBox = view.findViewById(R.id.live_option_host_box);
        View viewerOptionBox = view.findViewById(R.id.live_option_viewer_box);

        barrageButton = (ImageView) view.findViewById(R.id.live_barage);
        barrageButton.setOnClickListener(this);

        sendMsgTopView = view.findViewById(R.id.send_msg_top_view);
        sendMsgTopView.setOnClickListener(this);

        sendMsgBox = view.findViewById(R.id.send_msg_box);
        messageEditText = (EditText) view.findViewById(R.id.edit_text);

        fullScreenGiftButton = (ImageView) view.findViewById(R.id.iv_full_screen_gift);

        messageEditText.setOnKeyListener(this);
        // Limits typed chat to 60 characters through MaxLengthInputFilter.
        messageEditText.setFilters(new InputFilter[]{new MaxLengthInputFilter(getContext(), 60)});
        TextView sendMsgButton = (TextView) view.findViewById(R.id.send_msg);
        sendMsgButton.setOnClickListener(this);

        ImageView moreButton = (ImageView) view.findViewById(R.id.live_more);
        moreButton.setOnClickListener(this);

        View playViewerListButton = view.findViewById(R.id.live_music_viewer);
        playViewerListButton.setOnClickListener(this);

        wheatButton = (ImageView) view.findViewById(R.id.live_wheat);
        wheatButton.setOnClickListener(this);

        liveUserView = view.findViewById(R.id.live_user);
        liveUserView.setOnClickListener(this);

        optionButton = view.findViewById(R.id.live_option);
        optionButton.setOnClickListener(this);

        userCountText = (TextView) view.findViewById(R.id.live_user_count);

        sendGiftButton = (ImageView) view.findViewById(R.id.iv_send_gift);
        sendGiftButton.setOnClickListener(this);

        hostRocketButton = (ImageView) view.findViewById(R.id.iv_host_rocket);
        hostRocketButton.setOnClickListener(this);
        viewerRocketButton = (ImageView) view.findViewById(R.id.iv_viewer_rocket);
        viewerRocketButton.setOnClickListener(this);
        timeLevelText = (TextView) view.findViewById(R.id.tv_time_level);
        timeLevelText.setOnClickListener(
                new View.OnClickListener(){public void onClick(View v){showRankDialog();}});

        // Must come after timeLevelText is assigned, because setHourRank writes straight into it.
        setHourRank(LiveRoomState.hourRank);

        colorOptionLayout = (LinearLayout) view.findViewById(R.id.ll_color_option);
        color1Text = (TextView) view.findViewById(R.id.tv_color1);
        color1Text.setOnClickListener(this);
        color2Text = (TextView) view.findViewById(R.id.tv_color2);
        color2Text.setOnClickListener(this);
        color3Text = (TextView) view.findViewById(R.id.tv_color3);
        color3Text.setOnClickListener(this);

        colorSwitchLayout = (LinearLayout) view.findViewById(R.id.ll_color_switch);
        colorSwitchView = view.findViewById(R.id.view_switch);
        colorSwitchText = (TextView) view.findViewById(R.id.tv_color_switch);
        colorSwitchLayout.setOnClickListener(this);

        colorBarrageLayout1 = (LinearLayout) view.findViewById(R.id.ll_color_barrage1);
        colorBarrageLayout2 = (LinearLayout) view.findViewById(R.id.ll_color_barrage1);
        colorBarrageLayout3 = (LinearLayout) view.findViewById(R.id.ll_color_barrage1);

        animalImage = (ImageView) view.findViewById(R.id.iv_animal);
        animalProgressBar = (ProgressBar) view.findViewById(R.id.pb_animal);
        // Binds the room's current animal from LiveRoomState. Later updates arrive through
        // playAnimal.
        animalPresenter = new LiveAnimalPresenter(animalImage, animalProgressBar);
        animalPresenter.bind(LiveRoomState.liveAnimal);

        colorBarragePresenter = new BarrageScroller(colorBarrageLayout1, colorBarrageLayout2, colorBarrageLayout3, getContext());

        activityView = (LiveActivityView) view.findViewById(R.id.live_activity_view);
        // A route takes priority over web_url. A web page is loaded only if the embedded web view
        // is not already showing, so a second tap does not reload it. The callback reads webView,
        // which is assigned a few lines below; it runs only on a later click, after initViews has
        // finished.
        activityView.setCallBack(new LiveActivityView.ActivityClickListener() {
            @Override
            public void onClick(LiveActivityView.LiveActivityInfo info) {
                if (getActivity() == null) {
                    return;
                }
                if (info.route != null) {
                    // pendingStops is set to 1 before leaving for the routed page, as the other
                    // navigation paths in this fragment also do.
                    QNRTCLiveActivity.pendingStops = 1;
                    UnifyJumpHandler.INS.jump(getContext(), info.route, false);
                } else if (EmptyCheckUtil.hasText(info.web_url)) {
                    if (webView.getVisibility() != View.VISIBLE) {
                        webView.setVisibility(View.VISIBLE);
                        webView.loadUrl(info.web_url);
                    }
                }
            }
        });

        webView = (DefaultWebView) view.findViewById(R.id.web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setCallback(new DefaultWebView.EmptyWebCallback() {
            @Override
            public boolean openNativePage(JSONObject object) {
                // The page "finish" hides the web view and loads the blank URL so the old page
                // stops. Any other page name, including the "none" default, goes to
                // UnifyJumpHandler. Returning true marks every request as handled.
                String page = object.optString("page", "none");
                if (page.equals("finish")) {
                    webView.setVisibility(View.GONE);
                    webView.loadUrl(WebUrls.liveRoomBlankUrl);
                } else {
                    UnifyJumpHandler.INS.jump(getContext(), object, false);
                }
                return true;
            }
        });

        communicateMsgView = (CommunicateMsgView) view.findViewById(R.id.cmv_view);
        communicateMsgView.setSendCommunicateMsg(this);
        communicateMsgView.setVisibility(View.GONE);

        // Both collections are created before the host branch, so addApplyUser, onUserLeave and
        // removeMaiUser can use them in either role.
        maiStateMap = new HashMap<>();
        pendingUsers = new ArrayList<>();
        // Only the host gets the apply_up_info control and a LinkMicQueuePresenter. For viewers
        // applyUpPresenter stays null, which is why onGlobalLayout checks it.
        if (LiveRoomState.isHost) {
            hostOptionBox.setVisibility(View.VISIBLE);
            viewerOptionBox.setVisibility(View.GONE);

            TextView applyUpInfo = (TextView) view.findViewById(R.id.apply_up_info);
            applyUpInfo.setOnClickListener(this);
            applyUpPresenter = new LinkMicQueuePresenter(applyUpInfo);
        } else {
            hostOptionBox.setVisibility(View.GONE);
            viewerOptionBox.setVisibility(View.VISIBLE);
        }

        heartLayout = (HeartLayout) view.findViewById(R.id.heart_layout);
        // Hearts from likes start 70dp and 50dp from the layout's origin.
        heartLayout.setInitX(AppUtil.dp2px(70.0F));
        heartLayout.setInitY(AppUtil.dp2px(50.0F));

        View userIntoBox = view.findViewById(R.id.user_into_box);
        ImageView userIntoBg1 = (ImageView) view.findViewById(R.id.user_into_bg1);
        ImageView userIntoBg2 = (ImageView) view.findViewById(R.id.user_into_bg2);
        TextView userIntoText = (TextView) view.findViewById(R.id.tv_user_into);

        giftAnimationPresenter = new GiftShowPresenter(
                giftAnimationLayout1, giftAnimationLayout2, this.seniorGiftTipLayout, false, getContext());
        fullScreenGiftPresenter = new FrameAnimPresenter(this.fullScreenGiftButton);

        // Diamond boxes already waiting in LiveRoomState are passed to the presenter, and the
        // shared field is then set to null so that list is handed over only once.
        if (EmptyCheckUtil.hasCollectionItems(LiveRoomState.boxes)) {
            diamondPresenter = new DiamondBoxPresenter(
                    diamondProgressView, diamondBoxView, LiveRoomState.boxes, true);
            diamondPresenter.setListener(this);
            LiveRoomState.boxes = null;
        } else {
            diamondPresenter = new DiamondBoxPresenter(diamondProgressView, diamondBoxView, true);
            diamondPresenter.setListener(this);
        }

        // Only viewers get the heat progress view. For the host hotProgressPresenter stays null,
        // so heat updates from gifts and paid barrages skip the bar.
        if (!LiveRoomState.isHost) {
            hotProgressView = new LiveHotProgressView(getContext());
            hotProgressPresenter = new LiveProgressPresenter(
                    diamondProgressView, hotProgressView, true);
            hotProgressPresenter.updateProgress(LiveRoomState.heat, LiveRoomState.heatLevel);
        }

        musicGiftPresenter = new FlyWindowManager(musicGiftLayout, getContext(),
                this, true);

        enterEffectPresenter = new MsgAnimPresenter(enterEffectLayout,
                enterDescLayout, enterEffectImage, wealthLevelImage, descText);

        userIntoPresenter = new UserEnterAnimPresenter(userIntoBox, userIntoBg1, userIntoBg2, userIntoText);

        // The order matters: the barrage types are loaded first, then the switch style is applied,
        // then button 1 is selected. selectColorBarrage does nothing until colorBarrages is
        // non-empty.
        updateColorBarrages(LiveRoomState.barrageList, LiveRoomState.barragePlaceholder);

        updateColorSwitchStyle();
        selectColorBarrage(1);
    }

    /**
     * The follow banner is shown only to a viewer whose follow state is 0. Its shine view sweeps
     * from -140dp to 180dp every 1.5 seconds, without end. The animator is built once and
     * restarted on later calls; any other state hides the box and cancels the animator.
     */
    public void updateFollowState() {
        if (!LiveRoomState.isHost && MySelfInfo.getInstance().getFollowState() == 0) {
            followBox.setVisibility(View.VISIBLE);
            if (followAnimator == null) {
                followAnimator = ValueAnimator.ofInt(-AppUtil.dp2px(140.0F), AppUtil.dp2px(180.0F));
                followAnimator.setRepeatCount(ValueAnimator.INFINITE);
                followAnimator.setDuration(1500L);
                followAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int transX = (Integer) animation.getAnimatedValue();
                        followBgView.setTranslationX(transX);
                    }
                });
            }

            followAnimator.start();
        } else {
            followBox.setVisibility(View.GONE);
            if (followAnimator != null) {
                followAnimator.cancel();
            }
        }
    }

    /**
     * The dialog is shown before the follow listener is attached and the rank request starts.
     * Follow results come back through onFollowSuccess.
     */
    public void showRankDialog() {
        LiveUserTimeRankDialog dialog = new LiveUserTimeRankDialog(getContext());
        dialog.setRoomId(String.valueOf(LiveRoomState.roomId));
        dialog.show();
        dialog.setFollowListener(this);
        dialog.loadRank();
    }

    /**
     * Writes a fixed label with the rank inserted; for example, rank 5 gives "小时榜：5名".
     */
    public void setHourRank(final int rank){
        timeLevelText.setText("小时榜：" +rank+ "名");
    }

    /**
     * The keyboard listener is attached on every resume. The first resume also loads the member
     * list, starts the rank timer and counts this user in.
     */
    @Override
    public void onResume() {
        super.onResume();
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        if (pendingFirstResume) {
            pendingFirstResume = false;
            refreshOnStart(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * Stops the rank timer first so its background task no longer calls into livePresenter, then
     * releases livePresenter and sets it to null. After that the diamond box timer, the barrage
     * scroller, the animal presenter and the activity banner auto-play are stopped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRankTimer();
        livePresenter.release();
        livePresenter = null;

        onMaiManagerDialog = null;
        musicGiftPresenter.release();
        if (diamondPresenter != null) {
            diamondPresenter.stopTimer();
        }

        if (colorBarragePresenter != null) {
            colorBarragePresenter.clear();
        }

        if (animalPresenter != null) {
            animalPresenter.release();
        }

        activityView.stopAutoPlay();
    }

    /**
     * Adds a type-1 line whose sender is the localized system label. It does nothing for empty
     * content or before the chat list has an adapter.
     */
    public void addSystemMessage(String content) {
        if (EmptyCheckUtil.hasText(content)) {
            ChatEntity entity = new ChatEntity();
            entity.setType(1);
            entity.setSenderName(MyApplication.getResString(R.string.live_system_message));
            entity.setContent(content);
            if (barrageList.getItemAdapter() != null) {
                appendChatEntity(entity);
            }
        }
    }

    /**
     * Builds the same type-1 system-labelled line as addSystemMessage, with the same empty-content
     * and missing-adapter guards.
     */
    public void addSystemNotice(String content) {
        if (EmptyCheckUtil.hasText(content)) {
            ChatEntity entity = new ChatEntity();
            entity.setType(1);
            entity.setSenderName(MyApplication.getResString(R.string.live_system_message));
            entity.setContent(content);
            if (barrageList.getItemAdapter() != null) {
                appendChatEntity(entity);
            }
        }
    }

    public void playAnimal(Live.LiveAnimal liveAnimal) {
        if (animalPresenter != null) {
            animalPresenter.bind(liveAnimal);
        }
    }

    /**
     * A bag of type "redPack" opens the red-pack dialog and "box" opens the box dialog. Any other
     * type is ignored. Each dialog is shown before its bag and room id are set.
     */
    public void showBeatAnimalBag(BeatAnimalBag bag) {
        if ("redPack".equals(bag.type)) {
            BeatAnimalBagDialog dialog = new BeatAnimalBagDialog(getContext());
            dialog.show();
            dialog.setBag(bag);
            dialog.setRoomId(String.valueOf(LiveRoomState.roomId));
        } else if ("box".equals(bag.type)) {
            OpenBoxDialog dialog = new OpenBoxDialog(getContext());
            dialog.show();
            dialog.setBeatAnimalBag(bag);
            dialog.setRoomId(String.valueOf(LiveRoomState.roomId));
        }
    }

    /**
     * Host only. The map entry is written on every call, so a second application turns an audio
     * request into a video one. The list and badge change only when the id was not yet in the map.
     * For example, user 42 applies for audio while the dialog does not exist: the map gets "42"
     * set to "apply_up_audio_mai", the user goes into pendingUsers, applyCount becomes 1 and the
     * badge shows 1. If 42 then applies for video, only the map value changes.
     */
    public void addApplyUser(boolean hasVideo, User user) {
        if (LiveRoomState.isHost) {
            boolean alreadyApplied = maiStateMap.containsKey(ChatOpener.integerToString(user.getIdInServer()));
            maiStateMap.put(ChatOpener.integerToString(user.getIdInServer()), hasVideo ? "apply_up_video_mai" : "apply_up_audio_mai");
            if (!alreadyApplied) {
                if (onMaiManagerDialog != null) {
                    onMaiManagerDialog.getApplyListView().getItemAdapter().addItem(user);
                    onMaiManagerDialog.updateApplyEmpty();
                    // An applicant added while the dialog is open is already visible in it, so the
                    // badge only counts the ones that arrive while it is hidden.
                    if (!onMaiManagerDialog.isShowing()) {
                        applyCount++;
                    }
                    onMaiManagerDialog.refreshOnlineList();
                } else {
                    pendingUsers.add(user);
                    applyCount++;
                }

                updateApplyCount();

                applyUpPresenter.enqueue(user.getName());
            }
        }
    }

    /**
     * Shows the send-gift guide popup for a tip that has text. A null tip or empty text is
     * ignored.
     */
    public void onFreeGiftTip(FreeGiftTipMsg freeGiftTipMsg) {
        if (freeGiftTipMsg != null && EmptyCheckUtil.hasText(freeGiftTipMsg.text)) {
            showGiftPopup(freeGiftTipMsg.text);
        }
    }

    /**
     * Needs a message with a non-null qaList. The answer view starts hidden in initViews and is
     * first made visible here.
     */
    public void showCommunicateMsg(CommunicateMsg communicateMsg) {
        if (communicateMsg == null || communicateMsg.qaList == null) {
            return;
        }
        if (communicateMsgView == null) {
            return;
        }
        communicateMsgView.setVisibility(View.VISIBLE);
        communicateMsgView.showMsg(communicateMsg);
    }

    /**
     * Only the first three types are shown, one per button, in list order; extra entries are
     * ignored. An unavailable type is deselected, and the third one also gets a grey locked style
     * with a lock icon. A null or empty list keeps the previous colorBarrages. The price is shown
     * as the switch hint only when it has text.
     */
    private void updateColorBarrages(List<LiveResponse.ColorBarrage> barrageList, String price) {
        if (EmptyCheckUtil.hasCollectionItems(barrageList)) {
            this.colorBarrages = barrageList;

            for (int i = 0; i < barrageList.size(); i++) {
                LiveResponse.ColorBarrage barrage = barrageList.get(i);

                if (i == 0) {
                    color1Text.setText(barrage.title);
                    if (!barrage.available) {
                        color1Text.setSelected(false);
                    }
                } else if (i == 1) {
                    color2Text.setText(barrage.title);
                    if (!barrage.available) {
                        color2Text.setSelected(false);
                    }
                } else if (i == 2) {
                    color3Text.setText(barrage.title);
                    if (!barrage.available) {
                        GradientDrawable bgShape3 = new GradientDrawable();
                        bgShape3.setCornerRadius(AppUtil.dp2px(14.0F));
                        bgShape3.setColor(Color.parseColor("#ffffff"));
                        bgShape3.setStroke(AppUtil.dp2px(1.0F), Color.parseColor("#e3e3e3"));
                        color3Text.setBackground(bgShape3);
                        color3Text.setTextColor(Color.parseColor("#8E9197"));
                        Drawable drawable = getResources().getDrawable(R.drawable.barrage_lock_gray);
                        // The lock icon is placed 18dp in from the left edge, at its own minimum
                        // size.
                        drawable.setBounds(AppUtil.dp2px(18.0F), 0, AppUtil.dp2px(18.0F) + drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        color3Text.setCompoundDrawables(drawable, null, null, null);
                        color3Text.setSelected(false);
                    } else {
                        color3Text.setBackgroundResource(R.drawable.select_baragear_bg);
                        color3Text.setTextColor(R.drawable.select_baragger_color);
                        color3Text.setCompoundDrawables(null, null, null, null);
                    }
                }
            }
        }

        if (EmptyCheckUtil.hasText(price)) {
            colorSwitchText.setHint(price);
        }
    }

    /**
     * Switched on, the options and the divider are shown on a red pill with red text. Switched
     * off, they are hidden and the pill turns grey with grey text.
     */
    private void updateColorSwitchStyle() {
        if (colorSwitchOn) {
            colorOptionLayout.setVisibility(View.VISIBLE);
            colorSwitchView.setVisibility(View.VISIBLE);

            GradientDrawable bgShape1 = new GradientDrawable();
            bgShape1.setCornerRadius(AppUtil.dp2px(16.0F));
            bgShape1.setColor(Color.parseColor("#f55a45"));
            colorSwitchLayout.setBackground(bgShape1);

            GradientDrawable bgShape2 = new GradientDrawable();
            bgShape2.setCornerRadius(AppUtil.dp2px(16.0F));
            bgShape2.setColor(Color.parseColor("#ffffff"));
            colorSwitchText.setBackground(bgShape2);
            colorSwitchText.setTextColor(Color.parseColor("#F55A45"));
        } else {
            colorOptionLayout.setVisibility(View.GONE);
            colorSwitchView.setVisibility(View.GONE);

            GradientDrawable bgShape1 = new GradientDrawable();
            bgShape1.setCornerRadius(AppUtil.dp2px(16.0F));
            bgShape1.setColor(Color.parseColor("#e3e3e3"));
            colorSwitchLayout.setBackground(bgShape1);

            GradientDrawable bgShape2 = new GradientDrawable();
            bgShape2.setCornerRadius(AppUtil.dp2px(16.0F));
            bgShape2.setColor(Color.parseColor("#ffffff"));
            colorSwitchText.setBackground(bgShape2);
            colorSwitchText.setTextColor(Color.parseColor("#8e9197"));
        }
    }

    /**
     * The index is one-based. A selection is accepted when the index is past the end of the list
     * or when that entry is available; the size test comes first, so get(index - 1) is never
     * called out of range. For example, with two types and index 3, all buttons are cleared,
     * color3Text is selected, barrageId is left as it was and selectedColorIndex becomes 3. Index
     * 2 pointing to an unavailable type changes nothing, and an empty list also changes nothing.
     */
    private void selectColorBarrage(int index) {
        if (EmptyCheckUtil.hasCollectionItems(colorBarrages)) {
            if (index > colorBarrages.size() || colorBarrages.get(index - 1).available) {
                color1Text.setSelected(false);
                color2Text.setSelected(false);
                color3Text.setSelected(false);

                if (index <= colorBarrages.size()) {
                    barrageId = colorBarrages.get(index - 1).barrage_id;
                }

                if (index == 1) {
                    color1Text.setSelected(true);
                } else if (index == 2) {
                    color2Text.setSelected(true);
                } else if (index == 3) {
                    color3Text.setSelected(true);
                }

                selectedColorIndex = index;
            }
        }
    }


    /**
     * The popup is placed 120dp left of the gift button and sits 4dp above it, using the popup's
     * own height. It is dismissed after 3 seconds, but only if the fragment is still added.
     * Without a gift button or a context nothing is shown.
     */
    private void showGiftPopup(String text) {
        if (sendGiftButton == null) {
            return;
        }

        int[] location = new int[2];
        int dp = AppUtil.dp2px(4.0F);
        sendGiftButton.getLocationOnScreen(location);
        if (getContext() != null) {
            final PopupWindow popup = new LiveSendGiftGuidePopup(getContext(), text).createPopup();

            popup.showAtLocation(sendGiftButton, Gravity.NO_GRAVITY,
                    location[0] - AppUtil.dp2px(120.0F), location[1] - popup.getHeight() - dp);

            popupHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (popup != null && isAdded()) {
                        popup.dismiss();
                    }
                }
            }, 3000L);
        }
    }


    /**
     * Created when the fragment object is built, so it posts to the looper of the thread that
     * built it. It is used only for the popup dismiss delay.
     */
    private Handler popupHandler = new Handler();

    public void updateActivityView(final LiveActivityView.LiveActivityBean activityBean) {
        if (activityView != null) {
            activityView.showActivities(activityBean);
        }
    }

    /**
     * Marks this user as publishing, and as recording when isVideo is true, then shows the mic
     * button as selected. The mic button's click handler reads these flags to decide between
     * leaving and applying.
     */
    public void setWheatOn(boolean isVideo) {
        LiveRoomState.isRecording = isVideo;
        LiveRoomState.isPublishing = true;
        if (wheatButton != null) {
            wheatButton.setSelected(true);
        }
    }

    /**
     * Records the on-mic state, then, for the host with an open manager, makes sure the user is in
     * the apply list. An id found there only refreshes the list. An id not found there is added
     * from the controller's user cache; failing that, the user's profile is fetched from the IM
     * SDK. The online list is refreshed only when the dialog is on page 1.
     */
    public void updateMaiState(boolean hasVideo, String userId) {
        if (hasVideo) {
            maiStateMap.put(userId, "on_video_maiing");
        } else {
            maiStateMap.put(userId, "on_audio_maiing");
        }

        if (LiveRoomState.isHost && onMaiManagerDialog != null) {
            boolean find = false;
            for (int i = 0; i < onMaiManagerDialog.getApplyListView().getData().size(); i++) {
                User user = (User) onMaiManagerDialog.getApplyListView().getData().get(i);
                if (userId.equals(ChatOpener.integerToString(user.getIdInServer()))) {
                    find = true;
                    break;
                }
            }

            if (!find) {
                QNRTCLiveActivity activity = (QNRTCLiveActivity) getActivity();
                if (activity != null) {
                    ChatRoomController controller = activity.getChatController();
                    if (controller != null) {
                        if (controller.users != null && controller.users.get(userId) != null) {
                            onMaiManagerDialog.getApplyListView().getItemAdapter().addItem(controller.users.get(userId));
                            onMaiManagerDialog.updateApplyEmpty();
                        } else {
                            final List<String> ids = new ArrayList<>();
                            ids.add(userId);
                            // Single-id profile request. When it succeeds, the user built from the
                            // profile is stored in controller.users, so the next lookup for the
                            // same id is served from the cache.
                            TIMFriendshipManager.getInstance().getUsersProfile(ids, new TIMValueCallBack<List<TIMUserProfile>>() {
                                @Override
                                public void onSuccess(List<TIMUserProfile> timUserProfiles) {
                                    handleProfiles(timUserProfiles);
                                }

                                @Override
                                public void onError(int i, String s) {
                                    // If the profile lookup fails, a user with only the id and an
                                    // empty name and icon is still added, so the applicant appears
                                    // in the list.
                                    User user = UserFactory.createUser(ids.get(0), "", "", 0, 0);
                                    onMaiManagerDialog.getApplyListView().getItemAdapter().addItem(user);
                                    onMaiManagerDialog.updateApplyEmpty();
                                }

                                // Reads only the first profile, which is enough because exactly
                                // one id was requested. Gender and birthday are cast to int for
                                // UserFactory.
                                public void handleProfiles(List<TIMUserProfile> profiles) {
                                    TIMUserProfile userProfile = profiles.get(0);
                                    QNRTCLiveActivity activity = (QNRTCLiveActivity) getActivity();
                                    if (activity != null) {
                                        ChatRoomController controller = activity.getChatController();
                                        if (controller != null) {
                                            User user = UserFactory.createUser(ids.get(0), userProfile.getNickName(),
                                                    userProfile.getFaceUrl(), (int) userProfile.getGender().getValue(), (int) userProfile.getBirthday());
                                            controller.users.put(ids.get(0), user);
                                            onMaiManagerDialog.getApplyListView().getItemAdapter().addItem(user);
                                            onMaiManagerDialog.updateApplyEmpty();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            } else {
                onMaiManagerDialog.refreshApplyList();
            }

            if (onMaiManagerDialog.getCurrentPage() == 1) {
                onMaiManagerDialog.refreshOnlineList();
            }
        }
    }

    /**
     * Clears both the publishing and the recording flags and shows the mic button as not selected.
     */
    public void setWheatOff() {
        LiveRoomState.isRecording = false;
        LiveRoomState.isPublishing = false;
        if (wheatButton != null) {
            wheatButton.setSelected(false);
        }
    }

    /**
     * Removes the user's mic state, then removes the first apply-list entry with an equal server
     * id: from the dialog if it exists, otherwise from pendingUsers. Entries whose server id is
     * null are never matched. The loops break right after the removal, so removing from the list
     * being walked is fine.
     */
    public void removeMaiUser(boolean isVideo, User user) {
        if (maiStateMap != null) {
            maiStateMap.remove("" + user.getIdInServer());
        }
        if (onMaiManagerDialog != null) {
            for (int i = 0; i < onMaiManagerDialog.getApplyListView().getData().size(); i++) {
                User applyUser = (User) onMaiManagerDialog.getApplyListView().getData().get(i);
                if (applyUser.getIdInServer() != null && user.getIdInServer() != null) {
                    if (applyUser.getIdInServer().equals(user.getIdInServer())) {
                        onMaiManagerDialog.getApplyListView().getData().remove(applyUser);
                        onMaiManagerDialog.refreshApplyList();
                        break;
                    }
                }
            }
            onMaiManagerDialog.refreshOnlineList();
        } else {
            for (int i = 0; i < pendingUsers.size(); i++) {
                User applyUser = pendingUsers.get(i);
                if (applyUser.getIdInServer() != null && user.getIdInServer() != null) {
                    if (applyUser.getIdInServer().equals(user.getIdInServer())) {
                        pendingUsers.remove(applyUser);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Always asks for member page 0. With firstResume set, it also starts the rank timer, counts
     * this user into memberCount and redraws the count and diamond labels. Called with false from
     * the timer thread, it only reaches loadTop.
     */
    public void refreshOnStart(boolean firstResume) {
        if (livePresenter != null) {
            livePresenter.loadTop(0);
        }
        if (firstResume) {
            startRankTimer();
            LiveRoomState.memberCount++;
            liveNumText.setText(TextFormatUtil.formatCount(LiveRoomState.memberCount) + "人");
            refreshDiamondText();
        }
    }

    /**
     * Handles a user entering the room. It marks the member list as stale for the rank timer and
     * bumps the visible count. Without a message bean, the plain content becomes a single white
     * text item.
     */
    public void showRoomSystemMsg(String userId, String userName, String content, QNSystemMsgBean systemMsgBean, String zip_url, String image) {
        hasPendingUpdate = true;
        LiveRoomState.memberCount++;
        liveNumText.setText(TextFormatUtil.formatCount(LiveRoomState.memberCount) + "人");

        SystemMsgBean entranceSystemMsg = new SystemMsgBean();
        if (systemMsgBean == null) {
            entranceSystemMsg.list = new ArrayList<>();
            SystemMsgBean.SystemMsgItem item = new SystemMsgBean.SystemMsgItem();
            item.content = content;
            item.color = "#ffffff";
            item.kind = "text";
            entranceSystemMsg.list.add(item);
        } else {
            entranceSystemMsg.list = systemMsgBean.list;
        }

        // with a downloaded effect package the entrance plays as an effect, otherwise as a plain banner
        if (EmptyCheckUtil.hasText(zip_url)) {
            if (GiftDownloader.fileExists(GiftDownloader.getGiftDirectory(zip_url))) {
                MsgAnimPresenter.PendingMsg pendingMsg = new MsgAnimPresenter.PendingMsg();
                pendingMsg.msg = entranceSystemMsg;
                pendingMsg.path = zip_url;
                pendingMsg.bgUrl = image;
                enterEffectPresenter.enqueue(pendingMsg);
                return;
            }
        }
        userIntoPresenter.enqueue(entranceSystemMsg);
    }

    /**
     * Only the kind "refuse" is handled: it shows a toast with the nickname, drops the user's mic
     * state and refreshes the online list if the manager exists.
     */
    public void onMaiRefused(String kind, boolean goStyle, String userId, String nick) {
        if (kind.equals("refuse")) {
            ToastUtil.showToast(getContext(), nick + MyApplication.getResString(R.string.refuse_live));
            maiStateMap.remove(userId);
            if (onMaiManagerDialog != null) {
                onMaiManagerDialog.refreshOnlineList();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the overlay is a like. It does nothing for guests, for the host and for
            // role 4. The image is picked first. Outside the 10-second window, action 10003 is
            // sent and the like is echoed through onRoomChatMessage, which also adds the heart.
            // Inside the window, only a local heart is shown. So each tap adds exactly one heart.
            case R.id.prl_root_view: {
                if (!ServerApi.isLoggedIn()) {
                    return;
                }
                if (LiveRoomState.isHost || LiveRoomState.role == 4) {
                    return;
                }

                String type = pickLikeImage(LiveRoomState.wealthLevel);

                if (allowLikeTrigger()) {
                    try {
                        JSONObject object = new JSONObject();
                        // tag is 3 for role 3 and 2 for everyone else.
                        // ChatRoomController.putHideInfo adds its own fields to the payload before
                        // it is sent.
                        object.put("tag", LiveRoomState.role == 3 ? 3 : 2);
                        object.put("tags", getRoomManager().buildTags());
                        object.put("text", MyApplication.getResString(R.string.like_light));
                        object.put("user_name_color", LiveRoomState.userNameColor);
                        object.put("image_name", type);
                        ChatRoomController.putHideInfo(object);
                        getRoomManager().sendAction(10003, null, object);
                        onRoomChatMessage(LiveRoomState.userTags, MySelfInfo.getInstance().getId(),
                                MySelfInfo.getInstance().getNickName(), MyApplication.getResString(R.string.like_light), LiveRoomState.userNameColor, type);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    heartLayout.addHeart(type);
                }

                break;
            }
            case R.id.host_icon: {
                showUserOptionDialog(LiveRoomState.hostId);
                break;
            }
            // Sets pendingStops to 1, then opens the page at LiveRoomState.cmUrl.
            case R.id.like_count: {
                QNRTCLiveActivity.pendingStops = 1;
                H5Activity.start(getActivity(), LiveRoomState.cmUrl, true);
                break;
            }
            // Only opens the keyboard. The send box itself appears when onGlobalLayout sees the
            // keyboard height.
            case R.id.live_barage: {
                AppUtil.showKeyBoard(messageEditText);
                break;
            }
            case R.id.send_msg_top_view: {
                AppUtil.closeKeyBoard(messageEditText);
                break;
            }
            case R.id.send_msg: {
                sendMessage();
                break;
            }
            case R.id.live_more: {
                share();
                break;
            }
            // Dismisses any earlier task dialog before building a new one, so at most one is open.
            // The host and viewer rocket buttons open the same dialog with the role passed in.
            case R.id.iv_host_rocket:
            case R.id.iv_viewer_rocket: {
                AppUtil.safeDismiss(hostTaskDialog);
                hostTaskDialog = new LiveHostTaskDialog(getContext());
                hostTaskDialog.setLiveId(LiveRoomState.roomId);
                hostTaskDialog.setHost(LiveRoomState.isHost);
                hostTaskDialog.setQnLive(true);
                hostTaskDialog.show();
                break;
            }
            case R.id.live_music_viewer: {
                QNRTCLiveActivity activity = (QNRTCLiveActivity) getActivity();
                if (activity != null) {
                    activity.openDrawer();
                }
                break;
            }
            // The manager dialog is built once and given this fragment's mic state map. Pending
            // applicants are appended only on the very first open, after show; later applicants go
            // straight into the dialog through addApplyUser. Opening it always clears the badge.
            case R.id.apply_up_info:
            case R.id.live_user: {
                boolean firstTimeOpen = false;
                if (onMaiManagerDialog == null) {
                    onMaiManagerDialog = new QNLiveOnMaiManagerDialog(getContext());
                    onMaiManagerDialog.setLiveActivity((QNRTCLiveActivity) getActivity());
                    onMaiManagerDialog.setMaiStates(maiStateMap);
                    firstTimeOpen = true;
                }
                onMaiManagerDialog.show();
                if (firstTimeOpen) {
                    onMaiManagerDialog.appendApplyUsers(pendingUsers);
                }
                applyCount = 0;
                updateApplyCount();
                break;
            }

            // The dialog is built once, and its dismiss listener restores the boxes unless an
            // option was chosen. The flag is reset before each show, and the chat and option boxes
            // are hidden while the dialog is up.
            case R.id.live_option: {
                if (optionDialog == null) {
                    optionDialog = new LiveOptionDialog(context);
                    optionDialog.setListener(this);
                    optionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (!skipOptionRestore) {
                                showOptionBoxes();
                            }
                        }
                    });
                }
                skipOptionRestore = false;
                optionDialog.show();
                hideOptionBoxes();
                break;
            }
            case R.id.iv_send_gift: {
                showSendGiftDialog(false);
                break;
            }
            case R.id.follow_box: {
                if (!ServerApi.isLoggedIn()) {
                    QNRTCLiveActivity activity = (QNRTCLiveActivity) getActivity();
                    if (activity != null) {
                        activity.goToLogin();
                    }
                } else {
                    // Sends the current follow state along with the host and room ids. The result
                    // becomes the new state in MySelfInfo, and the banner is refreshed only while
                    // the activity is alive. Errors are ignored.
                    new FollowTask().follow(
                            "live",
                            LiveRoomState.hostId,
                            MySelfInfo.getInstance().getFollowState(),
                            LiveRoomState.roomId,
                            new FollowTask.FollowCallback() {
                                @Override
                                public void onResult(Integer followState) {
                                    MySelfInfo.getInstance().setFollowState(followState);
                                    if (getActivity() != null && !getActivity().isDestroyed()) {
                                        updateFollowState();
                                    }
                                }

                                @Override
                                public void onError() {

                                }
                            }
                    );
                }
                break;
            }
            case R.id.tv_color1: {
                selectColorBarrage(1);
                break;
            }
            case R.id.tv_color2: {
                selectColorBarrage(2);
                break;
            }
            case R.id.tv_color3: {
                selectColorBarrage(3);
                break;
            }
            case R.id.ll_color_switch: {
                // Flips paid mode. Only the style changes here; sendMessage reads the flag when
                // the message is sent.
                colorSwitchOn = !colorSwitchOn;
                updateColorSwitchStyle();
                break;
            }
            case R.id.live_wheat: {
                // A user already on mic is asked to confirm leaving. A recording (video) link
                // sends action 12061 and calls stopLinkInit; an audio link sends 12063 and calls
                // stopLink. isPublishing is cleared in both cases, but isRecording and the button
                // only when the render fragment exists. Nothing is sent if the controller is
                // missing.
                if (LiveRoomState.isPublishing) {
                    MessageDialog offMaiConfirmDialog = new MessageDialog(getContext());
                    offMaiConfirmDialog.setContentText(MyApplication.getResString(R.string.live_apply_leave_mai_tips));
                    offMaiConfirmDialog.setCancelable(false);
                    offMaiConfirmDialog.show();
                    offMaiConfirmDialog.setListener(new MessageDialog.ButtonCallback() {
                        @Override
                        public void onPositive() {
                            if (getRoomManager() != null) {
                                if (LiveRoomState.isRecording) {
                                    getRoomManager().sendAction(12061, LiveRoomState.hostId, null);
                                    QNRTCRenderFragment fragment = getRenderFragment();
                                    if (fragment != null) {
                                        fragment.stopLinkInit();
                                        if (wheatButton != null) {
                                            wheatButton.setSelected(false);
                                        }
                                        LiveRoomState.isRecording = false;
                                    }
                                    LiveRoomState.isPublishing = false;
                                } else {
                                    getRoomManager().sendAction(12063, LiveRoomState.hostId, null);
                                    QNRTCRenderFragment fragment = getRenderFragment();
                                    if (fragment != null) {
                                        fragment.stopLink();
                                        if (wheatButton != null) {
                                            wheatButton.setSelected(false);
                                        }
                                        LiveRoomState.isRecording = false;
                                    }
                                    LiveRoomState.isPublishing = false;
                                }
                            }
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                } else {
                    // Before applying, the camera and microphone permission groups must be
                    // granted. After that the user must be logged in and not muted. The choice
                    // dialog labels its left button audio and its right button video; its positive
                    // callback sends action 12060 and its negative callback sends 12062.
                    PermissionUtils
                            .permission("android.permission-group.CAMERA", "android.permission-group.MICROPHONE")
                            .callback(new PermissionUtils.SimpleCallback() {

                                @Override
                                public void onGranted() {
                                    if (!ServerApi.isLoggedIn()) {
                                        QNRTCLiveActivity activity = (QNRTCLiveActivity) getActivity();
                                        if (activity != null) {
                                            activity.goToLogin();
                                        }
                                    } else if (LiveRoomState.isMute) {
                                        ToastUtil.showToast(getContext(), "您已被禁言，不能请求上麦");
                                    } else {
                                        final MessageDialog wheatDialog = new MessageDialog(getContext());
                                        wheatDialog.setContentText(MyApplication.getResString(R.string.select_request_onmai_style));
                                        wheatDialog.setLeftText(MyApplication.getResString(R.string.audio_on_mai));
                                        wheatDialog.setRightText(MyApplication.getResString(R.string.video_on_mai));
                                        wheatDialog.show();
                                        wheatDialog.setListener(new MessageDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive() {
                                                if (getRoomManager() != null) {
                                                    getRoomManager().sendAction(12060, LiveRoomState.hostId, null);
                                                }
                                            }

                                            @Override
                                            public void onNegative() {
                                                if (getRoomManager() != null) {
                                                    getRoomManager().sendAction(12062, LiveRoomState.hostId, null);
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onDenied() {
                                    PermissionDialogUtil.showPermissionTip(getActivity(), "请在设置中打开相机和录音权限");
                                }

                            })
                            .request();
                }
                break;
            }
            default: {
                break;
            }
        }
    }


    /**
     * Loads the member page for the position the head list reached.
     */
    @Override
    public void onPositionReached(int position) {
        if (livePresenter != null) {
            livePresenter.loadTop(position);
        }
    }

    @Override
    public void onUserClicked(User user) {
        if (getActivity() != null) {
            showUserOptionDialog(ChatOpener.integerToString(user.getIdInServer()));
        }
    }

    /**
     * Auto-scroll of the chat is paused while a finger is down. Each ACTION_DOWN cancels a pending
     * re-enable, and each ACTION_UP schedules a new one 5 seconds later. Returning false leaves
     * normal scrolling to the list.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                barrageScrollEnabled = false;
                if (resumeHandler != null) {
                    resumeHandler.removeCallbacks(enableBarrageRunnable);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (resumeHandler == null) {
                    resumeHandler = new Handler();
                }
                resumeHandler.postDelayed(enableBarrageRunnable, 5000L);
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }

    /**
     * Pauses the same way as ACTION_DOWN and cancels any pending re-enable, but schedules none;
     * the next ACTION_UP on the list does that.
     */
    @Override
    public void onBarrageTouched() {
        barrageScrollEnabled = false;
        if (resumeHandler != null) {
            resumeHandler.removeCallbacks(enableBarrageRunnable);
        }
    }

    @Override
    public void onUserClicked(String id) {
        showUserOptionDialog(id);
    }

    /**
     * viewDestroyed is set before super runs. The EventBus registration from onCreateView is
     * removed here, and the shared bitmap memory cache is emptied, so gift icons are loaded again
     * the next time they are needed.
     */
    @Override
    public void onDestroyView() {
        viewDestroyed = true;
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        if (giftAnimationPresenter != null) {
            giftAnimationPresenter.release();
        }
        musicGiftPresenter.release();

        LruCacheUtil.INSTANCE.removeAllBitmapFromMemCache();
    }

    /**
     * Enter and Search send the message on key up. Both key down and key up are consumed, so the
     * EditText itself never handles these keys.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH || KeyEvent.KEYCODE_ENTER == keyCode) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                sendMessage();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * keyboardShown holds the last state seen in onGlobalLayout and gives the 300px threshold some
     * hysteresis. keyboardHeight is measured on the first opening and then kept, so the send box
     * margin is set once.
     */
    private boolean keyboardShown;
    private int keyboardHeight;

    /**
     * The keyboard counts as open when the screen height minus the visible frame height exceeds
     * 300px, and as closed when it drops below 300px. For example, with a 1920px screen and a
     * visible frame from 0 to 1100, the difference is 820, so the send box appears with a bottom
     * margin of 1920 - 1100 = 820. appendChatEntity(null) adds nothing but refreshes the list and
     * scrolls it to the end after the layout change.
     */
    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        int screenHeight = MyApplication.getScreenRect().height();
        int heightDiff = screenHeight - (r.bottom - r.top);
        if (keyboardShown) {
            if (heightDiff < 300) {
                keyboardShown = false;
                sendMsgBox.setVisibility(View.GONE);
                sendMsgTopView.setVisibility(View.GONE);
                optionBox.setVisibility(View.VISIBLE);
                appendChatEntity((ChatEntity) null);

                animateTopBox(false);

                if (applyUpPresenter != null) {
                    applyUpPresenter.resume();
                }
            }
        } else {
            if (heightDiff > 300) {
                keyboardShown = true;
                sendMsgBox.setVisibility(View.VISIBLE);
                sendMsgTopView.setVisibility(View.VISIBLE);
                optionBox.setVisibility(View.GONE);
                if (keyboardHeight == 0) {
                    keyboardHeight = screenHeight - r.bottom;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sendMsgBox.getLayoutParams();
                    layoutParams.bottomMargin = keyboardHeight;
                    sendMsgBox.requestLayout();
                }
                appendChatEntity((ChatEntity) null);

                animateTopBox(true);

                if (applyUpPresenter != null) {
                    applyUpPresenter.pause();
                }
            }
        }
    }

    /**
     * Slides the top bar between 0 and -TOP_BOX_SLIDE_DISTANCE over 150 ms, upward when up is
     * true. A new animator is made on every call.
     */
    private void animateTopBox(boolean up) {
        if (topBox == null) {
            return;
        }

        ValueAnimator valueAnimator;
        if (up) {
            valueAnimator = ValueAnimator.ofInt(0, -TOP_BOX_SLIDE_DISTANCE);
        } else {
            valueAnimator = ValueAnimator.ofInt(-TOP_BOX_SLIDE_DISTANCE, 0);
        }
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int transY = (Integer) animation.getAnimatedValue();
                topBox.setTranslationY(transY);
            }
        });

        valueAnimator.setDuration(150L);
        valueAnimator.start();
    }

    /**
     * Only a change for this room's host updates MySelfInfo and the follow banner.
     */
    @Override
    public void onFollowChanged(String hostId, int followState) {
        if (LiveRoomState.hostId.equals(hostId)) {
            MySelfInfo.getInstance().setFollowState(followState);
            updateFollowState();
        }
    }

    /**
     * Releases the render resources and finishes this activity before opening the profile. The id
     * must be numeric; Integer.valueOf throws NumberFormatException otherwise.
     */
    @Override
    public void onEnterHomepage(String id) {
        getRenderFragment().releaseResources();
        getActivity().finish();
        NewUserDetailFontActivity.start(context, Integer.valueOf(id));
    }

    /**
     * Adds a type-0 user line, with a null sender name turned into "". Empty content, or a chat
     * list without a list or adapter, adds nothing.
     */
    public void addChatMessage(List<String> tags, String identity, String content, String senderName, String userNameColor, String imageName) {
        if (EmptyCheckUtil.hasText(content)) {
            ChatEntity entity = new ChatEntity();
            entity.tags = tags;
            entity.setType(0);
            entity.setSenderName(senderName == null ? "" : senderName);
            entity.setContent(content);
            entity.identity = identity;
            entity.userNameColor = userNameColor;
            entity.imageName = imageName;
            if (barrageList != null && barrageList.getItemAdapter() != null) {
                appendChatEntity(entity);
            }
        }
    }

    public void showFloatMsg(IMFloatMsg message) {
        musicGiftPresenter.enqueue(message);
    }

    /**
     * Only the room check decides whether the diamond box, the full-screen effect and the tip are
     * shown; room_id must therefore be non-null. The full-screen effect plays only if its package
     * is already downloaded. A floating message goes to the fly window whatever room it comes
     * from, and skips the tip.
     */
    public void onSuperGiftMsg(IMSuperGiftMsg message) {
        if (message == null) {
            return;
        }

        // messages meant for newer app versions are skipped
        String currentVersion = AppInfoUtil.getVersionName();
        String targetVersion = message.app_ver;
        if (currentVersion != null && targetVersion != null) {
            int compare = AppInfoUtil.compareVersion(currentVersion, targetVersion);
            if (compare > 0) {
                return;
            }
        }

        if (message.room_id.equals(String.valueOf(LiveRoomState.roomId))) {
            if (diamondPresenter != null) {
                diamondPresenter.addBox(message);
            }
            if (fullScreenGiftPresenter != null) {
                if (GiftDownloader.fileExists(GiftDownloader.getGiftDirectory(message.zip_url))) {
                    fullScreenGiftPresenter.enqueue(message);
                }
            }

            if (giftAnimationPresenter != null) {
                if (!message.floating) {
                    giftAnimationPresenter.addTipGift(message);
                }
            }
        }
        if (message.floating) {
            musicGiftPresenter.insertSuperGift(message);
        }
    }

    /**
     * A null entity adds nothing but still refreshes the list and scrolls it. Past 200 items the
     * list is cut to items 100 and up; for example, 201 items become the 101 items at positions
     * 100 to 200. Once there are more than two items, stackFromEnd is switched off, and from two
     * items on the list scrolls to position size, one past the last index.
     */
    private void appendChatEntity(ChatEntity entity) {
        if (entity != null) {
            barrageList.getData().add(entity);
        }

        // keep the list bounded
        if (barrageList.getData().size() > 200) {
            barrageList.getItemAdapter().setItems(barrageList.getData().subList(100, barrageList.getData().size()));
        } else {
            barrageList.getItemAdapter().notifyDataSetChanged();
        }

        if (barrageList.getData().size() > 1) {
            if (barrageList.getData().size() > 2) {
                barrageLayoutManager.setStackFromEnd(false);
            }
            barrageList.smoothScrollToPosition(barrageList.getData().size());
        }
    }

    /**
     * A positive count shows the badge with the number. Zero hides it and clears
     * applyUpPresenter's name queue.
     */
    private void updateApplyCount() {
        if (applyCount > 0) {
            userCountText.setVisibility(View.VISIBLE);
            userCountText.setText("" + applyCount);
        } else {
            userCountText.setVisibility(View.GONE);
            applyUpPresenter.clear();
        }
    }

    /**
     * Copies the event's onPauseCount into pendingStops, but only while the fragment is attached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateNotPauseCount(ShareEvent shareEvent) {
        if(getActivity()!=null){
            QNRTCLiveActivity.pendingStops = shareEvent.onPauseCount;
        }
    }

    /**
     * A task dialog action is replayed as a click on the matching control once the task dialog is
     * dismissed. "mic" always clicks the mic button. "gift" and "follow" click only when that
     * control is visible. "share" calls share directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void liveTaskAction(LiveTaskActionEvent event) {
        if (getActivity() == null) {
            return;
        }
        if (hostTaskDialog != null) {
            AppUtil.safeDismiss(hostTaskDialog);
        }

        if ("mic".equals(event.actionType)) {
            wheatButton.performClick();
        } else if ("gift".equals(event.actionType)) {
            if (sendGiftButton.getVisibility() == View.VISIBLE) {
                sendGiftButton.performClick();
            }
        } else if ("follow".equals(event.actionType)) {
            if (followBox.getVisibility() == View.VISIBLE) {
                followBox.performClick();
            }
        } else if ("share".equals(event.actionType)) {
            share();
        }
    }

    /**
     * An existing gift dialog refreshes its diamond count. Before the dialog exists, the cached
     * gift list is dropped, so a dialog created later starts with null gift infos.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void upDataDiamondCount(RechargeSuccessEvent event) {
        if (sendGiftDialog != null) {
            sendGiftDialog.refreshDiamondCount();
        } else {
            giftInfos = null;
        }
    }


    private void showUserOptionDialog(String userId) {
        LiveUserInfoDialog dialog = new LiveUserInfoDialog(getContext());
        dialog.setUserId(userId);
        dialog.setListener(this);
        dialog.show();
    }

    /**
     * A missing controller returns early, keeping the text and the open keyboard. Muted users also
     * return early, and their text stays. In paid mode the room id, barrageId and text go to
     * payColorBarrage, and the result is handled in handleBarrageResponse; a network failure is
     * ignored. The input is cleared as soon as the request is made, whatever the payment result.
     */
    private void sendMessage() {
        if (ServerApi.isLoggedIn()) {
            String message = messageEditText.getText().toString().trim();
            if (message.length() > 0) {
                if (getRoomManager() == null) {
                    return;
                }
                if (LiveRoomState.isMute) {
                    ToastUtil.showToast(getContext(), "您已被禁言，不能发弹幕");
                    return;
                }
                if (colorSwitchOn) {
                    RetrofitManager.getInstance().getApi()
                            .payColorBarrage(CurLiveInfo.room_id, barrageId, message)
                            .enqueue(new Callback<ColorBarragePayResponse>() {
                                @Override
                                public void onResponse(Call<ColorBarragePayResponse> call, Response<ColorBarragePayResponse> response) {
                                    handleBarrageResponse(response.body());
                                }

                                @Override
                                public void onFailure(Call<ColorBarragePayResponse> call, Throwable t) {

                                }
                            });
                } else {
                    getRoomManager().sendTextMessage(message);
                }

                messageEditText.setText("");
            } else {
                messageEditText.setText("");
            }
        } else {
            QNRTCLiveActivity activity = (QNRTCLiveActivity) getActivity();
            if (activity != null) {
                activity.goToLogin();
            }
        }

        AppUtil.closeKeyBoard(messageEditText);
    }

    /**
     * Status 1 shows a toast, status 2 opens the recharge prompt, and status 0 applies the
     * refreshed barrage types, heat and hour rank. Any other status, or a null body, changes
     * nothing. Reselecting selectedColorIndex after the refresh updates barrageId from the new
     * list. heat and hour_rank must be numeric strings, because Integer.parseInt throws otherwise.
     */
    private void handleBarrageResponse(ColorBarragePayResponse response) {
        if (response == null) {
            return;
        }

        if (response.status == 1) {
            ToastUtil.showToast(getContext(), "弹幕类型已失效");
        } else if (response.status == 2) {
            showRechargeDialog();
        } else if (response.status == 0) {
            if (EmptyCheckUtil.hasCollectionItems(response.barrage_list)) {
                updateColorBarrages(response.barrage_list, null);
                if (selectedColorIndex > 0) {
                    selectColorBarrage(selectedColorIndex);
                }
            }
            if (response.heat != null && response.heat_level != null) {
                if (hotProgressPresenter != null) {
                    hotProgressPresenter.updateProgress(Integer.parseInt(response.heat), response.heat_level);
                }
            }
            if (response.hour_rank != null) {
                setHourRank(Integer.parseInt(response.hour_rank));
            }
        }

    }


    /**
     * Returns at once while an earlier prompt is still showing, so taps cannot stack prompts. The
     * confirm callback sets LiveNewActivity.stopCount to 3 and opens the diamond shop with
     * "sendredbag"; cancel does nothing.
     */
    private void showRechargeDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        alertDialog = new MessageDialog(getContext());
        alertDialog.setContentText("当前余额不足，是否去充值");
        alertDialog.setTitleText(MyApplication.getResString(R.string.tip));
        alertDialog.setLeftText(MyApplication.getResString(R.string.cancel));
        alertDialog.setRightText(MyApplication.getResString(R.string.confirm));
        alertDialog.setCancelable(false);
        alertDialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                LiveNewActivity.stopCount = 3;
                DiamondGoodsActivity.start(getContext(), "sendredbag");
            }

            @Override
            public void onNegative() {

            }
        });
        alertDialog.show();
    }

    public void onColorBarrageIm(ColorBarrageIM barrage) {
        if (barrage != null) {
            if (colorBarragePresenter != null) {
                colorBarragePresenter.addBarrage(barrage);
            }
        }
    }

    /**
     * Returns null while the fragment is detached; otherwise it casts the host activity to
     * QNRTCLiveActivity, which all callers depend on.
     */
    private ChatRoomController getRoomManager() {
        if (getActivity() != null) {
            return ((QNRTCLiveActivity) getActivity()).getChatController();
        } else {
            return null;
        }
    }

    private QNRTCRenderFragment getRenderFragment() {
        if (getActivity() != null) {
            return ((QNRTCLiveActivity) getActivity()).getRenderFragment();
        }
        return null;
    }


    /**
     * The dialog is built once with the current giftInfos. Its listener supplies the Retrofit
     * calls for gift info and sending, sets pendingStops to 3 when the shop is opened, and writes
     * heat changes to LiveRoomState and the heat bar. Guide mode is set again on each show, and
     * dismissing the dialog restores the chat and option boxes.
     */
    public void showSendGiftDialog(boolean guideMode) {
        if (sendGiftDialog == null) {
            sendGiftDialog = new LiveSendGiftDialog(getContext(), giftInfos, true);
            sendGiftDialog.setAnchorMode(true);
            sendGiftDialog.setListener(new LiveSendGiftDialog.LiveSendGiftListener() {
                @Override
                public void onDiamondShopClick() {
                    QNRTCLiveActivity.pendingStops = 3;
                }

                @Override
                public Call<GiftInfos> createGiftInfosCall() {
                    return RetrofitManager.getInstance().getApi().getGiftInfos(String.valueOf(LiveRoomState.roomId));
                }

                @Override
                public Call<BaseResponse<SendGiftRes>> createSendGiftCall(String giftId) {
                    return RetrofitManager.getInstance().getApi().sendGift(LiveRoomState.roomId+"", giftId);
                }

                @Override
                public void onHeatUpdated(int heat, String heatLevel) {
                    LiveRoomState.heat = heat;
                    LiveRoomState.heatLevel = heatLevel;
                    if (hotProgressPresenter != null) {
                        hotProgressPresenter.updateProgress(heat, heatLevel);
                    }
                }

                @Override
                public void onHourRankUpdated(int rank) {

                }
            });
            sendGiftDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showOptionBoxes();
                }
            });
        }
        sendGiftDialog.setShowGiftGuide(guideMode);
        sendGiftDialog.show();
        hideOptionBoxes();
    }

    /**
     * A system bean with at least one item becomes a chat line with no type set. Empty beans, or a
     * chat list without an adapter, are ignored.
     */
    public void showSystemMsg(SystemMsgBean systemMsgBean) {
        if (systemMsgBean != null && EmptyCheckUtil.hasCollectionItems(systemMsgBean.list)) {
            ChatEntity entity = new ChatEntity();
            entity.systemMsgBean = systemMsgBean;
            if (barrageList.getItemAdapter() != null) {
                appendChatEntity(entity);
            }
        }
    }

    /**
     * Diamond totals are updated first, then a chat line of the form "送了<gift name> " is added. If
     * the icon is not yet cached, a placeholder is shown and the icon is fetched, so only later
     * messages for that gift show the real picture. userInfo is read without a null check. A
     * message for this room that carries a box_id is also wrapped in an IMSuperGiftMsg with the
     * box and sender fields for the diamond box.
     */
    public void onGiftMsg(IMGiftMsg giftMsg) {
        if (giftMsg == null) {
            return;
        }
        updateDiamondInfo(giftMsg.total_cm, giftMsg.room_cm, giftMsg.total_diamonds_receive, giftMsg.room_diamonds, giftMsg.time);

        ChatEntity entity = new ChatEntity();
        entity.tags = giftMsg.userInfo.tags;
        entity.setType(0);
        entity.setSenderName(giftMsg.userInfo.name != null ? giftMsg.userInfo.name : "");
        entity.identity = giftMsg.userInfo.id;
        entity.userNameColor = giftMsg.userInfo.userNameColor;
        entity.setContent("送了" + giftMsg.name + " ");

        if (!TextUtils.isEmpty(giftMsg.icon)) {
            if (LruCacheUtil.INSTANCE.getBitmapFromMemCache(giftMsg.icon) == null) {
                cacheGiftIcon(giftMsg.icon);
                entity.drawable = MyApplication.getContext().getResources().getDrawable(R.drawable.live_gift_pic);
            } else {
                entity.drawable = new BitmapDrawable(LruCacheUtil.INSTANCE.getBitmapFromMemCache(giftMsg.icon));
            }
        }

        appendChatEntity(entity);

        handleGiftRank(giftMsg);

        if (diamondPresenter != null && EmptyCheckUtil.hasText(giftMsg.room_id)
                && giftMsg.room_id.equals(String.valueOf(LiveRoomState.roomId))
                && EmptyCheckUtil.hasText(giftMsg.box_id)) {
            IMSuperGiftMsg message = new IMSuperGiftMsg();
            message.box_id = giftMsg.box_id;
            message.box_ts = giftMsg.box_ts;
            if (giftMsg.userInfo != null) {
                message.userInfo = new IMGiftMsg.UserInfo();
                message.userInfo.name = giftMsg.userInfo.name;
                message.userInfo.icon = giftMsg.userInfo.icon;
                message.userInfo.id = giftMsg.userInfo.id;
                message.userInfo.vip = giftMsg.userInfo.vip;
            }
            diamondPresenter.addBox(message);
        }
    }

    /**
     * Skips the message under the same version comparison as onSuperGiftMsg, but only when both
     * version strings have text. For this room it adds the diamond box, the hour rank and gift
     * animation, and a chat line with the same icon caching as onGiftMsg. The fly window gets the
     * message regardless of room or the floating flag. room_id and userInfo must be non-null.
     */
    public void handleSuperGiftMsg(IMSuperGiftMsg superGiftMsg) {
        if (superGiftMsg == null) {
            return;
        }

        {
            String currentVersion = AppInfoUtil.getVersionName();
            String targetVersion = superGiftMsg.app_ver;
            if (EmptyCheckUtil.hasText(currentVersion) && EmptyCheckUtil.hasText(targetVersion)) {
                int compare = AppInfoUtil.compareVersion(currentVersion, targetVersion);
                if (compare > 0) {
                    return;
                }
            }
        }

        if (superGiftMsg.room_id.equals(String.valueOf(LiveRoomState.roomId))) {
            if (diamondPresenter != null) {
                diamondPresenter.addBox(superGiftMsg);
            }
            handleGiftRank(superGiftMsg);

            ChatEntity entity = new ChatEntity();
            entity.tags = superGiftMsg.userInfo.tags;
            entity.setType(0);
            entity.setSenderName(superGiftMsg.userInfo.name != null ? superGiftMsg.userInfo.name : "");
            entity.identity = superGiftMsg.userInfo.id;
            entity.userNameColor = superGiftMsg.userInfo.userNameColor;
            entity.setContent("送了" + superGiftMsg.name + " ");

            if (!TextUtils.isEmpty(superGiftMsg.icon)) {
                if (LruCacheUtil.INSTANCE.getBitmapFromMemCache(superGiftMsg.icon) == null) {
                    cacheGiftIcon(superGiftMsg.icon);
                    entity.drawable = MyApplication.getContext().getResources().getDrawable(R.drawable.live_gift_pic);
                } else {
                    entity.drawable = new BitmapDrawable(LruCacheUtil.INSTANCE.getBitmapFromMemCache(superGiftMsg.icon));
                }
            }

            appendChatEntity(entity);
        }
        musicGiftPresenter.insertSuperGift(superGiftMsg);
    }

    /**
     * An hour rank of 0 is ignored, and a non-numeric one makes Integer.parseInt throw. Messages
     * without an id or a sender id stop after the rank update. Types 1 and 2 with a downloaded
     * package play full screen and end there, and type 1 also adds a tip. For example, type 1
     * without its package gets a tip and a normal gift animation, while type 2 with its package
     * gets only the full-screen play.
     */
    public void handleGiftRank(IMGiftMsg giftMsg) {
        if (giftMsg != null && EmptyCheckUtil.hasText(giftMsg.hour_rank)) {
            int rank = Integer.parseInt(giftMsg.hour_rank);
            if (rank != 0) {
                setHourRank(rank);
            }
        }

        if (giftMsg == null || TextUtils.isEmpty(giftMsg.id) || giftMsg.userInfo == null || TextUtils.isEmpty(giftMsg.userInfo.id)) {
            return;
        }

        if (giftMsg.type == 1 || giftMsg.type == 2) {
            if (EmptyCheckUtil.hasText(giftMsg.zip_url)) {
                if (giftMsg.type == 1) {
                    giftAnimationPresenter.addTipGift(giftMsg);
                }
                if (GiftDownloader.fileExists(GiftDownloader.getGiftDirectory(giftMsg.zip_url))) {
                    fullScreenGiftPresenter.enqueue(giftMsg);
                    return;
                }
            }
        }

        giftAnimationPresenter.addGift(giftMsg);
    }

    public void onLiveNotify(LiveNotify liveNotify) {
        musicGiftPresenter.enqueue(liveNotify);
    }

    /**
     * Leaving marks the member list as stale and lowers the count, but not below 0, and always
     * drops the user's mic state. For the host, the first matching applicant is removed from the
     * dialog, or from pendingUsers, and the badge goes down by one.
     */
    public void onUserLeave(String userId, String userName) {
        hasPendingUpdate = true;
        if (LiveRoomState.memberCount > 0) {
            LiveRoomState.memberCount--;
            liveNumText.setText(TextFormatUtil.formatCount(LiveRoomState.memberCount) + "人");
        }

        maiStateMap.remove(userId);

        if (LiveRoomState.isHost) {
            if (onMaiManagerDialog != null) {
                for (int i = 0; i < onMaiManagerDialog.getApplyListView().getData().size(); i++) {
                    User user = (User) onMaiManagerDialog.getApplyListView().getData().get(i);
                    if (userId.equals(ChatOpener.integerToString(user.getIdInServer()))) {
                        onMaiManagerDialog.getApplyListView().getData().remove(user);
                        onMaiManagerDialog.refreshApplyList();
                        if (applyCount > 0) {
                            applyCount--;
                        }
                        updateApplyCount();
                        break;
                    }
                }
            } else {
                for (int i = 0; i < pendingUsers.size(); i++) {
                    User user = pendingUsers.get(i);
                    if (userId.equals(ChatOpener.integerToString(user.getIdInServer()))) {
                        pendingUsers.remove(user);
                        if (applyCount > 0) {
                            applyCount--;
                        }
                        updateApplyCount();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each call shows a heart with the given image, counts one like in LiveRoomState.likeCount and
     * adds the text as a normal chat line.
     */
    public void onRoomChatMessage(List<String> tags, String identity, String userName, String content, String userNameColor, String imageName) {
        heartLayout.addHeart(imageName);

        LiveRoomState.likeCount++;

        addChatMessage(tags, identity, content, userName, userNameColor, imageName);
    }

    /**
     * Guests are sent to login; others share this room under the "live" type.
     */
    private void share() {
        if (ServerApi.isLoggedIn()) {
            NewShareActivity.ShareParams shareParams = new NewShareActivity.ShareParams(getContext(), LiveRoomState.roomId + "", "live");
            shareParams.share();
        } else {
            QNRTCLiveActivity activity = (QNRTCLiveActivity) getActivity();
            if (activity != null) {
                activity.goToLogin();
            }
        }
    }

    /**
     * INVISIBLE, not GONE, keeps the space of the chat and option boxes, so the surrounding layout
     * does not move while a dialog covers them.
     */
    private void showOptionBoxes() {
        barrageList.setVisibility(View.VISIBLE);
        optionBox.setVisibility(View.VISIBLE);
    }

    private void hideOptionBoxes() {
        barrageList.setVisibility(View.INVISIBLE);
        optionBox.setVisibility(View.INVISIBLE);
    }

    /**
     * Fifteen names grouped by wealth level: five for level 7 and two each for levels 8 to 12. The
     * running totals 5, 7, 9, 11, 13 and 15 are exactly the moduli pickLikeImage uses, so each
     * level draws from its own names and every lower level's.
     */
    private String[] praiseAnimationNames = {"live_praise_7_0", "live_praise_7_1",
            "live_praise_7_2", "live_praise_7_3", "live_praise_7_4",
            "live_praise_8_0", "live_praise_8_1",
            "live_praise_9_0", "live_praise_9_1",
            "live_praise_10_0", "live_praise_10_1",
            "live_praise_11_0", "live_praise_11_1",
            "live_praise_12_0", "live_praise_12_1"
    };

    // higher wealth levels draw from a larger pool of like images
    private String pickLikeImage(int wealthLevel) {
        // Levels are clamped to the range 7 to 12, and the current time modulo the level's running
        // total picks the index. For example, level 9 gives time % 9, an index from 0 to 8
        // covering the level 7, 8 and 9 names, and level 3 is treated as 7 and gives 0 to 4. With
        // 15 names the largest index is 14, so the final clamp leaves it unchanged.
        if (wealthLevel < 7) {
            wealthLevel = 7;
        }
        if (wealthLevel > 12) {
            wealthLevel = 12;
        }

        int totalCount = praiseAnimationNames.length;
        int index = 0;
        if (wealthLevel == 7) {
            index = (int) (System.currentTimeMillis() % 5L);
        } else if (wealthLevel == 8) {
            index = (int) (System.currentTimeMillis() % 7L);
        } else if (wealthLevel == 9) {
            index = (int) (System.currentTimeMillis() % 9L);
        } else if (wealthLevel == 10) {
            index = (int) (System.currentTimeMillis() % 11L);
        } else if (wealthLevel == 11) {
            index = (int) (System.currentTimeMillis() % 13L);
        } else if (wealthLevel == 12) {
            index = (int) (System.currentTimeMillis() % 15L);
        }

        if (index >= totalCount) {
            index = totalCount - 1;
        }

        return praiseAnimationNames[index];
    }

    /**
     * Time of the last like that was allowed to send a message; 0 means none yet.
     */
    private long lastLikeTime = 0L;

    // a like message is sent at most once every 10 seconds
    private boolean allowLikeTrigger() {
        // The first like always passes. After that, one passes only when 10 seconds have gone by
        // since the last allowed one. For example, likes at 0s, 4s and 10s give true, false, true,
        // and the denied like at 4s does not move the window.
        if (0L == lastLikeTime) {
            lastLikeTime = System.currentTimeMillis();
            return true;
        }

        long cur = System.currentTimeMillis();
        if (cur >= lastLikeTime + 10000L) {
            lastLikeTime = cur;
            return true;
        }

        return false;
    }

    /**
     * Only the values that have text overwrite LiveRoomState, so a message with empty fields keeps
     * the earlier totals. The labels are redrawn in all cases.
     */
    private void updateDiamondInfo(String totalCm, String roomCm, String totalDiamonds, String roomDiamonds, long time) {
        if (EmptyCheckUtil.hasText(totalCm)) {
            LiveRoomState.totalCm = totalCm;
        }
        if (EmptyCheckUtil.hasText(roomCm)) {
            LiveRoomState.roomCm = roomCm;
        }
        if (EmptyCheckUtil.hasText(totalDiamonds)) {
            LiveRoomState.totalDiamondsReceive = totalDiamonds;
        }
        if (EmptyCheckUtil.hasText(roomDiamonds)) {
            LiveRoomState.roomDiamonds = roomDiamonds;
        }

        refreshDiamondText();
    }

    /**
     * The label is shown whenever LiveRoomState.totalCm has text, and it shows
     * totalDiamondsReceive in place of {count}.
     */
    private void refreshDiamondText() {
        if (EmptyCheckUtil.hasText(LiveRoomState.totalCm)) {
            diamondText.setVisibility(View.VISIBLE);
            diamondText.setText("钻石 {count}".replace("{count}", LiveRoomState.totalDiamondsReceive));
        } else {
            diamondText.setVisibility(View.GONE);
        }
    }


    /**
     * Returns without loading if the fragment is detached. Glide loads the bitmap tied to this
     * fragment's lifecycle, and the result is cached under its URL. Wide bitmaps are scaled with
     * the same factor on both axes: a 150x100 icon with a 75px limit becomes 75x50 at scale 0.5. A
     * null or recycled bitmap is not cached.
     */
    private void cacheGiftIcon(final String imageUrl) {
        if (isDetached()) {

            return;
        }

        com.bumptech.glide.Glide.with(this)
                .load(imageUrl)
                .asBitmap()
                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
                        if (resource == null) {
                            return;
                        }
                        if (resource.isRecycled()) {
                            return;
                        }
                        if (resource.getWidth() > ICON_MAX_WIDTH) {
                            float scale = (float) ICON_MAX_WIDTH / resource.getWidth();
                            Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);
                            Bitmap newBitmap = Bitmap.createBitmap(resource, 0, 0,
                                    resource.getWidth(), resource.getHeight(), matrix, true);
                            LruCacheUtil.INSTANCE.addBitmapToMemCache(imageUrl, newBitmap);
                        } else {
                            LruCacheUtil.INSTANCE.addBitmapToMemCache(imageUrl, resource);
                        }
                    }
                });
    }


    /**
     * Follow banner and its shine animator. They are set up in initViews through
     * updateFollowState, and the animator is created once and then only started or cancelled.
     */
    private View followBox;
    private ValueAnimator followAnimator;

    /**
     * Member avatar list. onStatusResult replaces or extends its items.
     */
    private BaseRecyclerView<User, MemberAdapter.MemberViewHolder> headList;

    @Override
    public void onUserClick(String id) {
        if (getActivity() != null) {
            showUserOptionDialog(id);
        }
    }

    //飞屏窗点击
    @Override
    public void onFlyItemClicked(FlyBean notify) {
        // Ignores clicks while the activity is missing or finishing. Only LiveNotify items
        // navigate: they set pendingStops to 1 and then follow their route.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (notify instanceof LiveNotify) {
            QNRTCLiveActivity.pendingStops = 1;
            LiveNotify liveNotify = (LiveNotify) notify;
            UnifyJumpHandler.INS.jump(getContext(), liveNotify.route, false);
        }
    }

    /**
     * Fetches this room's gift list and passes the body to cacheGiftResources. A failed request is
     * ignored.
     */
    private void loadGiftInfos() {
        RetrofitManager.getInstance().getApi().getLiveGiftList(String.valueOf(LiveRoomState.roomId)).enqueue(new Callback<GiftInfos>() {
            @Override
            public void onResponse(Call<GiftInfos> call, Response<GiftInfos> response) {
                GiftInfos body = response.body();
                cacheGiftResources(body);
            }

            @Override
            public void onFailure(Call<GiftInfos> call, Throwable t) {

            }
        });
    }

    /**
     * For each gift, the icon is cached if it is not already in memory, and an effect package is
     * downloaded into its gift directory when zip_url has text. Null items are skipped, and so is
     * a null or empty body.
     */
    private void cacheGiftResources(GiftInfos body) {
        if (body == null) {
            return;
        }
        if (EmptyCheckUtil.hasCollectionItems(body.gift_list)) {
            for (GiftInfos.GiftItem item : body.gift_list) {
                if (item != null && EmptyCheckUtil.hasText(item.icon)) {
                    if (LruCacheUtil.INSTANCE.getBitmapFromMemCache(item.icon) == null) {
                        cacheGiftIcon(item.icon);
                    }
                }
                if (item != null && EmptyCheckUtil.hasText(item.zip_url)) {
                    GiftDownloader.downloadGift(item.zip_url, GiftDownloader.getGiftDirectory(item.zip_url));
                }
            }
        }
    }

    public void reloadGiftInfos(){
        loadGiftInfos();
    }

    /**
     * Started once, by the first refreshOnStart(true), and cancelled and set to null in onDestroy.
     * Its task runs on the Timer's own background thread, not on the main thread.
     */
    private Timer rankTimer;

    /**
     * Set on the main thread by joins and leaves; read and cleared by the timer task, so the
     * member list is reloaded at most once per 5-second tick.
     */
    private boolean hasPendingUpdate;

    /**
     * The first check runs 5 seconds after start, then every 5 seconds. refreshOnStart(false) only
     * calls livePresenter.loadTop, which is null-checked.
     */
    private void startRankTimer() {
        rankTimer = new Timer();
        rankTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (hasPendingUpdate) {
                    refreshOnStart(false);
                    hasPendingUpdate = false;
                }
            }
        }, 5000L, 5000L);
    }

    private void stopRankTimer() {
        if (rankTimer != null) {
            rankTimer.cancel();
            rankTimer = null;
        }
    }

    /**
     * The room counters and diamond totals from roomStats are copied into LiveRoomState whatever
     * the value of success. The head list changes only on success. When fromStart is false the
     * list is replaced, and it scrolls back to the start if the last visible position was beyond
     * 17. When fromStart is true the users are appended.
     */
    @Override
    public void onStatusResult(boolean success, boolean fromStart, RoomStats roomStats) {
        LiveRoomState.memberCount = roomStats.memberCount;
        LiveRoomState.watchedCount = roomStats.watchedCount;
        LiveRoomState.likeCount = roomStats.likeCount;
        LiveRoomState.totalCm = roomStats.totalcm;
        LiveRoomState.roomCm = roomStats.roomcm;
        LiveRoomState.totalDiamondsReceive = roomStats.total_diamonds_receive;
        LiveRoomState.roomDiamonds = roomStats.room_diamonds;

        liveNumText.setText(TextFormatUtil.formatCount(LiveRoomState.memberCount) + "人");

        refreshDiamondText();

        if (success) {
            if (!fromStart) {
                int firstVisiblePosition = 0;
                if (headLayoutManager != null) {
                    firstVisiblePosition = headLayoutManager.findLastVisibleItemPosition();
                }
                headListListener.clearShown();
                headList.getItemAdapter().setItems(roomStats.users);
                if (firstVisiblePosition > 17 && headList.getData().size() > 0) {
                    headList.smoothScrollToPosition(0);
                }
            } else {
                headList.getItemAdapter().addItems(roomStats.users);
            }
        }
    }

    /**
     * Sets skipOptionRestore and restores the boxes before acting. "camera" flips isCameraOn and
     * switches the camera. The beauty dialog is built once, with the render fragment as its
     * listener, and hides the boxes until it is dismissed. "camera_effect" and "ktv" only show a
     * toast, and unknown kinds do nothing.
     */
    @Override
    public void onOptionSelected(LiveOptionDialog.HostOptionItem item) {
        skipOptionRestore = true;
        showOptionBoxes();

        switch (item.kind) {
            case "redpack": {
                AppUtil.safeDismiss(sendGiftDialog);
                SendRedBagDialog redBagDialog = new SendRedBagDialog(getContext());
                redBagDialog.setRoomId(String.valueOf(LiveRoomState.roomId));
                redBagDialog.show();
                break;
            }
            case "camera": {
                LiveRoomState.isCameraOn = !LiveRoomState.isCameraOn;
                getRenderFragment().switchCamera();
                break;
            }
            case "live_beauty": {
                if (beautyDialog == null) {
                    beautyDialog = new LiveBeautyDialog(getContext());
                    beautyDialog.setListener(getRenderFragment());
                    beautyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showOptionBoxes();
                        }
                    });
                }
                beautyDialog.show();
                hideOptionBoxes();
                break;
            }
            case "camera_effect": {
                ToastUtil.showToast(context, "暂时不支持此功能");
                break;
            }
            case "ktv": {
                ToastUtil.showToast(context, "暂时不支持此功能");
                break;
            }
            case "share": {
                share();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Only a follow of the host in CurLiveInfo.hostID updates MySelfInfo and, while the activity
     * is alive, the banner.
     */
    @Override
    public void onFollowSuccess(String userId, int followState) {
        if (userId.equals(CurLiveInfo.hostID)) {
            MySelfInfo.getInstance().setFollowState(followState);
            if (getActivity() != null && !getActivity().isDestroyed()) {
                updateFollowState();
            }
        }
    }

    /**
     * Sends an answer from the communicate view as plain room text. It is blocked when the
     * controller is missing or the user is muted, and it never goes through the paid barrage path.
     */
    @Override
    public void onSend(String message) {
        if (getRoomManager() == null) {
            return;
        }
        if (LiveRoomState.isMute) {
            ToastUtil.showToast(getContext(), "您已被禁言，不能发弹幕");
            return;
        }
        getRoomManager().sendTextMessage(message);
    }

    @Override
    public void onMessageClicked(ChatEntity entity) {
    }


}
