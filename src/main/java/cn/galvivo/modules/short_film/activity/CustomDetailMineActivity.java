/*
 * Shows a preview of one custom template task and lets the user use it, edit it or send a delete
 * request for it. The two start overloads pack the task, a mode value and, in the longer form, an
 * id and a list position into a nested "bundle" extra. onCreate reads those extras before it sets
 * up the top bar, the mode-dependent buttons and the click handlers. Reading the extras starts a
 * background load that fetches any text video, mask video or gzipped config that fails its check.
 * The load then builds a scenario, registers it with the shared ShortFilmJSONManager.INS and loads
 * the preview box by its index. The back and edit handlers later remove that scenario from the
 * manager again, and one loading dialog follows the load and the preview's prepare and seek
 * callbacks.
 */
package cn.galvivo.modules.short_film.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.eventbus.CustomDeleteEvent;
import cn.galvivo.bean.eventbus.CustomUseEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.short_film.bean.ConfigJSONBean;
import cn.galvivo.modules.short_film.bean.CustomJSONBean;
import cn.galvivo.modules.short_film.bean.CustomTaskInfo;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.ConfInfo;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.util.DownloadUtil;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.modules.short_film.view.BaseFilmPreviewBox;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.GzipUtils;
import cn.galvivo.util.StatUtils;

import com.google.gson.Gson;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class CustomDetailMineActivity extends BaseActivity implements BaseFilmPreviewBox.PrepareListener, BaseFilmPreviewBox.SeekListener, BaseFilmPreviewBox.SurfaceListener {

    @BindView(R.id.topBar)
    TopBar mTopBar;
    @BindView(R.id.btn_use)
    FrameLayout mBtnUse;
    @BindView(R.id.btn_edit)
    TextView mBtnEdit;
    @BindView(R.id.preview_box)
    BaseFilmPreviewBox mPreviewBox;

    private LoadingDialog loadingDialog;
    /**
     * Null until the background load returns a scenario; after that it is the same object that was
     * added to ShortFilmJSONManager.INS.
     */
    private ScenariosJSONBean scenario;
    private Button leftButton;
    private Button rightButton;
    private CustomTaskInfo taskInfo;
    /**
     * Mode switch read from the extras: 0 shows the delete button and hides edit, 1 hides delete
     * and shows edit. It keeps 1 when there is no bundle, and any other value leaves the layout's
     * defaults and records no stat event.
     */
    private int type = 1;
    private String aeId;
    /**
     * aeId and position are only written by the five-argument start; with the short start the
     * bundle lookups give null and 0.
     */
    private int position;

    /**
     * Always launches in mode 1 and sets no aeId or position.
     */
    public static void start(Activity from, CustomTaskInfo taskInfo) {
        Intent intent = new Intent(from, CustomDetailMineActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("customTaskInfo", taskInfo);
        bundle.putInt("type", 1);
        intent.putExtra("bundle", bundle);
        from.startActivity(intent);
    }

    /**
     * The key names here must match those read back in readIntentExtras.
     */
    public static void start(Activity from, CustomTaskInfo taskInfo, int type, String mAeId, int position) {
        Intent intent = new Intent(from, CustomDetailMineActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("customTaskInfo", taskInfo);
        bundle.putInt("type", type);
        bundle.putInt("position", position);
        bundle.putString("aeId", mAeId);
        intent.putExtra("bundle", bundle);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_detail_mine);
        ButterKnife.bind(this);

        // Order matters: type must be read before updateTitleAndButtons, and initTopBar must fill
        // leftButton and rightButton before updateTitleAndButtons and bindListeners use them.
        readIntentExtras();
        initTopBar();
        updateTitleAndButtons();
        bindListeners();
    }

    private void bindListeners() {
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only mode 0 records an event on back. In both modes the scenario this screen
                // registered is removed from the manager before finishing.
                switch (type) {
                    case 0:
                        StatUtils.recordEvent(21015);
                        break;
                    case 1:
                        break;
                }
                removeCurrentScenario();
                finish();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatUtils.recordEvent(21016);
                // Nothing is deleted here: the id and list position go out on the event bus for a
                // subscriber, and this screen just closes.
                EventBus.getDefault().post(new CustomDeleteEvent(aeId, position));
                finish();
            }
        });
        mBtnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit removes the preview scenario from the manager and opens the edit screen
                // without finishing this one.
                removeCurrentScenario();
                StatUtils.recordEvent(21010);
                CustomDetailEditActivity.start(CustomDetailMineActivity.this);
            }
        });
        mBtnUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type) {
                    case 0:
                        StatUtils.recordEvent(21017);
                        break;
                    case 1:
                        StatUtils.recordEvent(21009);
                        break;
                }
                // Unlike back and edit, use leaves the loaded scenario registered in the manager
                // when it opens the main editing screen.
                EventBus.getDefault().post(new CustomUseEvent(""));
                ShortFilmEditMainActivity.start(CustomDetailMineActivity.this);
            }
        });
        // Registering this activity lets the preview's prepare and seek callbacks drive the shared
        // loading dialog.
        mPreviewBox.setOnProgressBarChangedCallback(this);
        mPreviewBox.setOnPrepareCallback(this);
        mPreviewBox.setOnSurfaceTextureListener(this);
    }

    private void removeCurrentScenario() {
        // An index of -1 is skipped, so this does nothing when no scenario was registered, for
        // example when the load has not produced one.
        int scenarioIndex = ShortFilmJSONManager.INS.getScenarioIndex(scenario);
        if (scenarioIndex != -1)
            ShortFilmJSONManager.INS.removeScenario(scenarioIndex);
    }

    private void initTopBar() {
        rightButton = mTopBar.getRightBtn();
        leftButton = mTopBar.getLeftBtn();
        mPreviewBox.hideFullScreenButton();
    }

    private void updateTitleAndButtons() {
        switch (type) {
            case 0:
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setText("删除");
                rightButton.setEnabled(true);
                rightButton.setTextColor(0xFFF55A45);
                mBtnEdit.setVisibility(View.GONE);
                mTopBar.setTitle("模版详情");
                break;
            case 1:
                rightButton.setVisibility(View.INVISIBLE);
                rightButton.setEnabled(false);
                mBtnEdit.setVisibility(View.VISIBLE);
                mTopBar.setTitle("我的定制");
                break;
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");
        // Without the bundle nothing loads: taskInfo stays null, type stays 1 and the preview
        // stays empty.
        if (bundle != null) {
            taskInfo = bundle.getParcelable("customTaskInfo");
            type = bundle.getInt("type");
            aeId = bundle.getString("aeId");
            position = bundle.getInt("position");
            loadScenarioAsync();
        }
    }

    // Downloads any missing template files, then builds a scenario from them for preview
    private void loadScenarioAsync() {
        new AsyncTask<CustomTaskInfo, Void, ScenariosJSONBean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected ScenariosJSONBean doInBackground(CustomTaskInfo... taskInfos) {

                // This is the taskInfo field's value at the moment execute was called.
                CustomTaskInfo taskInfo = taskInfos[0];

                // Local paths are AppConfig.rootDir plus the task's relative path; the same
                // strings are checked again after downloading.
                String textVideoPath = AppConfig.rootDir + taskInfo.getText_video_path();
                // A download happens only when the local file fails the etag check and the task
                // has a non-empty URL for it.
                if (!FileUtil.isValidFile(textVideoPath, taskInfo.getText_video_etag()) && !TextUtils.isEmpty(taskInfo.getText_video_url())) {
                    DownloadUtil.downloadFile(taskInfo.getText_video_url(), new File(textVideoPath), true);
                }

                String maskVideoPath = AppConfig.rootDir + taskInfo.getMask_video_path();
                if (!FileUtil.isValidFile(maskVideoPath, taskInfo.getMask_video_etag()) && !TextUtils.isEmpty(taskInfo.getMask_video_url())) {
                    DownloadUtil.downloadFile(taskInfo.getMask_video_url(), new File(maskVideoPath), true);
                }

                String configPath = AppConfig.rootDir + taskInfo.getConfig_path();
                // The config is checked on its decompressed name, with every ".gz" removed and no
                // etag; e.g. "t/conf.json.gz" is checked as "t/conf.json". Only after a fresh
                // download is it unzipped and parsed, and the resources it lists are fetched.
                if (!FileUtil.isValidFile(configPath.replace(".gz", "")) && !TextUtils.isEmpty(taskInfo.getConfig_url())) {
                    DownloadUtil.downloadFile(taskInfo.getConfig_url(), new File(configPath), true);
                    GzipUtils.unzipGzipFile(new File(configPath));
                    String content = ShortFilmJsonUtil.readFileToString(configPath.replace(".gz", ""));
                    ConfigJSONBean conf = new Gson().fromJson(content, ConfigJSONBean.class);
                    if (conf != null) {
                        DownloadUtil.downloadResources(conf.resource);
                    }
                }

                // All three files must pass their checks, or null is returned and no scenario is
                // registered.
                if ((FileUtil.isValidFile(textVideoPath, taskInfo.getText_video_etag())
                        && FileUtil.isValidFile(maskVideoPath, taskInfo.getMask_video_etag())
                        && FileUtil.isValidFile(configPath.replace(".gz", "")))) {
                    ScenariosJSONBean scenario = new ScenariosJSONBean();
                    CustomJSONBean data = new CustomJSONBean();
                    data.text_video = textVideoPath;
                    data.mask_video = maskVideoPath;
                    scenario.data = data;
                    scenario.type = "ae";
                    // json_conf comes from the decompressed file, while templateConf keeps the
                    // task's original config path and etag.
                    scenario.json_conf = ShortFilmJsonUtil.readJsonValueFromFile(configPath.replace(".gz", ""));
                    scenario.vista_path = taskInfo.getLogo_url();
                    scenario.templateConf = new ConfInfo();
                    scenario.templateConf.path = taskInfo.getConfig_path();
                    scenario.templateConf.etag = taskInfo.getConfig_etag();
                    scenario.templateConf.cloud_code = taskInfo.getCloud_code();
                    return scenario;
                }

                return null;
            }

            @Override
            protected void onPostExecute(ScenariosJSONBean scenario) {
                super.onPostExecute(scenario);
                if (scenario != null) {
                    CustomDetailMineActivity.this.scenario = scenario;
                    // The scenario must be added before its index is looked up, because that index
                    // is what the preview box is loaded with.
                    ShortFilmJSONManager.INS.addScenario(scenario);
                    int scenarioIndex = ShortFilmJSONManager.INS.getScenarioIndex(scenario);
                    mPreviewBox.loadVideo(null, scenarioIndex, scenarioIndex);
                    // The duration is read from the preview box straight after loadVideo and
                    // stored on the registered scenario.
                    scenario.duration = mPreviewBox.getTotalDuration();
                }
            }
        }.execute(taskInfo);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback pauses whenever the screen leaves the foreground; the player is only released
        // in onDestroy.
        mPreviewBox.pausePlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPreviewBox.releasePlayer();

    }

    /**
     * If a dialog is already showing, the method returns early, so repeated preparing and seek
     * callbacks don't stack dialogs. Otherwise one cancelable dialog is created if needed and
     * shown.
     */
    private void showLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = AppUtil.getCancelableProgressDialog(this, MyApplication.getContext().getString(R.string.loading));
        }
        AppUtil.safeShow(loadingDialog);
    }

    private void hideLoading() {
        // The field is cleared so that the next showLoading builds a new dialog.
        AppUtil.safeDismiss(loadingDialog);
        loadingDialog = null;
    }

    @Override
    public void onPreparing() {
        showLoading();
    }

    @Override
    public void onPrepared() {
        hideLoading();
    }

    @Override
    public void onSeekFinished() {
        // A finished seek reopens the dialog; in this class only onPrepared dismisses it.
        showLoading();
    }

    @Override
    public boolean isSurfaceHandled() {
        // Always reports the surface as handled; onSurfaceDestroyed below does nothing.
        return true;
    }

    @Override
    public void onSurfaceDestroyed() {
    }
}
