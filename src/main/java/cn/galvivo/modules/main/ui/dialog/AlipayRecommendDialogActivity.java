/*
 * Shows a dialog-styled activity offering an Alipay bonus. start stores the JSON params in a
 * static field and then launches the activity. onCreate fills the title, amount and optional
 * images from those params. onClick dispatches the three buttons: open Alipay (or its download
 * page when it is not installed), close, or follow the continue route taken from the same params.
 * Because params is static, whichever call to start ran last decides what a newly created instance
 * shows.
 */
package cn.galvivo.modules.main.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.DialogActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.AlipayUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ToastUtil;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;

import org.json.JSONObject;

public class AlipayRecommendDialogActivity extends DialogActivity implements View.OnClickListener {

    private RelativeLayout backgroundLayout;
    private ImageView closeButton;
    private TextView titleView;
    private TextView bonusCountView;
    private ImageView alipayButton;
    private ImageView earnMoreButton;
    /**
     * Shared by all instances. It is written only by start and read in onCreate and onClick, so
     * start must have run in this process before the activity is created.
     */
    private static JSONObject params;

    public static void start(Context context, JSONObject params) {
        Intent intent = new Intent(context, AlipayRecommendDialogActivity.class);
        // The launch goes through the application context rather than the passed context, which is
        // only used to build the intent. Starting an activity from a non-Activity context requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AlipayRecommendDialogActivity.params = params;
        MyApplication.getContext().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alipay_recommend_dialog);
        // A transparent window background lets only the layout's own shape show, so the activity
        // looks like a floating dialog.
        getWindow().setBackgroundDrawableResource(R.color.transparent);

        backgroundLayout = findViewById(R.id.rl_bg);

        closeButton = findViewById(R.id.iv_close_bonus);
        closeButton.setOnClickListener(this);
        titleView = findViewById(R.id.tv_title);
        bonusCountView = findViewById(R.id.bonus_count);
        alipayButton = findViewById(R.id.iv_show_alipay);
        alipayButton.setOnClickListener(this);
        earnMoreButton = findViewById(R.id.iv_earn_more);
        earnMoreButton.setOnClickListener(this);

        // optString returns an empty string for a missing key, so absent fields produce empty text
        // rather than null.
        String title = params.optString("title");
        String money = params.optString("money");
        String money_desc = params.optString("money_desc");
        String continue_icon_url = params.optString("continue_icon_url");
        String imageUrl = params.optString("image_url");

        // Loaded asynchronously. The background layout keeps its layout-defined background until
        // Glide delivers the drawable, and keeps it entirely when no URL is given.
        if (EmptyCheckUtil.hasText(imageUrl)) {
            Glide.with(AlipayRecommendDialogActivity.this).load(imageUrl)
                    .into(new SimpleTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                        @Override
                        public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource,
                                com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> transition) {
                            backgroundLayout.setBackground(resource);
                        }});
        }
        if (EmptyCheckUtil.hasText(continue_icon_url)) {
            // The earn-more button image is replaced only when continue_icon_url is present.
            ImageLoader.loadImage(AlipayRecommendDialogActivity.this, continue_icon_url, R.mipmap.earn_more_bonus, earnMoreButton);
        }
        titleView.setText(title);
        // Amount and description are joined with no separator; for example, money "5" and
        // money_desc "元" display as "5元".
        bonusCountView.setText(money+money_desc);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_show_alipay:
                // When Alipay is installed, it is opened through its launcher intent. Otherwise a
                // toast asks the user to install it and its download page is opened in a viewer.
                // The dialog stays open in both cases.
                if (AlipayUtil.isAlipayInstalled(this)) {
                    ToastUtils.showShort("正在打开支付宝");
                    Intent intent = this.getPackageManager().getLaunchIntentForPackage("com.eg.android.AlipayGphone");
                    startActivity(intent);
                } else {
                    ToastUtil.showToast(this, "请先安装支付宝后注册领取红包");
                    openUrl("https://ds.alipay.com/?from=pc");
                }
                break;
            case R.id.iv_close_bonus:
                finish();
                break;
            case R.id.iv_earn_more:
                // The route is null when the key is absent, and it is passed on as is. The dialog
                // is not finished after the jump.
                JSONObject continue_route = params.optJSONObject("continue_route");
                UnifyJumpHandler.INS.jump(this, continue_route, false);
                break;
        }
    }

    /**
     * Uses an implicit ACTION_VIEW intent, so the system picks whichever installed app handles the
     * URL.
     */
    private void openUrl(String url) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(url));
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }

}
