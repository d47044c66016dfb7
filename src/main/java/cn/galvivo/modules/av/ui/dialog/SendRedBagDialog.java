/*
 * Shows a centered, undimmed dialog for creating a red envelope in the room given by setRoomId,
 * with a send panel and a help panel that slide past each other. show() fetches the preview config
 * for that room, so setRoomId has to be called before show. The response supplies the help image,
 * the amount and count lists, and the tip texts. The tips become TextViews that are rotated into
 * the top container every 5 s until dismiss. Amount and count come back as strings from two picker
 * dialogs and live only as TextView text. refreshSendButton enables sending only when both parse
 * above zero, and the sending flag blocks a second create request until its callback clears it.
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
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.av.model.bean.LiveRedBagPreBody;
import cn.galvivo.modules.av.model.bean.RedBagCreateBody;
import cn.galvivo.modules.av.model.bean.RedBagCreateRequest;
import cn.galvivo.modules.av.ui.activity.LiveNewActivity;
import cn.galvivo.modules.main.ui.activity.DiamondGoodsActivity;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 说明：发送红包
 */
public class SendRedBagDialog extends Dialog implements View.OnClickListener, RedBagCountSelectDialog.OnCountSelectListener, RedBagMoneySelectDialog.OnMoneySelectListener {
    /**
     * Message code the handler treats as "show next tip"; dismiss uses it to drop the pending
     * message.
     */
    private final int tipMessageWhat = 1063;  // 轮询发送消息
    private ImageView helpIcon,  // 帮助
            closeButton,  // 关闭
            backButton,  // 返回
            sendButton, helpDetailImage;  // 发送红包 , 帮助内容

    private RelativeLayout sendContainer; // 发送红包页面
    private RelativeLayout helpContainer; // 帮助说明页面
    /**
     * Read on every animation frame and at the end, so setting it mid-slide redirects the running
     * slide.
     */
    private boolean toSendPage;
    private boolean animating;
    private RelativeLayout diamondCountLayout,  // 红包金额容器
            bagCountLayout;  // 红包数量容器
    private TextView diamondRightText,
            diamondTipText,  // 红包金额提示文本
            diamondCountText,  // 红包金额
            bagRightText,
            bagTipText,   // 红包数量提示文本
            bagCountText  // 红包数量
    ;
    private LinearLayout tipContainer;  // 顶部提示容器
    private String roomId;
    /**
     * Set to true by onClick after the create request is enqueued; cleared by either network
     * callback.
     */
    private boolean sending;
    private Handler handler;
    /**
     * Pixel distance each panel slides, converted once from 300dp.
     */
    private int slideWidth;
    private MessageDialog confirmDialog;  // 提示充值dialog
    /**
     * Filled only from a preview whose list is non-null, and null before that; each picker is
     * built from the list current at the time it opens.
     */
    public List<LiveRedBagPreBody.ItemRedBagCount> countList;  // 红包数量
    public List<LiveRedBagPreBody.ItemRedBagMoney> moneyList;  // 红包金额
    private RedBagMoneySelectDialog moneyPicker; // 红包金额选择dialog
    private RedBagCountSelectDialog countPicker;  // 红包数量选择dialog
    /**
     * One TextView per tip, built when the preview arrives; showNextTip is only scheduled after
     * this array is filled.
     */
    private TextView[] tipViews;
    /**
     * Grows by one per shown tip and is taken modulo the array length, so the tips cycle.
     */
    private int tipIndex;
    public SendRedBagDialog(Context context) {
        this(context, 0);
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public SendRedBagDialog(Context context, int themeResId) {
        super(context, themeResId);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == tipMessageWhat) {
                    showNextTip();
                }
            }
        };
        // Handler bound to the constructing thread's looper; it reacts only to tipMessageWhat.
        slideWidth = AppUtil.dp2px(300f);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_send_red_bag);
        initViews();
        // With both count texts still empty at creation, this leaves the send button disabled and
        // both hints visible.
        refreshSendButton();
    }

    private void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0f;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);

        helpIcon = findViewById(R.id.iv_help);
        closeButton = findViewById(R.id.iv_close);
        backButton = findViewById(R.id.iv_back);
        sendContainer = findViewById(R.id.rl_send_container);
        helpContainer = findViewById(R.id.rl_help_container);
        diamondCountLayout = findViewById(R.id.rl_diamond_count);
        diamondRightText = findViewById(R.id.tv_diamond_right);
        diamondCountText = findViewById(R.id.tv_diamond_count);
        bagCountLayout = findViewById(R.id.rl_bag_count);
        bagRightText = findViewById(R.id.tv_bag_right);
        bagCountText = findViewById(R.id.tv_bag_count);
        tipContainer = findViewById(R.id.ll_tip);
        sendButton = findViewById(R.id.iv_send_red_bag);
        helpDetailImage = findViewById(R.id.iv_help_detail);
        diamondTipText = findViewById(R.id.tv_diamond_tip);
        bagTipText = findViewById(R.id.tv_bag_tip);

        helpIcon.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        diamondCountLayout.setOnClickListener(this);
        bagCountLayout.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // Together with the zero dim amount, the transparent background lets only the layout's own
        // drawing show.
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
        refreshSendButton();
    }


    private void onSlideFinished() {
        animating = false;
        if (toSendPage) {
            sendContainer.setVisibility(View.VISIBLE);
            helpContainer.setVisibility(View.GONE);
        } else {
            sendContainer.setVisibility(View.GONE);
            helpContainer.setVisibility(View.VISIBLE);
        }
        sendContainer.setTranslationX(0);
        // Translations are reset so panels rest at their layout positions before the next slide.
        helpContainer.setTranslationX(0);
    }


    // 发送红包页面与帮助页面切换动画
    private void slideToggle() {
        animating = true;
        // Animates from 0 to slideWidth in 240 ms; end and cancel both run onSlideFinished, which
        // clears animating.
        ValueAnimator animator = ValueAnimator.ofInt(0, slideWidth);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                // Toward send, the send panel moves from -slideWidth to 0 and help moves from 0 to
                // slideWidth; toward help, the mirror image. At value slideWidth/2, both panels
                // are half across.
                if (toSendPage) {
                    sendContainer.setTranslationX(value - slideWidth);
                    helpContainer.setTranslationX(value);
                } else {
                    helpContainer.setTranslationX(slideWidth - value);
                    sendContainer.setTranslationX(-value);
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Both panels are shown for the duration of the slide; onSlideFinished hides the
                // one not chosen.
                sendContainer.setVisibility(View.VISIBLE);
                helpContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                onSlideFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onSlideFinished();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(240);
        animator.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_help:
                toSendPage = false;
                if (!animating) {
                    slideToggle();
                }
                break;
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.iv_back:
                toSendPage = true;
                if (!animating) {
                    slideToggle();
                }
                break;
            case R.id.iv_send_red_bag:
                // The request is asynchronous, so sending is always true before its callback
                // resets it.
                if (!sending) {
                    sendRedBag();
                    sending = true;
                }
                break;
            case R.id.rl_bag_count:
                showCountPicker();
                break;
            case R.id.rl_diamond_count:
                showMoneyPicker();
                break;
            default:
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        // Runs on every show, after super.show has created the views that applyPreview fills.
        loadPreview();
    }

    // 请求红包配置
    private void loadPreview() {
        RetrofitManager.getInstance().getApi().getRedBagPreview(roomId).enqueue(new Callback<BaseResponse<LiveRedBagPreBody>>() {
            @Override
            public void onResponse(Call<BaseResponse<LiveRedBagPreBody>> call, Response<BaseResponse<LiveRedBagPreBody>> response) {
                // A null body is ignored, and a failure only cancels the call; either way the
                // dialog stays open with whatever lists it already had.
                if (response.body() != null) {
                    applyPreview(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<LiveRedBagPreBody>> call, Throwable t) {
                call.cancel();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removes the pending tip message so the rotation loop ends with the dialog.
        handler.removeMessages(tipMessageWhat);
    }

    // 发送红包
    private void sendRedBag() {
        RedBagCreateRequest request = new RedBagCreateRequest();
        // Both values are parsed from the TextViews; the send button is disabled unless both are
        // above zero, so clicks normally reach this with positive values.
        request.total = getDiamondCount();
        request.num = getBagCount();
        RetrofitManager.getInstance().getApi().createRedBag(roomId, request).enqueue(new Callback<BaseResponse<RedBagCreateBody>>() {
            @Override
            public void onResponse(Call<BaseResponse<RedBagCreateBody>> call, Response<BaseResponse<RedBagCreateBody>> response) {
                sending = false;
                // State 200 shows a success toast and closes the dialog; 401001 opens the recharge
                // prompt; any other state shows the server's msg.
                int state = response.body().state;
                if (state == 200) {
                    ToastUtil.showToast(getContext(), "发送红包成功");
                    dismiss();
                } else if (state == 401001) {
                    showRechargeDialog();
                } else {
                    ToastUtil.showToast(getContext(), response.body().msg);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<RedBagCreateBody>> call, Throwable t) {
                sending = false;
            }
        });
    }

    private void refreshSendButton() {

        // Both values must be positive to enable the button; otherwise the second image is shown
        // and clicks are disabled.
        if (getDiamondCount() > 0 && getBagCount() > 0) {
            sendButton.setImageResource(R.drawable.send_red_bag_01);
            sendButton.setEnabled(true);
        } else {
            sendButton.setImageResource(R.drawable.send_red_bag_02);
            sendButton.setEnabled(false);
        }

        // Zero or less hides the number and its right-side text and shows the hint; the bag count
        // below follows the same rule.
        if (getDiamondCount() > 0) {
            diamondTipText.setVisibility(View.GONE);
            diamondRightText.setVisibility(View.VISIBLE);
            diamondCountText.setVisibility(View.VISIBLE);
        } else {
            diamondTipText.setVisibility(View.VISIBLE);
            diamondRightText.setVisibility(View.GONE);
            diamondCountText.setVisibility(View.GONE);
        }

        if (getBagCount() > 0) {
            bagTipText.setVisibility(View.GONE);
            bagRightText.setVisibility(View.VISIBLE);
            bagCountText.setVisibility(View.VISIBLE);
        } else {
            bagTipText.setVisibility(View.VISIBLE);
            bagRightText.setVisibility(View.GONE);
            bagCountText.setVisibility(View.GONE);
        }
    }

    /**
     * Empty or non-numeric text, such as before any pick, yields 0.
     */
    private int getDiamondCount() {
        String s = diamondCountText.getText().toString();
        if (s != null) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    private int getBagCount() {
        String s = bagCountText.getText().toString();
        if (s != null) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * 5s定时轮询提示文案
     */
    private void showNextTip() {
        // The previous tip view is removed first, so each TextView has no parent when it is added
        // again on a later cycle.
        tipContainer.removeAllViews();
        int size = tipViews.length;
        // For example, with 4 tips and tipIndex 5, view 1 is shown.
        tipContainer.addView(tipViews[tipIndex % size]);
        // Rescheduled on every tick, so the rotation continues until dismiss removes the message.
        handler.sendEmptyMessageDelayed(tipMessageWhat, 5000);
        tipIndex++;
    }

    private void applyPreview(LiveRedBagPreBody config) {
        if (config == null) {
            return;
        }
        ImageLoader.loadImage(getContext(), config.help_url, 0, helpDetailImage);
        // The rotation starts only when the preview carries at least one tip; otherwise tipViews
        // stays as it was and no loop is started.
        if (EmptyCheckUtil.hasCollectionItems(config.desc_list)) {
            tipViews = new TextView[config.desc_list.size()];
            for (int i = 0; i < tipViews.length; i++) {
                TextView textView = new TextView(getContext());
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(13f);
                textView.setTextColor(Color.parseColor("#FFBDBE"));
                textView.setText(config.desc_list.get(i));
                tipViews[i] = textView;
            }
            handler.sendEmptyMessage(tipMessageWhat);
        }

        // A null list in the preview keeps the previously stored list.
        if (config.total_list != null) {
            moneyList = config.total_list;
        }

        if (config.num_list != null) {
            countList = config.num_list;
        }
    }

    private void showMoneyPicker() {
        if (moneyPicker != null) {
            moneyPicker.setListener(null);
            AppUtil.safeDismiss(moneyPicker);
        }
        // Built from the current moneyList, which is null if no preview has supplied one; the old
        // picker's listener is cleared first so it cannot report back.
        moneyPicker = new RedBagMoneySelectDialog(getContext(), moneyList);
        moneyPicker.show();
        moneyPicker.setListener(this);
    }

    private void showCountPicker() {
        if (countPicker != null) {
            countPicker.setListener(null);
            AppUtil.safeDismiss(countPicker);
        }
        countPicker = new RedBagCountSelectDialog(getContext(), countList);
        countPicker.show();
        // The listener is attached after show, so results go only to this dialog.
        countPicker.setListener(this);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onSelect(String result) {
        // The picked string is stored as displayed; getDiamondCount parses it later, and any
        // non-numeric result counts as 0.
        diamondCountText.setText(result);
        refreshSendButton();
    }

    @Override
    public void onCountCancel() {

    }

    @Override
    public void onCountSelect(String result) {
        // The count is stored only as display text, then the button and hints are re-evaluated.
        bagCountText.setText(result);
        refreshSendButton();
    }

    /**
     * 余额不足，是否前往充值 dialog
     */
    private void showRechargeDialog() {
        // A new prompt is built only when none is showing, so repeated failed sends do not stack
        // prompts.
        if (confirmDialog == null || !confirmDialog.isShowing()) {
            confirmDialog = new MessageDialog(this.getContext());
            confirmDialog.setContentText("当前余额不足，是否去充值");
            confirmDialog.setTitleText(MyApplication.getResString(R.string.tip));
            confirmDialog.setLeftText(MyApplication.getResString(R.string.cancel));
            confirmDialog.setRightText(MyApplication.getResString(R.string.confirm));
            confirmDialog.setCancelable(false);
            confirmDialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    // Sets LiveNewActivity.stopCount to 3 before opening the diamond goods screen
                    // with the "sendredbag" tag.
                    LiveNewActivity.stopCount = 3;
                    DiamondGoodsActivity.start(SendRedBagDialog.this.getContext(), "sendredbag");

                }

                @Override
                public void onNegative() {

                }
            });
            confirmDialog.show();
        }
    }
}
