/*
 * Shows the user's withdrawable balance and walks them through the checks needed before a
 * withdrawal request. loadCashInfo fetches a CashInfo, and showCashInfo stores it in the cashInfo
 * field and fills the views. The withdraw button's click handler reads that field to pick the next
 * step: a server message, a verification dialog, phone binding, WeChat binding, or loading the
 * withdrawal tip. The activity is registered with EventBus from onCreate to onDestroy, and events
 * from the binding, verification, exchange and withdrawal screens either reload the cash info or
 * patch cashInfo and continue the chain.
 */
package cn.galvivo.modules.main.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.eventbus.AuthenticationIDCardSuccessEvent;
import cn.galvivo.bean.eventbus.AuthenticationPhoneSuccessEvent;
import cn.galvivo.bean.eventbus.BindPhoneSuccessEvent;
import cn.galvivo.bean.eventbus.BindWeiXinSuccessEvent;
import cn.galvivo.bean.eventbus.DiamondExchangeEvent;
import cn.galvivo.bean.eventbus.WithDrawSuccessEvent;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.consts.WebUrls;
import cn.galvivo.modules.main.callback.ResultListener;
import cn.galvivo.modules.main.model.bean.CashInfo;
import cn.galvivo.modules.main.model.bean.WithDrawTipInfoBody;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.server.handler.film.WeChatLoginHelper;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WithDrawActivity extends BaseActivity implements View.OnClickListener, ResultListener {
    private TextView moneyText;
    private TextView profitText;
    private TextView descText;
    private BlankView blankView;
    private View contentView;

    private TextView withdrawButton;
    /**
     * Last result of getCashInfo: null before the first response and after a failed reload; the
     * click handler and the dialogs read their flags and texts from it.
     */
    private CashInfo cashInfo;
    /**
     * Timed dismissal posted by bindWeixin, kept in a field so onResultDetail can remove it from
     * the main handler once a WeChat result arrives.
     */
    private Runnable dismissTask;
    /**
     * Progress dialog for WeChat binding, shared by bindWeixin, the dismissTask and
     * onResultDetail, which replaces it with a submit dialog and dismisses it when the bind call
     * ends.
     */
    private Dialog bindProgressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_draw);
        moneyText = (TextView) findViewById(R.id.colorv_money);
        findViewById(R.id.common_problem).setOnClickListener(WithDrawActivity.this);
        profitText = (TextView) findViewById(R.id.profit);
        descText = (TextView) findViewById(R.id.desc);
        blankView = (BlankView) findViewById(R.id.blank_view);
        contentView = findViewById(R.id.content_view);
        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);

        withdrawButton = (TextView) findViewById(R.id.tv_withdraw);
        withdrawButton.setOnClickListener(this);
        TextView exchangeButton = (TextView) findViewById(R.id.tv_exchange);
        exchangeButton.setOnClickListener(this);

        // The @Subscribe handlers below only receive events between this call and the unregister
        // in onDestroy.
        EventBus.getDefault().register(this);

        loadCashInfo();
    }

    private void loadCashInfo() {

        RetrofitManager.getInstance().getApi().getCashInfo().enqueue(new Callback<CashInfo>() {
            @Override
            public void onResponse(Call<CashInfo> call, Response<CashInfo> response) {
                // Retrofit gives a null body for an unsuccessful HTTP response, which then falls
                // through to showCashInfo(null) and the blank view.
                CashInfo cashInfo = response.body();
                // An error_msg is only toasted; the rest of a non-null response is still
                // displayed.
                if (cashInfo != null && EmptyCheckUtil.hasText(cashInfo.error_msg)) {
                    ToastUtil.showToast(WithDrawActivity.this, cashInfo.error_msg);
                }
                showCashInfo(cashInfo);
            }

            @Override
            public void onFailure(Call<CashInfo> call, Throwable t) {
                // A network failure is treated like a null body: the content is hidden and the
                // load-failure text is shown.
                showCashInfo(null);
            }
        });
    }

    /**
     * Overwrites this.cashInfo even with null, so a failed reload clears earlier state and the
     * help link and withdraw button stop responding until a later load succeeds.
     */
    private void showCashInfo(CashInfo cashInfo) {
        this.cashInfo = cashInfo;
        if (cashInfo != null) {
            contentView.setVisibility(View.VISIBLE);
            blankView.setVisibility(View.GONE);

            moneyText.setText(cashInfo.colorv_money);
            profitText.setText(cashInfo.available_cash);
            descText.setText(cashInfo.desc);
            //如果正在提现申请，按钮显示审核中
            if (cashInfo.withdraw_applying) {
                withdrawButton.setBackgroundResource(R.drawable.btn_withdrawing);
                withdrawButton.setText("提现审核中");
            } else {
                withdrawButton.setBackgroundResource(R.drawable.btn_withdraw);
                withdrawButton.setText("申请提现");
            }
        } else {
            contentView.setVisibility(View.GONE);
            blankView.setVisibility(View.VISIBLE);
            blankView.setInfo(MyApplication.getResString(R.string.load_data_fail));
        }
    }

    /**
     * Needs no extras because the screen fetches all its data itself.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, WithDrawActivity.class);
        context.startActivity(intent);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_problem:
                // help_url comes from the server response, so this link does nothing until cash
                // info has loaded.
                if (cashInfo != null) {
                    H5Activity.start(this, cashInfo.help_url, true);
                }
                break;
            case com.moxin.caipai.R.id.topBarRightBtn:
                H5Activity.start(this, WebUrls.withdrawExploreUrl, true);
                break;
            case R.id.tv_exchange:
                DiamondExchangeActivity.start(this, false);
                break;
            case R.id.tv_withdraw:
                // Checks run in a fixed order and the first match wins: server message,
                // authentication -1, 0 or 1 (each with its own dialog), phone not bound, WeChat
                // not bound, and only then the tip. For example authentication 2, bind_phone 1,
                // bind_weixin 0 goes to bindWeixin. Clicks while withdraw_applying is true are
                // ignored.
                if (cashInfo != null && !cashInfo.withdraw_applying) {
                    if (EmptyCheckUtil.hasText(cashInfo.msg_show)) {
                        ToastUtil.showToast(this, cashInfo.msg_show);
                        return;
                    } else if (cashInfo.authentication == -1) {
                        showAuthRefusedDialog();
                        return;
                    } else if (cashInfo.authentication == 0) {
                        showAuthDialog();
                        return;
                    } else if (cashInfo.authentication == 1) {
                        showAuthenticatingDialog();
                        return;
                    } else if (cashInfo.bind_phone == 0) {
                        // Reports the click, passing the enum's size and this constant's ordinal.
                        ColorvEvent.report(102100,
                                ColorvEvent.EVENT_BIND_PHONE.values().length,
                                ColorvEvent.EVENT_BIND_PHONE.click_bind_phone.ordinal());
                        // Returning here waits for BindPhoneSuccessEvent, whose handler resumes
                        // the chain at the WeChat step.
                        BindPhoneActivity.start(this, "my_wallet_withdraw", false);
                        return;
                    } else if (cashInfo.bind_weixin == 0) {
                        bindWeixin();
                    } else {
                        loadWithDrawTip();
                    }
                }
                break;
        }
    }

    /**
     * Non-cancelable notice with a single button that only closes it.
     */
    private void showAuthenticatingDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setCancelable(false);
        dialog.setShowLeftButton(false);
        dialog.setContentText(cashInfo.authenticating_info);
        dialog.setRightText("确定");
        dialog.show();
    }

    private void showAuthRefusedDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setContentText(cashInfo.authentication_refused_info);
        dialog.setShowLeftButton(false);
        dialog.setRightText("确定");
        dialog.show();
        // The listener is attached after show(); tapping the button reopens the verification
        // prompt.
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                showAuthDialog();
            }

            @Override
            public void onNegative() {

            }
        });
    }

    /**
     * Verification starts with phone verification when no phone is bound, otherwise with the ID
     * card screen; the left button only closes the dialog. Results return as
     * AuthenticationPhoneSuccessEvent or AuthenticationIDCardSuccessEvent.
     */
    private void showAuthDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setCancelable(false);
        dialog.setContentText(cashInfo.authentication_info);
        dialog.setLeftText("暂不认证");
        dialog.setRightText("实名认证");
        dialog.show();
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                if (cashInfo.bind_phone == 0) {
                    ColorvEvent.report(102100,
                            ColorvEvent.EVENT_BIND_PHONE.values().length,
                            ColorvEvent.EVENT_BIND_PHONE.click_bind_phone.ordinal());
                    AuthenticationPhoneActivity.start(WithDrawActivity.this);
                } else {
                    AuthenticationIDCardActivity.start(WithDrawActivity.this);
                }
            }

            @Override
            public void onNegative() {

            }
        });
    }

    private void bindWeixin() {
        ColorvEvent.report(102200,
                ColorvEvent.EVENT_BIND_WX.values().length,
                ColorvEvent.EVENT_BIND_WX.click_bind_wx.ordinal());
        bindProgressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.jump_to_wx));
        // This activity is passed as the ResultListener, so the login result arrives in
        // onResultDetail.
        WeChatLoginHelper.getInstance()
                .login(this, this);
        dismissTask = new Runnable() {
            @Override
            public void run() {
                AppUtil.safeDismiss(bindProgressDialog);
            }
        };
        // If no result arrives within 5000 ms, the task dismisses the progress dialog so the
        // screen is not left blocked.
        MyApplication.getMainHandler().postDelayed(dismissTask, 5000);
    }

    private void loadWithDrawTip() {
        // A local dialog, separate from bindProgressDialog, dismissed on both the response and
        // failure paths.
        final Dialog progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.loading));
        RetrofitManager.getInstance().getApi().getWithDrawTipInfo().enqueue(new Callback<BaseResponse<WithDrawTipInfoBody>>() {
            @Override
            public void onResponse(Call<BaseResponse<WithDrawTipInfoBody>> call, Response<BaseResponse<WithDrawTipInfoBody>> response) {
                AppUtil.safeDismiss(progressDialog);
                if (response != null && response.body() != null) {
                    // The tip dialog opens only when state is 200, data is present and type is not
                    // 40; error_msg is toasted independently, so one response can do both.
                    if (response.body().state == 200
                            && response.body().data != null
                            && response.body().data.type != 40) {
                        WithDrawTipDialogActivity.start(WithDrawActivity.this, response.body().data, false);
                    }
                    if (response.body().data != null
                            && EmptyCheckUtil.hasText(response.body().data.error_msg)) {
                        ToastUtil.showToast(WithDrawActivity.this, response.body().data.error_msg);
                    }
                }

            }

            @Override
            public void onFailure(Call<BaseResponse<WithDrawTipInfoBody>> call, Throwable t) {
                AppUtil.safeDismiss(progressDialog);
            }
        });

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WithDrawSuccessEvent event) {
        // The balance changed on another screen, so it is fetched again.
        loadCashInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DiamondExchangeEvent event) {
        loadCashInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BindPhoneSuccessEvent event) {
        // Marks the phone bound locally instead of refetching and resumes the chain at the same
        // step onClick would reach next.
        cashInfo.bind_phone = 1;
        if (cashInfo.bind_weixin == 0) {
            bindWeixin();
        } else {
            loadWithDrawTip();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BindWeiXinSuccessEvent event) {
        // After WeChat binding every check in onClick has passed, so it goes straight to the tip.
        cashInfo.bind_weixin = 1;
        loadWithDrawTip();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AuthenticationPhoneSuccessEvent event) {
        // Only the phone flag is updated; the ID card step still follows, and its event triggers a
        // full reload.
        cashInfo.bind_phone = 1;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AuthenticationIDCardSuccessEvent event) {
        // Reloads to pick up the new authentication state from the server.
        loadCashInfo();
    }

    /**
     * Only onResultDetail does anything with the WeChat login; the other ResultListener callbacks
     * are empty.
     */
    @Override
    public void onResult(String s, String s1) {

    }

    @Override
    public void onResultDetail(String resp, final String openId, final String unionId) {
        // The bind request runs in doInBackground off the main thread; onPreExecute and
        // onPostExecute touch the dialogs on the main thread.
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                // Removing dismissTask matters because it dismisses whatever bindProgressDialog
                // holds, which would otherwise be the new submit dialog.
                if (bindProgressDialog != null && bindProgressDialog.isShowing()) {
                    MyApplication.getMainHandler().removeCallbacks(dismissTask);
                    AppUtil.safeDismiss(bindProgressDialog);
                }
                bindProgressDialog = AppUtil.showProgressDialog(WithDrawActivity.this, MyApplication.getResString(R.string.submit));
            }

            @Override
            protected Integer doInBackground(Void... params) {
                return ServerApi.bindAccount(openId, "weixin", unionId, null, "my_wallet", false);
            }

            @Override
            protected void onPostExecute(Integer result) {
                onBindResult(result);
            }

            protected void onBindResult(Integer result) {
                AppUtil.safeDismiss(bindProgressDialog);

                // A null result just closes the dialog.
                if (result == null) {
                    return;
                }

                // 200 marks WeChat bound, reports success and loads the tip; 401001 opens phone
                // verification with the WeChat ids; any other code only closes the dialog.
                if (result.intValue() == 200) {
                    cashInfo.bind_weixin = 1;
                    ColorvEvent.report(102200,
                            ColorvEvent.EVENT_BIND_WX.values().length,
                            ColorvEvent.EVENT_BIND_WX.bind_success.ordinal());
                    loadWithDrawTip();
                } else if (result == 401001) {
                    VerifyPhoneNumActivity.start(WithDrawActivity.this, openId, unionId);

                }
            }
        }.execute();
    }

    @Override
    public void onResultFull(String headimgurl, String nickname, String sex, String city) {

    }


    @Override
    public void onError(String resp) {

    }

    @Override
    public void onFinish(String resp) {

    }

}
