/*
 * Full-screen preview of the story held in the shared StoryDataPool singleton: every edit made
 * here is written back into the pool, and then the player is rebuilt from it. onCreate lowercases
 * the first item's filter, copies it to all items, marks the matching filter entry, wires the
 * views and starts the first preview. Speed buttons, filter taps and the topic and music events
 * from EventBus change the pool's story items or music and then call startPreview. startPreview
 * tears the player down, resizes it and feeds it the render config from
 * StoryRequests.buildRenderJson. The player is paused in onStop and resumed in onStart once its
 * texture exists, and EventBus registration in onCreate is matched by unregister in onDestroy.
 */
package cn.galvivo.modules.story.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.story.model.bean.StoryDataPool;
import cn.galvivo.modules.story.model.bean.StoryItem;
import cn.galvivo.modules.story.model.event.StoryAudioEvent;
import cn.galvivo.modules.story.model.event.StoryTopicEvent;
import cn.galvivo.modules.story.request.StoryRequests;
import cn.galvivo.modules.story.ui.views.StoryPreviewPlayerView;
import cn.galvivo.ui.activity.MultiMusicNewActivity;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.event.Analytics;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryPreviewActivity extends BaseActivity
        implements View.OnClickListener, StoryPreviewPlayerView.SurfaceListener {

    private ImageView ivClose;
    private ImageView ivSpeed;
    private ImageView ivFilter;
    private ImageView ivMusic;
    private ImageView ivCover;

    private RelativeLayout rlBottomBox;
    private LinearLayout llSpeed;

    private RecyclerView rcvFilter;
    private TextView tvSlow;
    private TextView tvNormal;
    private TextView tvFast;
    private TextView tvVeryFast;

    /**
     * Set in onStop after pausing the player and cleared in onStart once playback has resumed, so
     * a start whose texture is not ready yet leaves it set.
     */
    private boolean resumeOnStart;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_story_preview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initFilters();
        // Requires at least one story item in the pool, since get(0) is called without a size
        // check; the first item's filter is taken as the filter for the whole story.
        String filter = StoryDataPool.INSTANCE.storyItems.get(0).filter;
        // Without filter text the items keep their own filters, and the raw value is compared
        // below, so normally no entry is marked.
        if (EmptyCheckUtil.hasText(filter)) {
            filter = filter.toLowerCase(); // 小写匹配
            for (StoryItem item : StoryDataPool.INSTANCE.storyItems) {
                item.filter = filter;
            }
        }
        // Marks only the first entry whose lowercased name equals the filter, e.g. a stored
        // "Hudson" becomes "hudson" and selects the second entry.
        for (FilterItem item : filterItems) {
            if (item.name.toLowerCase().equals(filter)) {
                item.selected = true;
                break;
            }
        }

        // initViews must run before initPreview, because startPreview uses playerView, which is
        // assigned there.
        initViews();
        initPreview();
    }

    private void initViews() {
        ivClose = (ImageView) findViewById(R.id.iv_close);
        ivSpeed = (ImageView) findViewById(R.id.iv_speed);
        ivFilter = (ImageView) findViewById(R.id.iv_filter);
        ivMusic = (ImageView) findViewById(R.id.iv_music);
        ivCover = (ImageView) findViewById(R.id.iv_cover);

        // INVISIBLE keeps the button's space in the layout; onClick checks the same visibility
        // before opening the speed panel.
        if (StoryDataPool.INSTANCE.photo_edit_disable) {
            ivSpeed.setVisibility(View.INVISIBLE);
        }

        if (StoryDataPool.INSTANCE.audio_edit_disable) {
            ivMusic.setVisibility(View.INVISIBLE);
        }
        tvTopic = (TextView) findViewById(R.id.tv_topic);
        tvUpload = (TextView) findViewById(R.id.tv_upload);
        playerView = (StoryPreviewPlayerView) findViewById(R.id.template_vieo_player);
        rlBottomBox = (RelativeLayout) findViewById(R.id.rl_bottom_box);
        // The bottom panel starts hidden and is shown by the speed or filter buttons, then hidden
        // again by a tap on the player or by the music button.
        rlBottomBox.setVisibility(View.GONE);
        llSpeed = (LinearLayout) findViewById(R.id.ll_speed);
        rcvFilter = (RecyclerView) findViewById(R.id.rcv_filter);
        tvSlow = (TextView) findViewById(R.id.tv_slow);
        tvNormal = (TextView) findViewById(R.id.tv_normal);
        tvFast = (TextView) findViewById(R.id.tv_fast);
        tvVeryFast = (TextView) findViewById(R.id.tv_very_fast);

        // The filter strip scrolls horizontally and is drawn from filterItems, which initFilters
        // filled in onCreate.
        rcvFilter.setLayoutManager(new MyLinearLayoutManager(this, LinearLayout.HORIZONTAL, false));
        filterAdapter = new FilterAdapter();
        rcvFilter.setAdapter(filterAdapter);

        ivClose.setOnClickListener(this);
        ivSpeed.setOnClickListener(this);
        ivFilter.setOnClickListener(this);
        ivMusic.setOnClickListener(this);
        ivCover.setOnClickListener(this);
        tvUpload.setOnClickListener(this);
        playerView.setOnClickListener(this);
        tvSlow.setOnClickListener(this);
        tvNormal.setOnClickListener(this);
        tvFast.setOnClickListener(this);
        tvVeryFast.setOnClickListener(this);

        playerView.setSurfaceListener(this);

        ivCover.setVisibility(View.GONE);

        tvTopic.setText(StoryDataPool.INSTANCE.topic);
        tvTopic.setOnClickListener(this);

        // Uses the first item with a positive duration, so items that have none are skipped; with
        // no such item duration stays 0 and no speed button is selected.
        float duration = 0;
        if(EmptyCheckUtil.hasCollectionItems(StoryDataPool.INSTANCE.storyItems)){
            for (StoryItem item : StoryDataPool.INSTANCE.storyItems) {
                if (item.duration > 0) {
                    duration = item.duration;
                    break;
                }
            }
        }

        // Same values that applySpeed writes (7, 5, 3, 2), compared exactly as floats; any other
        // value, e.g. 4, leaves all four speed buttons unselected.
        if (duration == 2) {
            tvVeryFast.setSelected(true);
        } else if (duration == 3) {
            tvFast.setSelected(true);
        } else if (duration == 5) {
            tvNormal.setSelected(true);
        } else if (duration == 7) {
            tvSlow.setSelected(true);
        }
    }

    /**
     * Lets upload run only once per activity instance, because nothing in this class sets it back
     * to true.
     */
    private boolean uploadEnabled = true;

    private void initPreview() {
        startPreview();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If the texture is not available yet, the flag stays set; onSurfaceCreated then restarts
        // the preview once the surface appears.
        if (resumeOnStart && playerView != null && playerView.getIsTextureAvailable()) {
            playerView.resume();
            resumeOnStart = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playerView != null) {
            playerView.pause();
            resumeOnStart = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                onBackPressed();
                break;
            case R.id.iv_cover:
                startPreview();
                break;
            case R.id.iv_speed:
                // Buttons hidden in initViews because editing is disabled must not open their
                // panels.
                if (ivSpeed.getVisibility() == View.INVISIBLE) {
                    return;
                }
                rlBottomBox.setVisibility(View.VISIBLE);
                llSpeed.setVisibility(View.VISIBLE);
                rcvFilter.setVisibility(View.GONE);
                break;
            case R.id.iv_filter:
                if (ivFilter.getVisibility() == View.INVISIBLE) {
                    return;
                }
                rlBottomBox.setVisibility(View.VISIBLE);
                llSpeed.setVisibility(View.GONE);
                rcvFilter.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_music:
                if (ivMusic.getVisibility() == View.INVISIBLE) {
                    return;
                }
                // Picked music is not returned here; it arrives later as a StoryAudioEvent,
                // handled below, which restarts the preview.
                rlBottomBox.setVisibility(View.GONE);
                MultiMusicNewActivity.start(this, 0, null, null, "story");
                break;
            case R.id.tv_upload:
                upload();
                break;

            case R.id.tv_topic:
                // Topic choice is only offered when the story is not a follow-up; the result comes
                // back as the StoryTopicEvent posted by StoryTopicListActivity.selectTopic.
                if (!StoryDataPool.INSTANCE.isFollow) {
                    StoryTopicListActivity.start(this, false);
                }
                break;
            case R.id.tv_slow:
                // Skipping the speed that is already selected avoids tearing down and rebuilding
                // the player for nothing.
                if (!tvSlow.isSelected()) {
                    applySpeed(tvSlow, 7f);  //慢
                }
                break;
            case R.id.tv_normal:
                if (!tvNormal.isSelected()) {
                    applySpeed(tvNormal, 5f); //正常
                }
                break;
            case R.id.tv_fast:
                if (!tvFast.isSelected()) {
                    applySpeed(tvFast, 3f);   //快
                }
                break;
            case R.id.tv_very_fast:
                if (!tvVeryFast.isSelected()) {
                    applySpeed(tvVeryFast, 2f);     //很快
                }

                break;
            case R.id.template_vieo_player:
                rlBottomBox.setVisibility(View.GONE);
                break;
        }
    }

    private void upload() {
        // The first call clears the flag and goes on; any later call returns at once, so repeated
        // taps open the share screen only once.
        if (uploadEnabled) {
            uploadEnabled = false;
        } else {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        // A JSONException only skips the analytics report; the share screen is opened either way.
        try {
            jsonObject.put("duration", StoryDataPool.INSTANCE.duration);
            Analytics.reportStatus(184, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StoryVideoShareActivity.start(this, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StoryTopicEvent event) {
        // The title is wrapped in hash marks, e.g. "travel" becomes "#travel#". parseInt throws
        // NumberFormatException on a non-numeric id before the label is updated.
        StoryDataPool.INSTANCE.topic = "#" + event.title + "#";
        StoryDataPool.INSTANCE.story_id = Integer.parseInt(event.id);
        tvTopic.setText(StoryDataPool.INSTANCE.topic);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StoryAudioEvent event) {
        StoryDataPool.INSTANCE.storyMusic.musicName = event.musicBean.name;
        StoryDataPool.INSTANCE.storyMusic.url = event.musicBean.audio_url;
        StoryDataPool.INSTANCE.storyMusic.artist = event.musicBean.artist;
        // For type 2 the path is relative to AppConfig.rootDir and the etag comes from the event;
        // for any other type the path is used as given and the etag is the MD5 of that file.
        if (event.musicBean.type == 2) {
            StoryDataPool.INSTANCE.storyMusic.localPath = AppConfig.rootDir + event.musicBean.audio_path;
            StoryDataPool.INSTANCE.storyMusic.type = "could";
            StoryDataPool.INSTANCE.storyMusic.couldPath = event.musicBean.audio_path;
            StoryDataPool.INSTANCE.storyMusic.etag = event.musicBean.audio_etag;
        } else{
            StoryDataPool.INSTANCE.storyMusic.localPath = event.musicBean.audio_path;
            StoryDataPool.INSTANCE.storyMusic.type = "local";
            StoryDataPool.INSTANCE.storyMusic.etag = Md5Util.fileMd5(event.musicBean.audio_path);
        }
        // A range that is empty or reversed, e.g. start 10 and end 10, is replaced by start 0 and
        // end -1; otherwise the picked range is kept.
        if (event.musicBean.end <= event.musicBean.start) {
            StoryDataPool.INSTANCE.storyMusic.start = 0;
            StoryDataPool.INSTANCE.storyMusic.end = -1;
        } else {
            StoryDataPool.INSTANCE.storyMusic.start = event.musicBean.start;
            StoryDataPool.INSTANCE.storyMusic.end = event.musicBean.end;
        }
        refreshPreview();
    }

    // 调速
    private void applySpeed(View view, float duration) {
        // All four buttons are cleared first, so exactly one stays selected after the next line.
        tvSlow.setSelected(false);
        tvNormal.setSelected(false);
        tvFast.setSelected(false);
        tvVeryFast.setSelected(false);

        view.setSelected(true);

        // The value goes both into each photo's speed and into the item's duration, e.g. tvFast
        // writes 3 to both; items without a photo still get the duration, which initViews reads on
        // the next launch.
        if(EmptyCheckUtil.hasCollectionItems(StoryDataPool.INSTANCE.storyItems)){
            for (StoryItem item : StoryDataPool.INSTANCE.storyItems) {
                if (item.storyPhoto != null) {
                    item.storyPhoto.speed = duration;
                }
                item.duration = duration;
            }
        }

        refreshPreview();
    }

    /**
     * A separate name for startPreview, used by every edit path, so they all restart playback in
     * the same way.
     */
    private void refreshPreview() {
        startPreview();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playerView != null) {
            // Releases the player before the activity is gone; the null check covers the case
            // where initViews never ran.
            playerView.destroy();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * With newTask the intent is handed to PushHelper.openInNewTask; otherwise it is started
     * directly from the caller's context.
     */
    public static void start(Context context, boolean newTask) {
        Intent intent = new Intent(context, StoryPreviewActivity.class);
        if (newTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    private List<FilterItem> filterItems;
    private FilterAdapter filterAdapter;
    private TextView tvTopic;
    private TextView tvUpload;
    private StoryPreviewPlayerView playerView;

    private void startPreview() {

        // The old playback is destroyed before the new config is applied, so each speed, filter or
        // music change starts from scratch rather than altering a running player.
        playerView.destroy();

        JSONObject obj = new JSONObject();
        JSONObject sizeObj = new JSONObject();
        try {
            // The output size is fixed at 720x1280 and passed through applySize in the same JSON
            // shape it would parse from a template.
            sizeObj.put("w", 720);
            sizeObj.put("h", 1280);
            obj.put("size", sizeObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        applySize(obj);

        // The render config is rebuilt from the pool each time, so it carries the latest speed,
        // filter, music and topic.
        playerView.updateUserConfig(StoryRequests.buildRenderJson());
        playerView.playWhenReady();
    }

    private void applySize(JSONObject jsonObject) {
        int width;
        int height;
        try {
            // A missing or malformed size falls back to 720x1280, the same value startPreview
            // passes in.
            JSONObject sizeObj = jsonObject.getJSONObject("size");
            width = sizeObj.getInt("w");
            height = sizeObj.getInt("h");
        } catch(Exception e) {
            e.printStackTrace();
            width = 720;
            height = 1280;
        }

        int screenWidth = MyApplication.getScreenRect().width();
        int screenHeight = MyApplication.getScreenRect().height();

        // Height over width, e.g. 1280 / 720 ≈ 1.778.
        float ratio = 1.0f * height / width;

        float screenRatio = 1.0f * screenHeight / screenWidth;

        // On a tall screen the width is kept and the height follows the ratio, e.g. 1080 wide
        // gives 1920 high; otherwise the height is kept, e.g. 1536 high gives 864 wide.
        if (screenRatio > 1.3) {
            // 用 width 计算
            screenHeight = (int) (screenWidth * ratio);
        } else {
            screenWidth = (int) (screenHeight / ratio);
        }

        // The cast requires the player's parent in activity_story_preview to be a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
        lp.width = screenWidth;
        lp.height = screenHeight;

        playerView.setLayoutParams(lp);
    }

    @Override
    public void onSurfaceCreated() {
        refreshPreview();
    }

    @Override
    public void onSurfaceDestroyed() {

    }

    // ---- 滤镜处理 ----

    public static class FilterItem {
        /**
         * name is compared in lowercase against StoryItem.filter and written back into items;
         * label is the text shown; selected drives the check mark and the highlighted label.
         */
        public String name;
        public String label;
        public int imageRes;
        public boolean selected;
    }

    /**
     * Clears every flag before setting one, so exactly one entry is marked, then redraws the strip
     * and writes the name into every story item.
     */
    private void applyFilter(FilterItem item) {
        for (FilterItem it : filterItems) {
            it.selected = false;
        }
        item.selected = true;
        filterAdapter.notifyDataSetChanged();

        if(EmptyCheckUtil.hasCollectionItems(StoryDataPool.INSTANCE.storyItems)){
            for (StoryItem storyItem : StoryDataPool.INSTANCE.storyItems) {
                storyItem.filter = item.name;
            }
        }

        // Apply 滤镜，刷新预览
        refreshPreview();
    }

    /**
     * The order of adds is the order in the strip, and the first entry, "original", is the plain
     * filter.
     */
    private void initFilters() {
        filterItems = new ArrayList<FilterItem>();

        {
            FilterItem item = new FilterItem();
            item.name = "original";
            item.label = "原图";
            item.imageRes = R.drawable.original_story_filter_def_bg;
            filterItems.add(item);
        }

        {
            FilterItem item = new FilterItem();
            item.name = "hudson";
            item.label = "电影";
            item.imageRes = R.drawable.hudson_story_filter_def_bg;
            filterItems.add(item);
        }

        {
            FilterItem item = new FilterItem();
            item.name = "earlybird";
            item.label = "记忆";
            item.imageRes = R.drawable.earlybird_story_filter_def_bg;
            filterItems.add(item);
        }

        {
            FilterItem item = new FilterItem();
            item.name = "hefe";
            item.label = "复古";
            item.imageRes = R.drawable.hefe_story_filter_def_bg;
            filterItems.add(item);
        }

        {
            FilterItem item = new FilterItem();
            item.name = "sutro";
            item.label = "旧时光";
            item.imageRes = R.drawable.sutro_story_filter_def_bg;
            filterItems.add(item);
        }

        {
            FilterItem item = new FilterItem();
            item.name = "brannan";
            item.label = "淡雅";
            item.imageRes = R.drawable.brannan_story_filter_def_bg;
            filterItems.add(item);
        }

        {
            FilterItem item = new FilterItem();
            item.name = "valencia";
            item.label = "和风";
            item.imageRes = R.drawable.valencia_story_filter_def_bg;
            filterItems.add(item);
        }

        {
            FilterItem item = new FilterItem();
            item.name = "nashville";
            item.label = "甜蜜";
            item.imageRes = R.drawable.nashville_story_filter_def_bg;
            filterItems.add(item);
        }

        {
            FilterItem item = new FilterItem();
            item.name = "lomo";
            item.label = "色彩";
            item.imageRes = R.drawable.lomo_story_filter_def_bg;
            filterItems.add(item);
        }

        {
            FilterItem item = new FilterItem();
            item.name = "inkwell";
            item.label = "黑白";
            item.imageRes = R.drawable.inkwell_story_filter_def_bg;
            filterItems.add(item);
        }

        {
            FilterItem item = new FilterItem();
            item.name = "xproll";
            item.label = "lomo";
            item.imageRes = R.drawable.xproll_story_filter_def_bg;
            filterItems.add(item);
        }

    }

    /**
     * Holds the thumbnail, check mark and label views of one item_story_filter row.
     */
    class FilterViewHolder extends RecyclerView.ViewHolder {
        public ImageView filterImage;
        public ImageView selectedMark;
        public TextView nameText;

        public FilterViewHolder(View itemView) {
            super(itemView);
            filterImage = (ImageView) itemView.findViewById(R.id.iv_filter);
            selectedMark = (ImageView) itemView.findViewById(R.id.iv_select);
            nameText = (TextView) itemView.findViewById(R.id.tv_filter_name);
        }
    }

    /**
     * Declared as a raw adapter, so onCreateViewHolder and onBindViewHolder pass through to the
     * typed createHolder and bindHolder by casting.
     */
    class FilterAdapter extends RecyclerView.Adapter {

        public FilterViewHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(StoryPreviewActivity.this).inflate(R.layout.item_story_filter, parent, false);
            return new FilterViewHolder(v);
        }

        public void bindHolder(FilterViewHolder holder, int position) {
            // The item is looked up by the holder's current adapter position rather than the
            // position argument.
            int pos = holder.getAdapterPosition();
            final FilterItem item = filterItems.get(pos);
            holder.nameText.setText(item.label);
            if (item.selected) {
                holder.selectedMark.setVisibility(View.VISIBLE);
            } else {
                holder.selectedMark.setVisibility(View.GONE);
            }

            holder.filterImage.setImageResource(item.imageRes);

            holder.nameText.setSelected(item.selected);
            // A new listener is set on each bind and captures this row's item; a tap on the item
            // that is already selected does nothing.
            holder.filterImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.selected) {
                        applyFilter(item);
                    }
                }
            });
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((FilterViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            // Fixed at the entries that initFilters added, since the list is never changed
            // afterwards.
            return filterItems.size();
        }
    }

}
