/*
 * Lists diamond goods that can be bought, together with the user's balance, and hands the chosen
 * item to DiamondRechargeActivity for payment. loadGoods fetches the catalogue once in onCreate.
 * showGoods fills the list and toggles the custom-amount box from the isCustom flag, while
 * showLoadFailure swaps the content for a blank view. A typed amount goes through
 * submitCustomRecharge, which validates it and asks the server to create a goods entry for that
 * price before opening the recharge screen in custom mode. The activity stays registered with
 * EventBus for its whole life and finishes itself when a recharge or a diamond exchange succeeds.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.DiamondExchangeEvent;
import cn.galvivo.bean.eventbus.RechargeSuccessEvent;
import cn.galvivo.modules.main.model.bean.DiamondGoodsInfo;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiamondGoodsActivity extends BaseActivity implements View.OnClickListener{

    private BaseRecyclerView<DiamondGoodsInfo.DiamondGoods, DiamondGoodsViewHolder> goodsRecycler;

    private View contentView;

    private BlankView blankView;

    private TextView balanceView;

    private  RelativeLayout customPriceLayout;

    private EditText customPriceInput;

    private TextView chargeButton;

    private TextView bottomInfoView;

    /**
     * Source tag from the launching intent, passed unchanged to the adapter helper and to the
     * custom recharge launch.
     */
    private String place;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any view work and unregistered in onDestroy, so both finish handlers
        // below are live while this activity exists.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_diamond_goods);

        place = getIntent().getStringExtra("place");

        contentView = findViewById(R.id.content_view);
        blankView = (BlankView) findViewById(R.id.blank_view);

        balanceView = (TextView) findViewById(R.id.my_balance);
        customPriceLayout = (RelativeLayout) findViewById(R.id.rl_custom_price);
        // Stays hidden until showGoods learns from the server that custom amounts are allowed.
        customPriceLayout.setVisibility(View.GONE);
        customPriceInput = (EditText) findViewById(R.id.edit_custom);
        chargeButton = (TextView) findViewById(R.id.tv_charge);

        chargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCustomRecharge();
            }
        });

        // The helper gives the recycler its item layout, row binding and click handling.
        goodsRecycler = (BaseRecyclerView<DiamondGoodsInfo.DiamondGoods, DiamondGoodsViewHolder>) findViewById(R.id.diamond_recycler);
        DiamondGoodsAdapterHelper helper = new DiamondGoodsAdapterHelper(this, place);
        goodsRecycler.setUnifyListener(helper);

        bottomInfoView = (TextView) findViewById(R.id.bottom_info);

        // The exchange box opens DiamondExchangeActivity through onClick below.
        findViewById(R.id.exchange_box).setOnClickListener(this);

        loadGoods();
    }

    /**
     * The checks run in order, and each stops with a toast: null text, blank text, not an integer,
     * not positive, then not above 618. For example, "abc" and "99999999999" fail parsing, "0"
     * fails the sign check, "618" fails the minimum and "619" goes on to the server.
     */
    private void submitCustomRecharge(){
        if (null == customPriceInput.getText()) {
            ToastUtil.showToast(this, "请输入金额");
            return;
        }

        String priceString = customPriceInput.getText().toString();

        if (EmptyCheckUtil.isBlankText(priceString)) {
            ToastUtil.showToast(this, "请输入金额");
            return;
        }

        int price ;

        try {
            price = Integer.parseInt(priceString);
        } catch (NumberFormatException ex) {
            ex.fillInStackTrace();
            ToastUtil.showToast(this, "输入金额非法");
            return;
        }

        if (price <= 0) {
            ToastUtil.showToast(this, "输入金额非法");
            return;
        }

        // Amounts up to and including 618 are refused; the positive check above only decides which
        // message appears.
        if (price <= 618) {
            ToastUtil.showToast(this, "请输入大于618元的任意整数金额");
            return;
        }

        // The server creates a goods entry for this amount. Its id, name and display price feed
        // the recharge screen, with the custom flag true so that screen passes the typed price
        // along with the payment request.
        Call<DiamondGoodsInfo.DiamondGoods> call = RetrofitManager.getInstance().getApi().createCustomGoods(price);
        call.enqueue(new Callback<DiamondGoodsInfo.DiamondGoods>() {
            @Override
            public void onResponse(Call<DiamondGoodsInfo.DiamondGoods> call, Response<DiamondGoodsInfo.DiamondGoods> response) {
                if (response != null) {
                    DiamondGoodsInfo.DiamondGoods goods = response.body();
                    // A null body leaves the screen unchanged, and onFailure only cancels the
                    // call; neither case shows a message.
                    if (goods != null) {
                        DiamondRechargeActivity.startCustomRecharge(activity, goods.id, goods.name, goods.display_price, place, true);
                    }
                }
            }

            @Override
            public void onFailure(Call<DiamondGoodsInfo.DiamondGoods> call, Throwable t) {
                call.cancel();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Posted by DiamondRechargeActivity when its success dialog is dismissed; this screen then
     * finishes on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RechargeSuccessEvent event){
        finish();
    }

    /**
     * Posted by DiamondExchangeActivity after a successful exchange.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DiamondExchangeEvent event){
        finish();
    }

    private void loadGoods(){
        Call<DiamondGoodsInfo> call = RetrofitManager.getInstance().getApi().getGoodsInfo();
        call.enqueue(new Callback<DiamondGoodsInfo>() {
            @Override
            public void onResponse(Call<DiamondGoodsInfo> call, Response<DiamondGoodsInfo> response) {
                // A non-empty error_msg is only toasted and the current views are kept. A null
                // body, as Retrofit gives for a non-2xx reply, shows the blank failure view.
                DiamondGoodsInfo goodsInfo = response.body();
                if (goodsInfo != null){
                    if (EmptyCheckUtil.hasText(goodsInfo.error_msg)){
                        ToastUtil.showToast(DiamondGoodsActivity.this, goodsInfo.error_msg);
                    }else{
                        showGoods(goodsInfo);
                    }
                }else{
                    showLoadFailure();
                }
            }

            @Override
            public void onFailure(Call<DiamondGoodsInfo> call, Throwable t) {
                showLoadFailure();
            }
        });
    }

    public void showGoods(DiamondGoodsInfo goodsInfo){
        contentView.setVisibility(View.VISIBLE);
        blankView.setVisibility(View.GONE);
        balanceView.setText(goodsInfo.diamond_count);
        bottomInfoView.setText(goodsInfo.desc);
        // Items go to the BaseRecyclerView's own adapter; a row click reaches
        // DiamondGoodsAdapterHelper.onItemClick with the matching goods.
        goodsRecycler.getItemAdapter().setItems(goodsInfo.goods);
        if (goodsInfo.isCustom) {
            customPriceLayout.setVisibility(View.VISIBLE);
        } else {
            customPriceLayout.setVisibility(View.GONE);
        }
    }

    public void showLoadFailure(){
        contentView.setVisibility(View.GONE);
        blankView.setVisibility(View.VISIBLE);
        blankView.setInfo(MyApplication.getAppString(R.string.load_data_fail));
    }

    /**
     * Same as startInTask with inTask false, which starts the activity from the given context
     * directly.
     */
    public static void start(Context context, String place){
        startInTask(context, place, false);

    }

    public static void startInTask(Context context, String place, boolean inTask){
        Intent intent = new Intent(context, DiamondGoodsActivity.class);
        intent.putExtra("place", place);
        // When inTask is true, PushHelper.openInNewTask launches the intent instead of
        // context.startActivity.
        if (inTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.exchange_box){
            DiamondExchangeActivity.start(this, false);
        }
    }

    /**
     * Connects BaseRecyclerView to the goods rows. Each interface callback delegates to one of the
     * public methods above it, and a row click starts a recharge that is not in custom mode.
     */
    public static class DiamondGoodsAdapterHelper implements BaseRecyclerView.ItemViewListener<DiamondGoodsInfo.DiamondGoods, DiamondGoodsViewHolder>{

        private Context context;
        private String place;

        public DiamondGoodsAdapterHelper(Context context, String place){
            this.context = context;
            this.place = place;
        }

        public DiamondGoodsViewHolder createViewHolder(View itemView){
            return new DiamondGoodsViewHolder(itemView);
        }

        public void bindItem(DiamondGoodsViewHolder holder, int position, DiamondGoodsInfo.DiamondGoods goods, int viewtype){
            holder.countView.setText(goods.name);
            holder.priceView.setText(goods.display_price);
            holder.countDescView.setText(goods.desc);
        }

        public void openRecharge(View v, DiamondGoodsInfo.DiamondGoods goods){
            // Passes pay_price as the price extra, while the row shows display_price; no custom
            // flag is set.
            DiamondRechargeActivity.startRecharge(context, goods.id, goods.name, goods.pay_price, place);
        }

        @Override
        public int getItemLayoutResource() {
            return R.layout.item_diamond_goods;
        }

        @Override
        public void onBindViewHolder(DiamondGoodsViewHolder holder, int position, DiamondGoodsInfo.DiamondGoods obj, int viewType) {
            bindItem(holder, position, obj, viewType);
        }

        @Override
        public void onItemClick(View clickedView, DiamondGoodsInfo.DiamondGoods item) {
            openRecharge(clickedView, item);
        }

        @Override
        public DiamondGoodsViewHolder onNewViewHolder(View view) {
            return createViewHolder(view);
        }
    }

    /**
     * Row views for item_diamond_goods, filled by the helper's bindItem.
     */
    public static class DiamondGoodsViewHolder extends RecyclerView.ViewHolder {
        private TextView countView;
        private TextView countDescView;
        private TextView priceView;

        public DiamondGoodsViewHolder(View view){
            super(view);
            countView = (TextView) view.findViewById(R.id.diamond_count);
            countDescView = (TextView) view.findViewById(R.id.diamond_count_desc);
            priceView = (TextView) view.findViewById(R.id.diamond_price);
        }
    }

}
