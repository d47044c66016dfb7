/*
 * Runs the VIP purchase page: it loads a Commodity for the requested VIP level off the main
 * thread, lists its goods, and lets the user pick one item and a payment way before paying. The
 * selection lives in selectedGoodInfo, selectedIndex, payWay and the deduction checkbox, and each
 * change to them goes through refreshPrice, which picks the price text and shows or hides the coin
 * deduction and payment rows. The pay button sends the chosen goods id to PayPresenter or
 * OrderPayHandler. PayPresenter answers through showLoading, onPayStatus and onOrderCreated, and a
 * created order updates the cached user and opens VipOrderCompleteActivity. EventBus registration
 * in onCreate and unregistration in onDestroy bracket the login listener.
 */
package cn.galvivo.modules.main.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.Commodity;
import cn.galvivo.bean.CreateOrderResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.presenter.PayPresenter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.dao.UserDao;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.hanlder.OrderPayHandler;
import cn.galvivo.ui.handler.PayRequest;
import cn.galvivo.ui.view.CheckBoxView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.StatSender;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class VipOrderActivity extends BaseActivity implements View.OnClickListener, PayPresenter.PayCallback, CheckBoxView.OnCheckedChangeListener {

    /**
     * VIP level from the buy_vip extra, 3 when the extra is absent; it chooses which commodity is
     * fetched and which icon setVipIcon draws.
     */
    private int vipLevel;
    private User user;
    private PayPresenter orderPresenter;
    /**
     * Tag from the place extra, passed unchanged to every payment and order call.
     */
    private String place;

    /**
     * Builds the intent that onCreate reads: buy_vip becomes vipLevel and place is kept for the
     * payment calls.
     */
    public static void start(Context context, String place, int buyVip) {
        Intent intent = new Intent(context, VipOrderActivity.class);
        intent.putExtra("buy_vip", buyVip);
        intent.putExtra("place", place);
        PushHelper.openInNewTask(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_vip_order);

        // Each report passes a group id, the size of that group's enum and the ordinal of its
        // order_page constant. The same nine groups are reported again with commit_order in
        // onClick and with buy_success in saveVipAndComplete.
        ColorvEvent.report(100500, ColorvEvent.EVENT_BUY_VIP_VISITOR_1.values().length
                , ColorvEvent.EVENT_BUY_VIP_VISITOR_1.order_page.ordinal());
        ColorvEvent.report(100700, ColorvEvent.EVENT_SER_BUY_VIP.values().length
                , ColorvEvent.EVENT_SER_BUY_VIP.order_page.ordinal());
        ColorvEvent.report(100900, ColorvEvent.EVENT_SER_BUY_VIP_MINE.values().length
                , ColorvEvent.EVENT_SER_BUY_VIP_MINE.order_page.ordinal());
        ColorvEvent.report(101100, ColorvEvent.EVENT_SER_BUY_VIP_UPLOAD.values().length
                , ColorvEvent.EVENT_SER_BUY_VIP_UPLOAD.order_page.ordinal());
        ColorvEvent.report(101300, ColorvEvent.EVENT_SER_BUY_VIP_7.values().length
                , ColorvEvent.EVENT_SER_BUY_VIP_7.order_page.ordinal());
        ColorvEvent.report(102300, ColorvEvent.EVENT_SER_BUY_VIP_8.values().length
                , ColorvEvent.EVENT_SER_BUY_VIP_8.order_page.ordinal());
        ColorvEvent.report(102400, ColorvEvent.EVENT_SER_BUY_VIP_9.values().length
                , ColorvEvent.EVENT_SER_BUY_VIP_9.order_page.ordinal());
        ColorvEvent.report(102900, ColorvEvent.EVENT_SER_BUY_VIP_10.values().length
                , ColorvEvent.EVENT_SER_BUY_VIP_10.order_page.ordinal());
        ColorvEvent.report(103000, ColorvEvent.EVENT_SER_BUY_VIP_11.values().length
                , ColorvEvent.EVENT_SER_BUY_VIP_11.order_page.ordinal());

        vipLevel = getIntent().getIntExtra("buy_vip", 3);
        place = getIntent().getStringExtra("place");

        View finishView = findViewById(R.id.done);
        finishView.setOnClickListener(this);

        nameView = (TextView) findViewById(R.id.tv_name);

        // Shows the logged-in name, or the 未登录 text, before any network data arrives.
        refreshUserName();

        titleView = (TextView) findViewById(R.id.tv_vip);
        timeRecycler = (RecyclerView) findViewById(R.id.time_recycler);
        timeRecycler.setLayoutManager(new MyLinearLayoutManager(this, MyLinearLayoutManager.VERTICAL, false));
        timeRightView = (TextView) findViewById(R.id.tv_time_right);

        wxPayView = (TextView) findViewById(R.id.tv_wx_pay);
        wxPayView.setOnClickListener(this);
        wxSelector = (ImageView) findViewById(R.id.img_wx_selector);
        wxSelector.setOnClickListener(this);
        // wx is selected by default
        wxSelector.setSelected(true);
        // payWay must start non-null because refreshPrice, updatePayVisibility and onClick call
        // equals on it.
        payWay = "wx";

        zfbPayView = (TextView) findViewById(R.id.tv_zfb_pay);
        zfbPayView.setOnClickListener(this);
        zfbSelector = (ImageView) findViewById(R.id.img_zfb_selector);
        zfbSelector.setOnClickListener(this);

        otherPayBox = findViewById(R.id.other_pay_box);
        otherPayBox.setOnClickListener(this);

        otherSelector = (ImageView) findViewById(R.id.img_other_selector);

        helpInfoView = (TextView) findViewById(R.id.tv_help_info);
        helpInfoView.setOnClickListener(this);

        // The presenter gets this activity both as context and as PayCallback, so its results come
        // back through showLoading, onPayStatus and onOrderCreated.
        orderPresenter = new PayPresenter(this, this);

        deductTitleView = (TextView) findViewById(R.id.tv_deduct_title);
        deductSeparator = findViewById(R.id.sep_9);
        deductInfoView = (TextView) findViewById(R.id.tv_deduct_info);
        deductCheckBox = (CheckBoxView) findViewById(R.id.check_deduct);
        // Toggling the checkbox calls onCheckedChanged, which reruns refreshPrice.
        deductCheckBox.setOnCheckedChangeListener(this);

        payBottomInfoView = (TextView) findViewById(R.id.pay_bottom_info);

        // Runs after all views are looked up, since bindCommodity writes to them when the fetch
        // completes.
        loadCommodity();

        // A logged-out user is sent to login. The loginEvent handler later refreshes the name and
        // reloads the commodity.
        if (!ServerApi.isLoggedIn()) {
            RegisterAndLoginActivity.start(this, true, false);
        }
    }

    private void refreshUserName() {
        user = ServerApi.getCurrentUser();
        if (user != null) {
            nameView.setText(user.getName());
        } else {
            nameView.setText("未登录");
        }
    }

    private TextView nameView;
    private TextView titleView;
    private RecyclerView timeRecycler;
    private View otherPayBox;
    private TextView helpInfoView;
    private GoodsAdapter goodsAdapter;
    private Commodity commodity;
    /**
     * Item whose price is shown and whose goods_id is paid for. It stays null until a commodity
     * with at least one item is bound, and the pay button does nothing while it is null.
     */
    private Commodity.GoodInfo selectedGoodInfo;
    /**
     * Adapter position drawn as selected. It starts at 0, which matches bindCommodity choosing the
     * first item.
     */
    private int selectedIndex;
    private TextView payBottomInfoView;
    private TextView timeRightView;
    private TextView wxPayView;
    private ImageView wxSelector;
    private TextView zfbPayView;
    private ImageView zfbSelector;
    private ImageView otherSelector;
    /**
     * One of wx, zfb, other or cai_shi. Only updatePayVisibility sets cai_shi, when coins cover
     * the whole price.
     */
    private String payWay;
    private TextView deductTitleView;
    private View deductSeparator;
    private TextView deductInfoView;
    private CheckBoxView deductCheckBox;

    /**
     * Fetches in doInBackground and binds in onPostExecute on the main thread. A null result
     * leaves the previous commodity and views untouched.
     */
    private void loadCommodity() {
        new AsyncTask<String, Integer, Commodity>() {

            @Override
            protected Commodity doInBackground(String... params) {
                return PayRequest.fetchVipCommodity(vipLevel);
            }

            @Override
            protected void onPostExecute(Commodity result) {
                if (result != null) {
                    commodity = result;
                    bindCommodity();
                }
            }
        }.execute();
    }

    /**
     * Builds a new adapter on every call, so a reload after login shows the new item list. It
     * hides the help text when the text is empty and selects the first item so a price appears.
     * With no items nothing is selected and the pay button does nothing.
     */
    private void bindCommodity() {
        if (commodity == null) {
            return;
        }

        titleView.setText(commodity.title);
        setVipIcon(vipLevel);

        goodsAdapter = new GoodsAdapter();
        timeRecycler.setAdapter(goodsAdapter);

        if (EmptyCheckUtil.hasText(commodity.help_info)) {
            helpInfoView.setVisibility(View.VISIBLE);
            helpInfoView.setText(commodity.help_info);
        } else {
            helpInfoView.setVisibility(View.GONE);
        }

        List<Commodity.GoodInfo> goodInfoList = commodity.goods_info;
        if (EmptyCheckUtil.hasCollectionItems(goodInfoList)) {
            selectGoodInfo(goodInfoList.get(0));
        }
    }

    /**
     * Shows the item's time text, then recomputes the price and row visibility for it.
     */
    private void selectGoodInfo(Commodity.GoodInfo info) {
        selectedGoodInfo = info;
        timeRightView.setText(info.time);
        refreshPrice();
    }

    /**
     * Runs after each change of item, pay way or checkbox. The deducted price applies only when
     * the checkbox is selected and the way is not other. For example, checked with wx shows
     * deduct_pay_price_text, while switching to other shows pay_price_text and hides the whole
     * deduction block.
     */
    private void refreshPrice() {
        if (selectedGoodInfo == null) {
            return;
        }
        boolean deductLimit = deductCheckBox.isSelected() && !payWay.equals("other");
        String priceText = deductLimit ? selectedGoodInfo.deduct_pay_price_text : selectedGoodInfo.pay_price_text;
        payBottomInfoView.setText(priceText);

        // The deduction block appears only for items with deduct text, so items without coin
        // deduction never offer it.
        if (!payWay.equals("other") && EmptyCheckUtil.hasText(selectedGoodInfo.cai_coin_deduct_text)) {
            deductTitleView.setVisibility(View.VISIBLE);
            deductInfoView.setVisibility(View.VISIBLE);
            deductInfoView.setText(selectedGoodInfo.cai_coin_deduct_text);
            deductSeparator.setVisibility(View.VISIBLE);
            deductCheckBox.setVisibility(View.VISIBLE);
        } else {
            deductTitleView.setVisibility(View.GONE);
            deductInfoView.setVisibility(View.GONE);
            deductSeparator.setVisibility(View.GONE);
            deductCheckBox.setVisibility(View.GONE);
        }

        // Must come after the early return above, because updatePayVisibility reads
        // selectedGoodInfo without checking for null.
        updatePayVisibility();
    }

    /**
     * When coins cover everything (checked, deduct_need_pay false, way not other), payWay becomes
     * cai_shi and the payment method rows are hidden. Otherwise a cai_shi way turns back into zfb
     * if the zfb selector is selected, else wx. Unchecking therefore restores the earlier method
     * and the rows reappear.
     */
    private void updatePayVisibility() {
        if (deductCheckBox.isSelected() && !selectedGoodInfo.deduct_need_pay
                && !payWay.equals("other")) {
            // the coin deduction covers the whole price, so no other payment is needed
            payWay = "cai_shi";
            findViewById(R.id.sep_3).setVisibility(View.GONE);
            findViewById(R.id.sep_4).setVisibility(View.GONE);
            findViewById(R.id.sep_5).setVisibility(View.GONE);
            findViewById(R.id.tv_pay_title).setVisibility(View.GONE);
            findViewById(R.id.tv_wx_pay).setVisibility(View.GONE);
            findViewById(R.id.img_wx_selector).setVisibility(View.GONE);
            findViewById(R.id.tv_zfb_pay).setVisibility(View.GONE);
            findViewById(R.id.img_zfb_selector).setVisibility(View.GONE);
            findViewById(R.id.sep_6).setVisibility(View.GONE);
            findViewById(R.id.other_pay_box).setVisibility(View.GONE);
        } else {
            if (payWay.equals("cai_shi")) {
                payWay = zfbSelector.isSelected() ? "zfb" : "wx";
            }
            findViewById(R.id.sep_3).setVisibility(View.VISIBLE);
            findViewById(R.id.sep_4).setVisibility(View.VISIBLE);
            findViewById(R.id.sep_5).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_pay_title).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_wx_pay).setVisibility(View.VISIBLE);
            findViewById(R.id.img_wx_selector).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_zfb_pay).setVisibility(View.VISIBLE);
            findViewById(R.id.img_zfb_selector).setVisibility(View.VISIBLE);
            findViewById(R.id.sep_6).setVisibility(View.VISIBLE);
            findViewById(R.id.other_pay_box).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Levels 1, 2 and 3 map to three icons; any other level leaves the title without an icon. The
     * bounds are set first because setCompoundDrawables draws the drawable at its bounds.
     */
    private void setVipIcon(int vipLevel) {
        Drawable drawable = null;
        switch (vipLevel) {
            case 1:
                drawable = getResources().getDrawable(R.drawable.vip_normal);
                break;
            case 2:
                drawable = getResources().getDrawable(R.drawable.vip_higher);
                break;
            case 3:
                drawable = getResources().getDrawable(R.drawable.vip_super);
                break;
        }
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            titleView.setCompoundDrawablePadding(AppUtil.dp2px(3.0F));
            titleView.setCompoundDrawables(drawable, null, null, null);
        }
    }

    @Override
    public void onClick(View v) {
        // Pay button flow: ignore the tap until an item is selected, send the click stat, require
        // login, report commit_order, then dispatch on payWay.
        if (v.getId() == R.id.done) {
            // 点击支付
            if (selectedGoodInfo == null) {
                return;
            }

            // 埋点
            String way = "";
            // cai_shi matches none of these branches, so the stat carries an empty pay_way for
            // coin-only payments.
            if (payWay.equals("wx")) {
                way = "WXPay";
            } else if (payWay.equals("zfb")) {
                way = "AliPay";
            } else if (payWay.equals("other")) {
                way = "Other";
            }
            String deduct = deductCheckBox.isSelected() ? "1" : "0";
            StatSender.reportParams(Pair.create("event_id", "10027"), Pair.create("goods_id", selectedGoodInfo.goods_id)
                    , Pair.create("pay_way", way), Pair.create("cb_deduct", deduct));

            // The click stat above is sent even when the user still has to log in.
            if (!ServerApi.isLoggedIn()) {
                RegisterAndLoginActivity.start(this, false, false);
                return;
            }

            if (commodity == null || selectedGoodInfo == null) {
                ToastUtil.showToast(this, MyApplication.getResString(R.string.get_order_err));
                return;
            }

            // Goods id payload attached to most of the commit_order reports below.
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", selectedGoodInfo.goods_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ColorvEvent.report(100500, ColorvEvent.EVENT_BUY_VIP_VISITOR_1.values().length
                    , ColorvEvent.EVENT_BUY_VIP_VISITOR_1.commit_order.ordinal(), obj);
            ColorvEvent.report(100700, ColorvEvent.EVENT_SER_BUY_VIP.values().length
                    , ColorvEvent.EVENT_SER_BUY_VIP.commit_order.ordinal(), obj);
            ColorvEvent.report(100900, ColorvEvent.EVENT_SER_BUY_VIP_MINE.values().length
                    , ColorvEvent.EVENT_SER_BUY_VIP_MINE.commit_order.ordinal(), obj);
            ColorvEvent.report(101100, ColorvEvent.EVENT_SER_BUY_VIP_UPLOAD.values().length
                    , ColorvEvent.EVENT_SER_BUY_VIP_UPLOAD.commit_order.ordinal());
            ColorvEvent.report(101300, ColorvEvent.EVENT_SER_BUY_VIP_7.values().length
                    , ColorvEvent.EVENT_SER_BUY_VIP_7.commit_order.ordinal(), obj);
            ColorvEvent.report(102300, ColorvEvent.EVENT_SER_BUY_VIP_8.values().length
                    , ColorvEvent.EVENT_SER_BUY_VIP_8.commit_order.ordinal());
            ColorvEvent.report(102400, ColorvEvent.EVENT_SER_BUY_VIP_9.values().length
                    , ColorvEvent.EVENT_SER_BUY_VIP_9.commit_order.ordinal());
            ColorvEvent.report(102900, ColorvEvent.EVENT_SER_BUY_VIP_10.values().length
                    , ColorvEvent.EVENT_SER_BUY_VIP_10.commit_order.ordinal(), obj);
            ColorvEvent.report(103000, ColorvEvent.EVENT_SER_BUY_VIP_11.values().length
                    , ColorvEvent.EVENT_SER_BUY_VIP_11.commit_order.ordinal(), obj);

            // cai_shi pays with coins alone. wx and zfb pass the checkbox state along with the
            // chosen method. other places the order through OrderPayHandler instead of the
            // presenter.
            if (payWay.equals("cai_shi")) {
                orderPresenter.payWithCaiCoin(selectedGoodInfo.goods_id, place, true);
            } else if (payWay.equals("wx")) {
                orderPresenter.payWithWechat(selectedGoodInfo.goods_id, place, deductCheckBox.isSelected(), null);
            } else if (payWay.equals("zfb")) {
                orderPresenter.payWithAlipay(selectedGoodInfo.goods_id, place, deductCheckBox.isSelected(), null);
            } else if (payWay.equals("other")) {
                OrderPayHandler orderHandler = new OrderPayHandler(this);
                orderHandler.placeOrder(selectedGoodInfo.goods_id, place, null, null);
            }
        } else if (v.getId() == R.id.img_zfb_selector
                || v.getId() == R.id.tv_zfb_pay) {
            // Each pay-way tap marks its own selector and clears the other two, so one selector is
            // marked. refreshPrice then recomputes the price and rows for the new way.
            zfbSelector.setSelected(true);
            wxSelector.setSelected(false);
            otherSelector.setSelected(false);
            payWay = "zfb";
            refreshPrice();
        } else if (v.getId() == R.id.img_wx_selector
                || v.getId() == R.id.tv_wx_pay) {
            wxSelector.setSelected(true);
            zfbSelector.setSelected(false);
            otherSelector.setSelected(false);
            payWay = "wx";
            refreshPrice();
        } else if (v.getId() == R.id.other_pay_box
                || v.getId() == R.id.img_other_selector) {
            zfbSelector.setSelected(false);
            wxSelector.setSelected(false);
            otherSelector.setSelected(true);
            payWay = "other";
            refreshPrice();
        } else if (v.getId() == R.id.tv_help_info) {
            // The help page opens only when a commodity with a help URL has been loaded.
            if (commodity != null && commodity.help_url != null) {
                H5Activity.start(this, commodity.help_url, true);
            }
        }
    }

    /**
     * Delivered on the main thread after a login, including the one started from onCreate. It
     * refetches the commodity and rebinds the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loginEvent(LoginEvent event) {
        refreshUserName();
        loadCommodity();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Asks the presenter to handle any pending pay result each time the page comes back to the
        // foreground.
        orderPresenter.handlePendingPayResult();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the presenter's callback to this activity before the EventBus unregister.
        orderPresenter.detachCallback();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads commodity.goods_info directly, so it may only be attached after commodity is set, as
     * bindCommodity does.
     */
    private class GoodsAdapter extends RecyclerView.Adapter<GoodsViewHolder> {

        @Override
        public void onBindViewHolder(GoodsViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public GoodsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        public GoodsViewHolder inflateHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(VipOrderActivity.this);
            View view = inflater.inflate(R.layout.item_order, parent, false);
            return new GoodsViewHolder(view);
        }

        public void bindItem(GoodsViewHolder holder, int position) {
            Commodity.GoodInfo item = commodity.goods_info.get(position);
            // Stores the position so the holder's click maps to this item.
            holder.setPosition(position);
            holder.nameView.setText(item.name);
            holder.priceView.setText(item.pay_price);
            if (EmptyCheckUtil.hasText(item.discount)) {
                holder.discountView.setVisibility(View.VISIBLE);
                holder.discountView.setText(item.discount);
            } else {
                holder.discountView.setVisibility(View.GONE);
            }
            // Only the row at selectedIndex is drawn as selected.
            holder.selectorView.setSelected(position == selectedIndex);
        }

        @Override
        public int getItemCount() {
            // A missing or empty list gives zero rows.
            return EmptyCheckUtil.hasCollectionItems(commodity.goods_info) ? commodity.goods_info.size() : 0;
        }
    }

    private class GoodsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameView;
        private TextView priceView;
        private TextView discountView;
        private ImageView selectorView;
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }


        public GoodsViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            nameView = (TextView) itemView.findViewById(R.id.item_name);
            priceView = (TextView) itemView.findViewById(R.id.item_price);
            discountView = (TextView) itemView.findViewById(R.id.item_discount);
            selectorView = (ImageView) itemView.findViewById(R.id.item_selector);
        }

        @Override
        public void onClick(View v) {
            // Updates the selection, then rebinds every row so the row that was selected before
            // also loses its marker.
            selectedIndex = position;
            selectGoodInfo(commodity.goods_info.get(position));
            goodsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps the dialog in progressDialog so onPayStatus or onOrderCreated can dismiss it.
     */
    @Override
    public void showLoading() {
        String msg = MyApplication.getResString(R.string.pre_pay);
        progressDialog = AppUtil.showProgressDialog(this, msg);
    }

    /**
     * Ends the loading state. The toast appears only when msg has text.
     */
    @Override
    public void onPayStatus(String status, String msg) {
        AppUtil.safeDismiss(progressDialog);
        if (EmptyCheckUtil.hasText(msg)) {
            ToastUtil.showToast(this, msg);
        }
    }

    Dialog progressDialog;

    @Override
    public void onOrderCreated(CreateOrderResponse response, String listType) {
        AppUtil.safeDismiss(progressDialog);
        if (response == null) {
            return;
        }

        saveVipAndComplete(response, listType);
    }

    /**
     * Order matters: the cached user's vip is saved, the buy_success stats and BuyVipSuccessEvent
     * go out, and only then is the complete page opened and this one finished.
     */
    private void saveVipAndComplete(CreateOrderResponse response, String listType) {
        // 刷新缓存中的用户信息(vip字段)
        if (user != null) {
            user.setVip(response.vip);
            UserDao.getInstance().update(user);
        }

        ColorvEvent.report(100500, ColorvEvent.EVENT_BUY_VIP_VISITOR_1.values().length
                , ColorvEvent.EVENT_BUY_VIP_VISITOR_1.buy_success.ordinal());
        ColorvEvent.report(100700, ColorvEvent.EVENT_SER_BUY_VIP.values().length
                , ColorvEvent.EVENT_SER_BUY_VIP.buy_success.ordinal());
        ColorvEvent.report(100900, ColorvEvent.EVENT_SER_BUY_VIP_MINE.values().length
                , ColorvEvent.EVENT_SER_BUY_VIP_MINE.buy_success.ordinal());
        ColorvEvent.report(101100, ColorvEvent.EVENT_SER_BUY_VIP_UPLOAD.values().length
                , ColorvEvent.EVENT_SER_BUY_VIP_UPLOAD.buy_success.ordinal());
        ColorvEvent.report(101300, ColorvEvent.EVENT_SER_BUY_VIP_7.values().length
                , ColorvEvent.EVENT_SER_BUY_VIP_7.buy_success.ordinal());
        ColorvEvent.report(102300, ColorvEvent.EVENT_SER_BUY_VIP_8.values().length
                , ColorvEvent.EVENT_SER_BUY_VIP_8.buy_success.ordinal());
        ColorvEvent.report(102400, ColorvEvent.EVENT_SER_BUY_VIP_9.values().length
                , ColorvEvent.EVENT_SER_BUY_VIP_9.buy_success.ordinal());
        ColorvEvent.report(102900, ColorvEvent.EVENT_SER_BUY_VIP_10.values().length
                , ColorvEvent.EVENT_SER_BUY_VIP_10.buy_success.ordinal());
        ColorvEvent.report(103000, ColorvEvent.EVENT_SER_BUY_VIP_11.values().length
                , ColorvEvent.EVENT_SER_BUY_VIP_11.buy_success.ordinal());

        // 广播购买成功
        EventBus.getDefault().post(new BuyVipSuccessEvent("success"));
        // Passes the final payWay, so a coin-only purchase sends cai_shi to the complete page.
        openCompleteActivity(listType);
        finish();

    }

    private void openCompleteActivity(String listType) {
        VipOrderCompleteActivity.start(this, listType, payWay);
    }

    /**
     * The checkbox's state is read inside refreshPrice, so isChecked is not used here.
     */
    @Override
    public void onCheckedChanged(CheckBoxView view, boolean isChecked) {
        refreshPrice();
    }
}
