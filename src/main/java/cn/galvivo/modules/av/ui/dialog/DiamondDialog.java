/*
 * Shows a centred dialog for a gift package and lets the user slide between a summary panel and a
 * list of the people who opened it. Callers supply an IMSuperGiftMsg, an opened
 * LiveDiamondOpenResponse, or both. The message drives a countdown through the handler, and the
 * response starts a network request whose result fills the detail list. Views exist only after
 * onCreate, so the bind and refresh methods need the dialog to have been shown first;
 * refreshVisibility then decides which panels appear from whichever inputs are set. Taps on
 * avatars go out through the RedBagDialog.OnUserClickListener from setClickListener.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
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
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.album_new.media.VideoUtils;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.IMSuperGiftMsg;
import cn.galvivo.modules.av.model.bean.LiveDiamondDetailResponse;
import cn.galvivo.modules.av.model.bean.LiveDiamondOpenRequest;
import cn.galvivo.modules.av.model.bean.LiveDiamondOpenResponse;
import cn.galvivo.modules.av.ui.activity.LiveNewActivity;
import cn.galvivo.modules.main.ui.activity.MyWalletActivity;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiamondDialog extends Dialog implements View.OnClickListener{

    private RelativeLayout summaryLayout;
    private RelativeLayout detailLayout;
    private ImageView closeButton;
    private LinearLayout diamondDetailLayout;
    private TextView descText;
    private TextView getCountText;
    private TextView firstText;
    private TextView secondText;
    private TextView saveTipText;
    private LinearLayout overLayout;
    private ImageView userIcon;
    private TextView diamondText;
    private TextView diamondOverText;
    private LinearLayout timerLayout;
    private TextView timerText;

    private TextView detailInfoText;
    private ImageView backButton;
    private ImageView getCloseButton;
    private TextView diamondTipText;
    private RecyclerView diamondList;
    /**
     * This picks the room id that openDiamond sends: LiveRoomState.roomId when true,
     * CurLiveInfo.room_id otherwise. Set it before setResponse, because that method fires the
     * request at once.
     */
    private boolean isGroupRoom;
    /**
     * This is true while a slide runs. Clicks made during a slide only change showingDetail, which
     * the running animation and onSlideFinished both read, so the last click decides which panel
     * ends up shown.
     */
    private boolean animating;
    private boolean showingDetail;
    /**
     * The length of a full slide: 280 dp, converted to pixels once when the dialog is constructed.
     */
    private int slideWidth = AppUtil.dp2px(280);
    /**
     * giftMsg and openResponse are the two inputs refreshVisibility reads. When both are set, the
     * openResponse block runs second and its settings win on any view they share.
     */
    private IMSuperGiftMsg giftMsg;
    private LiveDiamondOpenResponse openResponse;
    private RedBagDialog.OnUserClickListener itemListener;
    private DiamondDetailAdapter adapter;
    /**
     * This is the list behind DiamondDetailAdapter. It is created in initViews and refilled in
     * place by bindDetail.
     */
    private List<LiveDiamondDetailResponse.DiamondOpenItem> items;

    // Refreshes the countdown every 500 ms and closes the dialog once it has run out
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler was built without a Looper, so it is bound to the looper of the thread
            // that constructed the dialog, and every tick runs there.
            if (msg.what == 1074) {
                if (giftMsg != null) {
                    // box_ts is compared with the clock in whole epoch seconds. With box_ts = now
                    // + 90 this gives 90 and the tick posts itself again; a value of exactly 0 is
                    // still shown and posted once more, and only a negative value ends the loop.
                    long remainSeconds = giftMsg.box_ts - System.currentTimeMillis() / 1000;
                    if (remainSeconds >= 0) {
                        timerText.setText(VideoUtils.formatSeconds(giftMsg.box_ts - System.currentTimeMillis() / 1000));
                        handler.sendEmptyMessageDelayed(1074, 500);
                    } else {
                        handler.removeMessages(1074);
                        if (isShowing()) {
                            dismiss();
                        }
                    }
                } else {
                    // With no gift message there is nothing to count down, so any tick just closes
                    // the dialog.
                    if (isShowing()) {
                        dismiss();
                    }
                }
            }
        }
    };

    public DiamondDialog(Context context, int theme) {
        super(context, theme);
        // This has to come before setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public DiamondDialog(Context context){
        // A theme of 0 falls back to the default dialog theme of the context.
        this(context,0);
    }

    public void setGroupRoom(boolean isGroupRoom) {
        this.isGroupRoom = isGroupRoom;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_diamond);
        initViews();
    }

    private void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0;
        // The window is centred and not dimmed, and its width is left to the theme and layout.
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);

        summaryLayout = findViewById(R.id.rl_summery);
        detailLayout = findViewById(R.id.rl_detail);
        closeButton = findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this);

        diamondDetailLayout = findViewById(R.id.ll_diamond_detail);
        descText = findViewById(R.id.tv_desc);
        getCountText = findViewById(R.id.tv_get_count);
        firstText = findViewById(R.id.tv_first);
        secondText = findViewById(R.id.tv_second);
        saveTipText = findViewById(R.id.tv_save_tip);

        overLayout = findViewById(R.id.ll_diamond_over);
        userIcon = findViewById(R.id.iv_user_photo);
        diamondText = findViewById(R.id.tv_diamond);
        diamondOverText = findViewById(R.id.tv_diamond_over);

        timerLayout = findViewById(R.id.ll_timer);
        timerText = findViewById(R.id.tv_timer);

        detailInfoText = findViewById(R.id.tv_detail_info);
        detailInfoText.setOnClickListener(this);
        backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
        getCloseButton = findViewById(R.id.iv_get_close);
        getCloseButton.setOnClickListener(this);
        diamondTipText = findViewById(R.id.tv_diamond_tip);
        diamondList = findViewById(R.id.rcv_diamond_list);
        // Because items is created here, bindDetail needs onCreate to have run first.
        items = new ArrayList<>();
        diamondList.setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new DiamondDetailAdapter();
        diamondList.setAdapter(adapter);

        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
            // Both close icons simply dismiss, which also removes any countdown ticks still
            // pending.
            case R.id.iv_get_close:
                dismiss();
                break;
            case R.id.tv_detail_info:
                // The target state is recorded even in the middle of a slide. The running
                // animation reads it on every frame and onSlideFinished applies it, so a second
                // animation is never started while one is running.
                showingDetail = true;
                if (!animating) {
                    slideToDetail();
                }
                break;
            case R.id.iv_back:
                // Going back uses the same method as going forward; the direction comes only from
                // showingDetail.
                showingDetail = false;
                if (!animating) {
                    slideToDetail();
                }
                break;
        }
    }

    private void slideToDetail() {
        animating = true;
        // distance runs from 0 to slideWidth over 240 ms, and the update listener turns it into
        // offsets for both panels.
        ValueAnimator slideAnimator = ValueAnimator.ofInt(0, slideWidth);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int distance = (int) animation.getAnimatedValue();
                // Going to the detail panel, it enters from the right (slideWidth - distance runs
                // from slideWidth down to 0) while the summary leaves to the left (from 0 to
                // -slideWidth). With slideWidth 280 px and distance 70, detail sits at 210 and
                // summary at -70. The other branch mirrors this.
                if (showingDetail) {
                    detailLayout.setTranslationX(slideWidth - distance);
                    summaryLayout.setTranslationX(-distance);
                } else {
                    summaryLayout.setTranslationX(distance - slideWidth);
                    detailLayout.setTranslationX(distance);
                }
            }
        });
        slideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Both panels are made visible for the slide, because one of them is GONE while
                // the dialog is idle.
                detailLayout.setVisibility(View.VISIBLE);
                summaryLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                onSlideFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled slide settles the panels as well, so animating does not stay true
                // and block later clicks.
                onSlideFinished();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        slideAnimator.setDuration(240);
        slideAnimator.start();
    }

    /**
     * Leaves exactly one panel visible, chosen by showingDetail, and resets both translations to 0
     * so the next slide starts from the resting layout.
     */
    private void onSlideFinished() {
        animating = false;
        if (showingDetail) {
            detailLayout.setVisibility(View.VISIBLE);
            summaryLayout.setVisibility(View.GONE);
        } else {
            detailLayout.setVisibility(View.GONE);
            summaryLayout.setVisibility(View.VISIBLE);
        }
        detailLayout.setTranslationX(0);
        summaryLayout.setTranslationX(0);
    }

    /**
     * This needs onCreate to have run. Each block forces the summary panel back into view and
     * hides the detail list, whatever slide state came before.
     */
    public void refreshVisibility() {
        if (giftMsg != null) {
            summaryLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            overLayout.setVisibility(View.VISIBLE);
            userIcon.setVisibility(View.VISIBLE);
            userIcon.setVisibility(View.VISIBLE);
            timerLayout.setVisibility(View.VISIBLE);
            timerText.setVisibility(View.VISIBLE);
            diamondDetailLayout.setVisibility(View.GONE);
            diamondOverText.setVisibility(View.GONE);
            detailInfoText.setVisibility(View.GONE);
            getCountText.setVisibility(View.GONE);
            saveTipText.setVisibility(View.GONE);
        }
        if (openResponse != null) {
            summaryLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
            // A red_status of 409006 shows the gain breakdown: desc, count, the two texts and the
            // wallet tip. Any other value shows the sender panel with the over text and hides the
            // timer.
            if (openResponse.red_status == 409006) {
                closeButton.setVisibility(View.VISIBLE);
                diamondDetailLayout.setVisibility(View.VISIBLE);
                overLayout.setVisibility(View.GONE);
                detailInfoText.setVisibility(View.VISIBLE);
                descText.setVisibility(View.VISIBLE);
                getCountText.setVisibility(View.VISIBLE);
                firstText.setVisibility(View.VISIBLE);
                secondText.setVisibility(View.VISIBLE);
                saveTipText.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.VISIBLE);
                diamondDetailLayout.setVisibility(View.GONE);
                overLayout.setVisibility(View.VISIBLE);
                userIcon.setVisibility(View.VISIBLE);
                diamondOverText.setVisibility(View.VISIBLE);
                detailInfoText.setVisibility(View.VISIBLE);
                timerLayout.setVisibility(View.GONE);
                getCountText.setVisibility(View.GONE);
                saveTipText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This only stores the message; the countdown starts from bindSender or show.
     */
    public void setGiftMsg(IMSuperGiftMsg msg) {
        this.giftMsg = msg;
    }

    public void setClickListener(RedBagDialog.OnUserClickListener listener) {
        this.itemListener = listener;
    }

    /**
     * response must be non-null, because its code is read at once. The detail request starts
     * immediately, so isGroupRoom has to be set before this call.
     */
    public void setResponse(LiveDiamondOpenResponse response) {
        this.openResponse = response;
        openDiamond(response.code);
    }

    private void openDiamond(String code) {
        LiveDiamondOpenRequest request = new LiveDiamondOpenRequest();
        request.code = code;
        Call<BaseResponse<LiveDiamondDetailResponse>> call = RetrofitManager.getInstance().getApi()
                .getDiamondDetail(String.valueOf(isGroupRoom ? LiveRoomState.roomId : CurLiveInfo.room_id), request);
        call.enqueue(new Callback<BaseResponse<LiveDiamondDetailResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<LiveDiamondDetailResponse>> call, Response<BaseResponse<LiveDiamondDetailResponse>> response) {
                // Retrofit returns a null body for unsuccessful responses, and in that case the
                // list stays as it was.
                if (response.body() != null) {
                    bindDetail(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<LiveDiamondDetailResponse>> call, Throwable t) {
                // A failed request only cancels the call; the dialog keeps its current list and
                // shows no error.
                call.cancel();
            }
        });
    }

    private void bindDetail(LiveDiamondDetailResponse response) {
        if (response != null) {
            // The list is cleared and refilled in place because the adapter reads this same items
            // instance.
            diamondTipText.setText(response.gain_desc_live);
            items.clear();
            items.addAll(response.ug_list);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the opened-state summary from openResponse and does nothing when it is null. The
     * description line is written only when both the user and the user's name exist.
     */
    public void bindGiftUser() {
        if (openResponse != null) {
            if (openResponse.user != null && openResponse.user.name != null) {
                descText.setText("抢到" +openResponse.user.name + "的福利包");
            }
            getCountText.setText(String.valueOf(openResponse.gain));
            firstText.setText(openResponse.redpack_text);
            secondText.setText(openResponse.lucky_text);

            SpannableString spannableString = new SpannableString("已存入我的钱包，可用于赠送礼物");
            // The colour and the underline cover indices 3 to 6 of the fixed text, since the end
            // index 7 is exclusive. If that text changes, these bounds have to move with it.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFEF65")), 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new UnderlineSpan(), 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            saveTipText.setText(spannableString);
            saveTipText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LiveNewActivity.stopCount = 1;
                    MyWalletActivity.start(getContext());
                }
            });
        }
    }

    /**
     * Sets the avatar and title for the opened state. A tap reports openResponse.user.id as it
     * stands when the tap happens.
     */
    public void bindResponse() {
        if(openResponse != null && openResponse.user != null){
            ImageLoader.loadImageTransformed(getContext(),openResponse.user.icon,
                    R.mipmap.mine_unlogin, userIcon);
            diamondText.setText(openResponse.user.name+"的福利包");
            userIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onUserClick(openResponse.user.id);
                    }
                }
            });
        }
    }

    /**
     * Sets the sender avatar, the title and the first countdown text, then posts an immediate tick
     * that starts the handler loop. show() also posts a tick whenever giftMsg is set.
     */
    public void bindSender() {
        if (giftMsg != null && giftMsg.userInfo != null) {
            ImageLoader.loadImageTransformed(getContext(), giftMsg.userInfo.icon, R.mipmap.mine_unlogin, userIcon);
            userIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onUserClick(giftMsg.userInfo.id);
                    }
                }
            });
            diamondText.setText(giftMsg.userInfo.name + "的福利包");
            timerText.setText(VideoUtils.formatSeconds(giftMsg.box_ts - System.currentTimeMillis() / 1000));
            handler.sendEmptyMessage(1074);
        }
    }

    @Override
    public void show() {
        super.show();
        if (giftMsg != null) {
            handler.sendEmptyMessage(1074);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Pending ticks are removed so the countdown loop stops along with the dialog.
        handler.removeMessages(1074);
    }

    public class DiamondDetailAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((DiamondDetailViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public DiamondDetailViewHolder createHolder(ViewGroup parent, int viewType) {
            return new DiamondDetailViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_task_get_diamond, parent, false));
        }

        public void bindHolder(DiamondDetailViewHolder holder, int position) {
            // The click listener captures this item, so a reused row reports the user it was most
            // recently bound to.
            final LiveDiamondDetailResponse.DiamondOpenItem item = items.get(position);
            if (item.user != null) {
                ImageLoader.loadImageTransformed(getContext(), item.user.icon, R.mipmap.mine_unlogin, holder.userIcon);
                holder.userName.setText(item.user.name);
                holder.userIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemListener != null) {
                            itemListener.onUserClick(item.user.id);
                        }
                    }
                });
            } else {
                ImageLoader.loadImageTransformed(getContext(), "fjskk", R.mipmap.mine_unlogin, holder.userIcon);
                holder.userName.setText("");
            }
            holder.time.setText(item.time);
            // The text is cleared when empty, for the same row-reuse reason.
            if (EmptyCheckUtil.hasText(item.lucky_desc)) {
                holder.luckyText.setText(item.lucky_desc);
            } else {
                holder.luckyText.setText("");
            }
            holder.diamondCount.setText(item.gain);
            ImageLoader.loadImage(getContext(), item.kind_url, 0, holder.picView);
        }

        @Override
        public int getItemCount() {
            // items stays null until initViews runs, so this check covers calls made before
            // onCreate.
            if (items == null || items.size() <= 0) {
                return 0;
            } else {
                return items.size();
            }
        }
    }

    public class DiamondDetailViewHolder extends RecyclerView.ViewHolder {

        public ImageView userIcon;
        public TextView userName;
        public TextView time;
        public TextView luckyText;
        public TextView diamondCount;
        public ImageView picView;

        public DiamondDetailViewHolder(View itemView) {
            super(itemView);
            userIcon = (ImageView) itemView.findViewById(R.id.iv_user_icon);
            userName = (TextView) itemView.findViewById(R.id.tv_user_name);
            time = (TextView) itemView.findViewById(R.id.tv_time);
            luckyText = (TextView) itemView.findViewById(R.id.tv_good_lucky);
            diamondCount = (TextView) itemView.findViewById(R.id.tv_diamond_count);
            picView = (ImageView) itemView.findViewById(R.id.iv_pic);
        }
    }
}
