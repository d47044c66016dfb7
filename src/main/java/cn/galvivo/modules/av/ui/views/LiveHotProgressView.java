/*
 * Shows a circular heat gauge made of a centre icon, a HotProgressView ring and a label naming the
 * launch level. updateHeat animates the ring from the previously stored heat to the new one, then
 * restyles the label, icon and ring colours by heat band. Tapping the centre opens a help dialog.
 * Tapping the label sends a launch request for the current room once heatValue is at least 1 and
 * no request is pending. The reply is written into the room state chosen by isQnLive and fed back
 * through updateHeat.
 */
package cn.galvivo.modules.av.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.LiveHeatBean;
import cn.galvivo.modules.av.ui.dialog.LiveHotHelpDialog;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveHotProgressView extends RelativeLayout {
    private ImageView centerView;
    private HotProgressView progressView;
    private TextView descView;
    private Context context;
    private LiveHotHelpDialog heatDialog;
    /**
     * Holds the last heat passed to updateHeat, which is where the next animation starts; it
     * begins at 0.
     */
    private int heatLevelValue;
    /**
     * Parsed from the heatLevel string; the label click needs it to be at least 1.
     */
    private int heatValue;
    /**
     * Set before a launch request and cleared in both callbacks, so repeated taps send at most one
     * request at a time.
     */
    private boolean requesting;
    /**
     * Selects which room id the request uses and which room state receives the reply.
     */
    public boolean isQnLive;

    public LiveHotProgressView(Context context) {
        this(context, null);
    }

    public LiveHotProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveHotProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(final Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_live_hot_progress, this, true);

        centerView = (ImageView) findViewById(R.id.iv_center);
        progressView = (HotProgressView) findViewById(R.id.hpv_progress);
        descView = (TextView) findViewById(R.id.tv_desc);

        centerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showHeatDialog();
            }
        });

        descView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (heatValue < 1) {
                    ToastUtil.showToast(context, "热力值小于1000， 无法发射");
                    return;
                }
                if (!requesting) {
                    requesting = true;
                    requestHeat();
                }
            }
        });
    }

    private void showHeatDialog() {
        // Dismisses any dialog from an earlier tap before opening a new one, so this view keeps at
        // most one help dialog open.
        AppUtil.safeDismiss(heatDialog);
        heatDialog = new LiveHotHelpDialog(context);
        heatDialog.show();
    }

    public void updateHeat(int heat, String heatLevel) {
        // Runs before heatLevelValue is overwritten, so the animation starts at the previous heat.
        animateAngle(heatLevelValue, heat);
        if (EmptyCheckUtil.hasText(heatLevel)) {
            // A non-numeric heatLevel makes parseInt throw NumberFormatException. An empty or null
            // heatLevel leaves heatValue unchanged.
            heatValue = Integer.parseInt(heatLevel);
        }
        heatLevelValue = heat;
        // Bands are: up to 1000 is level I, 1001 to 3000 is level II, anything higher is level
        // III, matching the bands in angleOfHeat.
        if (heat < 1001) {
            descView.setText("发射I级");
            descView.setBackgroundResource(R.drawable.shape_live_hot_1);
            centerView.setImageResource(R.drawable.hot_level1);
            progressView.setColors("#4d10092B", "#FF4FDE");
        } else if (heat < 3001) {
            descView.setText("发射II级");
            descView.setBackgroundResource(R.drawable.shape_live_hot_2);
            centerView.setImageResource(R.drawable.hot_level2);
            progressView.setColors("#FF4FDE", "#3779FF");
        } else {
            descView.setText("发射III级");
            descView.setBackgroundResource(R.drawable.shape_live_hot_3);
            centerView.setImageResource(R.drawable.hot_level3);
            progressView.setColors("#3779FF", "#FFCF63");
        }
    }

    /**
     * The ring steps through every integer angle between the two values over 300 ms, calling
     * setAngle on each frame.
     */
    private void animateAngle(int start, int end) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(angleOfHeat(start), angleOfHeat
                (end));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                if (progressView != null) {
                    progressView.setAngle(value);
                }
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    // Each heat band (up to 1000, 3000, 10000) fills one full turn.
    private int angleOfHeat(int heatValue) {
        // Multiplying before dividing keeps integer precision. For example, 500 gives 500*360/1000
        // = 180, 2000 gives 1000*360/2000 + 360 = 540, and 6500 gives 3500*360/7000 + 720 = 900.
        // Heat above 10000 yields angles past 1080.
        if (heatValue < 1001) {
            return heatValue * 360 / 1000;
        } else if (heatValue < 3001) {
            return (heatValue - 1000) * 360 / 2000 + 360;
        } else {
            return (heatValue - 3000) * 360 / 7000 + 720;
        }
    }

    private void requestHeat() {
        // The room id comes from LiveRoomState when isQnLive is set and from CurLiveInfo
        // otherwise. The call runs asynchronously.
        RetrofitManager.getInstance().getApi().launchHeat(String.valueOf(isQnLive ? LiveRoomState.roomId : CurLiveInfo.room_id)).enqueue(new Callback<BaseResponse<LiveHeatBean>>() {
            @Override
            public void onResponse(Call<BaseResponse<LiveHeatBean>> call, Response<BaseResponse<LiveHeatBean>> response) {
                // Cleared first, so a reply without data still allows another tap.
                requesting = false;
                if (response.body() == null || response.body().data == null) {
                    return;
                }
                LiveHeatBean liveHeatBean = response.body().data;
                // Writes the returned heat back to the same room state the id came from, before
                // the gauge is updated.
                if (isQnLive) {
                    LiveRoomState.heat = liveHeatBean.heat;
                    LiveRoomState.heatLevel = liveHeatBean.heat_level;
                } else {
                    CurLiveInfo.heat = liveHeatBean.heat;
                    CurLiveInfo.heat_level = liveHeatBean.heat_level;
                }
                updateHeat(liveHeatBean.heat, liveHeatBean.heat_level);
            }

            @Override
            public void onFailure(Call<BaseResponse<LiveHeatBean>> call, Throwable t) {
                requesting = false;
            }
        });
    }

}
