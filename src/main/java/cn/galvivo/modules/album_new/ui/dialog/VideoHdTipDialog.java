/*
 * Centered dialog prompting the user to open or upgrade VIP for HD video. initViews chooses the
 * open or upgrade image from the login state and the user's vip value, and stores isVip. Tapping
 * the VIP button reports an analytics event, opens the order screen with source "video_create" and
 * closes the dialog; the close button only dismisses.
 */
package cn.galvivo.modules.album_new.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.modules.main.ui.activity.VipOrderActivity;
import cn.galvivo.net.ServerApi;

import org.json.JSONObject;

public class VideoHdTipDialog extends Dialog implements View.OnClickListener {
    private ImageView openVipView;
    private ImageView closeView;
    private boolean isVip;

    public VideoHdTipDialog(Context context) {
        this(context, 0);
    }

    /**
     * Window features must be requested before setContentView, so the no-title request is made in
     * the constructor, before onCreate runs.
     */
    public VideoHdTipDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_video_hd_tip);

        initViews();
    }

    private void initViews() {
        getWindow().setGravity(Gravity.CENTER); // 剧中

        openVipView = (ImageView) findViewById(R.id.iv_open_spvip);
        closeView = (ImageView) findViewById(R.id.iv_close);
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
        openVipView.setOnClickListener(this);
        closeView.setOnClickListener(this);

        // VIP only when logged in with a current user whose vip value is not "0"; every other case
        // gets the open image and isVip false.
        if(ServerApi.isLoggedIn()){
            if(ServerApi.getCurrentUser() != null){
                if(!ServerApi.getCurrentUser().getVip().equals("0")){
                    openVipView.setImageResource(R.drawable.up_super_vip);
                    isVip = true;
                }else {
                    openVipView.setImageResource(R.drawable.open_super_vip);
                    isVip = false;
                }
            }else {
                openVipView.setImageResource(R.drawable.open_super_vip);
                isVip = false;
            }
        }else {
            openVipView.setImageResource(R.drawable.open_super_vip);
            isVip = false;
        }
    }

    /**
     * Only the two views given this listener reach here; any other id does nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_open_spvip) {
            JSONObject json = null;
            try {
                if(isVip){
                    json.put("vip","up");
                }else {
                    json.put("vip","open");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ColorvEvent.report(103000, ColorvEvent.EVENT_SER_BUY_VIP_11.values().length,ColorvEvent.EVENT_SER_BUY_VIP_11.open_up_vip.ordinal(), null);

            VipOrderActivity.start(getContext(), "video_create", 3);
            dismiss();
        } else if (id == R.id.iv_close) {
            dismiss();

        }
    }
}
