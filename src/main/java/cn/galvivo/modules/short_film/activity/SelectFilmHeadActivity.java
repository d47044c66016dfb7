/*
 * Lets the user pick an opening-title template for a short film, edit its title and subtitle, and
 * watch a live preview. Templates are read from local storage on a worker thread and then fetched
 * from the server. The grid adapter shows them, starts downloads for templates not yet on disk,
 * and on selection rebuilds the head scenario in ShortFilmJSONManager. That data and the template
 * config then go to FilmRenderManager and the preview reloads. The static bootSign, set by the
 * start methods, decides whether this screen builds the shared film JSON, tears the shared
 * managers down when it leaves, and opens the edit screen on "next". The first surface callback
 * applies the default head, and each keyboard hide pushes the edited text into the preview unless
 * keyboardSkip marks that hide as caused by the screen itself.
 */
package cn.galvivo.modules.short_film.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.short_film.bean.ConfigJSONBean;
import cn.galvivo.modules.short_film.bean.FilmDownloadHashBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean.ShortFilmTemplateItemBean;
import cn.galvivo.modules.short_film.bean.TailJSONBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.ConfInfo;
import cn.galvivo.modules.short_film.event.FinishActivityEvent;
import cn.galvivo.modules.short_film.manager.FilmRenderManager;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.manager.ShortFilmTemplateManager;
import cn.galvivo.modules.short_film.manager.VideoDetailEditManager;
import cn.galvivo.modules.short_film.util.CloudLogUtil;
import cn.galvivo.modules.short_film.util.DownloadUtil;
import cn.galvivo.modules.short_film.util.FilmPreviewScreen;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.modules.short_film.view.BaseFilmPreviewBox;
import cn.galvivo.modules.short_film.view.DownloadProgressCircleView;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.renderer.Renderer;
import cn.galvivo.renderer.library.json.JsonValue;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.PinyinUtil;
import cn.galvivo.util.RoundedCornersTransformation;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.animation.KeyboardVisibilityListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own listener for dialog cancel, clicks, template-list and download events, and the
 * preview box's fullscreen, prepare, seek and surface callbacks, so all of these share the fields
 * below.
 */
public class SelectFilmHeadActivity extends BaseActivity implements
        DialogInterface.OnCancelListener, View.OnClickListener,
        ShortFilmTemplateManager.TemplateListener,
        BaseFilmPreviewBox.FullScreenListener,
        BaseFilmPreviewBox.PrepareListener,
        BaseFilmPreviewBox.SeekListener,
        BaseFilmPreviewBox.SurfaceListener {

    /**
     * Grid position currently highlighted; it starts at 0, which the click handler treats as the
     * bundled default head, and the next button checks template availability against it.
     */
    private int selectedIndex;
    private View chooseContent;
    private Handler handler;
    private EditText titleEdit;
    private TemplateAdapter adapter;
    private View rightButtonView;
    /**
     * Makes sure the default head is applied only on the first surface callback, not again each
     * time the surface comes back.
     */
    private boolean surfaceHandled;
    /**
     * Filled by handleIntent from the extras or the logged-in user, then written into the head and
     * tail data, with a pinyin form, whenever a template is applied.
     */
    private String authorName;
    private String starName;
    private ShortFilmTemplateManager templateManager;
    /**
     * Set just before the next button closes the keyboard and cleared by the following
     * keyboard-hidden callback, so that one hide does not reload the preview.
     */
    private boolean keyboardSkip;
    private BaseFilmPreviewBox previewPlayer;
    /**
     * Lets back exit fullscreen instead of leaving the screen.
     */
    private boolean fullScreen;
    /**
     * Created lazily by showLoading and nulled after every hide, so the next show builds a fresh
     * dialog.
     */
    private LoadingDialog loadingDialog;
    /**
     * Maps a download id, as a decimal string, to the grid position that started it; filled in
     * onItemClick and read in onDownloadComplete.
     */
    public Map<String, FilmDownloadHashBean> downloadTasks;
    private TopBar topBar;
    private View editContent;
    private View tempContent;
    private EditText subtitleEdit;
    private TextView chooseTitleView;
    private GridView gridView;
    /**
     * Static so it can be set before the activity exists: true for start and startWithExtras,
     * false for startForResult; whichever launch method ran last decides for the live instance.
     */
    private static boolean bootSign = false;

    /**
     * Fresh launch: this screen owns the shared film state and will build it and later tear it
     * down.
     */
    public static void start(Context context) {

        bootSign = true;
        Intent intent = new Intent(context, SelectFilmHeadActivity.class);
        PushHelper.startActivity(context, intent, true);
        context.startActivity(intent);
    }

    /**
     * Same as start, with the caller's extras copied so handleIntent and getTopicId can read them.
     */
    public static void startWithExtras(Context context, Bundle extras) {
        bootSign = true;
        Intent intent = new Intent(context, SelectFilmHeadActivity.class);
        intent.putExtras(extras);
        PushHelper.startActivity(context, intent, true);
        context.startActivity(intent);
    }

    /**
     * Clears bootSign, so this screen neither builds nor destroys the shared film state and "next"
     * only finishes; the result reaches the caller under request code 65535.
     */
    public static void startForResult(BaseActivity activity){
        bootSign = false;
        Intent intent = new Intent(activity, SelectFilmHeadActivity.class);
        activity.startActivityForResult(intent, 65535);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        CloudLogUtil.INSTANCE.writeLine("SelectFilmHeadActivity onCreate before renderer setup ");
        // setup renderer
        Renderer.setup();
        CloudLogUtil.INSTANCE.writeLine("SelectFilmHeadActivity onCreate after renderer setup ");

        Window window = getWindow();
        // Pans instead of resizing when the keyboard opens, and keeps the screen on while the
        // preview plays.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        window.setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_select_film_head);
        CloudLogUtil.INSTANCE.writeLine("SelectFilmHeadActivity setContentView ");
        // Hidden when the template list reloads or the preview reports it is prepared.
        showLoading();

        keyboardSkip = false;
        surfaceHandled = false;
        handler = new Handler();
        selectedIndex = 0;
        downloadTasks = new HashMap<>();

        CloudLogUtil.INSTANCE.writeLine("SelectFilmHeadActivity bootSign " + bootSign);
        // Only a fresh launch builds the shared film JSON here; otherwise isSurfaceHandled builds
        // it on first use if it is not yet initialized.
        if (bootSign) {
            ShortFilmJSONManager.INS.initShortFilmJSON();
        }
        // Must run before handleIntent, which writes into titleEdit.
        bindViews();
        CloudLogUtil.INSTANCE.writeLine("SelectFilmHeadActivity initView ok");
        handleIntent(getIntent());
        // Matched by the unregister in onDestroy.
        EventBus.getDefault().register(this);

    }

    /**
     * Looks up the views, wires every listener, starts the two-stage template load and installs
     * the keyboard hook.
     */
    private void bindViews() {
        titleEdit = (EditText) findViewById(R.id.headcontent_title);
        subtitleEdit = (EditText) findViewById(R.id.headcontent_subtitle);
        titleEdit.setOnClickListener(this);
        subtitleEdit.setOnClickListener(this);

        chooseTitleView = (TextView) findViewById(R.id.choose_film_head_title);
        previewPlayer = (BaseFilmPreviewBox) findViewById(R.id.preview_player_view);
        previewPlayer.setOnSurfaceTextureListener(this);
        previewPlayer.setOnPrepareCallback(this);
        previewPlayer.setOnProgressBarChangedCallback(this);
        previewPlayer.setOnFullScreenClickCallback(this);

        gridView = (GridView) findViewById(R.id.film_head_grid_view);

        topBar = (TopBar) findViewById(com.moxin.caipai.R.id.top_bar);
        editContent = findViewById(R.id.edit_content);
        chooseContent = findViewById(R.id.choose_film_head_content);
        tempContent = findViewById(R.id.temp_content);

        // Registering the receiver is what makes onDownloadComplete get download ids; it is
        // unregistered in onDestroy.
        templateManager = ShortFilmTemplateManager.create();
        templateManager.registerDownloadReceiver(this);

        // The local list read and the download-status refresh run off the main thread; the server
        // fetch is then posted back to the main handler, and onTemplatesLoaded redraws the grid
        // afterwards.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CloudLogUtil.INSTANCE.writeLine(getActivityName() + "mShortFilmTemplateListManager.getShortFilmTemplateListFromLocal(ShortFilmTemplateListManager.HEAD_TEMPLATE_DAO_KEY);");
                templateManager.loadTemplateList("short_film_head");
                templateManager.refreshDownloadStatus();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CloudLogUtil.INSTANCE.writeLine(getActivityName()
                                + "mShortFilmTemplateListManager.getShortFilmTemplateListFromServer(ShortFilmTemplateListManager.HEAD_TEMPLATE_SERVER_KEY,\n                                ShortFilmTemplateListManager.HEAD_TEMPLATE_DAO_KEY);");
                        templateManager.fetchTemplateList("head", "short_film_head");
                    }
                });
            }
        }).start();

        // The adapter reads straight from templateManager, so the grid always shows whatever the
        // latest load left there.
        adapter = new TemplateAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(adapter);

        topBar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        topBar.setLeftButton(getResources().getDrawable(R.drawable.navigation_back), "");
        topBar.setRightBtnTextColor(Color.parseColor("#F55A45"));
        topBar.setBackgroudColor(Color.parseColor("#262626"));
        topBar.setSplitLineColor(Color.parseColor("#262626"));

        chooseTitleView.getPaint().setFakeBoldText(true);

        // Caps the title at 12 characters and the subtitle at 15; these field initializers run at
        // construction, before onCreate reads them.
        titleEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(titleMaxLength)});
        subtitleEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(subtitleMaxLength)});
        // Every edit is written into the head scenario bean at once, but the renderer sees it only
        // at the next updateUserData.
        titleEdit.addTextChangedListener(new TitleTextWatcher(titleType));
        subtitleEdit.addTextChangedListener(new TitleTextWatcher(subtitleType));

        titleEdit.requestFocus();
        CloudLogUtil.INSTANCE.writeLine(getActivityName() + ":request focus");

        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        rightButtonView = findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        rightButtonView.setOnClickListener(this);

        CloudLogUtil.INSTANCE.writeLine(getActivityName() + ":softKeyboard listener init ");
        // A keyboard hide is treated as the end of an edit: head and tail data are pushed to the
        // renderer and the preview reloads on a worker thread.
        KeyboardVisibilityListener.attach(this, new KeyboardVisibilityListener.KeyboardCallback() {

            @Override
            public void onKeyboardShown(int height) {
                CloudLogUtil.INSTANCE.writeLine(getActivityName() + "keyBoardShow ");
            }

            @Override
            public void onKeyboardHidden(int height) {
                CloudLogUtil.INSTANCE.writeLine(getActivityName() + "keyboardhide");
                // Consumes the one-shot flag set by the next button.
                if (keyboardSkip) {
                    keyboardSkip = false;
                    return;
                }
                showLoading();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateUserData();
                        refreshPlayer();
                    }
                }).start();
            }
        });

    }

    /**
     * Serializes the head scenario bean to JSON, reparses it into the renderer's JsonValue and
     * hands it to FilmRenderManager at the head's scenario index, then does the same for tail data
     * at the tail index. It does nothing until the renderer's config is applied, while finishing,
     * or with no head scenario. Called from worker threads.
     */
    private void updateUserData() {
        CloudLogUtil.INSTANCE.writeLine(getActivityName() + ":updateUserData");
        if (!FilmRenderManager.getInstance().configApplied) return;
        if (isFinishing()) return;
        if (ShortFilmJSONManager.INS.getHeadScenario() == null) return;
        Object data = ShortFilmJSONManager.INS.getHeadScenario().data;
        ScenariosJSONBean.HeadJSONBean headScenarioJSON = (ScenariosJSONBean.HeadJSONBean) data;
        String jsonString = ShortFilmJsonUtil.toJson(headScenarioJSON);
        JsonValue jsonValue = ShortFilmJsonUtil.parseJsonValue(jsonString);
        FilmRenderManager.getInstance().updateUserData(jsonValue, getHeadScenarioIndex());
        TailJSONBean tailDataJSON = ShortFilmJSONManager.INS.getTailData();
        String tailJsonString = ShortFilmJsonUtil.toJson(tailDataJSON);
        JsonValue tailJsonValue = ShortFilmJsonUtil.parseJsonValue(tailJsonString);
        FilmRenderManager.getInstance().updateUserData(tailJsonValue, ShortFilmJSONManager.INS.getTailIndex());
    }

    /**
     * Sends a template's config to the renderer at the head index; ignored until the renderer
     * config is applied.
     */
    private void applyConf(JsonValue confJsonValue) {
        CloudLogUtil.INSTANCE.writeLine(getActivityName() + ":updateConf");
        if (!FilmRenderManager.getInstance().configApplied) return;
        FilmRenderManager.getInstance().updateConf(confJsonValue, getHeadScenarioIndex());
    }

    @Override
    protected void onResume() {
        super.onResume();
        CloudLogUtil.INSTANCE.writeLine("SelectFilmHeadActivity onResume");
        // Playback follows the activity: resumed here, paused in onPause.
        previewPlayer.resumePlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        previewPlayer.pausePlayback();
    }

    @Override
    protected void onStop() {
        // The dialog is dropped on stop, so a later showLoading creates a new one for the current
        // window.
        hideLoading();
        loadingDialog = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        loadingDialog = null;
        super.onDestroy();
        // Stops download callbacks and events after the activity is gone.
        templateManager.unregisterDownloadReceiver();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onTemplatesLoaded() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CloudLogUtil.INSTANCE.writeLine(getActivityName() + "onRefresh xx");
                templateManager.loadTemplateList("short_film_head");
                templateManager.refreshDownloadStatus();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen; only a second back leaves the screen.
        if (fullScreen) {
            previewPlayer.exitFullScreen();
        } else {
            super.onBackPressed();

            // On a fresh launch, leaving disables next and destroys the shared film JSON, edit
            // state and renderer so later screens start empty.
            if (bootSign) {
                rightButtonView.setEnabled(false);
                ShortFilmJSONManager.INS.destroy();
                VideoDetailEditManager.INS.destroy();
                FilmRenderManager.getInstance().release();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * type is compared with titleType (0) and subtitleType (1) to pick which field of the head
     * bean to write; edits are ignored while no head scenario exists.
     */
    private class TitleTextWatcher implements TextWatcher {
        private int type;

        public TitleTextWatcher(int type) {
            this.type = type;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (ShortFilmJSONManager.INS.getHeadScenario() == null) return;
            Object data = ShortFilmJSONManager.INS.getHeadScenario().data;
            ScenariosJSONBean.HeadJSONBean headJSONBean = (ScenariosJSONBean.HeadJSONBean) data;
            if (type == titleType) {
                headJSONBean.title = s.toString();
            } else if (type == subtitleType) {
                headJSONBean.sub_title = s.toString();
            }
        }
    }

    /**
     * Unknown download ids are ignored. For a known one, the file at config_path is deleted, the
     * config is read from that path with ".gz" removed, and each listed resource is downloaded;
     * progress starts at 10 once the config stage is done.
     */
    @Override
    public void onDownloadComplete(long id) {
        FilmDownloadHashBean filmDownloadHashBean = downloadTasks.get(String.valueOf(id));

        if (filmDownloadHashBean == null) {
            return;
        }

        final ShortFilmTemplateItemBean item = templateManager.getTemplateItem(filmDownloadHashBean.position);

        DownloadUtil.deleteFile(AppConfig.rootDir + item.config_path);
        item.progress = 10;
        item.isDownLoading = true;
        item.isDownLoad = false;

        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });

        // If the config cannot be read or parsed, the item stops showing as downloading and no
        // resources are fetched.
        String confJson = ShortFilmJsonUtil.readFileToString(AppConfig.rootDir + item.config_path.replace(".gz", ""));
        final ConfigJSONBean configJSONBean =
                new Gson().fromJson(confJson, ConfigJSONBean.class);
        if (configJSONBean == null) {
            item.isDownLoading = false;
            return;
        }

        // Resources download one after another; the first failure marks the item not downloaded
        // and ends the task.
        new AsyncTask<ConfigJSONBean.Resource, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(ConfigJSONBean.Resource... resources) {
                int total = resources.length;

                for (int i = 0; i < total; i++) {
                    ConfigJSONBean.Resource resource = resources[i];

                    if (!DownloadUtil.downloadResource(resource)) {
                        item.setDownloaded(false);
                        item.isDownLoading = false;
                        return false;
                    }

                    // Progress covers 10 to 100: with 4 resources, after the second one res is 0.5
                    // and progress is 10 + 45 = 55; after the last it is 100.
                    float res = (i + 1) * 1.0F / total;

                    item.progress = 10 + (int) (res * 90.0F);
                    item.isDownLoading = true;
                    item.isDownLoad = false;

                    // doInBackground runs on a worker thread, so each grid redraw is posted to the
                    // main thread.
                    MyApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onResult(result);
            }

            // Runs on the main thread; on failure the item state was already reset in the
            // background, so only a toast is shown.
            protected void onResult(Boolean result) {
                if (result) {
                    item.setDownloaded(true);
                    item.isDownLoading = false;
                    adapter.notifyDataSetChanged();
                    Toast.makeText(SelectFilmHeadActivity.this, "已下载 " + item.name, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SelectFilmHeadActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(configJSONBean.resource.toArray(new ConfigJSONBean.Resource[0]));

    }

    /**
     * Cancelling a dialog that reports here leaves the screen, with the same teardown as back on a
     * fresh launch.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (bootSign) {
            ShortFilmJSONManager.INS.destroy();
            VideoDetailEditManager.INS.destroy();
            FilmRenderManager.getInstance().release();
        }
        finish();
    }

    /**
     * On the first surface callback it builds the film JSON if needed and applies the default
     * head; it returns false every time.
     */
    @Override
    public boolean isSurfaceHandled() {
        CloudLogUtil.INSTANCE.writeLine(getActivityName() + ":onSurfaceTextureAvailable");
        if (!surfaceHandled) {
            if(!ShortFilmJSONManager.INS.isInit()){
                ShortFilmJSONManager.INS.initShortFilmJSON();
            }
            selectDefaultHead();
            surfaceHandled = true;
        }
        return false;
    }

    @Override
    public void onSurfaceDestroyed() {

    }

    /**
     * Grid adapter over templateManager's list that also handles item clicks.
     */
    public class TemplateAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private LayoutInflater inflater;

        private Context context;

        @Override
        public Object getItem(int position) {
            return getTemplateItem(position);
        }

        public TemplateAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return templateManager.getTemplateCount();
        }

        /**
         * Returns null for positions at or past the count.
         */
        public ShortFilmTemplateItemBean getTemplateItem(int position) {
            return position < this.getCount() ? templateManager.getTemplateItem(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView and its cached holder; the download icon shows only when the item is
         * neither downloaded nor downloading, the progress ring only while downloading, and the
         * highlight and white text only at selectedIndex.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ShortFilmTemplateItemBean item = null;
            if (null == convertView) {
                view = inflater.inflate(R.layout.item_short_film, parent, false);
            } else {
                view = convertView;
            }
            item = getTemplateItem(position);

            ViewHolder viewHolder = getViewHolder(view);
            Glide.with(SelectFilmHeadActivity.this).load(item.logo_url)
                    .transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(SelectFilmHeadActivity.this),
                            new RoundedCornersTransformation(SelectFilmHeadActivity.this, 4)})
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(viewHolder.icon);
            viewHolder.newIcon.setVisibility(EmptyCheckUtil.hasText(item.left_tag_url) ? View.VISIBLE : View.GONE);
            viewHolder.vipIcon.setVisibility(EmptyCheckUtil.hasText(item.right_tag_url) ? View.VISIBLE : View.GONE);
            viewHolder.downloadIcon.setVisibility(
                    item.getDownloaded() ||
                    item.isDownLoading ? View.GONE : View.VISIBLE);
            viewHolder.refreshIcon.setVisibility(item.isDownLoading ? View.VISIBLE : View.GONE);
            viewHolder.refreshIcon.setProgress(item.progress, new DownloadProgressCircleView.ProgressCallback() {
                @Override
                public void onDrawStart() {

                }

                @Override
                public void onDrawEnd() {
                }
            });
            viewHolder.titleText.setText(item.name);
            if (selectedIndex == position) {
                viewHolder.selectedView.setVisibility(View.VISIBLE);
                viewHolder.titleText.setTextColor(Color.parseColor("#FFFFFFFF"));
            } else {
                viewHolder.selectedView.setVisibility(View.INVISIBLE);
                viewHolder.titleText.setTextColor(Color.parseColor("#FF999999"));
            }
            return view;
        }

        /**
         * Caches the child views in the row's tag so recycled rows skip findViewById.
         */
        private ViewHolder getViewHolder(View view) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) view.findViewById(R.id.icon_image);
                viewHolder.newIcon = (ImageView) view.findViewById(R.id.new_icon);
                viewHolder.downloadIcon = (ImageView) view.findViewById(R.id.download_icon);
                viewHolder.refreshIcon = (DownloadProgressCircleView) view.findViewById(R.id.refresh_icon);
                viewHolder.vipIcon = (ImageView) view.findViewById(R.id.vip_icon);
                viewHolder.titleText = (TextView) view.findViewById(com.moxin.caipai.R.id.title_text);
                viewHolder.selectedView = (RelativeLayout) view.findViewById(R.id.selected_view);
                view.setTag(viewHolder);
            }
            return viewHolder;
        }

        /**
         * Three cases: an item still downloading only gets a toast; an item not on disk starts its
         * config download; a downloaded item becomes the selection and is applied.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
            if (getTemplateItem(position).isDownLoading) {
                ToastUtil.showToast(SelectFilmHeadActivity.this, "正在下载中");
                return;
            }
            if (!getTemplateItem(position).getDownloaded()) {
                getTemplateItem(position).isDownLoading = true;
                // Only the config file is queued here; its resources follow in onDownloadComplete,
                // found through the id-to-position entry stored below.
                long downloadId = DownloadUtil.enqueueDownload(getTemplateItem(position).config_url, getTemplateItem(position).config_path);
                ViewHolder holder = (ViewHolder) view.getTag();
                // The clicked row's icons are flipped directly, without a full grid refresh.
                holder.refreshIcon.setVisibility(View.VISIBLE);
                holder.downloadIcon.setVisibility(View.INVISIBLE);
                FilmDownloadHashBean bean = new FilmDownloadHashBean();
                bean.id = downloadId;
                bean.position = position;
                downloadTasks.put(String.valueOf(downloadId), bean);
                return;
            }

            // The highlight is drawn from selectedIndex; isSelect is just cleared on every item.
            for (int i = 0; i < getCount(); i++) {
                getTemplateItem(i).isSelect = false;
            }
            selectedIndex = position;
            notifyDataSetChanged();
            showLoading();

            final ShortFilmTemplateItemBean item = getTemplateItem(position);

            // Position 0 uses the bundled default head; any other position reads its downloaded
            // config without ".gz". Both run off the main thread and end in a preview reload.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (position == 0) {
                        selectDefaultHead();
                    } else {
                        String templatePath = AppConfig.rootDir + getTemplateItem(position).config_path.replace(".gz", "");
                        applyTemplate(templatePath, getTemplateItem(position).logo_url, position, item);
                    }

                }
            }).start();

            // Records a selection stat tagged with the template id.
            HashMap<String,String> params = new HashMap<>();
            params.put("template_id", getTemplateItem(position).template_id);
            StatUtils.recordEventWithParams(20204, params);
        }

        private class ViewHolder {
            ImageView icon;
            ImageView newIcon;
            ImageView downloadIcon;
            DownloadProgressCircleView refreshIcon;
            ImageView vipIcon;
            TextView titleText;
            RelativeLayout selectedView;

        }
    }

    /**
     * Tags passed to TitleTextWatcher to pick which head field an edit box writes.
     */
    public int titleType = 0;
    public int subtitleType = 1;

    private int titleMaxLength = 12;

    private int subtitleMaxLength = 15;

    /**
     * Builds a fresh head bean from the edit boxes, using a placeholder title when the title is
     * empty, and sets author and star names with pinyin forms, copying them into tail data when it
     * exists. It then installs the bean and the parsed config as the head scenario at the given
     * position, attaches the template's config info, and pushes user data and config before
     * reloading the preview.
     */
    private void applyTemplate(String configFilePath, String headLogoPath, int position, ShortFilmTemplateItemBean item) {
        final ScenariosJSONBean.HeadJSONBean headJSONBean = new ScenariosJSONBean.HeadJSONBean();
        headJSONBean.title = titleEdit.getText().toString();

        if (!EmptyCheckUtil.hasText(headJSONBean.title)) {
            headJSONBean.title = "请输入片名";
        }

        headJSONBean.sub_title = subtitleEdit.getText().toString();

        headJSONBean.author_en = PinyinUtil.toPinyin(authorName, false,true);
        headJSONBean.author_zh = authorName;
        headJSONBean.star_zh = starName;
        headJSONBean.star_en = PinyinUtil.toPinyin(starName, false,true);

        TailJSONBean tailJSONBean = ShortFilmJSONManager.INS.getTailData();
        if (tailJSONBean != null) {
            tailJSONBean.author_en = headJSONBean.author_en;
            tailJSONBean.author_zh = headJSONBean.author_zh;
            tailJSONBean.star_en = headJSONBean.star_en;
            tailJSONBean.star_zh = headJSONBean.star_zh;
        }
        //配置文件
        String templateJson = ShortFilmJsonUtil.readFileToString(configFilePath);

        JsonValue jsonValue = ShortFilmJsonUtil.parseNullableJsonValue(templateJson);
        ShortFilmJSONManager.INS.setHeadScenario(headJSONBean, "header", jsonValue, headLogoPath, position);
        if (ShortFilmJSONManager.INS.getHeadScenario() != null) {
            // A null item means the default head, whose config info comes from the template
            // manager; otherwise the item's config path, etag and cloud code are used.
            if(item == null) {
                ShortFilmJSONManager.INS.getHeadScenario().templateConf = ShortFilmTemplateManager.create().getHeadConf();
            } else {
                ConfInfo confInfo = new ConfInfo();
                confInfo.path = item.config_path;
                confInfo.etag = item.config_etag;
                confInfo.cloud_code = item.cloud_code;
                ShortFilmJSONManager.INS.getHeadScenario().templateConf = confInfo;
            }
        }

        // User data goes first, then the config, then the reload, so the preview is built from
        // both.
        updateUserData();
        applyConf(jsonValue);
        refreshPlayer();
    }

    /**
     * Applies the bundled head config and logo under rootDir at position 0 with no item.
     */
    private void selectDefaultHead() {
        CloudLogUtil.INSTANCE.writeLine(getActivityName() + ":onSelectedDefaultHead");

        String templatePath = AppConfig.rootDir + "version/head_conf.json";
        String folderPath = AppConfig.rootDir + "resources/express_logo/piantou2_logo.jpg";
        applyTemplate(templatePath, folderPath, 0, null);
    }

    /**
     * Returns -1 when there are no extras or no topic_id.
     */
    private int getTopicId(){
        Bundle bundle = getIntent().getExtras();
        if(bundle == null) return -1;
        return bundle.getInt("topic_id",-1);
    }

    private int getHeadScenarioIndex() {
        return ShortFilmJSONManager.INS.getScenarioIndex(ShortFilmJSONManager.INS.getHeadScenario());
    }

    /**
     * Until the renderer config is applied, the full film JSON goes to the player; after that null
     * is passed, and the data reaches the renderer through updateUserData and applyConf instead.
     * Playback always restarts from 0.
     */
    private void refreshPlayer() {
        CloudLogUtil.INSTANCE.writeLine(getActivityName() + "refreshPlayer");
        String videoJson = null;
        if (!FilmRenderManager.getInstance().configApplied) {
            videoJson = ShortFilmJsonUtil.toJson(ShortFilmJSONManager.INS.getShortFilmJSON());
        }
        previewPlayer.loadVideo(videoJson, 0, 0);
    }

    /**
     * Hides loading and records the preview's total length as the head scenario's duration.
     */
    @Override
    public void onPrepared() {
        CloudLogUtil.INSTANCE.writeLine(getActivityName() + ":onPrepareReadyCallback");
        hideLoading();
        ShortFilmJSONManager.INS.setHeadScenarioDuration(previewPlayer.getTotalDuration());
    }

    @Override
    public void onPreparing() {
        showLoading();
    }

    /**
     * Shows loading after a seek.
     */
    @Override
    public void onSeekFinished() {
        showLoading();
    }

    /**
     * Fullscreen hides every edit panel and the top bar; exit restores them.
     */
    @Override
    public void onFullScreenEnter() {
        fullScreen = true;
        hideEditViews();
        FilmPreviewScreen.INSTANCE.enterFullscreen(this, previewPlayer);
    }

    @Override
    public void onFullScreenExit() {
        fullScreen = false;
        showEditViews();
        FilmPreviewScreen.INSTANCE.exitFullscreen(this, previewPlayer);
    }

    private void hideEditViews(){
        topBar.setVisibility(View.GONE);
        editContent.setVisibility(View.GONE);
        chooseContent.setVisibility(View.GONE);
        tempContent.setVisibility(View.GONE);
    }

    private void showEditViews(){
        topBar.setVisibility(View.VISIBLE);
        editContent.setVisibility(View.VISIBLE);
        chooseContent.setVisibility(View.VISIBLE);
        tempContent.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CloudLogUtil.INSTANCE.writeLine(getActivityName() + ":protected void onNewIntent(Intent intent) {");
        handleIntent(intent);
    }

    /**
     * The title comes from the extras. Author and starring, read under the key "staring", fall
     * back to the logged-in user's name when blank, and are forced to a fixed guest name when
     * nobody is logged in. Optional left_title and right_title relabel the top-bar buttons.
     */
    private void handleIntent(Intent intent) {
        CloudLogUtil.INSTANCE.writeLine(getActivityName() + "handleNewIntent");
        String title = intent.getStringExtra("title");
        String author = intent.getStringExtra("author");
        String starring = intent.getStringExtra("staring");
        if(ServerApi.isLoggedIn()){
            User user = ApiClient.getCurrentUser();
            EmptyCheckUtil.isBlankText(title);
            if (EmptyCheckUtil.isBlankText(author) && user != null) {
                author = user.getName();
            }
            if (EmptyCheckUtil.isBlankText(starring) && user != null) {
                starring = user.getName();
            }
        }else{
            author = "游客";
            starring = "游客";
        }
        titleEdit.setText(title);
        authorName = author;
        starName = starring;
        // Selects the whole title so typing replaces it.
        Selection.selectAll(titleEdit.getText());

        String leftTitle = intent.getStringExtra("left_title");
        if (leftTitle != null) {
            ((Button) findViewById(R.id.topBarLeftBtn)).setText(leftTitle);
        }

        String rightTitle = intent.getStringExtra("right_title");
        if (rightTitle != null) {
            ((Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn)).setText(rightTitle);
        }
        CloudLogUtil.INSTANCE.writeLine(getActivityName() + "handleNewIntent finish");
    }

    /**
     * The positive button opens the VIP center with source "template"; negative does nothing, and
     * after a purchase BuyVipSuccessEvent refetches the list.
     */
    private void showVipDialog(String content) {
        MessageDialog.showConfirm(this, content, new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                VipCenterActivity.start(SelectFilmHeadActivity.this,"template");
            }

            @Override
            public void onNegative() {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Back button: closes the keyboard, tears down the shared state on a fresh launch,
        // finishes and records a stat.
        if (v.getId() == R.id.topBarLeftBtn) {
            AppUtil.closeKeyBoard(this);

            if (bootSign) {
                rightButtonView.setEnabled(false);

                ShortFilmJSONManager.INS.destroy();
                VideoDetailEditManager.INS.destroy();
                FilmRenderManager.getInstance().release();
            }
            finish();

            StatUtils.recordEvent(20200);

        } else if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            CloudLogUtil.INSTANCE.writeLine("片头点击下一步");

            // Locked templates stop here and show the manager's message for that index.
            if(!templateManager.isTemplateAvailable(selectedIndex)){
                showVipDialog(templateManager.getAlertMessage(selectedIndex));
                return;
            }

            // the keyboard hide caused by closing it below must not reload the preview
            keyboardSkip = true;

            // A blank title is replaced with a default before it is pushed to the renderer.
            if (EmptyCheckUtil.isBlankText(titleEdit.getText().toString())) {
                titleEdit.setText("我的示例短片");
            }
            AppUtil.closeKeyBoard(this);
            showLoading();
            final int topicId = getTopicId();
            // The latest text goes to the renderer on a worker thread; then on the main thread the
            // player is released and, on a fresh launch, the edit screen opens with the topic id
            // before this screen finishes. FinishActivityEvent is posted right away, before that
            // worker ends.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateUserData();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bootSign) {
                                previewPlayer.releasePlayer();
                                Bundle bundle = new Bundle();
                                bundle.putInt("topic_id", topicId);
                                ShortFilmEditMainActivity.startWithExtras(SelectFilmHeadActivity.this, bundle);
                            }
                            finish();
                        }
                    });
                }
            }).start();
            EventBus.getDefault().post(new FinishActivityEvent("head_activity"));
            StatUtils.recordEvent(20201);
        }

        // Runs after the branch above for every click, recording stats for taps on the two text
        // boxes.
        switch (v.getId()) {
            case R.id.headcontent_subtitle:
                StatUtils.recordEvent(20203);
                break;
            case R.id.headcontent_title:
                StatUtils.recordEvent(20202);
                break;
        }
    }


    /**
     * Returns early if a dialog is already showing; otherwise it creates a cancelable dialog when
     * none exists and shows it.
     */
    private void showLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) return;
        if (Looper.myLooper() == null) {
            Looper.prepare();
            Looper.loop();
        }
        if (loadingDialog == null)
            loadingDialog = AppUtil.getCancelableProgressDialog(this, MyApplication.getContext().getString(R.string.loading));
        AppUtil.safeShow(loadingDialog);
    }

    /**
     * Dismisses and drops the dialog, so the next show builds a new one.
     */
    private void hideLoading() {
        AppUtil.safeDismiss(loadingDialog);
        loadingDialog = null;
    }

    /**
     * A VIP purchase or a login can change which templates are available, so the list is fetched
     * again; onTemplatesLoaded hides the loading dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent event) {
        showLoading();
        templateManager.fetchTemplateList("head", "short_film_head");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoginEvent event) {
        showLoading();
        templateManager.fetchTemplateList("head", "short_film_head");
    }

    /**
     * Once the shared film JSON is destroyed, touches are dropped, so no input reaches the views
     * after teardown.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ShortFilmJSONManager.INS.isDestroyed()) return false;
        return super.dispatchTouchEvent(ev);
    }
}
