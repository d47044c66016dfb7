/*
 * Lists the device's media albums: a background task groups media by bucket, sorts the buckets by
 * size and adds an aggregate row on top, and the main thread then binds the rows to the XBaseView
 * list. The task reuses MediaSingleInstance's cached date-descending list when it has items, and
 * otherwise scans everything. It also publishes the bucket map back to that singleton. Each row
 * reads the current selection counts from the same singleton, and tapping a row opens
 * NewPhotoAndVideoSelectActivity for that bucket. Both exit paths record a stat, post
 * AddPhotoAndVideoEvent and finish.
 */
package cn.galvivo.modules.album_new.ui.activity;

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
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.VideoThumbUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 照片和视频的相册目录列表
 */
public class DirectoryOfVideoAndPhotoActivity extends BaseFullScreenActivity implements View.OnClickListener {

    /**
     * Label of the aggregate row at index 0; it is also the bucket name passed on when that row is
     * tapped.
     */
    public static String ALL_BUCKET_NAME = "全部";
    private Context context;
    private MediaScanner mediaBucketLoader;
    /**
     * Bucket name to its media, filled on the background thread and shared through
     * MediaSingleInstance.mediaInfoMapByBucket.
     */
    private Map<String, List<MediaInfo>> bucketMediaMap;
    private XBaseView<MediaDirectoryInfo, DirectoryAdapter.DirectoryViewHolder> directoryView;
    /**
     * The first onResume follows onCreate while the async load may still be running, so only later
     * resumes redraw the rows. This lets selection counts changed on other screens show up.
     */
    private boolean firstResume = true;
    /**
     * Appended to on the worker thread and bound in onPostExecute; index 0 is the aggregate row
     * whenever any bucket exists.
     */
    private List<MediaDirectoryInfo> directories = new ArrayList<>();

    public static void start(Context context, boolean animate) {
        PushHelper.startActivity(context, new Intent(context, DirectoryOfVideoAndPhotoActivity.class), animate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_directory_of_video_and_photo);
        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        directoryView = (XBaseView) findViewById(R.id.x_base_view);
        directoryView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        directoryView.setUnifyListener(new DirectoryAdapter());
        // Pull-to-refresh is off, so rows come only from loadDirectories here and the adapter's
        // onRefresh.
        directoryView.setPullRefreshEnable(false);
        mediaBucketLoader = new MediaScanner(this);
        // Needs mediaBucketLoader to exist first, because the background task groups media through
        // it.
        loadDirectories();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!firstResume) {
            directoryView.getItemAdapter().notifyDataSetChanged();
        }
        firstResume = false;
    }

    private void loadDirectories() {
        // Raw AsyncTask: doInBackground and onPostExecute forward to typed helpers. It runs on the
        // thread pool with an empty String array as params.
        new AsyncTask() {
            @Override
            protected Void doInBackground(Object[] params) {
                return buildDirectories((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onDirectoriesBuilt((Void) result);
            }

            protected Void buildDirectories(String... params) {
                // A cached list that already has items is grouped as is, which avoids a full scan
                // through groupAllByBucket.
                if (EmptyCheckUtil.hasCollectionItems(MediaSingleInstance.INSTANCE.mediaListByDateDesc)) {
                    bucketMediaMap = mediaBucketLoader.groupByBucket(MediaSingleInstance.INSTANCE.mediaListByDateDesc);
                } else {
                    bucketMediaMap = mediaBucketLoader.groupAllByBucket();
                }
                MediaSingleInstance.INSTANCE.mediaInfoMapByBucket = bucketMediaMap;
                List<String> tmpBuckets = new ArrayList<>();
                tmpBuckets.addAll(bucketMediaMap.keySet());
                // 根据文件数量从大到小排列相册
                Collections.sort(tmpBuckets, new Comparator() {

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareByCount((String) lhs, (String) rhs);
                    }

                    // Right minus left gives descending order: with A holding 5 items and B
                    // holding 12, compare(A, B) is 12 - 5 = 7 > 0, so B comes first.
                    public int compareByCount(String left, String right) {
                        return bucketMediaMap.get(right).size() - bucketMediaMap.get(left).size();
                    }
                });
                // With no buckets, no rows are built, not even the aggregate row.
                if (EmptyCheckUtil.hasCollectionItems(tmpBuckets)) {
                    MediaDirectoryInfo allInfo = new MediaDirectoryInfo();
                    // The aggregate thumbnail comes from the first item of the bucket keyed by
                    // MediaScanner.firstBucket, not from the largest bucket.
                    List<MediaInfo> mediaInfos = bucketMediaMap.get(MediaScanner.firstBucket);
                    if (EmptyCheckUtil.hasCollectionItems(mediaInfos)) {
                        MediaInfo mediaInfo = mediaInfos.get(0);
                        // A video without an image path gets a thumbnail generated first, so a
                        // path exists to copy into the row.
                        if (mediaInfo.type.equals("type_video") && EmptyCheckUtil.isBlankText(mediaInfo.imagePath)) {
                            VideoThumbUtil.fillMediaInfoWithThumb(mediaInfo, true);
                        }
                        allInfo.imagePath = mediaInfo.imagePath;
                    }
                    allInfo.bucket = ALL_BUCKET_NAME;
                    directories.add(allInfo);
                    // Running total of all bucket sizes; buckets of 12 and 5 give the aggregate
                    // row 17.
                    int sum = 0;
                    for (int i = 0; i < tmpBuckets.size(); i++) {
                        MediaDirectoryInfo info = new MediaDirectoryInfo();
                        info.bucket = tmpBuckets.get(i);
                        List<MediaInfo> list = bucketMediaMap.get(info.bucket);
                        if (EmptyCheckUtil.hasCollectionItems(list)) {
                            MediaInfo mediaInfo = list.get(0);
                            if (mediaInfo.type.equals("type_video") && EmptyCheckUtil.isBlankText(mediaInfo.imagePath)) {
                                VideoThumbUtil.fillMediaInfoWithThumb(mediaInfo, true);
                            }
                            info.imagePath = mediaInfo.imagePath;
                        }
                        info.totalCount = list.size();
                        sum += list.size();
                        directories.add(info);
                    }
                    // The aggregate row is already in the list, so setting its count on the same
                    // object after the loop still shows the full sum.
                    allInfo.totalCount = sum;
                }
                return null;
            }

            // Runs on the main thread, where touching the adapter is allowed.
            protected void onDirectoriesBuilt(Void aVoid) {
                bindDirectories();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    private void bindDirectories() {
        directoryView.getItemAdapter().setItems(directories);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.topBarLeftBtn) {
            exitWithEvent();
        }
    }

    /**
     * The back key and the top-left button both come here, so either one records stat 40002 and
     * posts the event before finishing.
     */
    private void exitWithEvent() {
        StatUtils.recordEvent(40002);
        EventBus.getDefault().post(new AddPhotoAndVideoEvent(""));
        finish();
    }

    @Override
    public void onBackPressed() {
        exitWithEvent();
    }

    /**
     * Binds MediaDirectoryInfo rows. Position 0 is treated as the aggregate row, and a tapped row
     * opens the picker for its bucket.
     */
    public class DirectoryAdapter extends BaseListLoader<MediaDirectoryInfo, DirectoryAdapter.DirectoryViewHolder> {

        @Override
        public void bindItem(DirectoryViewHolder holder, int positionStart, MediaDirectoryInfo item, int index) {
            // Only the first row shows the top separator.
            holder.separator.setVisibility(positionStart == 0 ? View.VISIBLE : View.GONE);
            ImageLoader.loadImageResized(context, item.imagePath, AppUtil.dp2px(100.0F), AppUtil.dp2px(100.0F), R.drawable.placeholder_100_100, holder.thumbnail);
            holder.totalCountText.setText("" + item.totalCount);
            holder.bucketNameText.setText(item.bucket);
            // The aggregate row counts the whole selectMediaList, while the other rows look up
            // their own bucket in selectedMediaMap. INVISIBLE keeps the badge's space in the
            // layout.
            if (positionStart == 0) {
                if (EmptyCheckUtil.hasCollectionItems(MediaSingleInstance.INSTANCE.selectMediaList)) {
                    holder.selectCountText.setVisibility(View.VISIBLE);
                    holder.selectCountText.setText("" + MediaSingleInstance.INSTANCE.selectMediaList.size());
                } else {
                    holder.selectCountText.setVisibility(View.INVISIBLE);
                }
            } else {
                if (MediaSingleInstance.INSTANCE.selectedMediaMap != null) {
                    List<MediaInfo> list = MediaSingleInstance.INSTANCE.selectedMediaMap.get(item.bucket);
                    if (EmptyCheckUtil.hasCollectionItems(list)) {
                        holder.selectCountText.setVisibility(View.VISIBLE);
                        holder.selectCountText.setText("" + list.size());
                    } else {
                        holder.selectCountText.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.selectCountText.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onRefresh(boolean isLoad) {
            // Runs the same background build again and appends its rows to directories.
            loadDirectories();
        }

        @Override
        public DirectoryViewHolder createHolder(View itemView, boolean needInit) {
            return new DirectoryViewHolder(itemView, needInit);
        }

        @Override
        public void onItemClick(View view, MediaDirectoryInfo item) {
            // Passes the row's bucket name; for the aggregate row that is ALL_BUCKET_NAME.
            NewPhotoAndVideoSelectActivity.launch(context, item.bucket, false, false);
        }

        @Override
        protected Context getLoaderContext() {
            return context;
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_directory_video_and_photo;
        }

        /**
         * Child views are looked up only when needInit is true; otherwise the fields stay null.
         */
        public class DirectoryViewHolder extends ItemViewHolder {

            private View separator;
            private ImageView thumbnail;
            private TextView bucketNameText;
            private TextView totalCountText;
            private TextView selectCountText;

            public DirectoryViewHolder(View itemView, boolean needInit) {
                super(itemView, needInit);
                if (needInit) {
                    separator = itemView.findViewById(R.id.first_sep);
                    thumbnail = (ImageView) itemView.findViewById(R.id.item_img);
                    bucketNameText = (TextView) itemView.findViewById(R.id.item_tv_bucket);
                    totalCountText = (TextView) itemView.findViewById(R.id.item_tv_total_count);
                    selectCountText = (TextView) itemView.findViewById(R.id.item_tv_select_count);
                }
            }
        }
    }
}
