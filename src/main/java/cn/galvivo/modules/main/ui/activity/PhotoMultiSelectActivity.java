/*
 * Shows photos grouped by date in a vertical list whose rows each hold a three-column grid, and
 * lets the user pick up to nine, each numbered in the order it was picked. Selection state lives
 * in the PhotoMultiSelectInstance singleton: selectMediaList holds every pick and selectedMediaMap
 * holds picks per bucket, so picks outlive this activity. holderMap links "outer-inner" position
 * keys to on-screen item holders, so number badges can change without rebinding. Photos come from
 * the singleton's cached lists, or from a background scan whose result is posted back through the
 * Handler. Tapping an item picks it, tapping its badge unpicks it and renumbers the later picks,
 * and the flag opens a preview whose SelectPhotoAndVideoEvent then picks the pending item.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.AddPhotoDoneEvent;
import cn.galvivo.bean.eventbus.SelectPhotoAndVideoEvent;
import cn.galvivo.modules.album_new.download.MediaScanner;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.album_new.model.bean.MediaSelectInfo;
import cn.galvivo.modules.album_new.ui.activity.DirectoryOfVideoAndPhotoActivity;
import cn.galvivo.modules.album_new.ui.activity.PhotoPreviewActivity;
import cn.galvivo.modules.main.model.bean.PhotoMultiSelectInstance;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings("all")
public class PhotoMultiSelectActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Cap checked in selectPhoto; the done-button label writes its own "/9", so changing this cap
     * also means changing that text.
     */
    private int maxSelectCount = 9;
    /**
     * One entry per date group, one outer row each; stays null until a load path fills it, and
     * getItemCount returns 0 until then.
     */
    private List<MediaSelectInfo> selectInfoList;
    private Context context;
    private Button doneButton;
    /**
     * Set together with pendingHolder when the preview flag is tapped, and read back in
     * onMessageEvent; neither is cleared afterwards.
     */
    private MediaInfo pendingMediaInfo;
    private PhotoItemHolder pendingHolder;
    /**
     * Created with the activity on the main thread, so runnables posted from the scan thread run
     * on the UI thread.
     */
    private Handler handler = new Handler();
    private RecyclerView recyclerView;
    private DateGroupAdapter adapter;
    private MediaScanner mediaLoader;
    /**
     * Key is outerPos + "-" + innerPos, e.g. "2-5" for the sixth photo of the third date group;
     * entries are added for picked items only.
     */
    private Map<String, PhotoItemHolder> holderMap = new HashMap<String, PhotoItemHolder>();

    private boolean needToDirectory;

    /**
     * An empty or missing bucket name loads all photos; need_to_directory makes exitPage open the
     * directory list before closing.
     */
    public static void start(Context context, String bucketName, boolean needToDirectory, boolean showAnim) {
        Intent intent = new Intent(context, PhotoMultiSelectActivity.class);
        intent.putExtra("bucket", bucketName);
        intent.putExtra("need_to_directory", needToDirectory);
        PushHelper.startActivity(context, intent, showAnim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the inner adapter and holder classes, which inflate layouts and show toasts
        // with it.
        this.context = this;
        setContentView(R.layout.activity_help_select_photo);

        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        doneButton = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        // Must follow the findViewById above, because updateDoneButton writes to doneButton.
        updateDoneButton();
        doneButton.setOnClickListener(this);

        mediaLoader = new MediaScanner(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        adapter = new DateGroupAdapter();
        recyclerView.setLayoutManager(new MyLinearLayoutManager(context, MyLinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // Registered before loading so preview results can arrive; onDestroy unregisters.
        EventBus.getDefault().register(this);
        needToDirectory = getIntent().getBooleanExtra("need_to_directory", false);
        loadPhotos();
    }

    /**
     * Example: with 3 picks the button is enabled and reads "完成(3/9)"; with none it is disabled
     * and reads "完成".
     */
    private void updateDoneButton(){
        if (PhotoMultiSelectInstance.INSTANCE.selectMediaList.size() > 0){
            doneButton.setEnabled(true);
            doneButton.setText("完成" + "(" + PhotoMultiSelectInstance.INSTANCE.selectMediaList.size() + "/9)");
        }else{
            doneButton.setEnabled(false);
            doneButton.setText("完成");
        }
    }

    /**
     * Three sources: the all-photos bucket uses the cached date-sorted list, any other named
     * bucket uses its entry in allPhotoByBucket (nothing loads while that map is null), and no
     * bucket uses the cache if it has items, else a fresh scan.
     */
    private void loadPhotos() {
        String bucketName = getIntent().getStringExtra("bucket");
        if (EmptyCheckUtil.hasText(bucketName)){
            if (bucketName.equals(DirectoryOfVideoAndPhotoActivity.ALL_BUCKET_NAME)){
                selectInfoList = mediaLoader.groupByDate(PhotoMultiSelectInstance.INSTANCE.allPhotoListByDateDesc);
                adapter.notifyDataSetChanged();
            }else{
                if (PhotoMultiSelectInstance.INSTANCE.allPhotoByBucket != null){
                    List<MediaInfo> mediaInfoList = PhotoMultiSelectInstance.INSTANCE.allPhotoByBucket.get(bucketName);
                    selectInfoList = mediaLoader.groupByDate(mediaInfoList);
                    adapter.notifyDataSetChanged();
                }
            }
        }else{
            if (EmptyCheckUtil.hasCollectionItems(PhotoMultiSelectInstance.INSTANCE.allPhotoListByDateDesc)){
                selectInfoList = mediaLoader.groupByDate(PhotoMultiSelectInstance.INSTANCE.allPhotoListByDateDesc);
                adapter.notifyDataSetChanged();
            }else{
                // The scan runs off the UI thread and stores its result in the singleton for later
                // opens; only notifyDataSetChanged is posted back to the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<MediaInfo> mediaInfoList = mediaLoader.getImages();
                        PhotoMultiSelectInstance.INSTANCE.allPhotoListByDateDesc = mediaInfoList;
                        selectInfoList = mediaLoader.groupByDate(mediaInfoList);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }).start();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.topBarLeftBtn:
                exitPage();
                break;
            case com.moxin.caipai.R.id.topBarRightBtn:
                // Done posts the event and closes directly, without the directory hop that
                // exitPage may add.
                EventBus.getDefault().post(new AddPhotoDoneEvent(""));
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    /**
     * The top-left button and the back key both come here, so both honour need_to_directory.
     */
    private void exitPage(){
        if (needToDirectory){
            DirectoryPhotoListActivity.start(this, false);
        }
        finish();
    }
    
    /**
     * With fromRemove, the caller has already renumbered later picks and dropped mediaInfo from
     * selectMediaList, but mediaInfo still holds its old number; that number marks which badges
     * need new text.
     */
    private void refreshSelectCount(MediaInfo mediaInfo, boolean fromRemove) {
        if (fromRemove){
            int lastOuterPosition = mediaInfo.outerPos;
            int lastInnerPosition = mediaInfo.innerPos;

            // Hides the removed photo's badge if its holder is still registered, then drops the
            // key so later badge updates skip that holder.
            PhotoItemHolder lastHolder = holderMap.get(lastOuterPosition + "-" +  lastInnerPosition);
            if (lastHolder != null){
                lastHolder.selectCountView.setVisibility(View.GONE);
            }

            holderMap.remove(lastOuterPosition + "-" + lastInnerPosition);

            // Example: picks A=1, B=2, C=3 and B is removed; C is already 2, A is skipped because
            // 1 < 2, and C's badge is set to "2".
            for (int i = 0 ; i < PhotoMultiSelectInstance.INSTANCE.selectMediaList.size(); i++){
                MediaInfo selectedInfo = PhotoMultiSelectInstance.INSTANCE.selectMediaList.get(i);
                if (selectedInfo.selectNum < mediaInfo.selectNum){
                    continue;
                }
                PhotoItemHolder selectedHolder = holderMap.get(selectedInfo.outerPos + "-" + selectedInfo.innerPos);
                if (selectedHolder != null){
                    // The equals check keeps a recycled holder that now shows another photo from
                    // getting this photo's number.
                    if (selectedHolder.mediaInfo != null && selectedHolder.mediaInfo.equals(selectedInfo)){
                        selectedHolder.selectCountView.setVisibility(selectedInfo.selectNum > 0 ? View.VISIBLE : View.GONE);
                        selectedHolder.selectCountView.setText("" + selectedInfo.selectNum);
                    }
                }
            }
            // Reset only after the loop, which compares against the old number.
            mediaInfo.selectNum = 0;
        }else{
            // Not a removal: shows or hides the item's badge from its current number.
            PhotoItemHolder lastHolder = holderMap.get(mediaInfo.outerPos + "-" +  mediaInfo.innerPos);
            if (lastHolder != null){
                lastHolder.selectCountView.setVisibility(mediaInfo.selectNum > 0 ? View.VISIBLE : View.GONE);
                lastHolder.selectCountView.setText("" + mediaInfo.selectNum);
            }
        }
        
        updateDoneButton();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    
    /**
     * Runs on the main thread; acts only after a flag tap has stored a pending item, and picks
     * that item as if it were tapped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SelectPhotoAndVideoEvent event) {
        if (pendingMediaInfo != null){
            selectPhoto(pendingMediaInfo, pendingHolder);
        }
    }

    /**
     * A pick is appended to both the overall list and its bucket's list, and its number is the new
     * size of the overall list, so the first pick gets 1 and the ninth gets 9.
     */
    private void selectPhoto(MediaInfo mediaInfo, PhotoItemHolder holder) {
        // At the cap, a toast shows and nothing changes.
        if (PhotoMultiSelectInstance.INSTANCE.selectMediaList.size() >= maxSelectCount){
            ToastUtil.showToast(context, "最多选择" + maxSelectCount + "个片段");
            return;
        }

        // 总集合加上
        PhotoMultiSelectInstance.INSTANCE.selectMediaList.add(mediaInfo);

        // 分bucket集合加上
        List<MediaInfo> bucketList = PhotoMultiSelectInstance.INSTANCE.selectedMediaMap.get(mediaInfo.bucket);
        // Bucket lists are created on first use, keyed by the photo's bucket.
        if (bucketList == null){
            bucketList = new ArrayList<MediaInfo>();
            PhotoMultiSelectInstance.INSTANCE.selectedMediaMap.put(mediaInfo.bucket, bucketList);
        }
        bucketList.add(mediaInfo);
        mediaInfo.selectNum = PhotoMultiSelectInstance.INSTANCE.selectMediaList.size();
        holder.selectCountView.setVisibility(View.VISIBLE);
        holder.selectCountView.setText("" + mediaInfo.selectNum);
        // Registers the holder so a later removal can renumber this badge in place.
        holderMap.put(mediaInfo.outerPos + "-" + mediaInfo.innerPos, holder);
        updateDoneButton();
    }

    private class DateGroupAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createGroupHolder(parent, viewType);
        }

        public DateGroupHolder createGroupHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.photo_multi_select_outer_item, parent, false);
            return new DateGroupHolder(view);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindGroupHolder((DateGroupHolder)holder, position);
        }

        /**
         * outerPosition is set before setMediaInfos, because the inner binds it triggers stamp
         * that value into each MediaInfo.
         */
        public void bindGroupHolder(DateGroupHolder holder, int position){
            int adapterPosition = holder.getAdapterPosition();
            MediaSelectInfo mediaSelectInfo = selectInfoList.get(adapterPosition);
            holder.innerAdapter.outerPosition = adapterPosition;
            holder.innerAdapter.setMediaInfos(mediaSelectInfo.mediaInfos);

            holder.dateView.setText(mediaSelectInfo.date);
        }

        @Override
        public int getItemCount() {
            return selectInfoList == null ? 0 : selectInfoList.size();
        }
    }

    /**
     * Each date row owns its own three-column grid and adapter, reused when the outer row is
     * recycled.
     */
    private class DateGroupHolder extends RecyclerView.ViewHolder {
        private PhotoGridAdapter innerAdapter;
        private GridLayoutManager gridLayoutManager;
        private RecyclerView innerRecyclerView;
        private TextView dateView;

        public DateGroupHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.tv_date);
            innerRecyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
            gridLayoutManager = new GridLayoutManager(context, 3);
            innerRecyclerView.setLayoutManager(gridLayoutManager);
            innerAdapter = new PhotoGridAdapter();
            innerRecyclerView.setAdapter(innerAdapter);
            // Widens the grid by 2dp on each side to offset the 2dp side spacing the decoration
            // below adds to every cell.
            innerRecyclerView.setPadding(-AppUtil.dp2px(2),0,-AppUtil.dp2px(2),0);
            innerRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    int dp2px = AppUtil.dp2px(2);
                    outRect.left = dp2px;
                    outRect.right = dp2px;
                    outRect.top = dp2px;
                    outRect.bottom = dp2px;
                }
            });
        }
    }

    /**
     * outerPosition is written by the enclosing date row's bind and copied into every MediaInfo
     * this adapter binds.
     */
    private class PhotoGridAdapter  extends RecyclerView.Adapter {

        public int outerPosition;
        private List<MediaInfo> mediaInfos;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createInnerHolder(parent, viewType);
        }

        public void setMediaInfos(List<MediaInfo> mediaInfos) {
            this.mediaInfos = mediaInfos;
            notifyDataSetChanged();
        }

        public PhotoItemHolder createInnerHolder(ViewGroup parent, int viewType) {
            return new PhotoItemHolder(LayoutInflater.from(context)
                    .inflate(R.layout.photo_multi_select_inner_item, parent, false));
        }

        /**
         * Writes the photo's current outer and inner positions into its MediaInfo, so holderMap
         * keys always use the latest positions; picked photos register their holder here so the
         * badge is found again after scrolling.
         */
        public void bindInnerHolder(PhotoItemHolder holder, int innerPosition){
            int adapterPosition = holder.getAdapterPosition();
            MediaInfo mediaInfo = mediaInfos.get(adapterPosition);
            mediaInfo.outerPos = outerPosition;
            mediaInfo.innerPos = adapterPosition;
            holder.bind(mediaInfo);
            ImageLoader.loadImageResized(context, mediaInfo.imagePath, holder.itemSize, holder.itemSize, R.drawable.placeholder_100_100, holder.imageView);
            holder.selectCountView.setVisibility(mediaInfo.selectNum > 0 ? View.VISIBLE : View.GONE);
            holder.selectCountView.setText("" + mediaInfo.selectNum);

            if (mediaInfo.selectNum > 0){
                holderMap.put(mediaInfo.outerPos + "-" +  mediaInfo.innerPos, holder);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindInnerHolder((PhotoItemHolder)holder, position);
        }

        @Override
        public int getItemCount() {
            return mediaInfos == null ? 0 : mediaInfos.size();
        }
    }
    
    private class PhotoItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private ImageView imageView;
        private int itemSize;
        private ImageView flagView;
        private MediaInfo mediaInfo;
        private TextView selectCountView;

        public PhotoItemHolder(View itemView) {
            super(itemView);
            View rootView = itemView.findViewById(R.id.root_view);
            rootView.setOnClickListener(this);
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            // Example: a 1080px-wide screen where dp2px(4) is 12 gives (1080 - 24) / 3 = 352px;
            // the same size is used for the square cell and the resized image load.
            itemSize = (int) ((MyApplication.getScreenRect().width() - 2 * AppUtil.dp2px(4)) / 3.0);
            layoutParams.width = itemSize;
            layoutParams.height = itemSize;
            rootView.setLayoutParams(layoutParams);
            imageView = (ImageView) itemView.findViewById(R.id.item_img);
            selectCountView = (TextView) itemView.findViewById(R.id.tv_select_count);
            selectCountView.setOnClickListener(this);
            flagView = (ImageView) itemView.findViewById(R.id.img_flag);
            flagView.setOnClickListener(this);
        }

        public void bind(MediaInfo mediaInfo){
            this.mediaInfo = mediaInfo;
        }

        /**
         * The flag opens a preview and remembers this item, a tap on the cell picks it, and a tap
         * on the number badge unpicks it.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.img_flag:
                    pendingMediaInfo = mediaInfo;
                    pendingHolder = this;
                    PhotoPreviewActivity.launch(context, mediaInfo.imagePath, false);
                    break;
                case R.id.tv_select_count:
                case R.id.root_view:
                    if (v.getId() == R.id.root_view){
                        selectPhoto(mediaInfo, this);
                    }else if(v.getId() == R.id.tv_select_count ){
                        // Removes the photo from its bucket's list first; an empty or missing list
                        // is left alone.
                        List<MediaInfo> bucketList = PhotoMultiSelectInstance.INSTANCE.selectedMediaMap.get(mediaInfo.bucket);
                        if (EmptyCheckUtil.hasCollectionItems(bucketList)){
                            bucketList.remove(mediaInfo);
                        }

                        // Starts at index selectNum, which is the slot just after this photo, so
                        // only later picks lose one; e.g. removing pick 2 of 3 turns pick 3 into
                        // 2.
                        for (int i = mediaInfo.selectNum; i < PhotoMultiSelectInstance.INSTANCE.selectMediaList.size();i++){
                            MediaInfo selectedInfo = PhotoMultiSelectInstance.INSTANCE.selectMediaList.get(i);
                            if (selectedInfo.selectNum > 0){
                                selectedInfo.selectNum -= 1;
                            }
                        }
                        // Removed after renumbering so the loop's indices still match the list,
                        // and before refreshSelectCount, which walks the remaining picks.
                        PhotoMultiSelectInstance.INSTANCE.selectMediaList.remove(mediaInfo);
                        refreshSelectCount(mediaInfo, true);
                    }
                    break;
            }
        }
    }
}
