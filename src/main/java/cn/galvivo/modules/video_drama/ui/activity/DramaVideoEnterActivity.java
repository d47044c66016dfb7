/*
 * Shows a horizontal, center-snapping strip of drama templates fetched from the server, two
 * video-list pages (hot and latest), and a looping music preview of the chosen template.
 * loadTemplates fills the shared templates list and sets selectedIndex to 0. After that, the
 * scroll listener moves selectedIndex to the item that spans the screen center. Each selection
 * change goes through refreshSelection, which updates the name label and both pages;
 * downloadAssets then fetches any missing files on a background thread and posts back to
 * startPlayback. The stopped and playbackPending flags hold back playback requested while the
 * screen is hidden until onResume, and the enter button copies the chosen template's local paths
 * into the DramaVideoData singleton before opening the recording screen.
 */
package cn.galvivo.modules.video_drama.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.media.MediaProbe;
import cn.galvivo.modules.main.presenter.FileDownloader;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.video_drama.model.DramaTemplate;
import cn.galvivo.modules.video_drama.model.DramaTemplateResponse;
import cn.galvivo.modules.video_drama.model.DramaVideoData;
import cn.galvivo.modules.video_drama.ui.fragment.DramaVideoFragment;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.NewShareActivity;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.view.v4.V4TopPagerView;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ToastUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 戏曲模板选择的界面
 */

public class DramaVideoEnterActivity extends BaseActivity {

    private ImageView backButton;
    private ImageView shareButton;
    private RecyclerView templateList;
    private RelativeLayout fontPanel;
    private TextView musicNameView;
    private V4TopPagerView topPagerView;
    private ViewPager viewPager;
    private ImageView enterButton;
    private ImageView playToggleButton;
    private RelativeLayout rootLayout;
    private RelativeLayout topLayout;

    /**
     * onCreate replaces this default with the "catid" extra that start() puts into the intent, and
     * that extra is what getDramaTemplates receives.
     */
    private String catId = "10000";
    /**
     * Index into templates of the current choice. It stays -1 until the first response sets it to
     * 0, after which the scroll listener sets it. Every templates.get(selectedIndex) call depends
     * on it being in range once templates is non-empty.
     */
    private int selectedIndex = -1;

    //歌谣数据
    private List<DramaTemplate> templates;

    //模板选择列表适配器
    private TemplateAdapter templateAdapter;

    /**
     * Pages in tab order, hot then latest, matching the order of the title list built in
     * initViews.
     */
    private List<BaseFragment> fragments;
    private DramaVideoFragment hotFragment;
    private DramaVideoFragment latestFragment;

    /**
     * Created lazily in startPlayback and reused for later selections through reset(); released in
     * onDestroy.
     */
    private IjkMediaPlayer player;

    /**
     * True between onStop and the next onStart; startPlayback checks it so music never starts
     * while the screen is hidden.
     */
    private boolean stopped;
    /**
     * Set when startPlayback was asked to run while stopped; onResume clears it and retries the
     * whole startPlayback.
     */
    private boolean playbackPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drama_video_enter);

        catId = getIntent().getStringExtra("catid");

        // initViews must run first because the response callback uses templateAdapter, both
        // fragments and the layout views it creates.
        initViews();
        loadTemplates();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        shareButton = (ImageView) findViewById(R.id.iv_share);
        templateList = (RecyclerView) findViewById(R.id.rcv_drama);
        // Change animations take zero time, so a rebind after notifyDataSetChanged or
        // notifyItemChanged replaces items at once, and only the scale animations from bindItem
        // are seen.
        templateList.getItemAnimator().setChangeDuration(0);
        fontPanel = (RelativeLayout) findViewById(R.id.rl_font);
        musicNameView = (TextView) findViewById(R.id.tv_music_name);
        topPagerView = (V4TopPagerView) findViewById(R.id.tab_box);
        viewPager = (ViewPager) findViewById(R.id.viewpager_drama_video);
        enterButton = (ImageView) findViewById(R.id.iv_enter);
        playToggleButton = (ImageView) findViewById(R.id.iv_status);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
        topLayout = (RelativeLayout) findViewById(R.id.rl_top);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        templateList.setLayoutManager(layoutManager);
        templateList.addItemDecoration(new TemplateSpacingDecoration());

        // The snap helper settles a fling with one item centered; the decoration's end padding
        // lets the first and last items reach the center too.
        new LinearSnapHelper().attachToRecyclerView(templateList);

        templateAdapter = new TemplateAdapter();
        templateList.setAdapter(templateAdapter);

        playToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state means paused. A click flips it and starts or pauses the
                // player to match; before any player exists, only the icon changes.
                if (playToggleButton.isSelected()) {
                    playToggleButton.setSelected(false);

                    if (player != null) {
                        player.start();
                    }

                } else {
                    playToggleButton.setSelected(true);

                    if (player != null) {
                        player.pause();
                    }
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CollectionUtil.isNotEmpty(templates)) {
                    DramaTemplate template = templates.get(selectedIndex);
                    // Shares the share_info of the template currently at selectedIndex.
                    NewShareActivity.ShareParams shareParams = new NewShareActivity.ShareParams(DramaVideoEnterActivity.this,template.share_info,"url");
                    shareParams.share();
                }
            }
        });

        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CollectionUtil.isNotEmpty(templates)) {
                    DramaTemplate template = templates.get(selectedIndex);

                    // These are the same rootDir-based local paths that downloadAssets writes to,
                    // so the recorder reads the files already fetched.
                    DramaVideoData.INSTANCE.absEffectPath = AppConfig.rootDir + template.bundle_path;
                    DramaVideoData.INSTANCE.absLrcPath = AppConfig.rootDir + template.lyric_path;
                    DramaVideoData.INSTANCE.absMusicPath = AppConfig.rootDir + template.music_path;
                    DramaVideoData.INSTANCE.keyWords = template.keywords;
                    // The probed duration is divided by 1000 as a float, so 95500 becomes 95.5f.
                    DramaVideoData.INSTANCE.musicDuration = MediaProbe.getDuration(DramaVideoData.INSTANCE.absMusicPath)*1.0f/1000;

                    DramaRecordActivity.start(DramaVideoEnterActivity.this,false);
                } else {
                    ToastUtil.showToast(DramaVideoEnterActivity.this,"请选择模板");
                }
            }
        });

        // 模板选择
        templateList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Computed once from the screen width; a 1080 px wide screen gives 540.
            int centerX = MyApplication.getScreenRect().width() / 2;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                super.onScrollStateChanged(recyclerView, scrollState);

                // Only the idle state picks a new selection, so a fling changes the choice once,
                // after the snap has settled.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Stays 0 when at most one child is visible or no child spans the center.
                    int tempIndex = 0;
                    //滚动停止, 求最接近中心点的itemView
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int visibleItemCount = layoutManager.getChildCount();
                    // Finds the first child whose left edge is left of centerX while the next
                    // child's left edge is right of it, meaning that child covers the center. With
                    // centerX 540 and left edges at 250 and 542, the first child is chosen.
                    if (visibleItemCount > 1) {
                        outer:
                        for (int i = 0; i < visibleItemCount; i++) {
                            View checkView = layoutManager.getChildAt(i);
                            int[] checkViewLocation = new int[2];
                            checkView.getLocationOnScreen(checkViewLocation);
                            if (checkViewLocation[0] < centerX) {
                                if (i + 1 < visibleItemCount) {
                                    View sideView = layoutManager.getChildAt(i + 1);
                                    int[] sideViewLocation = new int[2];
                                    sideView.getLocationOnScreen(sideViewLocation);
                                    if (sideViewLocation[0] > centerX) {
                                        tempIndex = recyclerView.getChildPosition(checkView);
                                        break outer;
                                    }
                                }
                            }
                        }
                    }

                    // 滚动到末尾时选中最后一个
                    int lastVisibleIndex = layoutManager.findLastCompletelyVisibleItemPosition();
                    View lastView = layoutManager.findViewByPosition(lastVisibleIndex);
                    int[] lastViewLocation = new int[2];
                    if (lastView != null) {
                        lastView.getLocationOnScreen(lastViewLocation);
                    }
                    if (lastVisibleIndex == layoutManager.getItemCount() - 1 && lastView != null && lastViewLocation[0] < centerX) {
                        tempIndex = lastVisibleIndex;
                    }

                    // 变选中
                    playToggleButton.setVisibility(View.VISIBLE);

                    // Only a changed index rebinds and calls refreshSelection, so settling on the
                    // same item does not restart downloads or playback.
                    if (tempIndex != selectedIndex) {
                        selectedIndex = tempIndex;
                        // Rebinding every visible holder lets bindItem enlarge the new choice and
                        // shrink the old one.
                        templateAdapter.notifyDataSetChanged();
                        refreshSelection();
                    }

                } else if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    playToggleButton.setVisibility(View.GONE);
                }
            }
        });

        fontPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Returning true consumes every touch on the panel, so while it is shown during
        // downloadAssets, taps do not reach the views beneath it.
        fontPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // 标签标题
        List<String> list = new ArrayList<>();
        list.add("人气");
        list.add("最新");

        fragments = new ArrayList<>();

        hotFragment = DramaVideoFragment.newInstance("hot");
        fragments.add(hotFragment);
        latestFragment = DramaVideoFragment.newInstance("latest");
        fragments.add(latestFragment);

        CommonFragmentPagerAdapter pagerAdapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(),fragments);
        viewPager.setAdapter(pagerAdapter);

        topPagerView.adjustNavigator();

        topPagerView.setViewPager(viewPager);

        topPagerView.setTopPagerListener(new V4TopPagerView.TitleProvider<String>() {
            @Override
            public String getTitle(String title) {
                return title;
            }
        });
        topPagerView.setListAndColors(list, Color.parseColor("#ccffffff"), Color.parseColor("#FFDFA3"), Color.parseColor("#FFDFA3"));
    }

    private void loadTemplates() {

        // Retrofit's enqueue runs the request off the main thread and delivers these callbacks on
        // the Android main thread, so the views can be touched directly.
        RetrofitManager.getInstance().getApi().getDramaTemplates(catId).enqueue(new Callback<DramaTemplateResponse>() {
            @Override
            public void onResponse(Call<DramaTemplateResponse> call, Response<DramaTemplateResponse> response) {
                // A response without a body is ignored, leaving the strip empty.
                if (response.body() != null) {

                    // The activity may have been destroyed while the request was in flight; no
                    // views are touched in that case.
                    if (DramaVideoEnterActivity.this.isDestroyed()) {
                        return;
                    }

                    templates = response.body().res;
                    // A new list always starts with the first template selected.
                    selectedIndex = 0;
                    templateAdapter.notifyDataSetChanged();

                    // 设置大背景颜色
                    if (CollectionUtil.isNotEmpty(response.body().background_color)) {
                        rootLayout.setBackgroundColor(Color.parseColor(response.body().background_color));
                    }

                    if (CollectionUtil.isNotEmpty(response.body().background_img_url)) {
                        Glide.with(DramaVideoEnterActivity.this)
                                .load(response.body().background_img_url)
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                                        // The loaded bitmap becomes the background of the top
                                        // area.
                                        topLayout.setBackground(new BitmapDrawable(bitmap));
                                    }
                                });
                    }

                    // Both pages receive the same background color and blank-state image.
                    hotFragment.setBackground(response.body().background_color, response.body().blank_img_url);
                    latestFragment.setBackground(response.body().background_color, response.body().blank_img_url);

                    // Item 0 is rebound again after 200 ms so bindItem can check its state once
                    // more and start the enlarge animation.
                    MyApplication.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            templateAdapter.notifyItemChanged(0);
                        }
                    },200);

                    // Starts the download and the preview for item 0 right away, without waiting
                    // for the delayed rebind.
                    refreshSelection();
                }
            }

            @Override
            public void onFailure(Call<DramaTemplateResponse> call, Throwable t) {

            }
        });
    }

    private void refreshSelection() {

        // Shows the paused icon until startPlayback clears it after the files are ready.
        playToggleButton.setSelected(true);

        if (CollectionUtil.isNotEmpty(templates)) {
            DramaTemplate template = templates.get(selectedIndex);
            musicNameView.setText(template.name);

            // Both pages are told the chosen template's model_name and keywords.
            latestFragment.updateTemplate(template.model_name, template.keywords);
            hotFragment.updateTemplate(template.model_name, template.keywords);

            downloadAssets(template);
        }
    }

    private void downloadAssets(final DramaTemplate template) {
        // The panel stays visible, blocking touches, until the main-thread post below hides it.
        fontPanel.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloadSuccess = true;

                // Each server URL and local path share the same relative path; only the prefix
                // differs, getUserRootDir for the server and rootDir for the device.
                String musicServerUrl = AppConfig.getUserRootDir() + template.music_path;
                String lrcServerUrl = AppConfig.getUserRootDir() + template.lyric_path;
                String bundleServerUrl = AppConfig.getUserRootDir() + template.bundle_path;
                String musicLocalPath = AppConfig.rootDir + template.music_path;
                String lrcLocalPath = AppConfig.rootDir + template.lyric_path;
                String bundleLocalPath = AppConfig.rootDir + template.bundle_path;

                File musicFile = new File(musicLocalPath);
                // A file is fetched only when no local copy exists, so a template chosen before
                // costs no network traffic.
                if (!musicFile.exists()) {
                    downloadSuccess = FileDownloader.download(musicServerUrl, musicFile, 1);
                }
                // Order is music, then lyric, then bundle. A failed download skips the later
                // files.
                if (downloadSuccess) {
                    File lrcFile = new File(lrcLocalPath);
                    if (!lrcFile.exists()) {
                        downloadSuccess = FileDownloader.download(lrcServerUrl, lrcFile, 1);
                    }
                }
                if (downloadSuccess) {
                    File bundleFile = new File(bundleLocalPath);
                    if (!bundleFile.exists()) {
                        FileDownloader.download(bundleServerUrl, bundleFile, 1);
                    }
                }
                // The panel is hidden and playback is attempted whether or not the downloads
                // succeeded.
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        fontPanel.setVisibility(View.GONE);
                        startPlayback();
                    }
                });
            }
        }).start();
    }

    private void startPlayback() {

        if (playToggleButton != null) {
            // The playing icon is set before the early returns, so it changes even when playback
            // is deferred.
            playToggleButton.setSelected(false);
        }

        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Hidden screen: remember the request so onResume can start playback then.
        if (stopped) {
            playbackPending = true;
            return;
        }

        if(player==null){
            player = new IjkMediaPlayer();
        }
        // reset() returns a reused player to its idle state so a new data source can be set.
        player.reset();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setLooping(true);
        try {
            // Reads selectedIndex now rather than when the download began, so it plays whichever
            // template is selected when the download finishes.
            DramaTemplate template = templates.get(selectedIndex);
            player.setDataSource(AppConfig.rootDir+template.music_path);
            // Preparation is asynchronous; the listener starts playback once the player is ready.
            player.prepareAsync();
            player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    player.start();
                }
            });
        } catch (IOException e) {
            // An IOException from setDataSource is only logged, and no music plays.
            e.printStackTrace();
        }
    }

    private void releasePlayer() {
        // Called only from onDestroy; stops playback, then frees the player's native resources.
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A deferred request takes priority and runs the full startPlayback. Otherwise an existing
        // player resumes and the toggle shows playing. On the first resume both branches do
        // nothing.
        if (playbackPending) {
            playbackPending = false;
            startPlayback();
        } else if (player != null) {
            player.start();
            playToggleButton.setSelected(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks the screen hidden, pauses any player and shows the paused icon, so onResume has
        // something to restart.
        stopped = true;

        if (player != null) {
            player.pause();
            playToggleButton.setSelected(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    /* *
     * 戏曲模板选择
     */

    public static void start(Context context, String catid, boolean bInNewTask) {
        // When bInNewTask is true the intent goes through PushHelper.openInNewTask; otherwise the
        // given context starts it directly.
        Intent intent = new Intent(context,DramaVideoEnterActivity.class);
        intent.putExtra("catid",catid);

        if (bInNewTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Each item's width is the screen width divided by 3.7, so 1080 px gives 291 px and about 3.7
     * items are visible at once.
     */
    private class TemplateViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;

        /**
         * Tracks whether the thumbnail currently holds the enlarged fill-after transform. A
         * recycled holder keeps that transform, so bindItem checks this flag before animating.
         */
        public boolean enlarged;

        public TemplateViewHolder(View itemView) {
            super(itemView);

            ViewGroup.LayoutParams lp =  itemView.getLayoutParams();
            lp.width = (int) (MyApplication.getScreenRect().width() / (3.7));
            itemView.setLayoutParams(lp);

            thumbnail = (ImageView) itemView.findViewById(R.id.iv_icon);
        }
    }

    private class TemplateAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            bindItem((TemplateViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public TemplateViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.item_drama_template, parent, false);
            return new TemplateViewHolder(itemView);
        }

        /**
         * The scale state is checked against selectedIndex on every bind, and the icon for the
         * position is reloaded each time.
         */
        public void bindItem(TemplateViewHolder holder, final int position) {

            // An animation starts only from a resting state: enlarge when not enlarged and shrink
            // when enlarged. setFillAfter keeps the final size after it ends.
            if (position == selectedIndex) {
                if (!holder.enlarged) {
                    holder.enlarged = true;
                    AnimationUtils animationUtils = new AnimationUtils();
                    Animation animation = animationUtils.loadAnimation(activity,R.anim.image_enlarge);
                    animation.setFillAfter(true);
                    holder.thumbnail.startAnimation(animation);
                }
            } else {
                if (holder.enlarged) {
                    holder.enlarged = false;
                    AnimationUtils animationUtils = new AnimationUtils();
                    Animation animation = animationUtils.loadAnimation(activity,R.anim.image_ensmall);
                    animation.setFillAfter(true);
                    holder.thumbnail.startAnimation(animation);
                }
            }

            DramaTemplate template = templates.get(position);

            ImageLoader.loadImageTransformed(activity, template.icon_path, 0, holder.thumbnail);
        }

        @Override
        public int getItemCount() {
            // Returns 0 while templates is null or empty, so nothing is bound before the response
            // arrives.
            return CollectionUtil.isNotEmpty(templates) ? templates.size() : 0;
        }
    }

    public class TemplateSpacingDecoration extends RecyclerView.ItemDecoration {

        /**
         * Uses the same formula as the item width, so the padding below centers items exactly.
         */
        private int itemWidth = (int) (MyApplication.getScreenRect().width() / 3.7);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            // Pads only the adapter's first and last items; inner items get no extra offset.
            int pos = parent.getChildPosition(view);

            // 首尾ItemView的外边距为 屏幕宽度的一半减去 itemView宽度的一半
            if (pos == 0) {
                // On a 1080 px screen with itemWidth 291: 540 - 145 + 2 = 397 px of left padding,
                // so item 0 can sit centered. The last item gets the same amount on its right.
                outRect.left = MyApplication.getScreenRect().width() / 2 - itemWidth / 2 + 2;
            } else if (CollectionUtil.isNotEmpty(templates) && pos == templates.size() -1) {
                outRect.right = MyApplication.getScreenRect().width() / 2 - itemWidth / 2 + 2;
            }
        }
    }

}
