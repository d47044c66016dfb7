/*
 * Lets the user edit the album's subtitles in a list. Row 0 is the opening title and each later
 * row is one selected media item, showing its subtitle or a grey prompt. On creation the shared
 * media list and title from MediaSingleInstance are deep-copied, so edits stay local until saved.
 * Tapping a row opens StudioEditSubTitleActivity and records selectedIndex; the edited text comes
 * back as a StudioSubTitleEvent on the EventBus and is applied to that row. The back button asks
 * before saving if the copy differs from the shared state, while the right button saves at once;
 * saving writes the copy back, saves a draft and posts a TextChangeEvent.
 */
package cn.galvivo.modules.album_new.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseFullScreenActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.album_new.media.VideoUtils;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.model.bean.StudioSubTitleEvent;
import cn.galvivo.modules.album_new.model.bean.TextChangeEvent;
import cn.galvivo.modules.album_new.ui.fragment.TemplateFragment;
import cn.galvivo.ui.handler.DraftHandler;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.event.Analytics;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.bumptech.glide.Glide;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Entry point to activity_subtitle_list.xml
 */
public class StudioSubTitleListActivity extends BaseFullScreenActivity implements View.OnClickListener {

    /**
     * Local working copy of the selected media; adapter row i (i ≥ 1) shows mediaList.get(i - 1).
     * It stays empty when the shared list has no items.
     */
    private List<MediaInfo> mediaList = new ArrayList<>();
    private RecyclerView recyclerView;
    private SubTitleAdapter adapter;
    /**
     * Local opening title; it is written back to the shared instance only by saveAndFinish.
     */
    private String studioTitle;
    /**
     * Adapter position of the row last tapped, read when an edit result arrives; while it is -1 an
     * incoming event changes nothing.
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any editor can be opened, so results are always received; the matching
        // unregister is in onDestroy.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_subtitle_list);

        // A deep copy keeps edits off the shared list until saved, and gives hasUnsavedChanges two
        // separate lists to compare.
        if (EmptyCheckUtil.hasCollectionItems(MediaSingleInstance.INSTANCE.selectMediaList)) {
            mediaList = copyMediaList(MediaSingleInstance.INSTANCE.selectMediaList);
        }
        studioTitle = MediaSingleInstance.INSTANCE.studioTitle;
        initViews();
    }

    /**
     * Round-trips the list through Java serialization, so the copy holds new MediaInfo objects
     * whose subText can change without touching the originals. It needs the list and MediaInfo to
     * be serializable; on any exception the stack trace is printed and null is returned.
     */
    public List<MediaInfo> copyMediaList(List<MediaInfo> mediaList) {
        List<MediaInfo> cloneList = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(mediaList);// 将当前对象写入到对象输出流中
            oos.close();

            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            cloneList = (List<MediaInfo>) ois.readObject();  // 通过输入流从对象中得到一个拷贝出来的新对象
            ois.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cloneList;
    }

    private void initViews() {
        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.rcv_subtitle_list);
        // Vertical list in top-to-bottom order; row 0 is the title row.
        recyclerView.setLayoutManager(new MyLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new SubTitleAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Runs on the main thread, so the adapter can be notified directly. For a media row, e.g.
     * selectedIndex 3, the item is mediaList.get(2). An empty or null result on a "type_text" item
     * removes that item, and the whole list is redrawn because later positions shift. Any other
     * result only replaces subText and refreshes that row. Index 0 replaces the opening title.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StudioSubTitleEvent event) {
        if (selectedIndex > 0) {
            MediaInfo info = mediaList.get(selectedIndex - 1);
            if (info.type.equals("type_text")
                    && ((event.subTitle == null || event.subTitle.equals("")))) {
                mediaList.remove(info);
                adapter.notifyDataSetChanged();
            } else {
                mediaList.get(selectedIndex - 1).subText = event.subTitle;
                adapter.notifyItemChanged(selectedIndex);
            }
        } else if (selectedIndex == 0) {
            studioTitle = event.subTitle;
            adapter.notifyItemChanged(0);
        }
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

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topBarLeftBtn:
                Analytics.reportStatus(160, (JSONObject) null);
                // The prompt appears only when something differs; otherwise the screen just
                // closes.
                if (hasUnsavedChanges()) {
                    showSaveConfirmDialog();
                } else {
                    finish();
                }
                break;
            case com.moxin.caipai.R.id.topBarRightBtn:
                Analytics.reportStatus(161, (JSONObject) null);
                // Saves without asking; with nothing changed it only closes.
                if (hasUnsavedChanges()) {
                    saveAndFinish();
                } else {
                    finish();
                }
            default:
        }
    }

    /**
     * Positive saves and closes; negative closes and drops the local edits, since the shared state
     * was never touched.
     */
    private void showSaveConfirmDialog() {
        MessageDialog.showConfirm(this, "已编辑的字幕是否保存？",
            new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    saveAndFinish();
                }

                @Override
                public void onNegative() {
                    finish();
                }
            });
    }

    /**
     * Checks in order: title, item count, then each subtitle by index. A title change counts only
     * when the local title is non-null. Removing a text item changes the size, so the index loop
     * runs only when both lists have the same length.
     */
    private boolean hasUnsavedChanges() {
        if (studioTitle != null && !studioTitle.equals(MediaSingleInstance.INSTANCE.studioTitle)) {//片头标题有改动
            return true;
        }
        if (mediaList.size() != MediaSingleInstance.INSTANCE.selectMediaList.size()) {//图片有增删
            return true;
        }

        for (int i = 0; i < mediaList.size(); i++) {
            MediaInfo info = mediaList.get(i);
            MediaInfo info2 = MediaSingleInstance.INSTANCE.selectMediaList.get(i);
            //字幕变化
            if (info.subText != null && !info.subText.equals(info2.subText) ||
                    info2.subText != null && !info2.subText.equals(info.subText)) {
                return true;
            }
        }
        return false;
    }

    private void saveAndFinish() {
        // The local list object itself becomes the shared list; no further copy is made.
        MediaSingleInstance.INSTANCE.selectMediaList = mediaList;
        MediaSingleInstance.INSTANCE.studioTitle = studioTitle;

        // The save flag is set before saveDraft is called.
        DraftHandler.INS.setSaveDraft(true);
        DraftHandler.INS.saveDraft();
        // Tells other EventBus subscribers that text changed; the event carries an empty string.
        EventBus.getDefault().post(new TextChangeEvent(""));
        finish();
    }

    /**
     * Shows one title row plus one row per media item, which is why the count is mediaList.size()
     * + 1 and media rows index with position - 1.
     */
    class SubTitleAdapter extends BaseRecyclerAdapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isItem) {
            bindHolder((SubTitleViewHolder) holder, position, isItem);
        }

        @Override
        public RecyclerView.ViewHolder getViewHolder(View view) {
            return createHolderFromView(view);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
            return createHolder(parent, viewType, isItem);
        }

        /**
         * Holders made here get isItem false, so their child view fields stay null.
         */
        public SubTitleViewHolder createHolderFromView(View view) {
            return new SubTitleViewHolder(view, false);
        }

        public SubTitleViewHolder createHolder(ViewGroup parent, int viewType, boolean isItem) {
            return new SubTitleViewHolder(LayoutInflater.from(StudioSubTitleListActivity.this).inflate(R.layout.item_subtitle_preview, parent, false), true);
        }

        /**
         * Position is stored on every bind so a click on a recycled holder still knows its row.
         * Row 0 shows the block view, the title label, the template logo or a default image, and
         * the title or a prompt. Other rows show a 1-based index equal to the position, e.g.
         * position 2 shows "2" and binds mediaList.get(1).
         */
        public void bindHolder(SubTitleViewHolder holder, int position, boolean isItem) {
            holder.setPosition(position);
            if (position == 0) {
                holder.blockView.setVisibility(View.VISIBLE);
                holder.indexView.setVisibility(View.GONE);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.durationView.setVisibility(View.GONE);
                // The logo path is a static field of TemplateFragment; when it has no text the
                // default image is used.
                if (EmptyCheckUtil.hasText(TemplateFragment.selectedLogoPath)) {
                    ImageLoader.loadImage(StudioSubTitleListActivity.this, TemplateFragment.selectedLogoPath, R.drawable.subtitle_def_image, holder.picView);
                } else {
                    holder.picView.setImageResource(R.drawable.subtitle_def_image);
                }
                if (studioTitle != null && !studioTitle.equals("")) {
                    holder.descView.setText(studioTitle);
                    holder.descView.setTextColor(Color.WHITE);
                } else {
                    holder.descView.setText("点击添加片头字幕");
                    holder.descView.setTextColor(Color.parseColor("#8e9197"));
                }
            } else {
                holder.blockView.setVisibility(View.GONE);
                // The item is stored on the holder so its click handler can read the current
                // subText and type.
                MediaInfo info = mediaList.get(position - 1);
                holder.setInfo(info);
                holder.indexView.setVisibility(View.VISIBLE);
                holder.titleView.setVisibility(View.GONE);
                holder.indexView.setText("" + position);
                // Duration stays hidden unless the item is a video.
                holder.durationView.setVisibility(View.GONE);
                if (info.type.equals("type_text")) {
                    holder.picView.setImageResource(R.drawable.subtitle_def_text);
                } else if (info.type.equals("type_photo")) {
                    try {
                        Glide.with(StudioSubTitleListActivity.this).load(new File(info.imagePath))
                                .placeholder(R.drawable.placeholder_100_100).into(holder.picView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (info.type.equals("type_video")) {
                    try {
                        Glide.with(StudioSubTitleListActivity.this).load(new File(info.imagePath))
                                .placeholder(R.drawable.placeholder_100_100).into(holder.picView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The clip length is end minus start, cast to long before formatting; a
                    // fractional result is truncated toward zero, e.g. 7.5 becomes 7.
                    holder.durationView.setText(VideoUtils.formatSecondsCapped((long) (info.videoClipEnd - info.videoClipStart)));
                    holder.durationView.setVisibility(View.VISIBLE);
                }
                String subTitle = info.subText;
                // Null and "" are treated the same and both show the prompt.
                if (subTitle != null && !subTitle.equals("")) {
                    holder.descView.setText(subTitle);
                    holder.descView.setTextColor(Color.WHITE);
                } else {
                    holder.descView.setText("点击添加字幕");
                    holder.descView.setTextColor(Color.parseColor("#999999"));
                }
            }
        }

        @Override
        public int getAdapterItemCount() {
            return mediaList.size() + 1;
        }
    }

    /**
     * Each click is handled from the holder's own position and info, which are refreshed on every
     * bind.
     */
    class SubTitleViewHolder extends ItemViewHolder implements View.OnClickListener {
        public TextView indexView;
        public TextView titleView;
        public LinearLayout bgLayout;
        public TextView descView;
        public ImageView picView;
        public TextView durationView;
        private MediaInfo info;
        private int position;
        public View blockView;

        public void setInfo(MediaInfo info) {
            this.info = info;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * Child views are looked up and click listeners attached only when isItem is true.
         */
        public SubTitleViewHolder(View sizeReference, boolean isItem) {
            super(sizeReference, isItem);
            if (isItem) {
                blockView = sizeReference.findViewById(R.id.v_block);
                indexView = (TextView) sizeReference.findViewById(R.id.tv_index);
                picView = (ImageView) sizeReference.findViewById(R.id.iv_pic);
                titleView = (TextView) sizeReference.findViewById(R.id.tv_title);
                descView = (TextView) sizeReference.findViewById(R.id.tv_desc);
                descView.setOnClickListener(this);
                bgLayout = (LinearLayout) sizeReference.findViewById(R.id.ll_bg);
                bgLayout.setOnClickListener(this);
                durationView = (TextView) sizeReference.findViewById(R.id.tv_duration);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The background layout and the description text open the same editor.
                case R.id.ll_bg:
                case R.id.tv_desc:
                    if (position == 0) {
                        Analytics.reportStatus(158, (JSONObject) null);
                        // The last argument is 100 for the title row; for media rows it is 24 for
                        // "type_photo" items and 100 otherwise.
                        StudioEditSubTitleActivity.start(//片头字幕修改
                            StudioSubTitleListActivity.this, studioTitle, true, true, false,
                            100);
                        // Set after the editor is started; onMessageEvent reads it when the result
                        // event arrives.
                        selectedIndex = position;
                    } else {
                        String subTitle = info.subText;
                        Analytics.reportStatus(159, (JSONObject) null);
                        // An existing subtitle is passed in with the second argument true; an
                        // empty or null one opens the editor with null text and false instead.
                        if (subTitle != null && !subTitle.equals("")) {
                            StudioEditSubTitleActivity.start(//字幕修改
                                StudioSubTitleListActivity.this, subTitle, true, true, false,
                                info.type.equals("type_photo") ? 24 : 100);
                        } else {
                            StudioEditSubTitleActivity.start(//字幕添加
                                StudioSubTitleListActivity.this, null, false, true, false,
                                info.type.equals("type_photo") ? 24 : 100);
                        }
                        selectedIndex = position;
                    }
                    break;
            }
        }
    }

    /**
     * With isNewTask the intent goes through PushHelper.openInNewTask; otherwise it is started
     * from the given context.
     */
    public static void start(Context context, boolean isNewTask) {
        Intent intent = new Intent(context, StudioSubTitleListActivity.class);
        if (isNewTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }
}
