/*
 * Shows the device's photo albums as a list. Each row has a cover thumbnail, a photo count and how
 * many of its photos are selected, and the rows follow a leading row that stands for all albums. A
 * worker thread groups photos by bucket, reusing the date-sorted list in PhotoMultiSelectInstance
 * when it has items and otherwise scanning through MediaScanner. It writes the grouping back to
 * that singleton, sorts buckets by size and posts a refresh to the main thread. Selection counts
 * are read from the same singleton at bind time, so resuming redraws them. Leaving posts
 * AddPhotoDoneEvent, which this activity also receives and answers by finishing.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.AddPhotoDoneEvent;
import cn.galvivo.modules.album_new.download.MediaScanner;
import cn.galvivo.modules.album_new.model.bean.MediaDirectoryInfo;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.album_new.ui.activity.DirectoryOfVideoAndPhotoActivity;
import cn.galvivo.modules.main.model.bean.PhotoMultiSelectInstance;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DirectoryPhotoListActivity extends BaseActivity implements
        View.OnClickListener {

    private Context activityContext;
    private RecyclerView recyclerView;
    private DirectoryAdapter adapter;
    private MediaScanner albumLoader;
    /**
     * Maps each bucket name to its media list; filled on the worker thread and also published as
     * PhotoMultiSelectInstance.INSTANCE.allPhotoByBucket.
     */
    private Map<String, List<MediaInfo>> bucketPhotoMap;
    /**
     * Index 0 holds the aggregate entry, followed by one entry per bucket from largest to
     * smallest; the adapter reads this list directly.
     */
    private List<MediaDirectoryInfo> directoryInfos = new ArrayList<>();
    /**
     * The first onResume comes right after onCreate while loading is still running, so only later
     * resumes redraw.
     */
    private boolean isFirstResume = true;
    /**
     * Created during construction on the main thread, so work posted to it runs on the main
     * looper.
     */
    private Handler handler = new Handler();

    /**
     * Launches with an intent that carries no extras.
     */
    public static void start(Context context, boolean isNeedResult) {
        Intent intent = new Intent(context, DirectoryPhotoListActivity.class);
        PushHelper.startActivity(context, intent, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        setContentView(R.layout.activity_directory_photo_list);
        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(this, MyLinearLayoutManager.VERTICAL, false));
        adapter = new DirectoryAdapter();
        recyclerView.setAdapter(adapter);

        albumLoader = new MediaScanner(this);
        // Registered before loading so the AddPhotoDoneEvent subscriber below is active for the
        // whole lifetime; it is unregistered in onDestroy.
        EventBus.getDefault().register(this);

        loadDirectories();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Later resumes, such as after returning from a bucket's selection screen, redraw every
        // row so the selection counts read from PhotoMultiSelectInstance are current.
        if (!isFirstResume) {
            adapter.notifyDataSetChanged();
        }
        isFirstResume = false;
    }

    private void loadDirectories() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reuses the already loaded list when it has items; otherwise images are scanned
                // directly.
                if (CollectionUtil.isNotEmpty(PhotoMultiSelectInstance.INSTANCE.allPhotoListByDateDesc)) {
                    bucketPhotoMap = albumLoader.groupByBucket(PhotoMultiSelectInstance.INSTANCE.allPhotoListByDateDesc);
                } else {
                    bucketPhotoMap = albumLoader.groupImagesByBucket();
                }
                PhotoMultiSelectInstance.INSTANCE.allPhotoByBucket = bucketPhotoMap;

                List<String> buckets = new ArrayList<>();
                buckets.addAll(bucketPhotoMap.keySet());
                // Sorts bucket names by photo count, largest first.
                Collections.sort(buckets, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return compareBucketSize(lhs, rhs);
                    }

                    public int compareBucketSize(String lhs, String rhs) {
                        int left = bucketPhotoMap.get(lhs).size();
                        int right = bucketPhotoMap.get(rhs).size();
                        // Example: lhs has 12 photos and rhs 30, so this returns 18, which places
                        // lhs after rhs; sizes are never negative, so the difference cannot
                        // overflow.
                        return right - left;
                    }
                });
                // With no buckets nothing is added and no refresh is posted, so the list stays
                // empty.
                if (EmptyCheckUtil.hasCollectionItems(buckets)) {
                    // The first entry stands for all buckets together
                    MediaDirectoryInfo _all = new MediaDirectoryInfo();
                    // The aggregate row's cover is the first item of MediaScanner.firstBucket; if
                    // that bucket is missing or empty, the cover path is left unset.
                    List<MediaInfo> all = bucketPhotoMap.get(MediaScanner.firstBucket);
                    if (EmptyCheckUtil.hasCollectionItems(all)) {
                        _all.imagePath = all.get(0).imagePath;
                    }
                    // This name is what the row passes to PhotoMultiSelectActivity as its bucket
                    // when tapped.
                    _all.bucket = DirectoryOfVideoAndPhotoActivity.ALL_BUCKET_NAME;
                    directoryInfos.add(_all);
                    // Sum of every bucket's size, e.g. buckets of 30 and 12 photos give the
                    // aggregate row a count of 42.
                    int total = 0;
                    for (int i = 0; i < buckets.size(); i++) {
                        MediaDirectoryInfo info = new MediaDirectoryInfo();
                        info.bucket = buckets.get(i);
                        List<MediaInfo> medias = bucketPhotoMap.get(info.bucket);
                        if (EmptyCheckUtil.hasCollectionItems(medias)) {
                            info.imagePath = medias.get(0).imagePath;
                        }
                        info.totalCount = medias.size();
                        total += medias.size();
                        directoryInfos.add(info);
                    }
                    // The aggregate entry is already in the list, so setting its count here
                    // updates the row it feeds.
                    _all.totalCount = total;
                    // The adapter is told of the new entries on the main thread, where the
                    // RecyclerView lives.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topBarLeftBtn) {
            finishWithResult();
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * The top-bar back button and the system back key both end here, so every exit announces that
     * photo adding is done.
     */
    private void finishWithResult() {
        // Posted with an empty string; subscribers elsewhere receive it, and so does this
        // activity's own subscriber, which also calls finish.
        EventBus.getDefault().post(new AddPhotoDoneEvent(""));
        finish();
    }

    /**
     * Closes this screen whenever any poster sends AddPhotoDoneEvent; delivery happens on the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AddPhotoDoneEvent event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private class DirectoryAdapter extends RecyclerView.Adapter<DirectoryItemHolder> {
        @Override
        public void onBindViewHolder(DirectoryItemHolder holder, int position) {
            bindItemHolder(holder, position);
        }

        @Override
        public DirectoryItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public DirectoryItemHolder createItemHolder(ViewGroup parent, int viewType) {
            return new DirectoryItemHolder(LayoutInflater.from(activityContext)
                    .inflate(R.layout.item_directory_video_and_photo, parent, false));
        }

        public void bindItemHolder(DirectoryItemHolder holder, int position) {
            MediaDirectoryInfo info = directoryInfos.get(position);
            holder.directoryInfo = info;
            // Shows the separator only above the first row; the explicit GONE matters because
            // holders are recycled.
            holder.firstSeparator.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            // Thumbnail is loaded at 100dp square, with a placeholder drawable passed to the
            // loader.
            ImageLoader.loadImageResized(activityContext, info.imagePath, AppUtil.dp2px(100.0F), AppUtil.dp2px(100.0F), R.drawable.placeholder_100_100, holder.imageView);
            holder.totalCountView.setText(info.totalCount + "");
            holder.bucketNameView.setText(info.bucket);
            // Row 0 shows the size of the overall selection list, while other rows look up their
            // own bucket in selectedMediaMap; INVISIBLE rather than GONE keeps the row layout
            // unchanged when no count is shown.
            if (position == 0) {
                if (CollectionUtil.isNotEmpty(PhotoMultiSelectInstance.INSTANCE.selectMediaList)) {
                    holder.selectCountView.setVisibility(View.VISIBLE);
                    holder.selectCountView.setText(PhotoMultiSelectInstance.INSTANCE.selectMediaList.size() + "");
                } else {
                    holder.selectCountView.setVisibility(View.INVISIBLE);
                }
            } else {
                if (PhotoMultiSelectInstance.INSTANCE.selectedMediaMap != null) {
                    List<MediaInfo> selectMediaList = PhotoMultiSelectInstance.INSTANCE.selectedMediaMap.get(info.bucket);
                    if (CollectionUtil.isNotEmpty(selectMediaList)) {
                        holder.selectCountView.setVisibility(View.VISIBLE);
                        holder.selectCountView.setText(selectMediaList.size() + "");
                    } else {
                        holder.selectCountView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.selectCountView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 while the list is still empty.
            return CollectionUtil.isNotEmpty(directoryInfos) ? directoryInfos.size() : 0;
        }
    }

    private class DirectoryItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Set on every bind so the click handler opens the bucket currently shown in this recycled
         * holder.
         */
        public MediaDirectoryInfo directoryInfo;
        private View firstSeparator;
        private ImageView imageView;
        private TextView bucketNameView;
        private TextView totalCountView;
        private TextView selectCountView;

        public DirectoryItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            firstSeparator = itemView.findViewById(R.id.first_sep);
            imageView = (ImageView) itemView.findViewById(R.id.item_img);
            bucketNameView = (TextView) itemView.findViewById(R.id.item_tv_bucket);
            totalCountView = (TextView) itemView.findViewById(R.id.item_tv_total_count);
            selectCountView = (TextView) itemView.findViewById(R.id.item_tv_select_count);
        }

        @Override
        public void onClick(View v) {
            // For row 0 the aggregate bucket name is passed.
            PhotoMultiSelectActivity.start(activityContext, directoryInfo.bucket, false, false);
        }
    }
}
