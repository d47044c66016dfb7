/*
 * Shows a centered, undimmed dialog for sending a diamond red envelope in a live room. It has a
 * send panel and a help panel that slide past each other. On creation it fetches the room's
 * config, stores the amount, count and tip lists, and starts a 5-second handler loop that rotates
 * the top tip; dismiss removes the pending loop message. The chosen amount and count come back
 * from two picker dialogs through listener callbacks and are kept only as the text of two
 * TextViews, which getDiamondCount and getBagCount parse back. Sending reads those values, and the
 * requesting flag blocks a second send until the outcome clears it.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.LiveDiamondRequest;
import cn.galvivo.modules.av.model.bean.LiveTaskDiamondResponse;
import cn.galvivo.modules.av.model.bean.RedBagCreateBody;
import cn.galvivo.modules.av.ui.activity.LiveNewActivity;
import cn.galvivo.modules.main.ui.activity.DiamondGoodsActivity;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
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
 * 说明：钻石红包
 */
public class SendDiamondDialog extends Dialog implements View.OnClickListener, RedBagCountDialog.CountSelectListener, DiamondCountDialog.DiamondCountListener {
    private RelativeLayout sendContainer;  // 发红包
    private RelativeLayout helpContainer;  // 介绍页面
    private RelativeLayout diamondCountLayout; // 红包金额容器
    private RelativeLayout diamondBagCountLayout;  // 红包数量容器
    private ImageView closeButton, backButton;  // 关闭按钮，返回按钮
    private TextView tipText;  // 发红包提示文本
    private TextView diamondCountText;  // 红包金额
    private TextView diamondTipText;  // 红包金额提示文本
    private TextView bagCountText;  // 红包数量
    private TextView bagTipText;  // 红包数量提示文本
    private ImageView helpCloseButton, detailImage;  //介绍页 关闭按钮，图片
    private RedBagCountDialog diamondNumPicker;    // 红包数量选择dialog
    private DiamondCountDialog diamondTotalPicker;   // 红包金额选择dialog
    private TextView helpInfoText;  // 红包说明
    private ImageView unWelfareButton, welfareButton;   // 发普通，福利红包按钮
    private List<LiveTaskDiamondResponse.DiamondTotal> totalList;  //红包金额集合
    private List<LiveTaskDiamondResponse.DiamondNum> numList;  //红包数量集合
    private List<String> descList;  //顶部提示集合
    /**
     * Grows by one per shown tip and is taken modulo the list size, so the tips cycle; with 3
     * tips, indexes 0, 1, 2, 3 show tips 0, 1, 2, 0.
     */
    private int tipIndex;  // 顶部提示索引
    /**
     * slideToSend is read on every animation frame and again at the end, so setting it while a
     * slide runs changes that slide's direction and its final panel.
     */
    private boolean animating, slideToSend;  // 动画状态，动画切换页面（True 发红包，false 说明页面）
    /**
     * Picks which room id source both the config request and the send request use.
     */
    private boolean rtcRoomMode;    // 是否RTC房间
    private Handler handler;
    /**
     * Set to true by onClick right after a send starts; cleared by the send callbacks, or 500 ms
     * after a rejected welfare input.
     */
    private boolean requesting;
    /**
     * Distance in pixels each panel travels during a slide, converted once from 280dp.
     */
    private int slideWidth;
    private MessageDialog confirmDialog;  // 提示充值dialog
    /**
     * Message code the handler treats as "show next tip"; dismiss also uses it to drop the pending
     * message.
     */
    private final int tipMessageWhat = 1067;  // 轮询发送消息

    public SendDiamondDialog(Context context) {
        this(context, 0);
    }

    public SendDiamondDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Bound to the looper of the thread that builds the dialog, so showNextTip runs on that
        // thread; it ignores any other message code.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == tipMessageWhat) {
                    showNextTip();
                }
            }
        };
        slideWidth = AppUtil.dp2px(280f);
        // Must run before any content is set, which happens later in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setRtcRoomMode(boolean rtcRoomMode) {
        this.rtcRoomMode = rtcRoomMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_send_diamond);
        initViews();
        // Runs after initViews because applyDiamondConfig writes into detailImage, and the tip
        // loop it starts writes into tipText.
        loadDiamondConfig();
    }

    //初始化view
    private void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // A dim amount of 0 leaves whatever is behind the dialog undimmed.
        params.dimAmount = 0f;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);
        sendContainer = findViewById(R.id.rl_send_container);
        helpContainer = findViewById(R.id.rl_help_container);
        diamondCountLayout = findViewById(R.id.rl_diamond_count);
        diamondCountLayout.setOnClickListener(this);
        diamondBagCountLayout = findViewById(R.id.rl_diamond_bag_count);
        diamondBagCountLayout.setOnClickListener(this);
        closeButton = findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this);
        tipText = findViewById(R.id.tv_tip);
        diamondCountText = findViewById(R.id.tv_diamond_count);
        diamondTipText = findViewById(R.id.tv_diamond_tip);
        bagCountText = findViewById(R.id.tv_bag_count);
        bagTipText = findViewById(R.id.tv_bag_tip);
        unWelfareButton = findViewById(R.id.iv_un_welfare);
        unWelfareButton.setOnClickListener(this);
        welfareButton = findViewById(R.id.iv_welfare);
        welfareButton.setOnClickListener(this);
        helpInfoText = findViewById(R.id.tv_help_info);
        helpInfoText.setOnClickListener(this);
        backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
        helpCloseButton = findViewById(R.id.iv_help_close);
        helpCloseButton.setOnClickListener(this);
        detailImage = findViewById(R.id.iv_detail);
        // Each creation starts on the send panel, with the help panel hidden.
        switchPanel(false);
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    // 切换发红包页面和说明页面
    private void switchPanel(boolean showHelp) {
        if (showHelp) {
            sendContainer.setVisibility(View.GONE);
            helpContainer.setVisibility(View.VISIBLE);
        } else {
            sendContainer.setVisibility(View.VISIBLE);
            helpContainer.setVisibility(View.GONE);
        }
    }

    // 请求钻石红包配置
    private void loadDiamondConfig() {
        // Room id comes from CurLiveInfo by default and from LiveRoomState in RTC mode.
        // sendRedBag uses the same rule.
        String roomId = String.valueOf(CurLiveInfo.room_id);
        if (rtcRoomMode) {
            roomId = String.valueOf(LiveRoomState.roomId);
        }
        // A response carrying data is applied; a null response, body or data, or a network
        // failure, closes the dialog instead.
        RetrofitManager.getInstance().getApi().getLiveTaskDiamond(roomId).enqueue(new Callback<BaseResponse<LiveTaskDiamondResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<LiveTaskDiamondResponse>> call, Response<BaseResponse<LiveTaskDiamondResponse>> response) {
                if (response != null && response.body() != null && response.body().data != null) {
                    applyDiamondConfig(response.body().data);
                } else {
                    dismiss();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<LiveTaskDiamondResponse>> call, Throwable t) {
                dismiss();
            }
        });
    }

    // 5s轮询顶部提示
    private void showNextTip() {
        // The next tick is scheduled before the empty check, so the loop keeps firing every 5 s
        // even with no tips and stops only when dismiss removes the message.
        handler.sendEmptyMessageDelayed(tipMessageWhat, 5000);
        if (EmptyCheckUtil.hasCollectionItems(descList)) {
            tipText.setText(descList.get(tipIndex % descList.size()));
            tipIndex++;
        }
    }

    private void applyDiamondConfig(LiveTaskDiamondResponse config) {
        if (config == null) {
            return;
        }
        if (detailImage != null) {
            // Loads the help image into the detail view; the null check guards against the
            // callback arriving before the views exist.
            ImageLoader.loadImageDirect(getContext(), config.help_url, 0, detailImage);
        }
        totalList = config.total_list;
        numList = config.num_list;
        descList = config.desc_list;
        // Shows the first tip at once; every later tip comes from the reschedule inside
        // showNextTip.
        handler.sendEmptyMessage(tipMessageWhat);
    }

    // 发红包  发普通红包时 num、total 为 0
    private void sendRedBag(boolean welfare) {
        // Same room id rule as loadDiamondConfig: CurLiveInfo normally, LiveRoomState in RTC mode.
        String roomId = String.valueOf(CurLiveInfo.room_id);
        if (rtcRoomMode) {
            roomId = String.valueOf(LiveRoomState.roomId);
        }
        LiveDiamondRequest request = new LiveDiamondRequest();
        if (welfare) {
            // A welfare envelope needs at least one bag and an amount strictly larger than the bag
            // count. For example, amount 100 with 10 bags passes, while amount 10 with 10 bags
            // fails. Empty text counts as 0 and so also fails.
            if (getDiamondCount() > getBagCount() && getBagCount() > 0) {
                request.num = getBagCount();
                request.total = getDiamondCount();
            } else {
                ToastUtil.showToast(getContext(), "输入有误，请检查重试");
                // onClick sets requesting to true after this method returns, so a direct reset
                // here would be overwritten; the 500 ms delay lets the reset land after that
                // assignment.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requesting = false;
                    }
                }, 500);
                return;
            }
        } else {
            // A normal envelope always sends zero for both num and total.
            request.num = 0;
            request.total = 0;
        }
        RetrofitManager.getInstance().getApi().sendDiamondRedBag(roomId, request).enqueue(new Callback<BaseResponse<RedBagCreateBody>>() {

            @Override
            public void onResponse(Call<BaseResponse<RedBagCreateBody>> call, Response<BaseResponse<RedBagCreateBody>> response) {
                requesting = false;
                // State 200 shows a success toast and closes the dialog; 401001 opens the recharge
                // prompt; any other state shows the server's msg as a toast.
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
                requesting = false;
            }
        });
    }

    /**
     * The picker callbacks do nothing; the values arrive through onDiamondNumChanged and
     * onDiamondTotalChanged instead.
     */
    @Override
    public void onPickerClosed() {

    }

    public void onPickerConfirmed() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_un_welfare:
                // The request is only enqueued here, so its callback always runs after requesting
                // has been set to true.
                if (!requesting) {
                    sendRedBag(false);
                    requesting = true;
                }
                break;
            case R.id.iv_welfare:
                if (!requesting) {
                    sendRedBag(true);
                    requesting = true;
                }
                break;
            case R.id.tv_help_info:
                // The direction is stored even if a slide is already running, which redirects that
                // slide instead of starting a new one.
                slideToSend = false;
                if (!animating) {
                    slideToggle();
                }
                break;
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.iv_back:
                slideToSend = true;
                if (!animating) {
                    slideToggle();
                }
                break;
            case R.id.iv_help_close:
                dismiss();
                break;
            case R.id.rl_diamond_count:
                showDiamondTotalPicker();
                break;
            case R.id.rl_diamond_bag_count:
                showDiamondNumPicker();
                break;
        }
    }

    // 选择红包金额
    private void showDiamondTotalPicker() {
        // The old picker's listener is cleared before it is dismissed, so it cannot report into
        // this dialog afterwards. A fresh picker is then built from the current totalList, which
        // is still null if the config has not arrived yet.
        if (diamondTotalPicker != null) {
            diamondTotalPicker.setListener(null);
            AppUtil.safeDismiss(diamondTotalPicker);
        }
        diamondTotalPicker = new DiamondCountDialog(getContext(), totalList);
        diamondTotalPicker.show();
        // The listener is attached after show, so selections go only to this dialog.
        diamondTotalPicker.setListener(this);
    }

    // 选择红包数量
    private void showDiamondNumPicker() {
        if (diamondNumPicker != null) {
            diamondNumPicker.setListener(null);
            AppUtil.safeDismiss(diamondNumPicker);
        }
        diamondNumPicker = new RedBagCountDialog(getContext(), numList);
        diamondNumPicker.show();
        diamondNumPicker.setListener(this);
    }

    @Override
    public void onDiamondNumChanged(int num) {
        // The TextView text is the only place the count is stored; getBagCount parses it back.
        bagCountText.setText(String.valueOf(num));
        refreshCountViews();
    }

    @Override
    public void onDiamondTotalChanged(int total) {
        diamondCountText.setText(String.valueOf(total));
        refreshCountViews();
    }

    /**
     * 根据红包金额，数量更新数据
     */
    private void refreshCountViews() {
        // A value of zero or less hides the number and shows the hint text instead, and the same
        // rule applies to the bag count below.
        if (getDiamondCount() > 0) {
            diamondTipText.setVisibility(View.GONE);
            diamondCountText.setVisibility(View.VISIBLE);
        } else {
            diamondTipText.setVisibility(View.VISIBLE);
            diamondCountText.setVisibility(View.GONE);
        }

        if (getBagCount() > 0) {
            bagTipText.setVisibility(View.GONE);
            bagCountText.setVisibility(View.VISIBLE);
        } else {
            bagTipText.setVisibility(View.VISIBLE);
            bagCountText.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the amount shown on screen; empty or non-numeric text yields 0, which the send checks
     * treat as "not chosen".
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

    // 发红包页面与说明页面切换动画
    private void slideToggle() {
        animating = true;
        // Animates from 0 to slideWidth over 240 ms; the update listener maps each value onto both
        // panels.
        ValueAnimator animator = ValueAnimator.ofInt(0, slideWidth);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                // Toward send, the send panel moves from -slideWidth to 0 while help moves from 0
                // to slideWidth. Toward help, help moves from slideWidth to 0 while send moves
                // from 0 to -slideWidth. For example, with slideWidth 600 and value 300, both
                // panels are halfway.
                if (slideToSend) {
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
                // Both panels must be visible while they slide; onSlideFinished hides one again.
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

    /**
     * Shared by end and cancel, so a cancelled slide still clears animating and snaps to the final
     * panel.
     */
    private void onSlideFinished() {
        animating = false;
        if (slideToSend) {
            sendContainer.setVisibility(View.VISIBLE);
            helpContainer.setVisibility(View.GONE);
        } else {
            sendContainer.setVisibility(View.GONE);
            helpContainer.setVisibility(View.VISIBLE);
        }
        // Translations are reset so the next slide and plain visibility start from the panels'
        // layout positions.
        sendContainer.setTranslationX(0);
        helpContainer.setTranslationX(0);
    }

    private void showRechargeDialog() {
        // A new prompt is built only when none is currently showing, so repeated failed sends do
        // not stack prompts.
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
                    DiamondGoodsActivity.start(getContext(), "sendredbag");
                }

                @Override
                public void onNegative() {
                }
            });
            confirmDialog.show();
        }
    }


    @Override
    public void dismiss() {
        super.dismiss();
        // Drops the pending tip message so the 5-second loop ends with the dialog.
        handler.removeMessages(tipMessageWhat);
    }
}
