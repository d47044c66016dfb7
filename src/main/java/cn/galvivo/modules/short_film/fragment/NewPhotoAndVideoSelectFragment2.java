/*
 * Shows photos and videos from the shared MediaSingleInstance as a three-column grid under date
 * headers, and lets the user pick items into the shared selection. loadMediaAsync waits on a
 * background thread until the host activity reports media ready, then filters by mediaType and
 * bucketName. It groups the results by day into mediaByDate and sorts them into dateGroups, and
 * buildItems flattens those into items, which the adapter and the span lookup both read. Tapping a
 * cell either adds a photo straight to MediaSingleInstance.selectMediaList or opens an editor,
 * whose result returns as a SelectPhotoAndVideoEvent applied to pendingMedia. Missing video
 * thumbnails are built by ThumbnailTask runs kept in pendingTasks and fed to a SerialExecutor, and
 * they are resubmitted for visible rows whenever scrolling stops.
 */
package cn.galvivo.modules.short_film.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.eventbus.SelectPhotoAndVideoEvent;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.album_new.model.bean.MediaSelectInfo;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.ui.activity.DirectoryOfVideoAndPhotoActivity;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.short_film.activity.NewPhotoAndVideoSelectActivity2;
import cn.galvivo.modules.short_film.activity.PhotoHandlerActivity;
import cn.galvivo.modules.short_film.activity.VideoEditActivity;
import cn.galvivo.modules.short_film.event.FinishActivityEvent;
import cn.galvivo.modules.short_film.util.CloudLogUtil;
import cn.galvivo.renderer.VideoReader;
import cn.galvivo.ui.handler.SlidePrivilegeHandler;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.VideoThumbUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 新的素材选择界面中的素材列表页面
 */

public class NewPhotoAndVideoSelectFragment2 extends BaseFragment {
    /**
     * View type of a full-width date header row; the span lookup gives it all 3 columns.
     */
    public static int TYPE_HEADER = 1;
    /**
     * View type of a single media cell, one column wide.
     */
    public static int TYPE_ITEM = 2;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private Context context;
    private String mediaType;
    private MediaAdapter adapter;
    private String bucketName;
    /**
     * Day groups keyed by the media's modification date formatted as yyyy-MM-dd, filled on the
     * background load thread.
     */
    private Map<String, List<MediaInfo>> mediaByDate = new HashMap<>();
    /**
     * One entry per day key, newest first, each holding its media list and a display label.
     */
    private List<MediaSelectInfo> dateGroups = new ArrayList<>();
    /**
     * Flat adapter rows built from dateGroups; stays null until buildItems runs at the end of the
     * background load.
     */
    public List<ListItem> items;
    /**
     * Set once loading finishes; setUserVisibleHint only restamps and redraws after this is true.
     */
    private boolean dataLoaded;
    private BlankView blankView;
    /**
     * Takes the shared counter and post-increments it, so each fragment instance gets its own
     * value, which it stamps on media as numUID during loading and each time it becomes visible.
     */
    private int selectionUid = MediaSingleInstance.INSTANCE.numUID++;
    /**
     * Cell edge in pixels: screen width minus two 4dp margins, divided by 3. For example, at width
     * 1080 with dp2px(4) = 12 this gives (1080 - 24) / 3 = 352. It sizes each cell and each
     * thumbnail load.
     */
    public int itemSize = (int) ((MyApplication.getScreenRect().width() - 2*AppUtil.dp2px(4)) / 3.0);
    /**
     * Created lazily, on first need, in bindHolder or preloadVisibleThumbnails.
     */
    public SerialExecutor thumbnailExecutor;
    /**
     * Adapter position mapped to the ThumbnailTask for it. It is synchronized because entries are
     * added on the main thread while tasks run on pool threads. An entry is removed on the main
     * thread after its task has produced a thumbnail.
     */
    private Map<Integer, Runnable> pendingTasks;
    /**
     * Media sent to an editor screen and waiting for its SelectPhotoAndVideoEvent; null means no
     * result is expected.
     */
    private MediaInfo pendingMedia;
    /**
     * Adapter position of pendingMedia, refreshed alone once the edit result is applied.
     */
    private int pendingPosition;
    private Typeface typeface;

    /**
     * Stores the filter type and bucket directly in fields rather than in an arguments Bundle.
     */
    public static NewPhotoAndVideoSelectFragment2 newInstance(String mediaType, String bucketName) {
        NewPhotoAndVideoSelectFragment2 photoAndVideoSelectFragment = new NewPhotoAndVideoSelectFragment2();
        photoAndVideoSelectFragment.mediaType = mediaType;
        photoAndVideoSelectFragment.bucketName = bucketName;

        return photoAndVideoSelectFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        View rootView = inflater.inflate(R.layout.new_fragment_photo_and_video_select, container, false);
        // Font used by the selection-number badges, applied in bindHolder.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/DINCond-BoldAlternate.otf");
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rcv_view);
        layoutManager = new GridLayoutManager(getContext(), 3);
        // Reads items by position, so items must be built before the grid lays out any rows; a
        // header fills a whole row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                ListItem listItem = items.get(position);
                if (listItem.viewType == TYPE_HEADER) {
                    return 3;
                } else if (listItem.viewType == TYPE_ITEM) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        adapter = new MediaAdapter();
        recyclerView.setAdapter(adapter);

        // Adds 2dp on every side of each child, so neighbouring cells are separated by 4dp.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int spacing = AppUtil.dp2px(2);
                outRect.bottom = spacing;
                outRect.top = spacing;
                outRect.right = spacing;
                outRect.left = spacing;
            }
        });
        blankView = (BlankView) rootView.findViewById(R.id.blank_view);
        blankView.setPullRefreshEnable(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling settles, rerun the still-pending thumbnail tasks for the rows now
                // on screen, including videos past the first 20 positions that binding did not
                // start.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    preloadVisibleThumbnails();
                }
            }


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });


        // Guarded because onCreateView can run again for the same instance, while onDestroy
        // unregisters only once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        pendingMedia = null;
        if (isVisibleToUser && dataLoaded) {
            if (EmptyCheckUtil.hasCollectionItems(dateGroups)) {
                for (int i = 0; i < dateGroups.size(); i++) {
                    List<MediaInfo> mediaInfos = dateGroups.get(i).mediaInfos;
                    if (EmptyCheckUtil.hasCollectionItems(mediaInfos)) {
                        for (int j = 0; j < mediaInfos.size(); j++) {
                            MediaInfo mediaInfo = mediaInfos.get(j);
                            mediaInfo.numUID =  selectionUid;
                        }
                    }
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Submits the pending tasks for visible positions from first to last inclusive, skipping
     * positions that have no task or hold a header. For example, visible positions 12 to 26 check
     * 15 entries. Nothing runs when end is not greater than start, which covers an empty grid
     * (both -1) or a single visible row item. A task remains in the map until it finishes, so it
     * can be submitted again on a later idle.
     */
    private void preloadVisibleThumbnails() {
        if (pendingTasks == null) {
            pendingTasks = Collections.synchronizedMap(new LinkedHashMap<Integer, Runnable>());
        }
        if (layoutManager != null){
            int start = layoutManager.findFirstVisibleItemPosition();
            int end = layoutManager.findLastVisibleItemPosition();
            if (end > start) {
                for (int i = start; i < end + 1; i++) {
                    Runnable runnable = pendingTasks.get(i);
                    if (runnable != null) {
                        if (thumbnailExecutor == null) {
                            // A pool of 5 threads sits behind the SerialExecutor, but the wrapper
                            // hands it only one task at a time.
                            thumbnailExecutor = new SerialExecutor(Executors.newFixedThreadPool(5));
                        }
                        thumbnailExecutor.execute(runnable);
                    }
                }
            }
        }
    }

    /**
     * Bridges items to the RecyclerView; the view type of each row is its ListItem.viewType.
     */
    private class MediaAdapter extends RecyclerView.Adapter {

        public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
            boolean isHeader = false;
            View view;
            if (viewType == TYPE_HEADER) {
                isHeader = true;
                view = LayoutInflater.from(getContext()).inflate(R.layout.new_photo_and_video_select_out_item, parent, false);
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.photo_and_video_select_inner_item, parent, false);
            }
            return new ItemViewHolder(view, isHeader);
        }

        /**
         * Fills a recycled holder. A header only sets its title. A media cell first resets the
         * placeholder and hides the duration, so nothing carries over from the row this holder
         * showed before. Photos load from imagePath. A video lacking a thumbnail path or a
         * positive duration is first filled synchronously; if data is still missing, a background
         * ThumbnailTask is queued.
         */
        public void bindHolder(ItemViewHolder holder, int position) {
            ListItem item = items.get(position);
            if (item.viewType == TYPE_HEADER) {
                holder.dateText.setText(item.title);
            } else {
                // Keeps the media and the holder on the item view under two tags.
                holder.itemView.setTag(R.id.tag_first, item.media);
                holder.item = item;
                holder.position = position;
                holder.itemView.setTag(R.id.tag_second, holder);
                holder.thumbnailView.setImageResource(R.drawable.placeholder_100_100);
                holder.durationView.setVisibility(View.GONE);
                holder.selectCountView.setTypeface(typeface);
                if (item.media.type.equals("type_photo")) {
                    holder.flagView.setImageResource(R.drawable.photo_preview_icon);
                    holder.durationView.setVisibility(View.GONE);
                    ImageLoader.loadImageResized(context, item.media.imagePath, itemSize, itemSize, R.drawable.placeholder_100_100, holder.thumbnailView);
                    holder.selectCountView.setVisibility(item.media.selectNum > 0 ? View.VISIBLE : View.GONE);
                    holder.selectCountView.setText("" + item.media.selectNum);
                } else if (item.media.type.equals("type_video")) {
                    holder.flagView.setImageResource(R.drawable.video_cut_icon);
                    holder.selectCountView.setVisibility(item.media.selectNum > 0 ? View.VISIBLE : View.GONE);
                    holder.selectCountView.setText("" + item.media.selectNum);
                    // A video with both a thumbnail path and a positive duration skips generation
                    // and goes straight to the final branch.
                    if (!EmptyCheckUtil.hasText(item.media.imagePath) || !(item.media.duration > 0)) {
                        // Synchronous attempt on the main thread, passing false, unlike the
                        // background task which passes true.
                        VideoThumbUtil.fillMediaInfoWithThumb(item.media, false);
                        if (!EmptyCheckUtil.hasText(item.media.imagePath) || !(item.media.duration > 0)) {
                            // A video marked unavailable just shows the static placeholder, and no
                            // task is queued for it.
                            if (!item.media.videoAvaiable) {
                                if (getActivity() != null) {
                                    Glide.with(getActivity())
                                            .load(Integer.valueOf(R.drawable.placeholder_100_100))
                                            .into(holder.thumbnailView);
                                }
                            } else {
                                if (pendingTasks == null) {
                                    pendingTasks = Collections.synchronizedMap(new LinkedHashMap<Integer, Runnable>());
                                }
                                ThumbnailTask task = new ThumbnailTask(item.media, position);
                                // Replaces any earlier task stored for this position when the row
                                // is bound again.
                                pendingTasks.put(position, task);
                                // Positions below 20 start at once so the first screen gets
                                // thumbnails before any scroll-idle event; later positions wait
                                // for preloadVisibleThumbnails.
                                if (position < 20) {
                                    if (thumbnailExecutor == null) {
                                        thumbnailExecutor = new SerialExecutor(Executors.newFixedThreadPool(5));
                                    }
                                    thumbnailExecutor.execute(task);
                                }
                            }
                        } else {
                            ImageLoader.loadImageResized(context, item.media.imagePath, itemSize, itemSize, R.drawable.placeholder_100_100, holder.thumbnailView);
                            holder.durationView.setVisibility(View.VISIBLE);
                            // Duration is rounded to whole seconds and shown as minutes:seconds.
                            // For example, 125.4 s becomes 125 and displays as 02:05. Minutes are
                            // not wrapped into hours, so 3700 s shows as 61:40.
                            int duration = Math.round(item.media.duration);
                            holder.durationView.setText(String.format(Locale.CHINA, "%02d:%02d", duration / 60, duration % 60));
                        }
                    } else {
                        ImageLoader.loadImageResized(context, item.media.imagePath, itemSize, itemSize, R.drawable.placeholder_100_100, holder.thumbnailView);
                        holder.durationView.setVisibility(View.VISIBLE);
                        int duration = Math.round(item.media.duration);
                        holder.durationView.setText(String.format(Locale.CHINA, "%02d:%02d", duration / 60, duration % 60));
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            if (EmptyCheckUtil.hasCollectionItems(items)) {
                return items.size();
            } else {
                return 0;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Assumes items is non-null whenever the grid asks, which holds because getItemCount
            // reports rows only once items has entries.
            return items.get(position).viewType;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    /**
     * Header holders keep only the date text. Media holders size their root to an itemSize square
     * and route taps on the root, badge and flag to onClick, which tells them apart by view id.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView dateText;

        private ImageView thumbnailView;

        private TextView selectCountView;

        private ImageView flagView;

        private TextView durationView;
        private boolean isHeader;
        public ListItem item;
        public int position;

        public ItemViewHolder(View itemView, boolean isHeader) {
            super(itemView);
            this.isHeader = isHeader;
            if (isHeader) {
                dateText = (TextView) itemView.findViewById(R.id.tv_date);
            } else {
                View rootView = itemView.findViewById(R.id.root_view);
                // Reuses the item view's own layout params, resized to itemSize, and applies them
                // to the inner root view.
                ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
                layoutParams.width = itemSize;
                layoutParams.height = itemSize;
                rootView.setLayoutParams(layoutParams);
                rootView.setOnClickListener(this);
                thumbnailView = (ImageView) itemView.findViewById(R.id.item_img);
                selectCountView = (TextView) itemView.findViewById(R.id.tv_select_count);
                selectCountView.setOnClickListener(this);
                flagView = (ImageView) itemView.findViewById(R.id.img_flag);
                flagView.setOnClickListener(this);
                durationView = (TextView) itemView.findViewById(R.id.video_time);
            }

        }

        /**
         * A root tap selects a photo directly or opens the video editor. A flag tap opens the
         * photo or video editor. A badge tap deselects the item and renumbers the rest.
         */
        @Override
        public void onClick(View v) {
            if (isHeader) return;
            switch (v.getId()) {
                case R.id.root_view:
                    // The shared selection collections are created on first use.
                    if (MediaSingleInstance.INSTANCE.selectedMediaMap == null) {
                        MediaSingleInstance.INSTANCE.selectedMediaMap = new HashMap<>();
                    }
                    if (MediaSingleInstance.INSTANCE.selectMediaList == null) {
                        MediaSingleInstance.INSTANCE.selectMediaList = new ArrayList<>();
                    } else if (MediaSingleInstance.INSTANCE.selectMediaList.size() >= SlidePrivilegeHandler.INS.getNewAlbumAssetsLimit()) {
                        ToastUtil.showToast(context, "最多选择" + SlidePrivilegeHandler.INS.getNewAlbumAssetsLimit() + "个片段");
                        return;
                    }
                    if (item.media.type.equals("type_photo")) {
                        // Tapping a photo that is already selected leaves everything unchanged.
                        if (MediaSingleInstance.INSTANCE.selectMediaList.contains(item.media)) break;
                        MediaSingleInstance.INSTANCE.selectMediaList.add(item.media);
                        List<MediaInfo> mediaInfosInSameBucket = MediaSingleInstance.INSTANCE.selectedMediaMap.get(item.media.bucket);
                        if (mediaInfosInSameBucket == null) {
                            mediaInfosInSameBucket = new ArrayList<>();
                            MediaSingleInstance.INSTANCE.selectedMediaMap.put(item.media.bucket, mediaInfosInSameBucket);
                        }
                        mediaInfosInSameBucket.add(item.media);
                        // The number is the 1-based place in the shared list; the third photo
                        // selected shows 3.
                        item.media.selectNum = MediaSingleInstance.INSTANCE.selectMediaList.size();
                        selectCountView.setVisibility(View.VISIBLE);
                        selectCountView.setText("" + item.media.selectNum);
                    } else {
                        // Videos shorter than the configured minimum are rejected with a toast
                        // before any file check.
                        if (item.media.duration < SlidePrivilegeHandler.INS.getNewAlbumVideoMin()) {
                            ToastUtil.showToast(context, "不能选择小于" + SlidePrivilegeHandler.INS.getNewAlbumVideoMin() + "s的视频");
                            return;
                        }
                        // A VideoReader is built only to test prepareSuccess; a failure shows a
                        // dialog that cannot be cancelled.
                        if (!item.media.videoAvaiable || !new VideoReader(item.media.videoPath).prepareSuccess) {
                            if (getActivity() != null) showMessage(getActivity(), "该视频无法解析");
                        } else {
                            // Recorded before launching the editor, so the returning
                            // SelectPhotoAndVideoEvent knows which media and row to update.
                            pendingMedia = item.media;
                            pendingPosition = this.position;
                            CloudLogUtil.INSTANCE.writeLine("选视频文件   " + item.media.videoPath);
                            VideoEditActivity.launch(getActivity(), pendingMedia.videoPath, pendingMedia.videoClipStart, pendingMedia.videoClipEnd,
                                    pendingMedia.viewRotateDegree, pendingMedia.videoDegree, false, false);
                        }
                    }
                    break;
                case R.id.img_flag:
                    if (MediaSingleInstance.INSTANCE.selectedMediaMap == null) {
                        MediaSingleInstance.INSTANCE.selectedMediaMap = new HashMap<>();
                    }
                    if (MediaSingleInstance.INSTANCE.selectMediaList == null) {
                        MediaSingleInstance.INSTANCE.selectMediaList = new ArrayList<>();
                    } else if (MediaSingleInstance.INSTANCE.selectMediaList.size() >= SlidePrivilegeHandler.INS.getNewAlbumAssetsLimit()) {
                        ToastUtil.showToast(context, "最多选择" + SlidePrivilegeHandler.INS.getNewAlbumAssetsLimit() + "个片段");
                        return;
                    }
                    // Set for both media types before branching, so an edit result from either
                    // editor lands on this item.
                    pendingMedia = item.media;
                    pendingPosition = this.position;
                    switch (item.media.type) {
                        case "type_photo":
                            // The photo editor receives the media object under the "media_info"
                            // extra.
                            Intent intent = new Intent(getActivity(), PhotoHandlerActivity.class);
                            intent.putExtra("media_info", pendingMedia);
                            startActivity(intent);
                            break;
                        case "type_video":
                            if (item.media.duration < SlidePrivilegeHandler.INS.getNewAlbumVideoMin()) {
                                ToastUtil.showToast(context, "不能选择小于" + SlidePrivilegeHandler.INS.getNewAlbumVideoMin() + "s的视频");
                                return;
                            }
                            if (item.media.videoAvaiable && new VideoReader(item.media.videoPath).prepareSuccess) {
                                VideoEditActivity.launch(getActivity(), pendingMedia.videoPath, pendingMedia.videoClipStart, pendingMedia.videoClipEnd,
                                        pendingMedia.viewRotateDegree, pendingMedia.videoDegree, false, false);
                            } else {
                                if (getActivity() != null) showMessage(getActivity(), "该视频无法解析");
                            }
                            break;
                    }
                    break;
                case R.id.tv_select_count:
                    // Removes the media from its bucket list, then decrements each later selection
                    // number. The loop starts at index selectNum, which for a 1-based number is
                    // the entry right after this one. For example, with [A1, B2, C3], deselecting
                    // B visits index 2, so C becomes 2, and removing B leaves [A1, C2]. The full
                    // redraw then updates every badge on the page.
                    List<MediaInfo> mediaInfosInSameBucket = MediaSingleInstance.INSTANCE.selectedMediaMap.get(item.media.bucket);
                    if (EmptyCheckUtil.hasCollectionItems(mediaInfosInSameBucket)) {
                        mediaInfosInSameBucket.remove(item.media);
                    }
                    for (int i = item.media.selectNum; i < MediaSingleInstance.INSTANCE.selectMediaList.size(); i++) {
                        MediaInfo mediaInfo = MediaSingleInstance.INSTANCE.selectMediaList.get(i);
                        if (mediaInfo.selectNum > 0) {
                            mediaInfo.selectNum -= 1;
                        }
                    }
                    MediaSingleInstance.INSTANCE.selectMediaList.remove(item.media);
                    item.media.selectNum = 0;
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * The base-class hook ignores its callback and flags and just starts the asynchronous load.
     */
    @Override
    protected void loadData(Callbacks.ResultCallback resultCallback, boolean fromRV, boolean tryLoadMore) {
        loadMediaAsync();
    }

    /**
     * Returns early when detached, because the loader needs the host
     * NewPhotoAndVideoSelectActivity2 to poll its mediaReady flag.
     */
    public void loadMediaAsync() {
        if (getActivity() == null) {
            return;
        }
        final NewPhotoAndVideoSelectActivity2 activity = (NewPhotoAndVideoSelectActivity2) getActivity();
        new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... params) {
                // Polls every 200 ms until the host reports media scanned; an interrupt is only
                // printed, and polling continues.
                while (!activity.mediaReady) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                List<MediaInfo> mediaInfos;
                // An empty bucket name or the all-bucket name uses the full date-descending list;
                // any other name uses that bucket's list, which may be null, and null leads to the
                // empty view.
                if (EmptyCheckUtil.hasText(bucketName)) {
                    if (bucketName.equals(DirectoryOfVideoAndPhotoActivity.ALL_BUCKET_NAME)) {
                        mediaInfos = MediaSingleInstance.INSTANCE.mediaListByDateDesc;
                    } else {
                        if (MediaSingleInstance.INSTANCE.mediaInfoMapByBucket != null) {
                            mediaInfos = MediaSingleInstance.INSTANCE.mediaInfoMapByBucket.get(bucketName);
                        } else {
                            mediaInfos = null;
                        }
                    }
                } else {
                    mediaInfos = MediaSingleInstance.INSTANCE.mediaListByDateDesc;
                }

                if (!EmptyCheckUtil.isEmptyCollection(mediaInfos)) {
                    String todayString = null;
                    String yesterdayString = null;
                    for (int i = 0; i < mediaInfos.size(); i++) {
                        MediaInfo mediaInfo = mediaInfos.get(i);
                        // "type_all" keeps every item; otherwise the media type must equal the
                        // fragment's type exactly.
                        if ("type_all".equals(mediaType) || mediaInfo.type.equals(mediaType)) {
                            Date modifyDate = mediaInfo.date_modified;

                            // A fresh Calendar reads the current day-of-year and year, then is
                            // moved to the item's date for comparison.
                            Calendar calendar = Calendar.getInstance();
                            int today = calendar.get(Calendar.DAY_OF_YEAR);
                            int thisYear = calendar.get(Calendar.YEAR);
                            calendar.setTime(modifyDate);
                            int itemDay = calendar.get(Calendar.DAY_OF_YEAR);
                            int itemYear = calendar.get(Calendar.YEAR);
                            String dateString = DateUtils.formatDateWith(modifyDate, "yyyy-MM-dd");

                            // Today needs the same year and day; yesterday needs the same year and
                            // a day-of-year exactly one less. For example, an item from the last
                            // day of the previous year, seen on the first day of a new year, keeps
                            // its plain date label.
                            if (itemYear == thisYear && itemDay == today) {
                                todayString = dateString;
                            } else if (itemYear == thisYear && today - itemDay == 1) {
                                yesterdayString = dateString;
                            }

                            List<MediaInfo> mediaInfosByDate;
                            if (mediaByDate.get(dateString) != null) {
                                mediaInfosByDate = mediaByDate.get(dateString);
                            } else {
                                mediaInfosByDate = new ArrayList<>();
                                mediaByDate.put(dateString, mediaInfosByDate);
                            }
                            boolean hasResult = false;
                            // Restores selection state. If the item equals an entry in the shared
                            // selection, it copies that entry's number and stamps the entry with
                            // this fragment's uid. Otherwise the number is reset to 0, clearing
                            // any stale badge.
                            if (EmptyCheckUtil.hasCollectionItems(MediaSingleInstance.INSTANCE.selectMediaList)) {

                                for (int j = 0; j < MediaSingleInstance.INSTANCE.selectMediaList.size(); j++) {
                                    MediaInfo mediaInfoSelected = MediaSingleInstance.INSTANCE.selectMediaList.get(j);
                                    if (mediaInfo.equals(mediaInfoSelected)) {
                                        hasResult = true;
                                        mediaInfo.selectNum = mediaInfoSelected.selectNum;
                                        mediaInfoSelected.numUID = selectionUid;
                                        break;
                                    }
                                }
                            }
                            if (!hasResult) {
                                mediaInfo.selectNum = 0;
                            }
                            mediaInfosByDate.add(mediaInfo);
                        }
                    }

                    List<String> dataKeyList = new ArrayList<>();
                    dataKeyList.addAll(mediaByDate.keySet());
                    // Zero-padded year-month-day strings sort lexicographically in calendar order,
                    // so reversing the comparison puts the newest day first.
                    Collections.sort(dataKeyList, new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            return compareDescending(o1, o2);
                        }

                        public int compareDescending(String o1, String o2) {
                            return o2.compareTo(o1);
                        }
                    });
                    for (int i = 0; i < dataKeyList.size(); i++) {
                        MediaSelectInfo mediaSelectInfo = new MediaSelectInfo();
                        String key = dataKeyList.get(i);
                        // The key matching today or yesterday gets a word label instead of its
                        // date string.
                        if (EmptyCheckUtil.hasText(todayString) && key.equals(todayString)) {
                            mediaSelectInfo.date = "今天";
                        } else if (EmptyCheckUtil.hasText(yesterdayString) && key.equals(yesterdayString)) {
                            mediaSelectInfo.date = "昨天";
                        } else {
                            mediaSelectInfo.date = key;
                        }
                        mediaSelectInfo.mediaInfos = mediaByDate.get(key);
                        // Records each media item's group index and index within the group, plus
                        // the fragment's uid.
                        for (int j = 0; j < mediaSelectInfo.mediaInfos.size(); j++) {
                            MediaInfo mediaInfo = mediaSelectInfo.mediaInfos.get(j);
                            mediaInfo.outerPos = i;
                            mediaInfo.innerPos = j;
                            mediaInfo.numUID = selectionUid;
                        }
                        dateGroups.add(mediaSelectInfo);
                    }
                    // Runs on the background thread, so items is assigned before onPostExecute
                    // notifies the adapter on the main thread.
                    buildItems();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onLoadFinished(aVoid);
            }

            // Runs on the main thread. It marks loading done and redraws, then shows the blank
            // view when no day groups exist, with a message chosen by media type after a default
            // message is set first.
            protected void onLoadFinished(Void aVoid) {
                dataLoaded = true;
                adapter.notifyDataSetChanged();
                if (EmptyCheckUtil.isEmptyCollection(dateGroups)) {
                    blankView.setVisibility(View.VISIBLE);
                    blankView.updateInfo("没有内容", true);
                    if (EmptyCheckUtil.hasText(mediaType)) {
                        switch (mediaType) {
                            case "type_all":
                                blankView.updateInfo("没有内容", true);
                                break;
                            case "type_photo":
                                blankView.updateInfo("没有照片", true);
                                break;
                            case "type_video":
                                blankView.updateInfo("没有视频", true);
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
     * Emits each day's header followed by its media. For example, groups of 2 and 4 items give 8
     * rows: a header at 0, media at 1 and 2, a header at 3, and media at 4 to 7.
     */
    private void buildItems() {
        items = new ArrayList<>();
        if (EmptyCheckUtil.hasCollectionItems(dateGroups)) {
            for (MediaSelectInfo mediaSelectInfo : dateGroups) {
                ListItem listItemHeader = new ListItem();
                listItemHeader.viewType = TYPE_HEADER;
                listItemHeader.title = mediaSelectInfo.date;
                items.add(listItemHeader);
                for (MediaInfo mediaInfo : mediaSelectInfo.mediaInfos) {
                    ListItem listItem = new ListItem();
                    listItem.viewType = TYPE_ITEM;
                    listItem.media = mediaInfo;
                    items.add(listItem);
                }
            }
        }
    }

    /**
     * Applies an editor result to pendingMedia and does nothing when none is pending. A video
     * result copies clip range, size, rotations, crop, thumbnail path and md5; a photo result
     * copies the edited image path, etag, rotation and rect from event.mediaInfo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SelectPhotoAndVideoEvent event) {
        if (pendingMedia == null) return;
        if (event.type.equals("type_video")) {
            pendingMedia.width = event.videoWidth;
            pendingMedia.height = event.videoHeight;
            pendingMedia.videoClipStart = event.start;
            pendingMedia.videoClipEnd = event.end;
            pendingMedia.viewRotateDegree = event.videoRotateDegree;
            pendingMedia.videoDegree = event.videoDegree;
            pendingMedia.imageTempPath = event.videoThumbPath;
            pendingMedia.videoTop = event.videoTop;
            pendingMedia.videoCropMode = event.videoCropMode;
            pendingMedia.rect = event.rect;
            pendingMedia.md5 = event.md5;
        } else {
            pendingMedia.imageTempPath = event.mediaInfo.imageTempPath;
            pendingMedia.imageTempEtag = event.mediaInfo.imageTempEtag;
            pendingMedia.picRotateDegree = event.mediaInfo.picRotateDegree;
            pendingMedia.imageRect = event.mediaInfo.imageRect;
        }
        // Only an unselected item is appended, filed under its bucket, numbered and redrawn;
        // re-editing a selected item updates its fields but keeps its number.
        if (!MediaSingleInstance.INSTANCE.selectMediaList.contains(pendingMedia)) {
            MediaSingleInstance.INSTANCE.selectMediaList.add(pendingMedia);
            List<MediaInfo> mediaInfosInSameBucket = MediaSingleInstance.INSTANCE.selectedMediaMap.get(pendingMedia.bucket);
            if (mediaInfosInSameBucket == null) {
                mediaInfosInSameBucket = new ArrayList<>();
                MediaSingleInstance.INSTANCE.selectedMediaMap.put(pendingMedia.bucket, mediaInfosInSameBucket);
            }
            mediaInfosInSameBucket.add(pendingMedia);
            pendingMedia.selectNum = MediaSingleInstance.INSTANCE.selectMediaList.size();
            if (adapter != null) adapter.notifyItemChanged(pendingPosition);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FinishActivityEvent event) {
        if(getActivity()==null) return;
        // Closes the host activity only for the "head_activity" message.
        if ("head_activity".equals(event.getMsg())) {
            getActivity().finish();
        }
    }

    /**
     * A header row uses title; a media row uses media.
     */
    public class ListItem {
        public int viewType;
        public String title;
        public MediaInfo media;
    }

    /**
     * Runs submitted tasks one after another on the backing executor.
     */
    public static class SerialExecutor implements Executor {
        private final Queue<Runnable> taskQueue = new ArrayDeque<>();
        private final Executor executor;
        private Runnable activeTask;

        public SerialExecutor(Executor executor) {
            this.executor = executor;
        }

        /**
         * Each task is wrapped so scheduleNext runs in a finally block, meaning the next queued
         * task still starts when one throws. A null activeTask means the executor is idle, so the
         * first submission starts the chain itself. Both methods synchronize on this instance, so
         * queuing and handing off cannot race.
         */
        public synchronized void execute(final Runnable task) {
            taskQueue.offer(new Runnable() {
                public void run() {
                    try {
                        task.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (activeTask == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // An empty queue leaves activeTask null, so the next execute call restarts the chain.
            if ((activeTask = taskQueue.poll()) != null) {
                executor.execute(activeTask);
            }
        }
    }


    /**
     * Runs on a pool thread. It builds the thumbnail and duration only when they are still
     * missing, then posts to the main thread to drop this position's pending entry and redraw that
     * row, provided the grid and adapter exist. When the data is already present it does nothing,
     * and the entry stays in pendingTasks.
     */
    private class ThumbnailTask implements Runnable {
        private MediaInfo media;
        private int position;

        public ThumbnailTask(MediaInfo media, int position) {
            this.media = media;
            this.position = position;
        }

        @Override
        public void run() {
            if (media == null || !EmptyCheckUtil.hasText(media.imagePath) || !(media.duration > 0)) {
                VideoThumbUtil.fillMediaInfoWithThumb(media, true);
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (recyclerView != null && adapter != null) {
                            if (pendingTasks != null) pendingTasks.remove(position);
                            adapter.notifyItemChanged(position);
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows a single-button dialog that cannot be cancelled, so it closes only through its button.
     */
    private void showMessage(Activity activity, String message) {
        MessageDialog messageDialog = new MessageDialog(activity);
        messageDialog.setContentText(message);
        messageDialog.setShowLeftButton(false);
        messageDialog.setCancelable(false);
        messageDialog.show();
    }

}
