/*
 * Shows the receipt for a finished VIP order. onCreate reads the order id and pay way from the
 * intent, bindViews looks up the views and fills in the current user's name, and loadOrderInfo
 * requests the order details through Retrofit. When a body arrives, fillOrderInfo overwrites every
 * field with the server values, including the user name.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.modules.main.model.bean.OrderInfoBody;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VipOrderCompleteActivity extends BaseActivity implements View.OnClickListener {
    private String orderId;
    private String payWay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vip_order_complete);
        // Both extras feed getOrderInfo. bindViews must run before loadOrderInfo because the
        // response handler writes to the views it looks up.
        orderId = getIntent().getStringExtra("orderid");
        payWay = getIntent().getStringExtra("way");
        bindViews();
        loadOrderInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private TextView userNameView;
    private TextView vipNameView;
    private TextView priceView;
    private TextView userIdView;
    private TextView orderIdView;
    private TextView dealTimeView;
    private TextView validTimeView;
    private ImageView vipIconView;

    private void bindViews() {
        userNameView = (TextView) findViewById(R.id.tv_user_name);

        User user = ServerApi.getCurrentUser();
        if (user != null) {
            userNameView.setText(user.getName());
        }

        vipNameView = (TextView) findViewById(R.id.tv_vip_name);
        priceView = (TextView) findViewById(R.id.tv_vip_price);
        userIdView = (TextView) findViewById(R.id.tv_user_id);
        orderIdView = (TextView) findViewById(R.id.tv_order_id);
        dealTimeView = (TextView) findViewById(R.id.tv_deal_time);
        validTimeView = (TextView) findViewById(R.id.tv_valid_time);
        vipIconView = (ImageView) findViewById(R.id.iv_vip_icon);
    }

    /**
     * The request is asynchronous and a failure is ignored, so on failure the page keeps only the
     * user name filled in by bindViews.
     */
    private void loadOrderInfo() {
        RetrofitManager.getInstance().getApi()
                .getOrderInfo(orderId, payWay)
                .enqueue(new Callback<OrderInfoBody>() {
                    @Override
                    public void onResponse(Call<OrderInfoBody> call, Response<OrderInfoBody> response) {
                        OrderInfoBody body = response.body();
                        fillOrderInfo(body);
                    }

                    @Override
                    public void onFailure(Call<OrderInfoBody> call, Throwable t) {

                    }
                });

    }

    private void fillOrderInfo(OrderInfoBody body) {
        // A null body, as Retrofit returns for a non-success response, changes nothing.
        if (body != null) {
            vipNameView.setText(body.vip_name_time);
            priceView.setText(body.order_price);
            userIdView.setText(body.user_id);
            userNameView.setText(body.user_name);
            orderIdView.setText(body.order_id);
            dealTimeView.setText(body.deal_time);
            validTimeView.setText(body.vip_valid_time);

            // The icon is requested only for a non-empty URL, with a placeholder drawable passed
            // to the loader.
            if (EmptyCheckUtil.hasText(body.vip_icon_url)) {
                ImageLoader.loadImageDirect(this, body.vip_icon_url
                        , R.drawable.placeholder_100_100, vipIconView);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The listType argument is stored under the orderid extra, which onCreate reads into orderId;
     * the way extra carries the pay way string.
     */
    public static void start(Context context, String listType, String payWay) {
        Intent intent = new Intent(context, VipOrderCompleteActivity.class);
        intent.putExtra("orderid", listType);
        intent.putExtra("way", payWay);
        context.startActivity(intent);
    }
}
