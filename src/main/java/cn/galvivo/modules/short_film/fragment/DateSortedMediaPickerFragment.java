/*
 * Shows the media in PhotoSelectorActivity.allMedia, optionally narrowed to one bucket named in
 * the fragment arguments, as a three-column grid broken up by full-width date header rows.
 * loadMedia groups the list into a flat sequence of title and media items on a background thread,
 * then hands it to MediaAdapter on the main thread. When a video is bound without a ready
 * thumbnail, a ThumbnailTask is queued in pendingTasks. Early positions start at once, and the
 * rest start when scrolling stops on them, all through one SerialExecutor so thumbnails are filled
 * one at a time. Taps toggle entries in PhotoSelectorActivity.selectedMedia, post a
 * SelectorUpdateEvent and redraw, or open the photo preview or the video editor.
 */
package cn.galvivo.modules.short_film.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.album_new.download.MediaScanner;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.short_film.activity.PhotoHandlerActivity;
import cn.galvivo.modules.short_film.activity.PhotoSelectorActivity;
import cn.galvivo.modules.short_film.activity.VideoEditActivity;
import cn.galvivo.modules.short_film.event.SelectorUpdateEvent;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.renderer.VideoReader;
import cn.galvivo.ui.handler.SlidePrivilegeHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.VideoThumbUtil;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 以时间分组的档案库
 */
public class DateSortedMediaPickerFragment extends BaseFragment {

    /**
     * Bucket key read from the "bucket" argument; when it is present, loadMedia keeps only the
     * media that MediaScanner groups under this key.
     */
    private String bucket;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Flat adapter data built by groupByDate; it is assigned on the loader thread and handed to
     * the adapter from the main thread.
     */
    private List<ListItem> items;
    private MediaAdapter adapter;
    /**
     * Side length in pixels of each square media cell, applied to rl_root in bindItem.
     */
    private int itemSize;
    /**
     * "yyyy-MM-dd" strings fixed by initDates when the view is created; formatDate compares
     * against them to swap in the today and yesterday labels.
     */
    private String todayStr;
    private String yesterdayStr;


    private Typeface typeface;
    private String unusedPath = null;
    private GridLayoutManager layoutManager;

    private List<MediaInfo> mediaList = null;
    /**
     * Maps adapter position to a video ThumbnailTask that has not finished yet, kept in insertion
     * order; a task is removed on the main thread once its thumbnail is filled.
     */
    private Map<Integer, Runnable> pendingTasks;
    /**
     * Created lazily by whichever path first needs to run a ThumbnailTask, and shut down in
     * onDestroy.
     */
    public SerialExecutor serialExecutor;
    private enum ItemType {
        MEDIA, TITLE
    }

    /**
     * One grid row: a TITLE uses only dateText and spans the full width, while a MEDIA uses only
     * media and fills one cell.
     */
    private class ListItem {
        public ItemType type;
        public MediaInfo media;
        public String dateText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo_selector_bydate, container, false);
        // Must run before loadMedia, because groupByDate on the loader thread reads todayStr and
        // yesterdayStr through formatDate.
        initDates();
        typeface = loadTypeface();
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/DINCond-BoldAlternate.otf");
        Bundle bundle = getArguments();
        if (bundle != null) {
            bucket = bundle.getString("bucket");
        }
        // Loading starts here only for a bucket; loadData covers the other case by asking the host
        // activity to load by mode.
        if (CollectionUtil.isNotEmpty(bucket)){
            loadMedia();
        }

        // Cell edge for a three-column grid. For example, with ScreenUtils.getScreenWidth() = 1080 and 8dp = 24px, each
        // cell is (1080 - 24) / 3 = 352px.
        itemSize = (ScreenUtils.getScreenWidth() - AppUtil.dp2px(8.0F)) / 3;
        progressBar = (ProgressBar) v.findViewById(R.id.content_pb);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MediaAdapter();
        adapter.bindToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // 2dp on every side of each cell, so adjacent cells are 4dp apart and the outer
                // edges keep 2dp.
                int offset = AppUtil.dp2px(2.0F);
                outRect.right = offset;
                outRect.left = offset;
                outRect.bottom = offset;
                outRect.top = offset;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Thumbnails for cells that come into view are started only once scrolling
                // settles, not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    loadVisibleThumbnails();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // Title rows take all 3 spans, so each date group starts on a new grid line; media
                // rows take one span each.
                ListItem item = adapter.getItem(position);
                if (item != null) {
                    switch (item.type) {
                        case TITLE:
                            return 3;
                        case MEDIA:
                            return 1;
                        default:
                            return 0;
                    }
                } else {
                    return 0;
                }


            }
        });

        // Handles taps on content_iv and iv_extend, which bindItem registers on every row. The
        // checks run in order: missing file, then unplayable, then selection limit, then the
        // action for the tapped view.
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                final ListItem listItem = (ListItem) adapter.getItem(position);
                if (listItem != null && listItem.type == ItemType.MEDIA){
                    if ("type_photo".equals(listItem.media.type)) {
                        if (!new File(listItem.media.imagePath).exists()) {
                            //如果照片位置不存在,给出提示, 不继续运行
                            MessageDialog dialog = new MessageDialog(getActivity());
                            dialog.setShowLeftButton(false);
                            dialog.setContentText("照片不存在！");
                            dialog.show();
                            return;
                        }

                    } else if ("type_video".equals(listItem.media.type) && listItem.media.videoPath != null)
                        if (!new File(listItem.media.videoPath).exists()) {
                            //如果视频位置不存在,给出提示, 不继续运行
                            MessageDialog dialog = new MessageDialog(getActivity());
                            dialog.setShowLeftButton(false);
                            dialog.setContentText("视频不存在！");
                            dialog.show();
                            return;
                        }
                }

                // Runs for every tapped item whose type checks above passed, photos included, so
                // an entry whose videoAvaiable flag is false is refused here.
                if (!listItem.media.videoAvaiable) {
                    MessageDialog dialog = new MessageDialog(getActivity());
                    dialog.setShowLeftButton(false);
                    dialog.setContentText("无法播放该视频！");
                    dialog.show();
                    return;
                }

                if (listItem != null && listItem.type == ItemType.TITLE) return;

                // The limit applies only to adding an unselected photo while the selector is in
                // "photo" mode; tapping an already selected entry still gets through so it can be
                // removed.
                if (PhotoSelectorActivity.selectedMedia.size() >= PhotoSelectorActivity.maxCount && PhotoSelectorActivity.selectedMedia.indexOf(listItem.media) == -1
                        && listItem.media.type.equals("type_photo") && PhotoSelectorActivity.mediaType.equals("photo")) {
                    MessageDialog dialog = new MessageDialog(getActivity());
                    dialog.setShowLeftButton(false);
                    dialog.setCancelable(false);
                    dialog.setContentText("最多可选择" + PhotoSelectorActivity.maxCount + "张");
                    dialog.show();
                    return;
                }

                // content_iv is the cell image and iv_extend is the corner button; bindItem
                // disables iv_extend for videos, so that branch acts only on photos.
                switch (view.getId()) {
                    case R.id.content_iv:
                        if (listItem.media.type.equals("type_video")) {  //包含视频
                            // Videos shorter than the minimum from SlidePrivilegeHandler cannot be
                            // picked; duration and minimum are compared in the same unit used in
                            // the toast, seconds.
                            if (listItem.media.duration < SlidePrivilegeHandler.INS.getNewAlbumVideoMin()) {
                                ToastUtils.showShort("不能选择小于" + SlidePrivilegeHandler.INS.getNewAlbumVideoMin() + "s的视频");
                                return;
                            }

                            // Opening a VideoReader confirms that the file can be decoded before
                            // it is selected or edited.
                            VideoReader reader = new VideoReader(listItem.media.videoPath);
                            if (!listItem.media.videoAvaiable || !reader.prepareSuccess) {
                                if (getActivity() != null)
                                    showMessage(getActivity(), "该视频无法解析");
                                return;
                            }

                            // A selected video is deselected in place; an unselected one is not
                            // selected here but opened in VideoEditActivity with its stored clip
                            // range and rotations.
                            boolean selected = PhotoSelectorActivity.selectedMedia.indexOf(listItem.media) > -1;
                            if (selected) {
                                PhotoSelectorActivity.toggleSelection(listItem.media);
                                EventBus.getDefault().post(new SelectorUpdateEvent(""));
                                adapter.notifyDataSetChanged();
                            } else {
                                MediaInfo info = listItem.media;
                                VideoEditActivity.launch(getActivity(), info.videoPath, info.videoClipStart,
                                        info.videoClipEnd, info.viewRotateDegree, info.videoDegree,
                                        false, false);
                            }
                        }

                        // Photos toggle directly: added if absent, removed if present, then the
                        // selector is notified and every badge number is redrawn.
                        if (listItem != null && listItem.media.type.equals("type_photo")) {  //不包含视频
                            PhotoSelectorActivity.toggleSelection(listItem.media);
                            EventBus.getDefault().post(new SelectorUpdateEvent(""));
                            adapter.notifyDataSetChanged();
                        }

                        break;

                    case R.id.iv_extend:
                        // Briefly disables the button so that a double tap does not open the
                        // preview twice.
                        ClickDebouncer.disableViewBriefly(view);
                        if (listItem != null && listItem.media.type.equals("type_photo")) {

                            // Tapping the corner of a selected photo deselects it; tapping an
                            // unselected one opens PhotoHandlerActivity with the MediaInfo passed
                            // under "media_info".
                            boolean selected = PhotoSelectorActivity.selectedMedia.indexOf(listItem.media) > -1;
                            if (selected) {
                                PhotoSelectorActivity.toggleSelection(listItem.media);
                                EventBus.getDefault().post(new SelectorUpdateEvent(""));
                                adapter.notifyDataSetChanged();
                            } else {
                                Intent intent = new Intent(getActivity(), PhotoHandlerActivity.class);
                                intent.putExtra("media_info", listItem.media);
                                startActivity(intent);
                            }
                        }

                        break;
                }
            }
        });

        return v;
    }

    /**
     * Loads the DIN font used for the selection-order badge from the app assets.
     */
    private Typeface loadTypeface() {
        return Typeface.createFromAsset(getActivity().getAssets(), "fonts/DINCond-BoldAlternate.otf");
    }

    /**
     * Hook from BaseFragment; the cast requires the host activity to be a PhotoSelectorActivity.
     */
    @Override
    protected void loadData(Callbacks.ResultCallback callback, boolean isOnPageSelected, boolean had_data) {
        super.loadData(callback, isOnPageSelected, had_data);
        if (getActivity() != null)
            ((PhotoSelectorActivity) getActivity()).loadMediaByMode(PhotoSelectorActivity.mediaType);
    }

    /**
     * Runs the grouping on a new thread and posts the result back to the main looper, because
     * adapter and view calls must happen there.
     */
    public void loadMedia() {
        //使用线程进行数据分隔操作，防止数据量大造成卡顿
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<MediaInfo> allMedia = null;
                // With no bucket the full list is used as is. Otherwise the full list is regrouped
                // by bucket and only this fragment's group is taken.
                if (CollectionUtil.isEmpty(bucket)){
                    allMedia = PhotoSelectorActivity.allMedia;
                }else {
                    allMedia = new MediaScanner(getActivity()).groupByBucket(PhotoSelectorActivity.allMedia).get(bucket);
                }
                items = groupByDate(allMedia);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The data and the progress bar are touched only if the fragment is still
                        // attached, has its views and is visible to the user.
                        if (getActivity() != null && adapter != null && getUserVisibleHint()) adapter.setNewData(items);
                        if (progressBar != null && progressBar.isShown() && getUserVisibleHint()) progressBar.setVisibility(View.GONE);

                    }
                });
            }
        }).start();
    }

    /**
     * Walks allMedia in its given order and inserts a TITLE row before a media item whenever that
     * item's date label differs from the previous one. Example: labels A, A, B give TITLE A,
     * MEDIA, MEDIA, TITLE B, MEDIA. Equal labels that are not adjacent get separate headers.
     */
    private List<ListItem> groupByDate(List<MediaInfo> allMedia) {
        List<ListItem> items = new ArrayList<>();
        String lastDate = null;
        for (int i = 0; i < allMedia.size(); i++) {
            MediaInfo media = allMedia.get(i);
            // Caches the display label on the MediaInfo itself as a side effect of grouping.
            media.dateStr = formatDate(media);
            // lastDate is null only for the first item, which always opens a group.
            if (CollectionUtil.isEmpty(lastDate)) {
                ListItem item = new ListItem();
                item.type = ItemType.TITLE;
                item.dateText = media.dateStr;
                items.add(item);

                item = new ListItem();
                item.type = ItemType.MEDIA;
                item.media = media;
                items.add(item);

                lastDate = media.dateStr;

            } else if (media.dateStr.equals(lastDate)) {
                ListItem item = new ListItem();
                item.type = ItemType.MEDIA;
                item.media = media;
                items.add(item);
            } else {
                ListItem item = new ListItem();
                item.type = ItemType.TITLE;
                item.dateText = media.dateStr;
                items.add(item);

                item = new ListItem();
                item.type = ItemType.MEDIA;
                item.media = media;
                items.add(item);

                lastDate = media.dateStr;
            }
        }
        return items;
    }

    /**
     * Formats the modified date as "yyyy-MM-dd", then replaces it with the today or yesterday
     * label when it matches the dates taken in initDates.
     */
    private String formatDate(MediaInfo media) {
        String date = DateUtils.formatDateWith(media.date_modified, "yyyy-MM-dd");
        if (date.equals(todayStr)){
            date = "今天";
        }
        if (date.equals(yesterdayStr)){
            date = "昨天";
        }
        return date;
    }

    private void initDates() {
        Date now = new Date();
        // Yesterday is now minus 86,400,000 ms, that is 24 * 60 * 60 * 1000.
        Date yesterday = new Date(now.getTime() - (24 * 60 * 60 * 1000));
        todayStr = DateUtils.formatDateWith(now, "yyyy-MM-dd");
        yesterdayStr = DateUtils.formatDateWith(yesterday, "yyyy-MM-dd");
    }

    private void showMessage(Activity activity, String text) {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setContentText(text);
        dialog.setShowLeftButton(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Called when scrolling stops. Re-submits the pending thumbnail task of each position from the
     * first to the last visible one, inclusive. Positions without a pending entry, such as titles
     * and photos, are skipped.
     */
    private void loadVisibleThumbnails() {
        if (pendingTasks == null) pendingTasks = Collections.synchronizedMap(new LinkedHashMap<Integer, Runnable>());
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            // Work is done only when more than one position is visible; with first 6 and last 14,
            // count is 8 and the loop covers positions 6 to 14.
            if (lastVisibleItemPosition > firstVisiblePosition) {
                int count = lastVisibleItemPosition - firstVisiblePosition;
                for (int i = firstVisiblePosition; i < firstVisiblePosition + count + 1; i++) {

                    Runnable currentTask = pendingTasks.get(i);
                    if (currentTask != null) {
                        if (serialExecutor == null)
                            serialExecutor = new SerialExecutor(Executors.newFixedThreadPool(5));
                        serialExecutor.execute(currentTask);
                    }
                }
            }
        }
    }

    /**
     * Fills a video's thumbnail path and duration off the main thread, then clears its pending
     * entry and rebinds its row.
     */
    private class ThumbnailTask implements Runnable {
        private MediaInfo media;
        private int position;

        ThumbnailTask(MediaInfo media, int position) {
            this.media = media;
            this.position = position;
        }

        @Override
        public void run() {
            // Skips the work when an earlier run already produced both an image path and a
            // positive duration.
            if (media != null && EmptyCheckUtil.hasText(media.imagePath) && media.duration > 0)
                return;
            VideoThumbUtil.fillMediaInfoWithThumb(media, true);
            // The pending map and the adapter are touched only on the main thread.
            // notifyItemChanged makes bindItem run again, and it then finds the filled imagePath.
            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (recyclerView != null && adapter != null) {
                        if (pendingTasks != null)
                            pendingTasks.remove(position);
                        adapter.notifyItemChanged(position);
                    }
                }
            });
        }
    }

    /**
     * Adapter for the mixed list, with two view types chosen from ListItem.type.
     */
    private class MediaAdapter extends BaseQuickAdapter<ListItem, BaseViewHolder> {

        public MediaAdapter() {
            super(null);
            // Maps TITLE to view type 0 and anything else to 1, matching the two layouts
            // registered below.
            setMultiTypeDelegate(new MultiTypeDelegate<ListItem>() {

                @Override
                protected int getItemType(ListItem s) {
                    return typeOf(s);
                }

                protected int typeOf(ListItem item) {
                    if (item.type == ItemType.TITLE) {
                        return 0;
                    }
                    return 1;
                }
            });
            getMultiTypeDelegate()
                    .registerItemType(0, R.layout.recyclerview_datesorted_media_picker_title)
                    .registerItemType(1, R.layout.recyclerview_datesorted_media_picker_media);
        }

        @Override
        protected void convert(BaseViewHolder helper, ListItem item) {
            bindItem(helper, item);
        }

        /**
         * Binds a row from its ListItem. For a video whose thumbnail is not ready, it shows a
         * placeholder and queues thumbnail work keyed by the row's adapter position.
         */
        protected void bindItem(final BaseViewHolder helper, final ListItem item) {
            helper.addOnClickListener(R.id.content_iv);
            helper.addOnClickListener(R.id.iv_extend);
            final int position = helper.getAdapterPosition();

            switch (item.type) {
                case TITLE:
                    TextView titleTv = helper.getView(R.id.group_time_tv);
                    titleTv.setText(item.dateText);
                    break;

                case MEDIA:
                    final MediaInfo media = item.media;
                    RelativeLayout rl_root = helper.getView(R.id.rl_root);
                    ViewGroup.LayoutParams lp = rl_root.getLayoutParams();
                    // Forces the media cell to a square of itemSize pixels so that rows line up in
                    // the three-column grid.
                    lp.height = lp.width = itemSize;
                    rl_root.setLayoutParams(lp);

                    ImageView contentIv = helper.getView(R.id.content_iv);
                    ImageView iv_extend = helper.getView(R.id.iv_extend);
                    TextView vduTv = helper.getView(R.id.tv_video_duration);
                    TextView videoSelectTv = helper.getView(R.id.tv_count_selected);

                    //设置tv字体：fonts/DINCond-BoldAlternate.otf
                    if (typeface != null)
                        videoSelectTv.setTypeface(typeface);

                    // Only "type_video" and "type_photo" are handled; a row of any other type
                    // keeps whatever the recycled view last showed, except for the badge below.
                    switch (media.type) {
                        case "type_video":
                            vduTv.setVisibility(View.VISIBLE);
                            // The corner button does nothing for videos; taps on it are ignored
                            // here, and the click handler acts only on photos for iv_extend.
                            iv_extend.setEnabled(false);
                            iv_extend.setClickable(false);
                            // Quick fill with false, the cheap mode that the bind path uses;
                            // ThumbnailTask repeats the call with true off the main thread when
                            // this leaves the thumbnail missing.
                            VideoThumbUtil.fillMediaInfoWithThumb(media, false);
                            // A ready thumbnail needs both an image path and a positive duration;
                            // only then is the duration label set.
                            if (CollectionUtil.isNotEmpty(media.imagePath) && media.duration > 0) {
                                Glide.with(getActivity()).load(media.imagePath).centerCrop().into(contentIv);
                                vduTv.setText(formatDuration(media.duration));
                            } else if (!media.videoAvaiable) {
                                Glide.with(getActivity()).load(R.drawable.placeholder_100_100).into(contentIv);
                            } else {
                                Glide.with(getActivity()).load(R.drawable.placeholder_100_100).centerCrop().into(contentIv);
                                if (pendingTasks == null) {
                                    pendingTasks = Collections.synchronizedMap(new LinkedHashMap<Integer, Runnable>());
                                }
                                ThumbnailTask task = new ThumbnailTask(media, helper.getAdapterPosition());
                                // The task is registered even when it is not started now, so that
                                // loadVisibleThumbnails can start it when scrolling stops over it.
                                pendingTasks.put(position, task);
                                // The first 20 adapter positions, roughly the first screen, start
                                // at once, because no scroll-idle event arrives before the user
                                // scrolls.
                                if (position < 20) {
                                    if (serialExecutor == null)
                                        serialExecutor = new SerialExecutor(Executors.newFixedThreadPool(5));
                                    serialExecutor.execute(task);
                                }
                            }
                            iv_extend.setImageResource(R.drawable.video_cut_icon);

                            break;

                        // Photos show the duration label as INVISIBLE rather than GONE, so the
                        // cell layout stays the same as for videos.
                        case "type_photo":
                            vduTv.setVisibility(View.INVISIBLE);
                            iv_extend.setEnabled(true);
                            iv_extend.setClickable(true);
                            Glide.with(getActivity()).load(media.imagePath).centerCrop().into(contentIv);
                            iv_extend.setImageResource(R.drawable.photo_preview_icon);
                            break;
                    }

                    // The badge shows the 1-based place of the item in selectedMedia; the third
                    // selected item shows "3".
                    if (PhotoSelectorActivity.selectedMedia != null && PhotoSelectorActivity.selectedMedia.contains(item.media)) {
                        videoSelectTv.setText("" + (PhotoSelectorActivity.selectedMedia.indexOf(item.media) + 1));
                        videoSelectTv.setVisibility(View.VISIBLE);
                    } else {
                        videoSelectTv.setVisibility(View.INVISIBLE);
                    }

                    break;
            }
        }
    }

    /**
     * Renders seconds as zero-padded mm:ss. Example: 125.6 gives min = 125 / 60 = 2 and s =
     * round(5.6) = 6, which gives "02:06".
     */
    private String formatDuration(float duration) {
        int min = (int) duration / 60;
        int s = Math.round(duration - 60 * min);
        String minStr = "" + min;
        String sStr = s + "";
        if (min < 10) {
            minStr = "0" + minStr;
        }
        if (s < 10) {
            sStr = "0" + sStr;
        }
        return minStr + ":" + sStr;
    }

    /**
     * Stops the thumbnail pool when the fragment is destroyed, so queued tasks do not keep it
     * alive.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serialExecutor != null) {
            serialExecutor.shutdown();
        }
    }

    /**
     * Runs submitted tasks one after another in submission order on the given delegate. Even with
     * a pool of 5 threads, only one task per SerialExecutor runs at a time.
     */
    public static class SerialExecutor implements Executor {
        /**
         * Tasks waiting for their turn; access is guarded by the executor's monitor through the
         * synchronized methods.
         */
        private final Queue<Runnable> queue = new ArrayDeque<>();
        private final Executor delegate;
        /**
         * The wrapped task now handed to the delegate, or null when the executor is idle and the
         * next execute has to start the chain.
         */
        private Runnable activeTask;

        SerialExecutor(Executor delegate) {
            this.delegate = delegate;
        }

        @Override
        public synchronized void execute(final Runnable r) {
            // Each task is wrapped so that scheduleNext runs in finally, so the chain moves on
            // even if the task throws.
            queue.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // While a task is active, the new one just waits in the queue; its predecessor's
            // finally block will schedule it.
            if (activeTask == null) {
                scheduleNext();
            }
        }

        /**
         * Called from execute and from a worker thread at the end of each task. Polling an empty
         * queue resets activeTask to null, which marks the executor idle.
         */
        synchronized void scheduleNext() {
            if ((activeTask = queue.poll()) != null) {
                delegate.execute(activeTask);
            }
        }

        /** Drops the waiting tasks and lets the pool end once the running one is done. */
        synchronized void shutdown() {
            queue.clear();
            if (delegate instanceof ExecutorService) {
                ((ExecutorService) delegate).shutdown();
            }
        }
    }
}
