/*
 * Groups the device's media into folders (buckets) on a background thread and lists them largest
 * first. The list starts with an "all" entry whose count is the total of every bucket. Tapping a
 * row opens the media selection screen for that bucket. Each row shows how many items are
 * selected, read from the shared MediaSingleInstance, and onResume rebinds the rows to refresh
 * these counts. The back key and the top-left button both post an AddPhotoAndVideoEvent before
 * closing, while a FinishActivityEvent closes the screen without posting.
 */
package cn.galvivo.modules.short_film.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseFullScreenActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.AddPhotoAndVideoEvent;
import cn.galvivo.modules.album_new.download.MediaScanner;
import cn.galvivo.modules.album_new.model.bean.MediaDirectoryInfo;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.short_film.event.FinishActivityEvent;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.VideoThumbUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DirectoryOfVideoAndPhotoActivity2 extends BaseFullScreenActivity implements View.OnClickListener {
    /**
     * The bucket name given to the "all" entry. When that row is tapped, this value is passed on
     * as the bucket.
     */
    public static String allBucketLabel = "全部";

    private XBaseView<MediaDirectoryInfo, DirectoryListAdapter.DirectoryItemHolder> listView;

    /**
     * Filled on the background thread and then handed to the adapter in onPostExecute. Entries are
     * only ever added, never removed.
     */
    private List<MediaDirectoryInfo> directoryList = new ArrayList<>();

    private MediaScanner bucketLoader;
    /**
     * Maps each bucket name to its media list. It is also published on MediaSingleInstance.
     */
    private Map<String, List<MediaInfo>> bucketMap;
    /**
     * Stops the rebind on the first onResume, which follows onCreate before the background load
     * has finished.
     */
    private boolean firstResume = true;

    /**
     * The same activity instance. The adapter uses it for image loading and to start the next
     * screen.
     */
    private Context context;

    public static void start(Context context, boolean canceled) {
        Intent intent = new Intent(context, DirectoryOfVideoAndPhotoActivity2.class);
        PushHelper.startActivity(context, intent, canceled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_directory_of_video_and_photo);
        EventBus.getDefault().register(this);

        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);

        listView = (XBaseView) findViewById(R.id.x_base_view);
        listView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        listView.setUnifyListener(new DirectoryListAdapter());
        // With pull-to-refresh turned off, the list is loaded only once, from onCreate.
        listView.setPullRefreshEnable(false);

        bucketLoader = new MediaScanner(this);
        loadDirectories();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebinding reads the selection counts from the singleton again, so returning to this
        // screen shows the current counts.
        if (!firstResume) {
            listView.getItemAdapter().notifyDataSetChanged();
        }
        firstResume = false;
    }

    private void loadDirectories() {
        new AsyncTask<String, Void, Void>() {
            @SuppressWarnings("unchecked")
            @Override
            protected Void doInBackground(String... strings) {
                // Uses the cached date-sorted list when it has items; otherwise it scans every
                // bucket.
                if (EmptyCheckUtil.hasCollectionItems(MediaSingleInstance.INSTANCE.mediaListByDateDesc)) {
                    bucketMap = bucketLoader.groupByBucket(MediaSingleInstance.INSTANCE.mediaListByDateDesc);
                } else {
                    bucketMap = bucketLoader.groupAllByBucket();
                }
                MediaSingleInstance.INSTANCE.mediaInfoMapByBucket = bucketMap;


                final List<String> bucketList = new ArrayList<>();
                bucketList.addAll(bucketMap.keySet());

                // largest buckets first
                Collections.sort(bucketList, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        int lhsCount = bucketMap.get(lhs).size();
                        int rhsCount = bucketMap.get(rhs).size();
                        return rhsCount - lhsCount;
                    }
                });

                // With no buckets, no "all" entry is added and the list stays empty.
                if (EmptyCheckUtil.hasCollectionItems(bucketList)) {
                    MediaDirectoryInfo allBucketInfo = new MediaDirectoryInfo();
                    // The "all" entry takes its thumbnail from the first item of the
                    // MediaScanner.firstBucket bucket, not from the largest bucket.
                    List<MediaInfo> mediaList = bucketMap.get(MediaScanner.firstBucket);
                    if (EmptyCheckUtil.hasCollectionItems(mediaList)) {
                        MediaInfo firstMedia = mediaList.get(0);
                        // A video with no image path gets a thumbnail generated here, off the main
                        // thread, before its path is copied.
                        if (firstMedia.type.equals("type_video")
                                && EmptyCheckUtil.isBlankText(firstMedia.imagePath)) {
                            VideoThumbUtil.fillMediaInfoWithThumb(firstMedia, true);
                        }
                        allBucketInfo.imagePath = firstMedia.imagePath;
                    }
                    allBucketInfo.bucket = allBucketLabel;
                    directoryList.add(allBucketInfo);

                    // Adds up each bucket's size while the rows are built. For example, buckets of
                    // 12 and 5 items give the "all" entry a count of 17.
                    int totalCount = 0;
                    for (int i = 0; i < bucketList.size(); i++) {
                        MediaDirectoryInfo v = new MediaDirectoryInfo();
                        String bucket = bucketList.get(i);
                        v.bucket = bucket;
                        List<MediaInfo> bucketMediaList = bucketMap.get(bucket);
                        if (EmptyCheckUtil.hasCollectionItems(bucketMediaList)) {
                            MediaInfo firstMedia = bucketMediaList.get(0);
                            if (firstMedia.type.equals("type_video")
                                    && EmptyCheckUtil.isBlankText(firstMedia.imagePath)) {
                                VideoThumbUtil.fillMediaInfoWithThumb(firstMedia, true);
                            }
                            v.imagePath = firstMedia.imagePath;
                        }
                        v.totalCount = bucketMediaList.size();

                        totalCount += bucketMediaList.size();
                        directoryList.add(v);
                    }
                    // Set after the loop because the "all" entry was added to the list before the
                    // sum was known.
                    allBucketInfo.totalCount = totalCount;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // Runs on the main thread, after doInBackground has filled directoryList.
                refreshAdapter();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void refreshAdapter() {
        // Hands over the activity's own list rather than a copy, so the adapter and the activity
        // share it.
        listView.getItemAdapter().setItems(directoryList);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topBarLeftBtn) {
            // Closes through the same path as the back key, so the event is posted either way.
            finishWithResult();
        }
    }

    private void finishWithResult() {
        // Posted on every close path except the FinishActivityEvent handler.
        EventBus.getDefault().post(new AddPhotoAndVideoEvent(""));
        StatUtils.recordEvent(20905);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FinishActivityEvent event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public class DirectoryListAdapter extends BaseListLoader<MediaDirectoryInfo, DirectoryListAdapter.DirectoryItemHolder> {

        /**
         * The view fields are looked up only when createItem is true, and otherwise stay null.
         */
        public class DirectoryItemHolder extends ItemViewHolder {
            private ImageView thumbView;
            private TextView bucketNameView;
            private TextView totalCountView;
            private TextView selectedCountView;
            private View separatorView;

            public DirectoryItemHolder(View view, boolean createItem) {
                super(view, createItem);
                if (createItem) {
                    separatorView = view.findViewById(R.id.first_sep);
                    thumbView = (ImageView) view.findViewById(R.id.item_img);
                    bucketNameView = (TextView) view.findViewById(R.id.item_tv_bucket);
                    totalCountView = (TextView) view.findViewById(R.id.item_tv_total_count);
                    selectedCountView = (TextView) view.findViewById(R.id.item_tv_select_count);
                }
            }
        }

        @Override
        public void onRefresh(boolean forced) {
            loadDirectories();
        }

        /**
         * Only the first row shows the top separator. The thumbnail is loaded at 100dp square,
         * with a placeholder while it loads.
         */
        public void bindItem(DirectoryItemHolder holder, int position, MediaDirectoryInfo item, int viewType) {
            if (position == 0) {
                holder.separatorView.setVisibility(View.VISIBLE);
            } else {
                holder.separatorView.setVisibility(View.GONE);
            }
            ImageLoader.loadImageResized(context, item.imagePath, AppUtil.dp2px(100.0F), AppUtil.dp2px(100.0F),
                    R.drawable.placeholder_100_100, holder.thumbView);
            holder.totalCountView.setText("" + item.totalCount);
            holder.bucketNameView.setText(item.bucket);

            // the first row counts every selected item, the others only their own bucket's
            if (position == 0) {
                // Row 0 is always the "all" entry, so its count is the size of the whole selection
                // list.
                if (EmptyCheckUtil.hasCollectionItems(MediaSingleInstance.INSTANCE.selectMediaList)) {
                    holder.selectedCountView.setVisibility(View.VISIBLE);
                    holder.selectedCountView.setText("" + MediaSingleInstance.INSTANCE.selectMediaList.size());
                } else {
                    holder.selectedCountView.setVisibility(View.INVISIBLE);
                }
            } else {
                if (MediaSingleInstance.INSTANCE.selectedMediaMap != null) {
                    // Other rows look up their selection by bucket name. A missing map or an empty
                    // list hides the count but keeps its space in the layout.
                    List<MediaInfo> selectedList = MediaSingleInstance.INSTANCE.selectedMediaMap.get(item.bucket);
                    if (EmptyCheckUtil.hasCollectionItems(selectedList)) {
                        holder.selectedCountView.setVisibility(View.VISIBLE);
                        holder.selectedCountView.setText("" + selectedList.size());
                    } else {
                        holder.selectedCountView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.selectedCountView.setVisibility(View.INVISIBLE);
                }
            }
        }

        public void openBucket(View v, MediaDirectoryInfo item) {
            StatUtils.recordEvent(20906);
            // Passes the row's bucket name, which is allBucketLabel for the first row, along with
            // two false flags.
            NewPhotoAndVideoSelectActivity2.start(context, item.bucket, false, false);
        }

        public DirectoryItemHolder newHolder(View view, boolean createItem) {
            return new DirectoryItemHolder(view, createItem);
        }

        @Override
        public void onItemClick(View view, MediaDirectoryInfo item) {
            openBucket(view, item);
        }

        /**
         * Returns the activity context stored in onCreate.
         */
        @Override
        protected Context getLoaderContext() {
            return context;
        }

        /**
         * Delegates to newHolder. Per-row binding likewise goes through bindViewHolder to
         * bindItem.
         */
        @Override
        public DirectoryItemHolder createHolder(View view, boolean createItem) {
            return newHolder(view, createItem);
        }

        public void bindViewHolder(DirectoryItemHolder holder, int position, MediaDirectoryInfo item, int viewType) {
            bindItem(holder, position, item, viewType);
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_directory_video_and_photo;
        }
    }
}
