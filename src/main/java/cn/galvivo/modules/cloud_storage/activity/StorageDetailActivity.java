/*
 * Receipt screen for a cloud storage purchase: it reads a trade number and payment way from the
 * launching intent, requests the trade record from the server and fills its text views, or hides
 * the main layout and shows a BlankView with an error message. Both the top bar's back button and
 * the system back key leave through goBackToWorks, which returns to WorksActivity instead of the
 * previous screen.
 */
package cn.galvivo.modules.cloud_storage.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.cloud_storage.activity.bean.StorageTradeBackInfo;
import cn.galvivo.modules.main.ui.activity.WorksActivity;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.TopBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Description: 购买云存储成功后的回执
 */
public class StorageDetailActivity extends BaseActivity {
    
    @BindView(R.id.tv_price)
    TextView mPriceTv;
    @BindView(R.id.tv_user_name)
    TextView mUserNameTv;
    @BindView(R.id.tv_title)
    TextView mTitleTv;
    @BindView(R.id.tv_user_id)
    TextView mUserIdTv;
    @BindView(R.id.tv_order_id)
    TextView mOrderIdTv;
    @BindView(R.id.tv_deal_time)
    TextView mDealTimeTv;
    @BindView(R.id.tv_storage_duration)
    TextView mStorageDurationTv;
    @BindView(R.id.blank_view)
    BlankView mBlankView;
    @BindView(R.id.ll_main)
    LinearLayout mMainLayout;
    /**
     * This id comes from com.moxin.caipai.R, unlike the other views, which use cn.galvivo.R.
     */
    @BindView(com.moxin.caipai.R.id.top_bar)
    TopBar mTopBar;

    /**
     * Taken from the intent extras "trade" and "way", null if the caller set none, and sent as
     * they are in the request.
     */
    private String tradeNo;
    private String payWay;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_detail);
        ButterKnife.bind(this);

        // The back arrow replaces normal back navigation with a jump to the works page.
        mTopBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackToWorks();
            }
        });
        
        tradeNo = getIntent().getStringExtra("trade");
        payWay = getIntent().getStringExtra("way");

        loadTradeDetail();
    }


    private void goBackToWorks() {
        Intent intent = new Intent(this, WorksActivity.class);
        // If WorksActivity is already in the task, CLEAR_TOP finishes every activity above it, so
        // the purchase screens leave the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();

    }

    private void loadTradeDetail() { 
        RetrofitManager.getInstance().getApi()
                .getStorageTradeBack(tradeNo, payWay).enqueue(new Callback<BaseResponse<StorageTradeBackInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<StorageTradeBackInfo>> call, Response<BaseResponse<
                    StorageTradeBackInfo>> response) {
                // A missing body or a non-200 state swaps the receipt for the blank view with a
                // server error message.
                if (null == response.body() || response.body().state != 200) {
                    mMainLayout.setVisibility(View.GONE);
                    mBlankView.setVisibility(View.VISIBLE);
                    mBlankView.setInfo("服务端异常");
                } else {
                    StorageTradeBackInfo data = response.body().data;
                    showTradeInfo(data);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<StorageTradeBackInfo>> call, Throwable t) {
                // A network failure uses the same blank view with a different message.
                mMainLayout.setVisibility(View.GONE);
                mBlankView.setVisibility(View.VISIBLE);
                mBlankView.setInfo("回执请求失败");
            }
        });
    }


    private void showTradeInfo(StorageTradeBackInfo data) {
        // Every field is shown exactly as the server sent it, with no formatting.
        mDealTimeTv.setText(data.deal_time);
        mOrderIdTv.setText(data.order_number);

        mPriceTv.setText(data.price);
        mStorageDurationTv.setText(data.cloud_valid_time);
        mTitleTv.setText(data.title);
        mUserNameTv.setText(data.user_name);
        mUserIdTv.setText(data.user_id);
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity first; goBackToWorks then starts WorksActivity and calls
        // finish again.
        super.onBackPressed();
        goBackToWorks();
    }


}
