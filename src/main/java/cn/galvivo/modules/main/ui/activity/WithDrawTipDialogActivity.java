/*
 * Shows a withdrawal confirmation in a dialog-style activity and submits the request. start() puts
 * a WithDrawTipInfoBody in the "body" extra; onCreate reads it back, binds the views, and
 * showTipContent shows at most one of three layouts chosen by tipInfo.type. Either withdraw icon
 * calls submitWithDraw, whose success message opens a dialog; dismissing that dialog posts
 * WithDrawSuccessEvent and closes this activity.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.WithDrawResponse;
import cn.galvivo.bean.eventbus.WithDrawSuccessEvent;
import cn.galvivo.modules.main.model.bean.WithDrawTipInfoBody;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WithDrawTipDialogActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The three type layouts are alternatives; showTipContent leaves at most one visible.
     */
    private RelativeLayout type1Layout;
    private TextView title1View;
    private ImageView withdrawIcon1;
    private RelativeLayout type2Layout;
    private TextView title2View;
    private TextView getMoneyView;
    private TextView moneyView;
    private TextView taxView;
    private TextView totalWithdrawView;
    private ImageView withdrawIcon2;
    private RelativeLayout type3Layout;
    private TextView title3View;
    private TextView wechatView;
    private ImageView confirmButton;
    private ImageView closeButton;

    private WithDrawTipInfoBody tipInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The key "body" must match the one used in start().
        tipInfo = (WithDrawTipInfoBody) getIntent().getSerializableExtra("body");

        setContentView(R.layout.activity_withdraw_tip_dialog);
        bindViews();

        // finish() does not end onCreate, so showTipContent still runs; its own null check keeps
        // it from reading tipInfo.
        if (tipInfo == null) {
            finish();
        }

        showTipContent();
    }

    private void bindViews() {
        type1Layout = (RelativeLayout) findViewById(R.id.rl_type1);
        type2Layout = (RelativeLayout) findViewById(R.id.rl_type2);
        type3Layout = (RelativeLayout) findViewById(R.id.rl_type3);

        title1View = (TextView) findViewById(R.id.tv_title1);
        withdrawIcon1 = (ImageView) findViewById(R.id.iv_withdraw1);
        title2View = (TextView) findViewById(R.id.tv_title2);
        getMoneyView = (TextView) findViewById(R.id.tv_get_money);
        moneyView = (TextView) findViewById(R.id.tv_money);
        taxView = (TextView) findViewById(R.id.tv_tax);
        withdrawIcon2 = (ImageView) findViewById(R.id.iv_withdraw2);
        title3View = (TextView) findViewById(R.id.tv_title3);
        wechatView = (TextView) findViewById(R.id.tv_wechat);
        confirmButton = (ImageView) findViewById(R.id.iv_confirm);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        totalWithdrawView = (TextView) findViewById(R.id.tv_total_withdraw);

        withdrawIcon1.setOnClickListener(this);
        withdrawIcon2.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both withdraw icons send the same request; confirm and close only finish the
            // activity.
            case R.id.iv_withdraw1:
            case R.id.iv_withdraw2:
                submitWithDraw();
                break;
            case R.id.iv_confirm:
                finish();
                break;

            case R.id.iv_close:
                finish();
                break;

        }
    }

    private void submitWithDraw(){
        // Dismissed on both the response and failure paths before anything else happens.
        final LoadingDialog progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.submit));
        RetrofitManager.getInstance().getApi().applyWithDraw().enqueue(new Callback<WithDrawResponse>() {
            @Override
            public void onResponse(Call<WithDrawResponse> call, Response<WithDrawResponse> response) {
                AppUtil.safeDismiss(progressDialog);
                WithDrawResponse withDrawResponse = response.body();
                // A null body, for example from an unsuccessful response, ends silently with the
                // activity still open.
                if (withDrawResponse == null) return;

                // error_msg wins over message: with both set only the error is toasted and the
                // activity stays open.
                if (EmptyCheckUtil.hasText(withDrawResponse.error_msg)) {
                    ToastUtil.showToast(WithDrawTipDialogActivity.this, withDrawResponse.error_msg);
                    return;
                }

                // With neither text present nothing else happens and the activity stays open.
                if (EmptyCheckUtil.hasText(withDrawResponse.message)) {
                    showSuccessDialog(withDrawResponse.message);
                }
            }

            @Override
            public void onFailure(Call<WithDrawResponse> call, Throwable t) {
                AppUtil.safeDismiss(progressDialog);
            }
        });
    }

    private void showSuccessDialog(String message) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText(MyApplication.getResString(R.string.apply_with_draw_success));
        dialog.setRightText(MyApplication.getResString(R.string.ok));
        dialog.setShowLeftButton(false);
        dialog.setContentText(message);
        dialog.show();

        // Set after show(); the event and finish happen however the dialog is dismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // WithDrawActivity's subscriber to this event reloads the cash info.
                EventBus.getDefault().post(new WithDrawSuccessEvent(""));
                WithDrawTipDialogActivity.this.finish();
            }
        });
    }

    @Override
    protected void onPause() {
        // Zero enter and exit animations make the dialog disappear without a transition.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    /**
     * All three layouts are hidden first, so only the matching one ends up visible and a type
     * other than 10, 20 or 30 shows none.
     */
    private void showTipContent() {
        if (tipInfo != null) {
            type1Layout.setVisibility(View.GONE);
            type2Layout.setVisibility(View.GONE);
            type3Layout.setVisibility(View.GONE);

            if (tipInfo.type == 10) {
                type1Layout.setVisibility(View.VISIBLE);
                title1View.setText(tipInfo.title);
            } else if (tipInfo.type == 20) {
                type2Layout.setVisibility(View.VISIBLE);
                title2View.setText(tipInfo.title);
                getMoneyView.setText(tipInfo.dated_amount);
                moneyView.setText(tipInfo.this_amount);
                taxView.setText(tipInfo.tax_amount);

                // The red span runs from just after the full-width colon up to, not including, the
                // first "元". With month_amount "300" it colors exactly "300".
                String totalWithdraw = "本月已累积申请提现：" + tipInfo.month_amount + "元";
                SpannableString withdrawSpan = new SpannableString(totalWithdraw);
                withdrawSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FE0202")),
                        totalWithdraw.indexOf("：") + 1, totalWithdraw.indexOf("元"),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                totalWithdrawView.setText(withdrawSpan);
            } else if (tipInfo.type == 30) {
                type3Layout.setVisibility(View.VISIBLE);
                title3View.setText(tipInfo.title);
                wechatView.setText(tipInfo.wechat_account);
            }
        }
    }

    /**
     * The body is sent as a Serializable extra. fromPush routes the intent through
     * PushHelper.openInNewTask; otherwise a plain startActivity is used.
     */
    public static void start(Context context, WithDrawTipInfoBody body, boolean fromPush) {
        Intent intent = new Intent(context, WithDrawTipDialogActivity.class);
        intent.putExtra("body", body);
        if (fromPush) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }

    }
}
