/*
 * Shows one album page as a three-column grid of photos and videos grouped under date headers, and
 * lets the user pick items into a selection shared through MediaSingleInstance. loadMedia waits in
 * the background until the host activity reports its media scan is ready, groups the chosen
 * bucket's media by modification day into sections, and flattens them into items, which the
 * adapter and span lookup read by position. Tapping a cell either selects a photo directly or
 * opens the crop or preview screen after remembering the item in pendingMedia and pendingPosition;
 * the result comes back as a SelectPhotoAndVideoEvent and is applied in onMessageEvent. Video
 * thumbnails that cannot be read while binding are queued per position and run one at a time
 * through SerialExecutor, either at once for the first 20 positions or when scrolling stops.
 */
package cn.galvivo.modules.album_new.ui.fragment;

import android.app.Activity;
import android.content.Context;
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
import cn.galvivo.modules.album_new.ui.activity.NewPhotoAndVideoSelectActivity;
import cn.galvivo.modules.album_new.ui.activity.PhotoPreviewActivity;
import cn.galvivo.modules.album_new.ui.activity.VideoCropActivity;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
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
import com.bumptech.glide.Glide;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewPhotoAndVideoSelectFragment extends BaseFragment {

    /**
     * Each new fragment takes the next value of the shared numUID counter; this value is written
     * into numUID of every listed MediaInfo on load and again each time the loaded page becomes
     * visible.
     */
    private int uid = MediaSingleInstance.INSTANCE.numUID++;
    private String mediaType;
    private String directory;//文件夹名称
    private BlankView blankView;
    private RecyclerView recyclerView;
    private Typeface typeface;
    /**
     * Cell edge in pixels: screen width minus 2 × 4dp, split into three columns; e.g. a 1080px
     * screen where dp2px(4) is 12 gives (1080 - 24) / 3 = 352.
     */
    public int itemSize = (int) ((MyApplication.getScreenRect().width() - (AppUtil.dp2px(4.0F) * 2)) / 3.);
    private MediaAdapter adapter;
    /**
     * Null until buildSections runs; headers and media cells share this one list, so an adapter
     * position is an index into it.
     */
    public List<ListItem> items;//分头部和媒体信息项，均显示在网格列表中

    /**
     * Used both as the adapter view type and by the span lookup to choose full-row headers versus
     * single-column cells.
     */
    public static int headerViewType = 1;
    public static int itemViewType = 2;
    /**
     * Keyed by the "yyyy-MM-dd" string of each item's modification date; the list stored per key
     * keeps the source list's order.
     */
    private Map<String, List<MediaInfo>> mediaByDate = new HashMap<>();
    /**
     * One entry per day in newest-first order, filled on the background thread before
     * buildSections flattens it into items.
     */
    private List<MediaSelectInfo> sections = new ArrayList<>();
    private Context context;
    /**
     * Set only in onLoaded, so the uid restamp in setUserVisibleHint waits until sections have
     * been built.
     */
    private boolean loaded;//首次加载是否完成
    /**
     * Adapter position of pendingMedia, refreshed with notifyItemChanged when the selection result
     * arrives.
     */
    private int pendingPosition;
    private MediaInfo pendingMedia;
    /**
     * Adapter position to thumbnail task; an entry is replaced when the same position is bound
     * again and removed on the main thread after its task finishes filling the thumbnail.
     */
    private Map<Integer, Runnable> pendingTasks;
    private GridLayoutManager layoutManager;

    /**
     * Fields are assigned directly rather than through arguments, so they are set only when the
     * fragment is built through this factory.
     */
    public static NewPhotoAndVideoSelectFragment newInstance(String mediaType, String directory){
        NewPhotoAndVideoSelectFragment fragment = new NewPhotoAndVideoSelectFragment();
        fragment.mediaType = mediaType;
        fragment.directory = directory;
        return fragment;
    }

    /**
     * Builds the grid, its span rules and spacing, hooks the scroll-idle trigger for queued
     * thumbnails, and registers for selection results; unregistering happens in onDestroy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        View view = inflater.inflate(R.layout.new_fragment_photo_and_video_select, container, false);
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/DINCond-BoldAlternate.otf");
        recyclerView = (RecyclerView) view.findViewById(R.id.rcv_view);
        layoutManager = new GridLayoutManager(this.getContext(), 3);
        // A header spans all three columns so each date starts a new row; a media cell takes one.
        // Any other view type would return 0.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int ii) {
                ListItem item = items.get(ii);
                if(item.viewType == headerViewType)
                    return 3;
                else if(item.viewType == itemViewType)
                    return 1;
                return 0;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MediaAdapter();
        recyclerView.setAdapter(adapter);
        // Adds 2dp on every side of each cell, so neighbouring cells end up 4dp apart.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State stat) {
                int padding = AppUtil.dp2px(2.0F);
                outRect.top = outRect.bottom = outRect.left = outRect.right = padding;
            }
        });

        blankView = (BlankView) view.findViewById(R.id.blank_view);
        blankView.setPullRefreshEnable(false);

        // Deferred thumbnail tasks for positions of 20 and above are only submitted from here,
        // once the list comes to rest.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    runVisibleTasks();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Must stay paired with the unregister in onDestroy, or events would keep reaching a
        // destroyed fragment.
        EventBus.getDefault().register(this);
        return view;
    }

    /**
     * Called by the pager when the page is shown or hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Cleared on every visibility change, so a crop or preview result that arrives later is
        // not applied to an item picked on this page before it was left.
        pendingMedia = null;

        // When shown after loading, stamps this page's uid on all its media and rebinds, so
        // selection numbers changed on other pages are redrawn.
        if(isVisibleToUser && loaded){
            if(EmptyCheckUtil.hasCollectionItems(sections)){
                for(int ii = 0; ii < sections.size(); ii ++){
                    List<MediaInfo> mediaInfoList = sections.get(ii).mediaInfos;
                    if(EmptyCheckUtil.hasCollectionItems(mediaInfoList)){
                        for( int jj = 0; jj < mediaInfoList.size(); jj ++){
                            mediaInfoList.get(jj).numUID = uid;
                        }
                    }
                }
            }
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Submits the stored thumbnail tasks whose positions are on screen; the map and executor are
     * created lazily here as well as in bindItem, whichever runs first.
     */
    private void runVisibleTasks(){
        if(pendingTasks == null)
            pendingTasks = Collections.synchronizedMap(new LinkedHashMap<Integer, Runnable>());
        if(layoutManager != null){
            int startInd = layoutManager.findFirstVisibleItemPosition();
            int endInd = layoutManager.findLastVisibleItemPosition();
            // Needs at least two visible positions; when nothing is laid out both values are -1
            // and nothing is submitted.
            if(endInd > startInd){

                // The upper bound is inclusive, so the last visible cell is covered too.
                for(int index = startInd; index < endInd+1; index ++){
                    Runnable task = pendingTasks.get(index);
                    if(task != null){
                        if(executor == null)
                            executor = new SerialExecutor(Executors.newFixedThreadPool(5));
                        executor.execute(task);
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread and applies the result of the screen opened from onClick to the item
     * saved in pendingMedia.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SelectPhotoAndVideoEvent event) {
        // pendingMedia is null unless this page opened the screen that sent the result and has not
        // been hidden since.
        if(pendingMedia != null){
            // For a video, the clip range, rotation, size, duration and cover from the crop screen
            // replace the item's values, and the cover path becomes imageTempPath.
            if(event.type.equals("type_video")){
                pendingMedia.videoTempPath = null;
                pendingMedia.imageTempPath = event.videoThumbPath;
                pendingMedia.viewRotateDegree = event.videoRotateDegree;
                pendingMedia.videoClipStart = event.start;
                pendingMedia.videoClipEnd = event.end;
                pendingMedia.videoDegree = event.videoDegree;
                pendingMedia.width = event.videoWidth;
                pendingMedia.height = event.videoHeight;
                pendingMedia.duration = event.videoDuration;
                pendingMedia.videoTop = event.videoTop;
            }
            // An item already in the list keeps its number; only a new one is appended to the
            // ordered list and to its bucket's list.
            if(!MediaSingleInstance.INSTANCE.selectMediaList.contains(pendingMedia)){
                MediaSingleInstance.INSTANCE.selectMediaList.add(pendingMedia);

                List<MediaInfo> mediaList = MediaSingleInstance.INSTANCE.selectedMediaMap.get(pendingMedia.bucket);
                if (mediaList == null) {
                    mediaList = new ArrayList<>();
                    MediaSingleInstance.INSTANCE.selectedMediaMap.put(pendingMedia.bucket, mediaList);
                }
                mediaList.add(pendingMedia);
                // Numbers are 1-based selection order: with two items already chosen, this one
                // becomes 3.
                pendingMedia.selectNum = MediaSingleInstance.INSTANCE.selectMediaList.size();
                if (adapter != null) {
                    adapter.notifyItemChanged(pendingPosition);
                }
            }
        }
    }

    /**
     * Ignores the callback and the paging flags; every load goes through loadMedia.
     */
    @Override
    protected void loadData(Callbacks.ResultCallback callback, boolean isLoadMore, boolean isRefresh) {
        loadMedia();
    }

    /**
     * Loads the media once into sections and items on a worker thread, then refreshes the grid and
     * the empty view on the main thread.
     */
    public void loadMedia(){

        // A detached fragment has no host whose scan state could be waited on.
        if(getActivity() == null)
            return;

        // The cast requires the host to be NewPhotoAndVideoSelectActivity, since its mediaReady
        // flag gates the load.
        final NewPhotoAndVideoSelectActivity activity = (NewPhotoAndVideoSelectActivity) getActivity();
        AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {

                //等待相册媒体扫描完成
                while(!activity.mediaReady) {
                    // Polls the host's mediaReady flag every 200 ms; an interrupt is only logged
                    // and the wait goes on.
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // An empty directory or the all-buckets name uses the full list sorted by date;
                // any other name looks up that bucket, and a missing map or bucket leaves the list
                // null.
                List<MediaInfo> mediaInfoList = null;
                if(EmptyCheckUtil.hasText(directory)){
                    if(directory.equals(DirectoryOfVideoAndPhotoActivity.ALL_BUCKET_NAME)){
                        mediaInfoList = MediaSingleInstance.INSTANCE.mediaListByDateDesc;
                    }
                    else {
                        if(MediaSingleInstance.INSTANCE.mediaInfoMapByBucket != null)
                            mediaInfoList = MediaSingleInstance.INSTANCE.mediaInfoMapByBucket.get(directory);
                    }
                }
                else {
                    mediaInfoList = MediaSingleInstance.INSTANCE.mediaListByDateDesc;
                }
                // With no media the method returns before building anything, items stays null and
                // onLoaded shows the empty view.
                if(EmptyCheckUtil.isEmptyCollection(mediaInfoList)){
                    return null;
                }

                String todayString = null;
                String yesterdayString = null;

                // Skips items whose type differs from mediaType unless the page shows "type_all".
                for(int ii = 0; ii < mediaInfoList.size(); ii ++){
                    MediaInfo info = mediaInfoList.get(ii);
                    if(!"type_all".equals(mediaType) && !info.type.equals(mediaType))
                        continue;
                    Date date_modified = info.date_modified;
                    // Days are compared by day of year: with today at 100, an item at 100 sets
                    // todayString and one at 99 sets yesterdayString; a later match overwrites the
                    // string.
                    Calendar calendar = Calendar.getInstance();
                    int todayIndex = calendar.get(Calendar.DAY_OF_YEAR);//一年内的第几天
                    calendar.setTime(date_modified);
                    int infoDateIndex = calendar.get(Calendar.DAY_OF_YEAR);
                    String modified = DateUtils.formatDateWith(date_modified, "yyyy-MM-dd");
                    if(infoDateIndex == todayIndex){
                        todayString = modified;
                    }
                    else if((todayIndex - infoDateIndex) == 1){
                        yesterdayString = modified;
                    }
                    // Finds or creates the bucket for this item's day string.
                    List<MediaInfo> mediaInfos = null;
                    if(mediaByDate.get(modified) != null){
                        mediaInfos = mediaByDate.get(modified);
                    }
                    else {
                        mediaInfos = new ArrayList<>();
                        mediaByDate.put(modified, mediaInfos);
                    }
                    // Restores selection state by equality against the shared list: a match copies
                    // its number and takes this page's uid; anything else is reset to 0, so
                    // numbers from an earlier pass do not linger.
                    boolean wasSelected = false;
                    //检测MediaSingleInstance.INSTANCE.selectMediaList中是否包含当前info
                    if(EmptyCheckUtil.hasCollectionItems(MediaSingleInstance.INSTANCE.selectMediaList)){
                        for(int jj = 0; jj < MediaSingleInstance.INSTANCE.selectMediaList.size(); jj ++){
                            MediaInfo selectInfo = MediaSingleInstance.INSTANCE.selectMediaList.get(jj);
                            if(info.equals(selectInfo)){
                                wasSelected = true;
                                info.selectNum = selectInfo.selectNum;
                                selectInfo.numUID = uid;
                                break;
                            }
                        }
                    }
                    if(!wasSelected)
                        info.selectNum = 0;
                    mediaInfos.add(info);
                }

                // Collects the distinct day strings for ordering the sections.
                List<String> datesSort = new ArrayList<>();
                datesSort.addAll(mediaByDate.keySet());
                //按日期倒序排列
                Collections.sort(datesSort, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        String d1 = (String) o1;
                        String d2 = (String) o2;
                        // Zero-padded year-month-day strings sort in calendar order, so comparing
                        // d2 to d1 puts the newest day first.
                        return d2.compareTo(d1);
                    }
                });

                // Turns each day into a section; the day matching todayString or yesterdayString
                // gets the relative label instead of the date.
                for(int ii = 0; ii < datesSort.size(); ii ++){
                    MediaSelectInfo selectInfo = new MediaSelectInfo();
                    String modifiedDate = datesSort.get(ii);
                    if(EmptyCheckUtil.hasText(todayString) && modifiedDate.equals(todayString))
                        selectInfo.date = "今天";
                    else if(EmptyCheckUtil.hasText(yesterdayString) && modifiedDate.equals(yesterdayString))
                        selectInfo.date = "昨天";
                    else
                        selectInfo.date = modifiedDate;
                    selectInfo.mediaInfos = mediaByDate.get(modifiedDate);
                    for(int jj = 0; jj < selectInfo.mediaInfos.size(); jj ++){
                        MediaInfo info = selectInfo.mediaInfos.get(jj);
                        // outerPos is the section index and innerPos the index inside that
                        // section.
                        info.outerPos = ii;
                        info.innerPos = jj;
                        info.numUID = uid;
                    }
                    sections.add(selectInfo);
                }

                // Flattening here keeps the list work off the main thread; onPostExecute only
                // refreshes.
                buildSections();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                onLoaded(result);
            }

            // Runs on the main thread after the background step, whether or not anything was
            // found.
            protected void onLoaded(Void result) {
                // Set before the refresh so a later visibility change restamps uids.
                loaded = true;
                adapter.notifyDataSetChanged();
                // The generic empty message is shown first and then replaced for a photo-only or
                // video-only page; any other mediaType keeps the generic message.
                if(EmptyCheckUtil.isEmptyCollection(sections)){
                    blankView.setVisibility(View.VISIBLE);
                    blankView.updateInfo("没有内容", true);
                    if(EmptyCheckUtil.hasText(mediaType)){
                        switch (mediaType){
                            case "type_photo":
                                blankView.updateInfo("没有照片", true);
                                break;
                            case "type_video":
                                blankView.updateInfo("没有视频", true);
                                break;
                            case "type_all":
                                blankView.updateInfo("没有内容", true);
                                break;
                        }
                    }
                }
                else {
                    blankView.setVisibility(View.GONE);
                }
            }
        };
        // Uses the shared thread pool rather than the default serial executor, so this wait on
        // mediaReady does not hold up other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Created lazily by bindItem or runVisibleTasks and shared by every thumbnail task of this
     * page.
     */
    public SerialExecutor executor;

    //按提交顺序逐个执行任务
    public static class SerialExecutor implements Executor {
        /**
         * Runs submitted tasks one at a time in order on the delegate; current holds the running
         * wrapper and is null when idle, and both methods are synchronized because they are
         * reached from the caller's thread and from worker threads.
         */
        private final Queue<Runnable> tasks = new ArrayDeque<>();
        private final Executor delegate;
        private Runnable current;

        public SerialExecutor(Executor executor) {
            delegate = executor;
        }

        /**
         * Wraps the task so its end pulls the next one; if A and B are submitted, A starts and B
         * waits until A's wrapper calls scheduleNext.
         */
        @Override
        public synchronized void execute(final Runnable task) {
            tasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        // In a finally block so a task that throws still lets the queue move on.
                        scheduleNext();
                    }
                }
            });
            // Starts the chain only when idle; otherwise the running task's wrapper will reach
            // this one.
            if (current == null) {
                scheduleNext();
            }
        }
        /**
         * Takes the next wrapper, or sets current to null when the queue is empty so the next
         * execute restarts the chain.
         */
        protected synchronized void scheduleNext() {
            if ((current = tasks.poll()) != null) {
                delegate.execute(current);
            }
        }
    }

    /**
     * Fills in a video thumbnail off the main thread, then refreshes that grid position on the
     * main thread.
     */
    private class ThumbnailLoadTask implements Runnable{
        private MediaInfo media;
        private int position;
        public ThumbnailLoadTask(MediaInfo media, int position) {
            this.media = media;
            this.position = position;
        }
        @Override
        public void run() {
            // Does nothing when the media already has an image path and a positive duration, e.g.
            // after an earlier run for the same item.
            if(media == null || !EmptyCheckUtil.hasText(media.imagePath)
                    || !(media.duration > 0)){
                VideoThumbUtil.fillMediaInfoWithThumb(media, true);
                // The list and adapter are touched only on the main thread, and only while they
                // still exist.
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(recyclerView != null && adapter != null){
                            // Removing the entry stops runVisibleTasks from submitting this
                            // position again.
                            if(pendingTasks != null)
                                pendingTasks.remove(position);
                            adapter.notifyItemChanged(position);
                        }
                    }
                });
            }
        }
    }

    /**
     * Emits one header followed by that section's media for each section, so positions used by the
     * adapter, pendingTasks and pendingPosition are indices into this list.
     */
    private void buildSections() {

        items = new ArrayList<>();

        if (EmptyCheckUtil.hasCollectionItems(sections)) {
            for (MediaSelectInfo section : sections) {
                ListItem header = new ListItem();
                header.viewType = headerViewType;
                header.date = section.date;

                items.add(header);

                for (MediaInfo mediaInfo : section.mediaInfos) {
                    ListItem item = new ListItem();
                    item.viewType = itemViewType;
                    item.media = mediaInfo;
                    items.add(item);
                }
            }
        }
    }

    /**
     * Shows a dialog with only the right-hand button that cannot be dismissed by tapping outside
     * or pressing back.
     */
    private void showMessageDialog(Activity activity, String contentString){
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setContentText(contentString);
        dialog.setShowLeftButton(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Reads items by position for view types and binding; getItemCount is the guard that keeps
     * positions in range.
     */
    private class MediaAdapter extends RecyclerView.Adapter<ItemViewHolder>
    {
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            bindItem(holder, position);
        }

        /**
         * Header view types get the date row layout; every other view type gets the media cell
         * layout.
         */
        public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
            ItemViewHolder holder;
            View view;
            boolean isHeader;
            if (viewType == headerViewType) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.new_photo_and_video_select_out_item, parent, false);
                isHeader = true;
            }
            else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.photo_and_video_select_inner_item, parent, false);
                isHeader = false;
            }
            holder = new ItemViewHolder(view, isHeader);

            return holder;
        }

        /**
         * Fills a header with its date, or a media cell with its thumbnail, type icon, selection
         * number and video duration.
         */
        public void bindItem(ItemViewHolder holder, int position) {
            ListItem item = items.get(position);
            if(item.viewType == headerViewType){
                holder.dateText.setText(item.date);
            }
            else {
                // Holders are recycled, so the tags and the holder's item and position are
                // overwritten on every bind.
                holder.itemView.setTag(R.id.tag_first, item.media);
                holder.item = item;
                holder.position = position;
                holder.itemView.setTag(R.id.tag_second, holder);
                // Reset before loading so a recycled cell does not show the previous item's image
                // or duration.
                holder.thumbImage.setImageResource(R.drawable.placeholder_100_100);
                holder.durationText.setVisibility(View.GONE);
                holder.countText.setTypeface(typeface);
                // Photos load their file directly; the count badge shows only for a selection
                // number above 0.
                if (item.media.type.equals("type_photo")) {
                    holder.flagImage.setImageResource(R.drawable.photo_preview_icon);
                    holder.durationText.setVisibility(View.GONE);
                    ImageLoader.loadImageResized(context, item.media.imagePath,
                            itemSize, itemSize, R.drawable.placeholder_100_100, holder.thumbImage);
                    holder.countText.setVisibility(item.media.selectNum > 0 ? View.VISIBLE:View.GONE);
                    holder.countText.setText(item.media.selectNum + "");
                }
                else if (item.media.type.equals("type_video")) {
                    holder.flagImage.setImageResource(R.drawable.video_cut_icon);
                    holder.countText.setVisibility(item.media.selectNum > 0 ? View.VISIBLE:View.GONE);
                    holder.countText.setText(item.media.selectNum + "");
                    //优先尝试直接通过读取视频封面
                    if(EmptyCheckUtil.hasText(item.media.imagePath) && item.media.duration > 0){
                        // A video with a cover and positive duration shows it at once.
                        ImageLoader.loadImageResized(context, item.media.imagePath,
                                itemSize, itemSize, R.drawable.placeholder_100_100, holder.thumbImage);
                        holder.durationText.setVisibility(View.VISIBLE);
                        // Rounded to whole seconds and shown as minutes:seconds, e.g. 125.4 s
                        // becomes "02:05"; minutes are not wrapped, so 6000 s shows "100:00".
                        int second = Math.round(item.media.duration);
                        String durationUnder = String.format(Locale.CHINA, "%02d:%02d", second / 60, second % 60);
                        holder.durationText.setText(durationUnder);
                    }
                    else {
                        //没有可用封面时，先同步尝试补全缩略图
                        VideoThumbUtil.fillMediaInfoWithThumb(item.media, false);
                        // The fill with false runs on the main thread; when it yields a cover and
                        // duration the cell shows them at once.
                        if(EmptyCheckUtil.hasText(item.media.imagePath) && item.media.duration > 0){
                            ImageLoader.loadImageResized(context, item.media.imagePath,
                                    itemSize, itemSize, R.drawable.placeholder_100_100, holder.thumbImage);
                            holder.durationText.setVisibility(View.VISIBLE);

                            int second = Math.round(item.media.duration);
                            String durationUnder = String.format(Locale.CHINA, "%02d:%02d", second / 60, second % 60);
                            holder.durationText.setText(durationUnder);
                        }
                        else {
                            // A video marked unavailable keeps the placeholder and gets no
                            // background task.
                            if(!item.media.videoAvaiable){
                                Glide.with(context).load(Integer.valueOf(R.drawable.placeholder_100_100)).into(holder.thumbImage);
                            }
                            else {
                                // Otherwise the background task is stored under this position,
                                // replacing any earlier one for the same position.
                                if(pendingTasks == null)
                                    pendingTasks = Collections.synchronizedMap(new LinkedHashMap<Integer, Runnable>());
                                Runnable task = new ThumbnailLoadTask(item.media, position);
                                pendingTasks.put(position, task);

                                //只有前20个位置立即执行，其余等滚动停止后执行
                                if(position < 20) {
                                    // Positions below 20 start at once so the first screen fills
                                    // without scrolling; the rest wait for runVisibleTasks when
                                    // scrolling stops.
                                    if(executor == null)
                                        executor = new SerialExecutor(Executors.newFixedThreadPool(5));
                                    executor.execute(task);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns 0 while items is null or empty, so no position lookup happens before
         * buildSections has run.
         */
        @Override
        public int getItemCount() {
            int count = 0;
            if(EmptyCheckUtil.hasCollectionItems(items))
                count = items.size();
            return count;
        }

        /**
         * The value is headerViewType or itemViewType, which createHolder uses to pick the layout.
         */
        @Override
        public int getItemViewType(int position) {
            ListItem item = items.get(position);
            return item.viewType;
        }

    }

    /**
     * Holds the views of one cell and handles taps on the cell, its flag icon and its count badge;
     * headers bind only the date.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private boolean isHeader;
        public ListItem item;
        private TextView dateText;
        private ImageView thumbImage;
        private TextView countText;
        public int position;
        private ImageView flagImage;
        private TextView durationText;

        /**
         * For media cells the shared layout params are set to an itemSize square and applied to
         * root_view, so cells stay square whatever the screen width.
         */
        public ItemViewHolder(View itemView, boolean isHeader) {
            super(itemView);
            this.isHeader = isHeader;
            if(isHeader)
                dateText = (TextView) itemView.findViewById(R.id.tv_date);
            else {
                View rootView = itemView.findViewById(R.id.root_view);
                // Header holders attach no click listeners.
                ViewGroup.LayoutParams params = itemView.getLayoutParams();
                params.width = itemSize;
                params.height = itemSize;
                rootView.setLayoutParams(params);
                rootView.setOnClickListener(this);

                thumbImage = (ImageView) itemView.findViewById(R.id.item_img);
                countText = (TextView) itemView.findViewById(R.id.tv_select_count);
                countText.setOnClickListener(this);
                flagImage = (ImageView) itemView.findViewById(R.id.img_flag);//视频标记、视频预览按钮
                flagImage.setOnClickListener(this);
                durationText = (TextView) itemView.findViewById(R.id.video_time);
            }
        }

        /**
         * Selecting and deselecting change the shared selectMediaList and selectedMediaMap; a
         * video or preview only becomes selected later in onMessageEvent.
         */
        @Override
        public void onClick(View v) {
            if(isHeader)
                return;
            // Flag icon opens preview or crop, the cell body selects, the count badge deselects.
            switch (v.getId()){
                case R.id.img_flag:
                {
                    // Shared collections are created on first use; the limit check only applies
                    // when the list already exists.
                    if(MediaSingleInstance.INSTANCE.selectedMediaMap == null)
                        MediaSingleInstance.INSTANCE.selectedMediaMap = new HashMap<>();
                    // Refuses a new pick once the list holds as many items as the allowed limit,
                    // and shows that limit in a toast.
                    if(MediaSingleInstance.INSTANCE.selectMediaList == null)
                        MediaSingleInstance.INSTANCE.selectMediaList = new ArrayList<>();
                    else if(MediaSingleInstance.INSTANCE.selectMediaList.size() >= SlidePrivilegeHandler.INS.getNewAlbumAssetsLimit()){
                        ToastUtil.showToast(context, "最多选择" + SlidePrivilegeHandler.INS.getNewAlbumAssetsLimit() + "个片段");
                        return ;
                    }

                    // Saved before the screen opens so onMessageEvent knows which item and
                    // position the result belongs to.
                    pendingMedia = item.media;
                    pendingPosition = position;

                    switch (pendingMedia.type){
                        case "type_photo":{
                            //打开图片预览
                            PhotoPreviewActivity.launch(context, pendingMedia.imagePath, false);
                            break;
                        }
                        case "type_video":{
                            // Videos shorter than the allowed minimum are refused with a toast
                            // naming that minimum.
                            if(pendingMedia.duration < SlidePrivilegeHandler.INS.getNewAlbumVideoMin()){
                                ToastUtil.showToast(context, "不能选择小于" + SlidePrivilegeHandler.INS.getNewAlbumVideoMin() + "s的视频");
                                return ;
                            }
                            // Needs the video marked available and a VideoReader that prepares on
                            // the path; this check runs on the main thread.
                            if(!pendingMedia.videoAvaiable || !new VideoReader(pendingMedia.videoPath).prepareSuccess){
                                if (getActivity() != null) {
                                    showMessageDialog(getActivity(), "该视频无法解析");
                                }
                                return ;
                            }
                            // Passes the item's current clip range and rotation, so reopening an
                            // item starts from its last clip.
                            VideoCropActivity.startWithParams(context, pendingMedia.videoPath, pendingMedia.videoClipStart,
                                    pendingMedia.videoClipEnd, pendingMedia.viewRotateDegree, pendingMedia.videoDegree, pendingMedia.videoTop, false, false);
                            break;
                        }
                    }
                    break;
                }
                case R.id.root_view:
                {
                    // Same lazy creation and limit check as the flag icon path.
                    if(MediaSingleInstance.INSTANCE.selectedMediaMap == null)
                        MediaSingleInstance.INSTANCE.selectedMediaMap = new HashMap<>();
                    if(MediaSingleInstance.INSTANCE.selectMediaList == null)
                        MediaSingleInstance.INSTANCE.selectMediaList = new ArrayList<>();
                    else if(MediaSingleInstance.INSTANCE.selectMediaList.size() >= SlidePrivilegeHandler.INS.getNewAlbumAssetsLimit()){
                        ToastUtil.showToast(context, "最多选择" + SlidePrivilegeHandler.INS.getNewAlbumAssetsLimit() + "个片段");
                        return ;
                    }

                    // A photo is selected at once: appended to the ordered list and to its bucket
                    // list, and its badge is updated in place without rebinding.
                    if(item.media.type.equals("type_photo")) {
                        MediaSingleInstance.INSTANCE.selectMediaList.add(item.media);

                        List<MediaInfo> mediaList = MediaSingleInstance.INSTANCE.selectedMediaMap.get(item.media.bucket);
                        if (mediaList == null) {
                            mediaList = new ArrayList<>();
                            MediaSingleInstance.INSTANCE.selectedMediaMap.put(item.media.bucket, mediaList);
                        }
                        mediaList.add(item.media);
                        // The new number is the list size, e.g. the first pick becomes 1.
                        item.media.selectNum = MediaSingleInstance.INSTANCE.selectMediaList.size();
                        countText.setVisibility(View.VISIBLE);
                        countText.setText("" + item.media.selectNum);
                    }
                    else {
                        // A video cannot be selected directly; after the same duration and
                        // readability checks it opens the crop screen and is added when the result
                        // arrives.
                        if(item.media.duration < SlidePrivilegeHandler.INS.getNewAlbumVideoMin()){
                            ToastUtil.showToast(context, "不能选择小于" + SlidePrivilegeHandler.INS.getNewAlbumVideoMin() + "s的视频");
                            return ;
                        }
                        if(!item.media.videoAvaiable || !new VideoReader(item.media.videoPath).prepareSuccess){
                            if (getActivity() != null) {
                                showMessageDialog(getActivity(), "该视频无法解析");
                            }
                            return ;
                        }
                        // Here pendingMedia is set only after the checks pass.
                        pendingMedia = item.media;
                        pendingPosition = position;
                        VideoCropActivity.startWithParams(context, pendingMedia.videoPath, pendingMedia.videoClipStart,
                                pendingMedia.videoClipEnd, pendingMedia.viewRotateDegree, pendingMedia.videoDegree, pendingMedia.videoTop, false, false);
                    }
                }
                break;
                // Deselects: removes the item from its bucket list, closes the gap in numbering,
                // removes it from the ordered list and redraws the whole grid.
                case R.id.tv_select_count: {
                    List<MediaInfo> mediaList = MediaSingleInstance.INSTANCE.selectedMediaMap.get(item.media.bucket);
                    if(EmptyCheckUtil.hasCollectionItems(mediaList)) {
                        mediaList.remove(item.media);
                    }

                    //排在被取消项之后的序号依次前移
                    int size = MediaSingleInstance.INSTANCE.selectMediaList.size();
                    // Numbers are 1-based, so index selectNum is the entry right after this one;
                    // e.g. with A=1, B=2, C=3 deselecting B starts at index 2 and C becomes 2.
                    // This local shadows the holder's position field.
                    int position = item.media.selectNum;
                    while (position < size){
                        MediaInfo media = MediaSingleInstance.INSTANCE.selectMediaList.get(position);
                        if(media.selectNum > 0){
                            media.selectNum --;
                        }
                        position ++;
                    }
                    // Removal comes after renumbering, so the indices read above still match the
                    // numbers.
                    MediaSingleInstance.INSTANCE.selectMediaList.remove(item.media);
                    item.media.selectNum = 0;
                    // A full refresh because any later item anywhere in the grid may have a new
                    // number.
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * Grid row model: headers use date, media cells use media, and viewType tells which.
     */
    public class ListItem{
        public int viewType;
        public String date;
        public MediaInfo media;
    }
}
