/*
 * Shows the user's wallet balances and links to history pages, recharge, withdrawal and other
 * wallet flows. loadWallet fetches the wallet, and bindWallet copies its values into the text
 * views and keeps the object so that click handlers can read its URLs and routes. The activity
 * stays registered on the default EventBus from onCreate to onDestroy. Each withdrawal, recharge
 * or diamond exchange event triggers a fresh loadWallet.
 */
package cn.galvivo.modules.main.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.DiamondExchangeEvent;
import cn.galvivo.bean.eventbus.RechargeSuccessEvent;
import cn.galvivo.bean.eventbus.WithDrawSuccessEvent;
import cn.galvivo.modules.main.model.bean.Wallet;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.event.StatSender;

import com.blankj.utilcode.util.ActivityUtils;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Response;

public class MyWalletActivity extends BaseActivity implements View.OnClickListener {

    private TextView diamondCountText;
    private TextView profitText;
    private TextView foodCouponCountText;
    private TextView withdrawalsText;
    /**
     * Null until the first successful load; onClick checks it before reading any URL or route.
     */
    private Wallet wallet;

    private TextView withdrawBonusText;
    private TextView chargeText;
    private TextView bonusHistoryText;
    private TextView bonusCountText;
    /**
     * When true, a successful load clears it and clicks the withdrawals view once.
     */
    private boolean withdrawOnLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);

        // 标题栏返回
        TopBar topbar = (TopBar) this.findViewById(R.id.topbar);
        topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports a statistics event before the top bar's left button closes the screen.
                StatSender.reportEventId(10058);
                MyWalletActivity.this.finish();
            }
        });

        diamondCountText = (TextView) this.findViewById(R.id.diamond_count);
        TextView rechargeText = (TextView) this.findViewById(R.id.recharge_text);
        rechargeText.setOnClickListener(this);
        profitText = (TextView) this.findViewById(R.id.profit);
        TextView profitHistoryText = (TextView) this.findViewById(R.id.profit_history);
        profitHistoryText.setOnClickListener(this);
        View dealHistory = findViewById(R.id.deal_history);
        dealHistory.setOnClickListener(this);
        withdrawalsText = (TextView) findViewById(R.id.withdrawals);
        withdrawalsText.setOnClickListener(this);

        foodCouponCountText = (TextView) findViewById(R.id.food_coupon_count);
        TextView foodCouponHistoryText = (TextView) findViewById(R.id.food_coupon_history);
        foodCouponHistoryText.setOnClickListener(this);
        bonusCountText = (TextView) findViewById(R.id.bonus_count_tv);

        withdrawBonusText = (TextView) findViewById(R.id.withdraw_bonus_tv);
        withdrawBonusText.setOnClickListener(this);

        chargeText = (TextView) findViewById(R.id.tv_charge);
        chargeText.setOnClickListener(this);

        bonusHistoryText = (TextView) findViewById(R.id.bonus_history_tv);
        bonusHistoryText.setOnClickListener(this);

        // Registered before the first load, so the three subscriber methods receive events from
        // this point on.
        EventBus.getDefault().register(this);

        loadWallet();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void loadWallet() {
        // Local and final, so each call dismisses its own dialog even when events start loads that
        // overlap.
        final Dialog progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.loading));
        Call<Wallet> call = RetrofitManager.getInstance().getApi().getWallet();
        call.enqueue(new retrofit2.Callback<Wallet>() {
            @Override
            public void onResponse(Call<Wallet> call, Response<Wallet> response) {
                AppUtil.safeDismiss(progressDialog);
                Wallet wrapper = response.body();
                if (wrapper != null) {
                    // A body with error text is shown as a toast and the previously bound wallet
                    // stays in place; a null body only dismisses the dialog.
                    if (EmptyCheckUtil.hasText(wrapper.error_msg)) {
                        ToastUtil.showToast(MyWalletActivity.this, wrapper.error_msg);
                    } else {
                        bindWallet(wrapper);
                        if (withdrawOnLoad) {
                            withdrawOnLoad = false;
                            // performClick runs onClick for the withdrawals view, which opens
                            // WithDrawActivity.
                            withdrawalsText.performClick();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Wallet> call, Throwable t) {
                AppUtil.safeDismiss(progressDialog);
                ToastUtil.showToast(MyWalletActivity.this, MyApplication.getResString(R.string.load_data_fail));
            }
        });
    }

    private void bindWallet(Wallet wrapper) {
        wallet = wrapper;
        diamondCountText.setText(wrapper.diamond_count);
        profitText.setText(wrapper.money);
        foodCouponCountText.setText(wrapper.bean_count);
        bonusCountText.setText(wrapper.colorv_cash);
    }

    public static void start(Context context) {
        start(context, false);
    }

    /**
     * The withdraw flag only chooses between PushHelper.openInNewTask and a plain startActivity.
     */
    public static void start(Context context, boolean withdraw) {
        Intent intent = new Intent(context, MyWalletActivity.class);
        if (withdraw) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profit_history:
                if (wallet != null) {
                    // History entries open web pages whose URLs come from the last wallet that was
                    // loaded.
                    H5Activity.start(this, wallet.cash_url, true);
                }
                break;
            case R.id.deal_history:
                if (wallet != null) {
                    String url = wallet.diamond_deal_url;
                    H5Activity.start(this, url, true);
                }
                break;
            case R.id.withdrawals:
                WithDrawActivity.start(this);
                break;
            case R.id.food_coupon_history:
                // Route-based entries also need a non-null route before UnifyJumpHandler is
                // called.
                if (wallet != null && wallet.bean_history_route != null) {
                    UnifyJumpHandler.INS.jump(this, wallet.bean_history_route, false);
                }
                break;
            // Opens the diamond goods screen with the source tag "wallet_diamond", then reports a
            // statistics event.
            case R.id.recharge_text: {
                DiamondGoodsActivity.start(this, "wallet_diamond");
                StatSender.reportEventId(10029);
            }
                break;
            case R.id.withdraw_bonus_tv:
                // Does not read wallet, so like the withdrawals entry it works before the first
                // load finishes.
                ActivityUtils.startActivity(new Intent(this, WithdrawBonusActivity.class));
                break;
            case R.id.tv_charge:
                if (wallet != null && wallet.bean_route != null) {
                    // The statistics event is reported only when the jump is about to happen.
                    StatSender.reportEventId(10059);
                    UnifyJumpHandler.INS.jump(this.activity, wallet.bean_route, false);
                }
                break;
            case R.id.bonus_history_tv:
                if (wallet != null) {
                    String url = wallet.cash_deal_url;
                    H5Activity.start(this, url, true);
                }

                break;
        }
    }

    /**
     * Each of the three event handlers reloads the wallet on the main thread, so the balances
     * reflect the finished operation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WithDrawSuccessEvent event) {
        loadWallet();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RechargeSuccessEvent event) {
        loadWallet();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DiamondExchangeEvent event) {
        loadWallet();
    }
}
