/*
 * Lets the user pick device photos or videos, shown as day groups that each hold a three-column
 * grid. loadMediaList queries MediaScanner on a pool thread, buckets items by yyyy-MM-dd, sorts
 * the days newest first and hands them to the outer XBaseView, whose DateGroupListener gives each
 * row its own MediaGridListener for the inner grid. In single-select mode a tap opens a preview
 * activity. In multi-select mode taps collect up to nine photos, numbered in tap order, and the
 * confirm button posts them as one StoryResEvent. selectedList, selectedBuckets and
 * selectedHolders are shared by all grid holders and must change together when an item is added or
 * removed.
 */
package cn.galvivo.modules.story.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.album_new.download.MediaScanner;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.album_new.model.bean.MediaSelectInfo;
import cn.galvivo.modules.story.model.bean.StoryItem;
import cn.galvivo.modules.story.model.bean.StoryPhoto;
import cn.galvivo.modules.story.model.event.StoryResEvent;
import cn.galvivo.renderer.Renderer;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.VideoThumbUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectPhotoOrVideoActivity extends BaseActivity {

    private TopBar topBar;
    /**
     * Either "video" or "photo"; it picks the scanner query, the title, the preview activity and
     * the empty-state text.
     */
    public String mediaType;
    private MediaScanner mediaLoader;
    private XBaseView<MediaSelectInfo, DateGroupListener.DateGroupViewHolder> mediaListView;
    /**
     * Maps a yyyy-MM-dd day key to that day's media in scanner order; only the background task in
     * loadMediaList writes it.
     */
    private Map<String, List<MediaInfo>> dateMediaMap = new HashMap<>();
    /**
     * Holds one MediaSelectInfo per day, newest first; it is filled in the background and given to
     * the outer adapter in onPostExecute.
     */
    private List<MediaSelectInfo> dateItems = new ArrayList<>();
    private BlankView blankView;
    /**
     * Defaults to 5.0 when the extra is absent and is only forwarded to StoryVideoPreviewActivity.
     */
    private float duration;
    private boolean multiSelect = false;
    /**
     * Holds the selected photos grouped by MediaInfo.bucket; it is created on the first
     * multi-select tap on a cell.
     */
    public Map<String, List<MediaInfo>> selectedBuckets ;
    /**
     * Keeps selection order: the item at index i has selectNum i + 1, because adding sets
     * selectNum to the new size and removal renumbers the later items before taking the item out.
     */
    public List<MediaInfo> selectedList;

    /**
     * Visible only in multi-select mode, where it shows the running count out of nine.
     */
    private TextView confirmText;
    /**
     * Kept as a field because isGroupVisible reads the outer list's visible range from it.
     */
    private MyLinearLayoutManager layoutManager;

    // Holders of selected items, keyed by "outerPos-innerPos"
    private Map<String, MediaGridListener.MediaItemViewHolder> selectedHolders = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Renderer.setup();
        // Paired with the unregister in onDestroy; while registered, any StoryResEvent finishes
        // this activity.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_select_photo_or_video);
        mediaType = getIntent().getStringExtra("type");
        multiSelect = getIntent().getBooleanExtra("multi", false);
        // These extra keys must match the ones written by start.
        duration = getIntent().getFloatExtra("duration", 5.0F);
        if (CollectionUtil.isEmpty(mediaType)) {
            finish();
        }
        // The scanner must exist before loadMediaList runs, and onDestroy releases it.
        mediaLoader = new MediaScanner(this);
        initViews();
        if ("video".equals(mediaType)) {
            topBar.setTitle("选择视频");
        } else if ("photo".equals(mediaType)) {
            topBar.setTitle("选择图片");
        }
        topBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Runs after initViews because onPostExecute writes to mediaListView and blankView.
        loadMediaList();
    }

    private void initViews() {
        topBar = (TopBar) findViewById(com.moxin.caipai.R.id.top_bar);
        mediaListView = (XBaseView<MediaSelectInfo, DateGroupListener.DateGroupViewHolder>) findViewById(R.id.x_base_view);
        confirmText = (TextView) findViewById(R.id.tv_confirm);

        // In multi-select mode the confirm text starts at zero and sends the selection only when
        // at least one item is picked; otherwise a toast asks for a choice.
        if (multiSelect) {
            updateConfirmCount(0);
            confirmText.setVisibility(View.VISIBLE);
            confirmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CollectionUtil.isNotEmpty(selectedList)) {
                        // This activity is registered for the event it posts, so onMessageEvent
                        // also reaches finish.
                        sendSelectedMedia();
                        finish();
                    } else {
                        ToastUtil.showToast(SelectPhotoOrVideoActivity.this, "请选择图片");
                    }
                }
            });
        } else {
            confirmText.setVisibility(View.GONE);
        }
        DateGroupListener dateListener = new DateGroupListener();
        // A vertical list of day groups, where each group lays out its own inner grid.
        layoutManager = new MyLinearLayoutManager(activity, MyLinearLayoutManager.VERTICAL, false);
        mediaListView.getRecyclerView().setLayoutManager(layoutManager);
        mediaListView.setUnifyListener(dateListener);
        mediaListView.setPullRefreshEnable(false);

        // onPostExecute shows this view only when no day group was built.
        blankView = (BlankView) findViewById(R.id.blank_view);
        blankView.setPullRefreshEnable(false);
    }

    /**
     * Turns each selected MediaInfo, in selection order, into a StoryItem of type "phototype"
     * whose StoryPhoto holds the image path, then posts one StoryResEvent carrying the whole list.
     */
    private void sendSelectedMedia() {
        List<StoryItem> storyItemList = new ArrayList<>();
        for (MediaInfo info : selectedList) {
            StoryItem storyItem = new StoryItem();
            storyItem.type = "phototype";
            storyItem.storyPhoto = new StoryPhoto();
            storyItem.storyPhoto.localPath = info.imagePath;
            storyItemList.add(storyItem);
        }
        StoryResEvent event = new StoryResEvent("");
        event.storyItemList = storyItemList;
        EventBus.getDefault().post(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Any StoryResEvent posted while registered closes the picker on the main thread; the event
     * contents are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StoryResEvent event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Releases the scanner created in onCreate.
        mediaLoader.release();
    }

    /**
     * Builds the intent with the extras that onCreate reads; when flag is true
     * PushHelper.openInNewTask launches it, otherwise the context starts it directly.
     */
    public static void start(Context context, String type, float duration, boolean multi, boolean flag) {
        Intent intent = new Intent(context, SelectPhotoOrVideoActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("multi", multi);
        intent.putExtra("duration", duration);
        if (flag) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Scans and groups media on AsyncTask.THREAD_POOL_EXECUTOR, so the work runs off the main
     * thread and does not queue behind serial AsyncTasks. onPostExecute then binds the result on
     * the main thread. The background part fills dateMediaMap and dateItems, which onPostExecute
     * hands to the adapter.
     */
    public void loadMediaList() {
        new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... params) {
                // Stays null when mediaType is neither "video" nor "photo".
                List<MediaInfo> mediaList = null;
                if ("video".equals(mediaType)) {
                    mediaList = mediaLoader.getVideos();
                } else if ("photo".equals(mediaType)) {
                    mediaList = mediaLoader.getImages();
                }
                if (EmptyCheckUtil.isEmptyCollection(mediaList)) {
                    return null;
                }
                // Records which day key, if any, is today or yesterday, so the matching groups can
                // be relabeled after sorting.
                String todayStr = null;
                String yesterdayStr = null;
                for (int i = 0; i < mediaList.size(); i++) {
                    MediaInfo info = mediaList.get(i);
                    Date date = info.date_modified;
                    // Today's day-of-year and year are read again for each item.
                    Calendar today = Calendar.getInstance();
                    int todayDay = today.get(Calendar.DAY_OF_YEAR);
                    int todayYear = today.get(Calendar.YEAR);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    int day = cal.get(Calendar.DAY_OF_YEAR);
                    int year = cal.get(Calendar.YEAR);
                    String dateStr = DateUtils.formatDateWith(date, "yyyy-MM-dd");
                    // The same year and day-of-year means today, and the same year with one day
                    // earlier means yesterday. With today as day 100, an item on day 99 becomes
                    // yesterday. An item from the last day of the previous year does not, because
                    // its year differs.
                    if (year == todayYear && day == todayDay) {
                        todayStr = dateStr;
                    } else if (year == todayYear && todayDay - day == 1){
                        yesterdayStr = dateStr;
                    }
                    // Items that share a key go into one list, kept in the order the scanner
                    // returned them.
                    List<MediaInfo> same;
                    if (dateMediaMap.get(dateStr) != null) {
                        same = dateMediaMap.get(dateStr);
                    } else {
                        same = new ArrayList<>();
                        dateMediaMap.put(dateStr, same);
                    }
                    same.add(info);
                }
                List<String> dateList = new ArrayList<>();
                dateList.addAll(dateMediaMap.keySet());
                // Keys sort newest first by plain string comparison. This matches date order
                // because yyyy-MM-dd is zero-padded, so the characters compare year, then month,
                // then day: a key with month 03 sorts ahead of one with month 02 in the same year.
                Collections.sort(dateList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        String d1 = (String)o1;
                        String d2 = (String)o2;
                        return compareDescending(d1, d2);
                    }

                    public int compareDescending(String d1, String d2) {
                        return d2.compareTo(d1);
                    }
                });
                // The group index i and the index j within the group become each MediaInfo's
                // outerPos and innerPos, the pair that selectedHolders uses as its
                // "outerPos-innerPos" key.
                for (int i = 0; i < dateList.size(); i++) {
                    MediaSelectInfo mediaSelectInfo = new MediaSelectInfo();
                    String d = dateList.get(i);
                    // Only the label changes; the group keeps its place in the date order.
                    if (EmptyCheckUtil.hasText(todayStr) && d.equals(todayStr)) {
                        mediaSelectInfo.date = "今天";
                    } else if (EmptyCheckUtil.hasText(yesterdayStr) && d.equals(yesterdayStr)) {
                        mediaSelectInfo.date = "昨天";
                    } else {
                        mediaSelectInfo.date = d;
                    }
                    mediaSelectInfo.mediaInfos = dateMediaMap.get(d);
                    for (int j = 0; j < mediaSelectInfo.mediaInfos.size(); j++) {
                        MediaInfo inf = mediaSelectInfo.mediaInfos.get(j);
                        inf.outerPos = i;
                        inf.innerPos = j;
                    }
                    dateItems.add(mediaSelectInfo);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The adapter receives the list even when it is empty; the blank view then covers
                // that case.
                mediaListView.getItemAdapter().setItems(dateItems);
                if (EmptyCheckUtil.isEmptyCollection(dateItems)) {
                    blankView.setVisibility(View.VISIBLE);
                    blankView.updateInfo("没有内容", true);
                    // The generic empty text is set first, then replaced with a video- or
                    // photo-specific text when mediaType matches.
                    if (EmptyCheckUtil.hasText(mediaType)) {
                        switch (mediaType) {
                            case "video":
                                blankView.updateInfo("没有视频", true);
                                break;
                            case "photo":
                                blankView.updateInfo("没有照片", true);
                                break;
                        }
                    }
                } else {
                    blankView.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks the group index against the outer list's first and last visible adapter positions,
     * inclusive; the delayed photo load calls it.
     */
    private boolean isGroupVisible(int outerPos) {
        int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
        int lastVisiblePos = layoutManager.findLastVisibleItemPosition();
        if (outerPos >= firstVisiblePos && outerPos <= lastVisiblePos) {
            return true;
        }
        return false;
    }

    /**
     * Colors one character yellow. The prefix "确定(" has three characters, so span 3 to 4 covers
     * the count digit, e.g. "0" in the initial "确定(0/9)". The count stays within 0..9 because taps
     * are refused at nine, so it is a single digit.
     */
    private void updateConfirmCount(int count) {
        String text = "确定(" + count + "/9)";
        SpannableString ss = new SpannableString(text);
        ForegroundColorSpan countSpan = new ForegroundColorSpan(Color.parseColor("#FDFF00"));
        ss.setSpan(countSpan, 3, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        confirmText.setText(ss);
    }

    /**
     * Loader for the outer adapter: each row shows a day label above its own grid of that day's
     * media.
     */
    private class DateGroupListener extends BaseListLoader {

        @Override
        public int getLayoutId() {
            return R.layout.photo_and_video_select_out_item;
        }

        @Override
        public Object createHolder(View v, boolean isItem) {
            return createGroupHolder(v, isItem);
        }

        @Override
        public void bindItem(Object holder, int position, Object info, int type) {
            bindDateGroup((DateGroupViewHolder) holder, position, (MediaSelectInfo) info, type);
        }

        @Override
        public void onItemClick(View view, Object info) {
            onGroupClick(view, (MediaSelectInfo) info);
        }

        @Override
        protected Context getLoaderContext() {
            return activity;
        }

        /**
         * Reloads by calling loadMediaList; pull-to-refresh is switched off in initViews.
         */
        @Override
        public void onRefresh(boolean isRefresh) {
            loadMediaList();
        }

        /**
         * The grid listener gets this row's index and grid manager before it gets the day's items.
         * bindViewHolder then stamps each MediaInfo with this group index, and isItemVisible reads
         * this grid's range.
         */
        public void bindDateGroup(DateGroupViewHolder holder, int position, MediaSelectInfo info, int type) {
            holder.dateView.setText(info.date);
            holder.innerAdapter.setPosition(position);
            holder.innerAdapter.setLayoutManager(holder.innerLayoutManager);
            holder.recyclerView.getItemAdapter().setItems(info.mediaInfos);
        }

        /**
         * Clicks on a whole day row have no effect; the grid cells handle selection.
         */
        public void onGroupClick(View v, MediaSelectInfo info) {
        }

        public DateGroupViewHolder createGroupHolder(View v, boolean isItem) {
            return new DateGroupViewHolder(v, isItem);
        }

        /**
         * Holders are recycled across days, so bindDateGroup resets the inner listener's position
         * and items on every bind.
         */
        public class DateGroupViewHolder extends ItemViewHolder {

            private TextView dateView;
            private BaseRecyclerView recyclerView;
            private GridLayoutManager innerLayoutManager;
            private MediaGridListener innerAdapter;

            public DateGroupViewHolder(View view, boolean isItem) {
                super(view, isItem);
                // Non-item rows keep null fields and get no grid.
                if (!isItem) return;
                dateView = (TextView) view.findViewById(R.id.tv_date);
                recyclerView = (BaseRecyclerView) view.findViewById(R.id.recycler_view);
                // Three columns, matching the one-third width each MediaItemViewHolder gives
                // itself.
                innerLayoutManager = new GridLayoutManager(activity,3);
                recyclerView.setLayoutManager(innerLayoutManager);
                innerAdapter = new MediaGridListener();
                recyclerView.setBaseRecyclerViewListener(innerAdapter);
                // Every cell gets a 2dp margin on each side, so neighbouring cells sit 4dp apart.
                // The negative 2dp horizontal padding pulls the outer columns back toward the row
                // edges.
                recyclerView.setPadding(-AppUtil.dp2px(2), 0, -AppUtil.dp2px(2), 0);
                recyclerView.addItemDecoration(new RecyclerView.ItemDecoration(){
                    @Override
                    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
                        int size = AppUtil.dp2px(2);
                        rect.bottom = size;
                        rect.top = size;
                        rect.right = size;
                        rect.left = size;
                    }
                });
            }
        }
    }

    /**
     * Inner grid listener for one day group. position is that group's outer index and
     * gridLayoutManager is the group's grid; bindDateGroup sets both.
     */
    class MediaGridListener implements BaseRecyclerView.ItemViewListener {

        private GridLayoutManager gridLayoutManager;
        /**
         * Parameters named position shadow this field; bindViewHolder reads the field as the outer
         * group index.
         */
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        public void setLayoutManager(GridLayoutManager lm) {
            this.gridLayoutManager = lm;
        }

        /**
         * The same inclusive range test as isGroupVisible, applied to positions inside this grid.
         */
        private boolean isItemVisible(int innerPos) {
            int firstVisiblePos = gridLayoutManager.findFirstVisibleItemPosition();
            int lastVisiblePos = gridLayoutManager.findLastVisibleItemPosition();
            if (innerPos >= firstVisiblePos && innerPos <= lastVisiblePos) {
                return true;
            }
            return false;
        }

        @Override
        public void onItemClick(View view, Object info) {
            onMediaClick(view, (MediaInfo) info);
        }

        /**
         * Empty; MediaItemViewHolder.onClick handles taps instead.
         */
        public void onMediaClick(View view, MediaInfo info) {
        }

        public MediaItemViewHolder createViewHolder(View v) {
            return new MediaItemViewHolder(v);
        }

        @Override
        public int getItemLayoutResource() {
            return R.layout.photo_and_video_select_inner_item;
        }

        @Override
        public Object onNewViewHolder(View view) {
            return createViewHolder(view);
        }

        @Override
        public void onBindViewHolder(Object holder, int position, Object info, int viewType) {
            bindViewHolder((MediaItemViewHolder) holder, position, (MediaInfo) info, viewType);
        }

        /**
         * Binds one cell. It records the cell's position pair in the MediaInfo and re-registers
         * the holder in selectedHolders if the item is selected. It then resets the image to the
         * placeholder and loads a thumbnail: after a delay for a photo, or directly or through a
         * worker thread for a video. Finally it shows the select badge.
         */
        public void bindViewHolder(final MediaItemViewHolder holder, final int position, final MediaInfo info, int v) {
            holder.itemView.setTag(R.id.tag_first, info);
            holder.itemView.setTag(R.id.tag_second, holder);
            // this.position is the outer group index, and position is the cell's index in the
            // grid.
            holder.bind(info, this.position, position);
            if (info.selectNum > 0) {
                // A recycled holder that now shows a selected item replaces the older entry under
                // the same key, so a deselection updates the holder that is actually on screen.
                selectedHolders.put(info.outerPos + "-" + info.innerPos, holder);
            }
            // Reset first so a recycled holder never keeps the previous item's picture, duration
            // or pending video tag.
            holder.imageView.setImageResource(R.drawable.placeholder_100_100);
            holder.imageView.setTag(R.id.tag_first, null);
            holder.videoTimeView.setVisibility(View.GONE);
            if (info.type.equals("type_photo")) {
                holder.flagView.setImageResource(R.drawable.photo_preview_icon);
                // Delayed thumbnail load; in multi-select, items scrolled off screen are skipped
                MyApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.videoTimeView.setVisibility(View.GONE);
                        // The load is skipped only if all three hold: multi-select is on, the
                        // group is outside the outer visible range, and the cell is outside its
                        // grid's visible range. In single-select mode the load always runs.
                        if (multiSelect && !isGroupVisible(SelectPhotoOrVideoActivity.MediaGridListener.this.position)
                                && !isItemVisible(position)) {
                            return;
                        }
                        ImageLoader.loadImageResized(activity, info.imagePath, holder.itemSize, holder.itemSize, R.drawable.placeholder_100_100, holder.imageView);
                    }
                }, 100);
            } else if (info.type.equals("type_video")) {
                holder.flagView.setImageResource(R.drawable.video_cut_icon);
                // A video that already has an image path and a known duration loads at once; a
                // duration of 125.4 rounds to 125 and shows as 02:05.
                if (EmptyCheckUtil.hasText(info.imagePath) && info.duration > 0) {
                    ImageLoader.loadImageResized(activity, info.imagePath, holder.itemSize, holder.itemSize, R.drawable.placeholder_100_100, holder.imageView);
                    holder.videoTimeView.setVisibility(View.VISIBLE);
                    int duration = Math.round(info.duration);
                    int durationMin = duration / 60;
                    int durationSec = duration % 60;
                    holder.videoTimeView.setText(String.format(Locale.CHINA, "%02d:%02d", durationMin, durationSec));
                } else {
                    // Thumbnail is generated in the background; the tag detects a recycled holder
                    holder.imageView.setTag(R.id.tag_first, info.videoPath);
                    // isRunning marks a thumbnail job in progress for this MediaInfo; while it is
                    // set, no second thread is started from here.
                    if (info.isRunning) return;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            info.isRunning = true;
                            // Runs on the worker thread; once it returns, the callback below reads
                            // info.imagePath and info.duration on the main thread.
                            VideoThumbUtil.fillMediaInfoWithThumb(info, true);
                            MyApplication.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Cleared on the main thread, after which a later bind can
                                    // start a new job.
                                    info.isRunning = false;
                                    Object tag = holder.imageView.getTag(R.id.tag_first);
                                    // The holder may have been rebound in the meantime; its tag is
                                    // then another video's path or null, and this result is not
                                    // drawn into it.
                                    if (tag != null && tag.equals(info.videoPath)) {
                                        ImageLoader.loadImageResized(activity, info.imagePath, holder.itemSize, holder.itemSize, R.drawable.placeholder_100_100, holder.imageView);
                                        if (info.duration > 0) {
                                            holder.videoTimeView.setVisibility(View.VISIBLE);
                                            int duration = Math.round(info.duration);
                                            int durationMin = duration / 60;
                                            int durationSec = duration % 60;
                                            holder.videoTimeView.setText(String.format(Locale.CHINA, "%02d:%02d", durationMin, durationSec));
                                        }
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
            // The badge shows selectNum, which is positive only while the item is in selectedList.
            holder.selectCountView.setVisibility(info.selectNum > 0 ? View.VISIBLE : View.GONE);
            holder.selectCountView.setText("" + info.selectNum);
        }

        /**
         * With decr true, it clears the removed item's badge and key. It then redraws the badges
         * of remaining items numbered at or above the removed number, which are the ones
         * renumbered in onClick. With A=1, B=2, C=3 and B removed, C already holds 2, so its
         * holder shows "2" and A is left alone. Only holders that still show the same MediaInfo
         * are touched.
         */
        private void updateSelection(MediaInfo info, boolean decr) {
            if (decr) {
                int outerPos = info.outerPos;
                int innerPos = info.innerPos;
                MediaItemViewHolder viewHolder = selectedHolders.get(outerPos + "-" + innerPos);
                if (viewHolder != null) {
                    viewHolder.selectCountView.setVisibility(View.GONE);
                }
                selectedHolders.remove(outerPos + "-" + innerPos);

                for (int i = 0; i < selectedList.size(); i++) {
                    MediaInfo n = selectedList.get(i);
                    if (n.selectNum >= info.selectNum) {
                        MediaItemViewHolder current = selectedHolders.get(n.outerPos + "-" + n.innerPos);
                        if (current != null && current.mediaInfo != null && current.mediaInfo.equals(n)) {
                            current.selectCountView.setVisibility(n.selectNum > 0 ? View.VISIBLE : View.GONE);
                            current.selectCountView.setText("" + n.selectNum);
                        }
                    }
                }
                // Reset last, because the loop above compares against the removed number.
                info.selectNum = 0;
            } else {
                MediaItemViewHolder viewHolder = selectedHolders.get(info.outerPos + "-" + info.innerPos);
                if (viewHolder != null) {
                    viewHolder.selectCountView.setVisibility(info.selectNum > 0 ? View.VISIBLE : View.GONE);
                    viewHolder.selectCountView.setText("" + info.selectNum);
                }
            }
        }

        /**
         * Cell holder; one click handler serves the cell, the badge and the flag icon. mediaInfo
         * and both positions are refreshed on every bind.
         */
        public class MediaItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            int itemSize;
            ImageView imageView;
            TextView videoTimeView;
            private TextView selectCountView;
            private ImageView flagView;
            public MediaInfo mediaInfo;
            private int innerPosition;
            private int outerPosition;

            /**
             * Writes the same positions into the MediaInfo, so its "outerPos-innerPos" key matches
             * where this holder is shown.
             */
            public void bind(MediaInfo info, int position, int innerPos) {
                this.mediaInfo = info;
                this.innerPosition = innerPos;
                this.outerPosition = position;
                info.outerPos = position;
                info.innerPos = innerPos;
            }

            public MediaItemViewHolder(View view) {
                super(view);
                View rootView = view.findViewById(R.id.root_view);
                rootView.setOnClickListener(this);
                ViewGroup.LayoutParams lp = rootView.getLayoutParams();
                // A square cell one third of the screen width less 8dp. On a 1080px-wide screen
                // where 4dp is 12px, that gives (1080 - 24) / 3 = 352px.
                itemSize = (int) ((MyApplication.getScreenRect().width() - AppUtil.dp2px(4.0f)*2) / 3.0);
                lp.width = itemSize;
                lp.height = itemSize;
                rootView.setLayoutParams(lp);
                imageView = (ImageView) view.findViewById(R.id.item_img);
                selectCountView = (TextView) view.findViewById(R.id.tv_select_count);
                selectCountView.setOnClickListener(this);
                flagView = (ImageView) view.findViewById(R.id.img_flag);
                flagView.setOnClickListener(this);
                flagView.setVisibility(View.GONE);
                videoTimeView = (TextView) view.findViewById(R.id.video_time);
            }

            /**
             * Tapping the cell either previews or selects the item; tapping the badge deselects
             * it.
             */
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.root_view:
                        // Single-select opens the preview for the tapped item and passes the
                        // requested duration for videos.
                        if (!multiSelect) {
                            if ("video".equals(mediaType)) {
                                StoryVideoPreviewActivity.start(SelectPhotoOrVideoActivity.this, mediaInfo.videoPath, duration, false, false);
                            } else if ("photo".equals(mediaType)) {
                                StoryPhotoPreviewActivity.start(SelectPhotoOrVideoActivity.this, mediaInfo.imagePath, false, false, false);
                            }
                        } else {
                            if (selectedBuckets == null) {
                                selectedBuckets = new HashMap<>();
                            }
                            if (selectedList == null) {
                                selectedList = new ArrayList<>();
                            } else if (selectedList.size() >= 9) {
                                ToastUtil.showToast(activity, "最多选择9张照片");
                                updateConfirmCount(selectedList.size());
                                return;
                            }
                            // Only photos that are not already selected are added; tapping a
                            // selected photo or any video does nothing here.
                            if (mediaInfo.type.equals("type_photo") && !selectedList.contains(mediaInfo)) {
                                selectedList.add(mediaInfo);
                                List<MediaInfo> bucketSelection = selectedBuckets.get(mediaInfo.bucket);
                                if (bucketSelection == null) {
                                    bucketSelection = new ArrayList<>();
                                    selectedBuckets.put(mediaInfo.bucket, bucketSelection);
                                }
                                bucketSelection.add(mediaInfo);
                                // The new item's number is the new list size, so numbers run 1..9
                                // in tap order.
                                mediaInfo.selectNum = selectedList.size();
                                updateConfirmCount(selectedList.size());
                                selectCountView.setVisibility(View.VISIBLE);
                                selectCountView.setText(mediaInfo.selectNum + "");
                                // Registered so later deselections can redraw this badge.
                                selectedHolders.put(outerPosition + "-" + innerPosition, this);
                            }
                        }
                        break;
                    case R.id.tv_select_count:
                        // Deselection only acts in multi-select mode.
                        if (multiSelect) {
                            // The item also leaves its bucket's list when that list has entries.
                            List<MediaInfo> bucketSelection = selectedBuckets.get(mediaInfo.bucket);
                            if (EmptyCheckUtil.hasItems(bucketSelection)) {
                                bucketSelection.remove(mediaInfo);
                            }
                            // Renumber the items selected after this one
                            for (int i = mediaInfo.selectNum; i < selectedList.size(); i++) {
                                MediaInfo n = selectedList.get(i);
                                if (n.selectNum > 0) {
                                    n.selectNum--;
                                }
                            }
                            // Removal must follow the loop, whose start index mediaInfo.selectNum
                            // is the list index just past this item. With A=1, B=2, C=3 and B
                            // tapped, the loop starts at index 2, turns C into 2, and only then
                            // does B leave the list.
                            selectedList.remove(mediaInfo);
                            // Redraws C's badge from the example above and zeroes B's number.
                            updateSelection(mediaInfo, true);
                            updateConfirmCount(selectedList.size());
                        }
                        break;
                }
            }
        }
    }
}
