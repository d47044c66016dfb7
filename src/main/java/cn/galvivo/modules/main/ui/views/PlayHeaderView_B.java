/*
 * Builds the header shown above a video. It inflates a layout, hosts a ColorvPlayView inside a
 * play box, and fills in the uploader info, title, description, bean and diamond totals and like
 * state from the Slide passed to setSlide. Clicks, player callbacks (start, end, full screen,
 * compact) and finish-panel callbacks are forwarded to one PlayHeaderListener; until setListener
 * is called those events are dropped. A gift queue is filled both by the network load that
 * setSlide starts and by addGift. Its entries are polled and animated one at a time, and the
 * giftShowing flag keeps a second animation chain from starting while one runs. setSlide must run
 * before refreshLike, refreshFollow or refreshPrivacy, which read slide without a null check.
 */
package cn.galvivo.modules.main.ui.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.adapter.MemberCrownAdapter;
import cn.galvivo.modules.main.ui.dialog.VideoSendGiftDialog;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.activity.follow.StateIconHelper;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.VipPendantHeaderView;
import cn.galvivo.ui.view.likebutton.LikeTextButton;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.TextFormatUtil;
import cn.galvivo.util.animation.AnimatorEndListener;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlayHeaderView_B extends LinearLayout implements View.OnClickListener, ColorvPlayView.PlayCallback, PlayFinishShareView.PlayFinishShareCallback {
    private Context context;

    public View foodCouponBox;
    private TextView foodCouponCount;
    private TextView diamondCount;
    private BaseRecyclerView foodCouponsList;

    private View giftFlowBox;
    private ImageView giftUserIcon;
    private ImageView giftIcon;
    private LinearLayout giftNumBox;
    private VideoGiftFlows giftFlows;
    /**
     * True while a gift entry is on screen or animating; showNextGift sets it false again when it
     * finds the queue empty.
     */
    private boolean giftShowing;

    public ColorvPlayView playView;
    private ViewGroup playBox;
    public View shareQuanBox;
    public View shareWxBox;
    private PlayHeaderListener listener;
    private ImageView privacyIcon;
    private View topView;

    private final TextView expandView;
    private Slide slide;
    /**
     * While true the title is kept to a single line and the toggle shows the expand label. The
     * first tap sets it false, which shows the whole title and the collapse label.
     */
    private boolean expanded = true;
    private ChatOpener chatHandler;
    private final LikeTextButton likeButton;
    private VipPendantHeaderView vipHeaderView;
    private ImageView tagIcon;
    private ImageView vipIcon;
    private TextView userName;
    private TextView videoName;
    private TextView communicate;
    private ImageView followIcon;
    private TextView sendMsgView;
    private TextView sendMsgTip;
    private LottieAnimationView lottieView;

    private PlayFinishShareView finishShareView;


    public PlayHeaderView_B(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_play_header_b, this, true);

        playBox = (ViewGroup) findViewById(R.id.play_box);
        // The player is created in code rather than in the layout, so the full-screen and compact
        // callbacks can detach it from playBox and add it back.
        playView = new ColorvPlayView(context);
        playBox.addView(playView);
        playView.videoView.dropFrames = true;
        tagIcon = (ImageView) findViewById(R.id.iv_tag);
        vipHeaderView = (VipPendantHeaderView) findViewById(R.id.vip_header_view);
        vipIcon = (ImageView) findViewById(R.id.iv_vip);
        userName = (TextView) findViewById(R.id.user_name);
        lottieView = (LottieAnimationView) findViewById(R.id.lottie_anim_view);
        communicate = (TextView) findViewById(R.id.communicate);
        videoName = (TextView) findViewById(R.id.video_name);
        followIcon = (ImageView) findViewById(R.id.follow);
        followIcon.setOnClickListener(this);
        sendMsgView = (TextView) findViewById(R.id.tv_send_msg);
        sendMsgView.setOnClickListener(this);
        sendMsgTip = (TextView) findViewById(R.id.send_msg_tip);
        privacyIcon = (ImageView) findViewById(R.id.privacy);
        topView = findViewById(R.id.top);

        expandView = (TextView) findViewById(R.id.tv_expand);
        expandView.setOnClickListener(this);

        foodCouponBox = findViewById(R.id.foodcoupon_box);
        foodCouponBox.setOnClickListener(this);
        findViewById(R.id.food_coupon_more).setOnClickListener(this);
        foodCouponCount = (TextView) findViewById(R.id.food_coupon_count);
        diamondCount = (TextView) findViewById(R.id.diamond_count);
        foodCouponsList = (BaseRecyclerView) findViewById(R.id.foodcoupons_list);
        foodCouponsList.setOnClickListener(this);
        foodCouponsList.setLayoutManager(new MyLinearLayoutManager(context, LinearLayout.HORIZONTAL, false));
        // Avatar icons are 30dp and crowns 10dp, converted to pixels. bindSlide later supplies the
        // senders through foodCouponsList.getItemAdapter().
        MemberCrownAdapter icon = new MemberCrownAdapter(context);
        icon.setIconSize(AppUtil.dp2px(30));
        icon.setCrownSize(AppUtil.dp2px(10));
        foodCouponsList.setBaseRecyclerViewListener(icon);

        findViewById(R.id.like_box).setOnClickListener(this);
        likeButton = (LikeTextButton) findViewById(R.id.ltb_like);
        likeButton.setTextColorSelector(R.color.zan_text_color);

        shareQuanBox = findViewById(R.id.share_quan_box);
        shareQuanBox.setOnClickListener(this);
        shareWxBox = findViewById(R.id.share_wx_box);
        shareWxBox.setOnClickListener(this);
        initGiftViews();
        finishShareView = (PlayFinishShareView) findViewById(R.id.play_finish_share_view);
        // This view receives the finish panel's share and replay callbacks, onShare and onReplay
        // below.
        finishShareView.setPlayFinishShareViewCallBack(this);
    }

    private void initGiftViews() {
        giftFlowBox = findViewById(R.id.gift_flow_box);
        giftUserIcon = (ImageView) findViewById(R.id.gift_user_icon);
        giftIcon = (ImageView) findViewById(R.id.gift_icon);
        giftNumBox = (LinearLayout) findViewById(R.id.gift_num_box);
    }

    /**
     * The player is bound only while it has no slide yet, so calling this again with refreshed
     * data updates the header without rebinding playback. Each call rebinds every header view and
     * sends a new gift-flow request.
     */
    public void setSlide(Slide slide) {
        this.slide = slide;
        if (playView.getSlide() == null) {
            playView.bindSlide(slide, this);
            playView.setShowLandIcon(true);
        }
        bindSlide();
        loadGiftFlows();
    }

    private void bindSlide() {
        topView.setVisibility(View.VISIBLE);
        vipHeaderView.setImages(slide.getUserIcon(), slide.pendant_path);
        // The listener reads the slide field at click time, so it opens the profile of whichever
        // slide is current, not the one bound here.
        vipHeaderView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NewUserDetailFontActivity.start(context, slide.getUserId());
            }
        });
        if (EmptyCheckUtil.hasText(slide.stamp_url)) {
            tagIcon.setVisibility(VISIBLE);
            Glide.with(context).load(slide.stamp_url).into(tagIcon);
        } else {
            tagIcon.setVisibility(GONE);
        }
        AppUtil.setVipLevel(slide.getUserVip(), vipIcon);
        userName.setText(slide.getUserName());
        StateIconHelper.applyFollowState(slide.getFollowState(), followIcon, slide.getUserId());
        // Any non-zero follow state hides the follow button. The message button appears only when
        // the uploader is not the current user.
        if (slide.getFollowState() != 0) {
            followIcon.setVisibility(View.GONE);
            if (!slide.getUserId().equals(ServerApi.getCurrentUserId())) {
                sendMsgView.setVisibility(VISIBLE);
            }
        }
        // An empty name falls back to the slide's info text as the title.
        if (!slide.getName().equals("")) {
            videoName.setText(slide.getName());
        } else {
            videoName.setText(slide.getInfo());
        }
        // Line count is known only after the TextView has been laid out, so the check waits 50 ms.
        // A title longer than one line is cut to one line and the toggle is shown; otherwise the
        // toggle stays INVISIBLE, which keeps its space.
        MyApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (videoName.getLineCount() > 1) {
                    expandView.setVisibility(View.VISIBLE);
                    videoName.setSingleLine(true);
                } else {
                    expandView.setVisibility(View.INVISIBLE);
                }
            }
        }, 50);
        communicate.setText(slide.detail_desc);
        // A null or empty sender list hides the whole bean box. Showing it changes the header
        // height, so the listener is told through onContentChanged.
        if (EmptyCheckUtil.hasCollectionItems(slide.bean_sender)) {
            foodCouponBox.setVisibility(View.VISIBLE);
            if (listener != null)
                listener.onContentChanged();
            foodCouponCount.setText(TextFormatUtil.formatCount(slide.bean_count));
            diamondCount.setText(TextFormatUtil.formatCount(slide.diamond_count));
            foodCouponsList.getItemAdapter().setItems(slide.bean_sender);
        } else {
            foodCouponBox.setVisibility(View.GONE);
        }

        refreshLike();
    }

    /**
     * The private marker shows only when a user is logged in, that user owns the slide and the
     * slide is not published; in every other case it is hidden.
     */
    public void refreshPrivacy() {
        if (ServerApi.getCurrentUserId() != null
                && ServerApi.getCurrentUserId().equals(slide.getUserId())
                && !slide.getPublished()) {
            privacyIcon.setVisibility(View.VISIBLE);
        } else {
            privacyIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the server for the gift flow of this slide by its server id. A successful response
     * replaces giftFlows as a whole, including any gifts added locally, and starts the display.
     */
    private void loadGiftFlows() {
        RetrofitManager.getInstance().getApi().getVideoGiftFlows(slide.getIdInServer().intValue())
                .enqueue(new Callback<BaseResponse<VideoGiftFlows>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<VideoGiftFlows>> call, Response<BaseResponse<VideoGiftFlows>> response) {
                        // A missing response, body or data ends the callback with no change to the
                        // queue.
                        if (response == null || response.body() == null
                                || response.body().data == null)
                            return;
                        giftFlows = response.body().data;
                        showNextGift();
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<VideoGiftFlows>> call, Throwable t) {

                    }
                });
    }

    /**
     * Queues the current user's own gift for display and adds its value to the on-screen totals.
     * Example: price "20" and num 3 add 60 to the matching total. A price that is not an integer
     * string throws NumberFormatException, after the gift has already been queued.
     */
    public void addGift(VideoSendGiftDialog.VideoGiftItem gift, int num) {
        VideoGiftFlow flow = new VideoGiftFlow();
        flow.gift_icon = gift.icon;
        flow.user_icon = AppConfig.getUserRootDir() + ApiClient.getCurrentUser().getIcon();
        flow.number = num;
        // The queue may not exist yet if the server load has not returned or has failed, so it is
        // created here.
        if (giftFlows == null) {
            giftFlows = new VideoGiftFlows();
        }
        if (giftFlows.gifts == null) {
            giftFlows.gifts = new LinkedList<>();
        }
        // Index 0 puts the user's own gift at the head of the queue, ahead of gifts loaded from
        // the server.
        giftFlows.gifts.add(0, flow);
        // While a chain is running, the new entry waits until that chain polls it; starting here
        // too would run two chains over one box.
        if (!giftShowing) {
            showNextGift();
        }
        int value = Integer.parseInt(gift.price);
        // Only the kind "diamond_gift" counts toward diamonds; any other kind goes to the bean
        // total.
        if (gift.kind.equals("diamond_gift")) { //钻石礼物
            slide.diamond_count += (num * value);
        } else {
            slide.bean_count += (num * value);
        }
        foodCouponCount.setText(TextFormatUtil.formatCount(slide.bean_count));
        diamondCount.setText(TextFormatUtil.formatCount(slide.diamond_count));
    }

    /**
     * Shows the head of the queue and chains to the next entry when done. Each entry slides up for
     * 300 ms, stays for 1200 ms and fades for 300 ms, about 1.8 s in all. The chain stops when
     * poll returns null.
     */
    private void showNextGift() {
        VideoGiftFlow flow = giftFlows.gifts.poll();
        giftShowing = false;
        if (flow == null)
            return;

        giftShowing = true;
        giftFlowBox.setVisibility(View.VISIBLE);
        // The previous entry's fade left alpha at 0, so it is reset before the box is reused.
        giftFlowBox.setAlpha(1);

        ImageLoader.loadImageDirect(context, flow.user_icon, R.mipmap.mine_unlogin, giftUserIcon);
        ImageLoader.loadImageDirect(context, flow.gift_icon, R.drawable.live_gift_pic, giftIcon);

        // The count is drawn as one image per digit. Example: 25 becomes "2" and "5", giving
        // gift_count_2 and gift_count_5, each 10dp by 13dp. getIdentifier returns 0 for a name it
        // cannot find, so such a character falls back to gift_count_0.
        giftNumBox.removeAllViews();
        int digit = 0;
        String numText = "" + flow.number;
        while (digit < numText.length()) {
            String oneDigit = numText.substring(digit, digit + 1);
            int numResId = MyApplication.getContext().getResources().getIdentifier("gift_count_" + oneDigit, "drawable", "cn.galvivo");
            ImageView numImage = new ImageView(context);
            numImage.setLayoutParams(new ViewGroup.LayoutParams(AppUtil.dp2px(10), AppUtil.dp2px(13)));
            if (numResId > 0)
                numImage.setImageResource(numResId);
            else
                numImage.setImageResource(R.drawable.gift_count_0);
            giftNumBox.addView(numImage);
            digit++;
        }

        // translationY runs from 30dp down to 0, so the box rises into place.
        ValueAnimator anim = ValueAnimator.ofFloat(AppUtil.dp2px(30), 0);
        anim.setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float ty = (Float) animation.getAnimatedValue();
                giftFlowBox.setTranslationY(ty);
            }
        });

        anim.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Holds the box fully visible for 1200 ms before the fade starts.
                MyApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ValueAnimator alphaAnim=ValueAnimator.ofFloat(1,0);
                        alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                Float alpha = (Float) animation.getAnimatedValue();
                                giftFlowBox.setAlpha(alpha);
                            }
                        });
                        alphaAnim.addListener(new AnimatorEndListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                giftFlowBox.setVisibility(GONE);
                                // Recursing here is what moves to the next queued gift;
                                // giftShowing stays true until the queue is empty.
                                showNextGift();
                            }
                        });
                        alphaAnim.setDuration(300);
                        alphaAnim.start();
                    }
                }, 1200);
            }
        });
        anim.start();
    }

    private boolean firstShow = true;

    /**
     * Each playback start, not only the first, notifies the listener.
     */
    @Override
    public void onVideoStart() {
        if (listener != null) {
            listener.onPlayerRefresh();
        }

        if(firstShow){
            firstShow = false;
        }
    }

    /**
     * The listener is told first, then the play/pause icon is hidden and the finish share panel is
     * shown; onReplay undoes the panel.
     */
    @Override
    public void onVideoEnd() {
        if (listener != null) {
            listener.onFinishShown();
        }
        //视频播放完后 隐藏播放按钮 显示分享面板
        playView.playPauseIcon.setVisibility(View.GONE);
        finishShareView.setVisibility(View.VISIBLE);
    }

    /**
     * The player is removed from playBox before the listener runs, so the listener receives a
     * player with no parent. On exit it is added back after the listener, so by then the listener
     * must have removed it from any other parent, since addView throws when the child already has
     * one. The surface is rebound only when leaving full screen.
     */
    @Override
    public void onFullScreenChanged(boolean isFullScreen) {
        if (isFullScreen) {
            playBox.removeView(playView);
        }
        if (listener != null) {
            listener.onPanelVisibilityChanged(isFullScreen);
        }
        if (!isFullScreen) {
            playBox.addView(playView);
            playView.videoView.rebindSurface();
        }
    }

    /**
     * Follows the same detach, notify, reattach order as full screen, but rebinds the surface in
     * both directions.
     */
    @Override
    public void onCompactChanged(boolean isCompact) {
        if (isCompact) {
            playBox.removeView(playView);
        }
        if (listener != null) {
            listener.onPlayerPanelChanged(isCompact);
        }
        if (!isCompact) {
            playBox.addView(playView);
        }
        playView.videoView.rebindSurface();
    }

    @Override
    public void onMoreClick() {
        if (listener != null) {
            listener.onMoreClick();
        }
    }

    @Override
    public void onClick(View v) {
        // Before setSlide every click is ignored, so the cases below can read slide.
        if (slide == null)
            return;
        switch (v.getId()) {
            case R.id.food_coupon_more:
            case R.id.foodcoupon_box:
            case R.id.foodcoupons_list:
                try {
                    // bean_rankings holds a JSON jump target; malformed JSON is printed and the
                    // click does nothing.
                    JSONObject json = new JSONObject(slide.bean_rankings);
                    UnifyJumpHandler.INS.jump(getContext(), json, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.tv_expand:
                // Flipping the flag updates the toggle's selected state, the title's line mode and
                // the label together. The height change is reported through onContentChanged.
                expanded = !expanded;
                expandView.setSelected(!expanded);
                videoName.setSingleLine(expanded);
                expandView.setText(expanded ? "全文" : "收起");
                if (listener != null)
                    listener.onContentChanged();
                break;
            case R.id.tv_send_msg:
                // Opening a chat also dismisses the bouncing tip. One ChatOpener is created on
                // first use and reused after that.
                toggleSendMsgTip(false);
                if (chatHandler == null) {
                    chatHandler = new ChatOpener(context);
                }
                chatHandler.openC2CChat(slide.getUserId().toString(), false);
                break;
            case R.id.like_box:
                if (slide != null) {
                    if (listener != null) {
                        listener.onLike();
                    }
                    // refreshLike runs right after onLike, so it shows whatever liked state and
                    // count the slide holds when the listener returns.
                    refreshLike();
                }
                break;
            case R.id.share_quan_box:
                if (slide == null)
                    return;
                if (listener != null) {
                    // Moments sharing passes id "1" with type "sharequan"; the next case passes
                    // "2" with "sharefri".
                    listener.onShare("1", "sharequan");
                }
                break;
            case R.id.share_wx_box:
                if (slide == null)
                    return;
                if (listener != null) {
                    listener.onShare("2", "sharefri");
                }
                break;
            case R.id.follow:
                if (listener != null)
                    listener.onFollow();
                break;
        }
    }

    /**
     * A count of zero or below shows the placeholder label instead of a number.
     */
    public void refreshLike() {
        likeButton.setSelect(slide.getLiked());
        if (slide.getLikeCount() > 0) {
            likeButton.setText(TextFormatUtil.formatCount(slide.getLikeCount()));
        } else {
            likeButton.setText("点赞");
        }
    }

    /**
     * Repeats the follow logic in bindSlide. The first time the message button appears after a
     * follow on this install, it also starts the bouncing tip. The preference
     * "show_follow_send_msg" defaults to true and is set false right away, so the tip shows at
     * most once.
     */
    public void refreshFollow() {
        StateIconHelper.applyFollowState(slide.getFollowState(), followIcon, slide.getUserId());
        if (slide.getFollowState() != 0) {
            followIcon.setVisibility(View.GONE);
            if (!slide.getUserId().equals(ServerApi.getCurrentUserId())) {
                sendMsgView.setVisibility(VISIBLE);
                boolean isFirstClickFollow = MyPreference.INSTANCE.getAttributeBoolean("show_follow_send_msg", true);
                if (isFirstClickFollow) {
                    MyPreference.INSTANCE.setAttributeBoolean("show_follow_send_msg", false);
                    toggleSendMsgTip(true);
                }
            }


        }

    }

    private ObjectAnimator msgTipAnimator;

    /**
     * The visibility checks keep repeated calls from stacking animators. Showing bounces the tip
     * between 0 and -15 px on translationY every 800 ms, reversing forever, until a hide call
     * cancels it.
     */
    private void toggleSendMsgTip(boolean show) {
        if (show) {
            if (sendMsgTip.getVisibility() != VISIBLE) {
                sendMsgTip.setVisibility(VISIBLE);
                msgTipAnimator = ObjectAnimator.ofFloat(sendMsgTip, "translationY", new float[]{0, -15}).setDuration(800);
                msgTipAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                msgTipAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                msgTipAnimator.start();
            }

        } else {
            if (sendMsgTip.getVisibility() == VISIBLE) {
                sendMsgTip.setVisibility(GONE);
                if (msgTipAnimator != null) {
                    msgTipAnimator.cancel();
                }
            }
        }
    }

    /**
     * A call is skipped while an animation is already playing. The view is visible only between
     * the animation's start and its end or cancel.
     */
    public void playLottie() {
        if (lottieView != null
                && !lottieView.isAnimating()) {
            lottieView.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    lottieView.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    lottieView.setVisibility(GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    lottieView.setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            lottieView.playAnimation();
        }
    }

    public void setListener(PlayHeaderListener listener) {
        this.listener = listener;
    }

    @Override
    public void onShare(String shareType) {
        if (listener != null)
            listener.onMessage(shareType);
    }

    @Override
    public void onReplay() {
        //隐藏分享面板 重新播放播放器
        playView.startPlayback();
        finishShareView.setVisibility(View.GONE);
    }

    /**
     * Queue of gifts waiting to show. add(0) puts an entry at the head and poll takes from the
     * head.
     */
    public static class VideoGiftFlows implements BaseBean {
        public LinkedList<VideoGiftFlow> gifts;
    }

    /**
     * One displayed gift: the sender's avatar URL, the gift image URL and the count drawn as digit
     * images.
     */
    public static class VideoGiftFlow implements BaseBean {
        public String gift_icon;
        public String user_icon;
        public int number;
    }

    /**
     * Every callback is optional in effect, since each call site skips it when no listener is set.
     */
    public interface PlayHeaderListener {
        void onPanelVisibilityChanged(boolean isPanelVisible);

        void onPlayerPanelChanged(boolean showPlayerPanel);

        void onFollow();

        void onLike();

        void onMessage(String shareType);

        void onShare(String shareId, String shareType);

        void onContentChanged();

        void onPlayerRefresh();

        void onMoreClick();

        void onFinishShown();
    }
}
