/*
 * Shows the user's coin balance and a list of diamond goods that can be exchanged, fetched once in
 * onCreate, and lets a tap on a row submit an exchange for that item. loadExchangeInfo stores the
 * server reply in exchangeInfo. Both the adapter and the row click handler read that field, so the
 * list stays empty until the reply arrives. exchangeGoods shows a progress dialog and calls the
 * exchange endpoint with the item id. On a 200 state it shows the result dialog, refreshes the
 * balance and posts a DiamondExchangeEvent for EventBus subscribers.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.DiamondExchangeEvent;
import cn.galvivo.modules.main.model.bean.DiamondGoodsInfo;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;
import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiamondExchangeActivity extends BaseActivity{

    private TextView coinCountView;

    private TextView bottomInfoView;


    private DiamondExchangeAdapter adapter;

    private DiamondExchangeInfo exchangeInfo;

    /**
     * inNewTask is passed through to PushHelper.startActivity, which decides how the intent is
     * launched.
     */
    public static void start(Context context, boolean inNewTask){
        Intent intent = new Intent(context, DiamondExchangeActivity.class);
        PushHelper.startActivity(context, intent, inNewTask);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diamond_exchange);

        coinCountView = (TextView) findViewById(R.id.my_coin);
        bottomInfoView = (TextView) findViewById(R.id.bottom_info);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.diamond_recycler);
        // Vertical list (orientation 1, not reversed).
        recyclerView.setLayoutManager(new MyLinearLayoutManager(this, 1, false));
        adapter = new DiamondExchangeAdapter();
        recyclerView.setAdapter(adapter);

        // The adapter reports zero items until this request fills exchangeInfo, so the list starts
        // empty.
        loadExchangeInfo();

    }

    private void loadExchangeInfo(){
        Call<BaseResponse<DiamondExchangeInfo>> call = RetrofitManager.getInstance().getApi().getExchangeInfo();
        call.enqueue(new Callback<BaseResponse<DiamondExchangeInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<DiamondExchangeInfo>> call, Response<BaseResponse<DiamondExchangeInfo>> response) {
                // Any missing layer of the reply leaves exchangeInfo null and the views unchanged.
                // onFailure also does nothing, so a failed load shows an empty list with no
                // message.
                if (response == null || response.body() == null || response.body().data == null) return;

                exchangeInfo = response.body().data;
                // On Android, Retrofit runs callbacks on the main thread by default, so views can
                // be updated here directly.
                updateViews();
            }

            @Override
            public void onFailure(Call<BaseResponse<DiamondExchangeInfo>> call, Throwable t) {

            }
        });
    }

    private void updateViews(){

        coinCountView.setText(exchangeInfo.cai_coin_count);

        bottomInfoView.setText(exchangeInfo.desc);

        // Rebinds every row against the new goods list; getItemCount now returns its size.
        adapter.notifyDataSetChanged();
    }

    private void exchangeGoods(DiamondGoodsInfo.DiamondGoods goods){
        // The dialog is dismissed in both callbacks below, so every finished request closes it.
        final LoadingDialog dialog = AppUtil.showProgressDialog(this, "正在提交");

        Call<BaseResponse<DiamondExchangeResponse>> call = RetrofitManager.getInstance().getApi().exchange(goods.id);
        call.enqueue(new Callback<BaseResponse<DiamondExchangeResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<DiamondExchangeResponse>> call, Response<BaseResponse<DiamondExchangeResponse>> response) {
                AppUtil.safeDismiss(dialog);
                // A null body is treated like a network failure and shows the same retry toast.
                if (response == null || response.body() == null) {
                    ToastUtil.showToast(DiamondExchangeActivity.this, "提交失败，请重试");
                    return;
                }

                // Only state 200 counts as success. Any other state shows the server message if it
                // has text, and otherwise shows nothing.
                if (response.body().state == 200){

                    DiamondExchangeResponse exchangeResponse = response.body().data;
                    // A success without data still posts the event below, but shows no dialog and
                    // leaves the balance text unchanged.
                    if (exchangeResponse != null){
                        showExchangeResult(exchangeResponse);
                    }

                    // DiamondGoodsActivity finishes itself on this event.
                    EventBus.getDefault().post(new DiamondExchangeEvent("兑换成功"));

                }else if (CollectionUtil.hasText(response.body().msg)){
                    ToastUtil.showToast(DiamondExchangeActivity.this, response.body().msg);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<DiamondExchangeResponse>> call, Throwable t) {
                AppUtil.safeDismiss(dialog);

                ToastUtil.showToast(DiamondExchangeActivity.this, "提交失败，请重试");
            }
        });
    }

    private void showExchangeResult(DiamondExchangeResponse response){

        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText(response.title);
        dialog.setRightText(MyApplication.getAppString(R.string.ok));
        dialog.setShowLeftButton(false);
        dialog.setContentText(response.desc);
        dialog.show();

        // The balance comes from the exchange reply rather than a new fetch of exchange info.
        coinCountView.setText(response.cai_coin_count);
    }

    /**
     * Reply shape of getExchangeInfo: balance text, footer description and the goods rows.
     */
    public static class DiamondExchangeInfo implements BaseBean{
        public String cai_coin_count;
        public String desc;
        public List<DiamondGoodsInfo.DiamondGoods> goods;
    }

    /**
     * Reply shape of exchange: the new balance plus the result dialog's title and body.
     */
    public static class DiamondExchangeResponse implements BaseBean{
        public String cai_coin_count;
        public String title;
        public String desc;
    }

    private class DiamondExchangeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView countView;
        private TextView countDescView;
        private TextView priceView;

        public DiamondExchangeViewHolder(View view){
            super(view);
            countView = (TextView) view.findViewById(R.id.diamond_count);
            countDescView = (TextView) view.findViewById(R.id.diamond_count_desc);
            priceView = (TextView) view.findViewById(R.id.diamond_price);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Row positions map one-to-one onto exchangeInfo.goods, the same list onBindViewHolder
            // reads; for example, the third row exchanges goods.get(2).
            int position = getAdapterPosition();
            DiamondGoodsInfo.DiamondGoods goods = exchangeInfo.goods.get(position);
            exchangeGoods(goods);
        }
    }

    private class DiamondExchangeAdapter extends RecyclerView.Adapter<DiamondExchangeViewHolder>{
        @Override
        public DiamondExchangeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DiamondExchangeViewHolder(LayoutInflater.from(DiamondExchangeActivity.this).inflate(R.layout.item_diamond_goods_exchange, parent, false));
        }

        @Override
        public void onBindViewHolder(DiamondExchangeViewHolder holder, int position) {
            DiamondGoodsInfo.DiamondGoods goods = exchangeInfo.goods.get(position);
            holder.countView.setText(goods.name);
            holder.priceView.setText(goods.display_price);
            holder.countDescView.setText(goods.desc);
        }

        @Override
        public int getItemCount() {
            // Zero while the load is unfinished or returned no goods, so rows are never bound
            // before exchangeInfo exists.
            if (exchangeInfo != null && CollectionUtil.hasItems(exchangeInfo.goods)) {
                return exchangeInfo.goods.size();
            }
            return 0;
        }
    }

}
