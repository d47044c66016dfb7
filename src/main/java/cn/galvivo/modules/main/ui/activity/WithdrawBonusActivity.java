/*
 * Runs the bonus withdrawal screen. loadBonusInfo fetches a BonusInfo on an IO thread, stores it
 * in bonusInfo and lays out the balance, bank card and bank branch rows from it. Several click
 * handlers read that same bonusInfo and do nothing until a load has succeeded, or branch on its
 * authentication, bind_phone, id_card and id_card_bank fields. submitWithdraw checks those fields
 * as a chain of gates, sending the user to authentication, phone binding, card binding or branch
 * entry before it asks for confirmation and calls the withdraw API. EventBus events from the
 * authentication screens patch or reload the state, and a successful withdrawal reloads it and
 * posts a WithDrawSuccessEvent.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.eventbus.AuthenticationIDCardSuccessEvent;
import cn.galvivo.bean.eventbus.AuthenticationPhoneSuccessEvent;
import cn.galvivo.bean.eventbus.WithDrawSuccessEvent;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.modules.main.model.bean.BonusInfo;
import cn.galvivo.modules.main.model.bean.UnbindBankCardResponse;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import com.blankj.utilcode.util.ActivityUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WithdrawBonusActivity extends BaseActivity {


    @BindView(R.id.tv_exchange)
    TextView mExchangeTv;

    @BindView(R.id.desc)
    TextView mDescriptionTv;

    @BindView(R.id.profit)
    TextView mProfitTv;

    @BindView(R.id.common_problem)
    TextView mCommonProblemsTv;

    @BindView(R.id.tv_add_bank_card)
    TextView mAddBankCardTv;

    @BindView(com.moxin.caipai.R.id.topBarRightBtn)
    Button mTopBarRightBtn;

    @BindView(R.id.tv_bank_card_id)
    TextView mBankCardIdTV;

    @BindView(R.id.rl_delete_bank_id)
    RelativeLayout mDeleteCardRl;

    @BindView(R.id.tv_account_init_location)
    TextView mAddBankCountLocationTv;

    @BindView(R.id.rl_add_bank_location)
    RelativeLayout mAddBankLocationRl;

    @BindView(R.id.tv_action_status)
    TextView mActionStatusTv;

    @BindView(R.id.holder_bank_tv)
    TextView mHolderBankTv;

    /**
     * Last BonusInfo that loaded without an error_msg, or null until the first such load. Each
     * successful reload replaces it, and the phone-success event patches it in place.
     */
    private BonusInfo bonusInfo;


    @OnClick(R.id.rl_delete_bank_id)
    void deleteBankId() {
        unbindBankCard();
    }

    @OnClick(R.id.common_problem)
    void showProblems() {
        openHelpPage();
    }

    @OnClick(R.id.rl_add_bank_location)
    void addBankLocation() {
        Intent intent = new Intent(this, AddBankLocationActivity.class);
        // Hands the current id_card_bank value to the branch screen under the key bank_location.
        intent.putExtra("bank_location", bonusInfo.id_card_bank);
        ActivityUtils.startActivity(intent);
    }

    @OnClick(R.id.tv_add_bank_card)
    void addBankCard() {
        if (bonusInfo == null) {
            return;
        }
        // An authentication of -1 shows the refused dialog, 0 the prompt to authenticate and 1 the
        // in-progress notice. Any other value counts as passed and opens bank-user verification.
        if (bonusInfo.authentication == -1) {
            showAuthenticationRefusedDialog();
        } else if (bonusInfo.authentication == 0) {
            showAuthenticationDialog();
        } else if (bonusInfo.authentication == 1) {
            showAuthenticatingDialog();
        } else {
            goToVerifyBankUser();
        }
    }

    @OnClick(com.moxin.caipai.R.id.topBarRightBtn)
    void withdrawHistory() {
        // Does nothing until a load has succeeded, and openWithdrawRecord repeats the check.
        if (bonusInfo != null) {
            openWithdrawRecord();
        }
    }

    @OnClick(R.id.tv_exchange)
    void onClickWithdraw() {
        submitWithdraw();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_bonus);
        ButterKnife.bind(this);
        // Registered before the first load so that events from the authentication screens reach
        // onMessageEvent. onDestroy unregisters it.
        EventBus.getDefault().register(this);
        loadBonusInfo();
    }

    private void showAuthenticatingDialog() {
        MessageDialog dialog = new MessageDialog(this);
        // The dialog can't be cancelled and has only the right button, so the user must press that
        // button to close it.
        dialog.setCancelable(false);
        dialog.setShowLeftButton(false);
        dialog.setContentText(bonusInfo.authenticating_info);
        dialog.setRightText("确定");
        dialog.show();
    }

    private void showAuthenticationRefusedDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setContentText(bonusInfo.authentication_refused_info);
        dialog.setShowLeftButton(false);
        dialog.setRightText("确定");
        dialog.show();
        // The listener is attached after show. Pressing the right button leads straight on to the
        // authentication prompt, so a refused user can start again.
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                showAuthenticationDialog();
            }


            @Override
            public void onNegative() {

            }
        });
    }

    private void showAuthenticationDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setCancelable(false);
        dialog.setContentText(bonusInfo.authentication_info);
        dialog.setLeftText("暂不认证");
        dialog.setRightText("实名认证");
        dialog.show();
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                // If bind_phone is 0, the click is reported and phone authentication opens first;
                // otherwise ID card authentication opens directly. AuthenticationPhoneSuccessEvent
                // later sets bind_phone to 1.
                if (bonusInfo.bind_phone == 0) {
                    ColorvEvent.report(
                            102100,
                            ColorvEvent.EVENT_BIND_PHONE.values().length,
                            ColorvEvent.EVENT_BIND_PHONE.click_bind_phone.ordinal());
                    AuthenticationPhoneActivity.start(WithdrawBonusActivity.this);
                } else {
                    AuthenticationIDCardActivity.start(WithdrawBonusActivity.this);
                }
            }

            @Override
            public void onNegative() {

            }
        });
    }

    /**
     * Greys out the withdraw button, relabels it and disables it. submitWithdraw also returns
     * early while withdraw_applying is set.
     */
    private void setWithdrawReviewingState() {
        mExchangeTv.setText("提现审核中");
        mExchangeTv.setBackground(getDrawable(R.drawable.btn_next_disabled));
        mExchangeTv.setClickable(false);
        mExchangeTv.setEnabled(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads whenever a new intent reaches this existing instance, so coming back here
        // refreshes the card and branch rows.
        loadBonusInfo();
    }

    /**
     * Runs getBonusInfo synchronously, so it must be called off the main thread. An IOException
     * becomes a null return, which the RxJava stream in loadBonusInfo turns into onError. A
     * non-2xx HTTP reply is still returned, with a null body.
     */
    private Response<BonusInfo> fetchBonusInfo() {
        Response<BonusInfo> response;
        try {
            response = RetrofitManager.getInstance().getApi().getBonusInfo().execute();
        } catch (IOException e) {
            response = null;
        }
        return response;
    }

    private void goToVerifyBankUser() {
        ActivityUtils.startActivity(new Intent(this,VerifyBankUserActivity.class));
    }

    private void unbindBankCard() {
        showConfirmDialog("确定要解绑银行卡吗", "确定", new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                // Asynchronous request. On Android, Retrofit delivers these callbacks on the main
                // thread, which is where the toasts and startActivity below run.
                RetrofitManager.getInstance().getApi().unbindBankCard().enqueue(new Callback<BaseResponse<UnbindBankCardResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<UnbindBankCardResponse>> call, Response<BaseResponse<UnbindBankCardResponse>> response) {
                        // A null body, as for a non-2xx HTTP code, ends with no message, and so
                        // does a network failure through the empty onFailure.
                        if (response.body() != null) {
                            // Any state other than 200 is a failure. The server's error_msg is
                            // shown if present, otherwise a fixed toast.
                            if (response.body().state != 200) {
                                UnbindBankCardResponse errorRsp = response.body().data;
                                if (errorRsp != null && EmptyCheckUtil.isNotEmpty(errorRsp.error_msg)) {
                                    ToastUtil.showToast(WithdrawBonusActivity.this, errorRsp.error_msg);
                                } else {
                                    ToastUtil.showToast(WithdrawBonusActivity.this, "解绑失败");
                                }
                            } else {
                                // On success, the unbinding continues on the SMS verification
                                // screen, opened with bind=false plus the phone number and
                                // description from the response.
                                UnbindBankCardResponse rsp = response.body().data;
                                Intent intent = new Intent(WithdrawBonusActivity.this, VerifyBankSMSActivity.class);
                                intent.putExtra("bind", false);
                                intent.putExtra("phoneNumber", rsp.phone_number);
                                intent.putExtra("textPhoneDesc", rsp.text_phone_desc);
                                ActivityUtils.startActivity(intent);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<UnbindBankCardResponse>> call, Throwable t) {

                    }
                });
            }

            @Override
            public void onNegative() {

            }
        });


    }

    /**
     * Data of the withdraw response. Only message is read, and it is toasted on success.
     */
    public class WithdrawBonusResponse implements BaseBean {
        String message;
    }

    private void openWithdrawRecord() {
        if (bonusInfo != null) {
            H5Activity.start(this, bonusInfo.record_url, false);
        }
    }


    private void openHelpPage() {
        if (bonusInfo == null) {
            return;
        }
        H5Activity.start(this, bonusInfo.help_url, false);
    }

    /**
     * Called from onCreate, onNewIntent, the ID card event and after a successful withdrawal. Each
     * call starts its own request, and whichever result arrives last writes bonusInfo and the
     * views.
     */
    private void loadBonusInfo() {
        // just(1) only triggers the map. The blocking fetch is subscribed on Schedulers.io(), and
        // results are observed on the main thread, where views are touched. RxJava 2 turns a null
        // from fetchBonusInfo into an error, so a network failure ends in onError and the error
        // dialog.
        Observable.just(1).map(new Function<Integer, Object>() {
            @Override
            public Object apply(Integer integer) throws Exception {
                return fetchBonusInfo();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onNext(Object object) {
                        // map is declared to return Object, so the Response is cast back here.
                        Response<BonusInfo> response = (Response<BonusInfo>) object;
                        handleResponse(response);
                    }

                    public void handleResponse(Response<BonusInfo> response) {
                        // A null body leaves bonusInfo and the screen unchanged and shows nothing.
                        BonusInfo data = response.body();
                        if (data != null) {
                            // A body that carries an error_msg is toasted and not stored, so
                            // bonusInfo keeps its earlier value.
                            if (EmptyCheckUtil.isNotEmpty(data.error_msg)) {
                                ToastUtil.showToast(WithdrawBonusActivity.this, data.error_msg);
                            } else {
                                bonusInfo = data;

                                mDescriptionTv.setText(bonusInfo.desc);
                                mProfitTv.setText(bonusInfo.available_cash);
                                String bankId = bonusInfo.id_card;
                                // A non-empty id_card means a card is bound. The card number,
                                // delete row and branch row are shown and the add-card prompt is
                                // hidden; without a card it is the reverse, so the branch row can
                                // only be reached once a card exists.
                                if (EmptyCheckUtil.isNotEmpty(bankId)) {
                                    mBankCardIdTV.setText(bankId);
                                    mHolderBankTv.setVisibility(View.GONE);
                                    mAddBankCardTv.setVisibility(View.GONE);
                                    mBankCardIdTV.setVisibility(View.VISIBLE);
                                    mDeleteCardRl.setVisibility(View.VISIBLE);
                                    mAddBankLocationRl.setVisibility(View.VISIBLE);
                                } else {
                                    mAddBankCardTv.setVisibility(View.VISIBLE);
                                    mHolderBankTv.setVisibility(View.VISIBLE);
                                    mBankCardIdTV.setVisibility(View.GONE);
                                    mDeleteCardRl.setVisibility(View.GONE);
                                    mAddBankLocationRl.setVisibility(View.GONE);
                                }


                                // With id_card_bank set, bank_name is shown cut to 20 characters,
                                // but only when non-empty, otherwise the earlier text stays, and
                                // the status turns to the hint colour. Without it the label is
                                // cleared and the status uses the outstanding colour.
                                if (EmptyCheckUtil.isNotEmpty(data.id_card_bank)) {
                                    if (EmptyCheckUtil.isNotEmpty(bonusInfo.bank_name)){
                                        mAddBankCountLocationTv.setText(abbreviateName(bonusInfo.bank_name,20));
                                    }
                                    mActionStatusTv.setText("已填写");
                                    mActionStatusTv.setTextColor(getResources().getColor(R.color.color_hint_text));
                                } else {
                                    mAddBankCountLocationTv.setText("");
                                    mActionStatusTv.setText("请填写开户行");
                                    mActionStatusTv.setTextColor(getResources().getColor(R.color.v4_outstanding));
                                }



                                // withdraw_applying locks the withdraw button through
                                // setWithdrawReviewingState.
                                if (bonusInfo.withdraw_applying) {
                                    setWithdrawReviewingState();
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reached when fetchBonusInfo returned null after an IOException.
                        // bonusInfo keeps its previous value.
                        showErrorDialog("获取提现信息失败");
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }


                });

    }

    /**
     * Returns the text unchanged when it fits in length characters. For example, a 25-character
     * bank name with length 20 becomes its first 20 characters followed by three dots, 23
     * characters in all.
     */
    private String abbreviateName(String address, int length){
        if(address.length() <= length){
            return address;
        }
        return address.substring(0,20)+ "...";
    }

    private void submitWithdraw() {
        // The gates run in a fixed order and each one returns after its prompt, so the user sees
        // only the first unmet requirement. The order is: loaded and not already applying, no
        // msg_show notice, authentication passed, phone bound, card bound, branch filled in.
        if (bonusInfo == null || bonusInfo.withdraw_applying) {
            return;
        }


        // A non-empty msg_show blocks the withdrawal outright and is shown as a toast.
        if (EmptyCheckUtil.isNotEmpty(bonusInfo.msg_show)) {
            ToastUtil.showToast(this, bonusInfo.msg_show);
            return;
        }

        if (bonusInfo.authentication == -1) {
            showAuthenticationRefusedDialog();
            return;
        }

        if (bonusInfo.authentication == 0) {
            showAuthenticationDialog();
            return;
        }

        if (bonusInfo.authentication == 1) {
            showAuthenticatingDialog();
            return;
        }

        // This path opens BindPhoneActivity with the tag my_wallet_bonus, whereas the add-card
        // path opens AuthenticationPhoneActivity.
        if (bonusInfo.bind_phone == 0) {
            ColorvEvent.report(102100,
                    ColorvEvent.EVENT_BIND_PHONE.values().length,
                    ColorvEvent.EVENT_BIND_PHONE.click_bind_phone.ordinal());
            BindPhoneActivity.start(this, "my_wallet_bonus", false);
            return;
        }

        if (EmptyCheckUtil.isEmpty(bonusInfo.id_card)) {
            String title = "提现需要绑定银行卡，前去绑定银行卡？";
            showConfirmDialog(title, "绑定", new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    // performClick goes through addBankCard, so the same authentication checks
                    // apply there.
                    mAddBankCardTv.performClick();
                }

                @Override
                public void onNegative() {

                }
            });
            return;
        }

        if (EmptyCheckUtil.isEmpty(bonusInfo.id_card_bank)) {
            String title = "提现需要填写开户行，前去填写开户行？";
            showConfirmDialog(title, "确定", new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    // performClick runs addBankLocation, which passes along the current
                    // id_card_bank.
                    mAddBankLocationRl.performClick();
                }

                @Override
                public void onNegative() {

                }
            });
            return;
        }

        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText("确定提现？");
        dialog.setLeftText("取消");
        dialog.setRightText("确定");
        dialog.setContentText("奖金将以银行卡转账的形式，在审核通过后5个工作日内发送给您(5个工作日不包含当日，周末以及法定节假日)");
        // The cancel button closes the dialog through AppUtil.safeDismiss.
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                // Like the unbind call, a null body or a network failure gives the user no
                // feedback.
                RetrofitManager.getInstance().getApi().withdrawBonus().enqueue(new Callback<BaseResponse<WithdrawBonusResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<WithdrawBonusResponse>> call, Response<BaseResponse<WithdrawBonusResponse>> response) {
                        if (response.body() != null) {
                            int state = response.body().state;
                            switch (state) {
                                // On 200 the info is reloaded, so a withdraw_applying set by the
                                // server greys the button. Other screens learn of the withdrawal
                                // through WithDrawSuccessEvent, and the server's message is
                                // toasted if present.
                                case 200:
                                    loadBonusInfo();
                                    EventBus.getDefault().post(new WithDrawSuccessEvent(""));
                                    if (response.body().data != null && response.body().data.message != null) {
                                        ToastUtil.showToast(WithdrawBonusActivity.this, response.body().data.message);
                                    }
                                    break;
                                // Four failure states have fixed toasts; any other state falls
                                // through with no message.
                                case 401001:
                                    ToastUtil.showToast(WithdrawBonusActivity.this, "未绑定手机号");
                                    break;
                                case 401003:
                                    ToastUtil.showToast(WithdrawBonusActivity.this, "余额不足");
                                    break;
                                case 401004:
                                    ToastUtil.showToast(WithdrawBonusActivity.this, "超过最大提现次数");
                                    break;
                                case 401005:
                                    ToastUtil.showToast(WithdrawBonusActivity.this, "帐号被封");
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<WithdrawBonusResponse>> call, Throwable t) {

                    }
                });
            }

            @Override
            public void onNegative() {
                AppUtil.safeDismiss(dialog);
            }
        });
        dialog.show();
    }

    /**
     * Shared two-button confirm dialog. title becomes the content text, the left button is a fixed
     * cancel and confirmContent labels the right button. The caller's callback handles both
     * buttons.
     */
    private void showConfirmDialog(String title, String confirmContent, MessageDialog.ButtonCallback buttonCallback) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setContentText(title);
        dialog.setLeftText("取消");
        dialog.setRightText(confirmContent);
        dialog.setListener(buttonCallback);
        dialog.show();
    }

    /**
     * Notice with a single button that can't be cancelled, used for load failures.
     */
    private void showErrorDialog(String errorMsg) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setCancelable(false);
        dialog.setShowLeftButton(false);
        dialog.setContentText(errorMsg);
        dialog.setRightText("知道了");
        dialog.show();
    }

    /**
     * Delivered on the main thread. It only patches bind_phone, so the next addBankCard or
     * submitWithdraw skips the phone step without a reload. bonusInfo must already be non-null
     * here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AuthenticationPhoneSuccessEvent event) {
        bonusInfo.bind_phone = 1;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AuthenticationIDCardSuccessEvent event) {
        // ID card success reloads the info, so the new authentication status is read from the
        // server.
        loadBonusInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }
}
