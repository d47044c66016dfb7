/*
 * Shows a full-width bottom sheet for a live room: the previous hour's top user, the current
 * hourly ranking and the viewer's own row, with a rules web page that slides in over the ranking.
 * loadRank fetches both rankings for roomId in one response, and bindRank fills only the tab
 * chosen by switchRankTab, which it reads through isHostRank, so a tab change must happen before
 * the reload. bindRank also starts a countdown from the server's expiry that closes the dialog
 * when it runs out. Follow taps run a blocking server call on a worker thread and report success
 * to OnFollowListener on the main thread.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.av.model.bean.LiveHourRankResponse;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.UserLevelView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.webview.DefaultWebView;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ToastUtil;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 每小时热力值排行榜
 *
 */
public class LiveUserTimeRankDialog extends Dialog implements View.OnClickListener {

    /**
     * The viewer's own level appears in one of two ways: wealthLevelIcon shows an image on the
     * audience tab, and levelView shows a numeric level on the host tab.
     */
    private ImageView wealthLevelIcon;
    private UserLevelView levelView;
    private interface Msgs{
        /**
         * What code for the once-per-second countdown tick that expireHandler handles.
         */
        public static final int ID_COUNT_DOWN = 1074;	//倒计时
    }

    private RelativeLayout rootLayout;

    private TextView rankTitleText;
    private TextView userNameText;
    private ImageView userIconView;
    private TextView followText;

    private RelativeLayout rankLayout;
    private TextView hourTens;
    private TextView hourOnes;
    private TextView minuteTens;
    private TextView minuteOnes;

    private ImageView helpIcon;
    private TextView hostTab;
    private TextView audioTab;
    private RecyclerView hostRecycler;
    private RecyclerView guestRecycler;

    private RelativeLayout currentItemLayout;
    private TextView currentRankText;
    private ImageView currentIconView;
    private TextView currentNameText;
    private RelativeLayout levelLayout;
    private TextView diamondText;
    private TextView diamondDistanceText;

    private RelativeLayout helpLayout;
    private DefaultWebView ruleWebView;
    private ImageView backIcon;

    private RankAdapter hostAdapter;
    private RankAdapter guestAdapter;

    private Context context;

    //房间ID
    private String roomId;

    //true 主播榜 false 观众榜
    private boolean isHostRank;

    //true help滑到前面的，false rank滑到前面
    private boolean isHelpSide;

    //是否正在动画
    private boolean isAnimating;

    //显示宽度，滑动距离
    private int slideWidth;

    //开始计时的时间
    private long startTimeMillis;

    //过期几秒后过期
    private int expireSeconds;

    /**
     * Id of last hour's top host. It is filled only while the host tab is bound, and followUser
     * refuses a blank value.
     */
    private String topUserId;
    //关注成功监听
    private OnFollowListener followListener;

    public interface OnFollowListener {
        void onFollowSuccess(String userId, int followState);
    }

    /**
     * Bound to the thread that builds the dialog. Each tick recomputes the remaining time from the
     * wall clock rather than counting ticks, so a late message does not add drift.
     */
    private Handler expireHandler =  new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == Msgs.ID_COUNT_DOWN) {

                // Integer division of the elapsed milliseconds. With expireSeconds=90 and 30400 ms
                // elapsed, 30400/1000=30, so 60 seconds are left.
                int second = (int)(expireSeconds - (System.currentTimeMillis() - startTimeMillis) / 1000);

                // At exactly 0 it still shows 00:00 and schedules one more tick. The next tick
                // gives a negative value and closes the dialog.
                if(second >= 0) {
                    showCountdown(second);
                    expireHandler.sendEmptyMessageDelayed(Msgs.ID_COUNT_DOWN, 1000);
                }else{
                    expireHandler.removeMessages(Msgs.ID_COUNT_DOWN);
                    // dismiss() also clears pending ticks. The isShowing check skips closing a
                    // dialog that is no longer on screen.
                    if(isShowing()) {
                        dismiss();
                    }
                }
            }
        }
    };

    public LiveUserTimeRankDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        // requestWindowFeature has to run before setContentView, which happens later in onCreate,
        // so it is called in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public LiveUserTimeRankDialog(Context context) {
        // A theme of 0 makes Dialog use the context's default dialog theme.
        this(context, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live_user_time_rank);
        initViews();
    }

    private void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // A dim amount of 0 leaves the content behind undimmed. The width is set to the full
        // screen width and the gravity pins the sheet to the bottom edge.
        lp.dimAmount = 0;
        lp.width = MyApplication.getScreenRect().width();
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(lp);

        rootLayout = (RelativeLayout) findViewById(R.id.ll_root_view);
        rankTitleText = (TextView) findViewById(R.id.tv_user_rank);
        userNameText = (TextView) findViewById(R.id.tv_user_name);
        userIconView = (ImageView) findViewById(R.id.iv_user_icon);
        userIconView.setOnClickListener(this);
        followText = (TextView) findViewById(R.id.tv_follow);
        followText.setOnClickListener(this);

        rankLayout = (RelativeLayout) findViewById(R.id.rl_rank);
        hourTens = (TextView) findViewById(R.id.tv_time1);
        hourOnes = (TextView) findViewById(R.id.tv_time2);
        minuteTens = (TextView) findViewById(R.id.tv_time3);
        minuteOnes = (TextView) findViewById(R.id.tv_time4);

        helpIcon = (ImageView) findViewById(R.id.iv_help);
        helpIcon.setOnClickListener(this);
        hostTab = (TextView) findViewById(R.id.tv_host_rank);
        hostTab.setOnClickListener(this);
        audioTab = (TextView) findViewById(R.id.tv_audio_rank);
        audioTab.setOnClickListener(this);

        hostRecycler = (RecyclerView) findViewById(R.id.rcv_host);
        guestRecycler = (RecyclerView) findViewById(R.id.rcv_guest);

        currentItemLayout = (RelativeLayout) findViewById(R.id.rl_current_item);
        currentRankText = (TextView) findViewById(R.id.tv_current_rank);
        currentIconView = (ImageView) findViewById(R.id.iv_current_icon);
        currentIconView.setOnClickListener(this);
        currentNameText = (TextView) findViewById(R.id.tv_current_name);
        levelLayout = (RelativeLayout) findViewById(R.id.rl_level);

        diamondText = (TextView) findViewById(R.id.tv_get_diamond);
        diamondDistanceText = (TextView) findViewById(R.id.tv_diamond_distance);

        helpLayout = (RelativeLayout) findViewById(R.id.rl_help);
        // The help panel starts hidden and the rank panel is in front, which matches the default
        // isHelpSide of false.
        helpLayout.setVisibility(View.GONE);

        backIcon = (ImageView) findViewById(R.id.iv_back);
        backIcon.setOnClickListener(this);
        ruleWebView = (DefaultWebView) findViewById(R.id.dwv_url);
        wealthLevelIcon = (ImageView) findViewById(R.id.iv_wealth_level);
        levelView = (UserLevelView) findViewById(R.id.ulv_level);

        hostRecycler.setLayoutManager(new MyLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        hostAdapter = new RankAdapter(true);
        hostRecycler.setAdapter(hostAdapter);

        guestRecycler.setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayout.VERTICAL, false));
        guestAdapter = new RankAdapter(false);
        guestRecycler.setAdapter(guestAdapter);

        // The host tab is the default, so the first loadRank binds anchor_rank.
        switchRankTab(true);

        // slideWidth is the screen width, so each panel moves completely off screen during a
        // slide.
        slideWidth = MyApplication.getScreenRect().width();
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    /**
     * Must be called before loadRank. The id is passed into the request without any check.
     */
    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /**
     * Highlights the chosen tab with larger text, the accent colour and the yellow background, and
     * gives the other tab the muted style. It shows the chosen recycler, hides the other and
     * records the choice in isHostRank for the next bindRank.
     */
    private void switchRankTab(boolean isHostTab) {
        if(isHostTab) {
            hostTab.setTextSize(17);
            hostTab.setTextColor(Color.parseColor("#ff552d"));
            hostTab.setBackgroundResource(R.drawable.shape_rount_rect_yellow);

            audioTab.setTextSize(16);
            audioTab.setTextColor(Color.parseColor("#ccffffff"));//透明度80%
            audioTab.setBackgroundResource(R.drawable.shape_round_rect_white);

            hostRecycler.setVisibility(View.VISIBLE);
            guestRecycler.setVisibility(View.GONE);

            isHostRank = true;
        }else{

            audioTab.setTextSize(17);
            audioTab.setTextColor(Color.parseColor("#ff552d"));
            audioTab.setBackgroundResource(R.drawable.shape_rount_rect_yellow);

            hostTab.setTextSize(16);
            hostTab.setTextColor(Color.parseColor("#ccffffff"));//透明度80%
            hostTab.setBackgroundResource(R.drawable.shape_round_rect_white);

            hostRecycler.setVisibility(View.GONE);
            guestRecycler.setVisibility(View.VISIBLE);

            isHostRank = false;
        }
    }

    /**
     * Requests the hourly ranking for roomId, passing 0 as the second argument. Retrofit calls
     * back on the main thread on Android, so bindRank can touch views directly. The views it
     * writes are created in onCreate, so the response has to arrive after the dialog has been
     * created.
     */
    public void loadRank() {
        RetrofitManager.getInstance().getApi().getLiveHourRank(roomId, 0).enqueue(new Callback<BaseResponse<LiveHourRankResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<LiveHourRankResponse>> call, Response<BaseResponse<LiveHourRankResponse>> response) {

                // Retrofit gives a null body for a non-2xx status. In that case nothing is bound
                // and the dialog keeps its earlier content.
                if(null != response && null != response.body()){
                    BaseResponse<LiveHourRankResponse> body = response.body();
                    bindRank(body.data);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<LiveHourRankResponse>> call, Throwable t) {
                // On a network failure the screen is left unchanged.
                call.cancel();
            }
        });
    }

    /**
     * Null data returns before the countdown starts, so no tick is scheduled.
     */
    private void bindRank(LiveHourRankResponse rankResponse) {

        if(null == rankResponse) {
            return;
        }

        // expire counts seconds from now. startTimeMillis anchors it so each tick can subtract the
        // elapsed time. The first value is drawn at once, and the handler takes over one second
        // later.
        expireSeconds = rankResponse.expire;
        startTimeMillis = System.currentTimeMillis();
        showCountdown(expireSeconds);
        expireHandler.sendEmptyMessageDelayed(Msgs.ID_COUNT_DOWN, 1000);

        LiveHourRankResponse.LiveHourRank rank;

        // The host branch updates topUserId only when the whole path down to user_info is
        // non-null. Otherwise the value from an earlier bind stays.
        if(isHostRank) {
            rank = rankResponse.anchor_rank;
            //关注按钮
            if(null != rankResponse.anchor_rank && null != rankResponse.anchor_rank.last_hour_top &&
                    null != rankResponse.anchor_rank.last_hour_top.user_info) {

                topUserId = rankResponse.anchor_rank.last_hour_top.user_info.id;
            }

            // The adapter's list reference is replaced and the whole list is redrawn.
            hostAdapter.rankingList = rank.ranking_list;
            hostAdapter.notifyDataSetChanged();
        }else{
            rank = rankResponse.guys_rank;
            guestAdapter.rankingList = rank.ranking_list;

            guestAdapter.notifyDataSetChanged();
        }

        SpannableString styledText = new SpannableString("上一小时 第一名");
        // The title has eight characters. Indices 4 to 8 cover the space and the three characters
        // after it, which get the highlight colour.
        styledText.setSpan(new ForegroundColorSpan(Color.parseColor("#ffe268")), 4, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        rankTitleText.setText(styledText);

        if(null != rank.last_hour_top){

            // The follow button shows only on the host tab, only when follow_state is 0, and only
            // when the top user's id differs from the signed-in user's id in MySelfInfo. Every
            // other case hides it.
            if(rank.last_hour_top.follow_state == 0 && isHostRank){
                followText.setVisibility(View.VISIBLE);
                if(null != rank.last_hour_top.user_info && null != rank.last_hour_top.user_info.id && rank.last_hour_top.user_info.id.equals(MySelfInfo.getInstance().getId())){
                    followText.setVisibility(View.GONE);
                }
            }else {
                followText.setVisibility(View.GONE);
            }
            if(null != rank.last_hour_top.user_info){
                ImageLoader.loadImageTransformed(getContext(), rank.last_hour_top.user_info.icon,
                        R.drawable.live_hour_portrait, userIconView);
                userNameText.setText(rank.last_hour_top.user_info.name);
            }
        }

        if(null != rank.mine){
            currentRankText.setText(rank.mine.rank + "");
            if(null != rank.mine.user_info){
                ImageLoader.loadImageTransformed(getContext(), rank.mine.user_info.icon,
                        R.mipmap.mine_unlogin, currentIconView);
                currentNameText.setText(rank.mine.user_info.name);
            }

            // level_icon is a number on the host tab, parsed for UserLevelView, and an image URL
            // on the audience tab. Integer.parseInt throws NumberFormatException if a host-tab
            // value is not a decimal integer.
            if(isHostRank){
                levelView.setVisibility(View.VISIBLE);
                wealthLevelIcon.setVisibility(View.GONE);
                levelView.setUserLevel(Integer.parseInt(rank.mine.level_icon));
            }else {
                levelView.setVisibility(View.GONE);
                wealthLevelIcon.setVisibility(View.VISIBLE);
                ImageLoader.loadImageDirect(getContext(), rank.mine.level_icon,
                        0, wealthLevelIcon);
            }

            // Text, number and unit are joined with no separator. For example, a prefix, 1200 and
            // a unit become a single string.
            diamondText.setText(rank.mine.score_text + rank.mine.score_number + rank.mine.score_kind);
            diamondDistanceText.setText(rank.mine.text);
        }

        // The rules page loads only when rule_url has text. It stays in the hidden help panel
        // until the help icon slides it in.
        if(EmptyCheckUtil.hasText(rankResponse.rule_url)){
            ruleWebView.loadUrl(rankResponse.rule_url);
        }
    }

    /**
     * 显示倒计时
     */
    private void showCountdown(int second) {

        // Splits the seconds into minutes and seconds and writes one digit per view. The first two
        // views get the minute digits and the last two get the second digits. For example, 125
        // seconds gives m=2 and s=5, shown as 0,2,0,5. Above 99 minutes the first view holds more
        // than one digit: 6000 seconds gives m=100, shown as "10" and "0".
        int m = second / 60;
        int s = second % 60;

        hourTens.setText(m / 10 + "");
        hourOnes.setText(m % 10 + "");
        minuteTens.setText(s / 10 + "");
        minuteOnes.setText(s % 10 + "");
    }

    @Override
    public void onClick(View v) {
        // Back and help set the target side and then start a slide. A tab tap switches first and
        // then reloads, because bindRank reads isHostRank to decide what to bind.
        switch (v.getId()) {
            case R.id.iv_back:
                isHelpSide = false;
                // A tap while a slide is running only updates isHelpSide. No second animator is
                // started.
                if(!isAnimating) {
                    startSlideAnimation();
                }
                break;

            case R.id.iv_help:
                isHelpSide = true;
                if(!isAnimating) {
                    startSlideAnimation();
                }
                break;

            case R.id.tv_audio_rank:
                switchRankTab(false);
                // Every tab tap reloads, even a tap on the tab that is already selected.
                loadRank();
                break;

            case R.id.tv_host_rank:
                switchRankTab(true);
                loadRank();
                break;

            case R.id.tv_follow:

                // topUserId stays null until a host-tab bind has found a top user, and followUser
                // rejects a null id with a toast.
                followUser(topUserId);
                break;
        }
    }

    /**
     * A blank id shows a toast and stops. Otherwise ServerApi.followUser, which returns its result
     * synchronously, runs on a new thread. Result codes 1 and 2 count as success, and any other
     * code produces no visible change.
     */
    private void followUser(final String userId) {
        if (EmptyCheckUtil.isBlankText(userId)) {
            ToastUtil.showToast(context, "即当前热力值无法触发1级特效");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                final Integer followSuccess = ServerApi.followUser(userId, "livehourrank");

                if ((1 == followSuccess) || (2 == followSuccess)) { //关注用户成功

                    // 界面操作必须是在主线程
                    // 界面更新
                    MyApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {

                            // Runs on the main thread through MyApplication's main handler.
                            // followText is null until initViews has run, which is why it is
                            // checked.
                            if(null != followText) {
                                ToastUtil.showToast(getContext(), "关注成功");
                                followText.setVisibility(View.GONE);
                                if(null != followListener) {
                                    // The listener receives the server's success code, 1 or 2, as
                                    // followState.
                                    followListener.onFollowSuccess(userId, followSuccess);
                                }
                            }
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void dismiss() {
        // Clearing pending ticks stops the countdown after the dialog closes. A later bindRank
        // schedules it again.
        super.dismiss();
        expireHandler.removeMessages(Msgs.ID_COUNT_DOWN);
    }

    /**
     * Ends a slide: only the panel chosen by isHelpSide stays visible, and both translations go
     * back to 0. It runs on both end and cancel, so isAnimating is cleared either way.
     */
    private void resetSlide() {
        isAnimating = false;

        if(isHelpSide){
            helpLayout.setVisibility(View.VISIBLE);
            rankLayout.setVisibility(View.GONE);
        }else{
            helpLayout.setVisibility(View.GONE);
            rankLayout.setVisibility(View.VISIBLE);
        }

        rankLayout.setTranslationX(0f);
        helpLayout.setTranslationX(0f);
    }

    /**
     * 开始滑动动画
     */
    private void startSlideAnimation() {
        // Animates an int from 0 to W (slideWidth) over 240 ms. Going to help, the rank panel
        // moves right from 0 to W while help comes in from -W to 0. Going back, help moves left
        // from 0 to -W while rank comes in from W to 0. With W=1080 at a value of 540 toward help,
        // rank sits at 540 and help at -540.
        isAnimating = true;
        ValueAnimator animator = ValueAnimator.ofInt(0, slideWidth);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();

                if(isHelpSide){
                    rankLayout.setTranslationX(value);
                    helpLayout.setTranslationX(value - slideWidth);
                }else {
                    helpLayout.setTranslationX(-value);
                    rankLayout.setTranslationX(slideWidth - value);
                }
            }
        });
        animator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Both panels stay visible for the whole slide so the incoming one is drawn while
                // it moves.
                rankLayout.setVisibility(View.VISIBLE);
                helpLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                resetSlide();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                resetSlide();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(240);
        animator.start();
    }

    public void setFollowListener(OnFollowListener listener) {
        followListener = listener;
    }

    /**
     * Binds one ranking list, which bindRank assigns directly from the outer class. isHostMode
     * makes the same level-display choice that bindRank makes for the viewer's row.
     */
    public class RankAdapter extends RecyclerView.Adapter<CurrentRankViewHolder> {

        private List<LiveHourRankResponse.LiveHourItem> rankingList;
        private boolean isHostMode;
        public RankAdapter(boolean isHost) {
            this.isHostMode = isHost;
        }

        @Override
        public CurrentRankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View itemView = inflater.inflate(R.layout.item_live_hour_rank, parent, false);
            return new CurrentRankViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(CurrentRankViewHolder holder, int position) {

            final LiveHourRankResponse.LiveHourItem item = rankingList.get(position);

            holder.rankText.setText(item.rank + "");

            // Even and odd positions get two different shades, so the rows alternate.
            if((position%2) == 0){
                // #FFE896
                holder.rootLayout.setBackgroundColor(Color.parseColor("#FFE896"));
            }else{
                // #FFF0BF
                holder.rootLayout.setBackgroundColor(Color.parseColor("#FFF0BF"));
            }

            if(null != item.user_info){
                ImageLoader.loadImageTransformed(getContext(), item.user_info.icon, R.mipmap.mine_unlogin, holder.iconView);
                holder.nameText.setText(item.user_info.name);
            }

            if(isHostMode){
                holder.levelView.setVisibility(View.VISIBLE);
                holder.wealthIcon.setVisibility(View.GONE);
                // Same precondition as the viewer's row: host-tab level_icon values must parse as
                // integers.
                holder.levelView.setUserLevel(Integer.parseInt(item.level_icon));
            }else{
                holder.levelView.setVisibility(View.GONE);
                holder.wealthIcon.setVisibility(View.VISIBLE);
                ImageLoader.loadImageDirect(getContext(), item.level_icon,
                        0, holder.wealthIcon);
            }

            holder.diamondText.setText(item.score_text + item.score_number + item.score_kind);
        }

        @Override
        public int getItemCount() {
            // A null or empty list gives 0 rows, so the recycler renders empty before the first
            // response.
            int count = 0;

            if (EmptyCheckUtil.hasCollectionItems(rankingList)) {
                count = rankingList.size();
            }
            return count;
        }
    }

    /**
     * Looks up the views of one item_live_hour_rank row. It uses the same ids as the viewer's own
     * row in the dialog layout.
     */
    public class CurrentRankViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rootLayout;
        public TextView rankText;
        public ImageView iconView;
        public TextView nameText;
        public UserLevelView levelView;
        public TextView diamondText;

        public ImageView wealthIcon;

        public CurrentRankViewHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rl_current_item);
            rankText = (TextView) itemView.findViewById(R.id.tv_current_rank);
            iconView = (ImageView) itemView.findViewById(R.id.iv_current_icon);
            nameText = (TextView) itemView.findViewById(R.id.tv_current_name);
            levelLayout = (RelativeLayout) itemView.findViewById(R.id.rl_level);
            diamondText = (TextView) itemView.findViewById(R.id.tv_get_diamond);

            wealthIcon = (ImageView) itemView.findViewById(R.id.iv_wealth_level);
            levelView = (UserLevelView) itemView.findViewById(R.id.ulv_level);

        }
    }
}
