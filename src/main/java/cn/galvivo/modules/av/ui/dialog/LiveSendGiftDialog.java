package cn.galvivo.modules.av.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.SendGiftRes;
import cn.galvivo.modules.av.model.bean.GiftInfos;
import cn.galvivo.modules.main.ui.activity.DiamondGoodsActivity;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Bottom panel of a live room for picking a gift and sending it. The room supplies the calls
 * that load the gift list and send a gift (live room, group live room); the panel shows the
 * diamond balance the server returns. In a live room (live true) a send also reports the host's
 * heat and the hour rank back.
 */
public class LiveSendGiftDialog extends Dialog implements View.OnClickListener {

    public interface LiveSendGiftListener {
        Call<GiftInfos> createGiftInfosCall();

        Call<BaseResponse<SendGiftRes>> createSendGiftCall(String giftId);

        void onDiamondShopClick();

        void onHeatUpdated(int heat, String heatLevel);

        void onHourRankUpdated(int hourRank);
    }

    private GiftInfos giftInfos;
    private final boolean live;
    private LiveSendGiftListener listener;
    private GridView giftGrid;
    private TextView diamondCountText;
    private TextView sendToText;
    private TextView guideText;
    private GiftAdapter adapter;
    private int selected = -1;
    private long diamondTs;
    private String sendToName;
    private boolean sendToVisible;
    private boolean showGuide;
    private boolean anchorMode;

    public LiveSendGiftDialog(Context context, GiftInfos giftInfos) {
        this(context, giftInfos, false);
    }

    public LiveSendGiftDialog(Context context, GiftInfos giftInfos, boolean live) {
        super(context);
        this.giftInfos = giftInfos;
        this.live = live;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_live_send_gift);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        giftGrid = (GridView) findViewById(R.id.gv_gift);
        diamondCountText = (TextView) findViewById(R.id.tv_diamond_count);
        sendToText = (TextView) findViewById(R.id.tv_send_to);
        guideText = (TextView) findViewById(R.id.tv_gift_guide);
        findViewById(R.id.tv_recharge).setOnClickListener(this);
        findViewById(R.id.tv_send_gift).setOnClickListener(this);
        adapter = new GiftAdapter();
        giftGrid.setAdapter(adapter);
        giftGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selected = position;
                adapter.notifyDataSetChanged();
            }
        });
        updateViews();
        if (giftInfos == null) {
            refreshDiamondCount();
        }
    }

    public void setListener(LiveSendGiftListener listener) {
        this.listener = listener;
    }

    public void setShowGiftGuide(boolean show) {
        showGuide = show;
        updateViews();
    }

    /** In anchor mode gifts always go to the host, so no receiver is shown. */
    public void setAnchorMode(boolean anchorMode) {
        this.anchorMode = anchorMode;
        updateViews();
    }

    public void setSendToVisible(boolean visible) {
        sendToVisible = visible;
        updateViews();
    }

    public void setSendToName(String name) {
        sendToName = name;
        updateViews();
    }

    /** Reloads the gift list and the balance from the server. */
    public void refreshDiamondCount() {
        if (listener == null) {
            return;
        }
        listener.createGiftInfosCall().enqueue(new Callback<GiftInfos>() {
            @Override
            public void onResponse(Call<GiftInfos> call, Response<GiftInfos> response) {
                if (response != null && response.body() != null) {
                    giftInfos = response.body();
                    updateViews();
                }
            }

            @Override
            public void onFailure(Call<GiftInfos> call, Throwable t) {
            }
        });
    }

    /** A balance stamped ts replaces the shown one unless a later one was shown already. */
    public void updateDiamondCount(long ts, String diamondCount) {
        if (ts < diamondTs || !EmptyCheckUtil.hasText(diamondCount)) {
            return;
        }
        diamondTs = ts;
        if (giftInfos == null) {
            giftInfos = new GiftInfos();
        }
        giftInfos.diamond_count = diamondCount;
        updateViews();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_recharge) {
            if (listener != null) {
                listener.onDiamondShopClick();
            }
            DiamondGoodsActivity.start(getContext(), "live_send_gift");
        } else if (v.getId() == R.id.tv_send_gift) {
            sendSelectedGift();
        }
    }

    private void sendSelectedGift() {
        if (listener == null || giftInfos == null || selected < 0 || selected >= giftInfos.gift_list.size()) {
            ToastUtil.showToast(getContext(), "请选择礼物");
            return;
        }
        final GiftInfos.GiftItem gift = giftInfos.gift_list.get(selected);
        listener.createSendGiftCall(gift.gift_id).enqueue(new Callback<BaseResponse<SendGiftRes>>() {
            @Override
            public void onResponse(Call<BaseResponse<SendGiftRes>> call, Response<BaseResponse<SendGiftRes>> response) {
                if (response == null || response.body() == null) {
                    return;
                }
                BaseResponse<SendGiftRes> body = response.body();
                SendGiftRes res = body.data;
                if (body.getSuccess() && res != null) {
                    updateDiamondCount(res.ts, res.diamond_count);
                    if (live && listener != null) {
                        listener.onHeatUpdated(res.heat, res.heat_level);
                        listener.onHourRankUpdated(res.hour_rank);
                    }
                } else {
                    ToastUtil.showToast(getContext(), res != null && EmptyCheckUtil.hasText(res.error_msg) ? res.error_msg : body.msg);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<SendGiftRes>> call, Throwable t) {
                ToastUtil.showToast(getContext(), "赠送失败");
            }
        });
    }

    private void updateViews() {
        if (giftGrid == null) {
            return;
        }
        diamondCountText.setText("钻石 " + (giftInfos != null && giftInfos.diamond_count != null ? giftInfos.diamond_count : "0"));
        sendToText.setVisibility(sendToVisible && !anchorMode ? View.VISIBLE : View.GONE);
        sendToText.setText("送给 " + (sendToName != null ? sendToName : ""));
        guideText.setVisibility(showGuide ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private class GiftAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return giftInfos == null ? 0 : giftInfos.gift_list.size();
        }

        @Override
        public Object getItem(int position) {
            return giftInfos.gift_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
            GiftInfos.GiftItem gift = giftInfos.gift_list.get(position);
            view.setGravity(Gravity.CENTER);
            view.setPadding(4, 16, 4, 16);
            view.setTextColor(Color.WHITE);
            view.setText(gift.name + "\n" + gift.price);
            view.setBackgroundColor(position == selected ? Color.parseColor("#FF5A7E") : Color.TRANSPARENT);
            return view;
        }
    }
}
