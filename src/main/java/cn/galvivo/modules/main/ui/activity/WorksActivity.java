/*
 * Builds the works hub screen: up to two draft shortcuts, counts for drafts, local works, uploads,
 * materials and favourites, and a cloud storage panel. onCreate binds every view and does a first
 * draft and count load, and onResume reloads the counts and asks the server whether the cloud
 * panel should be shown. If so, loadCloudInfo fetches the storage details and picks the open
 * panel, the manage panel or the retry panel. A DeleteDraftEvent from EventBus redraws the draft
 * shortcuts. Most taps go through the single onClick, where uploads, materials and favourites
 * first require a login.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.Works;
import cn.galvivo.bean.eventbus.DeleteDraftEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.media.DraftFactory;
import cn.galvivo.modules.cloud_storage.activity.StorageBuyActivity;
import cn.galvivo.modules.cloud_storage.activity.StorageManageActivity;
import cn.galvivo.modules.cloud_storage.activity.bean.CloudInfo;
import cn.galvivo.modules.cloud_storage.activity.bean.DisplayInfo;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.VipCloudBackInfo;
import cn.galvivo.modules.main.model.bean.WorkDraftCountInfo;
import cn.galvivo.modules.main.presenter.WorksLoader;
import cn.galvivo.modules.main.ui.views.CloudProgressBar;
import cn.galvivo.modules.short_film.activity.ShortFilmEditMainActivity;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.modules.short_film.util.OldDraftRestorer;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.dao.MaterialDao;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.ui.activity.MyFavsActivity;
import cn.galvivo.ui.activity.MyMaterialActivity;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.TextFormatUtil;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 作品页面
 */
public class WorksActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Last cloud info from a successful loadCloudInfo response, stored before showCloudInfo runs.
     * It stays null until the first success, and onClick reads it to choose between claiming VIP
     * space and opening the purchase screen.
     */
    private CloudInfo cloudInfo;
    private View draftWorkBox;
    private View draftLeft;
    private View draftRight;
    private View draftDivider;
    private ImageView draftLeftIcon;
    private TextView draftLeftName;
    private TextView draftLeftTime;
    private ImageView draftRightIcon;
    private TextView draftRightName;
    private TextView draftRightTime;
    private TextView tvDraftCount;
    private TextView tvLocalWorkCount;
    private TextView tvUploadCount;
    private TextView tvMaterialCount;
    private TextView tvCollectionCount;
    private WorksLoader presenter;
    /**
     * Set by refreshDrafts from positions 0 and 1 of the collected works list, and handed to
     * openDraft when the matching shortcut is tapped.
     */
    private Draft leftDraft;
    private Draft rightDraft;

    private RelativeLayout rlManageStorage;
    private RelativeLayout rlCloudOpen;
    private RelativeLayout rlCloudManage;
    private ImageView ivSelectStorage;
    private TextView tvUseHint;
    private CloudProgressBar storageProgressBar;
    private ImageView ivBuyStorageManage;
    private TextView tvBuyHint;
    private TextView tvStorageStatusHint;
    private RelativeLayout rlStorageLoadFailed;
    private ImageView ivStorageLoadFailed;
    private TextView tvRetryLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_works);

        // Registration lets onMessageEvent receive DeleteDraftEvent; it is paired with the
        // unregister call in onDestroy.
        EventBus.getDefault().register(this);

        findViewById(R.id.draft_box).setOnClickListener(this);
        findViewById(R.id.local_works).setOnClickListener(this);
        findViewById(R.id.upload_works).setOnClickListener(this);
        findViewById(R.id.material_box).setOnClickListener(this);
        findViewById(R.id.fav_box).setOnClickListener(this);

        //云存储相关
        rlCloudManage = findViewById(R.id.rl_cloud_manage);
        // This row is routed to onClick but matches none of its explicit cases, so it lands in the
        // default branch.
        rlCloudManage.setOnClickListener(this);
        rlCloudOpen = findViewById(R.id.rl_cloud_open);
        ivSelectStorage = findViewById(R.id.iv_select_storage);
        ivSelectStorage.setOnClickListener(this);
        rlManageStorage = findViewById(R.id.rl_manage_storage);
        // The manage-storage row has its own listener, so it never reaches the onClick switch.
        rlManageStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.startActivity(new Intent(WorksActivity.this, StorageManageActivity.class));
            }
        });

        tvUseHint = findViewById(R.id.tv_use_hint);
        storageProgressBar = findViewById(R.id.storage_progress_bar);
        ivBuyStorageManage = findViewById(R.id.iv_buy_storage_manage);
        ivBuyStorageManage.setOnClickListener(this);
        tvBuyHint = findViewById(R.id.tv_buy_hint);
        tvStorageStatusHint = findViewById(R.id.tv_storage_status_hint);
        tvStorageStatusHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityUtils.startActivity(new Intent(WorksActivity.this, StorageBuyActivity.class));
            }
        });

        rlStorageLoadFailed = findViewById(R.id.rl_storage_load_failed);
        ivStorageLoadFailed = findViewById(R.id.iv_storage_load_failed);
        tvRetryLoad = findViewById(R.id.tv_retry_load);
        // Sets the underline flag on the retry text's paint so the label reads as a link.
        tvRetryLoad.setPaintFlags( Paint.UNDERLINE_TEXT_FLAG ); //下划线
        tvRetryLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry path spins the failure icon and then calls loadCloudInfo directly,
                // skipping the display check that onResume performs first.
                ClickDebouncer.disableViewBriefly(v);
                //显示开始动画
                startRotateAnimation();
                //加载云存储信息
                loadCloudInfo();
            }
        });


        draftWorkBox = findViewById(R.id.draft_work_box);
        draftLeft = findViewById(R.id.draft_left);
        draftLeft.setOnClickListener(this);
        draftRight = findViewById(R.id.draft_right);
        draftRight.setOnClickListener(this);
        draftLeftIcon = (ImageView) findViewById(R.id.draft_left_icon);
        draftLeftName = (TextView) findViewById(R.id.draft_left_name);
        draftLeftTime = (TextView) findViewById(R.id.draft_left_time);
        draftRightIcon = (ImageView) findViewById(R.id.draft_right_icon);
        draftRightName = (TextView) findViewById(R.id.draft_right_name);
        draftRightTime = (TextView) findViewById(R.id.draft_right_time);
        tvDraftCount = (TextView) findViewById(R.id.tv_draft_count);
        tvLocalWorkCount = (TextView) findViewById(R.id.tv_local_work_count);
        tvUploadCount = (TextView) findViewById(R.id.tv_upload_count);
        tvMaterialCount = (TextView) findViewById(R.id.tv_material_count);
        tvCollectionCount = (TextView) findViewById(R.id.tv_collection_count);
        draftDivider = findViewById(R.id.draft_divider);

        // The loader must exist before refreshDrafts and loadWorkCounts run, because both of them
        // read lists from it.
        presenter = new WorksLoader();
        refreshDrafts();
        // onResume also calls loadWorkCounts, so on a fresh start the counts are requested twice:
        // once here and once when onResume follows onCreate.
        loadWorkCounts();
    }

    /**
     * 加载空间信息
     */
    private void loadCloudInfo() {
        // Any unusable reply is treated like a network failure. This covers a null response or
        // body, a state other than 200, or null data. Both storage panels are hidden and only the
        // retry panel is shown.
        Callback<BaseResponse<CloudInfo>> callback = new Callback<BaseResponse<CloudInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<CloudInfo>> call, Response<BaseResponse<CloudInfo>> response) {
                if (response == null || response.body() == null || response.body().state != 200 || response.body().data == null) {
                    rlCloudManage.setVisibility(View.GONE);
                    rlCloudOpen.setVisibility(View.GONE);
                    rlStorageLoadFailed.setVisibility(View.VISIBLE);
                    return;
                }
                CloudInfo info = response.body().data;
                cloudInfo = info;

                // The open panel wins when storage is not opened or a VIP has not yet claimed the
                // gift. For example, status 0 shows it, and so do status 2 with vip 1 and vip_used
                // 0. Status 2 with vip 0 shows the manage panel.
                if (info.status == 0 || (info.vip == 1 && info.vip_used == 0)) {
                    //未开通
                    rlCloudOpen.setVisibility(View.VISIBLE);
                    rlCloudManage.setVisibility(View.GONE);
                } else {
                    //已开通的显示
                    rlCloudOpen.setVisibility(View.GONE);
                    rlCloudManage.setVisibility(View.VISIBLE);
                }
                // A success hides the retry panel, which may still be visible from an earlier
                // failure.
                rlStorageLoadFailed.setVisibility(View.GONE);

                showCloudInfo(cloudInfo);
            }

            @Override
            public void onFailure(Call<BaseResponse<CloudInfo>> call, Throwable t) {
                rlCloudManage.setVisibility(View.GONE);
                rlCloudOpen.setVisibility(View.GONE);
                rlStorageLoadFailed.setVisibility(View.VISIBLE);
            }
        };
        RetrofitManager.getInstance().getApi().getCloudInfo().enqueue(callback);

    }

    private void hideCloudViews() {
        rlCloudManage.setVisibility(View.GONE);
        rlCloudOpen.setVisibility(View.GONE);
    }

    /**
     * One full turn about the icon's centre over 500 ms at a constant speed. fillAfter keeps the
     * final angle once the animation ends.
     */
    private void startRotateAnimation() {
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setInterpolator(new LinearInterpolator());
        ivStorageLoadFailed.startAnimation(animation);
    }

    /**
     * Gate for the cloud panel. Only a 200 reply with display true goes on to loadCloudInfo. Every
     * other outcome hides both panels but leaves the retry panel's visibility as it was.
     */
    private void checkCloudDisplay() {
        retrofit2.Callback<BaseResponse<DisplayInfo>> callback = new retrofit2.Callback<BaseResponse<DisplayInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<DisplayInfo>> call,
                                   Response<BaseResponse<DisplayInfo>> response) {
                if (response.body() == null || response.body().state != 200 || response.body().data == null) {
                    hideCloudViews();
                    return;
                }

                DisplayInfo data = response.body().data;
                if (data.display) {
                    loadCloudInfo();
                } else {
                    hideCloudViews();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<DisplayInfo>> call, Throwable t) {
                hideCloudViews();
            }
        };
        RetrofitManager.getInstance().getApi().getDisplayInfo().enqueue(callback);
    }

    @Override
    protected void onResume() {
        // On every return to the screen, the counts and the cloud panel are refreshed, because
        // they can change in the screens opened from here.
        super.onResume();
        loadWorkCounts();
        checkCloudDisplay();
    }
    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops events from reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    /**
     * Delivery on the main thread lets refreshDrafts change view visibility directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeleteDraftEvent event){
        refreshDrafts();
    }

    /**
     * Draws the draft shortcuts from the loader's collected works. Each element is cast to Draft,
     * so the list must hold Draft instances. With three items, the first two are shown. With one
     * item, the right card and the divider are hidden. An empty list hides the whole box.
     */
    private void refreshDrafts() {
        List<Works> collectedWorks = presenter.loadCollectedWorks();
        if (EmptyCheckUtil.hasCollectionItems(collectedWorks)) {
            draftWorkBox.setVisibility(View.VISIBLE);
            if (collectedWorks.size() > 1) {
                draftDivider.setVisibility(View.VISIBLE);
                draftRight.setVisibility(View.VISIBLE);
                leftDraft = (Draft) collectedWorks.get(0);
                rightDraft = (Draft) collectedWorks.get(1);
                bindDraft(leftDraft, draftLeftIcon, draftLeftName, draftLeftTime);
                bindDraft(rightDraft, draftRightIcon, draftRightName, draftRightTime);
            } else {
                draftRight.setVisibility(View.GONE);
                draftDivider.setVisibility(View.GONE);
                leftDraft = (Draft) collectedWorks.get(0);
                bindDraft(leftDraft, draftLeftIcon, draftLeftName, draftLeftTime);
            }
        } else {
            draftWorkBox.setVisibility(View.GONE);
        }
    }

    /**
     * Logged-out users and failed or empty replies all pass null to showDraftCounts. In those
     * cases only the local draft and work counts are updated.
     */
    private void loadWorkCounts() {
        if (ServerApi.isLoggedIn()) {
            RetrofitManager.getInstance().getApi().getWorkDraftCountInfo().enqueue(new retrofit2.Callback<WorkDraftCountInfo>() {
                @Override
                public void onResponse(Call<WorkDraftCountInfo> call, Response<WorkDraftCountInfo> response) {
                    WorkDraftCountInfo body = response.body();
                    if (body != null) {
                        showDraftCounts(body);
                    } else {
                        showDraftCounts((WorkDraftCountInfo) null);
                    }
                }

                @Override
                public void onFailure(Call<WorkDraftCountInfo> call, Throwable t) {
                    showDraftCounts((WorkDraftCountInfo) null);
                }
            });
        } else {
            showDraftCounts((WorkDraftCountInfo) null);
        }
    }

    /**
     * Both local lists are reloaded from the loader on every call, so the draft and local counts
     * reflect the current store, whatever the server reply was.
     */
    private void showDraftCounts(WorkDraftCountInfo info) {
        List<Works> collectedWorks = presenter.loadCollectedWorks();
        List<Works> localWorks = presenter.loadLocalWorks();
        MaterialDao.getInstance().find(7);
        int collectedWorksCount = collectedWorks == null ? 0 : collectedWorks.size();
        int localWorksCount = localWorks == null ? 0 : localWorks.size();
        //草稿记录数
        setCountText(collectedWorksCount, tvDraftCount);
        //本机作品记录数
        setCountText(localWorksCount, tvLocalWorkCount);

        // On null, the upload, material and collection labels keep whatever text they already had.
        if (info != null) {
            //云上视频数
            setCountText(info.uploadwork_count, tvUploadCount);
            //素材记录数（云上）
            setCountText(info.material_count, tvMaterialCount);
            //收藏记录数
            setCountText(info.collection_count, tvCollectionCount);
        }
    }

    /**
     * A status above 0 means storage is opened: usage text and progress are filled in, and a
     * status hint is added for statuses 2 to 5. Status 0 shows the purchase offer and the open
     * button. A VIP with an unclaimed gift gets the claim text and button instead of the current
     * ones.
     */
    private void showCloudInfo(CloudInfo info) {
        if (info.status > 0) {
            if (info.vip == 1 && info.vip_used == 0 ) {
                tvBuyHint.setText("超级会员免费拥有1GB");
                ivBuyStorageManage.setImageResource(R.drawable.cloud_word_btn_use);
            }

            //空间使用提示
            String useHint = "已使用 " + info.used + "/总容量" + info.total;
            tvUseHint.setText(useHint);
            //空间使用进度条
            storageProgressBar.setProgress((int)info.used_percent);

            // Status 1 hides the hint. For example, status 3 shows the expired text from
            // getStatusHint.
            if (info.status > 1) {
                tvStorageStatusHint.setText(getStatusHint(info.status));
                tvStorageStatusHint.setVisibility(View.VISIBLE);
            } else {
                tvStorageStatusHint.setVisibility(View.GONE);
            }
        } else {
            tvBuyHint.setText("20GB超大储存 28元/年");
            ivBuyStorageManage.setImageResource(R.drawable.cloud_word_btn_open);
        }
    }

    /**
     * Zero or negative counts show as blank rather than "0". A count of 5 shows "5".
     */
    private void setCountText(int counts, TextView textView) {
        if (counts <= 0) {
            textView.setText("");
        } else {
            textView.setText(counts + "");
        }
    }

    public void bindDraft(Draft draft, ImageView ivIcon, TextView tvName, TextView tvTime) {
        if (draft.getLogoPath().startsWith("http://")) {
            Glide.with(this)
                    .load(draft.getLogoPath())
                    .placeholder(R.drawable.placeholder_100_100)
                    .into(ivIcon);
        } else {
            String rootDir = AppConfig.rootDir;
            String loc = draft.getLogoPath();
            ImageLoader.loadImageWithPrefix(this, rootDir, loc, R.drawable.placeholder_100_100, ivIcon);
        }

        // An empty name falls back to the "no description" string resource.
        String name = EmptyCheckUtil.hasText(draft.getName()) ?
                draft.getName() : MyApplication.getResString(R.string.no_description);
        tvName.setText(name);
        // A null or zero duration hides the time label. Otherwise the label text is the
        // time-length resource, two spaces, and the formatted duration.
        if (draft.duration == null || draft.duration == 0){
            tvTime.setVisibility(View.GONE);
        }else{
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText(MyApplication.getResString(R.string.time_length)+"  "+ TextFormatUtil.formatDuration(draft.duration));
        }
    }

    /**
     * Convenience launcher; the caller supplies any Context able to start an activity.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, WorksActivity.class);
        context.startActivity(intent);
    }

    /**
     * 打开草稿箱中的草稿
     *
     * @param draft 草稿文件
     */
    private void openDraft(final Draft draft) {
        // Dispatches on slide type. Null drafts and unmatched types do nothing. Type 5 restores an
        // old draft only when its ser path ends in ".ser" and the network is up. Otherwise it
        // shows a toast when offline, or does nothing when the path does not qualify.
        if (draft != null) {
            if (draft.getSlideType() == 5) {
                String serPath = draft.getSerPath();
                if (EmptyCheckUtil.hasText(serPath) && serPath.endsWith(".ser")) {
                    if (!NetworkUtils.isNetworkAvailable()) {
                        ToastUtils.showShort("请联网后重试~");
                    } else {
                        OldDraftRestorer oldDraftRestorer = new OldDraftRestorer();
                        oldDraftRestorer.restoreOldDraft(this, draft);
                        StatUtils.recordEvent(20003);
                    }
                }
            } else if (draft.getSlideType() == DraftFactory.SLIDE_TYPE) {
                // Drafts matching DraftFactory.SLIDE_TYPE are opened through DraftFactory itself.
                DraftFactory.open(this, draft);
            } else if (draft.getSlideType() == 4396) {
                // The short-film editor is opened only from the ready callback. The default data
                // must exist first, and the draft's type and slide code are passed as the "type"
                // and "id" extras.
                ShortFilmJSONManager.INS.ensureDefaultExist(this, new ShortFilmJSONManager.ReadyCallback() {
                    @Override
                    public void onReady() {
                        StatUtils.recordEvent(20003);
                        Intent intent  = new Intent(WorksActivity.this, ShortFilmEditMainActivity.class);
                        intent.putExtra("type", draft.getSlideType());
                        intent.putExtra("id",draft.getSlideCode());
                        startActivity(intent);
                    }
                });

            }
        }
    }

    @Override
    public void onClick(View v) {
        // The explicit cases need no login. The default branch sends logged-out users to the login
        // screen. For logged-in users it handles only uploads, materials and favourites, so other
        // ids, such as the cloud manage row, do nothing.
        switch (v.getId()) {
            case R.id.draft_box: {
                LocalAndDraftActivity.start(this, true);
                break;
            }
            case R.id.draft_left: {
                openDraft(leftDraft);
                break;
            }
            case R.id.draft_right: {
                openDraft(rightDraft);
                break;
            }
            case R.id.local_works: {
                LocalAndDraftActivity.start(this, false);
                break;
            }
            case R.id.iv_select_storage:{
                //开通空间
                Intent intent = new Intent(WorksActivity.this, StorageBuyActivity.class);
                ActivityUtils.startActivity(intent);
                break;
            }
            case R.id.iv_buy_storage_manage:{
                // A VIP with an unclaimed gift asks the server to grant the space. A 200 reply
                // re-runs checkCloudDisplay so the panel switches to the manage view. A non-200
                // reply shows a toast, and a network failure is ignored.
                if (cloudInfo != null && cloudInfo.vip == 1 && cloudInfo.vip_used == 0) {
                    //开通VIP会员赠送的空间
                    Callback<BaseResponse<VipCloudBackInfo>> callback = new Callback<BaseResponse<VipCloudBackInfo>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<VipCloudBackInfo>> call,
                                               Response<BaseResponse<VipCloudBackInfo>> response) {
                            BaseResponse<VipCloudBackInfo> body = response.body();
                            if (body == null || body.state != 200) {
                                ToastUtils.showShort("服务端故障！");
                                return;
                            }
                            checkCloudDisplay();
                        }

                        @Override
                        public void onFailure(Call<BaseResponse<VipCloudBackInfo>> call, Throwable t) {
                        }
                    };
                    RetrofitManager.getInstance().getApi().getVipCloudBackInfo().enqueue(callback);
                } else {
                    // Everyone else, including the case where cloud info has not loaded yet, goes
                    // to the purchase screen.
                    Intent intent = new Intent(WorksActivity.this, StorageBuyActivity.class);
                    ActivityUtils.startActivity(intent);
                }
                break;
            }

            default: {
                // Passes the two boolean flags to the login screen as true and false.
                if (!ServerApi.isLoggedIn()) {
                    RegisterAndLoginActivity.start(this, true,
                            false);
                } else {
                    switch (v.getId()) {
                        case R.id.upload_works:
                            MyUploadActivity.start(this, false);
                            break;
                        case R.id.material_box:
                            MyMaterialActivity.launch(this, false);
                            break;
                        case R.id.fav_box:
                            MyFavsActivity.launch(this);
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Maps statuses 2 to 5 to the tap-to-upgrade or tap-to-renew hints. Any other value returns an
     * empty string. showCloudInfo calls this only for statuses above 1.
     */
    private String getStatusHint(int status) {
        String statusHint = "";
        if (status == 2) {
            statusHint = "容量将用尽，点击升级";
        } else if (status == 3) {
            statusHint = "已过期，点击续费";
        } else if (status == 4) {
            statusHint = "即将过期，点击续费";
        } else if (status == 5) {
            statusHint = "容量已满，点击升级";
        }

        return statusHint;
    }

}
