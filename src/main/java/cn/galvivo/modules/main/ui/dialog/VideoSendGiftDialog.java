/*
 * Shows a bottom panel where the user picks a gift and a count, then sends it to a video, a user
 * or a slide's owner. onCreate binds the views and count choices, then loadGiftInfos fetches the
 * catalogue. bindGiftInfos fills in the balances and hands the gift list to setupGiftPages and
 * buildGridPages, which build one grid per ViewPager page. Taps are ignored until the slide-in in
 * show() sets ready, and while a slide-out runs. A successful send plays a gift presentation,
 * posts a VideoSendGiftEvent after three seconds, and fades the dialog away through
 * hideWithAnimation. A low balance opens a charge prompt that leads to the diamond store, and a
 * later RechargeSuccessEvent reloads the catalogue.
 */
package cn.galvivo.modules.main.ui.dialog;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.eventbus.RechargeSuccessEvent;
import cn.galvivo.bean.eventbus.VideoSendGiftEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.activity.DiamondGoodsActivity;
import cn.galvivo.modules.topic.TopicRnBridge;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.DividerGridView;
import cn.galvivo.ui.view.likebutton.LikeButton;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.TextFormatUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.animation.AnimatorEndListener;
import cn.galvivo.util.event.StatSender;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the pager's page-change listener, which moves the highlighted dot, and as the click
 * listener for the balance labels, the send button, the count box and the top area.
 */
public class VideoSendGiftDialog extends Dialog implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Together with NUM_ROWS this fixes 8 gifts per page: 19 gifts become pages 0, 1 and 2 holding
     * 8, 8 and 3 gifts.
     */
    private static final int NUM_COLUMNS = 4; //列数
    private static final int NUM_ROWS = 2;    //行数

    private Context context;
    private ViewPager giftPager;
    private LinearLayout dotGroup;
    private TextView diamondCountView;
    private TextView beanCountView;
    private VideoGiftInfos giftInfos;
    private RecyclerView countRecycler;
    private TextView countText;
    private MessageDialog chargeDialog;
    private View bottomView;
    /**
     * Set true only when the slide-in animation in show() ends and false when a slide-out ends;
     * grid taps and every button check it.
     */
    private boolean ready;
    private LinearLayout giftCountBox;
    private ImageView giftImageTop;
    private ImageView giftImageSmall;
    /**
     * True from the start of dismissAnimated until its slide-out animation ends, so buttons
     * pressed mid-exit do nothing.
     */
    private boolean dismissing;
    private ImageView headIcon;
    private ImageView giftCloseX;

    private TextView sendNameView;
    private View giftLeftBox;
    private TextView sendInfoView;
    private View shadeView;
    /**
     * Assigned only in selectGift; while it is null, sendGift shows a toast instead of sending.
     */
    private VideoGiftItem selectedGift;
    /**
     * Set when a new gift is selected, so that dismissAnimated reads selectedGiftIcon's screen
     * position once and reuses selectedGiftLocation after that.
     */
    private boolean needLocate; //是否需要重新定位
    private ImageView selectedGiftIcon;
    /**
     * Both arrays receive screen x at index 0 and y at index 1 from getLocationOnScreen; their
     * difference is the start offset of the flying gift image.
     */
    private int[] selectedGiftLocation = new int[2];
    private int[] giftImageLocation = new int[2];
    /**
     * Pairs the EventBus register in openDiamondStore with the unregister in hideWithAnimation, so
     * neither runs twice in a row.
     */
    private boolean eventBusRegistered;
    /**
     * Blocks a second shade fade from starting while one is running; cleared when the fade reaches
     * zero.
     */
    private boolean dismissStarted;
    /**
     * sendGift passes targetId as the video id only for "type_video" and as the user id only for
     * "type_user"; any other value sends null for both.
     */
    private String targetType = "type_video";
    private int targetId;
    private ImageView sendToIcon;
    private TextView sendToText;
    private int itemId;
    private ImageView wealthLevelIcon;
    private TextView wealthUpgradeText;
    private ProgressBar wealthProgressBar;
    /**
     * In initSendTo this wins over the user target whenever a slide is also set.
     */
    private boolean sendToSlide; // 是否赠送主题
    private Slide slide;
    private View sendToBox;
    private User user;

    /**
     * Read by initSendTo during onCreate, so it must be set before the dialog is first shown.
     */
    public void setSendToSlide(boolean sendToSlide) {
        this.sendToSlide = sendToSlide;
    }

    /**
     * Supplies the icon and name shown in the "send to" row when sendToSlide is true.
     */
    public void setSlide(Slide slide) {
        this.slide = slide;
    }

    /**
     * Used by initSendTo only when targetType is "type_user".
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * The no-title feature is requested here because it must come before setContentView in
     * onCreate.
     */
    public VideoSendGiftDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(null);
    }

    /**
     * targetType also decides whether the "send to" row shows user info, so call this before the
     * first show.
     */
    public void setTarget(String targetType, int targetId) {
        this.targetType = targetType;
        this.targetId = targetId;
    }

    /**
     * Copied into the VideoSendGiftEvent posted after a successful send.
     */
    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    /**
     * The views must exist before loadGiftInfos, because its callback writes straight into them,
     * and initSendTo reads the setters' values at this point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_video_send_gift);
        initViews();
        initGiftViews();
        initSendTo();
        loadGiftInfos();
    }

    private void initViews() {

        Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        // A dim of 0 leaves the screen behind undimmed, and the width is stretched to the full
        // screen width.
        attrs.dimAmount = 0;
        attrs.width = MyApplication.getScreenRect().width();
        window.setAttributes(attrs);

        wealthLevelIcon = (ImageView) findViewById(R.id.wealth_level_icon);

        wealthUpgradeText = (TextView) findViewById(R.id.wealth_level_upgrade_text);

        wealthProgressBar = (ProgressBar) findViewById(R.id.wealth_level_progress_bar);

        bottomView = findViewById(R.id.bottom_view);

        giftPager = (ViewPager) findViewById(R.id.vp_gift_item);
        giftPager.addOnPageChangeListener(this);
        dotGroup = (LinearLayout) findViewById(R.id.ll_dot_group);
        diamondCountView = (TextView) findViewById(R.id.tv_diamond_count);
        beanCountView = (TextView) findViewById(R.id.tv_color_bean_count);
        beanCountView.setOnClickListener(this);
        findViewById(R.id.tv_diamond_count).setOnClickListener(this);
        findViewById(R.id.tv_send_gift).setOnClickListener(this);
        findViewById(R.id.send_gift_count_box).setOnClickListener(this);
        findViewById(R.id.top_view).setOnClickListener(this);
        countText = (TextView) findViewById(R.id.tv_send_gift_count);

        // countItems must be filled before CountAdapter is attached, since the adapter's item
        // count and rows come from it.
        initCountItems();
        countRecycler = (RecyclerView) findViewById(R.id.count_recycler);
        countRecycler.setLayoutManager(new MyLinearLayoutManager(context,
                MyLinearLayoutManager.VERTICAL, false));
        CountAdapter adapter = new CountAdapter();

        countRecycler.setAdapter(adapter);

        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    /**
     * The progress fraction is multiplied by 100 and truncated, so 0.375 becomes 37; a zero
     * placeholder is passed for the icon load.
     */
    private void setWealthLevel(String wealthIconUrl, float wealthProgress,String
            wealthUpdateText){

        ImageLoader.loadImageDirect(context, wealthIconUrl, 0, wealthLevelIcon);

        wealthUpgradeText.setText(wealthUpdateText);

        wealthProgressBar.setProgress((int) (wealthProgress*100));
    }

    private void initGiftViews() {
        shadeView = findViewById(R.id.shade_view);
        giftLeftBox = findViewById(R.id.gift_left_box);
        giftImageTop = (ImageView) findViewById(R.id.gift_image_top);
        headIcon = (ImageView) findViewById(R.id.head_icon);
        sendNameView = (TextView) findViewById(R.id.gift_send_name);
        sendInfoView = (TextView) findViewById(R.id.gift_send_info);
        giftImageSmall = (ImageView) findViewById(R.id.gift_image_small);
        giftCloseX = (ImageView) findViewById(R.id.gift_x);
        giftCountBox = (LinearLayout) findViewById(R.id.gift_count_box);
    }

    /**
     * Picks one of three cases: a slide's owner, the target user, or no "send to" row at all.
     */
    private void initSendTo() {
        sendToBox = findViewById(R.id.send_to_box);
        sendToIcon = (ImageView) findViewById(R.id.send_to_icon);
        sendToText = (TextView) findViewById(R.id.tv_send_to);
        if (sendToSlide && slide != null) {
            sendToBox.setVisibility(View.VISIBLE);
            ImageLoader.loadImageAuto(context, slide.getUserIcon(), R.mipmap.mine_unlogin,
                    sendToIcon);
            sendToText.setText("送给 " + slide.getUserName());
        } else if (targetType.equals("type_user") && user != null) {
            sendToBox.setVisibility(View.VISIBLE);
            ImageLoader.loadImageAuto(context, user.getIcon(), R.mipmap.mine_unlogin,
                    sendToIcon);
            sendToText.setText("送给 " + user.getName());
        } else {
            sendToBox.setVisibility(View.GONE);
        }
    }

    /**
     * The fixed counts are listed in the order 88, 66, 10, 1 and shown top to bottom in the
     * vertical list; the row at the last index has its divider hidden.
     */
    private List<CountItem> countItems = new ArrayList<>();
    private void initCountItems() {

        countItems.add(new CountItem(88, "恭喜发财"));
        countItems.add(new CountItem(66, "好运连连"));
        countItems.add(new CountItem(10, "十全十美"));
        countItems.add(new CountItem(1, "一帆风顺"));
    }


    /**
     * Runs asynchronously at creation and again after a recharge. A response with no body or no
     * data is ignored and leaves the panel as it is, while a network failure passes null on, which
     * dismisses the dialog.
     */
    private void loadGiftInfos() {
        Call<BaseResponse<VideoGiftInfos>> call = RetrofitManager.getInstance()
                .getApi()
                .getVideoGiftInfos();

        call.enqueue(new Callback<BaseResponse<VideoGiftInfos>>() {
            @Override
            public void onResponse(Call<BaseResponse<VideoGiftInfos>> call,
                                   Response<BaseResponse<VideoGiftInfos>> response) {

                if (response == null || response.body() == null || response.body().data
                        == null) {
                    return;
                }

                VideoGiftInfos giftInfos = response.body().data;
                bindGiftInfos(giftInfos);
            }

            @Override
            public void onFailure(Call<BaseResponse<VideoGiftInfos>> call, Throwable t) {
                bindGiftInfos(null);
            }
        });
    }

    /**
     * A null catalogue or an empty gift list closes the dialog through the overridden dismiss.
     * Balances arrive as strings and go through Integer.parseInt, so a non-numeric value throws; a
     * missing one shows "0". The wealth row changes only when both the icon and the text are
     * present.
     */
    private void bindGiftInfos(VideoGiftInfos giftInfos) {
        if(giftInfos == null || !EmptyCheckUtil.hasCollectionItems(giftInfos.gift_list)) {
            dismiss();
            return;
        }
        this.giftInfos = giftInfos;

        if (EmptyCheckUtil.hasText(giftInfos.diamond_count)) {
            diamondCountView.setText(TextFormatUtil.formatCount(Integer.parseInt(giftInfos.diamond_count)));
        }else {
            diamondCountView.setText("0");
        }

        if (EmptyCheckUtil.hasText(giftInfos.bean_count)) {
            beanCountView.setText(TextFormatUtil.formatCount(Integer.parseInt(giftInfos.bean_count)));
        }else{
            beanCountView.setText("0");
        }

        if (EmptyCheckUtil.hasText(giftInfos.wealth_level_icon) &&
                EmptyCheckUtil.hasText(giftInfos.wealth_upgrade_text)) {
            setWealthLevel(giftInfos.wealth_level_icon, giftInfos.wealth_progress, giftInfos
                    .wealth_upgrade_text);
        }

        setupGiftPages();
    }

    //分离礼物到每页
    private Map<Integer, List<VideoGiftItem>> giftsByPage = new LinkedHashMap<>();
    /**
     * Dots are hidden when everything fits on one page (8 or fewer gifts); otherwise old dots are
     * cleared and one dot is added per page as that page's first gift is placed.
     */
    private void setupGiftPages() {

        if (giftInfos.gift_list.size() <= NUM_COLUMNS * NUM_ROWS) {
            dotGroup.setVisibility(View.GONE);
        }else {
            dotGroup.setVisibility(View.VISIBLE);
            dotGroup.removeAllViews();
        }

        giftsByPage.clear();

        for (int i = 0; i < giftInfos.gift_list.size(); i++) {//分页
            VideoGiftItem giftItem = giftInfos.gift_list.get(i);
            // Integer division picks the page: gifts 0 to 7 go to page 0 and gifts 8 to 15 to page
            // 1.
            Integer index = i / (NUM_COLUMNS * NUM_ROWS);
            // Only the first gift of a page creates its list and its dot. The LinkedHashMap keeps
            // pages in creation order, which buildGridPages relies on.
            if (giftsByPage.get(index) == null) {
                List<VideoGiftItem> items = new ArrayList<>();
                items.add(giftItem);
                giftsByPage.put(index,items);
                addDot(index);
            }else {
                giftsByPage.get(index).add(giftItem);
            }
        }

        buildGridPages();
    }

    //添加分页圆点
    private void addDot(int index) {
        ImageView imageView = new ImageView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(AppUtil.dp2px(6),AppUtil.dp2px(6));
        imageView.setLayoutParams(params);
        if(index==0){
            imageView.setBackgroundResource(R.drawable.shape_oval_dot__alpha_sixty);
        }else{
            imageView.setBackgroundResource(R.drawable.shape_oval_dot_alpha_thirty);
        }
        dotGroup.addView(imageView);
    }

    private List<GridView> gridPages = new ArrayList<>();
    private List<GiftGridAdapter> gridAdapters = new ArrayList<>();
    /**
     * Builds one four-column DividerGridView per page. Each has its own adapter, whose item list
     * is the same list that is stored in giftsByPage. A new pager adapter is installed each time
     * and the pager returns to page 0, so a reload after recharging starts over on the first page.
     */
    @SuppressWarnings("ResourceType")
    private void buildGridPages() {

        gridPages.clear();
        gridAdapters.clear();

        //每个GridView显示一页数据
        for (final Integer index : giftsByPage.keySet()) {

            DividerGridView gridView = new DividerGridView(context);

            gridView.setNormalColor(Color.parseColor("#1affffff"));

            final GiftGridAdapter adapter = new GiftGridAdapter(giftsByPage.get
                    (index));

            gridView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            gridView.setNumColumns(NUM_COLUMNS);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {

                    // isLock is set by getView from lock_icon, so it reflects the last time this
                    // cell was bound.
                    if(adapter.items.get(position).isLock){
                        return;
                    }

                    if(!ready){
                        return;
                    }

                    // The pager's current page is used as the page index, which matches the tapped
                    // grid because only the visible grid can be tapped.
                    selectGift(giftPager.getCurrentItem(), position);
                }
            });

            gridPages.add(gridView);
            gridAdapters.add(adapter);
        }

        VideoGiftViewPagerAdapter adapter = new VideoGiftViewPagerAdapter
                (gridPages);

        giftPager.setAdapter(adapter);
        giftPager.setCurrentItem(0);
    }

    //选择礼物
    private void selectGift(Integer page, int position) {

        for (int i = 0; i < giftsByPage.size(); i ++) {

            List<VideoGiftItem> itemsPerPage = giftsByPage.get(i);

            for (int j = 0; j < itemsPerPage.size(); j ++) {
                VideoGiftItem item = itemsPerPage.get(j);

                if (page == i && j == position) {
                    item.isSelect = true;
                    selectedGift = item;
                    needLocate = true;
                }else {
                    item.isSelect = false;
                }
            }
        }

        updateGridSelection(page, position);

        notifyCountAdapters();
    }

    /**
     * Notifies every grid page adapter, not the count list, so each getView runs again with the
     * new isSelect flags.
     */
    private void notifyCountAdapters(){
        for(int i = 0; i < gridAdapters.size(); i++){
            gridAdapters.get(i).notifyDataSetChanged();
        }
    }

    /**
     * Passing -1 clears the highlight on every page first, so exactly one grid shows a selected
     * cell afterwards.
     */
    private void updateGridSelection(Integer page, int position) {

        for (GridView gridView : gridPages) {
            //先全部不选中
            DividerGridView dividerGridView = (DividerGridView) gridView;
            dividerGridView.setSelectPosition(-1, false);
        }

        DividerGridView selectView = (DividerGridView) gridPages.get(page);
        selectView.setSelectPosition(position, true);
    }

    /**
     * Hides the count list, then sends the selected gift with the current giftCount, which is 1
     * unless a count row was tapped. For example, "type_user" with id 42 sends a null video id and
     * a user id of 42.
     */
    private void sendGift() {

        if(countRecycler.getVisibility() == View.VISIBLE) {
            countRecycler.setVisibility(View.GONE);
        }

        if (selectedGift == null) {
            ToastUtil.showToast(context, "您还没有选择礼物呢！");
            return;
        }

        //若礼物是送给用户主页，则不传视频id
        Call<BaseResponse<VideoSendGiftResponse>> call = RetrofitManager.getInstance()
                .getApi()
                .sendVideoGift("type_video".equals(targetType) ? Integer.valueOf(targetId) : null, selectedGift.gift_id,
                        "type_user".equals(targetType) ? Integer.valueOf(targetId) : null, giftCount);

        call.enqueue(new Callback<BaseResponse<VideoSendGiftResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<VideoSendGiftResponse>> call, Response<BaseResponse<VideoSendGiftResponse>> response) {

                if (response == null || response.body() == null) {
                    return;
                }

                // State 200 starts the animated exit first and then refreshes the balances and
                // wealth row from the response, even though the panel is already sliding out.
                if (response.body().state == 200) {
                    dismissAnimated(true);

                    VideoSendGiftResponse data = response.body().data;

                    if (data != null) {
                        if(EmptyCheckUtil.hasText(data.diamond_count)) {
                            diamondCountView.setText(TextFormatUtil
                                    .formatCount(Integer.parseInt(data.diamond_count)));
                        }

                        if(EmptyCheckUtil.hasText(data.bean_count)) {
                            beanCountView.setText(TextFormatUtil
                                    .formatCount(Integer.parseInt(data.bean_count)));
                        }

                        if (EmptyCheckUtil.hasText(data.wealth_level_icon) &&
                                EmptyCheckUtil.hasText(data.wealth_upgrade_text)) {
                            setWealthLevel(data.wealth_level_icon, data.wealth_progress, data
                                    .wealth_upgrade_text);
                        }
                    }

                }else if (response.body().state == 401001) {//余额不足
                    showChargeDialog();
                }

                // Any error_msg in the data is shown as a toast whatever the state, including
                // after a 401001 charge prompt.
                if(response.body().data != null && EmptyCheckUtil.hasText(response.body().data.error_msg)){
                    ToastUtil.showToast(context, response.body().data.error_msg);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<VideoSendGiftResponse>> call, Throwable t) {

            }
        });
    }

    /**
     * Does nothing when this dialog is no longer showing or a charge prompt is already up. The
     * prompt cannot be cancelled by back press, so the user must choose; confirming opens the
     * diamond store.
     */
    private void showChargeDialog() {

        if (context == null) {
            return;
        }

        if (!isShowing()) {
            return;
        }

        if (chargeDialog != null && chargeDialog.isShowing()) {
            return;
        }

        chargeDialog = new MessageDialog(context);

        chargeDialog.setContentText(MyApplication.getAppString(R.string.charge_tip));
        chargeDialog.setTitleText(MyApplication.getAppString(R.string.tip));
        chargeDialog.setLeftText(MyApplication.getAppString(R.string.cancel));
        chargeDialog.setRightText(MyApplication.getAppString(R.string.confirm));
        chargeDialog.setCancelable(false);
        chargeDialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                openDiamondStore();
            }

            @Override
            public void onNegative() {

            }
        });

        chargeDialog.show();
    }

    /**
     * super.show() runs first because it triggers onCreate on the first show, which creates
     * bottomView. ready flips only when the slide-in finishes.
     */
    @Override
    public void show() {
        super.show();
        final Animation bottomSlideIn = AnimationUtils.loadAnimation(context, R.anim.bottom_slide_in);
        bottomView.startAnimation(bottomSlideIn);
        bottomSlideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ready = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Every dismiss, including the ones from bindGiftInfos and the bean button, goes through the
     * slide-out first. The real Dialog dismiss happens only in hideWithAnimation.
     */
    @Override
    public void dismiss() {
        dismissAnimated(false);
    }

    /**
     * With animated false, the slide-out end calls hideWithAnimation. With animated true, the
     * slide-out end returns early and the gift presentation below finishes the job: fly-in, pulse,
     * info box, pop-in of the close mark and the count, a three-second hold, a fade, then
     * hideWithAnimation.
     */
    public void dismissAnimated(final boolean animated) {
        dismissing = true;
        final Animation bottomSlideOut = AnimationUtils.loadAnimation(context, R.anim.bottom_slide_out);
        bottomView.startAnimation(bottomSlideOut);
        bottomSlideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ready = false;
                dismissing = false;

                if(animated){
                    return;
                }

                hideWithAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if(animated){
            shadeView.setVisibility(View.VISIBLE);
            giftImageTop.setVisibility(View.VISIBLE);

            // selectedGiftIcon is the grid cell view that getView bound for the selected gift, so
            // its position is taken only after a new selection.
            if(needLocate){
                needLocate = false;
                selectedGiftIcon.getLocationOnScreen(selectedGiftLocation);
            }

            giftImageTop.getLocationOnScreen(giftImageLocation);

            //平移动画，位移到另一张图标位置
            ValueAnimator xAnimator = ValueAnimator.ofFloat(selectedGiftLocation[0] - giftImageLocation[0], 0);
            xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float x = (float) animation.getAnimatedValue();
                    giftImageTop.setTranslationX(x);
                }
            });

            xAnimator.setDuration(400);
            xAnimator.start();

            //平移动画，位移到另一张图标位置
            ValueAnimator yAnimator = ValueAnimator.ofFloat(selectedGiftLocation[1] - giftImageLocation[1], 0);
            yAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float y = (float) animation.getAnimatedValue();
                    giftImageTop.setTranslationY(y);
                }
            });

            yAnimator.setDuration(400);
            yAnimator.start();

            //礼物图标到达另一次位置后开始执行晃动动画
            yAnimator.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    //图标缩放动画
                    ValueAnimator animator = ValueAnimator.ofFloat(1, 1.2f);
                    animator.setDuration(500);
                    animator.setRepeatCount(3);
                    animator.setRepeatMode(ValueAnimator.REVERSE);
                    animator.start();
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float sc = (float) animation.getAnimatedValue();
                            giftImageTop.setScaleX(sc);
                            giftImageTop.setScaleY(sc);
                        }
                    });

                    //信息框动画
                    ValueAnimator animator2 = ValueAnimator.ofFloat(AppUtil.dp2px(44), 0);
                    animator2.setDuration(200);
                    animator2.start();
                    animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            giftLeftBox.setVisibility(View.VISIBLE);
                            float y = (float) animation.getAnimatedValue();
                            giftLeftBox.setTranslationY(y);
                        }
                    });

                    //在信息框动画执行结束后开始执行x和数量的缩放动画
                    animator2.addListener(new AnimatorEndListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            giftCloseX.setVisibility(View.VISIBLE);
                            giftCountBox.setVisibility(View.VISIBLE);

                            // Both views start at 2.4 scale so the first frame of the pop-in below
                            // matches its starting value.
                            giftCloseX.setScaleX(2.4f);
                            giftCloseX.setScaleY(2.4f);

                            giftCountBox.setScaleX(2.4f);
                            giftCountBox.setScaleY(2.4f);


                            final LikeButton.CubicBezier startInter = LikeButton.CubicBezier.create(0f,0.4f,0.2f,1f);
                            final LikeButton.CubicBezier endInter = LikeButton.CubicBezier.create(0f,0.6f,1.5f,1f);

                            //x和数量框的缩放动画
                            ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0,1f);
                            scaleAnimator.setDuration(300);
                            scaleAnimator.start();
                            scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float rawScale = (float) animation.getAnimatedValue();
                                    float startScale = LikeButton.CubicBezier.solve(startInter, rawScale);
                                    // 3.4 − (v × 1.4 + 1.0) equals 2.4 − 1.4v, so a curve value of
                                    // 0 gives the preset 2.4 and a value of 1 gives normal size
                                    // 1.0.
                                    float endScale = 3.4f - (LikeButton.CubicBezier.valueAt(endInter, startScale) * 1.4f + 1.0f);
                                    giftCloseX.setScaleX(endScale);
                                    giftCloseX.setScaleY(endScale);
                                    giftCountBox.setScaleX(endScale);
                                    giftCountBox.setScaleY(endScale);
                                }
                            });
                            scaleAnimator.addListener(new AnimatorEndListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // After a 3000ms hold, posts the event with the count, gift
                                    // and item id, and reloads the topic bridge. It then fades the
                                    // four presentation views over 300ms, and 200ms later starts
                                    // the shade fade and the real dismiss.
                                    MyApplication.getMainHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            VideoSendGiftEvent event = new VideoSendGiftEvent("");
                                            event.num = giftCount;
                                            event.videoGiftItem = selectedGift;
                                            event.itemId = itemId;
                                            EventBus.getDefault().post(event);

                                            TopicRnBridge.getInstance().reload();

                                            //3秒后开始隐藏动画
                                            ValueAnimator hideAnimator = ValueAnimator.ofFloat(1f, 0f);
                                            hideAnimator.setDuration(300);
                                            hideAnimator.start();
                                            hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                @Override
                                                public void onAnimationUpdate(ValueAnimator animation) {
                                                    float value = (float) animation.getAnimatedValue();
                                                    giftImageTop.setAlpha(value);
                                                    giftLeftBox.setAlpha(value);
                                                    giftCloseX.setAlpha(value);
                                                    giftCountBox.setAlpha(value);

                                                    // The last frame reports exactly 0. Alpha goes back
                                                    // to 1 and the views are set invisible, so the next
                                                    // presentation starts opaque.
                                                    if (value == 0f) {
                                                        giftImageTop.setAlpha(1f);
                                                        giftLeftBox.setAlpha(1f);
                                                        giftCloseX.setAlpha(1f);
                                                        giftCountBox.setAlpha(1f);

                                                        giftImageTop.setVisibility(View.INVISIBLE);
                                                        giftLeftBox.setVisibility(View.INVISIBLE);
                                                        giftCloseX.setVisibility(View.INVISIBLE);
                                                        giftCountBox.setVisibility(View.INVISIBLE);
                                                    }
                                                }
                                            });

                                            MyApplication.getMainHandler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideWithAnimation();
                                                }
                                            }, 200);


                                        }
                                    }, 3 * 1000);
                                }
                            });
                        }
                    });
                }
            });

            // Fills the presentation views: the gift image, the current user's avatar and name,
            // the gift name and a small copy of the icon.
            ImageLoader.loadImageDirect(context, selectedGift.icon, R.drawable.live_gift_pic,  giftImageTop);

            User user = ApiClient.getCurrentUser();
            String appRoot = AppConfig.getUserRootDir();
            String userIcon = user.getIcon();
            ImageLoader.loadImageWithPrefixTransformed(context, appRoot, userIcon, R.mipmap.mine_unlogin, headIcon);
            sendNameView.setText(user.getName());
            sendInfoView.setText("送了"+selectedGift.name);
            ImageLoader.loadImageDirect(context, selectedGift.icon, R.drawable.live_gift_pic, giftImageSmall);
            // The local string shadows the field and holds its digits. Each digit maps to a
            // drawable named gift_count_<digit>, so 88 becomes two gift_count_8 images.
            // getIdentifier returns 0 for a missing name, and that case falls back to
            // gift_count_0.
            String giftCount = "" + this.giftCount;
            giftCountBox.removeAllViews();

            for (int i = 0; i < giftCount.length(); i++) {
                String temp = giftCount.substring(i,i+1);

                int res = MyApplication.getContext().getResources()
                        .getIdentifier("gift_count_" + temp,"drawable","cn.galvivo");

                ImageView imageView = new ImageView(context);

                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(AppUtil.dp2px(14),AppUtil.dp2px(20));

                imageView.setLayoutParams(params);

                if (res > 0) {
                    imageView.setImageResource(res);
                }else {
                    imageView.setImageResource(R.drawable.gift_count_0);
                }

                giftCountBox.addView(imageView);

            }
        }
    }

    /**
     * Skipped when the dialog is no longer showing or a fade is already running. Fades the shade
     * over 300ms and then calls the base Dialog's dismiss, bypassing this class's override to
     * avoid looping. The EventBus unregister runs right away, not at the end of the fade.
     */
    private void hideWithAnimation() {

        if(!isShowing()){
            return;
        }

        if(dismissStarted){
            return;
        }

        dismissStarted = true;

        ValueAnimator hideAnimator = ValueAnimator.ofFloat(1f, 0f);
        hideAnimator.setDuration(300);
        hideAnimator.start();
        hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                shadeView.setAlpha(value);
                if (value == 0f) {

                    dismissStarted = false;

                    VideoSendGiftDialog.super.dismiss();

                    shadeView.setAlpha(1f);
                    shadeView.setVisibility(View.INVISIBLE);
                }
            }
        });

        if(eventBusRegistered){
            EventBus.getDefault().unregister(this);
            eventBusRegistered = false;
        }
    }


    /**
     * Delivered only while registered, which happens after the store has been opened. It reloads
     * the catalogue, so the balances refresh and the grids are rebuilt from page 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void upDataDiamondCount(RechargeSuccessEvent event) {

        if(isShowing()) {
            loadGiftInfos();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * The size check skips dot updates when fewer dots exist than the page index. Every dot is
     * dimmed first, then the selected page's dot gets the "_sixty" drawable.
     */
    @Override
    public void onPageSelected(int page) {

        if (dotGroup.getChildCount() > page) { //防止空指针

            for (int i = 0; i < dotGroup.getChildCount(); i++) {
                dotGroup.getChildAt(i).setBackgroundResource(R.drawable.shape_oval_dot_alpha_thirty);
                if(i==page){
                    dotGroup.getChildAt(i).setBackgroundResource(R.drawable.shape_oval_dot__alpha_sixty);
                }
            }
        }
    }

    /**
     * Every button requires ready and not dismissing. The top area is also ignored while the shade
     * is visible, which is during the post-send presentation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_diamond_count:   //跳转购买钻石页面
                if(!ready){
                    return;
                }

                if(dismissing){
                    return;
                }
                openDiamondStore();
                StatSender.reportEventId(10031);
                break;
            case R.id.tv_send_gift:   //送礼物
                if (!ready){
                    return;
                }
                if(dismissing){
                    return;
                }
                sendGift();
                break;

            case R.id.tv_color_bean_count:   //color_bean

                if(!ready){
                    return;
                }
                if(dismissing){
                    return;
                }

                // Jumps to the bean route, then closes this dialog; without a route the tap does
                // nothing.
                if(giftInfos != null &&  giftInfos.bean_route != null) {
                    UnifyJumpHandler.INS.jump(getContext(), giftInfos.bean_route, false);
                    dismiss();
                }

                break;
            case R.id.top_view:   //退出

                if(shadeView.getVisibility() == View.VISIBLE){
                    return;
                }

                if(!ready){
                    return;
                }

                if(dismissing){
                    return;
                }
                dismiss();
                break;
            case R.id.send_gift_count_box:   //显示或隐藏礼物数量

                if (!ready) {
                    return;
                }
                if(dismissing){
                    return;
                }

                if (countRecycler.getVisibility() == View.VISIBLE) {
                    countRecycler.setVisibility(View.GONE);
                } else {
                    countRecycler.setVisibility(View.VISIBLE);
                }

                break;
        }
    }


    /**
     * Starts at 1, changes only when a count row is tapped, and keeps its value across sends while
     * the dialog instance lives.
     */
    private int giftCount = 1;

    /**
     * Shares its item list with giftsByPage, so isSelect changes made in selectGift appear on the
     * next rebind.
     */
    public class GiftGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public GiftGridAdapter(List<VideoGiftItem> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        private List<VideoGiftItem> items;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            GiftViewHolder holder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_video_gift_item,parent,false);
                holder = new GiftViewHolder();

                holder.coinIcon = (ImageView) convertView.findViewById(R.id.iv_gift_coin);//礼物图标
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_gift_name);//礼物名
                holder.priceView = (TextView) convertView.findViewById(R.id.tv_gift_price);//价格
                holder.couponCountView = (TextView) convertView.findViewById(R.id.tv_food_coupon_count);//零食件数量
                holder.lockIcon = (ImageView) convertView.findViewById(R.id.lock_icon);
                holder.lockView = (LinearLayout) convertView.findViewById(R.id.lock_view);
                holder.tagView = (ImageView) convertView.findViewById(R.id.tag_view);

                convertView.setTag(holder);
            }else {
                holder = (GiftViewHolder)convertView.getTag();
            }

            VideoGiftItem giftItem = items.get(position);

            if(giftItem.isSelect){
                selectedGiftIcon = holder.coinIcon;
            }

            holder.nameView.setText(giftItem.name);
            ImageLoader.loadImageDirect(context, giftItem.icon, R.drawable.live_gift_pic, holder.coinIcon);
            // Only the diamond and bean kinds set up the price row. Each gets its own currency
            // icon on the right, and setCompoundDrawables draws with the drawable's bounds, which
            // is why setBounds runs first.
            boolean isBeanGift = VideoGiftItem.KIND_BEAN_GIFT.equals(giftItem.kind);
            boolean isDiamondGift = VideoGiftItem.KIND_DIAMOND_GIFT.equals(giftItem.kind);

            if (isDiamondGift) {
                holder.priceView.setVisibility(View.VISIBLE);
                holder.couponCountView.setVisibility(View.GONE);
                holder.priceView.setText(giftItem.price);

                Drawable priceDrawable = MyApplication.getContext().getResources().getDrawable(R.drawable.live_gift_diamond_icon_small);

                if(priceDrawable != null) {
                    priceDrawable.setBounds(0,0, priceDrawable.getMinimumWidth(), priceDrawable.getMinimumHeight());
                }

                holder.priceView.setCompoundDrawables(null, null, priceDrawable, null);

            }else if(isBeanGift) {
                holder.priceView.setVisibility(View.VISIBLE);
                holder.couponCountView.setVisibility(View.GONE);
                holder.priceView.setText(giftItem.price);

                Drawable priceDrawable = MyApplication.getContext().getResources().getDrawable(R.drawable.color_bean_small);

                if(priceDrawable != null) {
                    priceDrawable.setBounds(0,0, priceDrawable.getMinimumWidth(), priceDrawable.getMinimumHeight());
                }

                holder.priceView.setCompoundDrawables(null, null, priceDrawable, null);
            }

            //处理礼物tag
            boolean hasTagUrl = EmptyCheckUtil.hasText(giftItem.tag_url);
            if(hasTagUrl){
                ImageLoader.loadImageDirect(context, giftItem.tag_url, 0, holder.tagView);
                holder.tagView.setVisibility(View.VISIBLE);
            }

            // isLock is recomputed on each bind from whether lock_icon has text, and the grid
            // click handler reads it to ignore locked gifts.
            boolean hasLockIcon = EmptyCheckUtil.hasText(giftItem.lock_icon);

            if(hasLockIcon){
                ImageLoader.loadImageDirect(context, giftItem.lock_icon, 0, holder.lockIcon);
                holder.lockView.setVisibility(View.VISIBLE);
                holder.lockIcon.setVisibility(View.VISIBLE);
                giftItem.isLock = true;
            }else {
                giftItem.isLock = false;
            }

            return convertView;
        }

        public class GiftViewHolder {
            private ImageView coinIcon;
            private TextView nameView;
            private TextView priceView;
            private TextView couponCountView;
            private LinearLayout lockView;
            private ImageView lockIcon;
            private ImageView tagView;

        }
    }

    /**
     * Serves prebuilt grid views. instantiateItem adds the page and returns it as its key, and
     * isViewFromObject matches by identity. The list it holds is the gridPages field itself, which
     * buildGridPages clears and refills before installing a new adapter.
     */
    public class VideoGiftViewPagerAdapter extends PagerAdapter {
        private List<GridView> pages;

        public VideoGiftViewPagerAdapter(List<GridView> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * The two kind constants select the price icon in getView; isSelect and isLock are set by this
     * class's code during selection and binding.
     */
    public static class VideoGiftItem implements BaseBean {

        public static final String KIND_DIAMOND_GIFT = "diamond_gift";

        public static final String KIND_BEAN_GIFT = "bean_gift";

        public String gift_id;
        public String kind;
        public String name;
        public String icon;
        public String price;
        public boolean isSelect;
        public String tag_url;
        public String lock_icon;
        public boolean isLock;

    }

    /**
     * Balances are numeric strings parsed with Integer.parseInt, bean_route is passed unchanged to
     * UnifyJumpHandler, and wealth_progress is a fraction scaled by 100 in setWealthLevel.
     */
    public static class VideoGiftInfos implements BaseBean {
        public String diamond_count;//钻石余额
        public String bean_count;//color_bean 余额
        public Map<?, ?> bean_route;
        public List<VideoGiftItem> gift_list;//礼物列表
        public String wealth_level_icon;
        public float wealth_progress;
        public String wealth_upgrade_text;
    }

    /**
     * Carries the balances and wealth data after a send; error_msg is toasted whenever it has
     * text.
     */
    public static class VideoSendGiftResponse implements BaseBean {
        public String diamond_count;
        public String food_coupon_count;
        public String bean_count;
        public String wealth_level_icon;
        public float wealth_progress;
        public String wealth_upgrade_text;
        public String error_msg;
    }

    /**
     * Shows one row per count choice and hides the divider on the last row.
     */
    private class CountAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            bindHolder((CountViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return createHolder(parent, viewType);
        }

        public CountViewHolder createHolder(ViewGroup parent, int viewType){
            return new CountViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.item_count_gift,parent, false));
        }

        public void bindHolder(CountViewHolder holder, int position){
            CountItem item = countItems.get(position);

            holder.setCountItem(item);

            holder.countView.setText(""+item.count);
            holder.infoView.setText(item.label);

            if(position==countItems.size()-1){
                holder.dividerView.setVisibility(View.GONE);
            }else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return countItems.size();
        }

        /**
         * The row's CountItem is replaced on every bind, so a tap always uses the count currently
         * shown. The tap closes the list, updates the count label and sets giftCount.
         */
        public class CountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{


            private CountItem countItem;
            private TextView countView;
            private TextView infoView;
            private View dividerView;

            public void setCountItem(CountItem countItem) {
                this.countItem = countItem;
            }

            public CountViewHolder(View itemView) {
                super(itemView);

                countView = (TextView) itemView.findViewById(R.id.count);
                infoView = (TextView) itemView.findViewById(R.id.info);
                dividerView = itemView.findViewById(R.id.divider);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                countRecycler.setVisibility(View.GONE);
                countText.setText(""+countItem.count);

                giftCount = this.countItem.count;
            }
        }
    }

    /**
     * A count choice: the number of gifts to send and the label shown beside it.
     */
    private class CountItem{
        public int count;
        public String label;

        public CountItem(int count, String label){
            this.count = count;
            this.label = label;
        }
    }

    /**
     * Registers for the recharge event before starting the store, so returning after a purchase
     * reloads the catalogue. The flag guards against registering twice, which EventBus rejects.
     */
    private void openDiamondStore(){

        if(!eventBusRegistered){
            EventBus.getDefault().register(this);
            eventBusRegistered = true;
        }

        DiamondGoodsActivity.start(context, "video_detail");

    }
}
