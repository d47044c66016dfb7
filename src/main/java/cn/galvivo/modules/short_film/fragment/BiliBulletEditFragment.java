/*
 * Shows a bottom-sheet editor for the text of one film scenario, with a live video preview of the
 * result. A sticky EventBus event supplies the scenario. The handler wraps it in a new film that
 * holds only that scenario and a default audio track, then sets up the editors that suit the
 * scenario's type. When the effect, color or font panel changes, or when the soft keyboard closes
 * after an edit, the code changes scenario 0's data. It then serializes that data to JSON, hands
 * it to the render manager at previewIndex and reloads the preview. When the fragment is torn down
 * it posts a dismissal event, unregisters from the bus, interrupts the wait thread and removes the
 * layout listener.
 */
package cn.galvivo.modules.short_film.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.galvivo.R;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.short_film.bean.AudioJSONBean;
import cn.galvivo.modules.short_film.bean.PhotoJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.ShortFilmJSONBean;
import cn.galvivo.modules.short_film.bean.TextColorBean;
import cn.galvivo.modules.short_film.bean.TextFontBean;
import cn.galvivo.modules.short_film.bean.TextJSONBean;
import cn.galvivo.modules.short_film.bean.TextSpecialEffectBean;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.FontInfo;
import cn.galvivo.modules.short_film.event.BilibulletDialogMissEvent;
import cn.galvivo.modules.short_film.event.BilibulletEditEvent;
import cn.galvivo.modules.short_film.manager.FilmRenderManager;
import cn.galvivo.modules.short_film.manager.ShortFilmJsonCache;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.modules.short_film.view.BaseFilmPreviewBox;
import cn.galvivo.modules.short_film.view.BilibulletFeatureView;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.PinyinUtil;
import cn.galvivo.util.StatUtils;

import com.blankj.utilcode.util.ScreenUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BiliBulletEditFragment extends BottomSheetDialogFragment {

    @BindView(R.id.bbt_view)
    BilibulletFeatureView bbtView;
    @BindView(R.id.iv_close_window)
    ImageView ivCloseWindow;
    @BindView(R.id.preview_box)
    BaseFilmPreviewBox previewBox;
    @BindView(R.id.et_bilibullet)
    EditText etBilibullet;
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback;
    private LoadingDialog loadingDialog;
    private ShortFilmJSONBean shortFilm;
    /**
     * Static, so every instance shares it. It is passed both as the render-manager slot and as the
     * two index arguments of loadVideo, so the data update and the reload target the same item.
     */
    public static int previewIndex = 0;
    /**
     * Holds the scenario text as it was last pushed to the preview. onMessageEvent seeds it from
     * the scenario, so the first layout pass after the keyboard closes re-renders only if the user
     * changed something.
     */
    private String currentText = "";
    /**
     * This thread exists only while onMessageEvent waits for previewBox to be bound; onDestroy
     * interrupts it.
     */
    private Thread previewThread;
    private BottomSheetBehavior<View> bottomSheetBehavior;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private View contentView;
    /**
     * This is one dialog shared by the three feature callbacks; it is created lazily with one
     * message in onStart or with another in a callback, whichever runs first.
     */
    private LoadingDialog playerLoadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subscriber is sticky, so registering here can deliver the last posted
        // BilibulletEditEvent at once. onMessageEvent therefore checks contentView and previewBox
        // for null before it uses them.
        EventBus.getDefault().register(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //创建一个底部对话框
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialog);
        // The layout is inflated here rather than in onCreateView, and ButterKnife binds it below
        // so that bbtView and the other @BindView fields exist before listeners are attached to
        // them.
        contentView = View.inflate(getContext(), R.layout.activity_bilibullet_edit_activity, null);
        // Sets pan mode on the host activity's window, not on the dialog, so the window pans when
        // the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setContentView(contentView);
        ButterKnife.bind(this, contentView);

        bbtView.setOnChangeListener(new BilibulletFeatureView.FeatureChangeListener() {
            @Override
            public void onEffectSelected(TextSpecialEffectBean effect, int effectIndex) {
                AppUtil.safeShow(playerLoadingDialog);
                // The three callbacks all edit scenarios.get(0), which onMessageEvent makes the
                // film's only scenario.
                ScenariosJSONBean scenario = shortFilm.scenarios.get(0);
                if (playerLoadingDialog==null)
                    playerLoadingDialog = AppUtil.getProgressDialog(getActivity(), "\u52a0\u8f7d\u4e2d...");
                BiliBulletEditFragment.this.applyTextStyle(scenario, effect.value, effectIndex);
                // The data goes through a round trip: scenario.data is serialized to a JSON
                // string, parsed back to a JSON value and stored in render slot previewIndex, and
                // loadVideo then redraws from it. The same sequence appears in the other two
                // callbacks and in applyScenario and showPreview.
                FilmRenderManager.getInstance().updateUserData(ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson(scenario.data)), previewIndex);
                previewBox.loadVideo(null, previewIndex, previewIndex);
                AppUtil.safeDismiss(playerLoadingDialog);
            }

            @Override
            public void onColorSelected(TextColorBean.Color color, int colorIndex) {
                ScenariosJSONBean scenario = shortFilm.scenarios.get(0);
                if (playerLoadingDialog==null)
                    playerLoadingDialog = AppUtil.getProgressDialog(getActivity(), "\u52a0\u8f7d\u4e2d...");
                AppUtil.safeShow(playerLoadingDialog);
                // A null color stores a null text_color, which clears the color while still
                // recording colorIndex.
                if (color==null)
                    BiliBulletEditFragment.this.applyTextColor(scenario, (JsonObject) null, colorIndex);
                else
                    BiliBulletEditFragment.this.applyTextColor(scenario, color.json_data, colorIndex);
                FilmRenderManager.getInstance().updateUserData(ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson(scenario.data)), previewIndex);
                previewBox.loadVideo(null, previewIndex, previewIndex);
                AppUtil.safeDismiss(playerLoadingDialog);
            }

            @Override
            public void onFontSelected(TextFontBean.Font font, int fontIndex) {
                ScenariosJSONBean scenario = shortFilm.scenarios.get(0);
                if (playerLoadingDialog==null)
                    playerLoadingDialog = AppUtil.getProgressDialog(getActivity(), "\u52a0\u8f7d\u4e2d...");
                AppUtil.safeShow(playerLoadingDialog);
                if (font==null)
                    BiliBulletEditFragment.this.applyFont(scenario, null, fontIndex);
                else {
                    // Builds a local path by removing every ".gz" in config_path and prefixing
                    // rootDir; for example, "fonts/a.json.gz" becomes rootDir + "fonts/a.json".
                    // applyFont then reads that file through ShortFilmJsonCache.
                    String fontPath = AppConfig.rootDir + font.config_path.replace(".gz", "");
                    BiliBulletEditFragment.this.applyFont(scenario, fontPath, fontIndex);
                }
                FilmRenderManager.getInstance().updateUserData(ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson(scenario.data)), previewIndex);
                previewBox.loadVideo(null, previewIndex, previewIndex);
                AppUtil.safeDismiss(playerLoadingDialog);
            }
        });

        // The sheet behavior comes from contentView's parent, which exists only after the
        // setContentView call above, so this line must stay after it.
        bottomSheetBehavior = BottomSheetBehavior.from((View)contentView.getParent());

        // Once the soft keyboard is hidden, push the edited text into the preview
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // currentText holds the text last pushed to the preview, so a layout pass
                // re-renders only when the field differs from it.
                if (!com.blankj.utilcode.util.KeyboardUtils.isSoftInputVisible(getActivity())) {
                    String text = etBilibullet.getText().toString();
                    if (!text.equals(currentText)) {
                        currentText = text;
                        // By this point the text watcher has usually written each keystroke into
                        // the scenario already. This call writes the final text again and returns
                        // scenario 0, and applyScenario runs the render round trip on it.
                        applyScenario(updateContent(text));
                    }
                }
            }
        };

        // The listener is attached to the activity's decor view, so it runs on every layout pass
        // of the activity window, including the one that follows the keyboard closing. onDestroy
        // removes it.
        getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);


        return dialog;
    }

    /**
     * Pushes the scenario's current data to render slot previewIndex and reloads the preview,
     * without showing a loading dialog.
     */
    private void applyScenario(final ScenariosJSONBean scenario) {

        FilmRenderManager.getInstance().updateUserData(ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson(scenario.data)), previewIndex);
        previewBox.loadVideo(null, previewIndex, previewIndex);

    }

    @Override
    public void onStart() {
        super.onStart();
        // The loading dialog is created and shown only on the first onStart. The prepare callback
        // set in showPreview hides it once the preview is ready.
        if (loadingDialog==null) {
            loadingDialog = AppUtil.showProgressDialog(getActivity(), "\u52a0\u8f7d\u4e2d...");
            AppUtil.safeShow(loadingDialog);
        }
        if (playerLoadingDialog==null)
            playerLoadingDialog = AppUtil.getProgressDialog(getActivity(), "\u64ad\u653e\u5668\u51c6\u5907\u4e2d...");
        // Together with the peek height below, which is set to the full screen height, the
        // collapsed state opens the sheet over the whole screen.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // The sheet reaches the hidden state when it is dragged away or when the close
                // button sets it at onViewClicked. The player is released before the fragment
                // dismisses; any other state change only records a stat event.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    previewBox.releasePlayer();
                    dismiss();
                } else {
                    StatUtils.recordEvent(20813);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        };

        bottomSheetBehavior.setPeekHeight(ScreenUtils.getScreenHeight());
        bottomSheetBehavior.setBottomSheetCallback(bottomSheetCallback);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Preview playback follows the fragment's pause and resume.
        previewBox.pausePlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        previewBox.resumePlayback();
    }


    /**
     * Builds the single audio track that onMessageEvent gives every film: a local file under
     * rootDir with start 0, end -1 and an empty etag.
     */
    private AudioJSONBean createDefaultAudio() {
        String path = AppConfig.rootDir + "local/default_audio.m4a";
        AudioJSONBean audio = new AudioJSONBean();
        audio.local = true;
        audio.start = 0;
        audio.end = -1;
        audio.path = path;
        audio.etag = "";
        return audio;
    }


    /**
     * This handler runs on the main thread. Each event replaces shortFilm, so only the most
     * recently delivered scenario is edited and previewed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(final BilibulletEditEvent bilibulletEditEvent) {
        final ScenariosJSONBean scenariosJSONBean = bilibulletEditEvent.getScenariosJSONBean();
        this.shortFilm = new ShortFilmJSONBean();
        shortFilm.scenarios = new ArrayList<>();
        shortFilm.scenarios.add(scenariosJSONBean);
        shortFilm.audios = new ArrayList<>();
        shortFilm.audios.add(createDefaultAudio());

        // getContent returns null for types other than photo, video and text. In that case the
        // layout listener's equals test fails, and the first layout pass with the keyboard hidden
        // re-renders.
        this.currentText = getContent(scenariosJSONBean);

        // contentView is null until onCreateDialog has run; in that case only the film state is
        // set up here, and no views are touched.
        if (contentView != null) {
            final FrameLayout fl_container = (FrameLayout) contentView.findViewById(R.id.fl_common_container);
            final LinearLayout ll_header_container = (LinearLayout) contentView.findViewById(R.id.ll_header_container);
            // A header scenario gets four separate fields instead of the single edit field, and
            // the feature panel opens on the Font tab.
            if ("header".equals(scenariosJSONBean.type)) {
                ll_header_container.setVisibility(View.VISIBLE);
                fl_container.setVisibility(View.GONE);
                bbtView.selectDuangTab();
                bbtView.switchTab(BilibulletFeatureView.TAB.Font);
                final EditText et_title = (EditText) ll_header_container.findViewById(R.id.et_title);
                final EditText et_second_title = (EditText) ll_header_container.findViewById(R.id.et_second_title);
                final EditText et_author_name = (EditText) ll_header_container.findViewById(R.id.et_author_name);
                final EditText et_star = (EditText) ll_header_container.findViewById(R.id.et_star);
                final ScenariosJSONBean.HeadJSONBean headJSONBean = (ScenariosJSONBean.HeadJSONBean) scenariosJSONBean.data;
                et_title.setText(headJSONBean.title);
                et_second_title.setText(headJSONBean.sub_title);
                et_author_name.setText(headJSONBean.author_zh);
                et_star.setText(headJSONBean.star_zh);
                et_title.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The header watchers write each keystroke straight into the shared
                        // headJSONBean, so the text watchers themselves never trigger a preview
                        // render.
                        headJSONBean.title = s.toString();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                et_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            StatUtils.recordEvent(20807);
                        }
                    }
                });
                et_second_title.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        headJSONBean.sub_title = s.toString();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                et_second_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            StatUtils.recordEvent(20808);
                        }
                    }
                });
                et_author_name.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String author_zh = s.toString();
                        headJSONBean.author_zh = author_zh;
                        // The English-side field is derived from the Chinese text by PinyinUtil on
                        // every change, so the two fields stay in step.
                        headJSONBean.author_en = PinyinUtil.toPinyin(author_zh, false, true);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                et_star.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String star_zh = s.toString();
                        headJSONBean.star_zh = star_zh;
                        headJSONBean.star_en = PinyinUtil.toPinyin(star_zh, false, true);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

            } else if ("ae".equals(scenariosJSONBean.type)) {
                // An "ae" scenario gets no text editing. The feature panel and the common
                // container are made INVISIBLE, which keeps their layout space, and the header
                // block is removed.
                ll_header_container.setVisibility(View.GONE);
                fl_container.setVisibility(View.INVISIBLE);
                bbtView.setVisibility(View.INVISIBLE);
            } else {
                // This branch covers every other type, including photo, video and text, which
                // getContent and updateContent handle; it uses the single edit field and opens the
                // Duang tab.
                ll_header_container.setVisibility(View.GONE);
                fl_container.setVisibility(View.VISIBLE);
                bbtView.showDuangLabel();
                bbtView.switchTab(BilibulletFeatureView.TAB.Duang);

                etBilibullet.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(final CharSequence s, int start, int before, int count) {
                        // Each keystroke is stored through updateContent but not rendered.
                        // Rendering waits for the layout listener in onCreateDialog, which fires
                        // when the keyboard hides.
                        updateContent(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                etBilibullet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            StatUtils.recordEvent(20809);
                        }
                    }
                });

            }
        }

        // Non-empty text is copied into the edit field; when the watcher above is attached, this
        // call also stores the text through updateContent.
        if (CollectionUtil.isNotEmpty(currentText) && etBilibullet != null)
            etBilibullet.setText(currentText);

        // previewBox is null while the views are unbound. The thread checks every 100 ms and
        // starts the preview once ButterKnife has set the field.
        if (previewBox == null) {

            // Wait until the views are bound before preparing the preview
            previewThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (previewBox == null)
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    showPreview(scenariosJSONBean);
                }
            });
            previewThread.start();
        } else {
            showPreview(scenariosJSONBean);
        }

    }


    /**
     * Attaches a prepare callback that shows the startup loading dialog while the preview prepares
     * and hides it when ready. It then runs the same render round trip on the given scenario,
     * which is the same object as scenario 0.
     */
    private void showPreview(ScenariosJSONBean scenariosJSONBean) {

        previewBox.setOnPrepareCallback(new BaseFilmPreviewBox.PrepareListener() {
            @Override public void onPreparing() {
                AppUtil.safeShow(loadingDialog);
            }
            @Override public void onPrepared() {
                AppUtil.safeDismiss(loadingDialog);
            }
        });
        FilmRenderManager.getInstance().updateUserData(ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson(scenariosJSONBean.data)), previewIndex);
        previewBox.loadVideo(null, previewIndex, previewIndex);
    }

    /**
     * Clicks on both the close button and the edit field arrive here, but only the close button
     * has a case. Hiding the sheet triggers the callback in onStart, which releases the player and
     * dismisses.
     */
    @OnClick({R.id.iv_close_window, R.id.et_bilibullet})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_close_window:
                StatUtils.recordEvent(20806);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                break;
        }
    }

    /**
     * A null font_path leaves both font_json and fontInfo null, which clears the font. Otherwise
     * the font JSON is read from the cache and fontInfo records the path. The index is stored for
     * every type, including types that no case matches.
     */
    private void applyFont(ScenariosJSONBean scenario, String font_path, int text_font_index) {

        JsonObject font_json = null;

        if (font_path != null) {
            font_json = ShortFilmJsonCache.getInstance().getJsonObject(font_path);
        }

        switch (scenario.type) {
            case "photo":
                PhotoJSONBean photoJSONBean = (PhotoJSONBean) scenario.data;
                if (photoJSONBean != null) {
                    // Photo and video scenarios keep their styling on a nested text object, and it
                    // is updated only when both the data and that object exist.
                    if (photoJSONBean.text != null) {
                        photoJSONBean.text.font = font_json;
                        photoJSONBean.text.fontInfo = CollectionUtil.isNotEmpty(font_path) ? new FontInfo(font_path) : null;
                    }
                }
                break;
            case "video":
                VideoJSONBean videoJSONBean = (VideoJSONBean) scenario.data;
                if (videoJSONBean != null) {
                    if (videoJSONBean.text != null) {
                        videoJSONBean.text.font = font_json;
                        videoJSONBean.text.fontInfo = CollectionUtil.isNotEmpty(font_path) ? new FontInfo(font_path) : null;
                    }
                }
                break;
            case "text":
                TextJSONBean textJSONBean = (TextJSONBean) scenario.data;
                if (textJSONBean != null) {
                    textJSONBean.font = font_json;
                    textJSONBean.fontInfo = CollectionUtil.isNotEmpty(font_path) ? new FontInfo(font_path) : null;
                }


                break;
            case "header":
                // Unlike the other cases, the header data is written without a null check.
                ScenariosJSONBean.HeadJSONBean headJSONBean = (ScenariosJSONBean.HeadJSONBean) scenario.data;
                headJSONBean.font = font_json;
                headJSONBean.fontInfo = CollectionUtil.isNotEmpty(font_path) ? new FontInfo(font_path) : null;
                break;
        }
        scenario.text_font_index = text_font_index;
    }

    /**
     * The effect index is recorded before the switch, so it is saved for every type. Only photo
     * and video text objects receive the style string; the "text" case and unmatched types record
     * the index alone.
     */
    private void applyTextStyle(ScenariosJSONBean scenario, String style, int text_special_effect_index) {
        scenario.text_special_effect_index = text_special_effect_index;
        switch (scenario.type) {
            case "photo":
                PhotoJSONBean photoJSONBean = (PhotoJSONBean) scenario.data;
                if (photoJSONBean != null){
                    if (photoJSONBean.text != null) {
                        photoJSONBean.text.style = style;
                    }
                }
                break;
            case "video":
                VideoJSONBean videoJSONBean = (VideoJSONBean) scenario.data;
                if (videoJSONBean != null) {
                    if (videoJSONBean.text != null) {
                        videoJSONBean.text.style = style;
                    }
                }
                break;
            case "text":
                TextJSONBean textJSONBean = (TextJSONBean) scenario.data;

                break;
        }
    }

    /**
     * Mirrors applyFont for colors. Photo and video write to the nested text object, while text
     * and header data hold the color directly. The index is recorded after the switch for every
     * type.
     */
    private void applyTextColor(ScenariosJSONBean scenario, JsonObject text_color, int text_color_index) {
        switch (scenario.type) {
            case "photo":
                PhotoJSONBean photoJSONBean = (PhotoJSONBean) scenario.data;
                if (photoJSONBean != null) {
                    if (photoJSONBean.text != null) {
                        photoJSONBean.text.text_color = text_color;
                    }
                }
                break;
            case "video":
                VideoJSONBean videoJSONBean = (VideoJSONBean) scenario.data;
                if (videoJSONBean != null) {
                    if (videoJSONBean.text != null) {
                        videoJSONBean.text.text_color = text_color;
                    }
                }
                break;
            case "text":
                TextJSONBean textJSONBean = (TextJSONBean) scenario.data;
                textJSONBean.text_color = text_color;
                break;
            case "header":
                ScenariosJSONBean.HeadJSONBean headJSONBean = (ScenariosJSONBean.HeadJSONBean) scenario.data;
                if (headJSONBean != null) {
                    headJSONBean.text_color = text_color;
                }
                break;
        }
        scenario.text_color_index = text_color_index;
    }

    /**
     * Reads the editable text: content on the nested text object for photo and video, and
     * scenario_text for text. Returns null for other types, or when the photo or video data or its
     * text object is missing.
     */
    private String getContent(ScenariosJSONBean scenario) {
        switch (scenario.type) {
            case "photo":
                PhotoJSONBean photoJSONBean = (PhotoJSONBean) scenario.data;
                if (photoJSONBean != null){
                    if (photoJSONBean.text != null) {
                        return photoJSONBean.text.content;

                    }
                }
                break;
            case "video":
                VideoJSONBean videoJSONBean = (VideoJSONBean) scenario.data;
                if (videoJSONBean != null) {
                    if (videoJSONBean.text != null) {
                        return videoJSONBean.text.content;
                    }
                }
                break;
            case "text":
                TextJSONBean textJSONBean = (TextJSONBean) scenario.data;
                return textJSONBean.scenario_text;
        }
        return null;
    }

    /**
     * Writes content to the same field that getContent reads. It returns scenario 0 even when the
     * type matches no case, and returns null only when the film has no scenarios.
     */
    private ScenariosJSONBean updateContent(String content) {
        if (CollectionUtil.isNotEmpty(shortFilm.scenarios)) {
            ScenariosJSONBean scenario = shortFilm.scenarios.get(0);
            switch (scenario.type) {
                case "photo":
                    PhotoJSONBean photoJSONBean = (PhotoJSONBean) scenario.data;
                    if (photoJSONBean != null) {
                        if (photoJSONBean.text != null) {
                            photoJSONBean.text.content = content;
                        }
                    }
                    break;
                case "video":
                    VideoJSONBean videoJSONBean = (VideoJSONBean) scenario.data;
                    if (videoJSONBean != null) {
                        if (videoJSONBean.text != null) {
                            videoJSONBean.text.content = content;
                        }
                    }
                    break;
                case "text":
                    TextJSONBean textJSONBean = (TextJSONBean) scenario.data;
                    textJSONBean.scenario_text = content;
                    break;
            }
            return scenario;
        }
        return null;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the film built by onMessageEvent, then tells subscribers that the editor has
        // closed by posting the dismissal event with an empty string.
        this.shortFilm = null;
        EventBus.getDefault().post(new BilibulletDialogMissEvent(""));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the register call in onCreateView. The wait thread is interrupted, and the
        // global layout listener is removed from the activity's decor view, where it would
        // otherwise keep firing after the fragment is gone.
        EventBus.getDefault().unregister(this);
        if (previewThread != null)
            previewThread.interrupt();
        if (layoutListener != null)
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

}
