package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.model.bean.MedalDetailInfo;
import cn.galvivo.modules.main.ui.views.MedalShareView;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.NewShareActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.ToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One medal: its card (logo, tag, description, detail, info) read from the server by medal id.
 * The owner can share the card as a picture.
 */
public class MedalInfoActivity extends BaseActivity {
    private String medalId;
    private MedalShareView medalView;
    private View shareButton;

    /**
     * A medal of the current user.
     */
    public static void start(Context context, String medalId, String logoUrl, boolean newTask) {
        start(context, medalId, logoUrl, true, newTask);
    }

    public static void start(Context context, String medalId, String logoUrl, boolean isMe, boolean newTask) {
        Intent intent = new Intent(context, MedalInfoActivity.class);
        intent.putExtra("medal_id", medalId);
        intent.putExtra("logo_url", logoUrl);
        intent.putExtra("is_me", isMe);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medal_info);
        medalId = getIntent().getStringExtra("medal_id");
        medalView = (MedalShareView) findViewById(R.id.medal_share_view);
        shareButton = findViewById(R.id.btn_share);
        shareButton.setVisibility(View.GONE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMedal();
            }
        });
        loadMedal(getIntent().getBooleanExtra("is_me", false));
    }

    private void loadMedal(final boolean isMe) {
        RetrofitManager.getInstance().getApi().getMedalInfo(medalId).enqueue(new Callback<BaseResponse<MedalDetailInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<MedalDetailInfo>> call, Response<BaseResponse<MedalDetailInfo>> response) {
                if (isFinishing()) {
                    return;
                }
                if (response.body() != null && response.body().state == 200 && response.body().data != null) {
                    medalView.bind(response.body().data);
                    shareButton.setVisibility(isMe ? View.VISIBLE : View.GONE);
                } else {
                    ToastUtil.showToast(MedalInfoActivity.this, getString(R.string.load_data_fail));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<MedalDetailInfo>> call, Throwable t) {
                ToastUtil.showToast(MedalInfoActivity.this, getString(R.string.load_data_fail));
            }
        });
    }

    /**
     * The card is drawn as shown and shared as a picture of kind "medal".
     */
    private void shareMedal() {
        Bitmap bitmap = ImageUtil.INS.createBitmap(medalView, medalView.getWidth(), medalView.getHeight());
        String photoPath = "photos/" + AppConfig.userImageDir + "/" + AppUtil.getUUID() + ".jpg";
        if (bitmap != null && ImageUtil.INS.saveBitmapToFile(bitmap, AppConfig.rootDir + photoPath, 80)) {
            new NewShareActivity.ShareParams(this, medalId, "medal")
                    .setSharePicPath(photoPath)
                    .share();
        } else {
            ToastUtil.showToast(this, "生成分享图片失败");
        }
    }
}
