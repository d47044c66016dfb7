/*
 * Screen for choosing the single music track of an MV, backed by one of two stores picked by the
 * "category" extra: ShortFilmJSONManager when it is 1, and MediaSingleInstance otherwise. onCreate
 * runs in a set order. It snapshots the stored MV settings plus a Gson copy of the current music,
 * builds the views with the music list fragment, and adds MvStyleFragment. Only then does it wire
 * listeners, since the later steps use views from the earlier ones. musicBean is the working
 * choice, changed by setSelectedMusic and by EventBus offset and font events. Confirming stores
 * musicBean, and declining the back-button save prompt writes the entry snapshot back.
 */
package cn.galvivo.modules.album_new.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.MusicNetBeanResponse.MusicBean;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.model.bean.MvChangeEvent;
import cn.galvivo.modules.album_new.model.msgevent.MvFontChangeEvent;
import cn.galvivo.modules.album_new.model.msgevent.MvMusicChangeEvent;
import cn.galvivo.modules.album_new.model.msgevent.MvOffsetAdjustEvent;
import cn.galvivo.modules.album_new.ui.fragment.MvStyleFragment;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean.ShortFilmTemplateItemBean;
import cn.galvivo.modules.short_film.bean.TextFontBean;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.util.TimeFormatter;
import cn.galvivo.ui.fragment.MvMusicSearchFragment;
import cn.galvivo.ui.fragment.MvMusicSelectFragment;
import cn.galvivo.ui.handler.DraftHandler;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ToastUtil;

import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * MV音乐页面
 */
public class MvMusicSelectActivity extends BaseActivity {

    //页面实例
    private TopBar topBar;
    /**
     * Shown together with the MV row only while a track is chosen.
     */
    private ImageView shadowImage;
    private FrameLayout fragmentContainer;
    private View mvLayout;
    private TextView mvNameText;
    private TextView durationText;
    private ImageView closeButton;

    /**
     * List of tracks hosted in R.id.fl_mv, created once in initViews.
     */
    private MvMusicSelectFragment musicSelectFragment;
    /**
     * Search overlay hosted in R.id.fragment_container; it is null while hidden.
     */
    private MvMusicSearchFragment musicSearchFragment;

    //MV数据相关
    private int category = 0;
    /**
     * Independent copy of the track present on entry, written back when the user declines to save
     * on the back button.
     */
    private MusicBean selectedMusic;
    /**
     * Working choice; offset and font events change this object and not selectedMusic.
     */
    private MusicBean musicBean;
    /**
     * This field through templateItem are entry values read from ShortFilmJSONManager when
     * category is 1.
     */
    private String fontStyleSelectId; //MV字体样式
    private String mvPath; //MV本地路径
    private boolean availableState;
    private String alertMsg;
    private String cloudCode;
    private ShortFilmTemplateItemBean templateItem;
    /**
     * This field through mvAlertMessage are entry values from MediaSingleInstance for the album
     * path; templateItem is shared by both paths.
     */
    private String templateId; //MV模板ID
    private String templatePath;
    private String templateCloudCode;
    private boolean notAvailable;
    private String mvAlertMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_mv_music_select);

        // Step 1 读取参数
        readIntentState();

        // Step 2 初始化界面
        initViews();

        // Step 3 添加样式展示Fragment
        addStyleFragment();

        // Step 4 绑定相关的事件
        bindListeners();

    }

    /**
     * Hands the category and the working track to the style fragment under "mMvMusicBean". It then
     * calls setSelectedMusic, which needs initViews to have run because it writes to the top bar
     * and text views.
     */
    private void addStyleFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        MvStyleFragment mvStyleFragment = new MvStyleFragment();
        Bundle data = new Bundle();
        data.putInt("category", category);
        data.putParcelable("mMvMusicBean", musicBean);
        mvStyleFragment.setArguments(data);
        fragmentTransaction.add(R.id.fl_mv_style, mvStyleFragment);
        fragmentTransaction.commit();
        setSelectedMusic(musicBean);
    }

    /**
     * The confirm button and the MV row appear only when musicBean is set. This overrides the
     * VISIBLE that setSelectedMusic always sets first.
     */
    private void updateMvViews() {
        if (musicBean != null) {
            topBar.rightButton.setVisibility(View.VISIBLE);
            topBar.rightButton.setEnabled(true);
            mvLayout.setVisibility(View.VISIBLE);
            shadowImage.setVisibility(View.VISIBLE);
        } else {
            topBar.rightButton.setVisibility(View.INVISIBLE);
            topBar.rightButton.setEnabled(false);
            mvLayout.setVisibility(View.GONE);
            shadowImage.setVisibility(View.GONE);
        }
    }

    private void bindListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearMvSelection();
            }
        });
        topBar.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyAndFinish();
                StatUtils.recordEvent(51501002);
            }
        });
        topBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If a track was present on entry or is chosen now, leaving asks whether to save;
                // otherwise the screen just closes.
                if (selectedMusic != null || musicBean != null) {
                    confirmSave();
                } else {
                    finish();
                }
                StatUtils.recordEvent(51501001);
            }
        });
    }

    /**
     * Clears the backing store right away, not just the working track. Declining to save on back
     * later restores the entry snapshot through saveMvSelection.
     */
    private void clearMvSelection() {
        StatUtils.recordEvent(51501005);
        if (category == 1) { //如果是微电影选择的音乐
            ShortFilmJSONManager.INS.setMvFontStyleSelectId("");
            ShortFilmJSONManager.INS.setMvPath("");
            ShortFilmJSONManager.INS.setMvAvailableState(false);
            ShortFilmJSONManager.INS.setMvAlertMsg("");
            ShortFilmJSONManager.INS.setMvCloudCode("");
            ShortFilmJSONManager.INS.setMvTemplateInfo(null);
            ShortFilmJSONManager.INS.addMvMusic(null);
        } else { //如果是相册选择的音乐
            MediaSingleInstance.INSTANCE.mvTemplateId = "";
            MediaSingleInstance.INSTANCE.mvTemplatePath = "";
            MediaSingleInstance.INSTANCE.mvTemplateCloudCode = "";
            MediaSingleInstance.INSTANCE.mvNotAvalible = false;
            MediaSingleInstance.INSTANCE.mvAlertMsg = "";
            MediaSingleInstance.INSTANCE.mvMusicBean = null;
            MediaSingleInstance.INSTANCE.mv_data = null;
        }
        setSelectedMusic(null);
    }

    /**
     * Yes keeps the current choice via applyAndFinish. No restores the settings read on entry, so
     * a clear done on this screen is undone.
     */
    private void confirmSave() {
        MessageDialog.showConfirm(this, "是否保存当前操作", new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                applyAndFinish();
                finish();
                StatUtils.recordEvent(51501010);
            }

            @Override
            public void onNegative() {
                saveMvSelection();
                finish();
                StatUtils.recordEvent(51501009);
            }
        });
    }

    private void initViews() {
        topBar = (TopBar) findViewById(R.id.tb_bar);
        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        mvLayout = findViewById(R.id.ll_mv);
        mvNameText = (TextView) findViewById(R.id.tv_mv_name);
        durationText = (TextView) findViewById(R.id.tv_music_duration);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        shadowImage = (ImageView) findViewById(R.id.iv_shadow);
        topBar.rightButton.setTextColor(Color.parseColor("#f55a45"));
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        musicSelectFragment = new MvMusicSelectFragment();
        fragmentTransaction.add(R.id.fl_mv, musicSelectFragment);
        fragmentTransaction.commit();
    }

    /**
     * 读取MV相关的数据
     */
    private void readIntentState() {
        // Without extras, category stays 0 and the MediaSingleInstance path is used.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            category = extras.getInt("category");
        }
        if (category == 1) {
            musicBean = ShortFilmJSONManager.INS.getMvMusicBean();
            fontStyleSelectId = ShortFilmJSONManager.INS.getMvFontStyleSelectId();
            mvPath = ShortFilmJSONManager.INS.getMvPath();
            availableState = ShortFilmJSONManager.INS.getMvAvailableState();
            alertMsg = ShortFilmJSONManager.INS.getMvAlertMsg();
            cloudCode = ShortFilmJSONManager.INS.getMvCloudCode();
            templateItem = ShortFilmJSONManager.INS.getMvTemplate();
        } else {
            templateId = MediaSingleInstance.INSTANCE.mvTemplateId;
            templatePath = MediaSingleInstance.INSTANCE.mvTemplatePath;
            templateCloudCode = MediaSingleInstance.INSTANCE.mvTemplateCloudCode;
            notAvailable = MediaSingleInstance.INSTANCE.mvNotAvalible;
            mvAlertMessage = MediaSingleInstance.INSTANCE.mvAlertMsg;
            musicBean = MediaSingleInstance.INSTANCE.mvMusicBean;
            templateItem = MediaSingleInstance.INSTANCE.mv_data;
        }
        // A Gson round trip makes a separate copy, so later offset or font edits on musicBean do
        // not reach selectedMusic. A null musicBean gives a null copy.
        String musicStr = new Gson().toJson(musicBean);
        selectedMusic = new Gson().fromJson(musicStr, MusicBean.class);
    }

    /**
     * Writes back every value captured in readIntentState. Category 1 commits and returns result
     * 666. The album path marks MV music, saves the draft and posts MvChangeEvent.
     */
    private void saveMvSelection() {
        if (category == 1) {
            ShortFilmJSONManager.INS.setMvFontStyleSelectId(fontStyleSelectId);
            ShortFilmJSONManager.INS.setMvPath(mvPath);
            ShortFilmJSONManager.INS.setMvAvailableState(availableState);
            ShortFilmJSONManager.INS.setMvAlertMsg(alertMsg);
            ShortFilmJSONManager.INS.setMvCloudCode(cloudCode);
            ShortFilmJSONManager.INS.setMvTemplateInfo(templateItem);
            ShortFilmJSONManager.INS.addMvMusic(selectedMusic);
            ShortFilmJSONManager.INS.commitMv();
            setResult(666);
        } else {
            MediaSingleInstance.INSTANCE.mvTemplateId = templateId;
            MediaSingleInstance.INSTANCE.mvTemplatePath = templatePath;
            MediaSingleInstance.INSTANCE.mvTemplateCloudCode = templateCloudCode;
            MediaSingleInstance.INSTANCE.mvNotAvalible = notAvailable;
            MediaSingleInstance.INSTANCE.mvAlertMsg = mvAlertMessage;
            MediaSingleInstance.INSTANCE.mv_data = templateItem;
            MediaSingleInstance.INSTANCE.isMvMusic = true;
            MediaSingleInstance.INSTANCE.mvMusicBean = selectedMusic;
            DraftHandler.INS.setSaveDraft(true);
            DraftHandler.INS.saveDraft();
            EventBus.getDefault().post(new MvChangeEvent(""));
        }
    }

    /**
     * Stores only the working track; the other MV fields keep whatever the store holds now.
     * Category 1 returns result 666 to a caller that used startForResult.
     */
    private void applyAndFinish() {
        if (category == 1) {
            ShortFilmJSONManager.INS.addMvMusic(musicBean);
            ShortFilmJSONManager.INS.commitMv();
            setResult(666);
            finish();
        } else {
            MediaSingleInstance.INSTANCE.isMvMusic = true;
            MediaSingleInstance.INSTANCE.mvMusicBean = musicBean;
            DraftHandler.INS.setSaveDraft(true);
            DraftHandler.INS.saveDraft();
            EventBus.getDefault().post(new MvChangeEvent(""));
            finish();
        }
    }

    /**
     * Offset changes apply only to the working track and are ignored when there is none.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MvOffsetAdjustEvent adjust) {
        if (adjust == null || musicBean == null) {
            return;
        }
        musicBean.offset = adjust.offset;
    }

    /**
     * A null font clears the track's font, while a non-null one replaces it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MvFontChangeEvent event) {
        if (event != null && musicBean != null) {
            TextFontBean.Font font = event.getFont();
            if (font != null) {
                musicBean.fontInfo = font;
            } else {
                musicBean.fontInfo = null;
            }
        }
    }

    /**
     * Creates a new search fragment on each call and overlays it, giving it the visible hint and
     * taking it from the list fragment.
     */
    public void showSearchFragment() {
        StatUtils.recordEvent(51501003);
        fragmentContainer.setVisibility(View.VISIBLE);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        musicSearchFragment = MvMusicSearchFragment.newInstance();
        fragmentTransaction.add(R.id.fragment_container, musicSearchFragment);
        fragmentTransaction.commit();
        musicSelectFragment.setUserVisibleHint(false);
        musicSearchFragment.setUserVisibleHint(true);
    }

    /**
     * Removes the overlay with commitAllowingStateLoss and drops the reference. It can be called
     * when nothing is shown, since the container is hidden either way.
     */
    public void hideSearchFragment() {
        if (musicSearchFragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(musicSearchFragment);
            fragmentTransaction.commitAllowingStateLoss();
            musicSearchFragment.onDestroy();
            musicSearchFragment = null;
        }
        fragmentContainer.setVisibility(View.GONE);
    }

    /**
     * Sets the working track and updates the MV row. It posts MvMusicChangeEvent so subscribers
     * see the current choice, and null shows the one-track hint instead of a name.
     */
    public void setSelectedMusic(MusicBean bean) {
        musicBean = bean;
        topBar.rightButton.setVisibility(View.VISIBLE);
        if (bean != null) {
            mvNameText.setText(bean.name);
            durationText.setText(TimeFormatter.formatDuration(bean.duration));
            ToastUtil.showToast(this, "已添加:" + bean.name);
        } else {
            mvNameText.setText("温馨提示：MV只能添加一首");
            durationText.setText("");
        }
        updateMvViews();
        EventBus.getDefault().post(new MvMusicChangeEvent(musicBean));
    }

    /**
     * Always allows leaving.
     */
    public boolean allowsExit() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call at the start of onCreate, so this screen stops receiving
        // offset and font events once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Opens the screen without expecting a result.
     */
    public static void start(Context context, int category) {
        Intent intent = new Intent(context, MvMusicSelectActivity.class);
        intent.putExtra("category", category);
        context.startActivity(intent);
    }

    /**
     * Uses request code 4392; with category 1, confirming or saving sets result 666.
     */
    public static void startForResult(BaseActivity context, int category) {
        Intent intent = new Intent(context, MvMusicSelectActivity.class);
        intent.putExtra("category", category);
        context.startActivityForResult(intent, 4392);
    }
}
