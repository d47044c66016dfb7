/*
 * Shows one album bucket's media as a vertical list of date groups, each holding a three-column
 * grid, and lets the user select photos or open an item for editing. onCreateView reads the bucket
 * argument and starts loadMedia. loadMedia runs on a worker thread, takes that bucket's items from
 * the activity's shared allMedia list and splits them into runs with the same date label. Each
 * finished run is posted to the main thread and appended as a DateGroup row. Every grid cell
 * writes its group index and cell index onto its MediaInfo when bound, so refreshSelection can
 * rebind just the cells that show selection numbers. The selection itself lives in the activity's
 * static selectedMedia list.
 */
package cn.galvivo.modules.short_film.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.album_new.download.MediaScanner;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.short_film.activity.PhotoHandlerActivity;
import cn.galvivo.modules.short_film.activity.PhotoSelectorActivity;
import cn.galvivo.modules.short_film.activity.VideoEditActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.VideoThumbUtil;

import com.blankj.utilcode.util.SizeUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PhotoSelectorByDateFragment extends BaseFragment {


    @BindView(R.id.recyclerview)
    RecyclerView mRecyclerView;

    /**
     * Outer adapter with one row per DateGroup, appended in the order groupByDate finds the
     * groups.
     */
    private DateGroupAdapter groupAdapter;
    /**
     * Shared by every inner grid, so cell views can be recycled across date groups instead of each
     * grid keeping its own pool.
     */
    RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();

    private LinearLayoutManager layoutManager;
    /**
     * Cached yyyy-MM-dd strings for today and yesterday, set by initDates and compared against
     * each item's date in formatDateLabel.
     */
    private String todayText;
    private String yesterdayText;
    @BindView(R.id.content_pb)
    ProgressBar mContentPb;
    /**
     * Bucket key from the bucket argument; media loads only when it is non-empty.
     */
    private String bucketName;
    private Typeface dinTypeface;

    public PhotoSelectorByDateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_selector_bydate,
                container, false);
        ButterKnife.bind(this, view);

        // Must run before loadMedia, because the grouping thread compares dates against todayText
        // and yesterdayText.
        initDates();
        dinTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/DINCond-BoldAlternate.otf");

        if(getArguments() != null) {
            bucketName = getArguments().getString("bucket");
        }

        layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);

        // Starts with no data; addDateGroup appends the groups later.
        groupAdapter = new DateGroupAdapter(R.layout.fragment_photo_selector_bydate_item, null);
        groupAdapter.openLoadAnimation(1);
        groupAdapter.bindToRecyclerView(mRecyclerView);
        mRecyclerView.setAdapter(groupAdapter);
        mContentPb.setVisibility(View.VISIBLE);

        // With an empty bucket nothing is loaded, so the list stays empty and the spinner stays
        // visible.
        if(CollectionUtil.isNotEmpty(bucketName)) {
            loadMedia();
        }

        return view;
    }

    private void initDates() {
        Date today = new Date();
        // One day is subtracted as 86,400,000 ms from now. Both labels are fixed here, so a screen
        // kept open past midnight keeps the earlier labels until its view is recreated.
        Date yesterday = new Date(today.getTime() - (1000 * 60 * 60 * 24));
        todayText = DateUtils.formatDateWith(today, "yyyy-MM-dd");
        yesterdayText = DateUtils.formatDateWith(yesterday, "yyyy-MM-dd");
    }

    /**
     * Rebinds one grid cell from the group index and cell index recorded on its MediaInfo; the
     * rebind recomputes that cell's selection number.
     */
    private void refreshItem(int outerPos, int innerPos) {
        RecyclerView innerRV = (RecyclerView) groupAdapter.getViewByPosition(outerPos, R.id.item_rv);
        // groups scrolled out of view have no bound row to refresh
        if (innerRV == null) {
            return;
        }
        PhotoGridAdapter adapter = (PhotoGridAdapter)innerRV.getAdapter();
        adapter.notifyItemChanged(innerPos);
    }

    public void loadMedia() {
        // Grouping runs off the main thread; results reach the UI only through the main-looper
        // posts in addDateGroup.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<MediaInfo> allbuckets = null;
                if(CollectionUtil.isEmpty(bucketName)) {
                    allbuckets = PhotoSelectorActivity.allMedia;
                } else {
                    // Splits the activity's full media list by bucket and keeps only this
                    // fragment's bucket.
                    Map<String, List<MediaInfo>> map = new MediaScanner(getActivity()).groupByBucket(PhotoSelectorActivity.allMedia);
                    allbuckets = map.get(bucketName);
                }
                groupByDate(allbuckets);
            }
        }).start();
    }

    /**
     * Rebinds every selected cell so its number, taken from its place in selectedMedia, is
     * recomputed; refreshItem skips cells whose group row is off screen, and those update when
     * they are next bound.
     */
    public void refreshSelection() {
        for(int i = 0; i < PhotoSelectorActivity.selectedMedia.size(); i ++) {
            MediaInfo info = PhotoSelectorActivity.selectedMedia.get(i);
            refreshItem(info.outerPos, info.innerPos);
        }
    }

    /**
     * Groups consecutive items that share a date label, so the input must already be ordered by
     * date. For labels A, A, B, A the result is three groups: A with 2 items, B with 1, A with 1.
     * A group is flushed when the label changes, and the last one is flushed at the final index;
     * an empty list adds no group, so the spinner is never hidden.
     */
    private void groupByDate(List<MediaInfo> allbuckets) {
        String currentDate = null;
        List<MediaInfo> currentGroup = null;
        for(int i = 0; i < allbuckets.size(); i ++) {
            MediaInfo info = allbuckets.get(i);

            // Stores the label on the item; the grouping key is this label, not the raw timestamp.
            info.dateStr = formatDateLabel(info);

            if(info.dateStr.equals(currentDate)) {
                currentGroup.add(info);

                // The final item must close its group here, because the loop has no later step to
                // flush it.
                if (i == allbuckets.size() - 1) {
                    addDateGroup(currentDate, currentGroup);
                }
            } else {
                // currentDate is null only for the first item, when there is no earlier group to
                // flush.
                if(currentDate != null) {
                    addDateGroup(currentDate, currentGroup);
                }
                currentGroup = new ArrayList<>();

                currentDate = info.dateStr;
                currentGroup.add(info);

                if(i == allbuckets.size() - 1) {
                    addDateGroup(currentDate, currentGroup);
                }

            }
        }
    }

    private void addDateGroup(String date, List<MediaInfo> currentGroup) {
        // Takes its own copies of the label and the items for the posted Runnable, independent of
        // the grouping loop's variables.
        String finalDate = new String(date);
        List<MediaInfo> finalGroup = new ArrayList<>();
        finalGroup.addAll(currentGroup);
        // Adapter and view changes are posted to the main looper so they happen on the UI thread;
        // posts run in order, so groups appear in the order they were found.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The first group to arrive hides the spinner; later posts find it already hidden.
                if(mContentPb.isShown()) {
                    mContentPb.setVisibility(View.INVISIBLE);
                }
                groupAdapter.addData(new DateGroup(finalDate, finalGroup));
            }
        });

    }

    /**
     * Chooses the cell layout from the activity's media type: video has its own layout, while
     * photo and every other type use the photo layout.
     */
    private int getItemLayoutRes() {
        int itemResId = -1;
        switch (PhotoSelectorActivity.mediaType) {
            case "photo":
                itemResId = R.layout.fragment_photo_selector_bydate_sub_photo_item;
                break;
            case "video":
                itemResId = R.layout.fragment_photo_selector_bydate_sub_video_item;
                break;
            default:
                itemResId = R.layout.fragment_photo_selector_bydate_sub_photo_item;
        }
        return itemResId;
    }

    /**
     * Returns the grid adapter for a group row. A recycled row already has an adapter, which is
     * reused with only its group index updated; without this early return every rebind would add
     * another item decoration and the spacing would stack. A new grid gets three columns, 5 dp
     * spacing without outer edges, the shared view pool and the click handling below.
     */
    private PhotoGridAdapter setupItemAdapter(RecyclerView rv, int groupPos) {

        if(rv.getAdapter() != null) {
            PhotoGridAdapter existing = (PhotoGridAdapter)rv.getAdapter();
            existing.outerPos = groupPos;
            return existing;
        }

        int itemLayoutResId = getItemLayoutRes();
        PhotoGridAdapter itemAdapter = new PhotoGridAdapter(itemLayoutResId, null, groupPos);
        itemAdapter.openLoadAnimation(1);
        rv.setAdapter(itemAdapter);
        itemAdapter.bindToRecyclerView(rv);
        rv.setLayoutManager(new GridLayoutManager(getContext(), 3));
        rv.addItemDecoration(new GridSpacingItemDecoration(3, SizeUtils.dp2px(5), false));
        rv.setRecycledViewPool(recycledViewPool);

        // Handles taps on the two child views that bindPhotoItem registers.
        itemAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter ia, View view, int pos) {
                switch (view.getId()) {
                    // The extend button opens the photo handler in photo mode and the video editor
                    // in every other mode.
                    case R.id.iv_extend:
                        if("photo".equals(PhotoSelectorActivity.mediaType)) {
                            MediaInfo info = (MediaInfo) ia.getItem(pos);
                            Intent intent = new Intent(getActivity(), PhotoHandlerActivity.class);
                            intent.putExtra("media_info", info);
                            startActivity(intent);
                        }else{
                            MediaInfo info = (MediaInfo) ia.getItem(pos);
                            VideoEditActivity.launch(getActivity(), info.videoPath, info.videoClipStart, info.videoClipEnd,
                                    info.viewRotateDegree, info.videoDegree, false, false);
                        }

                        break;
                    // Tapping the image toggles selection in photo mode and opens the editor in
                    // video mode; any other mode does nothing.
                    case R.id.content_iv:
                        switch (PhotoSelectorActivity.mediaType) {
                            case "photo": {
                                MediaInfo info = (MediaInfo) ia.getItem(pos);
                                // A true result is treated as the item now being selected.
                                boolean selected = PhotoSelectorActivity.toggleSelection(info);

                                TextView tv = (TextView) ia.getViewByPosition(pos, R.id.tv_count_selected);
                                if (selected) {
                                    // Records where the cell sits so refreshSelection can find it
                                    // later.
                                    info.outerPos = ((PhotoGridAdapter) ia).outerPos;
                                    info.innerPos = pos;

                                    // The new item is last in selectedMedia, so its number equals
                                    // the list size, which matches the indexOf plus one shown by
                                    // bindPhotoItem; with two items already selected, the new
                                    // badge reads 3.
                                    tv.setText(PhotoSelectorActivity.selectedMedia.size() + "");
                                    tv.setVisibility(View.VISIBLE);
                                } else {
                                    // Removing an item shifts the numbers of the items after it
                                    // (deselecting the first of three turns 2 and 3 into 1 and 2),
                                    // so all remaining selected cells are rebound.
                                    tv.setVisibility(View.GONE);
                                    refreshSelection();
                                }
                                break;
                            }
                            case "video": {
                                MediaInfo info = (MediaInfo) ia.getItem(pos);
                                VideoEditActivity.launch(getActivity(), info.videoPath, info.videoClipStart, info.videoClipEnd,
                                        info.viewRotateDegree, info.videoDegree, false, false);
                                break;
                            }
                        }
                        break;
                }
            }
        });

        return itemAdapter;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Formats the modification date as yyyy-MM-dd and replaces it with a fixed label when it
     * matches today or yesterday; any other date keeps the numeric form.
     */
    private String formatDateLabel(MediaInfo info) {
        String datestr = DateUtils.formatDateWith(info.date_modified, "yyyy-MM-dd");

        if(datestr.equals(todayText)) {
            datestr = "今天";
        }

        if(datestr.equals(yesterdayText)) {
            datestr = "昨天";
        }

        return datestr;
    }

    /**
     * Format duration from second to mm:ss
     */
    private String formatDuration(float duration) {
        // The float is truncated to whole seconds before dividing, and the seconds part is rounded
        // from what remains. For 125.6, min is 125 / 60 = 2 and sec is round(5.6) = 6, giving
        // 02:06. Values of 100 minutes or more print three minute digits.
        int min = (int)duration / 60;
        int sec = Math.round(duration - min * 60);
        String minstr = min + "";
        String secstr = sec + "";
        if(min < 10) {
            minstr = "0" + minstr;
        }
        if(sec < 10) {
            secstr = "0" + secstr;
        }

        return minstr + ":" + secstr;
    }

    /**
     * One date label and its items, shown as one outer row.
     */
    private class DateGroup {
        String date;
        List<MediaInfo> items;

        public DateGroup(String date, List<MediaInfo> items) {
            this.date = date;
            this.items = items;
        }

        public List<MediaInfo> getItems() {
            return items;
        }
    }

    /**
     * Each row shows a date heading above an inner grid of that date's items.
     */
    class DateGroupAdapter extends BaseQuickAdapter {
        private List<DateGroup> groups;

        DateGroupAdapter(int layoutResId, List<DateGroup> data) {
            super(layoutResId);
            this.groups = data;
        }

        @Override
        protected void convert(BaseViewHolder helper, Object item) {
            bindGroup(helper, (DateGroup)item);
        }

        protected void bindGroup(BaseViewHolder holder, DateGroup group) {
            holder.setText(R.id.group_time_tv, group.date);

            RecyclerView rv = holder.getView(R.id.item_rv);
            // The group's index in the adapter data becomes the grid's outerPos, which refreshItem
            // passes to getViewByPosition to find this row. DateGroup does not override equals, so
            // indexOf matches this exact instance.
            int groupPos = groupAdapter.getData().indexOf(group);
            PhotoGridAdapter itemAdapter = setupItemAdapter(rv, groupPos);
            itemAdapter.setNewData(group.getItems());
        }
    }

    /**
     * Grid adapter for one date group; outerPos is the index of the host row, and setupItemAdapter
     * changes it when a recycled grid is reused for another group.
     */
    class PhotoGridAdapter extends BaseQuickAdapter {
        private List<MediaInfo> items;
        private int outerPos;

        @Override
        protected void convert(BaseViewHolder helper, Object item) {
            bindPhotoItem(helper, (MediaInfo)item);
        }

        PhotoGridAdapter(int layoutResId, List<MediaInfo> data, int outerPos) {
            super(layoutResId);
            this.items = data;
            this.outerPos = outerPos;
        }

        protected void bindPhotoItem(BaseViewHolder holder, MediaInfo info) {
            // The cell position and group index are written onto the MediaInfo on each bind, so
            // they match the latest binding.
            int position = holder.getAdapterPosition();
            info.outerPos = outerPos;
            info.innerPos = position;

            ImageView iv = (ImageView)holder.getView(R.id.content_iv);
            RelativeLayout layout = (RelativeLayout) holder.getView(R.id.rl_root);
            if("video".equals(PhotoSelectorActivity.mediaType)) {
                TextView tv = (TextView) holder.getView(R.id.tv_video_duration);
                tv.setVisibility(View.VISIBLE);
                tv.setText(formatDuration(info.duration));

                // A video item with no thumbnail path has its media info filled in before
                // imagePath is loaded.
                if(CollectionUtil.isEmpty(info.imagePath)) {
                    VideoThumbUtil.fillMediaInfo(info);
                }
            }

            // Decodes at a third of the screen width, about the cell size, cropped to a square.
            int width = com.blankj.utilcode.util.ScreenUtils.getScreenWidth() / 3;
            Glide.with(getActivity()).load(info.imagePath)
                    .override(width, width)
                    .centerCrop()
                    .into(iv);

            TextView tv = (TextView) holder.getView(R.id.tv_count_selected);
            // The badge shows the item's 1-based place in the selection order; unselected cells
            // keep the badge's space by using INVISIBLE.
            Boolean selected = PhotoSelectorActivity.selectedMedia.contains(info);
            if(selected) {
                tv.setText(PhotoSelectorActivity.selectedMedia.indexOf(info) + 1 + "");
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.INVISIBLE);
            }

            //设置item的宽高，宽度通过三等屏幕宽计算而出
            int itemWidth = (int) ((MyApplication.getScreenRect().width() - AppUtil.dp2px(4f) * 2) / 3d);
            // On a 1080 px screen where 4 dp is 12 px, each cell is (1080 - 24) / 3 = 352 px
            // square.
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            params.width = itemWidth;
            params.height = itemWidth;
            layout.setLayoutParams(params);

            // Makes both child views report to the child-click listener set in setupItemAdapter.
            holder.addOnClickListener(R.id.content_iv);
            holder.addOnClickListener(R.id.iv_extend);
        }
    }

    /**
     * RecyclerView GridLayoutManager 添加间距同时控制第一行，第一列的项间距。
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With edges, the outer margins also get full spacing: for 3 columns and 15 px,
                // left/right are 15/5, 10/10 and 5/15.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // This grid uses no edges. With 15 px and 3 columns, left/right are 0/10, 5/5 and
                // 10/0, so each column gives up 10 px and each gap between columns is 15 px.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // The first row gets no top offset; every later row is spaced from the row above.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }


}
