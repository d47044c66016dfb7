/*
 * Drives the overlay UI of a live room: host header, audience avatars, chat list, gift and
 * entrance animations, color barrages, mic-link requests and first-visit guide popups.
 * LiveNewActivity and its LiveHelper push room events in through the public show/handle methods.
 * These update static counters in CurLiveInfo and hand items to presenters that queue and animate
 * them. maiStatusByUser maps user ids to mic status strings, viewerMaiUsers and applyCount hold
 * requests until the mic manager dialog exists, and barrageScrollable pauses auto-scroll while the
 * chat list is touched. initViews sets viewReady, which several handlers check; onDestroyView
 * undoes the EventBus registration made in onCreateView.
 */
package cn.galvivo.modules.av.ui.fragment;

import android.animation.ValueAnimator;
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
import android.support.v7.widget.LinearLayoutManager;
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
import cn.galvivo.bean.eventbus.LiveChooseMusicEvent;
import cn.galvivo.bean.eventbus.RechargeSuccessEvent;
import cn.galvivo.bean.eventbus.ShareEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.WebUrls;
import cn.galvivo.modules.av.callback.LiveStatusListener;
import cn.galvivo.modules.av.manager.EffectManager;
import cn.galvivo.modules.av.media.GiftDownloader;
import cn.galvivo.modules.av.model.bean.BeatAnimalBag;
import cn.galvivo.modules.av.model.bean.ChatEntity;
import cn.galvivo.modules.av.model.bean.ColorBarrageIM;
import cn.galvivo.modules.av.model.bean.ColorBarragePayResponse;
import cn.galvivo.modules.av.model.bean.CommunicateMsg;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.EffectBeanItem;
import cn.galvivo.modules.av.model.bean.FlyBean;
import cn.galvivo.modules.av.model.bean.FreeGiftTipMsg;
import cn.galvivo.modules.av.model.bean.GiftInfos;
import cn.galvivo.modules.av.model.bean.GroupLiveInfo;
import cn.galvivo.modules.av.model.bean.IMFloatMsg;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.modules.av.model.bean.IMMusicMsg;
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
import cn.galvivo.modules.av.presenter.LiveHelper;
import cn.galvivo.modules.av.presenter.LiveProgressPresenter;
import cn.galvivo.modules.av.presenter.LiveTopListLoader;
import cn.galvivo.modules.av.presenter.MsgAnimPresenter;
import cn.galvivo.modules.av.presenter.UserEnterAnimPresenter;
import cn.galvivo.modules.av.ui.activity.LiveMusicActivity;
import cn.galvivo.modules.av.ui.activity.LiveNewActivity;
import cn.galvivo.modules.av.ui.chat.MemberAdapter;
import cn.galvivo.modules.av.ui.chat.SystemMsgAdapter;
import cn.galvivo.modules.av.ui.dialog.BeatAnimalBagDialog;
import cn.galvivo.modules.av.ui.dialog.GuidePopupFactory;
import cn.galvivo.modules.av.ui.dialog.LiveBeautyDialog;
import cn.galvivo.modules.av.ui.dialog.LiveGestureDialog;
import cn.galvivo.modules.av.ui.dialog.LiveHostTaskDialog;
import cn.galvivo.modules.av.ui.dialog.LiveOnMaiManagerDialog;
import cn.galvivo.modules.av.ui.dialog.LiveOptionDialog;
import cn.galvivo.modules.av.ui.dialog.LiveSendGiftDialog;
import cn.galvivo.modules.av.ui.dialog.LiveSendGiftGuidePopup;
import cn.galvivo.modules.av.ui.dialog.LiveUserInfoDialog2;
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
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.ormlite.model.RoomStats;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.NewShareActivity;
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
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.LruCacheUtil;
import cn.galvivo.util.MaxLengthInputFilter;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.PermissionDialogUtil;
import cn.galvivo.util.TextFormatUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.StatSender;
import cn.galvivo.util.Callbacks.ResultCallback;

import com.blankj.utilcode.util.PermissionUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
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
 * Implements the callback interfaces of its own dialogs, adapters and presenters so their events
 * land here. MemberAdapter and SystemMsgAdapter clicks open LiveUserInfoDialog2, LiveOptionDialog
 * picks run onOptionSelected, LiveGestureDialog effect choices are forwarded to the presenter's
 * EffectManager, and LiveStatusListener delivers room statistics to onStatusResult.
 */
public class LiveRealViewFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener, View.OnTouchListener
        , ViewTreeObserver.OnGlobalLayoutListener
        , LiveStatusListener, FlyWindowManager.FlyQueueListener, SystemMsgAdapter.SystemMsgListener
        , MemberAdapter.MemberListener, LiveGestureDialog.GestureListener, LiveOptionDialog.HostOptionListener
        , RedBagDialog.OnUserClickListener, LiveUserInfoDialog2.UserInfoListener
        , LiveUserTimeRankDialog.OnFollowListener, CommunicateMsgView.AnswerListener {

    /**
     * Widest a cached gift icon may be; loadGiftBitmap scales wider bitmaps down to this width
     * before putting them in the LRU cache.
     */
    private static final int AVATAR_SIZE_PX = AppUtil.dp2px(25.0F);
    /**
     * Distance topBox slides upward while the soft keyboard is open, so the header makes room for
     * the chat list and input box.
     */
    private static final int TOP_BOX_SLIDE_PX = AppUtil.dp2px(180.0F);

    private ImageView fullScreenGiftView;
    private RelativeLayout enterLiveEffectLayout;
    private LinearLayout enterLiveDescLayout;
    private ImageView enterLiveEffectImage;
    private ImageView wealthLevelImage;
    private TextView enterDescText;
    private TextView liveUserCountText;
    private TextView hourRankText;
    private View topBox;
    private LiveDiamondProgressView diamondProgressView;
    private DiamondBoxView diamondBoxView;
    private LiveHotProgressView hotProgressView;
    private LinearLayout giftAnimationLayout1;
    private LinearLayout giftAnimationLayout2;
    private LinearLayout musicGiftLayout;
    private LinearLayout seniorGiftTipLayout;
    private ImageView hostRocketImage;
    private ImageView viewerRocketImage;
    private PercentRelativeLayout rootLayout;
    private CommunicateMsgView communicateMsgView;
    /**
     * Badge number on liveUserCountText for mic requests the host has not yet looked at. It is
     * reset to 0 when the mic manager dialog is opened and is decremented no lower than 0.
     */
    private int applyCount;
    private LiveOptionDialog liveOptionDialog;
    private LinearLayout colorOptionLayout;
    private TextView colorText1;
    private TextView colorText2;
    private TextView colorText3;
    /**
     * User id (as produced by ChatOpener.integerToString) mapped to a mic status string:
     * "apply_up_video_mai"/"apply_up_audio_mai" for pending requests,
     * "on_video_maiing"/"on_audio_maiing" while on mic. The same map instance is handed to
     * LiveOnMaiManagerDialog through setUserStateMap, so the dialog sees later changes.
     */
    public Map<String, String> maiStatusByUser;
    private LinkMicQueuePresenter applyUpPresenter;
    private FrameAnimPresenter fullScreenGiftPresenter;
    private MsgAnimPresenter msgAnimPresenter;
    private DiamondBoxPresenter diamondBoxPresenter;
    private GiftShowPresenter giftShowPresenter;
    private FlyWindowManager flyWindowManager;
    private LiveProgressPresenter liveProgressPresenter;
    private BarrageScroller barrageScroller;
    private LiveAnimalPresenter liveAnimalPresenter;
    private LiveActivityView liveActivityView;
    private DefaultWebView webView;
    private PopupWindow currentPopup;
    private View decorView;
    private TextView liveUserNameText;
    private MyLinearLayoutManager barrageLayoutManager;
    private LiveHostTaskDialog hostTaskDialog;
    private Call<GiftInfos> giftInfosCall;
    private MessageDialog messageDialog;
    /**
     * Set by showEnterMessage and removeMember; the member timer checks it every 5 s, reloads the
     * top list once and clears it, so a burst of joins costs one reload.
     */
    private boolean memberChanged;
    /**
     * Created by startMemberCountTimer and cancelled in onDestroy via stopMemberCountTimer.
     */
    private Timer memberTimer;
    /**
     * barrage_id of the selected color barrage option, sent with payColorBarrage; it stays null
     * until selectColorBarrage runs with a non-empty option list.
     */
    private String colorBarrageId;
    /**
     * 1-based index of the highlighted color option (1 to 3 map to colorText1 to colorText3);
     * applyBarrageResponse reselects it after the option list is refreshed.
     */
    private int selectedColorIndex;
    private List<LiveResponse.ColorBarrage> colorBarrages;
    private LinearLayout colorSwitchLayout;
    private View colorSwitchView;
    private TextView colorSwitchText;
    private LinearLayout colorBarrageLayout1;
    private LinearLayout colorBarrageLayout2;
    private LinearLayout colorBarrageLayout3;
    private ImageView redPointImage;
    private ImageView slideDrawerImage;
    private ImageView animalImage;
    private ProgressBar animalProgressBar;
    // 整个view是否准备好了
    private boolean viewReady;
    /**
     * Toggled by the color switch; when true, sendBarrage also sends the paid color barrage
     * request.
     */
    private boolean colorBarrageOn;
    private LiveTopListLoader topListLoader;
    private LiveOnMaiManagerDialog maiManagerDialog;
    private LiveSendGiftDialog sendGiftDialog;
    /**
     * Mic applicants collected while maiManagerDialog is still null. The first time the dialog is
     * shown they are handed over through addApplyUsers, after which new applicants go straight
     * into the dialog.
     */
    private List<User> viewerMaiUsers;
    private MemberAdapter headListAdapter;
    /**
     * Handed to LiveSendGiftDialog when the dialog is first built. A choose-music event can patch
     * its diamond_count, and a recharge event clears it when no dialog exists yet.
     */
    private GiftInfos giftInfos;
    private LiveBeautyDialog beautyDialog;
    /**
     * Copies of the "anchorEnter" and "memberEnter" preferences read in showEnterAnimation; true
     * means that role's first-visit guide has not been shown. The popup dismiss listeners read
     * them to decide whether to continue to the center tip.
     */
    private boolean anchorEnterFlag;
    private boolean memberEnterFlag;
    private MyLinearLayoutManager headLayoutManager;
    private UserEnterAnimPresenter userIntoPresenter;
    /**
     * Set at the start of onDestroyView; public so other classes can tell that this overlay is
     * being torn down.
     */
    public boolean destroyed;
    /**
     * Remembers the keyboard state between onGlobalLayout calls, so each show or hide transition
     * is handled once instead of on every layout pass.
     */
    private boolean keyboardShown;
    /**
     * Created lazily on the first ACTION_UP on the chat list and used to post and cancel
     * scrollResumeTask.
     */
    private Handler scrollResumeHandler;
    private LiveGestureDialog gestureDialog;
    // 功能按钮弹框
    private boolean optionDialogShowing;
    private TextView memberCountText;
    private View followBgView;
    private View followBoxView;
    /**
     * Built once in updateFollowButton and restarted or cancelled as the follow button is shown or
     * hidden.
     */
    private ValueAnimator followAnimator;
    private BaseRecyclerView<User, MemberAdapter.MemberViewHolder> headList;
    private TextView diamondText;
    private BaseRecyclerView<ChatEntity, SystemMsgAdapter.SystemMsgViewHolder> barrageList;
    private HeartLayout heartLayout;
    private View liveOptionView;
    private View optionBox;
    private View sendMsgBox;
    private View sendMsgTopView;
    private View liveUserView;
    private View coverView;
    private EditText editText;
    private ImageView liveWheatView;
    private ImageView sendGiftView;
    private ImageView barrageView;
    private VipPendantHeaderView liveHeadImage;
    private String tag = getClass().getSimpleName();
    /**
     * Stores the time carried by the last gift or music message that updated the counters; it is
     * only written in this class.
     */
    private long lastAnimTime = 0L;
    /**
     * Posts the delayed enter animation and guide popup steps; onDestroyView removes all of its
     * pending callbacks.
     */
    private Handler mainHandler = new Handler();

    /**
     * Like effect image names grouped by wealth level. pickPraiseEffect draws an index below a
     * level-dependent bound, so level 7 uses indexes 0-4, level 8 uses 0-6, and level 12 uses
     * 0-14. A higher level can draw every effect a lower one can, plus its own.
     */
    private String[] praiseEffectNames = new String[]{
            "live_praise_7_0",  // 0-4 7级
            "live_praise_7_1",
            "live_praise_7_2",
            "live_praise_7_3",
            "live_praise_7_4",
            "live_praise_8_0",  // 5-6 8级
            "live_praise_8_1",
            "live_praise_9_0",  // 7-8 9级
            "live_praise_9_1",
            "live_praise_10_0", // 9-10 10级
            "live_praise_10_1",
            "live_praise_11_0",
            "live_praise_11_1",
            "live_praise_12_0",
            "live_praise_12_1"  // 13-14 12级
    };

    /**
     * Time of the last like sent to the room; 0 means none has been sent yet (see allowLikeSend).
     */
    private long lastSendTime = 0L;
    /**
     * Keyboard height measured the first time the keyboard appears and then kept; sendMsgBox's
     * bottom margin is only set on that first measurement.
     */
    private int keyboardHeight = 0;
    /**
     * 是否允许滚动
     */
    private boolean barrageScrollable = true;
    // 滚动恢复任务
    private Runnable scrollResumeTask = new Runnable() {
        @Override
        public void run() {
            DebugLog.debugTagged(tag, "延迟5s后可以滚动了");
            // Only re-enables scrolling; the next addChatEntity call with a message does the
            // catch-up refresh and scroll.
            barrageScrollable = true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_real_view, container, false);

        initViews(view);

        topListLoader = new LiveTopListLoader(this);

        EventBus.getDefault().register(this);

        return view;
    }

    /**
     * The refresh callback and flags are ignored; the only data loaded is the room's gift list,
     * which is used to preload icons and animations.
     */
    @Override
    protected void loadData(ResultCallback ptrRefreshCallback, boolean readCacheAtFirst, boolean showLoading) {
        loadGiftInfos();
    }

    /**
     * Looks up and wires all overlay views, builds the presenters that animate gifts, entrances
     * and boxes, and applies the initial room state from CurLiveInfo. The order matters: views
     * must exist before updateFollowButton, setHourRank and the presenters use them, and viewReady
     * becomes true only after the presenters exist. decorView is the activity's content frame;
     * onGlobalLayout measures its visible frame to detect the keyboard.
     */
    private void initViews(View inflate) {
        decorView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);

        liveHeadImage = (VipPendantHeaderView) inflate.findViewById(R.id.host_icon);
        liveHeadImage.setOnClickListener(this);
        rootLayout = (PercentRelativeLayout) inflate.findViewById(R.id.prl_root_view);
        rootLayout.setOnClickListener(this);
        liveHeadImage.setImages(CurLiveInfo.hostAvatar, CurLiveInfo.hostPendant);

        memberCountText = (TextView) inflate.findViewById(R.id.live_num);
        liveUserNameText = (TextView) inflate.findViewById(R.id.live_user_name);
        liveUserNameText.setText(CurLiveInfo.hostName);
        followBgView = inflate.findViewById(R.id.follow_bg);
        followBoxView = inflate.findViewById(R.id.follow_box);

        enterLiveEffectLayout = (RelativeLayout) inflate.findViewById(R.id.rl_enter_live_effect);
        enterLiveDescLayout = (LinearLayout) inflate.findViewById(R.id.ll_enter_live_desc);
        enterLiveEffectImage = (ImageView) inflate.findViewById(R.id.iv_enter_live_effect);
        wealthLevelImage = (ImageView) inflate.findViewById(R.id.iv_wealth_level);
        enterDescText = (TextView) inflate.findViewById(R.id.tv_desc);

        hourRankText = (TextView) inflate.findViewById(R.id.tv_time_level);
        hourRankText.setOnClickListener(this);
        setHourRank(CurLiveInfo.hourRank);

        followBoxView.setOnClickListener(this);
        // followBoxView and followBgView are already found above, which updateFollowButton needs.
        updateFollowButton();

        headList = (BaseRecyclerView<User, MemberAdapter.MemberViewHolder>) inflate.findViewById(R.id.head_list);
        headLayoutManager = new MyLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        headList.setLayoutManager(headLayoutManager);
        coverView = inflate.findViewById(R.id.v_cover);

        headListAdapter = new MemberAdapter(getContext(), this);
        headList.setUnifyListener(headListAdapter);

        diamondText = (TextView) inflate.findViewById(R.id.like_count);
        diamondText.setOnClickListener(this);
        musicGiftLayout = (LinearLayout) inflate.findViewById(R.id.ll_music_gift);

        topBox = inflate.findViewById(R.id.rl_top_box);

        seniorGiftTipLayout = (LinearLayout) inflate.findViewById(R.id.ll_senior_gift_tip);

        barrageList = (BaseRecyclerView<ChatEntity, SystemMsgAdapter.SystemMsgViewHolder>) inflate.findViewById(R.id.live_barrage_list);
        barrageList.setOnTouchListener(this);
        // stackFromEnd keeps the first few chat rows at the bottom of the list; addChatEntity
        // turns it off once there are more than two rows and relies on scrolling instead.
        barrageLayoutManager = new ScrollSpeedLinearLayoutManger(getContext(), LinearLayoutManager.VERTICAL, false);
        barrageLayoutManager.setStackFromEnd(true);
        // New chat rows appear without an add animation, so a fast stream of messages does not
        // stack up animations.
        barrageList.getItemAnimator().setAddDuration(0L);
        barrageList.setLayoutManager(barrageLayoutManager);
        barrageList.setUnifyListener(new SystemMsgAdapter(getContext(), this));

        giftAnimationLayout1 = (LinearLayout) inflate.findViewById(R.id.ll_gift_animation1);
        giftAnimationLayout2 = (LinearLayout) inflate.findViewById(R.id.ll_gift_animation2);

        diamondProgressView = (LiveDiamondProgressView) inflate.findViewById(R.id.ldpv_view);
        // The box view is built in code rather than found in the layout; DiamondBoxPresenter
        // drives it together with diamondProgressView.
        diamondBoxView = new DiamondBoxView(getContext());

        optionBox = inflate.findViewById(R.id.live_option_box);
        View optionBox1 = inflate.findViewById(R.id.live_option_host_box);
        View optionBox2 = inflate.findViewById(R.id.live_option_viewer_box);

        barrageView = (ImageView) inflate.findViewById(R.id.live_barage);
        communicateMsgView = (CommunicateMsgView) inflate.findViewById(R.id.cmv_view);
        communicateMsgView.setSendCommunicateMsg(this);
        barrageView.setOnClickListener(this);

        sendMsgTopView = inflate.findViewById(R.id.send_msg_top_view);
        sendMsgTopView.setOnClickListener(this);
        sendMsgBox = inflate.findViewById(R.id.send_msg_box);
        editText = (EditText) inflate.findViewById(R.id.edit_text);
        fullScreenGiftView = (ImageView) inflate.findViewById(R.id.iv_full_screen_gift);

        editText.setOnKeyListener(this);
        // Limits typed chat text to 60, as measured by MaxLengthInputFilter.
        editText.setFilters(new InputFilter[]{new MaxLengthInputFilter(getContext(), 60)});
        TextView send = (TextView) inflate.findViewById(R.id.send_msg);
        send.setOnClickListener(this);
        inflate.findViewById(R.id.live_more).setOnClickListener(this);

        liveWheatView = (ImageView) inflate.findViewById(R.id.live_wheat);
        liveWheatView.setOnClickListener(this);
        liveUserView = inflate.findViewById(R.id.live_user);
        liveUserView.setOnClickListener(this);
        liveOptionView = inflate.findViewById(R.id.live_option);
        liveOptionView.setOnClickListener(this);
        liveUserCountText = (TextView) inflate.findViewById(R.id.live_user_count);

        sendGiftView = (ImageView) inflate.findViewById(R.id.iv_send_gift);
        sendGiftView.setOnClickListener(this);

        hostRocketImage = (ImageView) inflate.findViewById(R.id.iv_host_rocket);
        // Both task rocket images start invisible; onClick handles taps on either one by opening
        // LiveHostTaskDialog.
        hostRocketImage.setVisibility(View.INVISIBLE);
        viewerRocketImage = (ImageView) inflate.findViewById(R.id.iv_viewer_rocket);
        viewerRocketImage.setVisibility(View.INVISIBLE);

        inflate.findViewById(R.id.live_music_viewer).setOnClickListener(this);

        animalImage = (ImageView) inflate.findViewById(R.id.iv_animal);
        animalProgressBar = (ProgressBar) inflate.findViewById(R.id.pb_animal);
        liveAnimalPresenter = new LiveAnimalPresenter(animalImage, animalProgressBar);
        liveAnimalPresenter.bind(CurLiveInfo.liveAnimal);

        colorOptionLayout = (LinearLayout) inflate.findViewById(R.id.ll_color_option);
        colorText1 = (TextView) inflate.findViewById(R.id.tv_color1);
        colorText1.setOnClickListener(this);
        colorText2 = (TextView) inflate.findViewById(R.id.tv_color2);
        colorText2.setOnClickListener(this);
        colorText3 = (TextView) inflate.findViewById(R.id.tv_color3);
        colorText3.setOnClickListener(this);
        colorSwitchLayout = (LinearLayout) inflate.findViewById(R.id.ll_color_switch);
        colorSwitchView = inflate.findViewById(R.id.view_switch);
        colorSwitchText = (TextView) inflate.findViewById(R.id.tv_color_switch);
        colorSwitchLayout.setOnClickListener(this);
        colorBarrageLayout1 = (LinearLayout) inflate.findViewById(R.id.ll_color_barrage1);
        colorBarrageLayout2 = (LinearLayout) inflate.findViewById(R.id.ll_color_barrage1);
        colorBarrageLayout3 = (LinearLayout) inflate.findViewById(R.id.ll_color_barrage1);
        redPointImage = (ImageView) inflate.findViewById(R.id.iv_red_point);
        slideDrawerImage = (ImageView) inflate.findViewById(R.id.iv_slide_drwaer);
        slideDrawerImage.setOnClickListener(this);
        barrageScroller = new BarrageScroller(colorBarrageLayout1, colorBarrageLayout2, colorBarrageLayout3, getContext());

        liveActivityView = (LiveActivityView) inflate.findViewById(R.id.live_activity_view);
        // Activity banner taps: a route wins over web_url. A route jump first sets
        // LiveNewActivity.stopCount to 1, as other in-app navigation in this class does. A web
        // page is loaded into the overlay webView only if it is not already visible, so a second
        // tap does not reload it. webView is assigned a few lines later, before any tap can
        // arrive.
        liveActivityView.setCallBack(new LiveActivityView.ActivityClickListener() {
            @Override
            public void onClick(LiveActivityView.LiveActivityInfo activityInfo) {
                if (getLiveActivity() != null) {
                    if (activityInfo.route != null) {
                        LiveNewActivity.stopCount = 1;
                        UnifyJumpHandler.INS.jump(getContext(), activityInfo.route, false);
                    } else if (EmptyCheckUtil.hasText(activityInfo.web_url)) {
                        if (webView.getVisibility() != View.VISIBLE) {
                            webView.setVisibility(View.VISIBLE);
                            webView.loadUrl(activityInfo.web_url);
                        }
                    }
                }
            }
        });
        webView = (DefaultWebView) inflate.findViewById(R.id.web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Native calls from the overlay page: "page" equal to "finish" hides the webView and loads
        // the blank room URL so the old page stops. A missing "page" becomes "none" and, like
        // every other value, is passed to UnifyJumpHandler. Returning true marks the call as
        // handled.
        webView.setCallback(new DefaultWebView.EmptyWebCallback() {
            @Override
            public boolean openNativePage(JSONObject json) {
                if (json.optString("page", "none").equals("finish")) {
                    webView.setVisibility(View.GONE);
                    webView.loadUrl(WebUrls.liveRoomBlankUrl);
                } else {
                    UnifyJumpHandler.INS.jump(getContext(), json, false);
                }
                return true;
            }
        });

        maiStatusByUser = new HashMap<>();
        viewerMaiUsers = new ArrayList<>();
        // Host and viewers get different option bars. applyUpPresenter, which rolls the names of
        // mic applicants, exists only for the host; paths that can run for viewers check it for
        // null.
        if (CurLiveInfo.is_host) {
            optionBox1.setVisibility(View.VISIBLE);
            optionBox2.setVisibility(View.GONE);
            TextView applyUpInfoText = (TextView) inflate.findViewById(R.id.apply_up_info);
            applyUpInfoText.setOnClickListener(this);
            applyUpPresenter = new LinkMicQueuePresenter(applyUpInfoText);
        } else {
            optionBox1.setVisibility(View.GONE);
            optionBox2.setVisibility(View.VISIBLE);
        }

        heartLayout = (HeartLayout) inflate.findViewById(R.id.heart_layout);
        // Starting point of floating like hearts, 70 dp by 50 dp.
        heartLayout.setInitX(AppUtil.dp2px(70.0F));
        heartLayout.setInitY(AppUtil.dp2px(50.0F));

        // The enter guide waits 1.5 s so the views are laid out and getLocationOnScreen gives real
        // positions. The Runnable is posted on mainHandler, so onDestroyView cancels it if the
        // view goes away first.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showEnterAnimation();
            }
        }, 1500L);

        View userIntoBox = inflate.findViewById(R.id.user_into_box);
        ImageView userIntoBg1 = (ImageView) inflate.findViewById(R.id.user_into_bg1);
        ImageView userIntoBg2 = (ImageView) inflate.findViewById(R.id.user_into_bg2);
        TextView userIntoText = (TextView) inflate.findViewById(R.id.tv_user_into);
        userIntoPresenter = new UserEnterAnimPresenter(userIntoBox, userIntoBg1, userIntoBg2, userIntoText);

        fullScreenGiftPresenter = new FrameAnimPresenter(fullScreenGiftView);
        msgAnimPresenter = new MsgAnimPresenter(enterLiveEffectLayout, enterLiveDescLayout, enterLiveEffectImage, wealthLevelImage, enterDescText);
        giftShowPresenter = new GiftShowPresenter(giftAnimationLayout1, giftAnimationLayout2, seniorGiftTipLayout, false, getContext());

        // Boxes already running in the room are consumed from CurLiveInfo and the static list is
        // set to null, so refreshRoom does not add them a second time.
        if (EmptyCheckUtil.hasCollectionItems(CurLiveInfo.boxes)) {
            diamondBoxPresenter = new DiamondBoxPresenter(diamondProgressView, diamondBoxView, CurLiveInfo.boxes, false);
            diamondBoxPresenter.setListener(this);
            CurLiveInfo.boxes = null;
        } else {
            diamondBoxPresenter = new DiamondBoxPresenter(diamondProgressView, diamondBoxView, false);
            diamondBoxPresenter.setListener(this);
        }

        // The heat progress bar exists only for viewers; liveProgressPresenter stays null for the
        // host, which is why every later use checks it.
        if (!CurLiveInfo.is_host) {
            hotProgressView = new LiveHotProgressView(getContext());
            liveProgressPresenter = new LiveProgressPresenter(diamondProgressView, hotProgressView, false);
            liveProgressPresenter.updateProgress(CurLiveInfo.heat, CurLiveInfo.heat_level);
        }
        flyWindowManager = new FlyWindowManager(musicGiftLayout, getContext(), this, false);
        viewReady = true;

        // Fills the three color option labels, applies the "off" switch style (colorBarrageOn
        // starts false), then preselects option 1 if the list is non-empty and its first entry is
        // available.
        showBarrageList(CurLiveInfo.barrage_list, CurLiveInfo.barrage_placeholder);
        updateColorBarrageStyle();
        selectColorBarrage(1);
    }

    /**
     * After a song is chosen, the new diamond balance goes to the open gift dialog with its
     * timestamp. If no dialog exists, it patches the cached giftInfos instead, when a count is
     * present. A null event or response is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void upDataDiamondCount(LiveChooseMusicEvent liveChooseMusicEvent) {
        if (liveChooseMusicEvent == null || liveChooseMusicEvent.liveChooseMusicResponse == null) {
            return;
        }
        if (sendGiftDialog != null) {
            sendGiftDialog.updateDiamondCount(liveChooseMusicEvent.liveChooseMusicResponse.ts
                    , liveChooseMusicEvent.liveChooseMusicResponse.diamond_count);
        } else if (giftInfos != null) {
            if (EmptyCheckUtil.hasText(liveChooseMusicEvent.liveChooseMusicResponse.diamond_count)) {
                giftInfos.diamond_count = liveChooseMusicEvent.liveChooseMusicResponse.diamond_count;
            }
        }
    }

    /**
     * Shows the host's hourly rank in the header label; handleGiftMessage and applyBarrageResponse
     * call it when newer ranks arrive.
     */
    public void setHourRank(int hourRank) {
        hourRankText.setText("小时榜：" + hourRank + "名");
    }

    /**
     * Casts the host activity; returns null once the fragment is detached, which is why callers
     * check the result.
     */
    private LiveNewActivity getLiveActivity() {
        return ((LiveNewActivity) getActivity());
    }

    /**
     * Copies the share screen's pause count into LiveNewActivity's static stopCount, but only
     * while this fragment is still attached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateNotPauseCount(ShareEvent shareEvent) {
        LiveNewActivity liveNewActivity = getLiveActivity();
        if (liveNewActivity != null) {
            LiveNewActivity.stopCount = shareEvent.onPauseCount;
        }
    }

    /**
     * A host task's action button is replayed as a tap on the matching control, so the same code
     * path runs as for a manual tap. The task dialog is closed first. Gift and follow are replayed
     * only when their view is visible; the follow button is hidden for the host or once followed.
     * Unknown action types do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void liveTaskAction(LiveTaskActionEvent liveTaskActionEvent) {
        LiveNewActivity liveNewActivity = getLiveActivity();
        if (liveNewActivity != null) {
            if (hostTaskDialog != null) {
                AppUtil.safeDismiss(hostTaskDialog);
            }
            if ("mic".equals(liveTaskActionEvent.actionType)) {
                liveWheatView.performClick();
            } else if ("gift".equals(liveTaskActionEvent.actionType)) {
                if (sendGiftView.getVisibility() == View.VISIBLE) {
                    sendGiftView.performClick();
                }
            } else if ("follow".equals(liveTaskActionEvent.actionType)) {
                if (followBoxView.getVisibility() == View.VISIBLE) {
                    followBoxView.performClick();
                }
            } else if ("share".equals(liveTaskActionEvent.actionType)) {
                shareLive();
            }
        }
    }

    /**
     * 充值成功更新当前钻石数量
     *
     * @param rechargeSuccessEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void upDataDiamondCount(RechargeSuccessEvent rechargeSuccessEvent) {
        // When no gift dialog exists, the cached gift info is dropped so a dialog created later is
        // not built with a balance from before the recharge.
        if (sendGiftDialog != null) {
            sendGiftDialog.refreshDiamondCount();
        } else {
            giftInfos = null;
        }
    }

    /**
     * Called from outside after room info changes; it only refetches and preloads the gift list.
     */
    public void refreshLiveInfo() {
        loadGiftInfos();
    }

    /**
     * 直播间内的提示，只显示一次
     */
    private void showEnterAnimation() {
        // Both keys default to true, so a fresh install shows the full guide. Each role clears
        // only its own key: a user who has hosted once still gets the viewer guide on the first
        // visit as a viewer, through the member-only branch. The red dot on the chat button stays
        // until sendBarrage clears "firstsendmsg".
        anchorEnterFlag = MyPreference.INSTANCE.getAttributeBoolean("anchorEnter", true);
        memberEnterFlag = MyPreference.INSTANCE.getAttributeBoolean("memberEnter", true);
        if (MyPreference.INSTANCE.getAttributeBoolean("firstsendmsg", true)) {
            redPointImage.setVisibility(View.VISIBLE);
        }
        // First visit ever: after a 15 s cover, the avatar popup starts a chain whose next steps
        // are run by the popups' dismiss listeners (see showAvatarTipPopup).
        if (anchorEnterFlag && memberEnterFlag) {
            coverView.setVisibility(View.VISIBLE);
            if (CurLiveInfo.is_host) {
                MyPreference.INSTANCE.setAttributeBoolean("anchorEnter", false);
            } else {
                MyPreference.INSTANCE.setAttributeBoolean("memberEnter", false);
                showLikeTipLeft();
            }
            showAvatarTipPopup();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    coverView.setVisibility(View.GONE);
                }
            }, 15000L);

        } else if (anchorEnterFlag) {
            if (CurLiveInfo.is_host) {
                MyPreference.INSTANCE.setAttributeBoolean("anchorEnter", false);
                coverView.setVisibility(View.VISIBLE);
                showHostTipPopup();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        coverView.setVisibility(View.GONE);
                    }
                }, 10000L);
            }
        } else if (memberEnterFlag) {
            if (!CurLiveInfo.is_host) {
                MyPreference.INSTANCE.setAttributeBoolean("memberEnter", false);
                coverView.setVisibility(View.VISIBLE);
                showMemberTipPopup();
                showLikeTipPopup();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        coverView.setVisibility(View.GONE);
                    }
                }, 5000L);
            }
        }
    }

    /**
     * A gift's hour_rank updates the header when it parses to a non-zero number; a non-numeric
     * value throws NumberFormatException out of this method. Gifts need a message id and a sender
     * id. For types 1 and 2 with an animation zip, type 1 is also queued as a tip. If the
     * animation is already downloaded, the gift plays full screen and returns early, so it is not
     * also shown in the side gift strip. Other gifts fall through to addGift.
     */
    public void handleGiftMessage(IMGiftMsg msg) {
        if (msg != null && EmptyCheckUtil.hasText(msg.hour_rank)) {
            int hourRank = Integer.parseInt(msg.hour_rank);
            if (hourRank != 0) {
                setHourRank(hourRank);
            }
        }
        if (msg != null && !TextUtils.isEmpty(msg.id) && msg.userInfo != null && !TextUtils.isEmpty(msg.userInfo.id)) {
            if ((msg.type == 1 || msg.type == 2) && EmptyCheckUtil.hasText(msg.zip_url)) {
                if (msg.type == 1) {
                    giftShowPresenter.addTipGift(msg);
                }
                // 礼物动画已下载时全屏播放
                if (GiftDownloader.fileExists(GiftDownloader.getGiftDirectory(msg.zip_url))) {
                    fullScreenGiftPresenter.enqueue(msg);
                    return;
                }
            }
            giftShowPresenter.addGift(msg);
        }
    }

    /**
     * 加载礼物信息
     */
    private void loadGiftInfos() {
        // The Call is kept so onDestroyView can cancel it. A failure is silently ignored. An error
        // response yields a null body, which bindGiftInfos skips.
        giftInfosCall = RetrofitManager.getInstance().getApi().getLiveGiftList(String.valueOf(CurLiveInfo.room_id));
        giftInfosCall.enqueue(new Callback<GiftInfos>() {
            @Override
            public void onResponse(Call<GiftInfos> call, Response<GiftInfos> response) {
                bindGiftInfos(response.body());
            }

            @Override
            public void onFailure(Call<GiftInfos> call, Throwable t) {
            }
        });
    }

    /**
     * Only warms caches and does not store the gift list. Icons not yet in the memory cache are
     * fetched through loadGiftBitmap, and every item with a zip_url has its animation downloaded.
     * GiftDownloader decides what happens for a zip that is already present.
     */
    private void bindGiftInfos(GiftInfos res) {
        if (res == null) {
            return;
        }
        // 预加载礼物图标和礼物动画
        if (EmptyCheckUtil.hasCollectionItems(res.gift_list)) {
            for (GiftInfos.GiftItem item : res.gift_list) {
                if (item != null && EmptyCheckUtil.hasText(item.icon) && LruCacheUtil.INSTANCE.getBitmapFromMemCache(item.icon) == null) {
                    loadGiftBitmap(item.icon);
                }
                if (EmptyCheckUtil.hasText(item.zip_url)) {
                    GiftDownloader.downloadGift(item.zip_url, GiftDownloader.getGiftDirectory(item.zip_url));
                }
            }
        }
    }

    /**
     * Decodes a gift icon with Glide through the application context, so the request is not tied
     * to this fragment's lifecycle, and stores it in the shared LRU cache under its URL. Bitmaps
     * wider than AVATAR_SIZE_PX are scaled by the same factor on both axes. At 2x density the
     * limit is 50 px, so a 100x80 icon gets scale 0.5 and is cached as 50x40. Requests are skipped
     * before initViews finishes or after detach.
     */
    private void loadGiftBitmap(final String picUrl) {
        if (!viewReady || isDetached()) {
            return;
        }

        Glide.with(MyApplication.getContext())
                .load(picUrl)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        if (bitmap == null) {
                            return;
                        }
                        if (bitmap.isRecycled()) {
                            return;
                        }
                        if (bitmap.getWidth() > AVATAR_SIZE_PX) {
                            float scale = (float) AVATAR_SIZE_PX / bitmap.getWidth();

                            Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);

                            Bitmap createBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            LruCacheUtil.INSTANCE.addBitmapToMemCache(picUrl, createBitmap);
                        } else {
                            LruCacheUtil.INSTANCE.addBitmapToMemCache(picUrl, bitmap);
                        }
                    }
                });
    }

    /**
     * The keyboard detector is attached only while the fragment is resumed; onPause removes it so
     * background layout passes are ignored.
     */
    @Override
    public void onResume() {
        super.onResume();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * onDestroyView runs before this and already released flyWindowManager, so release must
     * tolerate a second call. topListLoader is nulled after release, so the null checks in
     * refreshMemberCount and onPositionReached skip it afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the member timer first so its background thread stops calling refreshMemberCount
        // during teardown.
        stopMemberCountTimer();
        topListLoader.release();
        maiManagerDialog = null;
        topListLoader = null;
        flyWindowManager.release();
        if (diamondBoxPresenter != null) {
            diamondBoxPresenter.stopTimer();
        }
        if (barrageScroller != null) {
            barrageScroller.clear();
            barrageScroller = null;
        }
        if (liveAnimalPresenter != null) {
            liveAnimalPresenter.release();
        }
        liveActivityView.stopAutoPlay();
    }

    /**
     * Reloads the first page of the audience list. On a join it also starts the 5 s member timer,
     * bumps the shared member count and, once views exist, redraws the count and the diamond
     * label. The timer calls this with false, so those calls only reload the list.
     */
    public void refreshMemberCount(boolean fromJoin) {
        if (topListLoader != null) {
            topListLoader.loadTop(0);
        }
        if (fromJoin) {
            startMemberCountTimer();
            CurLiveInfo.memberCount++;
            if (viewReady) {
                memberCountText.setText(TextFormatUtil.formatCount(CurLiveInfo.memberCount) + "人");
                updateDiamondText();
            }
        }
    }

    /**
     * The member list reports how far it has scrolled; the loader fetches the page for that type
     * if it still exists.
     */
    @Override
    public void onPositionReached(int type) {
        if (topListLoader != null) {
            topListLoader.loadTop(type);
        }
    }

    /**
     * Tapping an avatar in the member list opens that user's info card; nothing happens once the
     * fragment is detached.
     */
    @Override
    public void onUserClicked(User user) {
        if (getActivity() != null) {
            LiveUserInfoDialog2 liveUserInfoDialog = new LiveUserInfoDialog2(getContext());
            liveUserInfoDialog.setUserId(ChatOpener.integerToString(user.getIdInServer()));
            liveUserInfoDialog.setListener(this);
            liveUserInfoDialog.show();
        }
    }

    /**
     * Wraps a server system message in a chat row; messages with an empty item list are dropped.
     */
    public void showSystemMessage(SystemMsgBean msg) {
        if (msg != null && EmptyCheckUtil.hasCollectionItems(msg.list)) {
            ChatEntity entity = new ChatEntity();
            entity.systemMsgBean = msg;
            if (barrageList.getItemAdapter() != null) {
                addChatEntity(entity);
            }
        }
    }

    /**
     * Builds a normal chat row (type 0); a null sender name becomes "" and empty content is
     * dropped. A song request is attached only on the host's device, so only the host can tap such
     * rows to open the sing invite (onMessageClicked). tags and iconUrl are stored on the row for
     * SystemMsgAdapter to render.
     */
    public void showUserMessage(List<String> tags, String senderId, String content, String senderName
            , IMMusicMsg imMusicMsg, String userNamecolor, String iconUrl) {

        if (EmptyCheckUtil.hasText(content)) {
            ChatEntity entity = new ChatEntity();
            entity.tags = tags;
            entity.setType(0);
            entity.setSenderName(senderName == null ? "" : senderName);
            entity.setContent(content);
            entity.identity = senderId;
            entity.userNameColor = userNamecolor;
            entity.imageName = iconUrl;
            if (imMusicMsg != null && CurLiveInfo.is_host) {
                entity.imMusicMsg = imMusicMsg;
            }
            if (barrageList != null && barrageList.getItemAdapter() != null) {
                addChatEntity(entity);
            }
        }
    }

    /**
     * Floating banners are queued in FlyWindowManager, which plays them one after another.
     */
    public void showFloatMessage(IMFloatMsg msg) {
        flyWindowManager.enqueue(msg);
    }

    /**
     * The message is dropped when AppInfoUtil.compareVersion(app version, msg.app_ver) is
     * positive; if either version is null, no check is made. For this room it adds a treasure box
     * and plays the full-screen animation if downloaded, and shows the tip strip only for
     * non-floating gifts. Floating gifts also go to the fly window whatever room they came from.
     */
    public void handleSuperGift(IMSuperGiftMsg msg) {
        if (msg == null) {
            return;
        }
        // 礼物要求的版本高于当前版本时不处理
        String appVersion = AppInfoUtil.getVersionName();
        String superReplaceAppVersion = msg.app_ver;
        if (appVersion != null && superReplaceAppVersion != null && AppInfoUtil.compareVersion(appVersion, superReplaceAppVersion) > 0) {
            return;
        }

        if (msg.room_id.equals(String.valueOf(CurLiveInfo.room_id))) {
            // 对应大礼物的房间。同房间就要显示在屏幕上
            if (diamondBoxPresenter != null) {
                diamondBoxPresenter.addBox(msg);
            }
            if (fullScreenGiftPresenter != null && GiftDownloader.fileExists(GiftDownloader.getGiftDirectory(msg.zip_url))) {
                fullScreenGiftPresenter.enqueue(msg);
            }
            if (giftShowPresenter != null && !msg.floating) {
                giftShowPresenter.addTipGift(msg);
            }
        }
        if (msg.floating) {
            insertSuperGift(msg);
        }
    }

    /**
     * Like handleSuperGift, but for this room it also runs the normal gift path (the super gift
     * message is an IMGiftMsg) and adds a "sent" chat row. It then passes the gift to the fly
     * window whether or not the room matches.
     */
    public void showSuperGift(IMSuperGiftMsg msg) {
        if (msg == null) {
            return;
        }
        String appVersion = AppInfoUtil.getVersionName();
        String giftVersion = msg.app_ver;
        if (appVersion != null && giftVersion != null && AppInfoUtil.compareVersion(appVersion, giftVersion) > 0) {
            return;
        }

        if (msg.room_id.equals(String.valueOf(CurLiveInfo.room_id))) {
            // 对应大礼物的房间。同房间就要显示在屏幕上
            if (diamondBoxPresenter != null) {
                diamondBoxPresenter.addBox(msg);
            }

            handleGiftMessage((IMGiftMsg) msg);
            ChatEntity entity = new ChatEntity();
            entity.tags = msg.userInfo.tags;
            entity.setType(0);
            entity.setSenderName(msg.userInfo.name != null ? msg.userInfo.name : "");
            entity.identity = msg.userInfo.id;
            entity.userNameColor = msg.userInfo.userNameColor;
            entity.setContent("送了" + msg.name + " ");

            // On a cache miss the icon is fetched in the background and the row shows the default
            // gift picture; later rows for the same icon use the cached bitmap.
            if (!TextUtils.isEmpty(msg.icon)) {
                // 显示礼物图片
                if (LruCacheUtil.INSTANCE.getBitmapFromMemCache(msg.icon) == null) {
                    //加载图片
                    loadGiftBitmap(msg.icon);
                    // 显示默认小礼物
                    entity.drawable = MyApplication.getContext().getResources().getDrawable(R.drawable.live_gift_pic);
                } else {
                    entity.drawable = new BitmapDrawable(LruCacheUtil.INSTANCE.getBitmapFromMemCache(msg.icon));
                }
            }
            addChatEntity(entity);
        }
        insertSuperGift(msg);
    }

    /**
     * Turns a song request into a chat row by putting the song name into the want_listen_music
     * template's "{music}" placeholder. It refreshes the room counters from the message, then
     * forwards the message to handleMusicGift so paid requests also fly across the screen.
     */
    public void showMusicMessage(String senderId, String senderName, IMMusicMsg message) {
        if (message != null && EmptyCheckUtil.hasText(message.name)) {
            String template = MyApplication.getResString(R.string.want_listen_music);
            String content = template.replace("{music}", message.name);
            updateCounters(message.total_cm, message.room_cm, message.total_diamonds_receive, message.room_diamonds, message.time);
            String userNameColor = null;
            if (message.userInfo != null) {
                userNameColor = message.userInfo.userNameColor;
            }
            showUserMessage(message.userInfo.tags, senderId, content, senderName, message, userNameColor, null);
        }
        handleMusicGift(message);
    }

    /**
     * Super gifts go in through insertSuperGift rather than enqueue; how they are ordered against
     * queued banners is up to FlyWindowManager.
     */
    public void insertSuperGift(IMSuperGiftMsg superGift) {
        flyWindowManager.insertSuperGift(superGift);
    }

    /**
     * Server notices share the fly window queue with gifts; tapping one routes through
     * onFlyItemClicked.
     */
    public void showLiveNotify(LiveNotify liveNotify) {
        flyWindowManager.enqueue(liveNotify);
    }

    /**
     * 处理点歌、礼物消息
     *
     * @param musicMsg
     */
    private void handleMusicGift(IMMusicMsg musicMsg) {
        // Only type 1 song requests are shown as flying banners; other types appear just as the
        // chat row.
        if (musicMsg.type == 1) {
            flyWindowManager.enqueue(musicMsg);
        }
    }

    /**
     * Blank values keep the previous CurLiveInfo figures, so a message carrying only some counters
     * does not wipe the others. The diamond label is redrawn from the result.
     */
    private void updateCounters(String totalCm, String roomCm, String totalDiamondsRecevie, String roomDiamonds, long time) {
        if (EmptyCheckUtil.hasText(totalCm)) {
            CurLiveInfo.totalCm = totalCm;
        }
        if (EmptyCheckUtil.hasText(roomCm)) {
            CurLiveInfo.roomCm = roomCm;
        }
        if (EmptyCheckUtil.hasText(totalDiamondsRecevie)) {
            CurLiveInfo.total_diamonds_receive = totalDiamondsRecevie;
        }
        if (EmptyCheckUtil.hasText(roomDiamonds)) {
            CurLiveInfo.room_diamonds = roomDiamonds;
        }
        updateDiamondText();

        lastAnimTime = time;
    }

    /**
     * Gift notices are dropped until views exist. Order: counters, then the chat row, then the
     * gift animation path. If the gift opened a treasure box in this room, a new IMSuperGiftMsg
     * carrying only the box id, timestamp and a four-field copy of the sender is handed to the box
     * presenter so the box shows the giver's avatar.
     */
    public void handleGiftNotice(IMGiftMsg msg) {
        if (!viewReady) {
            return;
        }

        if (msg != null) {
            updateCounters(msg.total_cm, msg.room_cm, msg.total_diamonds_receive, msg.room_diamonds, msg.time);
            ChatEntity entity = new ChatEntity();
            entity.tags = msg.userInfo.tags;
            entity.setType(0);
            entity.setSenderName(msg.userInfo.name != null ? msg.userInfo.name : "");
            entity.identity = msg.userInfo.id;
            entity.userNameColor = msg.userInfo.userNameColor;
            entity.setContent("送了" + msg.name + " ");

            if (!TextUtils.isEmpty(msg.icon)) {
                // 显示礼物图片
                if (LruCacheUtil.INSTANCE.getBitmapFromMemCache(msg.icon) == null) {
                    //加载图片
                    loadGiftBitmap(msg.icon);
                    // 显示默认小礼物
                    entity.drawable = MyApplication.getContext().getResources().getDrawable(R.drawable.live_gift_pic);
                } else {
                    entity.drawable = new BitmapDrawable(LruCacheUtil.INSTANCE.getBitmapFromMemCache(msg.icon));
                }
            }

            addChatEntity(entity);
            handleGiftMessage(msg);

            // 大礼物，显示宝箱
            if (diamondBoxPresenter != null && EmptyCheckUtil.hasText(msg.room_id) && msg.room_id.equals(String.valueOf(CurLiveInfo.room_id)) && EmptyCheckUtil.hasText(msg.box_id)) {
                IMSuperGiftMsg giftMsg = new IMSuperGiftMsg();
                giftMsg.box_id = msg.box_id;
                giftMsg.box_ts = msg.box_ts;
                // 显示用户头像
                if (msg.userInfo != null) {
                    giftMsg.userInfo = new IMGiftMsg.UserInfo();
                    giftMsg.userInfo.name = msg.userInfo.name;
                    giftMsg.userInfo.icon = msg.userInfo.icon;
                    giftMsg.userInfo.id = msg.userInfo.id;
                    giftMsg.userInfo.vip = msg.userInfo.vip;
                }
                diamondBoxPresenter.addBox(giftMsg);
            }
        }
    }

    /**
     * A join always raises the shared member count and sets memberChanged for the timer, even
     * before views exist; the label and animations only run once viewReady is set. With no
     * server-built message, a single white text item is made from content. A downloaded effect
     * plays the richer MsgAnimPresenter entrance; otherwise the plain entrance banner is used.
     */
    public void showEnterMessage(String userId, String userName, String content, SystemMsgBean systemMsg, String effectPath, String effectBgUrl, String comeInfont) {
        memberChanged = true;
        CurLiveInfo.memberCount++;
        if (viewReady) {
            memberCountText.setText(TextFormatUtil.formatCount(CurLiveInfo.memberCount) + "人");

            if (systemMsg == null) {
                systemMsg = new SystemMsgBean();
                systemMsg.list = new ArrayList<>();
                SystemMsgBean.SystemMsgItem item = new SystemMsgBean.SystemMsgItem();
                item.content = content;
                item.color = "#ffffff";
                item.kind = "text";
                systemMsg.list.add(item);
            }
            systemMsg.comeInfont = comeInfont;

            if (EmptyCheckUtil.hasText(effectPath) && GiftDownloader.fileExists(GiftDownloader.getGiftDirectory(effectPath))) {
                //增加动画效果
                MsgAnimPresenter.PendingMsg pendingMsg = new MsgAnimPresenter.PendingMsg();
                pendingMsg.msg = systemMsg;
                pendingMsg.path = effectPath;
                pendingMsg.bgUrl = effectBgUrl;
                msgAnimPresenter.enqueue(pendingMsg);
            } else {
                userIntoPresenter.enqueue(systemMsg);
            }
        }
    }

    /**
     * A leave lowers the member count no lower than 0 and forgets the user's mic status. For the
     * host it also removes the user from the pending applicants: from the dialog's apply list if
     * the dialog exists, otherwise from the buffered viewerMaiUsers. The first match is removed,
     * the badge updated, and the method returns.
     */
    public void removeMember(String userId, String userAvatar) {
        if (!viewReady) {
            return;
        }
        memberChanged = true;
        if (CurLiveInfo.memberCount > 0) {
            CurLiveInfo.memberCount--;
            memberCountText.setText(TextFormatUtil.formatCount(CurLiveInfo.memberCount) + "人");
        }
        maiStatusByUser.remove(userId);
        if (CurLiveInfo.is_host) {
            // 主播去扫描连麦管理dialog,没有打开的时候 去扫描viewerMaiUsers
            if (maiManagerDialog != null) {
                for (int i = 0; i < maiManagerDialog.getApplyListView().getData().size(); i++) {
                    User user = maiManagerDialog.getApplyListView().getData().get(i);
                    if (userId.equals(ChatOpener.integerToString(user.getIdInServer()))) {
                        maiManagerDialog.getApplyListView().getData().remove(user);
                        maiManagerDialog.refreshApplyList();
                        if (applyCount > 0) {
                            applyCount--;
                        }
                        updateApplyCount();
                        return;
                    }
                }
            } else {
                for (int i = 0; i < viewerMaiUsers.size(); i++) {
                    User user = viewerMaiUsers.get(i);
                    if (userId.equals(ChatOpener.integerToString(user.getIdInServer()))) {
                        viewerMaiUsers.remove(user);
                        if (applyCount > 0) {
                            applyCount--;
                        }
                        updateApplyCount();
                        return;
                    }
                }
            }
        }
    }

    /**
     * A like adds a floating heart with the sender's effect image, counts the like and adds a chat
     * row carrying the same image name.
     */
    public void showLikeMessage(List<String> tags, String userId, String senderName, String content, String userNameColor, String imageName) {
        heartLayout.addHeart(imageName);
        CurLiveInfo.likeCount++;
        showUserMessage(tags, userId, content, senderName, null, userNameColor, imageName);
    }

    /**
     * Visibility depends on CurLiveInfo.totalCm having text, while the number shown is
     * total_diamonds_receive put into the "{count}" placeholder.
     */
    private void updateDiamondText() {
        if (EmptyCheckUtil.hasText(CurLiveInfo.totalCm)) {
            diamondText.setVisibility(View.VISIBLE);
            diamondText.setText("钻石 {count}".replace("{count}", CurLiveInfo.total_diamonds_receive));
        } else {
            diamondText.setVisibility(View.GONE);
        }
    }

    /**
     * Only key "refuse" is acted on: the refusing user's name is toasted and their mic status
     * removed, so a later request from them counts as new in updateMaiUser.
     */
    public void handleRefuse(String key, boolean b, String userId, String name) {
        if (key.equals("refuse")) {    // 如果拒绝了
            ToastUtil.showToast(getContext(), name + MyApplication.getResString(R.string.refuse_live));
            maiStatusByUser.remove(userId);

            if (maiManagerDialog != null) {
                maiManagerDialog.refreshOnlineList();
            }
        }
    }

    /**
     * System rows use type 1 and the system-message sender name; nothing is added before the list
     * has an adapter.
     */
    public void showSystemText(String content) {
        if (EmptyCheckUtil.hasText(content)) {
            ChatEntity entity = new ChatEntity();
            entity.setType(1);
            entity.setSenderName(MyApplication.getResString(R.string.live_system_message));
            entity.setContent(content);
            if (barrageList.getItemAdapter() != null) {
                addChatEntity(entity);
            }
        }
    }

    /**
     * Shown the same way as showSystemText, as a type 1 system row.
     */
    public void showErrorText(String content) {
        if (EmptyCheckUtil.hasText(content)) {
            ChatEntity entity = new ChatEntity();
            entity.setType(1);
            entity.setSenderName(MyApplication.getResString(R.string.live_system_message));
            entity.setContent(content);
            if (barrageList.getItemAdapter() != null) {
                addChatEntity(entity);
            }
        }
    }

    /**
     * Forwards the room's activity banners to LiveActivityView, if it exists.
     */
    public void showActivityBean(LiveActivityView.LiveActivityBean data) {
        if (liveActivityView != null) {
            liveActivityView.showActivities(data);
        }
    }

    /**
     * 申请连麦的用户映射
     *
     * @param isOnStage 是否是上台， true/false ：申请视频/语音
     * @param sender
     */
    public void updateMaiUser(boolean isOnStage, User sender) {
        // Only the host tracks requests. exists is read before the put, so a repeat request from a
        // known user just switches the stored kind without counting again. Example: user 42 asks
        // for video, the badge goes to 1; then asks for audio, the map holds "apply_up_audio_mai"
        // and the badge stays 1. With the dialog open and showing, the user is added to its list
        // and the badge is not raised.
        if (CurLiveInfo.is_host) {
            // 当前用户是否已经申请过连麦了
            boolean exists = maiStatusByUser.containsKey(ChatOpener.integerToString(sender.getIdInServer()));
            // 保存下连麦的类型
            maiStatusByUser.put(ChatOpener.integerToString(sender.getIdInServer()), isOnStage ? "apply_up_video_mai" : "apply_up_audio_mai");
            if (!exists) {   // 不存在的话申请会加1
                if (maiManagerDialog != null) {
                    maiManagerDialog.getApplyListView().getItemAdapter().addItem(sender);
                    maiManagerDialog.updateApplyEmptyView();
                    // 当前弹出框没有展示，通知红点
                    if (!maiManagerDialog.isShowing()) {
                        applyCount++;
                    }
                    maiManagerDialog.refreshOnlineList();
                } else {
                    viewerMaiUsers.add(sender);
                    applyCount++;
                }
                // 更新UI侧边栏红点
                updateApplyCount();
                applyUpPresenter.enqueue(sender.getName());
            }
        }
    }

    /**
     * 更新申请人数角标
     */
    private void updateApplyCount() {
        // With no pending requests the badge hides and the scrolling applicant names are cleared.
        if (applyCount > 0) {
            liveUserCountText.setVisibility(View.VISIBLE);
            liveUserCountText.setText(applyCount + "");
        } else {
            liveUserCountText.setVisibility(View.GONE);
            applyUpPresenter.clear();
        }
    }

    /**
     * 处理连麦变化
     * @param type
     * @param identifierArray
     */
    public void handleMaiChange(int type, String[] identifierArray) {
        // Maps mic event codes to status changes: 3 video up, 4 video down, 5 audio up, 100 audio
        // down; other codes are ignored. The null check covers calls made before initViews created
        // the map.
        if (maiStatusByUser == null) return;
        if (type != 100) {
            switch (type) {
                case 3:
                    applyMaiState("on_video_maiing", true, identifierArray);
                    break;
                case 4:
                    applyMaiState("down_video", false, identifierArray);
                    break;
                case 5:
                    applyMaiState("on_audio_maiing", true, identifierArray);
                    break;
                default:
                    break;
            }
        } else {
            applyMaiState("down_audio", false, identifierArray);
        }
    }

    /**
     * Applies an up or down mic change to each id in the array. Up: an audio-up for a user already
     * on video is ignored, and the host's own id is skipped. Otherwise the status is stored and,
     * on the host side, the user is made sure to be in the apply list (dialog list or buffer) and
     * the list refreshed. On a viewer's device, only the viewer's own id changes the mic button
     * and CurLiveInfo chat flags.
     */
    public void applyMaiState(String maiType, boolean isUp, String[] identifierArray) {
        if (isUp) {
            for (int i = 0; i < identifierArray.length; i++) {
                String id = identifierArray[i];
                if (maiType.equals("on_audio_maiing") &&
                        maiStatusByUser.containsKey(id) &&
                        maiStatusByUser.get(id).equals("on_video_maiing")) {
                    DebugLog.debug("view map中包含视频，语音上麦不处理");
                } else if (!id.equals(CurLiveInfo.hostID)) {
                    maiStatusByUser.put(id, maiType);
                    if (CurLiveInfo.is_host) {
                        if (maiManagerDialog != null) {
                            boolean flag = false;
                            for (int j = 0; j < maiManagerDialog.getApplyListView().getData().size(); j++) {
                                User user = maiManagerDialog.getApplyListView().getData().get(j);
                                if (id.equals(ChatOpener.integerToString(user.getIdInServer()))) {
                                    flag = true;
                                    break;
                                }
                            }
                            // User not yet listed: use the cached User from LiveHelper.users if
                            // present. Otherwise fetch the profile from the Tencent IM SDK; the
                            // user is added when the callback arrives, so the list can lag for a
                            // moment.
                            if (!flag) {
                                final LiveNewActivity activity = (LiveNewActivity) getActivity();
                                if (activity != null) {
                                    final LiveHelper helper = activity.getLivePresenter();
                                    if (helper != null) {
                                        if (helper.users != null && helper.users.get(id) != null) {
                                            maiManagerDialog.getApplyListView().getItemAdapter().addItem(helper.users.get(id));
                                            maiManagerDialog.updateApplyEmptyView();
                                        } else {
                                            final List<String> ids = new ArrayList<>();
                                            ids.add(id);
                                            // Profile lookup for one id: success builds a User
                                            // from nickname, avatar, gender and birthday and
                                            // caches it in helper.users; failure adds a
                                            // placeholder with empty name and avatar so the entry
                                            // still shows.
                                            TIMFriendshipManager.getInstance().getUsersProfile(ids, new TIMValueCallBack() {
                                                @Override
                                                public void onSuccess(Object o) {
                                                    applyProfiles((List<TIMUserProfile>) o);
                                                }

                                                @Override
                                                public void onError(int i, String s) {
                                                    final LiveNewActivity activity = (LiveNewActivity) getActivity();
                                                    if (activity != null) {
                                                        final LiveHelper helper = activity.getLivePresenter();
                                                        if (helper != null) {
                                                            User user = helper.buildUser(ids.get(0), "", "", 0, 0);
                                                            maiManagerDialog.getApplyListView().getItemAdapter().addItem(user);
                                                            maiManagerDialog.updateApplyEmptyView();
                                                        }
                                                    }
                                                }

                                                public void applyProfiles(List<TIMUserProfile> userProfile) {
                                                    TIMUserProfile user = userProfile.get(0);
                                                    final LiveNewActivity activity = (LiveNewActivity) getActivity();
                                                    if (activity != null) {
                                                        final LiveHelper helper = activity.getLivePresenter();
                                                        if (helper != null) {
                                                            User maiUser = helper.buildUser(ids.get(0), user.getNickName(), user.getFaceUrl(), (int) user.getGender().getValue(), (int) user.getBirthday());
                                                            helper.users.put(ids.get(0), maiUser);
                                                            maiManagerDialog.getApplyListView().getItemAdapter().addItem(maiUser);
                                                            maiManagerDialog.updateApplyEmptyView();
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            } else {
                                // 刷新列表
                                maiManagerDialog.refreshApplyList();
                            }
                            // Page index 1 of the manager dialog is refreshed here as well, since
                            // a mic change alters who is on mic.
                            if (maiManagerDialog.getCurrentPageIndex() == 1) {
                                maiManagerDialog.refreshOnlineList();
                            }
                        } else {
                            // Same lookup as above for when the dialog does not exist yet; the
                            // user is put in viewerMaiUsers, which the dialog receives when first
                            // opened.
                            boolean flag = false;
                            for (int j = 0; j < viewerMaiUsers.size(); j++) {
                                User user = viewerMaiUsers.get(j);
                                if (id.equals(ChatOpener.integerToString(user.getIdInServer()))) {
                                    flag = true;
                                    break;
                                }
                            }
                            if (!flag) {
                                final LiveNewActivity activity = (LiveNewActivity) getActivity();
                                if (activity != null) {
                                    final LiveHelper helper = activity.getLivePresenter();
                                    if (helper != null) {
                                        if (helper.users != null && helper.users.get(id) != null) {
                                            viewerMaiUsers.add(helper.users.get(id));
                                        } else {
                                            final List<String> ids = new ArrayList<>();
                                            ids.add(id);
                                            TIMFriendshipManager.getInstance().getUsersProfile(ids, new TIMValueCallBack() {
                                                @Override
                                                public void onSuccess(Object o) {
                                                    applyProfiles((List<TIMUserProfile>) o);
                                                }

                                                @Override
                                                public void onError(int i, String s) {
                                                    final LiveNewActivity activity = (LiveNewActivity) getActivity();
                                                    if (activity != null) {
                                                        final LiveHelper helper = activity.getLivePresenter();
                                                        if (helper != null) {
                                                            User user = helper.buildUser(ids.get(0), "", "", 0, 0);
                                                            viewerMaiUsers.add(user);
                                                        }
                                                    }
                                                }

                                                public void applyProfiles(List<TIMUserProfile> userProfile) {
                                                    TIMUserProfile user = userProfile.get(0);
                                                    final LiveNewActivity activity = (LiveNewActivity) getActivity();
                                                    if (activity != null) {
                                                        final LiveHelper helper = activity.getLivePresenter();
                                                        if (helper != null) {
                                                            User maiUser = helper.buildUser(ids.get(0), user.getNickName(), user.getFaceUrl(), (int) user.getGender().getValue(), (int) user.getBirthday());
                                                            helper.users.put(ids.get(0), maiUser);
                                                            viewerMaiUsers.add(maiUser);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    } else { //如果自己在连麦
                        if (MySelfInfo.getInstance().getId().equals(id)) {//可能语音切换成视频
                            liveWheatView.setSelected(true);
                            if (maiType.equals("on_audio_maiing")) {
                                CurLiveInfo.onAudioChat = true;
                                CurLiveInfo.onVideoChat = false;
                            } else if (maiType.equals("on_video_maiing")) {
                                CurLiveInfo.onAudioChat = false;
                                CurLiveInfo.onVideoChat = true;
                            }
                        }
                    }
                }
            }
        } else {
            // Down: a status is removed only when the stored kind matches. For example
            // "down_audio" for a user stored as "on_video_maiing" changes nothing. On a viewer's
            // device, finding the viewer's own id resets the mic button and both chat flags and
            // returns, so ids after it in the array are not processed.
            for (int i = 0; i < identifierArray.length; i++) {
                String id = identifierArray[i];
                //如果存在该用户 且 与连麦类型相同
                if (maiStatusByUser.containsKey(id) &&
                        (maiType.equals("down_audio") && maiStatusByUser.get(id).equals("on_audio_maiing") ||
                                maiType.equals("down_video") && maiStatusByUser.get(id).equals("on_video_maiing"))) {

                    maiStatusByUser.remove(id);

                    if (CurLiveInfo.is_host) {
                        if (maiManagerDialog != null) {
                            for (int j = 0; j < maiManagerDialog.getApplyListView().getData().size(); j++) {
                                User user = maiManagerDialog.getApplyListView().getData().get(j);
                                if (ChatOpener.integerToString(user.getIdInServer()).equals(id)) {
                                    maiManagerDialog.getApplyListView().getData().remove(user);
                                    maiManagerDialog.refreshApplyList();
                                    break;
                                }
                            }
                            maiManagerDialog.refreshOnlineList();
                        } else {
                            for (int j = 0; j < viewerMaiUsers.size(); j++) {
                                User user = viewerMaiUsers.get(j);
                                if (id.equals(ChatOpener.integerToString(user.getIdInServer()))) {
                                    viewerMaiUsers.remove(user);
                                    break;
                                }
                            }
                        }
                    } else {
                        if (MySelfInfo.getInstance().getId().equals(id)) { //如果自己在连麦,下麦
                            liveWheatView.setSelected(false);
                            CurLiveInfo.onAudioChat = false;
                            CurLiveInfo.onVideoChat = false;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Room stats are copied into CurLiveInfo and shown even when success is false. Only a
     * successful result touches the avatar list: a first page replaces it and a load-more appends.
     * If the user had scrolled past position 17, the list scrolls back to the start after a
     * replace so the new first page is in view.
     */
    @Override
    public void onStatusResult(boolean success, boolean loadMore, RoomStats stats) {
        CurLiveInfo.memberCount = stats.memberCount;
        CurLiveInfo.watchCount = stats.watchedCount;
        CurLiveInfo.likeCount = stats.likeCount;
        CurLiveInfo.totalCm = stats.totalcm;
        CurLiveInfo.roomCm = stats.roomcm;
        CurLiveInfo.total_diamonds_receive = stats.total_diamonds_receive;
        CurLiveInfo.room_diamonds = stats.room_diamonds;
        memberCountText.setText(TextFormatUtil.formatCount(CurLiveInfo.memberCount) + "人");
        updateDiamondText();

        if (success) {
            if (!loadMore) {
                int position = 0;
                if (headLayoutManager != null) {
                    position = headLayoutManager.findLastVisibleItemPosition();
                }
                headListAdapter.clearShown();
                headList.getItemAdapter().setItems(stats.users);
                if (position > 17 && headList.getData().size() > 0) {
                    headList.smoothScrollToPosition(0);
                }
            } else {
                headList.getItemAdapter().addItems(stats.users);
            }
        }
    }

    /**
     * Fires every 5 s after a 5 s delay on the Timer's own background thread. When a join or leave
     * has happened since the last tick, the tick reloads the member list once and clears the flag.
     */
    private void startMemberCountTimer() {
        memberTimer = new Timer();
        memberTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (memberChanged) {
                    refreshMemberCount(false);
                    memberChanged = false;
                }
            }
        }, 5000L, 5000L);
    }

    /**
     * Cancels the timer thread and drops the reference; safe to call when no timer was started.
     */
    private void stopMemberCountTimer() {
        if (memberTimer != null) {
            memberTimer.cancel();
            memberTimer = null;
        }
    }

    /**
     * The follow button shows only for viewers whose follow state is 0. Its background stripe
     * slides from -140 dp to 180 dp every 1.5 s, repeating until cancelled. The animator is built
     * once and restarted when the button reappears.
     */
    public void updateFollowButton() {
        if (!CurLiveInfo.is_host && MySelfInfo.getInstance().getFollowState() == 0) {
            followBoxView.setVisibility(View.VISIBLE);
            if (followAnimator == null) {
                followAnimator = ValueAnimator.ofInt(-AppUtil.dp2px(140.0F), AppUtil.dp2px(180.0F));
                followAnimator.setRepeatCount(ValueAnimator.INFINITE);
                followAnimator.setDuration(1500L);
                followAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int translationX = (int) animation.getAnimatedValue();
                        followBgView.setTranslationX(translationX);
                    }
                });
            }
            followAnimator.start();
        } else {
            followBoxView.setVisibility(View.GONE);
            if (followAnimator != null) {
                followAnimator.cancel();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.apply_up_info:
            case R.id.live_user: {
                // The mic manager dialog is built on first open and kept. It shares
                // maiStatusByUser by reference and receives the buffered applicants only on that
                // first show; later requests are added to it directly. Opening it counts every
                // pending request as seen, so the badge resets to 0.
                boolean show = false;
                if (maiManagerDialog == null) {
                    show = true;
                    maiManagerDialog = new LiveOnMaiManagerDialog(getContext());
                    maiManagerDialog.setLiveActivity((LiveNewActivity) getActivity());
                    maiManagerDialog.setUserStateMap(maiStatusByUser);
                }
                maiManagerDialog.show();
                if (show) {
                    maiManagerDialog.addApplyUsers(viewerMaiUsers);
                }
                applyCount = 0;
                updateApplyCount();
                break;
            }
            case R.id.follow_box:
                if (ServerApi.isLoggedIn()) {
                    // Sends the current follow state to FollowTask. The new state is saved even if
                    // the activity has gone, but the presenter call and the button update run only
                    // while the activity is alive. Errors are ignored.
                    new FollowTask().follow("live", CurLiveInfo.hostID, MySelfInfo.getInstance().getFollowState(), CurLiveInfo.room_id, new FollowTask.FollowCallback() {
                        @Override
                        public void onResult(Integer state) {
                            MySelfInfo.getInstance().setFollowState(state);
                            if (getActivity() == null || getActivity().isDestroyed()) {
                                return;
                            }
                            final LiveNewActivity activity = (LiveNewActivity) getActivity();
                            if (activity.getLivePresenter() != null) {
                                activity.getLivePresenter().getNoRoomId();
                            }
                            updateFollowButton();
                        }

                        @Override
                        public void onError() {
                        }
                    });
                } else {
                    if (getLiveActivity() != null) {
                        getLiveActivity().gotoLogin();
                    }
                }
                break;
            case R.id.host_icon: {
                LiveUserInfoDialog2 liveIndexDialog = new LiveUserInfoDialog2(getContext());
                liveIndexDialog.setUserId(CurLiveInfo.hostID);
                liveIndexDialog.setListener(this);
                liveIndexDialog.show();
                break;
            }
            case R.id.iv_host_rocket:
            case R.id.iv_viewer_rocket:
                // A new task dialog is built on each tap after closing any previous one, so two
                // never stack.
                AppUtil.safeDismiss(hostTaskDialog);
                hostTaskDialog = new LiveHostTaskDialog(getContext());
                hostTaskDialog.setLiveId(CurLiveInfo.room_id);
                hostTaskDialog.setHost(CurLiveInfo.is_host);
                hostTaskDialog.setQnLive(false);
                hostTaskDialog.show();
                break;
            case R.id.iv_send_gift:
                showSendGift();
                StatSender.reportEventId(10032);
                break;
            case R.id.iv_slide_drwaer:
            case R.id.live_music_viewer:
                getLiveActivity().openDrawer();
                break;
            // The diamond label opens the contribution web page from CurLiveInfo.cm_url; stopCount
            // is set to 1 before leaving the room screen.
            case R.id.like_count:
                LiveNewActivity.stopCount = 1;
                H5Activity.start(getActivity(), CurLiveInfo.cm_url, true);
                break;
            case R.id.live_barage:
                AppUtil.showKeyBoard(editText);
                StatSender.reportEventId(10033);
                break;
            case R.id.live_more:
                shareLive();
                break;
            case R.id.live_option:
                if (liveOptionDialog == null) {
                    liveOptionDialog = new LiveOptionDialog(getContext());
                    liveOptionDialog.setListener(this);
                    liveOptionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (!optionDialogShowing) {
                                showChatViews();
                            }
                        }
                    });
                }
                // Reset before showing. onOptionSelected sets it, so the dismiss listener leaves
                // the chat views to whatever the option opened. Closing without picking an option
                // restores them here.
                optionDialogShowing = false;
                liveOptionDialog.show();
                hideChatViews();
                break;
            case R.id.live_wheat:
                // Not on mic: ask for camera and microphone, then require login and no mute. Then
                // the user picks audio or video, and each choice sends its own group command code
                // addressed to the host.
                if (!CurLiveInfo.onAudioChat && !CurLiveInfo.onVideoChat) {
                    //申请上麦
                    PermissionUtils.permission("android.permission-group.CAMERA", "android.permission-group.MICROPHONE")
                            .callback(new PermissionUtils.SimpleCallback() {
                                @Override
                                public void onGranted() {
                                    if (!ServerApi.isLoggedIn()) {
                                        if (getLiveActivity() != null) {
                                            getLiveActivity().gotoLogin();
                                        }
                                        return;
                                    }
                                    if (CurLiveInfo.is_mute) {
                                        ToastUtil.showToast(getContext(), "您已被禁言，不能请求上麦");
                                        return;
                                    }
                                    // 弹出dialog,选择语音还是视频
                                    MessageDialog messageDialog = new MessageDialog(getContext());
                                    messageDialog.setContentText(MyApplication.getResString(R.string.select_request_onmai_style));
                                    messageDialog.setLeftText(MyApplication.getResString(R.string.audio_on_mai));
                                    messageDialog.setRightText(MyApplication.getResString(R.string.video_on_mai));
                                    messageDialog.show();
                                    messageDialog.setListener(new MessageDialog.ButtonCallback() {
                                        // The two buttons send different command codes to the host
                                        // (2060 or 2068); the reply later arrives as a mic change
                                        // handled by applyMaiState.
                                        @Override
                                        public void onPositive() {
                                            ((LiveNewActivity) getActivity()).getLivePresenter().sendGroupCmd(2060, CurLiveInfo.hostID);
                                        }

                                        @Override
                                        public void onNegative() {
                                            ((LiveNewActivity) getActivity()).getLivePresenter().sendGroupCmd(2068, CurLiveInfo.hostID);
                                        }
                                    });
                                }

                                @Override
                                public void onDenied() {
                                    PermissionDialogUtil.showPermissionTip(getActivity(), "请在设置中打开相机和录音权限");
                                }
                            }).request();
                    break;
                }
                // When already on mic, the user confirms first. The leave command matching the
                // current chat kind is sent, the audio case also calls addMemberView, and then
                // downFromMic runs.
                MessageDialog leaveDialog = new MessageDialog(getContext());
                leaveDialog.setContentText(MyApplication.getResString(R.string.live_apply_leave_mai_tips));
                leaveDialog.setCancelable(false);
                leaveDialog.show();
                leaveDialog.setListener(new MessageDialog.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        // 主动下麦
                        if (CurLiveInfo.onVideoChat) {
                            ((LiveNewActivity) getActivity()).getLivePresenter().sendGroupCmd(2063, MySelfInfo.getInstance().getId());
                        } else {
                            ((LiveNewActivity) getActivity()).getLivePresenter().sendGroupCmd(2071, MySelfInfo.getInstance().getId());
                            ((LiveNewActivity) getActivity()).addMemberView(MySelfInfo.getInstance().getId());
                        }
                        ((LiveNewActivity) getActivity()).getLivePresenter().downFromMic(false);
                    }

                    @Override
                    public void onNegative() {
                    }
                });
                break;
            case R.id.ll_color_switch:
                colorBarrageOn = !colorBarrageOn;
                updateColorBarrageStyle();
                break;
            // A tap on empty space is a like. Logged-out users, the host and role 4 get nothing.
            // The effect image is picked per tap from the wealth level. At most one like per 10 s
            // goes to the room as command 3 with tag 3 for role 3 and 2 otherwise, and is echoed
            // locally as a chat row. Taps inside the window only add a local heart.
            case R.id.prl_root_view:
                if (!ServerApi.isLoggedIn()) {
                    return;
                }
                if (CurLiveInfo.is_host || CurLiveInfo.role == 4) {
                    return;
                }
                String praiseEffectName = pickPraiseEffect(CurLiveInfo.wealthLevel);
                // 点赞消息 10s 最多发送一次，其余只在本地显示
                if (allowLikeSend()) {
                    try {
                        JSONObject custom = new JSONObject();
                        custom.put("tag", CurLiveInfo.role == 3 ? 3 : 2);
                        custom.put("tags", getLivePresenter().getUserTagsArray());
                        custom.put("text", MyApplication.getResString(R.string.like_light));
                        custom.put("user_name_color", CurLiveInfo.userNameColor);
                        custom.put("image_name", praiseEffectName);
                        LiveHelper.putHideInfo(custom);
                        ((LiveNewActivity) getActivity()).getLivePresenter().sendGroupCmd(3, custom.toString());
                        showLikeMessage(CurLiveInfo.userTags, MySelfInfo.getInstance().getId(), MySelfInfo.getInstance().getNickName(), MyApplication.getResString(R.string.like_light), CurLiveInfo.userNameColor, praiseEffectName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                heartLayout.addHeart(praiseEffectName);
                break;
            case R.id.send_msg:
                sendBarrage();
                StatSender.reportEventId(10034);
                break;
            case R.id.send_msg_top_view:
                AppUtil.closeKeyBoard(editText);
                break;
            case R.id.tv_color1:
                selectColorBarrage(1);
                break;
            case R.id.tv_color2:
                selectColorBarrage(2);
                break;
            case R.id.tv_color3:
                selectColorBarrage(3);
                break;
            case R.id.tv_time_level://小时榜
                showGiftRank();
                break;
            default:
                break;
        }
    }

    /**
     * Restyles the barrage switch: on shows the color options with a red rounded pill, red text
     * and the "on" hint; off hides them and uses grey.
     */
    private void updateColorBarrageStyle() {
        if (colorBarrageOn) {
            colorOptionLayout.setVisibility(View.VISIBLE);
            colorSwitchView.setVisibility(View.VISIBLE);

            GradientDrawable dist = new GradientDrawable();
            dist.setCornerRadius(AppUtil.dp2px(16.0F));
            dist.setColor(Color.parseColor("#f55a45"));
            colorSwitchLayout.setBackground(dist);

            dist = new GradientDrawable();
            dist.setCornerRadius(AppUtil.dp2px(16.0F));
            dist.setColor(Color.parseColor("#ffffff"));
            colorSwitchText.setBackground(dist);
            colorSwitchText.setTextColor(Color.parseColor("#F55A45"));
            editText.setHint("弹幕已开启");
        } else {
            colorOptionLayout.setVisibility(View.GONE);
            colorSwitchView.setVisibility(View.GONE);

            GradientDrawable dist = new GradientDrawable();
            dist.setCornerRadius(AppUtil.dp2px(16.0F));
            dist.setColor(Color.parseColor("#e3e3e3"));
            colorSwitchLayout.setBackground(dist);

            dist = new GradientDrawable();
            dist.setCornerRadius(AppUtil.dp2px(16.0F));
            dist.setColor(Color.parseColor("#ffffff"));
            colorSwitchText.setBackground(dist);
            colorSwitchText.setTextColor(Color.parseColor("#8e9197"));
            editText.setHint("写下想说的话");
        }
    }

    /**
     * Selects a 1-based color option if the option list is non-empty. An unavailable option within
     * range is refused and the current choice kept. An index past the list size skips both the
     * availability check and the id update. For example, with two options select(3) highlights
     * colorText3 and sets selectedColorIndex to 3 while colorBarrageId keeps its previous value.
     */
    private void selectColorBarrage(int selectIndex) {
        if (EmptyCheckUtil.hasCollectionItems(colorBarrages)) {
            if (selectIndex <= colorBarrages.size() && !colorBarrages.get(selectIndex - 1).available) {
                return;
            }
            colorText1.setSelected(false);
            colorText2.setSelected(false);
            colorText3.setSelected(false);
            if (selectIndex <= colorBarrages.size())
                colorBarrageId = colorBarrages.get(selectIndex - 1).barrage_id;
            if (selectIndex == 1) {
                colorText1.setSelected(true);
            } else if (selectIndex == 2) {
                colorText2.setSelected(true);
            } else if (selectIndex == 3) {
                colorText3.setSelected(true);
            }
            selectedColorIndex = selectIndex;
        }
    }

    /**
     * Stores the options and puts the first three titles on the three labels; later entries get no
     * label. An unavailable third option gets a grey outlined look with a lock icon; an available
     * one gets the normal selector styling back. A non-empty hint is applied to the switch text.
     */
    private void showBarrageList(List<LiveResponse.ColorBarrage> colorBarrageList, String colorBarrageHint) {
        if (EmptyCheckUtil.hasCollectionItems(colorBarrageList)) {
            colorBarrages = colorBarrageList;
            for (int w = 0; w < colorBarrageList.size(); w++) {
                LiveResponse.ColorBarrage colorBarrage = colorBarrageList.get(w);
                if (w == 0) {
                    colorText1.setText(colorBarrage.title);
                    if (!colorBarrage.available) {
                        colorText1.setSelected(false);
                    }
                } else if (w == 1) {
                    colorText2.setText(colorBarrage.title);
                    if (!colorBarrage.available) {
                        colorText2.setSelected(false);
                    }
                } else if (w == 2) {
                    colorText3.setText(colorBarrage.title);
                    if (!colorBarrage.available) {
                        GradientDrawable dist = new GradientDrawable();
                        dist.setCornerRadius(AppUtil.dp2px(14.0F));
                        dist.setColor(Color.parseColor("#ffffff"));
                        dist.setStroke(AppUtil.dp2px(1.0F), Color.parseColor("#e3e3e3"));
                        colorText3.setBackground(dist);
                        colorText3.setTextColor(Color.parseColor("#8E9197"));
                        Drawable lock = getResources().getDrawable(R.drawable.barrage_lock_gray);
                        lock.setBounds(AppUtil.dp2px(18.0F), 0, AppUtil.dp2px(18.0F) + lock.getMinimumWidth(), lock.getMinimumHeight());
                        colorText3.setCompoundDrawables(lock, null, null, null);

                        colorText3.setSelected(false);
                    } else {
                        colorText3.setBackgroundResource(R.drawable.select_baragear_bg);
                        colorText3.setTextColor(getResources().getColorStateList(R.drawable.select_baragger_color));
                        colorText3.setCompoundDrawables(null, null, null, null);
                    }
                }
            }
        }
        if (EmptyCheckUtil.hasText(colorBarrageHint)) {
            colorSwitchText.setHint(colorBarrageHint);
        }
    }

    /**
     * 根据财富等级选择点赞效果
     * @param wealthEarnedLevel 财富等级，按 7~12 处理
     * @return 点赞的图片名
     */
    private String pickPraiseEffect(int wealthEarnedLevel) {
        // Clamps the level into 7..12, then uses the current time in milliseconds as a cheap
        // random source. Example: level 15 becomes 12 and uses millis % 15, giving 0..14; level 3
        // becomes 7 and uses millis % 5, giving 0..4. The final check keeps the index inside the
        // array if the names list is ever made shorter.
        wealthEarnedLevel = Math.max(7, wealthEarnedLevel);
        wealthEarnedLevel = Math.min(12, wealthEarnedLevel);

        long seed = System.currentTimeMillis();

        int count = praiseEffectNames.length;
        int split = 0;

        if (wealthEarnedLevel == 7) split = (int) (seed % 5L);
        else if (wealthEarnedLevel == 8) split = (int) (seed % 7L);
        else if (wealthEarnedLevel == 9) split = (int) (seed % 9L);
        else if (wealthEarnedLevel == 10) split = (int) (seed % 11L);
        else if (wealthEarnedLevel == 11) split = (int) (seed % 13L);
        else if (wealthEarnedLevel == 12) split = (int) (seed % 15L);

        if (split >= count) split = count - 1;

        return praiseEffectNames[split];
    }

    /**
     * Shares the room id taken from GroupLiveInfo; logged-out users are sent to login instead.
     */
    private void shareLive() {
        if (ServerApi.isLoggedIn()) {
            new NewShareActivity.ShareParams(getContext(), "" + GroupLiveInfo.room_id, "live").share();
        } else if (getLiveActivity() != null) {
            getLiveActivity().gotoLogin();
        }
    }

    /**
     * Shows the chat guide just above the barrage button. It is stored in currentPopup so the
     * avatar or send-gift popup's dismiss listener can close it early. Otherwise it closes itself
     * after 5 s if the fragment is still added.
     */
    private void showLikeTipLeft() {
        if (barrageView == null) return;

        final int[] location = new int[2];
        int margin = AppUtil.dp2px(4.0F);
        barrageView.getLocationOnScreen(location);
        if (getContext() != null) {
            PopupWindow popupWindow = new GuidePopupFactory(getContext()).createEditorGuidePopup();
            currentPopup = popupWindow;
            popupWindow.showAtLocation(barrageView, Gravity.NO_GRAVITY, location[0], location[1] - popupWindow.getHeight() - margin);

            final PopupWindow finalPopupWindow = popupWindow;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (LiveRealViewFragment.this.isAdded()) {
                        finalPopupWindow.dismiss();
                    }
                }
            }, 5000L);
        }
    }

    /**
     * Send-gift guide, shifted 90 dp left of the gift button. When it closes it also closes
     * currentPopup, then shows the center tip on a first-ever visit or just removes the cover.
     */
    private void showLikeTipPopup() {
        if (sendGiftView == null) return;

        final int[] location = new int[2];
        int margin = AppUtil.dp2px(4.0F);
        sendGiftView.getLocationOnScreen(location);
        if (getContext() != null) {
            PopupWindow popupWindow = new GuidePopupFactory(getContext()).createSendGiftGuidePopup();
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (currentPopup != null && currentPopup.isShowing() && isAdded()) {
                        currentPopup.dismiss();
                    }
                    if (anchorEnterFlag && memberEnterFlag) {
                        showCenterTipPopup();
                    } else {
                        coverView.setVisibility(View.GONE);
                    }
                }
            });
            popupWindow.showAtLocation(sendGiftView, Gravity.NO_GRAVITY, location[0] - AppUtil.dp2px(90.0F), location[1] - popupWindow.getHeight() - margin);

            final PopupWindow finalPopupWindow = popupWindow;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (finalPopupWindow != null && isAdded()) {
                        finalPopupWindow.dismiss();
                    }
                }
            }, 5000L);
        }
    }

    /**
     * One-off tip above the gift button with server text, shifted 120 dp left, closed after 3 s;
     * it does not touch the cover or the guide chain.
     */
    private void showGiftTip(String text) {
        if (sendGiftView == null) return;

        final int[] location = new int[2];
        int margin = AppUtil.dp2px(4.0F);
        sendGiftView.getLocationOnScreen(location);
        if (getContext() != null) {
            PopupWindow popupWindow = new LiveSendGiftGuidePopup(getContext(), text).createPopup();
            popupWindow.showAtLocation(sendGiftView, Gravity.NO_GRAVITY, location[0] - AppUtil.dp2px(120.0F), location[1] - popupWindow.getHeight() - margin);

            final PopupWindow finalPopupWindow = popupWindow;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (finalPopupWindow != null && isAdded()) {
                        finalPopupWindow.dismiss();
                    }
                }
            }, 3000L);
        }
    }

    /**
     * Mic request guide for viewers, shifted 105 dp left of the mic button and kept in
     * currentPopup so the send-gift guide's dismissal closes it too.
     */
    private void showMemberTipPopup() {
        if (liveWheatView == null) return;

        final int[] location = new int[2];
        int margin = AppUtil.dp2px(8.0F);
        liveWheatView.getLocationOnScreen(location);
        if (getContext() != null) {
            PopupWindow popupWindow = new GuidePopupFactory(getContext()).createRequireMaiGuidePopup();
            currentPopup = popupWindow;
            popupWindow.showAtLocation(liveWheatView, Gravity.NO_GRAVITY, location[0] - AppUtil.dp2px(105.0F), location[1] - popupWindow.getHeight() - margin);

            final PopupWindow finalPopupWindow = popupWindow;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (LiveRealViewFragment.this.isAdded()) {
                        finalPopupWindow.dismiss();
                    }
                }
            }, 5000L);
        }
    }

    /**
     * Last step of the host chain, placed above the option button. Its dismissal shows the center
     * tip on a first-ever visit or removes the cover.
     */
    private void showGiftTipPopup() {
        final int[] location = new int[2];
        int margin = AppUtil.dp2px(4.0F);
        liveOptionView.getLocationOnScreen(location);
        if (getContext() != null) {
            PopupWindow popupWindow = new GuidePopupFactory(getContext()).createOptionGuidePopup();
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (anchorEnterFlag && memberEnterFlag) {
                        showCenterTipPopup();
                    } else {
                        coverView.setVisibility(View.GONE);
                    }
                }
            });
            popupWindow.showAtLocation(liveOptionView, Gravity.NO_GRAVITY, location[0] - AppUtil.dp2px(208.0F), location[1] - liveOptionView.getHeight() - margin);

            final PopupWindow finalPopupWindow = popupWindow;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (LiveRealViewFragment.this.isAdded()) {
                        finalPopupWindow.dismiss();
                    }
                }
            }, 5000L);
        }
    }

    /**
     * Host guide above the mic users button; its dismissal moves on to the option button guide.
     */
    private void showHostTipPopup() {
        if (liveUserView == null) return;

        final int[] location = new int[2];

        int margin = AppUtil.dp2px(4.0F);

        liveUserView.getLocationOnScreen(location);
        if (getContext() != null) {
            PopupWindow popupWindow = new GuidePopupFactory(getContext()).createInviteMaiGuidePopup();
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    showGiftTipPopup();
                }
            });
            popupWindow.showAtLocation(liveUserView, Gravity.NO_GRAVITY, location[0], location[1] - popupWindow.getHeight() - margin);

            final PopupWindow finalPopupWindow = popupWindow;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (LiveRealViewFragment.this.isAdded()) {
                        finalPopupWindow.dismiss();
                    }
                }
            }, 5000L);
        }
    }

    /**
     * First step of the full guide, placed 10 dp right of and 75 dp below the host avatar. On
     * dismissal it closes currentPopup, then after 500 ms shows the role's next guides. For a
     * viewer: mic and send-gift tips, then the center tip when the send-gift tip closes, and the
     * cover goes away when that closes.
     */
    private void showAvatarTipPopup() {
        if (liveHeadImage == null) return;

        final int[] location = new int[2];

        liveHeadImage.getLocationOnScreen(location);
        if (getContext() != null) {
            PopupWindow popupWindow = new GuidePopupFactory(getContext()).createUserRankGuidePopup();
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (currentPopup != null && currentPopup.isShowing() && isAdded()) {
                        currentPopup.dismiss();
                    }
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!CurLiveInfo.is_host) {
                                showMemberTipPopup();
                                showLikeTipPopup();
                            } else {
                                showHostTipPopup();
                            }
                        }
                    }, 500L);
                }
            });
            popupWindow.showAtLocation(liveHeadImage, Gravity.NO_GRAVITY, location[0] + AppUtil.dp2px(10.0F), location[1] + AppUtil.dp2px(75.0F));

            final PopupWindow finalPopupWindow = popupWindow;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (finalPopupWindow != null && isAdded()) {
                        finalPopupWindow.dismiss();
                    }
                }
            }, 5000L);
        }
    }

    /**
     * Center guide over the whole room with a scale-in animation; its dismissal, by timeout or
     * tap, removes the cover and ends the chain.
     */
    private void showCenterTipPopup() {
        if (getContext() != null) {
            GuidePopupFactory guidePopupFactory = new GuidePopupFactory(getContext());
            PopupWindow popupWindow = guidePopupFactory.createClearMsgGuidePopup();
            popupWindow.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
            guidePopupFactory.playScaleInAnimation();
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    coverView.setVisibility(View.GONE);
                }
            });
            final PopupWindow finalPopupWindow = popupWindow;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (finalPopupWindow != null && isAdded()) {
                        finalPopupWindow.dismiss();
                    }
                }
            }, 5000L);
        }
    }

    /**
     * 显示小时榜
     */
    public void showGiftRank() {
        // Shows the dialog before loading so the rank list fills in place; the follow listener
        // lets a follow made there update this room's follow button.
        LiveUserTimeRankDialog liveUserTimeRankDialog = new LiveUserTimeRankDialog(getContext());
        liveUserTimeRankDialog.setRoomId(String.valueOf(CurLiveInfo.room_id));    // 直播间id
        liveUserTimeRankDialog.show();
        liveUserTimeRankDialog.setFollowListener(this);
        liveUserTimeRankDialog.loadRank();
    }

    /**
     * Opens the gift dialog without its first-use guide.
     */
    public void showSendGift() {
        showSendGiftDialog(false);
    }

    /**
     * The gift dialog is built once, with whatever giftInfos holds at that moment, and reused
     * later. Its listener builds room-specific Retrofit calls, sets stopCount to 3 before the
     * diamond shop opens, and writes heat updates to CurLiveInfo and the viewer progress bar. The
     * chat views are hidden while it shows and brought back by its dismiss listener.
     */
    public void showSendGiftDialog(boolean showGuide) {
        if (sendGiftDialog == null) {
            sendGiftDialog = new LiveSendGiftDialog(getContext(), giftInfos, true);
            sendGiftDialog.setListener(new LiveSendGiftDialog.LiveSendGiftListener() {
                @Override
                public void onDiamondShopClick() {
                    LiveNewActivity.stopCount = 3;
                }

                @Override
                public Call<GiftInfos> createGiftInfosCall() {
                    return RetrofitManager.getInstance().getApi().getGiftInfos(String.valueOf(CurLiveInfo.room_id));
                }

                @Override
                public Call<BaseResponse<SendGiftRes>> createSendGiftCall(String itemId) {
                    return RetrofitManager.getInstance().getApi().sendGift("" + CurLiveInfo.room_id, itemId);
                }

                @Override
                public void onHeatUpdated(int heat, String heatLevel) {
                    CurLiveInfo.heat = heat;
                    CurLiveInfo.heat_level = heatLevel;
                    if (liveProgressPresenter != null) {
                        liveProgressPresenter.updateProgress(heat, heatLevel);
                    }
                }

                @Override
                public void onHourRankUpdated(int userRank) {
                }
            });

            sendGiftDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showChatViews();
                }
            });
        }
        sendGiftDialog.setShowGiftGuide(showGuide);
        sendGiftDialog.show();
        hideChatViews();
    }

    /**
     * INVISIBLE rather than GONE, so the layout keeps its space and nothing jumps when the views
     * come back.
     */
    private void hideChatViews() {
        barrageList.setVisibility(View.INVISIBLE);
        optionBox.setVisibility(View.INVISIBLE);
    }

    private void showChatViews() {
        barrageList.setVisibility(View.VISIBLE);
        optionBox.setVisibility(View.VISIBLE);
    }

    /**
     * Example with a 10 s window: first like at t=1000 ms returns true and stores 1000; a tap at
     * 9000 returns false; a tap at 11000 returns true and stores 11000. A stored 0 is read as
     * "never sent".
     */
    private boolean allowLikeSend() {
        //点赞 10s一次
        long sendLikeInterval = 10000L;
        if (0L == lastSendTime) {
            lastSendTime = System.currentTimeMillis();
            return true;
        } else {
            long currentSystem = System.currentTimeMillis();
            if (currentSystem >= (lastSendTime + sendLikeInterval)) {
                lastSendTime = currentSystem;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 添加一条消息并滚动到底部，entity 为 null 时只刷新和滚动
     */
    private void addChatEntity(ChatEntity entity) {
        // While scrolling is paused the new row is only appended to the backing data, without
        // notifying the adapter; it appears at the next refresh. Past 200 rows the oldest 100 are
        // dropped: 201 rows become subList(100, 201), 101 rows. Scrolling to size, one past the
        // last index, brings the newest row into view.
        if (entity != null) {
            barrageList.getData().add(entity);
        }
        if (entity != null && !barrageScrollable) {
            DebugLog.debugTagged(tag, "不能滚动 return");
            return;
        }
        // 超过200条时只保留后面的消息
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
     * Enter and Search are consumed on both key down and up, but the message is sent only on
     * ACTION_UP, so one key press sends once.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                sendBarrage();
            }
            return true;
        }
        return false;
    }

    /**
     * Trimmed empty input just clears the field; logged-out users are sent to login. With color
     * barrage on, the paid request is sent and the plain chat message is sent too, without waiting
     * for the payment result. The first send clears the red-dot preference. The keyboard is closed
     * on every path.
     */
    private void sendBarrage() {
        String msg;
        if (ServerApi.isLoggedIn()) {
            msg = editText.getText().toString().trim();
            if (msg.length() > 0) {
                if (getLivePresenter() == null) {
                    return;
                }
                if (CurLiveInfo.is_mute) {
                    ToastUtil.showToast(getContext(), "您已被禁言，不能发弹幕");
                    return;
                }
                if (colorBarrageOn) {
                    Call<ColorBarragePayResponse> call = RetrofitManager.getInstance().getApi().payColorBarrage(CurLiveInfo.room_id, colorBarrageId, msg);
                    call.enqueue(new Callback<ColorBarragePayResponse>() {
                        @Override
                        public void onResponse(Call<ColorBarragePayResponse> call, Response<ColorBarragePayResponse> response) {
                            applyBarrageResponse(response.body());
                        }

                        @Override
                        public void onFailure(Call<ColorBarragePayResponse> call, Throwable t) {
                        }
                    });
                }
                MyPreference.INSTANCE.setAttributeBoolean("firstsendmsg", false);
                redPointImage.setVisibility(View.GONE);
                getLivePresenter().sendTextMessage(msg);
                editText.setText("");
            } else {
                editText.setText("");
            }
        } else {
            if (getLiveActivity() != null) {
                getLiveActivity().gotoLogin();
            }
        }
        AppUtil.closeKeyBoard(editText);
    }

    /**
     * Status 1 means the barrage kind is no longer valid, 2 means the balance is too low, and 0 is
     * success. Success refreshes the option list and reselects the previous choice, then updates
     * heat and hour rank when present. A null body is ignored; numeric fields that do not parse
     * throw NumberFormatException.
     */
    private void applyBarrageResponse(ColorBarragePayResponse colorBarragePayResponse) {
        if (colorBarragePayResponse == null) {
            return;
        }
        if (colorBarragePayResponse.status == 1) {
            ToastUtil.showToast(getContext(), "弹幕类型已失效");
        } else if (colorBarragePayResponse.status == 2) {
            showRechargeDialog();
        } else if (colorBarragePayResponse.status == 0) {
            if (EmptyCheckUtil.hasCollectionItems(colorBarragePayResponse.barrage_list)) {
                showBarrageList(colorBarragePayResponse.barrage_list, null);
                if (selectedColorIndex > 0) {
                    selectColorBarrage(selectedColorIndex);
                }
            }
            if (colorBarragePayResponse.heat != null && colorBarragePayResponse.heat_level != null) {
                if (liveProgressPresenter != null) {
                    liveProgressPresenter.updateProgress(Integer.parseInt(colorBarragePayResponse.heat), colorBarragePayResponse.heat_level);
                }
            }
            if (colorBarragePayResponse.hour_rank != null) {
                setHourRank(Integer.parseInt(colorBarragePayResponse.hour_rank));
            }
        }
    }

    /**
     * A new dialog is made only when none is showing, so repeated failures do not stack dialogs.
     * Confirming sets stopCount to 3 and opens the diamond shop with source "sendredbag".
     */
    private void showRechargeDialog() {
        if (messageDialog == null || !messageDialog.isShowing()) {
            messageDialog = new MessageDialog(getContext());
            messageDialog.setContentText("当前余额不足，是否去充值");
            messageDialog.setTitleText(MyApplication.getResString(R.string.tip));
            messageDialog.setLeftText(MyApplication.getResString(R.string.cancel));
            messageDialog.setRightText(MyApplication.getResString(R.string.confirm));
            messageDialog.setCancelable(false);
            messageDialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    LiveNewActivity.stopCount = 3;
                    DiamondGoodsActivity.start(getContext(), "sendredbag");
                }

                @Override
                public void onNegative() {
                }
            });
            messageDialog.show();
        }
    }

    /**
     * Slides topBox between 0 and -TOP_BOX_SLIDE_PX over 150 ms; a new animator is made per call.
     */
    private void animateTopBox(boolean shrink) {
        if (topBox == null) {
            return;
        }
        ValueAnimator va;
        if (shrink) {
            va = ValueAnimator.ofInt(0, -TOP_BOX_SLIDE_PX);
        } else {
            va = ValueAnimator.ofInt(-TOP_BOX_SLIDE_PX, 0);
        }
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int translationY = (int) animation.getAnimatedValue();
                topBox.setTranslationY(translationY);
            }
        });
        va.setDuration(150L);
        va.start();
    }

    /**
     * A press on a chat row pauses auto-scroll like ACTION_DOWN in onTouch and cancels a pending
     * resume; scrolling comes back 5 s after a later ACTION_UP reaches onTouch.
     */
    @Override
    public void onBarrageTouched() {
        DebugLog.debugTagged(tag, "item_down");
        barrageScrollable = false;
        if (scrollResumeHandler != null) {
            scrollResumeHandler.removeCallbacks(scrollResumeTask);
        }
    }

    /** 用户点击*/
    @Override
    public void onUserClicked(String identifier) {
        // Opens the info card for a user id tapped inside a chat row.
        LiveUserInfoDialog2 liveIndexDialog = new LiveUserInfoDialog2(getContext());
        liveIndexDialog.setListener(this);
        liveIndexDialog.setUserId(identifier);
        liveIndexDialog.show();
    }

    /**
     * Opens the sing invite for the song request attached to the row; only rows built on the
     * host's device carry one.
     */
    @Override
    public void onMessageClicked(ChatEntity entity) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((LiveNewActivity) getActivity()).showInviteToSing(entity.imMusicMsg);
        }
    }

    /**
     * destroyed is set before anything else. Teardown cancels the gift list request, drops every
     * pending delayed guide or animation step, stops EventBus delivery and releases the gift and
     * fly presenters. It then empties the shared bitmap cache, which also removes icons other
     * screens put there.
     */
    @Override
    public void onDestroyView() {
        destroyed = true;
        super.onDestroyView();
        if (giftInfosCall != null) {
            giftInfosCall.cancel();
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        EventBus.getDefault().unregister(this);
        if (giftShowPresenter != null) {
            giftShowPresenter.release();
        }
        flyWindowManager.release();
        LruCacheUtil.INSTANCE.removeAllBitmapFromMemCache();
    }

    /**
     * Returns null once detached, which callers check before sending messages.
     */
    private LiveHelper getLivePresenter() {
        if (getActivity() != null) {
            return ((LiveNewActivity) getActivity()).getLivePresenter();
        } else {
            return null;
        }
    }

    /**
     * Only changes concerning this room's host matter; a non-zero state makes the presenter call
     * getNoRoomId before the button is updated.
     */
    @Override
    public void onFollowChanged(String id, int state) {
        if (CurLiveInfo.hostID.equals(id)) {
            MySelfInfo.getInstance().setFollowState(state);
            if (state != 0) {
                if (getLivePresenter() != null) {
                    getLivePresenter().getNoRoomId();
                }
            }
            updateFollowButton();
        }
    }

    /**
     * The id must parse as an int (NumberFormatException otherwise). It is stored as toUserId
     * before leaving the room, so the profile can be opened once the exit completes.
     */
    @Override
    public void onEnterProfile(String id) {
        CurLiveInfo.toUserId = Integer.parseInt(id);
        if (getLivePresenter() != null) {
            getLivePresenter().exitLiveWithMessage(true, true);
        }
    }

    /**
     * Keyboard detection: heightDiff is the screen height minus the visible frame height, with 300
     * px as the threshold. Example: 1920 px screen and visible frame 0..1100 gives 820, so the
     * keyboard is open. Opening shows the input box above the keyboard, hides the option bar and
     * placeholder, re-scrolls the chat, slides the header up and pauses the applicant ticker;
     * closing reverses each step. keyboardShown makes each transition fire once.
     */
    @Override
    public void onGlobalLayout() {
        //获取当前界面可视部分
        Rect r = new Rect();
        decorView.getWindowVisibleDisplayFrame(r);
        //计算视图可视高度差
        int heightDiff = MyApplication.getScreenRect().height() - (r.bottom - r.top);
        if (keyboardShown) {
            if (heightDiff < 300) {
                keyboardShown = false;
                DebugLog.debugTagged("LIVE", "软键盘隐藏");
                sendMsgBox.setVisibility(View.GONE);
                sendMsgTopView.setVisibility(View.GONE);
                optionBox.setVisibility(View.VISIBLE);
                ((LiveNewActivity) getActivity()).setPlaceHolderHidden(false);
                //消息列表恢复原位
                addChatEntity(null);
                animateTopBox(false);
                if (applyUpPresenter != null) {
                    applyUpPresenter.resume();
                }
            }
        } else if (heightDiff > 300) {
            keyboardShown = true;
            DebugLog.debugTagged("LIVE", "软键盘显示");
            sendMsgBox.setVisibility(View.VISIBLE);
            sendMsgTopView.setVisibility(View.VISIBLE);
            optionBox.setVisibility(View.GONE);
            if (keyboardHeight == 0) {
                // Keyboard height is the part of the screen below the visible frame; it becomes
                // the input box's bottom margin so the box sits on top of the keyboard.
                int keyHeight = keyboardHeight = MyApplication.getScreenRect().height() - r.bottom;
                ((RelativeLayout.LayoutParams) sendMsgBox.getLayoutParams()).bottomMargin = keyHeight;
                sendMsgBox.requestLayout();
            }
            ((LiveNewActivity) getActivity()).setPlaceHolderHidden(true);
            addChatEntity(null);//上移列表
            animateTopBox(true);
            if (applyUpPresenter != null) {
                applyUpPresenter.pause();
            }
        }
    }

    /**
     * Free gift tips with empty text are ignored.
     */
    public void showFreeGiftTip(FreeGiftTipMsg msgBean) {
        if (msgBean != null && EmptyCheckUtil.hasText(msgBean.text)) {
            showGiftTip(msgBean.text);
        }
    }

    /**
     * Shows a question-and-answer card; the answer comes back through onSend.
     */
    public void showCommunicateMsg(CommunicateMsg communicateMsg) {
        if (communicateMsg != null && communicateMsg.qaList != null && communicateMsgView != null) {
            communicateMsgView.setVisibility(View.VISIBLE);
            communicateMsgView.showMsg(communicateMsg);
        }
    }

    /**
     * barrageScroller is null after onDestroy, so late color barrages are dropped.
     */
    public void showColorBarrage(ColorBarrageIM colorBarrageIM) {
        if (colorBarrageIM != null && barrageScroller != null) {
            barrageScroller.addBarrage(colorBarrageIM);
        }
    }

    /**
     * Rebinds the room animal progress shown next to the header.
     */
    public void updateLiveAnimal(Live.LiveAnimal animal) {
        if (liveAnimalPresenter != null) {
            liveAnimalPresenter.bind(animal);
        }
    }

    /**
     * Red packets open for everyone; box rewards open only for viewers. Each dialog is shown
     * before its data is set.
     */
    public void showBeatAnimalBag(BeatAnimalBag bag) {
        if ("redPack".equals(bag.type)) {
            BeatAnimalBagDialog redBagDialog = new BeatAnimalBagDialog(getContext());
            redBagDialog.show();
            redBagDialog.setBag(bag);
            redBagDialog.setRoomId(String.valueOf(CurLiveInfo.room_id));
        } else if ("box".equals(bag.type) && !CurLiveInfo.is_host) {
            OpenBoxDialog openBoxDialog = new OpenBoxDialog(getContext());
            openBoxDialog.show();
            openBoxDialog.setBeatAnimalBag(bag);
            openBoxDialog.setRoomId(String.valueOf(CurLiveInfo.room_id));
        }
    }

    /**
     * Song banners open the sing invite; notice banners set stopCount to 1 and follow their route.
     */
    @Override
    public void onFlyItemClicked(FlyBean bean) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (bean instanceof IMMusicMsg) {
                ((LiveNewActivity) getActivity()).showInviteToSing((IMMusicMsg) bean);
            } else if (bean instanceof LiveNotify) {
                LiveNewActivity.stopCount = 1;
                LiveNotify notify = (LiveNotify) bean;
                UnifyJumpHandler.INS.jump(getContext(), notify.route, false);
            }
        }
    }

    /**
     * 切换直播间后重置界面
     */
    public void refreshRoom(boolean roomChanged) {
        // Does nothing unless the room really changed. Header views are updated only once views
        // exist, but queues, lists, presenters and mic state are cleared either way, so nothing
        // from the old room plays in the new one. Boxes already running in the new room are
        // consumed from CurLiveInfo once.
        if (roomChanged) {
            if (viewReady) {
                liveHeadImage.setImages(CurLiveInfo.hostAvatar, CurLiveInfo.hostPendant);
                liveUserNameText.setText(CurLiveInfo.hostName);
                memberCountText.setText(TextFormatUtil.formatCount(CurLiveInfo.memberCount) + "人");
                updateDiamondText();
                updateFollowButton();
                liveActivityView.setVisibility(View.GONE);
                liveActivityView.stopAutoPlay();
                webView.setVisibility(View.GONE);
                webView.loadUrl(WebUrls.liveRoomBlankUrl);
            }
            if (liveProgressPresenter != null) {
                liveProgressPresenter.updateProgress(CurLiveInfo.heat, CurLiveInfo.heat_level);
            }
            if (flyWindowManager != null) {
                flyWindowManager.clearQueue();
            }
            if (userIntoPresenter != null) {
                userIntoPresenter.clearQueue();
            }
            if (barrageList != null) {
                barrageList.getItemAdapter().setItems(null);
            }
            if (fullScreenGiftPresenter != null) {
                fullScreenGiftPresenter.clear();
            }
            if (msgAnimPresenter != null) {
                msgAnimPresenter.clear();
            }
            if (diamondBoxPresenter != null) {
                diamondBoxPresenter.clear();
                if (EmptyCheckUtil.hasCollectionItems(CurLiveInfo.boxes)) {
                    diamondBoxPresenter.addBoxes(CurLiveInfo.boxes);
                    CurLiveInfo.boxes = null;
                }
            }
            if (giftShowPresenter != null) {
                giftShowPresenter.clearAll();
            }
            if (headList != null) {
                headList.getItemAdapter().setItems(null);
            }
            if (viewerMaiUsers != null) {
                viewerMaiUsers.clear();
            }
            if (maiStatusByUser != null) {
                maiStatusByUser.clear();
            }
        }
    }

    /**
     * Returns false so the list still scrolls normally; this only pauses and resumes auto-scroll
     * around a touch.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                DebugLog.debugTagged(tag, "down");
                barrageScrollable = false;
                if (scrollResumeHandler != null) {
                    scrollResumeHandler.removeCallbacks(scrollResumeTask);
                }
                break;
            case MotionEvent.ACTION_UP:
                DebugLog.debugTagged(tag, "up");
                if (scrollResumeHandler == null) {
                    scrollResumeHandler = new Handler();
                }
                // 抬手 5s 后恢复自动滚动
                scrollResumeHandler.postDelayed(scrollResumeTask, 5000L);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Setting optionDialogShowing to true stops the option dialog's dismiss listener from
     * restoring the chat views, and this method restores them itself. Options that open another
     * dialog hide the chat views again and rely on that dialog's dismiss listener to bring them
     * back.
     */
    @Override
    public void onOptionSelected(LiveOptionDialog.HostOptionItem item) {
        optionDialogShowing = true;
        showChatViews();
        switch (item.kind) {
            case "redpack": {
                // The gift dialog is closed before the red packet dialog opens, so the two do not
                // overlap.
                AppUtil.safeDismiss(sendGiftDialog);
                SendRedBagDialog sendRedBagDialog = new SendRedBagDialog(getContext());
                sendRedBagDialog.setRoomId(String.valueOf(CurLiveInfo.room_id));
                sendRedBagDialog.show();
                break;
            }
            case "camera_effect":
                if (gestureDialog == null) {
                    gestureDialog = new LiveGestureDialog(getContext());
                    gestureDialog.setListener(this);
                    gestureDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showChatViews();
                        }
                    });
                }
                gestureDialog.show();
                hideChatViews();
                break;
            case "ktv":
                if (ServerApi.isLoggedIn()) {
                    // stopCount is set to 1 before the music screen opens; logged-out users are
                    // sent to login instead.
                    LiveNewActivity.stopCount = 1;
                    LiveMusicActivity.start(getContext());
                    break;
                }
                if (getLiveActivity() != null) {
                    getLiveActivity().gotoLogin();
                }
                break;
            case "camera":
                ((LiveNewActivity) getActivity()).getLivePresenter().switchCamera();
                break;
            case "share":
                shareLive();
                break;
            case "live_beauty":
                if (beautyDialog == null) {
                    beautyDialog = new LiveBeautyDialog(getContext());
                    beautyDialog.setListener(getLiveActivity());
                    beautyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showChatViews();
                        }
                    });
                }
                beautyDialog.show();
                hideChatViews();
                break;
            default:
                break;
        }
    }

    /**
     * The effect file path is the effects directory plus the item's resource path; a null item
     * clears that slot. Nothing happens if the presenter or its EffectManager is missing.
     */
    @Override
    public void onEffectSelected(int index, EffectBeanItem item) {
        if (getLiveActivity() != null && getLiveActivity().getLivePresenter() != null
                && getLiveActivity().getLivePresenter().effectManager != null) {
            EffectManager effectManager = getLiveActivity().getLivePresenter().effectManager;
            if (item != null) {
                effectManager.setEffect(index, AppConfig.fuliveDir + item.resource_path);
            } else {
                effectManager.setEffect(index, null);
            }
        }
    }

    /**
     * Resets every camera effect through the presenter's EffectManager, when it exists.
     */
    @Override
    public void onCleared() {
        if (getLiveActivity() != null && getLiveActivity().getLivePresenter() != null
                && getLiveActivity().getLivePresenter().effectManager != null) {
            getLiveActivity().getLivePresenter().effectManager.resetEffects();
        }
    }

    /**
     * Builds a path for every slot from 0 to count-1, with null for slots missing from items, so
     * each slot is set explicitly in a single setEffects call.
     */
    @Override
    public void onEffectsLoaded(int count, Map<Integer, EffectBeanItem> items) {
        if (getLiveActivity() != null && getLiveActivity().getLivePresenter() != null
                && getLiveActivity().getLivePresenter().effectManager != null) {
            EffectManager effectManager = getLiveActivity().getLivePresenter().effectManager;
            Map<Integer, String> paths = new HashMap<>();
            for (int i = 0; i < count; i++) {
                EffectBeanItem item = items.get(i);
                if (item == null) {
                    paths.put(i, null);
                } else {
                    paths.put(i, AppConfig.fuliveDir + item.resource_path);
                }
            }
            effectManager.setEffects(count, paths);
        }
    }

    /**
     * A user tapped in the red packet dialog opens that user's info card, while the fragment is
     * attached.
     */
    @Override
    public void onUserClick(String userId) {
        if (getActivity() != null) {
            LiveUserInfoDialog2 liveUserInfoDialog = new LiveUserInfoDialog2(getContext());
            liveUserInfoDialog.setUserId(userId);
            liveUserInfoDialog.setListener(this);
            liveUserInfoDialog.show();
        }
    }

    /**
     * Only the host's id matters here; the state is saved first and the button updated only while
     * the activity is alive.
     */
    @Override
    public void onFollowSuccess(String id, int state) {
        if (id.equals(CurLiveInfo.hostID)) {
            MySelfInfo.getInstance().setFollowState(state);
            if (getActivity() != null && !getActivity().isDestroyed()) {
                updateFollowButton();
            }
        }
    }

    /**
     * Answers go out as ordinary chat text, with the same presenter and mute checks as sendBarrage
     * but no login check or keyboard handling.
     */
    @Override
    public void onSend(String answer) {
        if (getLivePresenter() == null) {
            return;
        }
        if (CurLiveInfo.is_mute) {
            ToastUtil.showToast(getContext(), "您已被禁言，不能发弹幕");
            return;
        }
        getLivePresenter().sendTextMessage(answer);
    }
}
