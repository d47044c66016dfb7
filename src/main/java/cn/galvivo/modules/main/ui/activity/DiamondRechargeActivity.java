/*
 * Confirms the purchase of one diamond goods item and starts payment with the chosen method. The
 * goods id, name, price, source tag and custom flag all arrive as intent extras set by
 * startCustomRecharge. Tapping done calls pay, which routes to PayPresenter for WeChat or Alipay,
 * or to OrderPayHandler for the third option, passing the price only for custom amounts.
 * PayPresenter reports back through the PayCallback methods. A created order shows a success
 * dialog whose dismissal posts RechargeSuccessEvent and closes the screen.
 */
package cn.galvivo.modules.main.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.CreateOrderResponse;
import cn.galvivo.bean.eventbus.RechargeSuccessEvent;
import cn.galvivo.modules.main.presenter.PayPresenter;
import cn.galvivo.ui.activity.hanlder.OrderPayHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DiamondRechargeActivity extends BaseActivity implements View.OnClickListener, PayPresenter.PayCallback{

    /** 0：微信支付，1：支付宝，2：其他**/
    private int payType; // 现在用的支付类型

    /**
     * Indexed like payType (0 WeChat, 1 Alipay, 2 other); selectPayMethod relies on this insertion
     * order.
     */
    private List<ImageView> payIcons;

    private PayPresenter presenter;

    private String goodsId;

    private String place;

    /**
     * When true, pay passes price with the request; otherwise null is passed in its place.
     */
    private boolean customAmount;

    private String price;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diamond_recharge);

        TextView countView = (TextView) findViewById(R.id.diamond_count);
        TextView priceView = (TextView) findViewById(R.id.diamond_price);
        // The caller stores the goods name under "diamond_count", and it is shown as the count
        // text.
        countView.setText(getIntent().getStringExtra("diamond_count"));
        price = getIntent().getStringExtra("price");
        priceView.setText(price);
        goodsId = getIntent().getStringExtra("goods_id");
        place = getIntent().getStringExtra("place");
        customAmount = getIntent().getBooleanExtra("custom", false);
        ImageView wxIcon = (ImageView) findViewById(R.id.wx);
        // payType starts at 0, so the WeChat icon is preselected to match it.
        wxIcon.setSelected(true);
        ImageView zfbIcon = (ImageView) findViewById(R.id.zfb);
        ImageView othersIcon = (ImageView) findViewById(R.id.others_pay);
        payIcons = new ArrayList<>();
        payIcons.add(wxIcon);
        payIcons.add(zfbIcon);
        payIcons.add(othersIcon);

        findViewById(R.id.wx_box).setOnClickListener(this);
        findViewById(R.id.zfb_box).setOnClickListener(this);
        findViewById(R.id.others_pay_box).setOnClickListener(this);
        findViewById(R.id.done).setOnClickListener(this);

        presenter = new PayPresenter(this, this);
    }

    public static void startRecharge(Context context, String goodsId, String diamondCount, String price, String place){
        startCustomRecharge(context, goodsId, diamondCount, price, place, false);
    }

    public static void startCustomRecharge(Context context, String goodsId, String diamondCount, String price, String place, boolean customAmount){
        Intent intent = new Intent(context, DiamondRechargeActivity.class);
        intent.putExtra("goods_id", goodsId);
        intent.putExtra("diamond_count", diamondCount);
        intent.putExtra("price", price);
        intent.putExtra("place", place);
        intent.putExtra("custom", customAmount);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the presenter to handle any payment result it is holding; this runs each time the
        // screen returns to the foreground.
        presenter.handlePendingPayResult();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachCallback();
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.wx_box:
                selectPayMethod(0);
                break;
            case R.id.zfb_box:
                selectPayMethod(1);
                break;
            case R.id.others_pay_box:
                selectPayMethod(2);
                break;
            case R.id.done:
                pay();
                break;
        }
    }

    /**
     * Uses the last selected payType. Any value other than 0 or 1 takes the OrderPayHandler path,
     * with null as its third argument.
     */
    private void pay() {
        if (payType == 0) {
            presenter.payWithWechat(goodsId, place, false, customAmount ? price : null);
        } else if (payType == 1) {
            presenter.payWithAlipay(goodsId, place, false, customAmount ? price : null);
        } else {
            // A new handler is created on each tap.
            OrderPayHandler mOrderPayPresenter = new OrderPayHandler(this);
            mOrderPayPresenter.placeOrder(goodsId, place, null, customAmount ? price : null);
        }
    }

    public void selectPayMethod(int type){
        payType = type;
        // Exactly one icon ends up selected, the one at index type; for example, type 1 selects
        // the Alipay icon and clears the other two.
        for (int i=0; i<payIcons.size(); i++){
            ImageView view = payIcons.get(i);
            if (i == type){
                view.setSelected(true);
            }else{
                view.setSelected(false);
            }
        }
    }

    Dialog payProgressDialog;

    @Override
    public void showLoading() {
        // Kept in a field so onPayStatus and onOrderCreated can dismiss it.
        payProgressDialog = AppUtil.showProgressDialog(this, MyApplication.getAppString(R.string.pre_pay));
    }

    @Override
    public void onPayStatus(String payResult, String msg) {
        AppUtil.safeDismiss(payProgressDialog);

        // Only "confirming" and "fail" get further handling; any other status just closes the
        // progress dialog. For "confirming", msg is toasted only when it has text.
        if(payResult.equals("confirming")){
            if (EmptyCheckUtil.hasText(msg)){
                ToastUtil.showToast(this, msg);
            }
        }else if(payResult.equals("fail")){
            MessageDialog dialog = new MessageDialog(this);
            dialog.setContentText(MyApplication.getAppString(R.string.pay_fail_info));
            dialog.setLeftText(MyApplication.getAppString(R.string.not_go));
            dialog.setRightText(MyApplication.getAppString(R.string.go_again));
            dialog.show();
            dialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    // Retrying calls pay again with the current payType and goods.
                    pay();
                }

                @Override
                public void onNegative() {
                }
            });

        }
    }

    @Override
    public void onOrderCreated(CreateOrderResponse rechargeResult, String outTradeNo) {
        AppUtil.safeDismiss(payProgressDialog);
        // A null result closes the progress dialog without any message.
        if (rechargeResult != null) {
            showRechargeSuccess(rechargeResult);
        }
    }

    private void showRechargeSuccess(final CreateOrderResponse rechargeInfo){

        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText(MyApplication.getAppString(R.string.recharge_success));
        // The body has two lines, the bought count and the total count, each after its label
        // string.
        dialog.setContentText(MyApplication.getAppString(R.string.buy_diamond_count) + rechargeInfo.buy_diamond_count + "\n" +
                MyApplication.getAppString(R.string.total_diamond_count) + rechargeInfo.total_diamond_count);
        dialog.setRightText(MyApplication.getAppString(R.string.ok));
        dialog.setShowLeftButton(false);
        dialog.show();

        // However the dialog is dismissed, the event is posted and this screen finishes;
        // DiamondGoodsActivity finishes on the same event.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                EventBus.getDefault().post(new RechargeSuccessEvent(""));
                finish();
            }
        });
    }
}
