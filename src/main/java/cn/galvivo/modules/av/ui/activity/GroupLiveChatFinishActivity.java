/*
 * Shows the summary after a group live ends. It first fills the title from
 * GroupLiveInfo.host_name, then fetches the finish info for GroupLiveInfo.room_id and replaces the
 * icon, name and counts. The background draws GroupLiveInfo.logo_url, with a translucent black
 * padding colour, on a TextureView. All of this reads the static GroupLiveInfo, so those fields
 * must still hold the ended room's values when this screen starts. The buttons open the group card
 * or close the screen.
 */
package cn.galvivo.modules.av.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.av.model.bean.GroupLiveFinishInfo;
import cn.galvivo.modules.av.model.bean.GroupLiveInfo;
import cn.galvivo.modules.group.activity.GroupCardActivity;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.BitmapRenderer;
import cn.galvivo.ui.view.TextureView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupLiveChatFinishActivity extends BaseActivity implements View.OnClickListener {

    private TextView groupNameView;
    private ImageView groupIconView;
    private TextView watchCountView;
    private TextView cmCountView;

    public static void start(Context context) {
        start(context, false);
    }

    public static void start(Context context, boolean isNewActivity) {
        Intent intent = new Intent(context, GroupLiveChatFinishActivity.class);
        if (isNewActivity) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_live_chat_finish);

        // Paddings are fractions of the screen height so spacing scales with the device; on a
        // 1920px-tall screen they come to 215, 77, 129 and 158px.
        int height = MyApplication.getScreenRect().height();
        LinearLayout containerBox = findViewById(R.id.container_box);
        containerBox.setPadding(0, (int) (height * 0.1124), 0, 0);
        groupIconView = findViewById(R.id.group_icon);
        groupNameView = findViewById(R.id.group_name);
        // The host name is a placeholder until the fetched name replaces it.
        groupNameView.setText(GroupLiveInfo.host_name);
        LinearLayout overView = findViewById(R.id.over_view);
        overView.setPadding(0, (int) (height * 0.0405), 0, 0);
        LinearLayout countBox = findViewById(R.id.count_box);
        countBox.setPadding(0, (int) (height * 0.0674), 0, 0);
        watchCountView = findViewById(R.id.watch_count);
        cmCountView = findViewById(R.id.cm_count);
        LinearLayout bottomView = findViewById(R.id.bottom_view);
        bottomView.setPadding(0, (int) (height * 0.0824), 0, 0);

        findViewById(R.id.see_group_card).setOnClickListener(this);
        findViewById(R.id.return_home).setOnClickListener(this);

        initBackground();
        loadFinishInfo();
    }

    private void loadFinishInfo() {
        // The progress dialog is dismissed on both success and failure; on failure the placeholder
        // title and empty counts stay.
        final Dialog progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.loading));
        Call<BaseResponse<GroupLiveFinishInfo>> call = RetrofitManager.getInstance().getApi().getGroupLiveFinishInfo(GroupLiveInfo.room_id + "");
        call.enqueue(new Callback<BaseResponse<GroupLiveFinishInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<GroupLiveFinishInfo>> call, Response<BaseResponse<GroupLiveFinishInfo>> response) {
                AppUtil.safeDismiss(progressDialog);
                // Only a non-null body is shown, and its data is passed through as received.
                if (response != null && response.body() != null) {
                    BaseResponse<GroupLiveFinishInfo> baseResponse = response.body();
                    showFinishInfo(baseResponse.data);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<GroupLiveFinishInfo>> call, Throwable t) {
                AppUtil.safeDismiss(progressDialog);
            }
        });
    }

    private void showFinishInfo(GroupLiveFinishInfo data) {
        ImageLoader.loadImageCircle(this, data.icon_url, R.mipmap.mine_unlogin, groupIconView);
        groupNameView.setText(data.name);
        watchCountView.setText(data.watched_count);
        cmCountView.setText(data.room_cm);
    }

    private void initBackground() {
        final TextureView textureView = findViewById(R.id.backgroud_image);
        final BitmapRenderer renderer = new BitmapRenderer();
        // Alpha 0x4d is about 30% opacity, giving a translucent black padding colour.
        renderer.padding = Color.parseColor("#4d000000");
        renderer.fitMode = 2;
        textureView.setRenderer(renderer);
        Glide.with(this).load(GroupLiveInfo.logo_url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                // The bitmap arrives asynchronously, so the texture is asked to redraw once it is
                // set.
                renderer.setBitmap(resource);
                textureView.requestRender();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.see_group_card:
                GroupCardActivity.start(this, GroupLiveInfo.group_id, false);
                break;
            case R.id.return_home:
                // Closes the summary and returns to whatever screen is below it.
                finish();
                break;
        }
    }
}
