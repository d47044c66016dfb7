/*
 * Lists the activity's media grouped by bucket, one row per bucket with a cover, the total count
 * and how many of its items are selected; tapping a row opens the bucket's own selector screen
 * with the bucket key. Grouping runs on the activity's shared executor when loadData fires and
 * allMedia is already set. Results are shown only if the fragment is still visible to the user at
 * that moment. Video covers without a thumbnail show a placeholder first and load the real
 * thumbnail in a second background task. Selected counts are recomputed from the static
 * selectedMedia list whenever the fragment becomes visible.
 */
package cn.galvivo.modules.short_film.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.modules.album_new.download.MediaScanner;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.short_film.activity.PhotoSelectorActivity;
import cn.galvivo.modules.short_film.activity.PhotoSelectorBucketActivity;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.VideoThumbUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PhotoSelectorByDirFragment extends BaseFragment {
    @BindView(R.id.recyclerview)
    RecyclerView mRecyclerView;
    @BindView(R.id.content_pb)
    ProgressBar mProgressBar;

    private BucketAdapter adapter;

    public PhotoSelectorByDirFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_selector_bydir,
                container, false);
        ButterKnife.bind(this, view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        adapter = new BucketAdapter(R.layout.fragment_photo_selector_bydir_item, null);
        adapter.openLoadAnimation();
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The statistics event is recorded only when mediaType is all.
                if("all".equals(PhotoSelectorActivity.mediaType)){
                    StatUtils.recordEvent(20906);
                }
                Intent intent = new Intent(getActivity(), PhotoSelectorBucketActivity.class);
                // Row items are map entries, so the bucket passed on is the entry key.
                intent.putExtra("bucket", ((Map.Entry<String, List<MediaInfo>>)adapter.getItem(position)).getKey());
                startActivity(intent);
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(adapter);

        // The spinner stays until loadBuckets delivers results while the fragment is visible.
        mProgressBar.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Rebinding all rows when the fragment becomes visible refreshes the selected counts,
        // which may have changed on another screen; adapter is null before onCreateView.
        if (getUserVisibleHint() && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void loadData(Callbacks.ResultCallback cb, boolean isContinue, boolean onlyWifi) {
        super.loadData(cb, isContinue, onlyWifi);
        // Buckets load only if the activity has already filled allMedia; otherwise this call does
        // nothing here.
        if(PhotoSelectorActivity.allMedia != null) {
            loadBuckets();
        }
    }

    public void loadBuckets() {
        // Groups on the activity's executor, with allMedia passed as the only task argument.
        new AsyncTask<List<MediaInfo>, Void, List<Map.Entry<String, List<MediaInfo>>>>() {
            @Override
            protected List<Map.Entry<String, List<MediaInfo>>> doInBackground(List<MediaInfo>... allMedia) {
                return groupByDir(allMedia);
            }

            @Override
            protected void onPostExecute(List<Map.Entry<String, List<MediaInfo>>> result) {
                showBuckets(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected List<Map.Entry<String, List<MediaInfo>>> groupByDir(List<MediaInfo>[] ms) {
                // Only the first vararg element is used; row order follows the iteration order of
                // the map from groupByBucket.
                Map<String, List<MediaInfo>> map = new MediaScanner(getActivity()).groupByBucket(ms[0]);
                return new ArrayList<>(map.entrySet());
            }

            protected void showBuckets(List<Map.Entry<String, List<MediaInfo>>> bucketEntries) {
                super.onPostExecute(bucketEntries);
                // Results are dropped when the views are unbound, the adapter is missing or the
                // fragment is not visible, and in that case the spinner keeps showing.
                if(mProgressBar == null || adapter == null || !getUserVisibleHint()) {
                    return;
                }
                mProgressBar.setVisibility(View.INVISIBLE);
                adapter.setNewData(bucketEntries);
            }
        }.executeOnExecutor(PhotoSelectorActivity.executor, PhotoSelectorActivity.allMedia);
    }

    private void loadVideoThumb(BaseViewHolder holder, MediaInfo info, ImageView iv) {
        // Fills in the video's thumbnail path in the background, then loads it into the given
        // image view.
        new AsyncTask<MediaInfo, Void, Void>() {
            @Override
            protected Void doInBackground(MediaInfo... infos) {
                return buildThumb(infos);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                showThumb(aVoid);
            }

            protected Void buildThumb(MediaInfo[] infos) {
                VideoThumbUtil.fillMediaInfo(infos[0]);
                return null;
            }

            protected void showThumb(Void result) {
                super.onPostExecute(result);
                // Skips loading once the fragment is no longer attached to an activity.
                if (getActivity() == null) {
                    return;
                }
                ImageLoader.loadImageMultiTransform(getActivity(), info.imagePath, R.drawable.placeholder_100_100, 4, iv);
            }
        }.executeOnExecutor(PhotoSelectorActivity.executor, info);
    }

    /**
     * Counts how many selected items belong to this bucket by scanning selectedMedia and testing
     * each one against the bucket list with indexOf, which relies on MediaInfo.equals; with 3
     * selected items of which 2 lie in the bucket, the result is 2.
     */
    private int countSelected(List<MediaInfo> items) {
        int count = 0;
        for (int i = 0; i < PhotoSelectorActivity.selectedMedia.size(); i++) {
            MediaInfo selected = PhotoSelectorActivity.selectedMedia.get(i);
            if (items.indexOf(selected) >= 0) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class BucketAdapter extends BaseQuickAdapter {
        private List<Map.Entry<String, List<MediaInfo>>> entries;

        @Override
        protected void convert(BaseViewHolder helper, Object item) {
            bindBucket(helper, (Map.Entry) item);
        }

        private BucketAdapter(int layoutResId, List<Map.Entry<String, List<MediaInfo>>> data) {
            super(layoutResId);
            this.entries = data;
        }

        /**
         * The first item of the bucket list serves as the cover; a null or empty list sets only
         * the bucket name.
         */
        protected void bindBucket(BaseViewHolder holder, Map.Entry<String, List<MediaInfo>> bucket) {
            ImageView iv = (ImageView) holder.getView(R.id.left_content_iv);
            holder.setText(R.id.bucket_name_tv, bucket.getKey());

            List<MediaInfo> items = bucket.getValue();
            if (items != null && items.size() > 0) {
                MediaInfo latest = items.get(0);

                // 处理视频类型封面
                if ("type_video".equals(latest.type) && CollectionUtil.isEmpty(latest.imagePath)) {
                    Glide.with(getActivity()).load(Integer.valueOf(R.drawable.placeholder_100_100)).into(iv);
                    loadVideoThumb(holder, latest, iv);
                } else {
                    ImageLoader.loadImageMultiTransform(getActivity(), latest.imagePath, R.drawable.placeholder_100_100, 4, iv);
                }

                holder.setText(R.id.total_item_count_tv, "" + items.size());
                TextView tv = (TextView) holder.getView(R.id.selected_item_count_tv);
                int count = countSelected(items);
                // The selected count shows only when it is nonzero; INVISIBLE keeps its layout
                // space.
                if (count > 0) {
                    holder.setText(R.id.selected_item_count_tv, String.valueOf(count));
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.INVISIBLE);
                }
            }

        }
    }
}
