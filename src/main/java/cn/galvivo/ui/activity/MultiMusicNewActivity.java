/*
 * Screen for picking up to five background tracks, with a network tab and a local tab in a pager,
 * overlay fragments for categories and search, and a bottom panel listing the chosen tracks, which
 * can be reordered by long-press drag and deleted. The child fragments call back into addAudio,
 * canAddMoreAudio, showNetCategory, showSearchFragment and removeSubFragment, and those calls
 * change the shared selectedAudios list, totalDuration and the modified flag that the panel, the
 * OK button and back handling all read. The "type" extra decides how confirming or leaving hands
 * the selection on: a dispatch manager, an EventBus event, the short-film JSON store, or, for
 * story mode, a single pick that closes the screen at once. A recently-added history list is
 * loaded from the key-value store in onCreate, kept most-recent-first while the screen is open,
 * and written back in onDestroy.
 */
package cn.galvivo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.bean.MusicNetBeanResponse.MusicBean;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.album_new.model.msgevent.SelectMusicEvent;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.util.AudioBeanConverter;
import cn.galvivo.modules.story.model.event.StoryAudioEvent;
import cn.galvivo.net.retrofit.JsonUtils;
import cn.galvivo.ormlite.dao.KeyValueDao;
import cn.galvivo.server.bean.film.ResourceAudio;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.adapter.ItemTouchCallback;
import cn.galvivo.ui.adapter.ItemTouchCallback2;
import cn.galvivo.ui.adapter.ScrollStateListener;
import cn.galvivo.ui.fragment.MusicLocalFragment;
import cn.galvivo.ui.fragment.MusicNetFragment;
import cn.galvivo.ui.fragment.MusicSearchFragment;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.ToastUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements the pager listener to keep the tab headers in sync with swipes, and a single click
 * listener that dispatches on view id for every clickable view on the screen.
 */
public class MultiMusicNewActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Read from the "video_duration" extra and left at 0 when it is missing; a value of 0 or less
     * drops the "/total" suffix from the duration label and turns off the over-length highlight.
     */
    private int videoDuration;

    /**
     * Besides picking the confirm and back paths, "story" hides the OK button and makes addAudio
     * post its event and finish without building a selection.
     */
    private String type; // video, album, short_film, story

    // tabs
    private TextView netTab, localTab;
    private View netLine, localLine;
    /**
     * Index into both the pager and the fragments list: 0 is the network tab, 1 the local tab.
     */
    private int currentTab;

    private ViewPager viewPager;
    private List<BaseFragment> fragments;
    /**
     * Non-null only while a category overlay is shown in fragmentContainer; onBackPressed hands
     * back presses to it first, and removeSubFragment clears it.
     */
    private MusicNetFragment netFragment;
    /**
     * Non-null only while the search overlay is shown; it takes back presses before netFragment
     * does.
     */
    private MusicSearchFragment searchFragment;
    /**
     * Set by adding, deleting or reordering a track, and never cleared here; when true and no
     * overlay is open, back asks whether to save.
     */
    private boolean modified;

    private FrameLayout fragmentContainer;

    private TextView okButton;
    private View popHelpBox;
    private View selectMusicBox;
    private ImageView triangle;
    private TextView selectTip;
    /**
     * False means the collapsed 86dp summary (count and duration); true means the 166dp panel with
     * the draggable list.
     */
    private boolean expanded;

    private ImageView musicIcon;
    private TextView selectInfo; // 已选择N首音乐
    private TextView selectDuration;
    /**
     * Running sum of end minus start over the selected tracks, kept up by addAudio and the delete
     * click; refreshSelectPanel fills it from scratch only when it is 0.
     */
    private int totalDuration;
    private TextView noneSelectInfo; // 未选择音乐...
    private RecyclerView selectRecyclerView;
    private SelectMusicAdapter selectAdapter;
    /**
     * Backs SelectMusicAdapter directly, so every structural change to it must be followed by a
     * notify call on selectAdapter; addAudio stores clones rather than the caller's beans.
     */
    private List<MusicNetBeanResponse.MusicBean> selectedAudios;
    /**
     * Most recent first and trimmed to 20 entries; it can be handed to a history category overlay
     * and is saved as JSON in onDestroy.
     */
    private List<MusicNetBeanResponse.MusicBean> historyAudios;

    /**
     * Last source and target passed to onItemMove during the current drag; both are reset to -1
     * when a new drag starts in onRefreshStateChanged.
     */
    private int dragFrom = -1;
    private int dragTo = -1;

    /**
     * The holder whose shake animation is running, so the end of the drag can stop it even if a
     * different holder ends up at that position.
     */
    private SelectMusicViewHolder dragHolder;

    // guide
    private View guideBox1, guideBox2, guideBox3;
    /**
     * Limits the third guide to at most one showing per activity instance, however many tracks are
     * added after the second.
     */
    private boolean guideShown;

    /**
     * Launches with the current selection and type, with no result expected; the same extras are
     * read back in onCreate.
     */
    public static void start(Context context, int videoDuration, ArrayList<MusicNetBeanResponse.MusicBean> selectedAudios,
                             String code, String type) {
        Intent intent = new Intent(context, MultiMusicNewActivity.class);
        intent.putExtra("video_duration", videoDuration);
        intent.putParcelableArrayListExtra("select_audios", selectedAudios);
        intent.putExtra(BaseActivity.actCodeExtra, code);
        intent.putExtra("type", type);
        PushHelper.startActivity(context, intent, false);
    }

    /**
     * Same extras as start, but launched for a result with request code 4391; the short_film path
     * ends with result code 666.
     */
    public static void startForResult(BaseActivity context, int videoDuration, ArrayList<MusicNetBeanResponse.MusicBean> selectedAudios,
                             String code, String type) {
        Intent intent = new Intent(context, MultiMusicNewActivity.class);
        intent.putExtra("video_duration", videoDuration);
        intent.putParcelableArrayListExtra("select_audios", selectedAudios);
        intent.putExtra(BaseActivity.actCodeExtra, code);
        intent.putExtra("type", type);
        context.startActivityForResult(intent, 4391);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_music_new);

        videoDuration = getIntent().getIntExtra("video_duration", 0);

        // The caller's list is used as the working selection, and a missing extra becomes an empty
        // list so later size and add calls have something to act on.
        selectedAudios = getIntent().getParcelableArrayListExtra("select_audios");
        type = getIntent().getStringExtra("type");
        if (selectedAudios == null) {
            selectedAudios = new ArrayList<>();
        }

        /*---top---*/
        findViewById(com.moxin.caipai.R.id.img_back).setOnClickListener(this);

        // tabs
        netTab = (TextView) findViewById(R.id.tv_net);
        netTab.setOnClickListener(this);
        localTab = (TextView) findViewById(R.id.tv_local);
        localTab.setOnClickListener(this);
        netLine = findViewById(R.id.line_net);
        localLine = findViewById(R.id.line_local);
        okButton = (TextView) findViewById(R.id.tv_ok);
        okButton.setOnClickListener(this);
        // Story mode picks one track by tapping it, so there is nothing for a confirm button to
        // do.
        if ("story".equals(type)) {
            okButton.setVisibility(View.INVISIBLE);
        }

        viewPager = (ViewPager) findViewById(R.id.view_pager);

        fragments = new ArrayList<>();
        // Tab 0 is the top-level network list; the same fragment class is also built in
        // showNetCategory as an overlay for a single category.
        fragments.add(MusicNetFragment.newInstance(true, null, false));
        fragments.add(MusicLocalFragment.newInstance());
        CommonFragmentPagerAdapter adapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);

        // Applies currentTab (0 at start) to the pager and the tab underline before any page
        // change has fired.
        refreshTabs();

        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        // The listener does nothing, but being clickable makes the overlay container take taps so
        // they do not reach the pager underneath.
        fragmentContainer.setOnClickListener(this);

        // music help
        popHelpBox = findViewById(R.id.music_pop_help_box);
        popHelpBox.setOnClickListener(this);
        findViewById(R.id.music_pop_close).setOnClickListener(this);

        // select music box
        selectMusicBox = findViewById(R.id.select_music_box);
        triangle = (ImageView) findViewById(R.id.img_triangle);
        triangle.setOnClickListener(this);
        selectTip = (TextView) findViewById(R.id.tv_select_tip);
        selectTip.setOnClickListener(this);
        findViewById(R.id.img_music_help).setOnClickListener(this);

        musicIcon = (ImageView) findViewById(R.id.img_music_onte);
        selectInfo = (TextView) findViewById(R.id.tv_select_info);
        selectDuration = (TextView) findViewById(R.id.tv_select_duration);
        noneSelectInfo = (TextView) findViewById(R.id.tv_none_select_info);
        selectRecyclerView = (RecyclerView) findViewById(R.id.select_recyclerView);
        // Horizontal strip; its items are spaced by the decoration below.
        selectRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        selectAdapter = new SelectMusicAdapter();
        selectRecyclerView.setAdapter(selectAdapter);
        // Long-press drag is switched on and swipe off through the ItemTouchCallback methods of
        // SelectMusicAdapter.
        ItemTouchCallback2 touchCallback = new ItemTouchCallback2(selectAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(selectRecyclerView);
        final int padding = AppUtil.dp2px(14);
        final int halfPadding = padding / 2;
        // first and last items get the full padding on their outer edge
        selectRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // With padding 14dp and halfPadding 7dp, the first item gets 14 on the left and the
                // last gets 14 on the right. Neighbours add 7 plus 7, so every gap is 14 as well.
                // A single item takes the first branch: 14 left, 7 right.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = padding;
                    outRect.right = halfPadding;
                } else if (parent.getChildAdapterPosition(view) == selectAdapter.getItemCount() - 1) {
                    outRect.left = halfPadding;
                    outRect.right = padding;
                } else {
                    outRect.left = outRect.right = halfPadding;
                }
            }
        });

        // Draws the collapsed panel and, with a non-empty starting selection, works out
        // totalDuration for the first time.
        refreshSelectPanel();

        // Forced, so a screen opened with no tracks starts with a grey, unselected OK button that
        // the tv_ok case ignores.
        refreshOkButton(true);

        // History must be loaded before any addAudio call, which edits it in place.
        loadHistory();

        // guide
        guideBox1 = findViewById(R.id.guide_box1);
        guideBox1.setOnClickListener(this);
        findViewById(R.id.guide_know1).setOnClickListener(this);
        guideBox2 = findViewById(R.id.guide_box2);
        guideBox2.setOnClickListener(this);
        findViewById(R.id.guide_know2).setOnClickListener(this);
        guideBox3 = findViewById(R.id.guide_box3);
        guideBox3.setOnClickListener(this);
        findViewById(R.id.guide_know3).setOnClickListener(this);
        // The first guide shows until its button is pressed; each guide preference defaults to
        // true, meaning it has not been seen yet.
        if (MyPreference.INSTANCE.getAttributeBoolean(MyPreference.INSTANCE.guide_music_1, true)) {
            guideBox1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the JSON saved by onDestroy under "music_new_history" and parses it as a LinkedList;
     * with nothing stored it starts an empty list.
     */
    private void loadHistory() {
        String collection = KeyValueDao.getInstance().findByKey("music_new_history");
        if (CollectionUtil.isNotEmpty(collection)) {
            Gson gson = new Gson();
            historyAudios = gson.fromJson(collection,
                    new TypeToken<LinkedList<MusicNetBeanResponse.MusicBean>>() {}.getType());
        } else {
            historyAudios = new LinkedList<>();
        }
    }

    /**
     * Moves the pager and the tab highlight together; it is called both from tab clicks and from
     * onPageSelected when the user swipes.
     */
    private void refreshTabs() {
        viewPager.setCurrentItem(currentTab);
        netTab.setSelected(currentTab == 0);
        localTab.setSelected(currentTab == 1);
        netLine.setVisibility(currentTab == 0 ? View.VISIBLE : View.GONE);
        localLine.setVisibility(currentTab == 1 ? View.VISIBLE : View.GONE);
    }

    // on the initial call an empty selection disables the button; any later change enables it
    private void refreshOkButton(boolean force) {
        // Red and selected marks the button as active, and the tv_ok case acts only when
        // isSelected is true.
        if (force && CollectionUtil.isEmpty(selectedAudios)) {
            okButton.setTextColor(Color.parseColor("#8e9197"));
            okButton.setSelected(false);
        } else {
            okButton.setTextColor(Color.parseColor("#f55a45"));
            okButton.setSelected(true);
        }
    }

    /**
     * Converts the whole selection, in its current order, and hands it to the short-film JSON
     * manager.
     */
    private void saveToShortFilm() {
        ShortFilmJSONManager.INS.addAudioList(AudioBeanConverter.toAudioBeans(selectedAudios), false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.moxin.caipai.R.id.img_back:
                onBackPressed();
                break;
            case R.id.tv_net:
                if (currentTab != 0) {
                    currentTab = 0;
                    refreshTabs();
                }
                break;
            case R.id.tv_local:
                if (currentTab != 1) {
                    currentTab = 1;
                    refreshTabs();
                }
                break;
            case R.id.music_pop_close:
                popHelpBox.setVisibility(View.GONE);
                break;
            case R.id.img_music_help:
                popHelpBox.setVisibility(View.VISIBLE);
                break;
            case R.id.img_triangle:
            case R.id.tv_select_tip:
                toggleExpanded();
                break;
            // These cases only swallow the tap: the overlay and guide backgrounds are clickable so
            // touches cannot reach what lies underneath.
            case R.id.fragment_container:
            case R.id.guide_box1:
                break;
            case R.id.guide_know1:
                guideBox1.setVisibility(View.GONE);
                MyPreference.INSTANCE.setAttributeBoolean(MyPreference.INSTANCE.guide_music_1, false);
                // Dismissing the first guide leads straight into the second, unless the second was
                // already dismissed in an earlier run.
                if (MyPreference.INSTANCE.getAttributeBoolean(MyPreference.INSTANCE.guide_music_2, true)) {
                    guideBox2.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.guide_box2:
                break;
            case R.id.guide_know2:
                guideBox2.setVisibility(View.GONE);
                MyPreference.INSTANCE.setAttributeBoolean(MyPreference.INSTANCE.guide_music_2, false);
                break;
            case R.id.guide_box3:
                break;
            case R.id.guide_know3:
                guideBox3.setVisibility(View.GONE);
                MyPreference.INSTANCE.setAttributeBoolean(MyPreference.INSTANCE.guide_music_3, false);
                break;

            case R.id.tv_ok:
                // The button is active once anything has been added or removed, or when the screen
                // opened with a non-empty selection.
                if (okButton.isSelected()) {
                    // Each type hands the list on differently: video goes to the dispatch manager,
                    // album posts a SelectMusicEvent of converted ResourceAudio objects, and
                    // short_film writes to the JSON store and returns result code 666. Story has
                    // no branch because its button is hidden.
                    if (type.equals("video")) {
                        ActivityDispatchManager.INS.done(MultiMusicNewActivity.this, selectedAudios);
                    } else if (type.equals("album")) {
                        List<ResourceAudio> resourceAudios = new ArrayList<>();
                        for (int i = 0; i < selectedAudios.size(); i++) {
                            resourceAudios.add(selectedAudios.get(i).musicBeanTransResourceAudio());
                        }
                        SelectMusicEvent musicEvent = new SelectMusicEvent("");
                        musicEvent.audioList = resourceAudios;
                        EventBus.getDefault().post(musicEvent);
                        finish();
                    } else if (type.equals("short_film")) {
                        saveToShortFilm();
                        setResult(666);
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * Back is resolved in order: an open search overlay, then an open category overlay, then an
     * unsaved-changes dialog, then leaving according to type.
     */
    @Override
    public void onBackPressed() {
        if (searchFragment != null) {
            searchFragment.onBack();
        } else if (netFragment != null) {
            netFragment.onBack();
        } else if (modified) {
            // The right button saves through the same per-type paths as tv_ok; the left button
            // leaves without saving.
            final MessageDialog messageDialog = new MessageDialog(activity);
            messageDialog.setContentText("是否保存本次修改？");
            messageDialog.setLeftText("放弃修改");
            messageDialog.setRightText("保存修改");
            messageDialog.show();
            messageDialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    if (type.equals("video")) {
                        ActivityDispatchManager.INS.done(MultiMusicNewActivity.this, selectedAudios);
                    } else if (type.equals("album")) {
                        List<ResourceAudio> resourceAudios = new ArrayList<>();
                        for (int i = 0; i < selectedAudios.size(); i++) {
                            resourceAudios.add(selectedAudios.get(i).musicBeanTransResourceAudio());
                        }
                        SelectMusicEvent musicEvent = new SelectMusicEvent("");
                        musicEvent.audioList = resourceAudios;
                        EventBus.getDefault().post(musicEvent);
                        finish();
                    } else if (type.equals("short_film")) {
                        saveToShortFilm();
                        setResult(666);
                        finish();
                    }
                }

                @Override
                public void onNegative() {
                    if (type.equals("video")) {
                        // For video, the dispatch manager gets first say on going back, and the
                        // activity finishes itself only when back returns false.
                        if (!ActivityDispatchManager.INS.back(MultiMusicNewActivity.this)) {
                            finish();
                        }
                    } else if (type.equals("album")) {
                        finish();
                    } else if (type.equals("short_film")) {
                        finish();
                    } else if ("story".equals(type)) {
                        finish();
                    }
                }
            });
        } else {
            // No changes were made, so this leaves the same way as the dialog's discard button.
            if (type.equals("video")) {
                if (!ActivityDispatchManager.INS.back(MultiMusicNewActivity.this)) {
                    finish();
                }
            } else if (type.equals("album")) {
                finish();
            } else if (type.equals("short_film")) {
                finish();
            } else if ("story".equals(type)) {
                finish();
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (currentTab != position) {
            currentTab = position;
            refreshTabs();
        }
        // Tells the newly shown tab fragment that it is visible; the show methods below set the
        // hint to false when an overlay covers it.
        fragments.get(position).setUserVisibleHint(true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Flips the mode and redraws; addAudio also uses it to open the panel the first time a track
     * is added.
     */
    private void toggleExpanded() {
        expanded = !expanded;
        refreshSelectPanel();
    }

    /**
     * Redraws the selection panel from expanded, selectedAudios and totalDuration, changing its
     * height and which child views are visible.
     */
    private void refreshSelectPanel() {
        triangle.setSelected(expanded);

        ViewGroup.LayoutParams lp = selectMusicBox.getLayoutParams();
        if (expanded) {
            // The expanded panel shows the draggable list, or the empty message when nothing is
            // selected.
            lp.height = AppUtil.dp2px(166);
            selectTip.setText("长按调整顺序");
            musicIcon.setVisibility(View.GONE);
            selectInfo.setVisibility(View.GONE);
            selectDuration.setVisibility(View.GONE);

            if (CollectionUtil.isNotEmpty(selectedAudios)) {
                selectRecyclerView.setVisibility(View.VISIBLE);
                noneSelectInfo.setVisibility(View.GONE);
            } else {
                selectRecyclerView.setVisibility(View.GONE);
                noneSelectInfo.setVisibility(View.VISIBLE);
            }
        } else {
            // The collapsed panel shows the count and the running duration.
            lp.height = AppUtil.dp2px(86);
            selectTip.setText("点击查看已选音乐");
            musicIcon.setVisibility(View.VISIBLE);
            selectInfo.setVisibility(View.VISIBLE);
            noneSelectInfo.setVisibility(View.GONE);
            selectRecyclerView.setVisibility(View.GONE);
            selectDuration.setVisibility(View.VISIBLE);

            if (CollectionUtil.isNotEmpty(selectedAudios)) {
                musicIcon.setSelected(true);
                selectInfo.setSelected(true);
                selectInfo.setText("已选择" + selectedAudios.size() + "首音乐");
                // Run only when the sum is still 0, so values already kept by addAudio and the
                // delete click are not counted twice. Example: beans (start 0, end 0, duration
                // 30000) and (start 5000, end 20000) give 30000 + 15000 = 45000.
                if (totalDuration == 0 && CollectionUtil.isNotEmpty(selectedAudios)) {
                    for (int i = 0; i < selectedAudios.size(); i++) {
                        MusicBean bean = selectedAudios.get(i);
                        // An end of 0 is taken to mean the full length, and is written back into
                        // the bean so the item label and later subtractions use the same value.
                        if (bean.end == 0) {
                            bean.end = bean.duration;
                        }
                        totalDuration += bean.end - bean.start;
                    }
                }

                // Shows the selected total, followed by "/" and the video length only when one was
                // passed in.
                selectDuration.setText(AppUtil.getTime(totalDuration) + (videoDuration > 0 ? "/" + AppUtil.getTime(videoDuration) : ""));
                if (videoDuration > 0 && totalDuration > videoDuration) {
                    SpannableString ss = new SpannableString(selectDuration.getText());
                    // When the selection runs longer than the video, the first five characters,
                    // the selected total at the start of the label, are coloured red.
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor("#f55a45")), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    selectDuration.setText(ss);
                }
            } else {
                musicIcon.setSelected(false);
                selectInfo.setSelected(false);
                selectInfo.setText("未选择音乐");
                selectDuration.setText("00:00" + (videoDuration > 0 ? "/" + AppUtil.getTime(videoDuration) : ""));
            }
        }
        selectMusicBox.setLayoutParams(lp);
    }

    /**
     * Limit check for callers before they add: five or more tracks shows a toast and returns
     * false. addAudio does not check this itself.
     */
    public boolean canAddMoreAudio() {
        if (selectedAudios.size() >= 5) {
            ToastUtil.showToast(activity, "最多能添加5首音乐");
            return false;
        }
        return true;
    }

    /**
     * Adds the tapped track. In story mode it reports the single track and closes; otherwise it
     * appends a clone to the selection, updates the duration, panel, OK button and guide, and
     * moves the track to the front of the history.
     */
    public void addAudio(MusicBean bean) {
        if ("story".equals(type)) {
            StoryAudioEvent event = new StoryAudioEvent("");
            // The event carries a clone, while the history keeps the original bean.
            event.musicBean = (MusicBean) bean.clone();
            // add to history
            for (int i = 0; i < historyAudios.size(); i++) {
                MusicBean history = historyAudios.get(i);
                if (history.code != null && history.code.equals(bean.code)) {
                    historyAudios.remove(i);
                    break;
                } else if (history.audio_path != null && history.audio_path.equals(bean.audio_path)) {
                    historyAudios.remove(i);
                    break;
                }
            }
            historyAudios.add(0, bean);
            // Caps the list at 20: when adding a new track brings it to 21, the oldest entry at
            // the end is dropped.
            if (historyAudios.size() > 20) {
                historyAudios = historyAudios.subList(0, 20);
            }

            EventBus.getDefault().post(event);

            finish();
            return;
        }
        ToastUtil.showToast(activity, "添加成功");

        modified = true;

        // select
        int index = selectedAudios.size();
        // A clone is stored so that filling in bean.end in refreshSelectPanel, or reordering, does
        // not touch the object the fragment passed in.
        selectedAudios.add((MusicNetBeanResponse.MusicBean) bean.clone());
        selectAdapter.notifyItemInserted(index);

        // Adds this bean's span to the running total now, so refreshSelectPanel does not recompute
        // it when the total is already non-zero.
        totalDuration += bean.end - bean.start;

        // Adding a track always leaves the panel expanded, so the user sees the new item in the
        // list.
        if (!expanded) {
            toggleExpanded();
        } else {
            refreshSelectPanel();
        }

        // Not forced, so the button turns active even if this is the first track.
        refreshOkButton(false);

        // The third guide, about ordering, makes sense only once there are at least two tracks.
        if (!guideShown && selectedAudios.size() > 1) {
            guideShown = true;
            if (MyPreference.INSTANCE.getAttributeBoolean(MyPreference.INSTANCE.guide_music_3, true)) {
                guideBox3.setVisibility(View.VISIBLE);
            }
        }
        // add to history
        for (int i = 0; i < historyAudios.size(); i++) {
            MusicNetBeanResponse.MusicBean history = historyAudios.get(i);
            if (history.code != null && history.code.equals(bean.code)) {
                historyAudios.remove(i);
                break;
            } else if (history.audio_path != null && history.audio_path.equals(bean.audio_path)) {
                historyAudios.remove(i);
                break;
            }
        }
        historyAudios.add(0, bean);
        if (historyAudios.size() > 20) {
            historyAudios = historyAudios.subList(0, 20);
        }
    }

    /**
     * Covers the pager with a category list fragment; for a history category it passes
     * historyAudios, which the category list receives as that same list object.
     */
    public void showNetCategory(MusicNetBeanResponse.MusicCat cat) {
        fragmentContainer.setVisibility(View.VISIBLE);
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        netFragment = MusicNetFragment.newInstance(false, cat, cat.is_history, cat.is_history ? historyAudios : null);
        fm.add(R.id.fragment_container, netFragment);
        fm.commit();
        netFragment.setUserVisibleHint(true);
        // Marks the tab under the overlay as not visible; onPageSelected sets it back to true on
        // the next page change.
        fragments.get(currentTab).setUserVisibleHint(false);
    }

    /**
     * Same overlay flow as showNetCategory, using a fresh search fragment.
     */
    public void showSearchFragment() {
        fragmentContainer.setVisibility(View.VISIBLE);
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        searchFragment = MusicSearchFragment.newInstance();
        fm.add(R.id.fragment_container, searchFragment);
        fm.commit();
        searchFragment.setUserVisibleHint(true);
        fragments.get(currentTab).setUserVisibleHint(false);
    }

    /**
     * Removes one overlay per call, the category list before search, and always hides the
     * container so the pager shows again.
     */
    public void removeSubFragment() {
        if (netFragment != null) {
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            fm.remove(netFragment);
            fm.commit();
            netFragment = null;
        } else if (searchFragment != null) {
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            fm.remove(searchFragment);
            fm.commit();
            searchFragment = null;
        }
        fragmentContainer.setVisibility(View.GONE);
    }

    /*
        select list
     */

    private class SelectMusicAdapter extends RecyclerView.Adapter implements ItemTouchCallback {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((SelectMusicViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // The list is read live from selectedAudios, so the adapter holds no copy of its own.
            return selectedAudios.size();
        }

        public SelectMusicViewHolder createItemHolder(ViewGroup parent, int viewType) {
            return new SelectMusicViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_music_select, parent, false));
        }

        /**
         * Each item shows the name and the trimmed length, end minus start.
         */
        public void bindItemHolder(SelectMusicViewHolder holder, int position) {
            MusicBean bean = selectedAudios.get(position);
            holder.nameView.setText(bean.name);
            holder.timeView.setText(AppUtil.getTime(bean.end - bean.start));
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isSwipeEnabled() {
            return false;
        }

        @Override
        public void onItemDismiss(int position) {
        }

        @Override
        public boolean onItemMove(RecyclerView.ViewHolder holder1, RecyclerView.ViewHolder holder2, int position1, int position2) {
            if (position1 != dragFrom && position2 != dragTo) {
                modified = true;
                dragFrom = position1;
                dragTo = position2;
                MusicBean bean = selectedAudios.get(position1);
                selectedAudios.remove(position1);
                selectedAudios.add(position2, bean);
                notifyItemMoved(position1, position2);
            }
            return true;
        }

        @Override
        public void onDragFinished() {
            dragHolder.itemView.clearAnimation();
        }
    }

    /**
     * Item view for one selected track, with a delete button and the shake animation that runs
     * while it is being dragged.
     */
    private class SelectMusicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ScrollStateListener {
        private TextView nameView;
        private TextView timeView;
        private ImageView deleteView;
        private Animation animation;

        public SelectMusicViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.item_name);
            timeView = (TextView) itemView.findViewById(R.id.item_time);
            deleteView = (ImageView) itemView.findViewById(R.id.item_delete);
            deleteView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A negative adapter position means the holder is no longer bound to a list item, so
            // the tap is ignored.
            if (getAdapterPosition() < 0) {
                return;
            }

            modified = true;
            MusicBean bean = selectedAudios.remove(getAdapterPosition());
            selectAdapter.notifyDataSetChanged();
            refreshOkButton(false);

            // Subtracts the same end minus start that was added, keeping totalDuration in step.
            // Removing the last track brings it back to 0, and refreshSelectPanel then recomputes
            // from the empty list.
            totalDuration -= bean.end - bean.start;

            refreshSelectPanel();
        }

        @Override
        public void onScrollIdle() {
        }

        @Override
        public void onRefreshStateChanged(boolean isRefreshing) {
            if (isRefreshing) {
                dragFrom = -1;
                dragTo = -1;
                dragHolder = this;
                animation = AnimationUtils.loadAnimation(activity, R.anim.shake);
                itemView.startAnimation(animation);
            } else {
                dragHolder.itemView.clearAnimation();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Serialised as JSON under the same key that loadHistory reads.
        KeyValueDao.getInstance().save("music_new_history", JsonUtils.toJson(historyAudios));
    }
}
