/*
 * Screen for buying cloud storage: it fetches a StorageBuyInfo from the server, fills a
 * RecyclerView of purchasable goods, a line for owned space and a list of current space entries,
 * and picks the VIP button's icon. A tap on a good's buy icon reaches onItemChildClick, which
 * shows a one-time notice tracked in preferences before opening StorageOrderActivity with the
 * good's id. Data is requested again in onResume and onNewIntent, and each load rebuilds the views
 * from the response.
 */
package cn.galvivo.modules.cloud_storage.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.cloud_storage.activity.bean.StorageBuyInfo;
import cn.galvivo.modules.cloud_storage.activity.view.StorageItemView;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.MyPreference;

import com.blankj.utilcode.util.ToastUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Description: 购买存储空间
 */
public class StorageBuyActivity extends BaseActivity implements BaseQuickAdapter.OnItemChildClickListener {

    @BindView(R.id.tv_storage_own)
    TextView mStorageOwnTv;
    @BindView(R.id.rlv_buy_storage)
    RecyclerView mBuyStorageRlv;
    @BindView(R.id.ll_storage_info)
    LinearLayout mCurrentStorageInfoListLL;
    @BindView(R.id.iv_buy_hint)
    ImageView mBuyHintIv;
    @BindView(R.id.iv_vip_btn)
    ImageView mVipBtnIv;

    /**
     * Preference key for the one-time purchase notice; an unset value reads as true, so the notice
     * shows until one of its buttons is pressed.
     */
    private String buyHintKey = "show_storage_buy_hint";

    /**
     * Same text as the notice in showBuyHint, which keeps its own copy of the string literal.
     */
    private String buyHintText = "在本页面购买存储空间将立即生效，过期后所购买的容量将收回，但已保存储文件将会保留";

    /**
     * Source tag handed to VipCenterActivity.start when the VIP button is tapped.
     */
    private String sourceTag = "cloud_storage";

    private GoodsAdapter goodsAdapter;

    /**
     * Binds each Good to the item_storage_buy layout: name, price and a buy icon chosen by
     * buy_button_type.
     */
    class GoodsAdapter extends BaseQuickAdapter<StorageBuyInfo.Good, BaseViewHolder> {
        GoodsAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder helper, StorageBuyInfo.Good item) {
            bindGood(helper, item);
        }

        protected void bindGood(BaseViewHolder holder, StorageBuyInfo.Good good) {
            holder.setText(R.id.tv_good_name, good.name);
            holder.setText(R.id.tv_good_price, good.price);

            ImageView buyButton = holder.getView(R.id.iv_good_buy);
            // A type other than buy, upgrade or resume sets no image, so the icon keeps whatever
            // the layout or a recycled row last set.
            switch (good.buy_button_type) {
                case StorageBuyInfo.BUTTON_TYPE_BUY:
                    buyButton.setImageResource(R.drawable.cloud_home_icon_open_1);
                    break;
                case StorageBuyInfo.BUTTON_TYPE_UPDATE:
                    buyButton.setImageResource(R.drawable.cloud_home_icon_upgrade);
                    break;
                case StorageBuyInfo.BUTTON_TYPE_RESUME:
                    buyButton.setImageResource(R.drawable.cloud_home_icon_renewal);
                    break;
            }

            // Registers the buy icon as a child view so its taps are delivered to the activity's
            // onItemChildClick.
            holder.addOnClickListener(R.id.iv_good_buy);
        }
    }

    @OnClick({R.id.iv_buy_hint, R.id.iv_vip_btn})
    public void onViewClicked(View view) {
        // Briefly disables the tapped view so quick repeat taps do not open two dialogs or two VIP
        // pages.
        ClickDebouncer.disableViewBriefly(view);

        switch (view.getId()) {
            case R.id.iv_buy_hint:
                showBuyHint();
                break;
            case R.id.iv_vip_btn:
                VipCenterActivity.start(this, sourceTag);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_buy);
        ButterKnife.bind(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mBuyStorageRlv.setLayoutManager(layoutManager);
        goodsAdapter = new GoodsAdapter(R.layout.item_storage_buy);
        goodsAdapter.setOnItemChildClickListener(this);
        mBuyStorageRlv.setAdapter(goodsAdapter);
        // Adds a 10dp gap under every row, including the last.
        mBuyStorageRlv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = AppUtil.dp2px(10);
            }
        });

        // onResume runs right after onCreate and loads again, so a fresh launch sends two
        // requests.
        loadStorageInfo();
    }

    private void loadStorageInfo() {
        RetrofitManager.getInstance().getApi()
                .getStorageBuyInfo().enqueue(new Callback<BaseResponse<StorageBuyInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<StorageBuyInfo>> call, Response<BaseResponse<StorageBuyInfo>> response) {
                // A missing body, a state other than 200 or null data leaves the screen as it is
                // with no message.
                if (null == response.body() || response.body().state != 200 || null == response.body().data) {
                    return;
                }
                StorageBuyInfo data = response.body().data;
                showStorageInfo(data);
            }

            @Override
            public void onFailure(Call<BaseResponse<StorageBuyInfo>> call, Throwable t) {
                ToastUtils.showShort("网络异常");
                // On a network failure the page closes itself, but only while it is still alive,
                // since the callback can arrive after the user has left.
                if (!isFinishing() && !isDestroyed()) finish();
            }
        });
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // The good is looked up by adapter position; startOrder ignores a null result.
        final StorageBuyInfo.Good good = (StorageBuyInfo.Good) adapter.getItem(position);
        // Defaults to true so a user who never confirmed the notice sees it before the first
        // order.
        boolean firstClick = MyPreference.INSTANCE.getAttributeBoolean(buyHintKey, true);
        if (firstClick) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setContentText(buyHintText);
            dialog.setShowLeftButton(false);
            dialog.setCancelable(false);
            dialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    // Both callbacks clear the flag, so the notice appears at most once whichever
                    // button closes it.
                    MyPreference.INSTANCE.setAttributeBoolean(buyHintKey, false);
                    // Only the positive button goes on to the order page; the negative one just
                    // records that the notice was seen.
                    startOrder(good);
                }

                @Override
                public void onNegative() {
                    MyPreference.INSTANCE.setAttributeBoolean(buyHintKey, false);
                }
            });
            dialog.show();
        } else {
            startOrder(good);
        }
    }

    private void startOrder(StorageBuyInfo.Good good) {
        if (null == good) return;
        // The order page receives only the good's id, under the extra key "id".
        Intent intent = new Intent(this, StorageOrderActivity.class);
        intent.putExtra("id", good.id);
        startActivity(intent);
    }

    private void showStorageInfo(StorageBuyInfo data) {
        // Replaces the whole goods list, so repeated loads do not append rows.
        goodsAdapter.setNewData(data.goods);

        mStorageOwnTv.setText("已拥有存储空间 " + data.current_space);

        // Any other vip_buy_button_type leaves the VIP icon unchanged.
        switch (data.vip_buy_button_type) {
            case StorageBuyInfo.BUY_TYPE_OPEN:
                mVipBtnIv.setImageResource(R.drawable.cloud_home_icon_open);
                break;
            case StorageBuyInfo.BUY_TYPE_RESUME:
                mVipBtnIv.setImageResource(R.drawable.cloud_home_icon_renewal_1);
                break;

        }


        // Removes the entries added by the previous load, since loadStorageInfo runs on every
        // resume.
        mCurrentStorageInfoListLL.removeAllViews();
        List<StorageBuyInfo.SpaceInfo> list = data.current_space_detail;
        if (CollectionUtil.isNotEmpty(list)) {
            for (int i = 0; i < list.size(); i++) {
                StorageBuyInfo.SpaceInfo info = list.get(i);
                StorageItemView view = new StorageItemView(this);
                view.setData(info);
                mCurrentStorageInfoListLL.addView(view);
                // Each entry gets an 8dp top margin; the params are read after addView so they are
                // the ones this LinearLayout uses.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                layoutParams.topMargin = AppUtil.dp2px(8);
                // Only the last entry also gets a 19dp bottom margin, padding the end of the list.
                if (i == list.size() - 1) {
                    layoutParams.bottomMargin = AppUtil.dp2px(19);
                }
                view.setLayoutParams(layoutParams);
            }
        }
    }

    private void showBuyHint() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setContentText("在本页面购买存储空间将立即生效，过期后所购买的容量将收回，但已保存储文件将会保留");
        dialog.setShowLeftButton(false);
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the page comes back to the foreground, so it shows the server's latest
        // data after returning from another screen.
        loadStorageInfo();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads when a new intent reaches the already running activity.
        loadStorageInfo();
    }
}
