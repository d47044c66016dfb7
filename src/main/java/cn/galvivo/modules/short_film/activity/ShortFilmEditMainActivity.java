/*
 * Runs the short-film editor: a preview player on top, a three-column grid of segment cards below,
 * and buttons for music, subtitles and segment order, all reading and writing the scenario state
 * held by ShortFilmJSONManager.INS. onCreate binds the views and starts the player, and the first
 * onPrepared only posts a message so that handleIntent runs next. handleIntent fills the project
 * from a saved draft, the working draft file or freshly selected media, then resetSegments
 * re-prepares the player. Every later onPrepared fills blank durations, rebuilds the
 * frame-to-segment table, refreshes the cards, saves a temporary draft and dismisses the loading
 * dialog. Results from child editors come back through onActivityResult, and refreshAfterResult
 * repeats that prepare cycle. Export runs through an optional MV template check, a draft sync, a
 * VIP check, a duration check and a quality dialog, while the exit paths tear down the shared
 * managers before finish.
 */
package cn.galvivo.modules.short_film.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.eventbus.CustomUseEvent;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.ui.activity.MvMusicSelectActivity;
import cn.galvivo.modules.album_new.ui.dialog.VideoHdSelectDialog;
import cn.galvivo.modules.album_new.ui.dialog.VideoHdTipDialog;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.short_film.bean.AddItemsInfo;
import cn.galvivo.modules.short_film.bean.DraftResponse;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.ShortFilmJSONBean;
import cn.galvivo.modules.short_film.bean.ShortFilmSegmentInfoBean;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean;
import cn.galvivo.modules.short_film.bean.TailJSONBean;
import cn.galvivo.modules.short_film.event.FinishShortFilmEvent;
import cn.galvivo.modules.short_film.manager.FilmRenderManager;
import cn.galvivo.modules.short_film.manager.SegmentInfoManager;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.manager.ShortFilmJsonCache;
import cn.galvivo.modules.short_film.manager.VideoDetailEditManager;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.modules.short_film.util.FilmPreviewScreen;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.modules.short_film.util.ShortFilmScenarioBuilder;
import cn.galvivo.modules.short_film.util.TimeFormatter;
import cn.galvivo.modules.short_film.view.BaseFilmPreviewBox;
import cn.galvivo.modules.short_film.view.ScenarioAddView;
import cn.galvivo.modules.short_film.view.ShortFilmEditTopBar;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.dao.DraftDao;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.renderer.Renderer;
import cn.galvivo.renderer.library.json.JsonValue;
import cn.galvivo.renderer.renderer.film.FilmRenderContext;
import cn.galvivo.ui.activity.MultiMusicNewActivity;
import cn.galvivo.ui.activity.slide.MaterialActivity;
import cn.galvivo.ui.handler.DraftHandler;
import cn.galvivo.ui.handler.SlidePrivilegeHandler;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.PinyinUtil;
import cn.galvivo.util.RoundedCornersTransformation;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ToastUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 填空快片编辑
 */
public class ShortFilmEditMainActivity extends BaseActivity implements View.OnClickListener,
        BaseFilmPreviewBox.FrameListener,
        BaseFilmPreviewBox.FullScreenListener, BaseFilmPreviewBox.PrepareListener,BaseFilmPreviewBox.SeekListener,
        ShortFilmEditTopBar.BackKeyClickListener, ShortFilmEditTopBar.SaveClickListener,
        ScenarioAddView.ScenarioAddItemListener {

    /**
     * Index of the highlighted segment card, or -1 for none. onFrame sets it from the playback
     * position, resetSegments clears it, and the adapter fades in a shadow on the card at this
     * position unless that card is the trailing add card.
     */
    private int selectedIndex = -1;//当前选中片段位置

    private ShortFilmEditTopBar topBar;

    private BaseFilmPreviewBox previewBox;

    private RecyclerView videoListView;

    private View bottomContent;
    private TextView musicButton, subtitlesButton, orderButton;
    private ShortFilmSegmentAdapter segmentAdapter;

    /**
     * The one shared loading dialog. showLoading reuses it while it is showing, and onStop and
     * onDestroy drop it so that the next showLoading builds a new one for the current window.
     */
    private LoadingDialog loadingDialog;
    private boolean isFullScreen;

    /**
     * True from the start of a draft load until the parsed config has been applied. While it is
     * set, onPrepared skips the temp-draft save and so skips the loading dismissal that the save
     * callback performs.
     */
    private boolean isLoading = false;
    /**
     * True while scenarios are being built from the selected media in the background. It stops
     * onPrepared from filling durations and from saving a temp draft against a half-built project.
     */
    private boolean isMediaLoading = false;

    /**
     * refreshSegmentList scrolls to the last card, the add card, only on its first run and then
     * clears this flag.
     */
    private boolean isFirstScroll = true;//首次刷新时滚动到末尾

    /**
     * Container that receives each ScenarioAddView created by showAddScenarioView.
     */
    private ConstraintLayout contentView;

    /**
     * The most recently created add panel. hideAddScenarioView only hides this instance.
     */
    private ScenarioAddView scenarioAddView;
    /**
     * Video passed in the "video" extra. When it is non-null, handleIntent skips the draft-id
     * path, and it is handed on to the encode activity on export.
     */
    private Video currentVideo;

    /**
     * Start frame of each scenario, one entry per scenario in order. It stays null until a prepare
     * completes, so onFrame reports -1 and changes nothing in the meantime.
     */
    private List<Integer> segmentStarts;
    /**
     * A single thread runs onFrame lookups one at a time in submission order, so results for
     * consecutive frames cannot overtake each other.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    //首次准备完成后再处理Intent
    private boolean isFirstStart = true;

    /**
     * Built with the no-argument constructor, so it is bound to the creating thread's looper.
     * Message 1 is sent once by the first onPrepared, which makes handleIntent run only after the
     * player has finished its first prepare.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                handleIntent(getIntent());
            }
        }
    };

    /**
     * The activity is launched only from the ready callback, so it never opens before
     * ensureDefaultExist has finished.
     */
    public static void start(final BaseActivity activity) {
        ShortFilmJSONManager.INS.ensureDefaultExist(activity, new ShortFilmJSONManager.ReadyCallback() {
            @Override
            public void onReady() {
                Intent intent = new Intent(activity, ShortFilmEditMainActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Same as start, but copies the extras into the intent. handleIntent reads "id" and "type"
     * from them, and the quality dialog reads "topic_id".
     */
    public static void startWithExtras(final BaseActivity activity, final Bundle extras) {
        ShortFilmJSONManager.INS.ensureDefaultExist(activity, new ShortFilmJSONManager.ReadyCallback() {
            @Override
            public void onReady() {
                Intent intent = new Intent(activity, ShortFilmEditMainActivity.class);
                intent.putExtras(extras);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any intent handling because handleIntent uses it to decide whether the
        // draft-id path applies.
        currentVideo = (Video) getIntent().getSerializableExtra("video");
        // The renderer is set up before setContentView inflates the preview view.
        Renderer.setup();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_short_film_edit_main);
        EventBus.getDefault().register(this);
        // Has to be assigned before bindViews, because the ShortFilmSegmentAdapter constructor
        // reads segmentManager.getSegments().
        segmentManager = SegmentInfoManager.getInstance();
        segmentManager.refresh();
        // These flags live on a singleton that outlives the activity. Clearing destroyed lets
        // dispatchTouchEvent pass touches again, and the init flag is checked by the
        // media-building task before it touches state.
        ShortFilmJSONManager.INS.setDestroyed(false);
        ShortFilmJSONManager.INS.setInit(true);
        bindViews();
        bindListeners();
        requestAddItemsInfo();
        // The right button of the top bar takes the export branch of onClick.
        topBar.getRightButton().setOnClickListener(this);
        // Created up front so that finishActivity can show it around the player release.
        closingDialog = AppUtil.getProgressDialog(this, "正在关闭播放器");
    }

    /**
     * Fetches the add-item info for the current renderer version and stores it as JSON under the
     * "ADD_ITEMS_LIST" preference. An empty body, null data or a failed call leaves the stored
     * value as it was.
     */
    private void requestAddItemsInfo() {
        Call<BaseResponse<AddItemsInfo>> call = RetrofitManager.getInstance().getApi()
            .getAddItemsInfo(FilmRenderContext.getRenererVersion());
        call.enqueue(new Callback<BaseResponse<AddItemsInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<AddItemsInfo>> call, Response<BaseResponse<AddItemsInfo>> response) {
                if (response.body() == null || response.body().data == null) {
                    return;
                }

                MyPreference.INSTANCE.setAttributeString("ADD_ITEMS_LIST",new Gson().toJson(response.body().data));
            }

            @Override
            public void onFailure(Call<BaseResponse<AddItemsInfo>> call, Throwable t) {

            }
        });
    }

    /**
     * Picks one project source in priority order: a saved draft named by the "id" extra (only when
     * no video was passed), then the working draft file, then the selected media list, else a
     * plain reset of the current state. If the database has no draft for that type and code,
     * nothing here starts a prepare.
     */
    private void handleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        if (bundle != null && currentVideo == null && EmptyCheckUtil.hasText(bundle.getString("id"))) {//填空快片从草稿选择进入
            int draftType = bundle.getInt("type");
            String draftCode = bundle.getString("id");

            Draft draft = DraftDao.getInstance().findByCode(draftType, draftCode);
            if (draft != null) {
                loadDraft(draft);
            }
        } else if (hasLocalDraft()) {
            loadLocalDraft();
        } else if (MediaSingleInstance.INSTANCE.selectMediaList != null) {
            // Scenarios are built off the main thread. onPostExecute applies them only if the
            // activity still exists and the manager is still initialised, since a teardown may
            // have run in between.
            new AsyncTask<Void, Void, List<ScenariosJSONBean>>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    isMediaLoading = true;

                }
                @Override
                protected List<ScenariosJSONBean> doInBackground(Void... params) {
                    return ShortFilmScenarioBuilder.buildScenarios(MediaSingleInstance.INSTANCE.selectMediaList);
                }
                @Override
                protected void onPostExecute(List<ScenariosJSONBean> list) {
                    super.onPostExecute(list);
                    if (!isDestroyed() && ShortFilmJSONManager.INS.isInit()) {
                        isMediaLoading = false;
                        // A null build result falls back to re-preparing whatever the manager
                        // already holds.
                        if (list != null) {
                            ShortFilmJSONManager.INS.addScenarioList(list);
                            refreshAfterResult();
                            // Clearing the media cache means a later handleIntent no longer finds
                            // a selection and will not build the same scenarios again.
                            MediaSingleInstance.INSTANCE.clearCache(false);//防止多次执行此后面的逻辑了
                        } else {
                            resetSegments();
                        }
                    }
                }
            }.execute();
        } else {
            resetSegments();
        }

    }

    /**
     * Non-cancelable single-button dialog. Its positive action disables the grid and posts
     * FinishShortFilmEvent, which this activity handles itself in
     * onMessageEvent(FinishShortFilmEvent) by deleting the drafts and finishing.
     */
    private void showFinishDialog(String message) {
        MessageDialog dialog = new MessageDialog(ShortFilmEditMainActivity.this);
        dialog.setContentText(message);
        dialog.setShowLeftButton(false);
        dialog.setCancelable(false);
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                videoListView.setEnabled(false);//避免点击
                EventBus.getDefault().post(new FinishShortFilmEvent(""));
            }

            @Override
            public void onNegative() {
            }
        });
        dialog.show();
    }

    /**
     * Informational only: both callbacks are empty, so closing the dialog changes nothing while
     * loading continues.
     */
    private void showIncompleteDraftDialog(String message) {
        MessageDialog dialog = new MessageDialog(ShortFilmEditMainActivity.this);
        dialog.setContentText("草稿不完整（" + message + "）");
        dialog.setShowLeftButton(false);
        dialog.setCancelable(false);
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {

            }

            @Override
            public void onNegative() {
            }
        });
        dialog.show();
    }

    /**
     * Loads a saved draft through the manager. Response type 1 only shows the finish dialog. For
     * any other type the project JSON at the given index is parsed on the thread pool and pushed
     * into the render config, then on the main thread isLoading is cleared before the list is
     * refreshed and the player re-prepared, so the next onPrepared saves and dismisses loading.
     * For type 2 the incomplete-draft notice is shown at once while the parse is still running.
     */
    private void loadDraft(Draft draft) {

        isLoading = true;
        showLoading();
        ShortFilmJSONManager.INS.loadDraft(this, draft,
                new ShortFilmJSONManager.DraftLoadListener() {
                    @Override
                    public void onDraftLoaded(final DraftResponse response, final int index) {
                        if (response.type == 1) {
                            showFinishDialog(response.response);
                        } else {
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                }

                                @Override
                                protected Void doInBackground(Void... params) {
                                    JsonValue jsonValue = ShortFilmJsonCache.getInstance()
                                        .parseProjectJson(response.jsonResult, index);
                                    FilmRenderManager.getInstance().updateUserConfig(jsonValue);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void v) {
                                    super.onPostExecute(v);
                                    isLoading = false;
                                    segmentManager.refresh();
                                    refreshSegmentList();
                                    resetSegments();
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            if (response.type == 2) {//草稿不完整的需要提示
                                showIncompleteDraftDialog(response.response);
                            }
                        }
                    }
                });
    }

    /**
     * The working draft is a single file at SHORT_FILM_DRAFT_PATH. deleteDraftFile removes it on
     * every exit path, so its presence here means the previous session ended without a clean exit.
     */
    private boolean hasLocalDraft() {
        String draftPath = DraftHandler.SHORT_FILM_DRAFT_PATH;
        File file = new File(draftPath);
        return file.exists();
    }

    /**
     * Same flow as loadDraft, except that the manager reads the working draft file instead of a
     * database entry.
     */
    private void loadLocalDraft() {
        isLoading = true;
        showLoading();
        ShortFilmJSONManager.INS.loadDraft(this, new ShortFilmJSONManager.DraftLoadListener() {
            @Override
            public void onDraftLoaded(final DraftResponse response, final int index) {
                if (response.type == 1) {
                    showFinishDialog(response.response);
                } else {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            JsonValue jsonValue = ShortFilmJsonCache.getInstance().parseProjectJson(response.jsonResult, index);
                            FilmRenderManager.getInstance().updateUserConfig(jsonValue);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void v) {
                            super.onPostExecute(v);
                            isLoading = false;
                            segmentManager.refresh();
                            refreshSegmentList();
                            resetSegments();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    if (response.type == 2) {//草稿不完整的需要提示
                        showIncompleteDraftDialog(response.response);
                    }
                }
            }
        });
    }

    /**
     * The progress dialog appears when the manager reports onStart, and the outcome is shown in a
     * dialog rather than a toast. Unlike the exit path, the editor stays open afterwards.
     */
    @Override
    public void onSaveClick() {
        final LoadingDialog  progress = AppUtil.getProgressDialog(this, "保存中...");
        ShortFilmJSONManager.INS.saveDraft(new ShortFilmJSONManager.DraftSyncListener() {
            @Override
            public void onStart() {
                AppUtil.safeShow(progress);
            }

            @Override
            public void onResult(boolean ok) {
                AppUtil.safeDismiss(progress);
                MessageDialog messageDialog = new MessageDialog(ShortFilmEditMainActivity.this);
                messageDialog.setContentText(ok ? "草稿保存成功" : "草稿保存失败");
                messageDialog.setShowLeftButton(false);
                messageDialog.show();
            }
        });
    }

    /**
     * Maps the reported frame to a scenario index on the single-thread executor. The result is -1
     * while there is no JSON, the scenario list is empty or segmentStarts has not been built yet.
     * The list is rebound only when the index changes, so frame callbacks that stay inside one
     * segment do no UI work.
     */
    @Override
    public void onFrame(int oraginPosition) {
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {
                ShortFilmJSONBean shortFilmJSONBean = ShortFilmJSONManager.INS.getShortFilmJSON();
                if (shortFilmJSONBean != null && shortFilmJSONBean.scenarios != null && shortFilmJSONBean.scenarios.size() > 0 && segmentStarts != null) {
                    int position = params[0];
                    return findSegmentIndex(position);
                } else {
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer position) {
                super.onPostExecute(position);
                if (position != -1 && selectedIndex != position) {
                    selectedIndex = position;
                    refreshSegmentList();

                }
            }
        }.executeOnExecutor(executor, oraginPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Playback is paused whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        previewBox.pausePlayback();
    }

    /**
     * A pending refresh, set by CustomUseEvent, replaces a plain resume: refreshAfterResult
     * re-prepares the player, which starts playback again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(needsRefresh) {
            refreshAfterResult();
        } else {
            previewBox.resumePlayback();
        }

    }

    /**
     * The dialog belongs to this window, so it is dismissed and dropped, and showLoading will
     * create a fresh one later.
     */
    @Override
    protected void onStop() {
        dismissLoading();
        loadingDialog = null;
        super.onStop();
    }

    /**
     * Unregistering from EventBus here matches the register call in onCreate. The segment manager
     * is released last.
     */
    @Override
    protected void onDestroy() {
        dismissLoading();
        loadingDialog = null;
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        segmentManager.release();
    }

    /**
     * The start table and the selection are cleared before prepareAndPlay, so onFrame reports -1
     * and no stale card stays highlighted until the next onPrepared rebuilds them. The loading
     * shown here is dismissed by that onPrepared's temp-draft save callback.
     */
    private void resetSegments() {
        showLoading();
        segmentStarts = null;
        selectedIndex = -1;
        previewBox.prepareAndPlay(); //准备播放
    }


    /**
     * Posted to the preview view's queue and run there. Shows the over-limit hint when the total
     * duration exceeds the share time limit, and hides it otherwise.
     */
    private void updatePreviewControls() {
        previewBox.post(new Runnable() {
            @Override
            public void run() {
                if (ShortFilmJSONManager.INS.getVideoDuration() > SlidePrivilegeHandler.INS.getVideoShareTimeLimit()) {
                    previewBox.showOverLimitHint();
                } else {
                    previewBox.hideOverLimitHint();
                }
            }
        });
    }

    /**
     * Finds the views and wires the preview callbacks before previewBox.init. The grid has three
     * columns.
     */
    private void bindViews() {

        topBar = findViewById(com.moxin.caipai.R.id.top_bar);
        topBar.setOnBackKeyClickListener(this);
        topBar.setOnSaveClickListener(this);

        previewBox = findViewById(R.id.preview_player_view);
        previewBox.setOnPrepareCallback(this);
        previewBox.setTotalDurationViewVisibility(true);
        previewBox.setOnProgressBarChangedCallback(this);
        previewBox.setOnFullScreenClickCallback(this);
        previewBox.setOnFrameChangeListener(this);
        previewBox.init();

        videoListView = findViewById(R.id.video_list_grid_view);
        bottomContent = findViewById(R.id.bottom_content);
        musicButton = findViewById(R.id.music_btn);
        musicButton.setOnClickListener(this);
        subtitlesButton = findViewById(R.id.subtitles_btn);
        subtitlesButton.setOnClickListener(this);
        orderButton = findViewById(R.id.order_btn);
        orderButton.setOnClickListener(this);
        contentView = findViewById(R.id.content_view);

        segmentAdapter = new ShortFilmSegmentAdapter();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        // Spacing is the width left after 336dp, divided by 4. For example, on a 1080px-wide
        // screen where 336dp is 1008px, (1080 - 1008) / 4 = 18px of left and bottom gap per card.
        int density = (MyApplication.getScreenRect().width() - AppUtil.dp2px(336.0F)) / 4;
        videoListView.addItemDecoration(new SegmentSpaceDecoration(density));
        videoListView.setLayoutManager(gridLayoutManager);
        videoListView.setAdapter(segmentAdapter);
    }

    /**
     * The last grid position is always treated as the add card: a tap opens the add panel, and any
     * other tap opens the detail editor for that index and its type with loading shown. A long
     * press on a segment seeks the preview to that segment's start frame, and returning true
     * consumes the press so that no click follows.
     */
    private void bindListeners() {
        segmentAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (position == adapter.getItemCount() - 1) {
                    showAddScenarioView();
                    StatUtils.recordEvent(20219);
                } else {
                    showLoading();
                    ShortFilmSegmentInfoBean bean = (ShortFilmSegmentInfoBean)adapter.getItem(position);
                    VideoDetailEditActivity.start(ShortFilmEditMainActivity.this,
                        position ,
                        bean == null ? "" : bean.type, false);
                }
            }
        });

        segmentAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                if (position == adapter.getItemCount() - 1) {
                    // Returning true consumes the long press, so a long press on the add card does
                    // nothing.
                    return true;//true表示没有事件了
                } else {
                    int startFrame = previewBox.getStartFrame(position);
                    previewBox.setSeekBarProgress(startFrame);
                    previewBox.notifySeekEnd();
                    StatUtils.recordEvent(20213);
                    return true;
                }
            }
        });
    }

    /**
     * The first call only schedules handleIntent and returns, because the project source has not
     * been chosen yet.
     */
    @Override
    public void onPrepared() {
        // isFirstStart makes the early return happen exactly once.
        if(isFirstStart) {
            isFirstStart = false;
            Message msg = handler.obtainMessage();
            msg.what = 1;
            handler.sendMessage(msg);
            return;
        }
        // Scenarios without a duration get one from their frame count divided by the frame rate,
        // cast to whole seconds. For example, 149 frames at 30 fps is 4.97 s and is stored as 4.
        if (!isMediaLoading) {
            boolean isChanges = false;
            for (int i = 0; i < ShortFilmJSONManager.INS.getScenariosSize(); i++) {
                ScenariosJSONBean bean = ShortFilmJSONManager.INS.getScenariosJSONBean(i);
                if (EmptyCheckUtil.isBlankText(bean.duration)) {
                    double frameRate = previewBox.getPreviewPlayer().getFrameRate();
                    bean.duration = TimeFormatter.formatDuration( (long)(previewBox.getPreviewPlayer().
                            getSegmentFrameCount(i, i) / frameRate));
                    isChanges = true;
                }
            }
            // Segment info is reloaded only if at least one duration was filled, so the cards show
            // the new values.
            if (isChanges) {
                segmentManager.refresh();
                segmentAdapter.notifyDataSetChanged();
            }
        }

        // refresh list view
        if (ShortFilmJSONManager.INS.getShortFilmJSON() != null &&
                ShortFilmJSONManager.INS.getShortFilmJSON().scenarios.size() > 0) {

            // Starts are rebuilt after every prepare because adding, removing or reordering
            // scenarios moves their frame ranges.
            segmentStarts = buildSegmentStarts();
            refreshSegmentList();
        }
        // The temp draft is saved only when no draft load or media build is in progress. Its
        // completion callback is where the loading dialog gets dismissed.
        if (!isLoading && !isMediaLoading) {
            ShortFilmJSONManager.INS.saveTempDraftWithCallback(new ShortFilmJSONManager.SaveCallback() {
                @Override
                public void onCompleted() {
                    dismissLoading();
                }
            });
        }
        updatePreviewControls();
    }

    /**
     * Replaces the adapter data with the manager's current segment list. On the first call only,
     * it also scrolls to the last card.
     */
    private void refreshSegmentList() {
        segmentAdapter.setNewData(segmentManager.getSegments());
        segmentAdapter.notifyDataSetChanged();
        if (isFirstScroll) {
            isFirstScroll = false;
            videoListView.smoothScrollToPosition(videoListView.getAdapter().getItemCount() - 1);
        }
    }

    /**
     * Shows the shared loading dialog. It is dismissed elsewhere, for example by the temp-draft
     * save callback in onPrepared.
     */
    @Override
    public void onSeekFinished() {
        showLoading();
    }

    @Override
    public void onPreparing() {
        showLoading();
    }

    /**
     * Hides the editing views and hands the preview to FilmPreviewScreen. isFullScreen makes the
     * back key leave full screen instead of exiting.
     */
    @Override
    public void onFullScreenEnter() {
        StatUtils.recordEvent(20100);
        isFullScreen = true;
        hideEditViews();
        FilmPreviewScreen.INSTANCE.enterFullscreen(this, previewBox);

    }

    private void hideEditViews(){
        topBar.setVisibility(View.GONE);
        videoListView.setVisibility(View.GONE);
        bottomContent.setVisibility(View.GONE);
    }


    /**
     * Restores the views hidden in onFullScreenEnter, in the reverse order of entry.
     */
    @Override
    public void onFullScreenExit() {
        StatUtils.recordEvent(20101);
        isFullScreen = false;
        showEditViews();
        FilmPreviewScreen.INSTANCE.exitFullscreen(this, previewBox);
    }

    private void showEditViews() {
        topBar.setVisibility(View.VISIBLE);
        videoListView.setVisibility(View.VISIBLE);
        bottomContent.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Every call creates and adds a new panel instance, and the field keeps only the latest one.
     */
    private void showAddScenarioView() {
        scenarioAddView = new ScenarioAddView(this);
        scenarioAddView.setScenarioAddItemListener(this);
        contentView.addView(scenarioAddView);
        scenarioAddView.show();
    }

    private void hideAddScenarioView() {
        if (scenarioAddView == null) return;
        scenarioAddView.hide();
    }

    /**
     * Each choice except "0" shows loading and then opens a picker or editor whose result comes
     * back in onActivityResult, which refreshes and re-prepares. "text" opens the detail editor at
     * the last scenario index with the new-item flag set, and "0" just hides the panel.
     */
    @Override
    public void onItemSelected(String type) {
        switch (type) {
            case "scene":
                showLoading();
                MaterialActivity.launchForResult(this);
                break;
            case "photo":
                showLoading();
                startActivityForResult(new Intent(this, PhotoChooserMainActivity.class), 4395);
                break;
            case "normal":
                showLoading();
                PhotoSelectorActivity.startVideoForResult(this, 4397);
                break;
            case "head":
                showLoading();
                SelectFilmHeadActivity.start(this);
                break;
            case "text":
                showLoading();
                VideoDetailEditActivity.start(ShortFilmEditMainActivity.this,
                    ShortFilmJSONManager.INS.getScenariosSize() - 1,
                    "text", true);
                break;
            case "ae":
                showLoading();
                CustomListActivity.start(this);
                break;
            case "0":
                hideAddScenarioView();
                break;
            default:
                break;
        }
    }

    /**
     * Rounds the total duration to whole seconds and allows one second over each limit. For
     * example, with a limit of 60, a duration of 61 passes and 62 is blocked. Going over the
     * creation limit stops export with a toast. Going over only the share limit asks for
     * confirmation before the quality dialog, and anything within both limits goes straight to it.
     */
    private void checkDurationAndEncode() {

        int duration = Math.round(ShortFilmJSONManager.INS.getVideoDuration());

        //判断视频时长不能超过发布时长限制
        int videoCreateTimeLimit = SlidePrivilegeHandler.INS.getCreateTime();

        if (duration > videoCreateTimeLimit + 1) {
            StatUtils.recordEvent(20243);
            String durationStr = DateUtils.formatDuration(Integer.valueOf(videoCreateTimeLimit), MyApplication.getResString(R.string.no_sc));
            ToastUtil.showToast(this, durationStr);
            return;
        }

        //判断时长不能超过分享时长限制
        int videoShareTimeLimit = SlidePrivilegeHandler.INS.getVideoShareTimeLimit();
        if (duration > videoShareTimeLimit + 1) {
            String limitMessage = DateUtils.formatDuration(Integer.valueOf(videoShareTimeLimit), MyApplication.getResString(R.string.not_share_));

            final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
            dialog.setContentView(R.layout.custom_dialog);
            TextView messageText = dialog.findViewById(R.id.content);
            TextView cancelBtn = dialog.findViewById(R.id.btn_left);
            TextView confirmBtn = dialog.findViewById(R.id.btn_right);
            messageText.setText(limitMessage);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StatUtils.recordEvent(20244);
                }
            });
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The quality dialog opens before this one is dismissed.
                    showEncodeQualityDialog();
                    dialog.dismiss();
                    StatUtils.recordEvent(20245);
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            AppUtil.safeShow(dialog);
        } else {
            showEncodeQualityDialog();
        }

    }

    /**
     * After a login, replaces the "游客" author and star names in the tail data and in the head
     * scenario with the user's name and its pinyin. The rebuilt JSON is then pushed to the
     * renderer at that scenario's index. Nothing changes when the user is not logged in, the
     * current user is null or the names were already set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoginEvent event) {
        if (!ServerApi.isLoggedIn()) {
            return;//未登录
        }
        //游客名字替换为登录用户名
        User currentUser = ApiClient.getCurrentUser();
        TailJSONBean tailData = ShortFilmJSONManager.INS.getTailData();
        if ("游客".equals(tailData.author_zh)) {
            if (currentUser != null) {
                tailData.author_en = PinyinUtil.toPinyin(currentUser.getName(), false, true);
                tailData.author_zh = currentUser.getName();
                tailData.star_zh = currentUser.getName();
                tailData.star_en = PinyinUtil.toPinyin(currentUser.getName(), false, true);
                JsonValue jsonValue = ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson(tailData));
                FilmRenderManager.getInstance().updateUserData(jsonValue, ShortFilmJSONManager.INS.getTailIndex());
            }
        }
        {
            ScenariosJSONBean scenariosJSONBean = ShortFilmJSONManager.INS.getHeadScenario();
            if (scenariosJSONBean != null) {
                ScenariosJSONBean.HeadJSONBean headData = (ScenariosJSONBean.HeadJSONBean) scenariosJSONBean.data;
                if ("游客".equals(headData.author_zh)) {
                    if (currentUser != null) {
                        headData.author_en = PinyinUtil.toPinyin(currentUser.getName(), false, true);
                        headData.author_zh = currentUser.getName();
                        headData.star_zh = currentUser.getName();
                        headData.star_en = PinyinUtil.toPinyin(currentUser.getName(), false, true);
                        JsonValue jsonValue = ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson(headData));
                        FilmRenderManager.getInstance().updateUserData(jsonValue, ShortFilmJSONManager.INS.getScenarioIndex(scenariosJSONBean));
                    }
                }
            }
        }
    }

    /**
     * Returns true, and shows a confirm dialog offering the VIP center, when an MV is used with a
     * selected font style that the manager marks as unavailable. Without a server message, a fixed
     * text is used. The caller stops export on true.
     */
    private boolean checkMvVipRequired() {
        //判断MV字幕是否会员后,不是会员需要弹框提醒

        if (ShortFilmJSONManager.INS.hasMv()) {
            String fontStyleSelectId = ShortFilmJSONManager.INS.getMvFontStyleSelectId();
            if (!TextUtils.isEmpty(fontStyleSelectId) && !ShortFilmJSONManager.INS.getMvAvailableState()) {
                String message = ShortFilmJSONManager.INS.getMvAlertMsg();
                if (EmptyCheckUtil.hasText(message) == false) {
                    message = "您使用了MV字幕超级会员专属模板，立即开通超级会员？";
                }
                MessageDialog.ButtonCallback callback = new MessageDialog.ButtonCallback() {
                    @Override
                    public void onPositive() {//是,前往会员中心
                        VipCenterActivity.start(ShortFilmEditMainActivity.this, "short_film");
                        StatUtils.recordEvent(20242);
                    }

                    @Override
                    public void onNegative() {
                        StatUtils.recordEvent(20241);
                    }
                };
                MessageDialog.showConfirm(ShortFilmEditMainActivity.this, message, callback);
                return true;
            }
        }
        return false;
    }

    /**
     * The "topic_id" extra defaults to -1. "normal" starts an ordinary encode. "hd" starts an HD
     * encode only when the dialog reports HD as enabled, and otherwise shows the HD tip dialog.
     */
    private void showEncodeQualityDialog() {
        //弹出画质选择
        final VideoHdSelectDialog dialog = new VideoHdSelectDialog(this);
        dialog.show();
        dialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                int topicId = getIntent().getIntExtra("topic_id", -1);
                if (item.getId().equals("normal")) {
                    //进入普通导出流程
                    ShortFilmEncodeActivity.start(ShortFilmEditMainActivity.this, false, currentVideo, topicId);
                    StatUtils.recordEvent(20246);
                } else if (item.getId().equals("hd")) {
                    if (dialog.hdEnabled) {
                        //进入高清导出流程
                        StatUtils.recordEvent(20247);
                        ShortFilmEncodeActivity.start(ShortFilmEditMainActivity.this, true, currentVideo, topicId);
                    } else {
                        VideoHdTipDialog videoHdTipDialog = new VideoHdTipDialog(ShortFilmEditMainActivity.this);
                        videoHdTipDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Returns early while the dialog is already showing, so repeated calls never stack dialogs.
     */
    private void showLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        if (Looper.myLooper() == null) {
            Looper.prepare();
            Looper.loop();
        }
        // A new dialog is built each time and replaces the field, so dismissLoading always targets
        // the latest one.
        loadingDialog = AppUtil.getProgressDialog(this, MyApplication.getContext().getString(R.string.loading));
        AppUtil.safeShow(loadingDialog);
    }

    /**
     * Frame 0 maps to 0 directly. Otherwise the scan returns the i for which starts[i] <= frame <
     * starts[i+1], and the last index once it is reached. For example, with starts [0, 100, 250],
     * frame 50 gives 0, frame 120 gives 1 and frame 300 gives 2.
     */
    private int findSegmentIndex(int frameIndex) {
        if (frameIndex == 0) return 0;
        List<Integer> starts = segmentStarts;
        if (starts == null) return -1;

        for (int i = 0; i < starts.size(); i++) {
            if (i == starts.size() - 1) return i;
            int segmentFrameStart = starts.get(i);
            if (frameIndex < starts.get(i + 1) && frameIndex >= segmentFrameStart) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Builds one start frame per scenario from the preview box, in scenario order. onPrepared
     * calls it only after checking that the JSON and its scenarios exist.
     */
    private List<Integer> buildSegmentStarts() {
        List<Integer> starts = new ArrayList<>();
        ShortFilmJSONBean bean = ShortFilmJSONManager.INS.getShortFilmJSON();
        for (int i = 0; i < bean.scenarios.size(); i++) {
            starts.add(previewBox.getStartFrame(i));
        }
        return starts;
    }

    private void dismissLoading() {
        AppUtil.safeDismiss(loadingDialog);
    }

    /**
     * The export button is briefly disabled and then checks the MV template first when an MV font
     * style is selected, otherwise it syncs the draft directly. The save-draft button only records
     * a stat here, since saving goes through onSaveClick. Subtitles and order open child
     * activities for result with loading shown, and the result path refreshes.
     */
    @Override
    public void onClick(final View view) {
        if (view == topBar.getRightButton()) {
            ClickDebouncer.disableViewBriefly(view);

            // 判断是否使用了MV字幕填字模板
            if (ShortFilmJSONManager.INS.hasMv() && !TextUtils.isEmpty(ShortFilmJSONManager.INS.getMvFontStyleSelectId())) {
                // check if fontStyleSelectId is available
                checkMvTemplateThenExport();
            } else {
                syncDraftThenExport();
            }
        } else if (view == topBar.getSaveDraftBtn()) {
            StatUtils.recordEvent(20210);
        } else if (view == musicButton) {
            ClickDebouncer.disableViewBriefly(view);
            showMusicSheet();
            StatUtils.recordEvent(20216);
        } else if (view == subtitlesButton) {
            showLoading();
            ClickDebouncer.disableViewBriefly(view);
            startActivityForResult(new Intent(this, BiliBulletActivity.class), 4389);
            StatUtils.recordEvent(20217);
            return;
        } else if (view == orderButton) {
            showLoading();
            ClickDebouncer.disableViewBriefly(view);
            startActivityForResult(new Intent(this, SwapOrderActivity.class), 4390);
            StatUtils.recordEvent(20218);
        }

    }

    /**
     * Looks up the selected template id in the server's MV template table and stores its
     * availability, or stores true if the id is not listed, then continues to the draft sync. If
     * the selection is empty or the body or table is missing, the response ends the flow without
     * export. A failed call dismisses loading.
     */
    private void checkMvTemplateThenExport() {
        Call<BaseResponse<ShortFilmTemplateListBean>> call = RetrofitManager.getInstance()
            .getApi().getTemplateList("video_mv", FilmRenderContext.getRenererVersion());
        call.enqueue(new Callback<BaseResponse<ShortFilmTemplateListBean>>() {
            @Override
            public void onResponse(Call<BaseResponse<ShortFilmTemplateListBean>> call, Response<BaseResponse<ShortFilmTemplateListBean>> response) {
                String selectTemplateId = ShortFilmJSONManager.INS.getMvFontStyleSelectId();
                if (!TextUtils.isEmpty(selectTemplateId) && response.body() != null && response.body().data != null
                        && EmptyCheckUtil.hasCollectionItems(response.body().data.table)) {
                    //MV字幕
                    boolean available = false;
                    List<ShortFilmTemplateListBean.ShortFilmTemplateItemBean> list = response.body().data.table;
                    for (ShortFilmTemplateListBean.ShortFilmTemplateItemBean bean : list) {
                        if (selectTemplateId.equals(bean.template_id)) {
                            ShortFilmJSONManager.INS.setMvAvailableState(bean.available);
                            available = true;
                            break;
                        }
                    }

                    if (!available) {
                        //没找到,默认设置成true
                        ShortFilmJSONManager.INS.setMvAvailableState(true);
                    }
                    syncDraftThenExport();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<ShortFilmTemplateListBean>> call, Throwable t) {
                dismissLoading();
            }
        });
    }

    /**
     * Export continues whatever the sync result flag says: the VIP check runs first, and only when
     * it does not block does the duration check follow.
     */
    private void syncDraftThenExport() {
        ShortFilmJSONManager.INS.syncDraftAndTemp(new ShortFilmJSONManager.DraftSyncListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(boolean success) {
                //判断是否需要会员
                if (checkMvVipRequired()) {//需要会员
                    return;
                }
                checkDurationAndEncode();
                StatUtils.recordEvent(20211);
            }
        });
    }


    /**
     * Each listed request code triggers a full refresh and re-prepare. Some do so only when
     * resultCode is 666, and any other request code changes nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4395:
                refreshAfterResult();
                break;
            case 4391:
                if (resultCode == 666) {
                    refreshAfterResult();
                }
                break;
            case 4389:
                refreshAfterResult();
                break;
            case 4390:
                refreshAfterResult();
                break;
            case 0:
                if (resultCode == 666) {
                    refreshAfterResult();
                }
                break;
            case 65535:
                refreshAfterResult();
                break;
            case 4397:
                refreshAfterResult();
                break;
            case 4392:
                if (resultCode == 666) {
                    refreshAfterResult();
                }
                break;
            case 3927:
                refreshAfterResult();
                break;
        }
    }

    /**
     * Set by CustomUseEvent and consumed by onStart, so the refresh happens when this activity
     * becomes visible again.
     */
    private boolean needsRefresh = false;
    /**
     * Clears the pending flag, reloads segment info, rebinds the grid and re-prepares the player.
     * The prepare leads to onPrepared, which rebuilds the segment starts and saves the temp draft.
     */
    private void refreshAfterResult() {
        needsRefresh = false;
        segmentManager.refresh();
        refreshSegmentList();
        resetSegments();
    }


    /**
     * In full screen the back key only leaves full screen, otherwise it takes the same exit path
     * as the top bar's back button.
     */
    @Override
    public void onBackPressed() {
        if (isFullScreen) {
            previewBox.exitFullScreen();
        } else {
            handleBackExit();
        }
    }

    @Override
    public void onBackKeyClick() {
        handleBackExit();
        StatUtils.recordEvent(20225);
    }

    /**
     * Set in onCreate before bindViews, because the adapter constructor reads its segments.
     */
    private SegmentInfoManager segmentManager;

    /**
     * Looks up the saved draft for the current slide code. If there is none, the user is asked
     * whether to save. If the saved file and the working file have identical content, nothing is
     * unsaved, so the managers are torn down and the activity finishes without asking. Otherwise,
     * including when the saved file cannot be read, the user is asked.
     */
    private void handleBackExit() {
        String slideCode = ShortFilmJSONManager.INS.getSlideCode();
        Draft draft = DraftDao.getInstance().findByCode(4396, slideCode);
        if (draft == null) { //草稿不存在提示是否保存草稿
            askSaveDraftOnExit();
        } else {
            String serPath = draft.getSerPath();
            String draftJson = ShortFilmJsonUtil.readFileToString(serPath);
            //当前编辑中的草稿
            String path = DraftHandler.SHORT_FILM_DRAFT_PATH;
            String currentJson = ShortFilmJsonUtil.readFileToString(path);
            if (draftJson != null && draftJson.equals(currentJson)) { //刚打开也有可能相等
                //刚打开时候是最新草稿,没有编辑操作时
                ShortFilmJSONManager.INS.destroy();
                deleteDraftFile();
                VideoDetailEditManager.INS.destroy();
                FilmRenderManager.getInstance().release();//退出界面释放资源
                finishActivity();
            } else {
                askSaveDraftOnExit();
            }
        }
    }

    /**
     * Removes the working draft file so that the next launch does not find it through
     * hasLocalDraft.
     */
    private void deleteDraftFile() {
        String path = DraftHandler.SHORT_FILM_DRAFT_PATH;
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }
    /**
     * Shown by finishActivity while the player is released, and dismissed by FinishShortFilmEvent
     * handling.
     */
    private LoadingDialog closingDialog;
    /**
     * Yes saves the draft and, in the result callback whatever the outcome, tears down the manager
     * and renderer, deletes the working file and finishes. No tears down and finishes at once.
     * Either way the working draft file is gone afterwards.
     */
    private void askSaveDraftOnExit() {
        MessageDialog.ButtonCallback callback = new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {//是,保存草稿
                ShortFilmJSONManager.INS.saveDraft(new ShortFilmJSONManager.DraftSyncListener() {
                    @Override
                    public void onStart() {
                        loadingDialog = AppUtil.getCancelableProgressDialog(ShortFilmEditMainActivity
                            .this, "保存中...");
                        loadingDialog.show();
                    }

                    @Override
                    public void onResult(boolean ok) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        ToastUtil.showToast(ShortFilmEditMainActivity.this, ok == true ? "草稿保存成功" : "草稿保存失败");
                        ShortFilmJSONManager.INS.destroy();
                        FilmRenderManager.getInstance().release();//只要停止渲染服就是了
                        deleteDraftFile();
                        finishActivity();
                    }
                });
                StatUtils.recordEvent(20227);
            }


            @Override
            public void onNegative() {//否,不保存草稿
                ShortFilmJSONManager.INS.destroy();
                deleteDraftFile();
                VideoDetailEditManager.INS.destroy();
                FilmRenderManager.getInstance().release();//只要停止渲染服就是了
                finishActivity();
                StatUtils.recordEvent(20226);
            }
        };
        MessageDialog.showConfirm(ShortFilmEditMainActivity.this, "是否保存草稿？", callback);
    }

    /**
     * The closing dialog brackets the releasePlayer call on this thread, and finish comes last.
     */
    private void finishActivity() {
        //关闭渲染服过程需要显示Loading
        AppUtil.safeShow(closingDialog);
        if (previewBox != null) {
            previewBox.releasePlayer();
        }
        AppUtil.safeDismiss(closingDialog);

        finish();
    }

    /**
     * Grid adapter over the segment manager's list. The trailing "add" entry is drawn as a plus
     * card without order or duration text.
     */
    private class ShortFilmSegmentAdapter extends BaseQuickAdapter<ShortFilmSegmentInfoBean, BaseViewHolder> {

        private ShortFilmSegmentAdapter() {
            super(R.layout.item_short_film_segment, segmentManager.getSegments());
        }

        @Override
        protected void convert(BaseViewHolder helper, ShortFilmSegmentInfoBean bean) {
            int position = helper.getAdapterPosition();
            // The bean is re-read from the manager by adapter position instead of using the item
            // passed in, so the card reflects the manager's current data.
            bean = segmentManager.getSegment(position);


            // A recycled holder may still carry a fade from an earlier bind, so it is cancelled
            // before the new highlight state is chosen.
            if (helper.getView(R.id.rl_shadow).getAnimation() != null) {
                helper.getView(R.id.rl_shadow).getAnimation().cancel();
            }
            // The selected card fades its shadow in over 500 ms. Other cards fade it out only if
            // it is currently visible, and then hide it.
            if (position == selectedIndex && position != segmentAdapter.getItemCount() - 1) {
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(500);
                helper.getView(R.id.rl_shadow).setAnimation(anim);
                anim.start();
                helper.setVisible(R.id.rl_shadow, true);

            } else {

                if (helper.getView(R.id.rl_shadow).getVisibility() == View.VISIBLE) {
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(500);
                    helper.getView(R.id.rl_shadow).setAnimation(anim);
                    anim.start();
                }
                helper.setVisible(R.id.rl_shadow, false);

            }


            // The type decides which overlays are visible. Only "photo" shows the album sign icon
            // and only "header" shows the head icon, while "header" and "add" load with
            // DiskCacheStrategy.ALL. Every image is centre-cropped with rounded corners.
            switch (bean.type) {
                case "photo":
                    helper.setVisible(R.id.head_icon, false);
                    helper.setVisible(R.id.order_text, true);
                    helper.setVisible(R.id.duration_text, true);
                    helper.setVisible(R.id.sign_icon, true);
                    helper.setVisible(R.id.filter_view, true);
                    helper.setImageResource(R.id.sign_icon, R.drawable.short_film_preview_album);
                    Glide.with(MyApplication.getContext())
                            .load(bean.vista_path)
                            .transform(new BitmapTransformation[]{
                                    new com.bumptech.glide.load.resource.bitmap.CenterCrop(MyApplication.getContext()),
                                    new RoundedCornersTransformation(MyApplication.getContext(), 4)
                            }).into((ImageView) helper.getView(R.id.content_image));
                    break;
                case "video":
                case "ae":
                    helper.setVisible(R.id.head_icon, false);
                    helper.setVisible(R.id.order_text, true);
                    helper.setVisible(R.id.duration_text, true);
                    helper.setVisible(R.id.sign_icon, false);
                    helper.setVisible(R.id.filter_view, true);
                    Glide.with(MyApplication.getContext())
                            .load(bean.vista_path)
                            .transform(new BitmapTransformation[]{
                                    new com.bumptech.glide.load.resource.bitmap.CenterCrop(MyApplication.getContext()),
                                    new RoundedCornersTransformation(MyApplication.getContext(), 4)
                            }).into((ImageView) helper.getView(R.id.content_image));
                    break;
                case "header":
                    helper.setVisible(R.id.head_icon, true);
                    helper.setVisible(R.id.order_text, true);
                    helper.setVisible(R.id.duration_text, true);
                    helper.setVisible(R.id.sign_icon, false);
                    helper.setVisible(R.id.filter_view, true);
                    Glide.with(MyApplication.getContext())
                            .load(bean.vista_path)
                            .transform(new BitmapTransformation[]{
                                    new com.bumptech.glide.load.resource.bitmap.CenterCrop(MyApplication.getContext()),
                                    new RoundedCornersTransformation(MyApplication.getContext(), 4)
                            }).diskCacheStrategy(DiskCacheStrategy.ALL).into((ImageView) helper.getView(R.id.content_image));
                    break;
                case "text":
                    helper.setVisible(R.id.head_icon, false);
                    helper.setVisible(R.id.order_text, true);
                    helper.setVisible(R.id.duration_text, true);
                    helper.setVisible(R.id.sign_icon, false);
                    helper.setVisible(R.id.filter_view, true);
                    Glide.with(MyApplication.getContext())
                            .load(bean.vista_path)
                            .transform(new BitmapTransformation[]{
                                    new com.bumptech.glide.load.resource.bitmap.CenterCrop(MyApplication.getContext()),
                                    new RoundedCornersTransformation(MyApplication.getContext(), 4)
                            }).into((ImageView) helper.getView(R.id.content_image));
                    break;
                case "add":
                    helper.setVisible(R.id.head_icon, false);
                    helper.setVisible(R.id.order_text, false);
                    helper.setVisible(R.id.duration_text, false);
                    helper.setVisible(R.id.sign_icon, false);
                    helper.setVisible(R.id.filter_view, false);
                    Glide.with(MyApplication.getContext())
                            .load(Integer.valueOf(R.drawable.short_film_preview_add))
                            .transform(new BitmapTransformation[]{
                                    new com.bumptech.glide.load.resource.bitmap.CenterCrop(MyApplication.getContext()),
                                    new RoundedCornersTransformation(MyApplication.getContext(), 4)
                            }).diskCacheStrategy(DiskCacheStrategy.ALL).into((ImageView) helper.getView(R.id.content_image));

                    // The early return keeps the order and duration text off the add card.
                    return;
            }
            // Order labels are 1-based and space-padded, so position 0 shows "  1  ".
            helper.setText(R.id.order_text, "  " + String.valueOf(position + 1) + "  ");
            helper.setText(R.id.duration_text, bean.duration);

        }
    }

    /**
     * Gives every card the same left and bottom gap. Top and right offsets stay zero.
     */
    private class SegmentSpaceDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SegmentSpaceDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing;
            outRect.bottom = spacing;
        }
    }


    /**
     * The sheet opens showing the current state: original sound on or off, MV selected, and music
     * selected only when audio exists, no MV is used and noUserAudio is false. Toggling original
     * sound flips the mute flag, reapplies volumes and saves a temp draft while the sheet stays
     * open. The MV and music entries open their pickers and close the sheet.
     */
    private void showMusicSheet() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
        View contentMenu = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_music, null);
        final TextView orignSoundStatus = contentMenu.findViewById(R.id.tv_origin_sound_status);
        ImageView close = contentMenu.findViewById(R.id.iv_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    StatUtils.recordEvent(20703);
                    dialog.dismiss();
                }
            }
        });
        LinearLayout originSound = contentMenu.findViewById(R.id.ll_origin_sound);
        LinearLayout mv = contentMenu.findViewById(R.id.ll_mv);
        LinearLayout music = contentMenu.findViewById(R.id.ll_music);
        final ImageView originSoundImg = contentMenu.findViewById(R.id.iv_origin_sound);
        ImageView mvImg = contentMenu.findViewById(R.id.iv_mv);
        ImageView musicImg = contentMenu.findViewById(R.id.iv_music);
        boolean muteStatus = ShortFilmJSONManager.INS.getMuteStatus();
        if (muteStatus) {
            orignSoundStatus.setText("原声关");
            originSoundImg.setImageResource(R.mipmap.short_film_sound_original_close);
        } else {
            orignSoundStatus.setText("原声开");
            originSoundImg.setImageResource(R.mipmap.short_film_sound_original_open);
        }
        if (ShortFilmJSONManager.INS.hasMv()) {
            mvImg.setImageResource(R.mipmap.short_film_sound_mv_selected);
        } else {
            mvImg.setImageResource(R.mipmap.short_film_sound_mv);
        }
        if (ShortFilmJSONManager.INS.getAudiosSize() > 0 && !ShortFilmJSONManager.INS.hasMv() && !ShortFilmJSONManager.INS.noUserAudio) {
            musicImg.setImageResource(R.mipmap.short_film_sound_music_selected);
        } else {
            musicImg.setImageResource(R.mipmap.short_film_sound_music);
        }
        originSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatUtils.recordEvent(20700);
                boolean muteStatus = ShortFilmJSONManager.INS.getMuteStatus();
                if (muteStatus) {
                    ShortFilmJSONManager.INS.setOriginalMute(false);
                    orignSoundStatus.setText("原声开");
                    originSoundImg.setImageResource(R.mipmap.short_film_sound_original_open);
                    previewBox.applyVolumes();
                } else {
                    ShortFilmJSONManager.INS.setOriginalMute(true);
                    orignSoundStatus.setText("原声关");
                    originSoundImg.setImageResource(R.mipmap.short_film_sound_original_close);
                    previewBox.applyVolumes();
                }
                ShortFilmJSONManager.INS.saveTempDraft();
            }
        });
        mv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatUtils.recordEvent(20701);

                MvMusicSelectActivity.startForResult(ShortFilmEditMainActivity.this, 1);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatUtils.recordEvent(20702);
                // The total audio duration is divided by 1000 before being passed, so 65000
                // becomes 65.
                MultiMusicNewActivity.start(ShortFilmEditMainActivity.this,
                        ShortFilmJSONManager.INS.getTotalAudioDuration() / 1000,
                        ShortFilmJSONManager.INS.getMusicBeanList(),
                        null,
                        "short_film");
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(contentMenu);
        dialog.show();
    }

    /**
     * Only marks a refresh as pending. onStart performs it when this activity is visible again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CustomUseEvent event) {
        needsRefresh = true;
    }

    /**
     * Full teardown after a finished or unusable project: dismisses both dialogs, deletes the
     * working file and the saved draft, destroys the shared managers, releases the renderer and
     * finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FinishShortFilmEvent event) {
        dismissLoading();
        AppUtil.safeDismiss(closingDialog);
        closingDialog = null;
        deleteDraftFile();
        ShortFilmJSONManager.INS.deleteDraft();
        ShortFilmJSONManager.INS.destroy();
        VideoDetailEditManager.INS.destroy();
        FilmRenderManager.getInstance().release();//退出界面释放资源
        finish();
    }

    /**
     * Once the manager is destroyed, every touch is swallowed, so no input reaches the views
     * during teardown.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ShortFilmJSONManager.INS.isDestroyed()) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

}
