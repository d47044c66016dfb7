/*
 * Shows one short-film template: it takes a template id from the launching intent, fetches that
 * template's details from the server and fills in a title, a description and a looping preview
 * video. The use button sends the user to login, to the edit screen or to a VIP prompt. Which one
 * depends on login state and on whether the loaded details are available. Buy-VIP and login events
 * arriving over EventBus trigger a fresh fetch, so the button acts on the new state. The embedded
 * player follows the activity lifecycle: it plays on start and resume, pauses on stop and is
 * released on destroy.
 */
package cn.galvivo.modules.short_film.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.main.ui.views.ColorvPlayView;
import cn.galvivo.modules.short_film.bean.CustomListDetailInfo;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.StatUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomDetailActivity extends BaseActivity {


    @BindView(R.id.frameLayout) FrameLayout mFrameLayout;
    @BindView(R.id.tv_title) TextView mTvTitle;
    @BindView(R.id.tv_desc) TextView mTvDesc;
    @BindView(R.id.btn_use) FrameLayout mBtnUse;
    @BindView(R.id.topBar) TopBar mTopBar;


    /**
     * Read from the "template_id" extra and used as the key for every detail request.
     */
    private String templateId;
    private ColorvPlayView playView;
    /**
     * Null until a successful response arrives; while it is null the use button does nothing for a
     * logged-in user.
     */
    private CustomListDetailInfo detailInfo;
    /**
     * Created on the first showLoading call and reused by later loads.
     */
    private LoadingDialog progressDialog;

    /**
     * Stores the id under the same "template_id" key that loadIntentExtras reads back.
     */
    public static void start(Activity activity, String templateId){
        Intent intent = new Intent(activity, CustomDetailActivity.class);
        intent.putExtra("template_id", templateId);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_list_detail);
        ButterKnife.bind(this);
        // Extras are read before loadDetail because the request needs templateId. initPlayer also
        // runs before it because fillViews writes into playView.
        loadIntentExtras();
        initPlayer();
        loadDetail();
        initListeners();
    }

    private void initPlayer() {
        playView = new ColorvPlayView(activity, null, 0, false);
        mFrameLayout.addView(playView);
        playView.setShowLandIcon(false);
        ViewGroup.LayoutParams params = playView.getLayoutParams();
        params.width=ViewGroup.LayoutParams.MATCH_PARENT;
        // Keeps a 16:9 frame across the full screen width using integer math, so a 1080-pixel-wide
        // screen gives 1080/16 = 67, times 9 = 603 pixels.
        params.height = MyApplication.getScreenRect().width()/16*9;
        playView.setLayoutParams(params);
    }

    private void initListeners() {
        mTopBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatUtils.recordEvent(21003);
               finish();
            }
        });
        mBtnUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatUtils.recordEvent(21004);
                // The checks run in order: login first, then whether details have loaded, then
                // availability.
                if(!ServerApi.isLoggedIn()){
                    RegisterAndLoginActivity.start(CustomDetailActivity.this, true, false);
                    return;
                }

                if(detailInfo == null){
                    return;
                }

                if(detailInfo.isAvailable()){
                    goToEdit();
                }else{
                    // Unavailable templates get a confirm dialog carrying the server's alert
                    // message instead of the editor.
                    showAlertDialog();
                }

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent event){
        loadDetail();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoginEvent event){
        loadDetail();
    }

    private void showAlertDialog() {
        MessageDialog.showConfirm(this, detailInfo.getAlert_msg(), new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                // When no_jump is set, confirming only records the event and stays on this screen.
                if(!detailInfo.isNo_jump()){
                    VipCenterActivity.start(CustomDetailActivity.this, "short_film");
                }
                StatUtils.recordEvent(21006);
            }

            @Override
            public void onNegative() {
                StatUtils.recordEvent(21005);
            }
        });
    }

    private void goToEdit() {
        // Hands the loaded details and the same template id to the edit screen.
        CustomDetailEditActivity.start(this, detailInfo, templateId);
    }

    private void fillViews() {
        mTvTitle.setText(detailInfo.getName());
        mTvDesc.setText(detailInfo.getDesc());
        String previewVideo = detailInfo.getPreview_video();
        // The logo is passed as the cover alongside the preview video URL.
        playView.playWithCover(detailInfo.getLogo_url(), previewVideo);
        playView.setShowLandIcon(false);
        //循环播放
        playView.videoView.mediaPlayer.setLooping(true);
    }

    private void loadIntentExtras() {
        // This registration pairs with the unregister in onDestroy; both subscriber methods depend
        // on it.
        EventBus.getDefault().register(this);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            templateId = bundle.getString("template_id");
        }
    }



    private void showLoading() {
        if (progressDialog == null) {
            progressDialog = AppUtil.getProgressDialog(this, MyApplication.getContext().getString(R.string.loading));
        }
        // A second load that starts while the dialog is still up does not show it again.
        if(!progressDialog.isShowing()){
            AppUtil.safeShow(progressDialog);
        }
    }

    private void hideLoading() {
        AppUtil.safeDismiss(progressDialog);
    }



    private void loadDetail(){
        showLoading();

        // The request runs asynchronously and the callbacks run on the main thread, so fillViews
        // can touch views directly.
        RetrofitManager.getInstance().getApi().getCustomDetail(templateId).enqueue(new Callback<BaseResponse<CustomListDetailInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<CustomListDetailInfo>> call, Response<BaseResponse<CustomListDetailInfo>> response) {
                hideLoading();
                // An empty body, a failed state or missing data leaves detailInfo and the views
                // unchanged.
                if(response.body() == null || !response.body().getSuccess() || response.body().data == null){
                    return;
                }
                detailInfo = response.body().data;
                fillViews();
            }

            @Override
            public void onFailure(Call<BaseResponse<CustomListDetailInfo>> call, Throwable t) {
                // A network failure only dismisses the loading dialog; earlier details stay in
                // place.
                hideLoading();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        playView.resumeOrPlay();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onResume both call resumeOrPlay, so the player is asked to play on both
        // steps of becoming visible.
        playView.resumeOrPlay();
    }

    @Override
    protected void onStop() {
        super.onStop();
        playView.pauseOnHidden();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released before EventBus unregistration, and no further reloads are
        // expected after destroy.
        playView.releasePlayer();
        EventBus.getDefault().unregister(this);
    }
}
