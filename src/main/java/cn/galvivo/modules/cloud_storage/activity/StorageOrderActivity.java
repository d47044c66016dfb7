/*
 * Order page for buying cloud storage. onCreate reads the goods id from the "id" extra, fetches
 * the goods details through Retrofit, and either fills the labels or shows the blank view with an
 * error. The user picks payment way 0 or 1 through the two pay rows; pay-now hands goodsId and the
 * "cloud_storage" source to PayPresenter. The presenter reports back through showLoading,
 * onPayStatus and onOrderCreated. A created order opens StorageDetailActivity with the trade
 * number and way, then finishes this page.
 */
package cn.galvivo.modules.cloud_storage.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.CreateOrderResponse;
import cn.galvivo.modules.cloud_storage.activity.bean.StorageGoodInfo;
import cn.galvivo.modules.main.presenter.PayPresenter;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.ToastUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 购买云容量 订单页
 */
public class StorageOrderActivity extends BaseActivity implements PayPresenter.PayCallback {

  /**
   * 0 selects the WeChat path and 1 the Alipay path; it indexes payIcons, picks the presenter call
   * in submitPayment and sets the "way" extra.
   */
  private int payWay;
  /**
   * Assigned only when loadGoodsInfo gets a body with state 200.
   */
  private StorageGoodInfo goodInfo;
  private String goodsId;
  /**
   * Recreated on each showLoading call and dismissed in both presenter callbacks.
   */
  private LoadingDialog loadingDialog;
  private PayPresenter presenter;

  @BindView(com.moxin.caipai.R.id.top_bar) TopBar mTopBar;
  @BindView(R.id.tv_buy_name) TextView mBuyNameTv;
  @BindView(R.id.tv_buy_info) TextView mBuyInfoTv;
  @BindView(R.id.tv_goods_info) TextView mGoodsInfoTv;
  @BindView(R.id.tv_goods_price) TextView mGoodsPriceTv;
  @BindView(R.id.tv_goods_duration) TextView mGoodsDurationTv;
  @BindView(R.id.tv_pay_price) TextView mPricePayTv;

  @BindView(R.id.blank_view) BlankView mBlankView;
  @BindView(R.id.ll_main) LinearLayout mContainerLl;

  @BindView(R.id.iv_wechat_pay) ImageView mWechatPayIv;
  @BindView(R.id.iv_alipay) ImageView mAlipayIv;
  @BindView(R.id.tv_h5_hint) TextView mBuyH5Hint;
  @BindView(R.id.tv_discount_info) TextView mDiscountTv;

  @BindView(R.id.ll_pay_alipay) LinearLayout mAlipayLl;
  @BindView(R.id.ll_pay_wechat) LinearLayout mWechatLl;

  /**
   * Index order must match payWay: 0 is the WeChat icon, 1 the Alipay icon.
   */
  private List<ImageView> payIcons;

  private String payingHint = "正在准备支付";
  private String cloudStorageSource = "cloud_storage";


  @OnClick({
      R.id.rl_pay_now,
      R.id.tv_h5_hint
  })
  public void onClick(View view) {
    // Disabling the tapped view for a moment blocks a quick second tap from submitting the payment
    // twice.
    ClickDebouncer.disableViewBriefly(view);
    switch (view.getId()) {
      case R.id.rl_pay_now:
        submitPayment();
        break;
      case R.id.tv_h5_hint:
        H5Activity.startWithOptions(this, goodInfo.help_url, false, false);
        break;
    }
  }



  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_storage_order);
    ButterKnife.bind(this);

    // The list must be filled before selectPayWay(0) iterates it; the page opens with way 0
    // selected.
    payIcons = new ArrayList<>();
    payIcons.add(mWechatPayIv);
    payIcons.add(mAlipayIv);
    selectPayWay(0);

    mWechatLl.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ClickDebouncer.disableViewBriefly(v);
        selectPayWay(0);
      }
    });

    mAlipayLl.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ClickDebouncer.disableViewBriefly(v);
        selectPayWay(1);
      }
    });

    // With no id extra no request is made, so the labels keep their layout values.
    goodsId = getIntent().getStringExtra("id");
    if (CollectionUtil.isNotEmpty(goodsId))
      loadGoodsInfo();

    // onResume runs after onCreate and calls the presenter, so it must exist by the end of this
    // method.
    presenter = new PayPresenter(this, this);

  }

  @Override
  protected void onResume() {
    super.onResume();
    // Called on every resume, including the first one after creation.
    presenter.handlePendingPayResult();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Detaching here cuts later presenter callbacks off from this destroyed activity.
    presenter.detachCallback();
  }

  private void loadGoodsInfo() {
    RetrofitManager.getInstance().getApi().getStorageGoodsInfo(goodsId)
        .enqueue(new Callback<BaseResponse<StorageGoodInfo>>() {
          @Override public void onResponse(Call<BaseResponse<StorageGoodInfo>> call, Response<BaseResponse<StorageGoodInfo>> response) {
            // A missing body and a non-200 state are handled the same way: the main container
            // hides, the blank view shows an error and goodInfo keeps its previous value.
            if (response.body() == null || response.body().state != 200) {
              mBlankView.setVisibility(View.VISIBLE);
              mBlankView.setInfo("服务端请求错误");
              mContainerLl.setVisibility(View.GONE);
              return;
            }

            StorageGoodInfo info = response.body().data;
            goodInfo = info;
            bindGoodsInfo();
          }

          @Override public void onFailure(Call<BaseResponse<StorageGoodInfo>> call, Throwable t) {
            mBlankView.setVisibility(View.VISIBLE);
            mContainerLl.setVisibility(View.GONE);
            // Connectivity is checked at failure time, so an offline device gets a different
            // message than a server failure.
            if (NetworkUtils.isNetworkAvailable()) {
              mBlankView.setInfo("服务器请求失败");
            } else {
              mBlankView.setInfo("无网络连接");
            }
          }
        });
  }

  private void bindGoodsInfo() {
    mBuyInfoTv.setText(goodInfo.title);
    mBuyNameTv.setText(goodInfo.user_name);

    mGoodsDurationTv.setText(goodInfo.goods_time);
    mGoodsInfoTv.setText(goodInfo.goods_name);

    // Only the list price gets the currency prefix; the pay price text below is shown exactly as
    // the server sends it.
    mGoodsPriceTv.setText("￥ " + goodInfo.goods_price);

    mPricePayTv.setText(goodInfo.goods_pay_price_text);

    if (CollectionUtil.isNotEmpty(goodInfo.goods_discount)) {
      mDiscountTv.setText(goodInfo.goods_discount);
      mDiscountTv.setVisibility(View.VISIBLE);
    } else {
      // INVISIBLE rather than GONE keeps the discount line's space, so the layout does not shift.
      mDiscountTv.setVisibility(View.INVISIBLE);
    }

    mBuyH5Hint.setText(goodInfo.help_info);
  }

  @Override public void showLoading() {
    loadingDialog = AppUtil.getProgressDialog(this, payingHint);
    loadingDialog.show();
  }

  private void submitPayment() {
    // payWay values other than 0 and 1 send no request; selectPayWay is only called with those
    // two.
    if (payWay == 0) {
      presenter.payWithWechat(goodsId, cloudStorageSource,
          false, null);
    } else if (payWay == 1) {
      presenter.payWithAlipay(goodsId, cloudStorageSource,
          false, null);
    }
  }

  /**
   * Marks exactly one icon as selected. For example, way 1 leaves index 0 unselected and index 1
   * selected.
   */
  public void selectPayWay(int way) {
    payWay = way;
    for (int i = 0; i < payIcons.size(); i++) {
      ImageView imageView = payIcons.get(i);
      if (i == way) {
        imageView.setSelected(true);
      } else {
        imageView.setSelected(false);
      }
    }
  }

  @Override
  public void onPayStatus(String status, String subject) {
    // The loading dialog is dismissed for every status; statuses other than "confirming" and
    // "fail" do nothing further.
    AppUtil.safeDismiss(loadingDialog);
    if (status.equals("confirming")) {
      if (EmptyCheckUtil.hasText(subject))
        ToastUtil.showToast(this, subject);
    }else if(status.equals("fail")){
      // On failure the dialog offers a retry: positive calls submitPayment again with the current
      // payWay, negative just closes.
      final MessageDialog dialog = new MessageDialog(this);
      dialog.setContentText(MyApplication.getResString(R.string.pay_fail_info));
      dialog.setLeftText(MyApplication.getResString(R.string.not_go));
      dialog.setRightText(MyApplication.getResString(R.string.go_again));
      dialog.show();
      dialog.setListener(new MessageDialog.ButtonCallback() {
        @Override
        public void onPositive() {
          submitPayment();
        }

        @Override
        public void onNegative() {

        }
      });
    }
  }

  @Override
  public void onOrderCreated(CreateOrderResponse response, String orderNo) {
    AppUtil.safeDismiss(loadingDialog);

    // A null response only dismisses the loading dialog and leaves the user on this page.
    if (response != null) {
      Intent intent = new Intent(StorageOrderActivity.this, StorageDetailActivity.class);
      intent.putExtra("trade", orderNo);
      String way = "";
      // "wx" and "zfb" follow payWay 0 and 1; any other value passes an empty string.
      if (payWay == 0) {
        way = "wx";
      } else if (payWay == 1) {
        way = "zfb";
      }
      intent.putExtra("way", way);
      startActivity(intent);
      // Finishing removes the order page, so Back from the detail page does not return here.
      finish();
    }
  }

}
