/*
 * Centered dialog that shows the user's share-length limit, the extra length VIP grants, and
 * whether a work still needs trimming. It also offers a button to open or upgrade VIP. onCreate
 * inflates the layout and picks the button image and isVip from the login state. updateShareTip
 * fills the three texts, so it must run after onCreate; before that the TextViews are still null.
 * Tapping the VIP button opens the order screen, reports an analytics event tagged open or up, and
 * closes the dialog.
 */
package cn.galvivo.modules.album_new.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.modules.main.ui.activity.VipOrderActivity;
import cn.galvivo.net.ServerApi;

import org.json.JSONObject;

public class ShareLimitDialog extends Dialog implements View.OnClickListener {
    private TextView shareLimitText;
    private TextView shareIncreaseText;
    private TextView tipText;
    private ImageView upVipView;
    private ImageView closeView;
    private boolean isVip;

    public ShareLimitDialog(Context context) {
        this(context, 0);
    }

    /**
     * Android needs window features requested before content is set, so the no-title request is
     * made here, ahead of setContentView in onCreate.
     */
    public ShareLimitDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share_limit);
        initViews();
    }

    private void initViews() {
        getWindow().setGravity(Gravity.CENTER); // 剧中

        shareLimitText = (TextView) findViewById(R.id.tv_share_limit);
        shareIncreaseText = (TextView) findViewById(R.id.tv_share_limit_increase);
        tipText = (TextView) findViewById(R.id.tv_tip);
        upVipView = (ImageView) findViewById(R.id.iv_up_vip);
        closeView = (ImageView) findViewById(R.id.iv_close);
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
        upVipView.setOnClickListener(this);
        closeView.setOnClickListener(this);
        // A user counts as VIP only when logged in, a current user exists and its vip value is
        // anything but "0"; every other case shows the open image and clears isVip.
        if(ServerApi.isLoggedIn()){
            if(ServerApi.getCurrentUser() != null){
                if(!ServerApi.getCurrentUser().getVip().equals("0")){
                    upVipView.setImageResource(R.drawable.up_super_vip);
                    isVip = true;
                }else {
                    upVipView.setImageResource(R.drawable.open_super_vip);
                    isVip = false;
                }
            }else {
                upVipView.setImageResource(R.drawable.open_super_vip);
                isVip = false;
            }
        }else {
            upVipView.setImageResource(R.drawable.open_super_vip);
            isVip = false;
        }
    }

    /**
     * Values are seconds, as formatDuration expects. Example: currentLimit 300, share_res_limit
     * 600 and duration 700 give a limit of 5分钟 and an increase of 5分钟. Since 700 - 600 = 100 > 0,
     * they also give a trim note of 1分钟40秒.
     */
    public void updateShareTip(int currentLimit, int share_res_limit, int duration) {
        shareLimitText.setText("您当前的分享时长上限：" + formatDuration(currentLimit));
        shareIncreaseText.setText("会员特权：分享时长上限增加" + formatDuration(share_res_limit - currentLimit));
        // The tip describes the state after opening or upgrading, so the excess is measured
        // against share_res_limit, not currentLimit.
        int needCutSeconds = duration - share_res_limit;
        if (isVip) {
            if (needCutSeconds > 0) {
                tipText.setText("升级后仍需裁剪" + formatDuration(needCutSeconds));
            } else {
                tipText.setText("升级后可分享此作品");
            }
        } else {
            if (needCutSeconds > 0) {
                tipText.setText("开通后仍需裁剪" + formatDuration(needCutSeconds));
            } else {
                tipText.setText("开通后可分享此作品");
            }
        }
    }

    /**
     * Prints whole minutes plus leftover seconds and drops a zero seconds part, so 125 gives 2分钟5秒
     * and 120 gives 2分钟. The test is strictly greater than 60, so 60 prints as 60秒, and zero or
     * negative values also take the seconds branch.
     */
    private String formatDuration(int duration) {
        String durationText;
        if (duration > 60) {
            durationText = duration / 60 + "分钟";
            int seconds = duration % 60;
            if (seconds != 0) {
                durationText += seconds + "秒";
            }
        } else {
            durationText = duration + "秒";
        }
        return durationText;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_up_vip) {
            // The analytics tag below follows isVip as set in initViews; a JSON error is only
            // logged, and the report and dismiss still run.
            VipOrderActivity.start(getContext(), "video_share", 3);
            JSONObject json = new JSONObject();
            try {
                if(isVip){
                    json.put("vip","up");
                }else {
                    json.put("vip","open");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ColorvEvent.report(102900, ColorvEvent.EVENT_SER_BUY_VIP_10.values().length,ColorvEvent.EVENT_SER_BUY_VIP_10.open_up_vip.ordinal() ,json);
            dismiss();
        } else if (id == R.id.iv_close) {
            dismiss();
        }
    }
}
