/*
 * Screen for choosing a photo-film template, previewing it with sample photos, and collecting
 * groups of user photos before returning to the studio screen. onCreate builds the template grid
 * and requests the template list from the server, falling back to a copy cached in
 * SharedPreferences. It also sets up the downloader, whose progress messages come back through
 * downloadHandler, and adds a preview scenario to the shared ShortFilmJSONManager, keeping its
 * position in scenarioIndex. Tapping a grid cell moves its status from not downloaded to
 * downloading, downloaded and selected; selecting a template rebuilds the preview configuration.
 * Photos picked in PhotoSelectorActivity arrive as a PhotoChooserEvent and become a group in the
 * horizontal strip. When the strip finishes, every group's scenarios are appended to the manager
 * and the screen closes, and finish() always removes the preview scenario.
 */
package cn.galvivo.modules.short_film.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.download.TemplateDownloader;
import cn.galvivo.modules.album_new.model.bean.DownLoadBean;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.short_film.bean.AudioJSONBean;
import cn.galvivo.modules.short_film.bean.ConfigJSONBean;
import cn.galvivo.modules.short_film.bean.PhotoJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.ShortFilmJSONBean;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.ConfInfo;
import cn.galvivo.modules.short_film.event.PhotoChooserEvent;
import cn.galvivo.modules.short_film.manager.FilmRenderManager;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.manager.ShortFilmJsonCache;
import cn.galvivo.modules.short_film.manager.ShortFilmTemplateManager;
import cn.galvivo.modules.short_film.util.CloudLogUtil;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.modules.short_film.util.DraftPathUtil;
import cn.galvivo.modules.short_film.util.FilmPreviewScreen;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.modules.short_film.view.BaseFilmPreviewBox;
import cn.galvivo.modules.short_film.view.DownloadProgressCircleView;
import cn.galvivo.modules.short_film.view.HorizontalPreviewWindow;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.renderer.renderer.film.FilmRenderContext;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.StatUtils;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements SurfaceListener so the preview box can ask, through isSurfaceHandled, whether the
 * preview dialog currently owns playback.
 */
public class PhotoChooserMainActivity extends BaseActivity implements BaseFilmPreviewBox.SurfaceListener {

    /**
     * 当前选中的模板
     */
    private ShortFilmTemplateListBean.ShortFilmTemplateItemBean selectedTemplate = null;

    /**
     * Default name colour for grid cells; each bind resets to it, and only the selected (status 3)
     * cell switches to white.
     */
    public static final int textColorGray = Color.parseColor("#666666");
    @BindView(R.id.iv_navigaiton_back)
    ImageView ivNavigaitonBack;
    @BindView(R.id.tv_hint)
    TextView tvHint;
    @BindView(R.id.rl_top_bar)
    RelativeLayout rlTopBar;
    @BindView(R.id.preview)
    BaseFilmPreviewBox previewPlayerView;
    @BindView(R.id.iv_open_photo_selector)
    ImageView ivOpenPhotoSelector;
    @BindView(R.id.rl_add_photo_bar)
    RelativeLayout rlAddPhotoBar;
    @BindView(R.id.rlv_module_list)
    RecyclerView rlvModuleList;
    @BindView(R.id.fl_main)
    FrameLayout flMain;
    @BindView(R.id.hrw_window)
    HorizontalPreviewWindow hrwWindow;

    /**
     * 默认预览用的图片列表
     */
    private List<PhotoJSONBean.Photo> photoList;

    /**
     * 当前场景数据在ShortFilmJSONManager中的下标
     */
    private int scenarioIndex;
    /**
     * 当前选择的特效在已有特效中的下标
     */
    private int effectIndex;
    private List<ShortFilmTemplateListBean.ShortFilmTemplateItemBean> templateItems;
    /**
     * Pixel width of one grid cell, also used as the square size Glide loads logos at.
     */
    private int itemWidth;
    private GridLayoutManager layoutManager;
    /**
     * 加载进度框
     */
    private LoadingDialog progressDialog;
    /**
     * Created in onCreate on the main thread, so runnables posted from the finishing worker thread
     * run on the UI thread.
     */
    private Handler mainHandler;
    private TemplateAdapter adapter;
    private TemplateDownloader downloader;
    /**
     * Set by the preview box's full-screen callbacks and read by onBackPressed to decide whether
     * Back leaves full screen or closes the screen.
     */
    private boolean isFullScreen;
    /**
     * The dialog, its root view and its preview box are created together once by
     * createPreviewDialog and reused for every later preview.
     */
    private BaseFilmPreviewBox previewDialogBox;
    private Dialog previewDialog;
    private View previewDialogView;
    /**
     * Set to null after each dismiss, so the next showLoadingDialog creates a new dialog.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainHandler = new Handler();
        // The default template must exist before initPreview runs, because buildProject reads
        // selectedTemplate.config_path.
        selectedTemplate = createDefaultTemplate();
        effectIndex = 0;

        // Full screen and keep-screen-on flags are set before the content view is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_photo_chooser_main);

        CloudLogUtil.INSTANCE.writeLine(getActivityName()+":onCreate");

        // Binding must happen before any of the calls below touch the @BindView fields.
        ButterKnife.bind(this);
        previewPlayerView.setOnSurfaceTextureListener(this);

        // Registered here and unregistered in onDestroy; the three onMessageEvent handlers depend
        // on it.
        EventBus.getDefault().register(this);
        // The adapter has to exist before fetchTemplates, because the network callbacks call
        // adapter.setNewData.
        initTemplateList();
        fetchTemplates();
        initDownloader();
        initPreview();
        initHorizontalWindow();
        initPreviewCallbacks();
    }

    /**
     * 初始化全屏切换回调
     */
    private void initPreviewCallbacks() {
        // Both callbacks keep isFullScreen in step with the preview box, hide or show the
        // surrounding bars, and let FilmPreviewScreen resize the player.
        previewPlayerView.setOnFullScreenClickCallback(new BaseFilmPreviewBox.FullScreenListener() {
            @Override
            public void onFullScreenEnter() {
                isFullScreen = true;
                enterFullScreen();
                FilmPreviewScreen.INSTANCE.enterFullscreen(PhotoChooserMainActivity.this, previewPlayerView);
            }

            @Override
            public void onFullScreenExit() {
                isFullScreen = false;
                exitFullScreen();
                FilmPreviewScreen.INSTANCE.exitFullscreen(PhotoChooserMainActivity.this, previewPlayerView);
            }
        });
    }

    private void enterFullScreen() {
        rlTopBar.setVisibility(View.GONE);
        rlAddPhotoBar.setVisibility(View.GONE);
        rlvModuleList.setVisibility(View.GONE);
        hrwWindow.setVisibility(View.GONE);

        // Reapplies the full-screen flag so the status bar stays hidden after the layout changes.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void exitFullScreen() {
        rlTopBar.setVisibility(View.VISIBLE);
        rlAddPhotoBar.setVisibility(View.VISIBLE);
        rlvModuleList.setVisibility(View.VISIBLE);
        // The strip is shown again only when it holds at least one group, so an empty strip stays
        // hidden after leaving full screen.
        if (CollectionUtil.isNotEmpty(hrwWindow.getData())) {
            hrwWindow.setVisibility(View.VISIBLE);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onBackPressed() {
        // In full screen, Back asks the preview box to leave full screen instead of closing the
        // activity.
        if (isFullScreen) {
            previewPlayerView.exitFullScreen();
        } else {
            super.onBackPressed();
        }
    }

    private void initHorizontalWindow() {
        // Tapping a group in the strip records an event and opens it in the preview dialog.
        hrwWindow.setVideoSelectListener(new HorizontalPreviewWindow.OnVideoSelectListener() {
            @Override
            public void onVideoSelected(ShortFilmJSONBean file) {
                StatUtils.recordEvent(20403);
                showPreviewDialog(file);
            }
        });
        hrwWindow.setVideoSizeChangeListener(new HorizontalPreviewWindow.OnSizeChangeListener() {
            @Override
            public void onSizeChanged(int size) {
                if (size > 0) {
                    ivOpenPhotoSelector.setImageResource(R.mipmap.short_film_stencil_add);
                } else {
                    ivOpenPhotoSelector.setImageResource(R.mipmap.short_film_stencil_add);
                }
            }
        });
        hrwWindow.setOnFinishListener(new HorizontalPreviewWindow.OnFinishListener() {
            @Override
            public void onFinish() {
                // Confirming requires at least one photo group; with none, a toast is shown and
                // nothing is saved.
                final List<ShortFilmJSONBean> items = hrwWindow.getData();
                if (items.size() == 0) {
                    ToastUtils.showShort("至少选择一组照片");
                    return;
                }

                // The progress dialog is shown on the main thread before the scenarios are
                // processed on a worker thread.
                showProgressDialog();
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // For each group, the first scenario gets a new empty text object and
                        // takes its first photo's path as vista_path. Then all of that group's
                        // scenarios are appended to the shared manager.
                        for (ShortFilmJSONBean item : items) {
                            if (item.scenarios != null && item.scenarios.size() > 0) {
                                //取第一个
                                ScenariosJSONBean scenariosJSONBean = item.scenarios.get(0);
                                PhotoJSONBean photoJSONBean = (PhotoJSONBean) scenariosJSONBean.data;
                                PhotoJSONBean.Photo photo = photoJSONBean.photos.get(0);
                                photoJSONBean.text = new PhotoJSONBean.Text();
                                scenariosJSONBean.vista_path = photo.path;
                            }
                            if (item.scenarios != null) {
                                ShortFilmJSONManager.INS.addScenarioList(item.scenarios);
                            }
                        }
                        // setResult and finish are posted back to the main thread through
                        // mainHandler, because this runnable runs on the worker thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_OK);
                                CloudLogUtil.INSTANCE.writeLine("照片集选完照片了，返回工作室界面");
                                finish();
                            }
                        });
                    }
                }).start();
                // Recorded as soon as the worker thread starts, without waiting for the scenarios
                // to be added.
                StatUtils.recordEvent(20405);
            }
        });
    }

    @Override
    public void finish() {
        // Removes the preview scenario that initPreview added to the shared manager. This runs on
        // every close path: the back arrow, Back (Activity.onBackPressed calls finish) and the
        // strip's finish.
        ShortFilmJSONManager.INS.removeScenario(scenarioIndex);
        super.finish();
    }

    private void createPreviewDialog() {
        // Full-screen-themed dialog inflated against the activity's content view for layout
        // parameters, but not attached to it.
        previewDialog = new Dialog(this, R.style.Theme_FullScreenDialog);
        ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
        previewDialogView
                = LayoutInflater.from(this).inflate(R.layout.activty_simple_preview_video, viewGroup, false);
        previewDialog.setContentView(previewDialogView);
        previewDialogBox = (BaseFilmPreviewBox) previewDialogView.findViewById(R.id.preview_box);
        // The dialog preview offers no full-screen toggle; only the main preview box switches to
        // full screen.
        previewDialogBox.hideFullScreenButton();
    }

    private void showPreviewDialog(final ShortFilmJSONBean bean) {
        if (previewPlayerView != null) {
            // The main player is released so the dialog player can take over. The dismiss listener
            // below reloads the main player from scenarioIndex.
            previewPlayerView.releasePlayer();
        }
        if (previewDialog == null) {
            createPreviewDialog();
        }
        previewDialog.show();

        //修改弹出预览对话框左右两侧边距为0
        WindowManager.LayoutParams p = previewDialog.getWindow().getAttributes();
        p.width = ScreenUtils.getScreenWidth();
        previewDialog.getWindow().setAttributes(p);

        // Only the group's first scenario is previewed. It is added to the manager temporarily,
        // and its index is passed to loadVideo as both start and end so a single scenario plays.
        final ScenariosJSONBean scenario = bean.scenarios.get(0);
        ShortFilmJSONManager.INS.addScenario(scenario);
        final int index = ShortFilmJSONManager.INS.getScenarioIndex(scenario);
        previewDialogBox.loadVideo(null, index, index);
        // The listener is replaced on every show and captures this call's index. Dismissing
        // releases the dialog player, removes the temporary scenario and reloads the main preview.
        previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                previewDialogBox.releasePlayer();
                ShortFilmJSONManager.INS.removeScenario(index);
                previewPlayerView.loadVideo(null, scenarioIndex, scenarioIndex);
            }
        });
        previewDialogBox.setOnPrepareCallback(new BaseFilmPreviewBox.PrepareListener() {
            @Override
            public void onPreparing() {
            }

            @Override
            public void onPrepared() {
                // Stores the prepared duration on the scenario object, so the group that holds it
                // keeps the measured length.
                String totalDuration = previewDialogBox.getTotalDuration();
                scenario.duration = totalDuration;
                // Posted to the main thread because the prepare callback is not assumed to arrive
                // on the UI thread.
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                    }
                });
            }
        });
        LinearLayout llContainer = (LinearLayout) previewDialogView.findViewById(R.id.ll_container);
        // Tapping anywhere on the dialog's container closes it, which triggers the dismiss
        // listener above.
        llContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (previewDialog != null && previewDialog.isShowing()) {
                    previewDialog.dismiss();
                }
            }
        });
    }

    private void initPreview() {
        // The loading dialog stays up until the prepare callback below dismisses it.
        showLoadingDialog();
        previewPlayerView.releasePlayer();

        // Hint text for the default template's limits of 1 and 200 photos; buildTemplateHint
        // overwrites it when a template cell is bound as selected.
        tvHint.setText("默认： 可选1-200张");
        // 异步准备视频
        previewPlayerView.setOnPrepareCallback(new BaseFilmPreviewBox.PrepareListener() {
            @Override
            public void onPreparing() {
            }

            @Override
            public void onPrepared() {
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                    }
                });
            }
        });
        // The preview uses the bundled sample photos, not the user's photos.
        List<PhotoJSONBean.Photo> photos = loadPhotoList();
        ShortFilmJSONBean bean = buildProject(photos);

        ScenariosJSONBean scenario = bean.scenarios.get(0);
        ShortFilmJSONManager.INS.addScenario(scenario);
        // scenarioIndex is the one handle to this preview scenario. It is used to reload the
        // player, to update its config when a template is selected, and to remove it in finish().
        scenarioIndex = ShortFilmJSONManager.INS.getScenarioIndex(scenario);
        previewPlayerView.loadVideo(null, scenarioIndex, scenarioIndex);
    }

    /**
     * Wraps the photos into a project with one "photo" scenario configured from selectedTemplate
     * and one default audio track. json_conf is read from ShortFilmJsonCache at the absolute
     * config path with ".gz" removed; for example "tpl/a.json.gz" is looked up as the absolute
     * form of "tpl/a.json".
     */
    private ShortFilmJSONBean buildProject(List<PhotoJSONBean.Photo> photos) {
        PhotoJSONBean photoJSONBean = new PhotoJSONBean();
        photoJSONBean.filter = "";
        photoJSONBean.photos = photos;

        ScenariosJSONBean<PhotoJSONBean> scenario = new ScenariosJSONBean<>();
        scenario.type = "photo";
        scenario.data = photoJSONBean;
        scenario.json_conf = ShortFilmJsonCache.getInstance().getJsonValue(DraftPathUtil.toAbsolutePath(selectedTemplate.config_path.replace(".gz", "")));
        scenario.templateConf = new ConfInfo();
        scenario.templateConf.path = selectedTemplate.config_path;
        scenario.templateConf.etag = selectedTemplate.config_etag;
        scenario.templateConf.cloud_code = selectedTemplate.cloud_code;
        // effectIndex is the grid position of the selected template; 0 means the default entry.
        scenario.special_effect_index = effectIndex;

        ShortFilmJSONBean bean = new ShortFilmJSONBean();
        bean.scenarios = new ArrayList<>();
        bean.scenarios.add(scenario);
        bean.audios = new ArrayList<>();
        AudioJSONBean audio = createDefaultAudio();
        bean.audios.add(audio);

        return bean;
    }

    /**
     * Builds the sample list once and caches it in photoList. Files come from rootDir + "photos"
     * and are kept only if the name ends in jpg or png and contains "test_". The first call
     * returns null when the directory is absent; because photoList was already assigned, later
     * calls then return the empty list.
     */
    private List<PhotoJSONBean.Photo> loadPhotoList() {
        if (photoList == null) {
            photoList = new ArrayList<>();
            File photoDir = new File(AppConfig.rootDir + "photos");
            if (!photoDir.exists()) {
                return null;
            }

            File[] files = photoDir.listFiles();
            for (File file : files) {
                if (file.getName().endsWith("jpg") || file.getName().endsWith("png")) {
                    if (file.getName().contains("test_")) {
                        // Sample photos have no rotation (0).
                        PhotoJSONBean.Photo photo = new PhotoJSONBean.Photo(file.getPath(), 0, "");
                        photoList.add(photo);
                    }
                }
            }
        }
        return photoList;
    }

    /**
     * Created during field initialisation on the main thread, so the Handler(Callback) constructor
     * binds it to the main looper and the downloader's messages update the adapter on the UI
     * thread.
     */
    private Handler downloadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Progress message: DownLoadBean.position is the adapter position given to
                // downloadTemplate, so the matching cell's progress is updated and only that cell
                // is redrawn.
                case 122: {
                    // 下载进度
                    DownLoadBean progress = (DownLoadBean) msg.obj;
                    int pos = progress.position;
                    ShortFilmTemplateListBean.ShortFilmTemplateItemBean item
                            = (ShortFilmTemplateListBean.ShortFilmTemplateItemBean) adapter.getItem(pos);
                    item.progress = progress.downLoadProgress;
                    adapter.notifyItemChanged(pos);
                    break;
                }
                // Completion message: status 2 means downloaded, 0 means not downloaded.
                case 126: {
                    // 下载完成
                    DownLoadBean complete = (DownLoadBean) msg.obj;
                    // A failed download resets the item's status to not downloaded, so the cell
                    // can be tapped again.
                    ShortFilmTemplateListBean.ShortFilmTemplateItemBean item
                            = (ShortFilmTemplateListBean.ShortFilmTemplateItemBean) adapter.getItem(complete.position);
                    if (complete.downLoadSuccess) {
                        ToastUtils.showShort(item.name + " 下载完成");
                        item.status = 2;
                    } else {
                        item.status = 0;
                    }
                    adapter.notifyItemChanged(complete.position);
                    break;
                }
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    private void initDownloader() {
        downloader = new TemplateDownloader();
        // The downloader reports progress and completion by posting messages to downloadHandler.
        downloader.handler = downloadHandler;
    }

    private void downloadTemplate(ShortFilmTemplateListBean.ShortFilmTemplateItemBean item, int position) {
        // The caller has already checked the network. This second check resets the item to 0 if
        // the network drops in between, though without refreshing the cell.
        if (NetworkUtils.isNetworkAvailable()) {
            downloader.downloadShortFilmTemplate(item, position);
        } else {
            ToastUtils.showShort("当前无可用网络");
            item.status = 0;
        }
    }

    /**
     * Starts with an empty list; the real data always arrives later through adapter.setNewData
     * from fetchTemplates.
     */
    private void initTemplateList() {
        templateItems = new ArrayList<>();

        // Four columns share the screen width minus 56dp. For example, on a 1080px screen at
        // density 3, 56dp is 168px, so each cell is (1080 - 168) / 4 = 228px.
        itemWidth = (ScreenUtils.getScreenWidth() - AppUtil.dp2px(56.0F)) / 4;
        layoutManager = new GridLayoutManager(this, 4);// 一行4个条目
        adapter = new TemplateAdapter(R.layout.activity_photo_chooser_main_item, templateItems);
        rlvModuleList.setLayoutManager(layoutManager);
        adapter.bindToRecyclerView(rlvModuleList);
        rlvModuleList.setAdapter(adapter);
        ((SimpleItemAnimator) rlvModuleList.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final BaseQuickAdapter adapter, View view, final int position) {
                // The debouncer key is shared by every cell, so a tap is ignored while any
                // previous tap still holds the key.
                if (!ClickDebouncer.isKeyAvailable("photo_chooser_main_activity")) {
                    return;
                }
                ClickDebouncer.markKeyBusy("photo_chooser_main_activity");
                ShortFilmTemplateListBean.ShortFilmTemplateItemBean item = (ShortFilmTemplateListBean.ShortFilmTemplateItemBean) adapter.getItem(position);
                // status：0 未下载，1 下载中，2 已下载，3 已选中
                switch (item.status) {
                    case 0:
                        //下载
                        if (NetworkUtils.isNetworkAvailable()) {
                            // Marked as downloading before the download starts, so further taps
                            // only show the "downloading" toast.
                            item.status = 1;
                            downloadTemplate(item, position);
                            adapter.notifyItemChanged(position);
                        } else {
                            ToastUtils.showShort("当前无可用网络");
                        }
                        break;
                    case 1:
                        //点击时提示“模板下载中”
                        ToastUtils.showShort("模板下载中");
                        break;
                    case 2:
                        // Shows an explanatory dialog first when the template needs a special
                        // photo type.
                        showPhotoTypeAlert(item);
                        List<ShortFilmTemplateListBean.ShortFilmTemplateItemBean> infos = adapter.getData();
                        // Only one template can be selected: any previous status 3 cell is set
                        // back to downloaded before this one becomes 3.
                        for (ShortFilmTemplateListBean.ShortFilmTemplateItemBean info : infos) {
                            if (info.status == 3) {
                                info.status = 2;
                            }
                        }
                        //切换选中
                        item.status = 3;
                        StatUtils.recordEvent(20401);
                        selectedTemplate = item;
                        effectIndex = position;
                        adapter.notifyDataSetChanged();

                        // The loading dialog is shown on the main thread, then the project is
                        // rebuilt in the background with the newly selected template. Its
                        // json_conf replaces the config of the existing preview scenario at
                        // scenarioIndex before the player reloads. The dialog is dismissed by the
                        // prepare callback set in initPreview.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                showLoadingDialog();
                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                ShortFilmTemplateListBean.ShortFilmTemplateItemBean item
                                        = (ShortFilmTemplateListBean.ShortFilmTemplateItemBean) adapter.getItem(position);
                                // The rebuilt project is not added to the manager; only its
                                // json_conf is used, through updateConf.
                                ShortFilmJSONBean bean = buildProject(loadPhotoList());
                                ScenariosJSONBean scenario = bean.scenarios.get(0);
                                scenario.templateConf = new ConfInfo();
                                scenario.templateConf.path = DraftPathUtil.appendGzSuffix(item.config_path);
                                scenario.templateConf.etag = item.config_etag;
                                scenario.templateConf.cloud_code = item.cloud_code;
                                scenario.special_effect_index = effectIndex;
                                FilmRenderManager.getInstance().updateConf(scenario.json_conf, scenarioIndex);
                                previewPlayerView.loadVideo(null, scenarioIndex, scenarioIndex);

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void showPhotoTypeAlert(ShortFilmTemplateListBean.ShortFilmTemplateItemBean item) {
        // The alert appears only for photo_type "1" or "2" and shows the template's alert logo and
        // description; the close icon dismisses it.
        if ("1".equals(item.photo_type) || "2".equals(item.photo_type)) {
            final Dialog dialog = new Dialog(this, R.style.CustomProgressDialog);
            View customView = View.inflate(this, R.layout.dialog_photo_type_alert, null);
            ImageView imageView = (ImageView) customView.findViewById(R.id.iv_image);
            TextView tvTest = (TextView) customView.findViewById(R.id.tv_test);
            View ivClose = customView.findViewById(R.id.iv_close);
            ImageLoader.loadImageMultiTransform(this, item.photo_type_alert.logo_url, 0, 8, imageView);
            tvTest.setText(item.photo_type_alert.desc);
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(customView);
            dialog.show();
        }
    }

    private class TemplateAdapter extends BaseQuickAdapter<ShortFilmTemplateListBean.ShortFilmTemplateItemBean,
            BaseViewHolder> {

        private List<ShortFilmTemplateListBean.ShortFilmTemplateItemBean> templates;

        TemplateAdapter(int layoutResId,
                        List<ShortFilmTemplateListBean.ShortFilmTemplateItemBean> data) {
            // Only the layout is passed to the base adapter; the displayed list comes from
            // setNewData calls.
            super(layoutResId);
            this.templates = data;
        }

        @Override
        protected void convert(BaseViewHolder helper,
                ShortFilmTemplateListBean.ShortFilmTemplateItemBean item) {
            bindItem(helper, item);
        }

        /**
         * Cells are recycled, so every bind resets the name colour and card background first, and
         * each status case sets the visibility of both the status icon and the progress circle.
         */
        protected void bindItem(BaseViewHolder holder,
                                ShortFilmTemplateListBean.ShortFilmTemplateItemBean item) {
            TextView templateNameView = holder.getView(R.id.tv_module_name);
            templateNameView.setText(item.name);
            templateNameView.setTextColor(textColorGray);

            final ImageView logoImage = holder.getView(R.id.iv_module);

            final DownloadProgressCircleView circleProgressIv
                    = holder.getView(R.id.circle_progress_iv);

            final ImageView statusIv = holder.getView(R.id.iv_status);

            // Logos load as itemWidth squares with centre crop and no fade, with a placeholder
            // until they arrive.
            Glide.with(PhotoChooserMainActivity.this)
                    .load(item.logo_url)
                    .override(itemWidth, itemWidth)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .placeholder(R.drawable.placeholder_100_100)
                    .transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(mContext)})
                    .dontAnimate()
                    .into(logoImage);

            ImageView ivRightTop = holder.getView(R.id.iv_right_top);
            // The corner tag image appears only when a URL is present; INVISIBLE keeps its space
            // in the layout.
            if (CollectionUtil.isNotEmpty(item.right_tag_url)) {
                Glide.with(mContext)
                        .load(item.right_tag_url)
                        .into(ivRightTop);
                ivRightTop.setVisibility(View.VISIBLE);
            } else {
                ivRightTop.setVisibility(View.INVISIBLE);
            }

            final CardView cardView = holder.getView(R.id.cardview_container);
            cardView.setCardBackgroundColor(Color.parseColor("#262626"));

            switch (item.status) {
                case 0:
                    statusIv.setImageResource(R.drawable.short_film_stencil_download);
                    statusIv.setVisibility(View.VISIBLE);
                    circleProgressIv.setVisibility(View.INVISIBLE);
                    break;


                case 1:
                    circleProgressIv.setVisibility(View.VISIBLE);
                    // Draws the current download progress; the status icon is hidden once the
                    // circle has finished drawing.
                    circleProgressIv.setProgress(item.progress, new DownloadProgressCircleView.ProgressCallback() {
                        @Override
                        public void onDrawStart() {

                        }

                        @Override
                        public void onDrawEnd() {
                            statusIv.setVisibility(View.INVISIBLE);
                        }
                    });
                    break;


                case 2:
                    statusIv.setVisibility(View.INVISIBLE);
                    circleProgressIv.setVisibility(View.INVISIBLE);
                    break;

                case 3:
                    // The selected cell gets a highlighted card, white name, done icon and an
                    // updated hint above the grid.
                    cardView.setCardBackgroundColor(Color.parseColor("#f55a45"));
                    templateNameView.setTextColor(Color.WHITE);
                    statusIv.setImageResource(R.drawable.short_film_stencil_done);

                    // 选中模板时更新提示文字
                    if (selectedTemplate != null) {
                        tvHint.setText(buildTemplateHint(item));
                    }

                    statusIv.setVisibility(View.VISIBLE);
                    circleProgressIv.setVisibility(View.INVISIBLE);
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Returns a new built-in entry on every call. It is always available, already downloaded and
     * selected (status 3), allows 1–200 photos, and takes its config path, etag and cloud code
     * from ShortFilmTemplateManager's photo config.
     */
    private ShortFilmTemplateListBean.ShortFilmTemplateItemBean createDefaultTemplate() {
        ShortFilmTemplateListBean.ShortFilmTemplateItemBean item
                = new ShortFilmTemplateListBean.ShortFilmTemplateItemBean();
        item.name = "默认";
        item.available = true;
        item.setDownloaded(true);
        item.photo_min_count = "1";
        item.photo_max_count = "200";
        item.status = 3;
        ConfInfo photoConf = ShortFilmTemplateManager.create().getPhotoConf();
        item.config_path = photoConf.path;
        item.config_etag = photoConf.etag;
        item.cloud_code = photoConf.cloud_code;
        item.logo_url = AppConfig.rootDir + "resources/express_logo/jingdian_logo.jpg";
        return item;
    }

    /**
     * Asks the server for "photo" templates that match the renderer version. It runs at start-up
     * and again after a VIP purchase or login, and every branch puts the default template first in
     * the list.
     */
    private void fetchTemplates() {
        RetrofitManager.getInstance().getApi()
                .getTemplateList("photo", FilmRenderContext.getRenererVersion())
                .enqueue(new Callback<BaseResponse<ShortFilmTemplateListBean>>() {
            @Override
            public void onResponse(Call<BaseResponse<ShortFilmTemplateListBean>> call,
                                   Response<BaseResponse<ShortFilmTemplateListBean>> response) {
                BaseResponse<ShortFilmTemplateListBean> body = response.body();
                if (body != null && body.data != null) {
                    // Success: the list is the default entry plus the server's table, and
                    // selection resets to the default at grid position 0.
                    templateItems = new ArrayList<>();
                    ShortFilmTemplateListBean.ShortFilmTemplateItemBean defaultTpl = createDefaultTemplate();
                    selectedTemplate = defaultTpl;
                    effectIndex = 0;
                    templateItems.add(selectedTemplate);
                    templateItems.addAll(body.data.table);

                    // Checking local files and hashes runs in the background; onPostExecute
                    // redraws the grid when every status is known.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            refreshDownloadStatus(templateItems);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            adapter.notifyDataSetChanged();
                        }
                    }.execute();

                    // The list is shown at once, before the background status check ends, so cells
                    // may first appear with the status the server sent.
                    adapter.setNewData(templateItems);

                    // The server list is cached so an empty response or a failed request can still
                    // show these templates.
                    saveLocalTemplates(body.data);
                } else {
                    // An empty body or missing data falls back to the default entry plus the
                    // cached list, with statuses checked on this callback thread.
                    List<ShortFilmTemplateListBean.ShortFilmTemplateItemBean> items = new ArrayList<>();
                    ShortFilmTemplateListBean.ShortFilmTemplateItemBean defaultTpl = createDefaultTemplate();
                    items.add(defaultTpl);
                    selectedTemplate = defaultTpl;
                    effectIndex = 0;
                    List<ShortFilmTemplateListBean.ShortFilmTemplateItemBean> localTemplates
                            = loadLocalTemplates();
                    if (localTemplates != null) {
                        items.addAll(localTemplates);
                    }
                    refreshDownloadStatus(items);
                    adapter.setNewData(items);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<ShortFilmTemplateListBean>> call, Throwable t) {
                List<ShortFilmTemplateListBean.ShortFilmTemplateItemBean> items = new ArrayList<>();
                items.add(createDefaultTemplate());
                List<ShortFilmTemplateListBean.ShortFilmTemplateItemBean> localTemplates
                        = loadLocalTemplates();
                if (localTemplates != null) {
                    refreshDownloadStatus(localTemplates);
                    items.addAll(localTemplates);
                }
                adapter.setNewData(items);
            }
        });
    }

    /**
     * Reads the list saved by saveLocalTemplates under key "local" in the "short_film_photo"
     * preferences. It returns null when nothing is stored or the JSON parses to null.
     */
    private List<ShortFilmTemplateListBean.ShortFilmTemplateItemBean> loadLocalTemplates() {
        SharedPreferences sp = getSharedPreferences("short_film_photo", Context.MODE_PRIVATE);
        String jsonStr = sp.getString("local", "");
        if (CollectionUtil.isNotEmpty(jsonStr)) {
            Gson g = new Gson();
            ShortFilmTemplateListBean item = g.fromJson(jsonStr, ShortFilmTemplateListBean.class);
            if (item == null) {
                return null;
            }
            return item.table;
        }
        return null;
    }

    /**
     * Stores the whole server response as JSON; apply() writes to disk in the background.
     */
    private void saveLocalTemplates(ShortFilmTemplateListBean data) {
        SharedPreferences sp = getSharedPreferences("short_film_photo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Gson g = new Gson();
        editor.putString("local", g.toJson(data));
        editor.apply();
    }

    @OnClick({R.id.iv_navigaiton_back, R.id.iv_open_photo_selector})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_navigaiton_back:
                StatUtils.recordEvent(20400);
                finish();
                break;
            case R.id.iv_open_photo_selector:
                // The button is briefly disabled to stop double taps from opening the selector
                // twice.
                ClickDebouncer.disableViewBriefly(view);
                if (selectedTemplate != null) {
                    if (selectedTemplate.available) {
                        // The selector opens only when both limits are digit-only strings. It uses
                        // request code 4396, and the chosen photos come back as a
                        // PhotoChooserEvent.
                        if (isNumeric(selectedTemplate.photo_min_count) && isNumeric(selectedTemplate.photo_max_count)) {
                            StatUtils.recordEvent(20402);
                            PhotoSelectorActivity.startPhotoForResult(this, 4396,
                                    Integer.valueOf(selectedTemplate.photo_min_count),
                                    Integer.valueOf(selectedTemplate.photo_max_count));
                        }
                    } else {
                        // For an unavailable template, a server-supplied message leads to a
                        // confirm dialog that opens the VIP center; without one, a single-button
                        // notice is shown.
                        String alert_msg = selectedTemplate.alert_msg;
                        if (CollectionUtil.isNotEmpty(alert_msg)) {
                            MessageDialog.showConfirm(PhotoChooserMainActivity.this, alert_msg
                                    , new MessageDialog.ButtonCallback() {
                                @Override
                                public void onPositive() {
                                    VipCenterActivity.start(PhotoChooserMainActivity.this, "template");
                                }

                                @Override
                                public void onNegative() {
                                }
                            });
                        } else {
                            MessageDialog msgDialog = new MessageDialog(this);
                            msgDialog.setShowLeftButton(false);
                            msgDialog.setContentText("当前模板不可用");
                            msgDialog.show();
                        }
                    }
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent event) {
        // Refetches so template availability reflects the newly bought VIP status.
        fetchTemplates();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoginEvent event) {
        // Refetches so template availability reflects the newly logged-in account.
        fetchTemplates();
    }

    /**
     * Accepts only non-empty strings made entirely of digits: "12" passes, while "", "-1" and
     * "1.5" fail.
     */
    public static boolean isNumeric(String str) {
        if (TextUtils.isEmpty(str)) return false;
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }


    /**
     * 从PhotoSelector选择回来之后的触发
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PhotoChooserEvent event) {
        // Each picked image becomes a photo using its temporary path, rotation and etag, plus its
        // crop rectangle and original path.
        List<PhotoJSONBean.Photo> photos = new ArrayList<>();
        for (MediaInfo mediaInfo : event.list) {
            PhotoJSONBean.Photo photo = new PhotoJSONBean.Photo(mediaInfo.imageTempPath,
                    mediaInfo.picRotateDegree,
                    mediaInfo.imageTempEtag);
            photo.rect = mediaInfo.imageRect;
            photo.originPath = mediaInfo.imagePath;
            photos.add(photo);
        }
        // The group uses whichever template is selected at this moment, and is shown in the
        // preview dialog immediately after being added to the strip.
        ShortFilmJSONBean bean = buildProject(photos);
        hrwWindow.addItem(bean); // 添加走这里
        showPreviewDialog(bean); // 显示预览走这里
    }

    @Override
    public void onSurfaceDestroyed() {

    }

    /**
     * Returns true while the preview dialog is showing, telling the main preview box that its
     * surface is not the one in use.
     */
    @Override
    public boolean isSurfaceHandled() {
        if (previewDialog != null && previewDialog.isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * Combines the selected template's name with the bound item's photo limits; for the default
     * entry this gives "默认：可选1-200张".
     */
    private String buildTemplateHint(ShortFilmTemplateListBean.ShortFilmTemplateItemBean item) {
        return selectedTemplate.name + "：可选" + item.photo_min_count + "-" + item.photo_max_count + "张";
    }

    /**
     * Sets status 2 when the config file exists at rootDir + config_path with ".gz" removed, its
     * MD5 equals config_etag, and every resource it lists is present and matches. Otherwise it
     * sets status 0.
     */
    private void refreshDownloadStatus(final List<ShortFilmTemplateListBean.ShortFilmTemplateItemBean> items) {
        final Handler h = new Handler(Looper.getMainLooper());
        int count = items.size();
        // Starts at index 1 because callers put the default template at index 0, and its selected
        // status must not be overwritten.
        for (int i = 1; i < count; i++) {
            final ShortFilmTemplateListBean.ShortFilmTemplateItemBean item = items.get(i);
            String absPath = (AppConfig.rootDir + item.config_path).replace(".gz", "");
            File file = new File(absPath);
            if (file.exists()) {
                if (item.config_etag != null && item.config_etag.equals(Md5Util.fileMd5(absPath))) {
                    String configJSON = ShortFilmJsonUtil.readFileToString(absPath);
                    Gson gson = new Gson();
                    ConfigJSONBean configJSONBean = gson.fromJson(configJSON, ConfigJSONBean.class);
                    List<ConfigJSONBean.Resource> resources = configJSONBean.resource;
                    if (allResourcesReady(resources)) {
                        item.status = 2;
                    } else {
                        item.status = 0;
                    }
                } else {
                    item.status = 0;
                }
            } else {
                item.status = 0;
            }
            // After the sixteenth item (index 15) a redraw is posted, so the first screenful can
            // update before the rest of a long list is checked.
            if (i == 15) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
        // Lists shorter than 16 never reach index 15, so they get a single redraw after the loop
        // instead.
        if(count<16){
            h.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * True only if each resource file exists at rootDir + path with ".gz" removed and its MD5
     * equals the resource's etag; an empty list counts as ready.
     */
    private boolean allResourcesReady(List<ConfigJSONBean.Resource> resources) {
        for (ConfigJSONBean.Resource res : resources) {
            String absPath = (AppConfig.rootDir + res.path).replace(".gz", "");
            File file = new File(absPath);
            if (!file.exists()) {
                return false;
            }
            if (!res.etag.equals(Md5Util.fileMd5(absPath))) {
                return false;
            }
        }
        return true;
    }

    private AudioJSONBean createDefaultAudio() {
        // Every project gets the same bundled local track; end -1 is the value this code uses for
        // the track's end.
        String path = AppConfig.rootDir + "local/default_audio.m4a";
        AudioJSONBean audio = new AudioJSONBean();
        audio.local = true;
        audio.start = 0;
        audio.end = -1;
        audio.path = path;
        audio.etag = "";
        return audio;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback pauses when the screen goes to the background; the player itself is released
        // only in onDestroy.
        previewPlayerView.pausePlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player and unregisters from EventBus, matching the registration in
        // onCreate.
        previewPlayerView.releasePlayer();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 展示加载进度框
     */
    private void showProgressDialog() {
        // Does nothing while the cancelable progress dialog is already showing, so repeated calls
        // do not stack dialogs.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        if (Looper.myLooper() == null) {
            Looper.prepare();
            Looper.loop();
        }
        progressDialog = AppUtil.getCancelableProgressDialog(this, MyApplication.getContext().getString(R.string.loading));
        AppUtil.safeShow(progressDialog);
    }

    /**
     * 展示 加载框，显示“加载中...”
     */
    private void showLoadingDialog() {
        // Created lazily and reused until dismissLoadingDialog clears it.
        if (loadingDialog == null)
            loadingDialog = AppUtil.getProgressDialog(PhotoChooserMainActivity.this, "加载中...");
        if (Looper.myLooper() == null) {
            Looper.prepare();
            Looper.loop();
        }
        AppUtil.safeShow(loadingDialog);
    }

    /**
     * 取消 加载框
     */
    private void dismissLoadingDialog() {
        // Clearing the reference makes the next showLoadingDialog create a new dialog.
        AppUtil.safeDismiss(loadingDialog);
        loadingDialog = null;
    }
}
