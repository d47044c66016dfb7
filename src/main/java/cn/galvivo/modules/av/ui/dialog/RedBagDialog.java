/*
 * Shows a live-room red bag popup with two stacked panels. The status panel shows one of three
 * views: a countdown for a pending gift (from `IMSuperGiftMsg`), the amount a user grabbed, or a
 * "sold out" notice with the sender (from `RedBagResponse`). The detail panel lists who received
 * what, fetched over Retrofit. Callers set the data with the setters, then call
 * `refreshVisibility` and the bind methods once the views exist. The check-detail and back buttons
 * slide the panels with a `ValueAnimator`, and a handler message loop ticks the countdown until it
 * expires or the dialog is dismissed.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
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
import cn.galvivo.modules.av.model.bean.RedBagDetailBody;
import cn.galvivo.modules.av.model.bean.RedBagDetailRequest;
import cn.galvivo.modules.av.ui.activity.LiveNewActivity;
import cn.galvivo.modules.im.model.bean.RedBagResponse;
import cn.galvivo.modules.main.ui.activity.MyWalletActivity;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.RedBagRefreshFooterView;
import cn.galvivo.ui.view.RefreshFooterView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RedBagDialog extends Dialog implements View.OnClickListener {
    private RelativeLayout statusLayout;
    private RelativeLayout detailLayout;
    private TextView checkDetailText;
    private ImageView closeButton;
    private ImageView userIcon;
    private TextView userNameView;
    private TextView tipText;
    private TextView timeText;
    private ImageView tipIcon;
    private ImageView redBagTitle;
    private TextView getRedText;
    private TextView diamondCountText;
    private ImageView diamondPic;
    private TextView saveTipText;
    private ImageView senderIcon;
    private TextView senderNameView;
    private TextView redBagOverText;
    private ImageView sendRedBagButton;
    /**
     * Panel the user last asked for: true for the receiver list, false for the status panel;
     * `resetPanels` reads it when a slide ends.
     */
    private boolean showingDetail;
    private boolean isGroupRoom;
    /**
     * Set while a slide runs, so taps during the slide only update `showingDetail` instead of
     * starting a second animator.
     */
    private boolean isAnimating;
    private ImageView backButton;
    private ImageView closeDetailButton;
    private TextView getTipText;
    private XBaseView<RedBagDetailBody.RedBagItem, RedBagItemHolder> listView;
    private ItemListener itemListener;
    private List<RedBagDetailBody.RedBagItem> items = new ArrayList<>();

    /**
     * Horizontal offset, in pixels, that each panel travels during a slide; one panel's width is
     * assumed to fit within it.
     */
    private int slideDistance = AppUtil.dp2px(300);

    private Context context;
    private RedBagResponse response;
    private OnUserClickListener clickListener;
    private IMSuperGiftMsg giftMsg;

    /**
     * Drives the countdown by re-posting message 174 to itself; the loop stops when the box time
     * passes, `giftMsg` is null, or `dismiss` clears the queue.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 174) {
                // 增加时间更新
                if (giftMsg != null) {
                    // Remaining seconds are `box_ts` minus the current epoch seconds; with
                    // `box_ts` 65 s ahead this formats 65, and at exactly 0 the text still updates
                    // once more.
                    if (giftMsg.box_ts - System.currentTimeMillis() / 1000 >= 0) {
                        timeText.setText(
                                VideoUtils.formatSeconds(
                                        (giftMsg.box_ts - System.currentTimeMillis() / 1000))
                        );
                        // Polling every 500 ms keeps the one-second display from skipping a value
                        // when a tick lands late.
                        handler.sendEmptyMessageDelayed(174, 500);
                    } else {
                        // Countdown expired, so the pending popup closes itself; `isShowing`
                        // guards against dismissing a dialog that is not on screen.
                        handler.removeMessages(174);
                        if (isShowing()) {
                            dismiss();
                        }
                    }
                } else {
                    if (isShowing()) {
                        dismiss();
                    }
                }
            }
        }
    };
    private RedBagRefreshFooterView footerView;

    /**
     * Theme id 0 makes `Dialog` fall back to the context's default dialog theme.
     */
    public RedBagDialog(Context context) {
        this(context, 0);
    }

    public RedBagDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        // Window features must be requested before `setContentView`, which only happens later in
        // `onCreate`.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setResponse(RedBagResponse response) {
        this.response = response;
        // Starts the receiver-list request right away, using the red bag code as the key; page and
        // refresh flag are passed as 0 and false.
        loadDetail(response.code, 0, false);
    }

    /**
     * Must be called before setResponse, because loadDetail reads it immediately to choose
     * between LiveRoomState.roomId and CurLiveInfo.room_id.
     */
    public void setGroupRoom(boolean isGroupRoom) {
        this.isGroupRoom = isGroupRoom;
    }

    public void setClickListener(OnUserClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Only stores the message; the countdown starts from `show` or `bindGiftUser`.
     */
    public void setGiftMsg(IMSuperGiftMsg giftMsg) {
        this.giftMsg = giftMsg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live_red_bag);
        // Views exist only after this runs, which `Dialog` triggers on the first `show` or
        // `create`; the bind and refresh methods dereference them without null checks.
        initViews();
    }

    private void initViews() {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Zero dim leaves the live video behind the popup undarkened.
        lp.dimAmount = 0.0f;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);

        statusLayout = (RelativeLayout) findViewById(R.id.rl_red_bag_status);
        detailLayout = (RelativeLayout) findViewById(R.id.rl_red_bag_detail);
        checkDetailText = (TextView) findViewById(R.id.tv_check_detail);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        userIcon = (ImageView) findViewById(R.id.iv_user_icon);
        userNameView = (TextView) findViewById(R.id.tv_user_name);
        tipText = (TextView) findViewById(R.id.tv_tip);
        timeText = (TextView) findViewById(R.id.tv_time);
        tipIcon = (ImageView) findViewById(R.id.iv_tip);

        redBagTitle = (ImageView) findViewById(R.id.iv_red_bag_title);
        getRedText = (TextView) findViewById(R.id.tv_get_red);
        diamondCountText = (TextView) findViewById(R.id.tv_diamond_count);
        diamondPic = (ImageView) findViewById(R.id.iv_diamond_pic);
        saveTipText = (TextView) findViewById(R.id.tv_save_tip);

        senderIcon = (ImageView) findViewById(R.id.iv_user_icon1);
        senderNameView = (TextView) findViewById(R.id.tv_user_name1);
        redBagOverText = (TextView) findViewById(R.id.tv_red_bag_over);
        sendRedBagButton = (ImageView) findViewById(R.id.iv_send_red_bag);

        backButton = (ImageView) findViewById(R.id.iv_back);
        closeDetailButton = (ImageView) findViewById(R.id.iv_close_deatail);
        getTipText = (TextView) findViewById(R.id.tv_get_tip);
        listView = (XBaseView<RedBagDetailBody.RedBagItem, RedBagItemHolder>) findViewById(R.id.xbv_group);
        listView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayout.VERTICAL, false));
        itemListener = new ItemListener();
        listView.setUnifyListener(itemListener);
        // Footer used when the list has three or more receivers; built once here and reused by
        // every `bindDetail`.
        footerView = new RedBagRefreshFooterView(context);
        footerView.setFooterHeight(AppUtil.dp2px(50));
        // The list shows one fixed result set, so pull-to-refresh and load-more gestures are both
        // off.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);

        closeButton.setOnClickListener(this);
        sendRedBagButton.setOnClickListener(this);
        checkDetailText.setOnClickListener(this);
        backButton.setOnClickListener(this);
        closeDetailButton.setOnClickListener(this);

        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    /**
     * Picks which status-panel children show. The gift block runs first and the response block
     * second, so when both `giftMsg` and `response` are set, the response layout wins. With
     * neither set, visibility is left unchanged. Each branch also forces the detail panel hidden.
     */
    public void refreshVisibility() {
        if (giftMsg != null) {
            statusLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            userIcon.setVisibility(View.VISIBLE);
            userNameView.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.VISIBLE);
            timeText.setVisibility(View.VISIBLE);
            tipIcon.setVisibility(View.VISIBLE);
            checkDetailText.setVisibility(View.GONE);
            redBagTitle.setVisibility(View.GONE);
            getRedText.setVisibility(View.GONE);
            diamondCountText.setVisibility(View.GONE);
            diamondPic.setVisibility(View.GONE);
            saveTipText.setVisibility(View.GONE);
            senderIcon.setVisibility(View.GONE);
            senderNameView.setVisibility(View.GONE);
            redBagOverText.setVisibility(View.GONE);
            sendRedBagButton.setVisibility(View.GONE);
        }
        if (response != null) {
            statusLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
            // Status 409006 selects the grabbed-amount layout (title, amount, diamond, wallet
            // tip); any other status selects the sender and "sold out" layout.
            if (response.red_status == 409006) {
                // 抢到红包
                closeButton.setVisibility(View.VISIBLE);
                userIcon.setVisibility(View.GONE);
                userNameView.setVisibility(View.GONE);
                tipText.setVisibility(View.GONE);
                timeText.setVisibility(View.GONE);
                tipIcon.setVisibility(View.GONE);
                checkDetailText.setVisibility(View.VISIBLE);
                redBagTitle.setVisibility(View.VISIBLE);
                getRedText.setVisibility(View.VISIBLE);
                diamondCountText.setVisibility(View.VISIBLE);
                diamondPic.setVisibility(View.VISIBLE);
                saveTipText.setVisibility(View.VISIBLE);
                senderIcon.setVisibility(View.GONE);
                senderNameView.setVisibility(View.GONE);
                redBagOverText.setVisibility(View.GONE);
                sendRedBagButton.setVisibility(View.VISIBLE);
            } else {
                // 红包已经领完
                closeButton.setVisibility(View.VISIBLE);
                userIcon.setVisibility(View.GONE);
                userNameView.setVisibility(View.GONE);
                tipText.setVisibility(View.GONE);
                timeText.setVisibility(View.GONE);
                tipIcon.setVisibility(View.GONE);
                redBagTitle.setVisibility(View.GONE);
                getRedText.setVisibility(View.GONE);
                diamondCountText.setVisibility(View.GONE);
                diamondPic.setVisibility(View.GONE);
                saveTipText.setVisibility(View.GONE);
                checkDetailText.setVisibility(View.VISIBLE);
                senderIcon.setVisibility(View.VISIBLE);
                senderNameView.setVisibility(View.VISIBLE);
                redBagOverText.setVisibility(View.VISIBLE);
                sendRedBagButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills the pending-gift header from `giftMsg.userInfo` and starts the countdown loop; it does
     * nothing if either is null.
     */
    public void bindGiftUser() {
        if (giftMsg != null && giftMsg.userInfo != null) {
            ImageLoader.loadImageTransformed(getContext(), giftMsg.userInfo.icon, R.mipmap.mine_unlogin, userIcon);
            userNameView.setText(giftMsg.userInfo.name);
            userIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onUserClick(giftMsg.userInfo.id);
                    }
                }
            });
            tipText.setText("发了一个红包");
            // Sets the text immediately so the first frame is not blank while waiting for the
            // handler.
            timeText.setText(VideoUtils.formatSeconds((giftMsg.box_ts - System.currentTimeMillis() / 1000)));
            handler.sendEmptyMessage(174);
        }
    }

    /**
     * Fills the grabbed-amount views; the title is left untouched when the sender or sender name
     * is missing.
     */
    public void bindResponse() {
        if (response != null) {
            if (response.user != null && response.user.name != null) {
                getRedText.setText("抢到" + response.user.name + "的红包");
            }
            diamondCountText.setText(String.valueOf(response.gain));
            SpannableString string = new SpannableString("已存入我的钱包，可用于赠送礼物");
            // Indices 3 to 7 (end exclusive) highlight and underline the four characters 我的钱包,
            // which the click listener below turns into a link.
            string.setSpan(new ForegroundColorSpan(Color.parseColor("#FFD920")), 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            string.setSpan(new UnderlineSpan(), 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            saveTipText.setText(string);
            saveTipText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the static flag on the live activity before opening the wallet screen.
                    LiveNewActivity.stopCount = 1;
                    MyWalletActivity.start(getContext());
                }
            });
        }
    }

    /**
     * Asks the server for the receiver list of the bag identified by `code`. The room id comes
     * from `LiveRoomState` in group rooms and from `CurLiveInfo` otherwise, so `isGroupRoom` must
     * already be set.
     */
    private void loadDetail(final String code, final int page, final boolean refresh) {
        RedBagDetailRequest request = new RedBagDetailRequest();
        request.code = code;
        RetrofitManager.getInstance().getApi().getRedBagDetail(
                String.valueOf(isGroupRoom ? LiveRoomState.roomId : CurLiveInfo.room_id),
                request).enqueue(new Callback<BaseResponse<RedBagDetailBody>>() {
            @Override
            public void onResponse(Call<BaseResponse<RedBagDetailBody>> call, Response<BaseResponse<RedBagDetailBody>> response) {
                // A response without a body, such as an HTTP error, leaves the list as it was.
                if (response.body() != null) {
                    bindDetail(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<RedBagDetailBody>> call, Throwable t) {
                // On network failure the call is cancelled and no message or retry is shown.
                call.cancel();
            }
        });
    }

    /**
     * Replaces the receiver list with the server result and picks a footer by list size; a null
     * body changes nothing.
     */
    private void bindDetail(RedBagDetailBody detailBody) {
        if (detailBody != null) {
            getTipText.setText(detailBody.gain_desc_live);

            // Clearing first means repeated loads never append duplicates to the shared `items`
            // list handed to the adapter.
            items.clear();
            items.addAll(detailBody.ug_list);
            listView.getItemAdapter().setItems(items);
            // At three or more rows the shared red-bag footer is used; below that a fresh plain
            // `RefreshFooterView` of the same 50 dp height is created on each bind.
            if (items.size() >= 3) {
                listView.getItemAdapter().setCustomLoadMoreView(footerView);
            } else {
                RefreshFooterView footerView = new RefreshFooterView(context);
                footerView.setFooterHeight(AppUtil.dp2px(50));
                listView.getItemAdapter().setCustomLoadMoreView(footerView);
            }
        }
    }

    /**
     * Fills the "sold out" view with the sender's avatar and name from `response.user`; tapping
     * the avatar reports that user's id to the listener.
     */
    public void bindSender() {
        if (response != null && response.user != null) {
            ImageLoader.loadImageTransformed(getContext(), response.user.icon, R.mipmap.mine_unlogin, senderIcon);
            senderNameView.setText(response.user.name);
            senderIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onUserClick(response.user.id);
                    }
                }
            });
            redBagOverText.setText("手慢了，红包派发完了");
        }
    }

    @Override
    public void show() {
        super.show();
        // Restarts the countdown on every show, since `dismiss` removes the pending ticks.
        if (giftMsg != null) {
            handler.sendEmptyMessage(174);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removing all pending 174 messages ends the loop so it cannot keep running or re-dismiss
        // after the popup is gone.
        handler.removeMessages(174);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
            case R.id.iv_close_deatail:
                dismiss();
                break;
            // Closes this popup first, then opens the send dialog for the same room, chosen with
            // the same group-room rule as `loadDetail`.
            case R.id.iv_send_red_bag:
                dismiss();
                SendRedBagDialog dialog = new SendRedBagDialog(getContext());
                dialog.setRoomId(
                        String.valueOf(isGroupRoom ? LiveRoomState.roomId : CurLiveInfo.room_id));
                dialog.show();
                break;
            case R.id.tv_check_detail:
                // The target is recorded even mid-slide; the running animation's end handler
                // applies the latest value, so a quick back-then-forward tap lands on the last
                // requested panel.
                showingDetail = true;
                if (!isAnimating) {
                    animateSlide();
                }
                break;
            case R.id.iv_back:
                showingDetail = false;
                if (!isAnimating) {
                    animateSlide();
                }
                break;
        }
    }

    /**
     * Final state after any slide, whether it ended or was cancelled: only the requested panel
     * stays visible and both offsets return to zero.
     */
    private void resetPanels() {
        isAnimating = false;
        if (showingDetail) {
            detailLayout.setVisibility(View.VISIBLE);
            statusLayout.setVisibility(View.GONE);
        } else {
            detailLayout.setVisibility(View.GONE);
            statusLayout.setVisibility(View.VISIBLE);
        }
        detailLayout.setTranslationX(0);
        statusLayout.setTranslationX(0);
    }

    /**
     * Slides both panels together over 240 ms. With `slideDistance` D, opening the detail moves
     * the detail panel from D to 0 and the status panel from 0 to -D. Going back moves the status
     * panel from -D to 0 and the detail panel from 0 to D.
     */
    private void animateSlide() {
        isAnimating = true;
        ValueAnimator animator = ValueAnimator.ofInt(0, slideDistance);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                // Reads `showingDetail` on every frame, so a tap during the slide flips the
                // direction partway through the animation.
                if (showingDetail) {
                    detailLayout.setTranslationX(slideDistance - value);
                    statusLayout.setTranslationX(-value);
                } else {
                    statusLayout.setTranslationX(value - slideDistance);
                    detailLayout.setTranslationX(value);
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Both panels must be visible while they move; `resetPanels` hides the outgoing
                // one when the slide ends.
                detailLayout.setVisibility(View.VISIBLE);
                statusLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                resetPanels();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                resetPanels();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(240);
        animator.start();
    }

    /**
     * Receives the id of whichever avatar was tapped: the gift sender, the bag sender, or a list
     * row's user.
     */
    public interface OnUserClickListener {
        void onUserClick(String userId);
    }

    /**
     * Row views for one receiver; static because it needs nothing from the dialog.
     */
    public static class RedBagItemHolder extends ItemViewHolder {
        public ImageView userIcon;
        public TextView nameView;
        public TextView timeView;
        public TextView luckyView;
        public TextView diamondView;
        public ImageView picView;

        public RedBagItemHolder(View itemView, boolean needInflate) {
            super(itemView, needInflate);
            // When `needInflate` is false no lookups happen and every field stays null.
            if (needInflate) {
                userIcon = (ImageView) itemView.findViewById(R.id.iv_user_icon);
                nameView = (TextView) itemView.findViewById(R.id.tv_user_name);
                timeView = (TextView) itemView.findViewById(R.id.tv_time);
                luckyView = (TextView) itemView.findViewById(R.id.tv_good_lucky);
                diamondView = (TextView) itemView.findViewById(R.id.tv_diamond_count);
                picView = (ImageView) itemView.findViewById(R.id.iv_pic);
            }
        }
    }

    /**
     * Inner class, so rows can use the dialog's `context` and `clickListener`; supplies the row
     * layout and binds one `RedBagItem` per row.
     */
    public class ItemListener extends BaseListLoader<RedBagDetailBody.RedBagItem, RedBagItemHolder> {
        @Override
        public int getLayoutId() {
            return R.layout.item_red_bag;
        }

        @Override
        protected Context getLoaderContext() {
            return context;
        }

        @Override
        public void onItemClick(View view, RedBagDetailBody.RedBagItem item) {

        }

        /**
         * Rows without a user show the default avatar and an empty name. Every text field is set
         * on each bind, so recycled rows never keep values from an earlier item.
         */
        @Override
        public void bindItem(RedBagItemHolder holder, int position, final RedBagDetailBody.RedBagItem item, int cat) {
            if (item.user != null) {
                ImageLoader.loadImageTransformed(context, item.user.icon, R.mipmap.mine_unlogin, holder.userIcon);
                holder.nameView.setText(item.user.name);
                holder.userIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onUserClick(item.user.id);
                        }
                    }
                });
            } else {
                ImageLoader.loadImageTransformed(context, "fjskk", R.mipmap.mine_unlogin, holder.userIcon);
                holder.nameView.setText("");
            }
            holder.timeView.setText(item.time);
            // Blank or missing luck text becomes an empty string rather than being left as it was.
            if (EmptyCheckUtil.hasText(item.lucky_desc)) {
                holder.luckyView.setText(item.lucky_desc);
            } else {
                holder.luckyView.setText("");
            }
            holder.diamondView.setText(item.gain);

            // Placeholder resource 0 means no fallback image is given for the item picture.
            ImageLoader.loadImage(context, item.kind_url, 0, holder.picView);
        }

        @Override
        public RedBagItemHolder createHolder(View itemView, boolean needInflate) {
            return new RedBagItemHolder(itemView, needInflate);
        }
    }
}
