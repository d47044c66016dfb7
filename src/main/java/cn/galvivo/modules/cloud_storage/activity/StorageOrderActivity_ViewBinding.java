/*
 * Connects the order page's views to StorageOrderActivity's fields and sends taps on the help hint
 * and the pay-now button to the activity's onClick. Each field is looked up in the source view by
 * id. Only the two clickable views are kept, with debouncing listeners attached. The two payment
 * rows are bound as plain fields, and the activity's onCreate sets their listeners. unbind nulls
 * every field and detaches the two listeners.
 */
package cn.galvivo.modules.cloud_storage.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.TopBar;

import com.moxin.caipai.R;

public class StorageOrderActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value means the bindings are already cleared.
   */
  private StorageOrderActivity target;

  /**
   * Held only so unbind can detach the listener on the help hint.
   */
  private View viewH5Hint;

  /**
   * Held only so unbind can detach the listener on the pay-now button.
   */
  private View viewPayNow;

  /**
   * Every id looked up here must exist in the layout passed as source, or the lookup fails with
   * the quoted field description.
   */
  public StorageOrderActivity_ViewBinding(final StorageOrderActivity target, View source) {
    this.target = target;

    View view;
    // top_bar comes from the imported com.moxin.caipai.R. Every other id is qualified with
    // cn.galvivo.R, matching the activity's @BindView declarations.
    target.mTopBar = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'mTopBar'", TopBar.class);
    target.mBuyNameTv = Utils.findRequiredViewAsType(source, cn.galvivo.R.id.tv_buy_name, "field 'mBuyNameTv'", TextView.class);
    target.mBuyInfoTv = Utils.findRequiredViewAsType(source, cn.galvivo.R.id.tv_buy_info, "field 'mBuyInfoTv'", TextView.class);
    target.mGoodsInfoTv = Utils.findRequiredViewAsType(source, cn.galvivo.R.id.tv_goods_info, "field 'mGoodsInfoTv'", TextView.class);
    target.mGoodsPriceTv = Utils.findRequiredViewAsType(source, cn.galvivo.R.id.tv_goods_price, "field 'mGoodsPriceTv'", TextView.class);
    target.mGoodsDurationTv = Utils.findRequiredViewAsType(source, cn.galvivo.R.id.tv_goods_duration, "field 'mGoodsDurationTv'", TextView.class);
    target.mPricePayTv = Utils.findRequiredViewAsType(source, cn.galvivo.R.id.tv_pay_price, "field 'mPricePayTv'", TextView.class);
    target.mBlankView = Utils.findRequiredViewAsType(source, cn.galvivo.R.id.blank_view, "field 'mBlankView'", BlankView.class);
    target.mContainerLl = Utils.findRequiredViewAsType(source, cn.galvivo.R.id.ll_main, "field 'mContainerLl'", LinearLayout.class);
    target.mWechatPayIv = Utils.findRequiredViewAsType(source, cn.galvivo.R.id.iv_wechat_pay, "field 'mWechatPayIv'", ImageView.class);
    target.mAlipayIv = Utils.findRequiredViewAsType(source, cn.galvivo.R.id.iv_alipay, "field 'mAlipayIv'", ImageView.class);
    // The help hint is both a field and a click target, so it is looked up once, cast, stored and
    // given a listener.
    view = Utils.findRequiredView(source, cn.galvivo.R.id.tv_h5_hint, "field 'mBuyH5Hint' and method 'onClick'");
    target.mBuyH5Hint = Utils.castView(view, cn.galvivo.R.id.tv_h5_hint, "field 'mBuyH5Hint'", TextView.class);
    viewH5Hint = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
    public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mDiscountTv = Utils.findRequiredViewAsType(source, cn.galvivo.R.id.tv_discount_info, "field 'mDiscountTv'", TextView.class);
    // These rows get no listener here; their clicks are wired in the activity's onCreate to
    // selectPayWay.
    target.mAlipayLl = Utils.findRequiredViewAsType(source, cn.galvivo.R.id.ll_pay_alipay, "field 'mAlipayLl'", LinearLayout.class);
    target.mWechatLl = Utils.findRequiredViewAsType(source, cn.galvivo.R.id.ll_pay_wechat, "field 'mWechatLl'", LinearLayout.class);
    // The pay button has no field in the activity, so it is found only to attach the onClick
    // listener.
    view = Utils.findRequiredView(source, cn.galvivo.R.id.rl_pay_now, "method 'onClick'");
    viewPayNow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
    public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    StorageOrderActivity target = this.target;
    // Calling unbind twice throws here instead of failing on the already-nulled view fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTopBar = null;
    target.mBuyNameTv = null;
    target.mBuyInfoTv = null;
    target.mGoodsInfoTv = null;
    target.mGoodsPriceTv = null;
    target.mGoodsDurationTv = null;
    target.mPricePayTv = null;
    target.mBlankView = null;
    target.mContainerLl = null;
    target.mWechatPayIv = null;
    target.mAlipayIv = null;
    target.mBuyH5Hint = null;
    target.mDiscountTv = null;
    target.mAlipayLl = null;
    target.mWechatLl = null;

    // Detaching the listeners releases the anonymous listeners, which hold references to the
    // activity.
    viewH5Hint.setOnClickListener(null);
    viewH5Hint = null;
    viewPayNow.setOnClickListener(null);
    viewPayNow = null;
  }
}
