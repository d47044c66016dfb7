/*
 * Shows the shared selection list in MediaSingleInstance.INSTANCE as a three-column grid where
 * each photo, video or subtitle item can be opened for editing, deleted, added to or reordered by
 * dragging before moving on to the preview screen. On creation the activity subscribes to EventBus
 * and scales selected photos in a background task, then binds the shared list to the adapter;
 * later additions arrive as an AddPhotoAndVideoEvent and rerun that step. Tapping an item records
 * it in selectedInfo, and the editor screens report their results back as events that change that
 * same item. Order mode snapshots the list in orderBackup so it can be restored if the user
 * cancels. A multi-step guide overlay stores each finished step in MyPreference so it is shown
 * only once.
 */
package cn.galvivo.modules.album_new.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.application.BaseFullScreenActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.AddPhotoAndVideoEvent;
import cn.galvivo.bean.eventbus.UpdatePhotoAndVideoEvent;
import cn.galvivo.modules.album_new.media.DraftFactory;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.model.bean.SubTitleEvent;
import cn.galvivo.modules.main.ui.activity.LocalAndDraftActivity;
import cn.galvivo.modules.main.ui.activity.MainActivity;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.ui.adapter.ItemTouchCallback;
import cn.galvivo.ui.adapter.ItemTouchCallback2;
import cn.galvivo.ui.adapter.ScrollStateListener;
import cn.galvivo.ui.handler.DraftHandler;
import cn.galvivo.ui.handler.SlidePrivilegeHandler;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.VideoThumbUtil;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.event.StatSender;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 媒体资源编辑页面
 */
public class EditPhotoAndVideoActivity extends BaseFullScreenActivity implements View.OnClickListener {

    /**
     * Holds this activity so anonymous tasks, dialogs and view holders can start screens and load
     * images with it.
     */
    private Context context;
    private TopBar topBar;

    /**
     * Read from the "topic_id" extra and handed unchanged to StudioPreviewActivity; stays -1 when
     * the extra is absent.
     */
    private int topicId = -1;
    private TextView topInfoView;
    private TextView dragTopInfoView;
    private View bottomBox;
    private BaseRecyclerView<MediaInfo, MediaViewHolder> recyclerView;

    private ItemTouchHelper itemTouchHelper;

    /**
     * When true the grid shows order numbers instead of delete buttons, enables long-press
     * dragging and ignores item taps.
     */
    private boolean orderMode;
    /**
     * Shallow copy of the list order taken on entering order mode; the items are shared, so only
     * their order can be restored from it.
     */
    private List<MediaInfo> orderBackup;

    private LoadingDialog progressDialog;
    /**
     * Stays false until the first photo copy finishes, so onResume does not rebind the list while
     * that task is still running.
     */
    private boolean needsRefresh;
    /**
     * The holder whose drag started most recently; it is read when a drag ends to stop its shake
     * animation.
     */
    private MediaViewHolder currentHolder;

    /**
     * The item last opened for editing, or null when a new subtitle is being written; the result
     * event handlers update this item.
     */
    private MediaInfo selectedInfo;

    private View guideBox;

    /**
     * Starts the editor and then finishes every tracked activity except MainActivity, so going
     * back leaves the user on the main screen.
     */
    public static void start(Context context, boolean animate) {
        Intent intent = new Intent(context, EditPhotoAndVideoActivity.class);
        PushHelper.startActivity(context, intent, animate);
        ActManager.INS.finishAllBut(MainActivity.class);
    }

    /**
     * Same as start, but copies the given extras, such as "topic_id", onto the intent.
     */
    public static void startWithExtras(Context context, Bundle extras, boolean animate) {
        Intent intent = new Intent(context, EditPhotoAndVideoActivity.class);
        intent.putExtras(extras);
        PushHelper.startActivity(context, intent, animate);
        ActManager.INS.finishAllBut(MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_photo_and_video);
        context = this;
        topBar = (TopBar) findViewById(com.moxin.caipai.R.id.top_bar);
        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        topicId = getIntent().getIntExtra("topic_id", -1);
        topInfoView = (TextView) findViewById(R.id.top_info);
        dragTopInfoView = (TextView) findViewById(R.id.drag_top_info);
        bottomBox = findViewById(R.id.bottom_box);
        recyclerView = (BaseRecyclerView) findViewById(R.id.recycler_view);
        // Three columns; each cell is sized to a third of the screen width in MediaViewHolder.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        BaseRecyclerView.ItemViewListener itemViewListener = new MediaAdapterCallback();
        recyclerView.setUnifyListener(itemViewListener);
        // The negative 2dp side padding offsets the 2dp left and right offset that the decoration
        // below adds to every cell, so the outer columns sit close to the screen edges.
        recyclerView.setPadding(-AppUtil.dp2px(2), 0, -AppUtil.dp2px(2), 0);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int offset = AppUtil.dp2px(2);
                outRect.left = offset;
                outRect.right = offset;
                outRect.top = offset;
                outRect.bottom = offset;
            }

        });
        // The same MediaAdapterCallback serves both as the adapter listener and as the drag
        // callback, so dragging is enabled only when isLongPressDragEnabled returns true and moves
        // reach onItemMove.
        ItemTouchCallback2 itemTouchCallback = new ItemTouchCallback2((ItemTouchCallback) itemViewListener);
        itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        findViewById(R.id.add_photo_or_video_box).setOnClickListener(this);
        findViewById(R.id.add_text_box).setOnClickListener(this);
        findViewById(R.id.adjust_order_box).setOnClickListener(this);
        // Must be registered before the editor screens can post results; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        copySelectedPhotos(); // 从相册选择完毕返回，初始化媒体列表
        initGuide();
    }

    /**
     * 新手引导
     */
    private void initGuide() {
        // Each flag is false until the user taps through that step, so the guide resumes at the
        // first step not yet seen; step 4 is handled separately when order mode opens.
        boolean guideStep1 = MyPreference.INSTANCE.getBooleanDefaultFalse(MyPreference.INSTANCE.guide_new_album_edit);
        boolean guideStep2 = MyPreference.INSTANCE.getBooleanDefaultFalse(MyPreference.INSTANCE.guide_new_album_edit_text);
        boolean guideStep3 = MyPreference.INSTANCE.getBooleanDefaultFalse(MyPreference.INSTANCE.guide_new_album_edit_order);

        guideBox = findViewById(R.id.guide_box);
        guideBox.setOnClickListener(this);
        if (!guideStep1) {
            showGuideStep1();
        } else if (!guideStep2) {
            showGuideStep2();
        } else if (!guideStep3) {
            showGuideStep3();
        } else {
            guideBox.setVisibility(View.GONE);
        }
    }

    private void showGuideStep1() {
        guideBox.setVisibility(View.VISIBLE);
        View imageBox = findViewById(R.id.guide_image_box1);
        imageBox.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = imageBox.getLayoutParams();
        // Makes the highlight box a square one third of the screen width, matching a grid cell;
        // for example a 1080 px screen gives 360 px.
        layoutParams.width = layoutParams.height = (int) (MyApplication.getScreenRect().width() / 3d);
        imageBox.setLayoutParams(layoutParams);
        findViewById(R.id.guide_info1).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next1).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next1).setOnClickListener(this);
    }

    private void hideGuideStep1() {
        findViewById(R.id.guide_image_box1).setVisibility(View.GONE);
        findViewById(R.id.guide_info1).setVisibility(View.GONE);
        findViewById(R.id.guide_next1).setVisibility(View.GONE);
    }

    private void showGuideStep2() {
        guideBox.setVisibility(View.VISIBLE);
        View shadeView = findViewById(R.id.guide_shade_view);
        RelativeLayout.LayoutParams shadeLayoutParams = (RelativeLayout.LayoutParams) shadeView.getLayoutParams();
        // Ends the shade 56dp above the bottom of the screen; step 4 resets this to 0.
        shadeLayoutParams.bottomMargin = AppUtil.dp2px(56);
        shadeView.setLayoutParams(shadeLayoutParams);
        findViewById(R.id.guide_subtitle).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_info2).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next2).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next2).setOnClickListener(this);
    }

    private void hideGuideStep2() {
        findViewById(R.id.guide_subtitle).setVisibility(View.GONE);
        findViewById(R.id.guide_info2).setVisibility(View.GONE);
        findViewById(R.id.guide_next2).setVisibility(View.GONE);
    }

    private void showGuideStep3() {
        guideBox.setVisibility(View.VISIBLE);
        View shadeView = findViewById(R.id.guide_shade_view);
        RelativeLayout.LayoutParams shadeLayoutParams = (RelativeLayout.LayoutParams) shadeView.getLayoutParams();
        shadeLayoutParams.bottomMargin = AppUtil.dp2px(56);
        shadeView.setLayoutParams(shadeLayoutParams);
        findViewById(R.id.guide_order).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_info3).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next3).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next3).setOnClickListener(this);
    }

    private void hideGuideStep3() {
        findViewById(R.id.guide_order).setVisibility(View.GONE);
        findViewById(R.id.guide_info3).setVisibility(View.GONE);
        findViewById(R.id.guide_next3).setVisibility(View.GONE);
    }

    private void showGuideStep4() {
        guideBox.setVisibility(View.VISIBLE);
        View shadeView = findViewById(R.id.guide_shade_view);
        RelativeLayout.LayoutParams shadeLayoutParams = (RelativeLayout.LayoutParams) shadeView.getLayoutParams();
        // Resets the margin that steps 2 and 3 may have left at 56dp, so the shade covers the full
        // height again.
        shadeLayoutParams.bottomMargin = AppUtil.dp2px(0);
        shadeView.setLayoutParams(shadeLayoutParams);
        View imageBox = findViewById(R.id.guide_image_box4);
        imageBox.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = imageBox.getLayoutParams();
        layoutParams.width = layoutParams.height = (int) (MyApplication.getScreenRect().width() / 3d);
        imageBox.setLayoutParams(layoutParams);
        findViewById(R.id.guide_info4).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_know4).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_know4).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // False on the first resume, because the copy task below has not finished yet; after that
        // every return to this screen rebinds the shared list.
        if (needsRefresh) {
            refreshList();
        }
    }

    private void copySelectedPhotos() {
        // Runs in the background so the photo copies do not block the UI thread; the progress
        // dialog is shown before the work starts and dismissed in onCopyDone.
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                // 对图片进行裁切
                if (EmptyCheckUtil.hasCollectionItems(MediaSingleInstance.INSTANCE.selectMediaList)) {
                    for (int i = 0, c = MediaSingleInstance.INSTANCE.selectMediaList.size(); i < c; i++) {
                        MediaInfo info = MediaSingleInstance.INSTANCE.selectMediaList.get(i);
                        // Only photos that have no temporary copy yet, or whose copy file has been
                        // deleted, are copied again, so repeated runs after adding media skip
                        // items already done.
                        if (info.type.equals("type_photo")
                                && (EmptyCheckUtil.isBlankText(info.imageTempPath)
                                || !new File(info.imageTempPath).exists())) {
                            // The path returned by SlidePhotoHandler.copyPhotoBySize, called with
                            // 720 and 960, replaces imageTempPath, and the grid later loads that
                            // path as the photo's thumbnail.
                            info.imageTempPath = SlidePhotoHandler.copyPhotoBySize(info.imagePath, 720, 960);
                        }
                    }
                }
                // Always null, so onCopyDone receives null and does not read it.
                return null;
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtil.showProgressDialog(context, "正在裁剪照片...");
            }

            @Override
            protected void onPostExecute(Boolean change) {
                onCopyDone(change);
            }

        };
        task.execute();
    }

    protected void onCopyDone(Boolean dataChange) {
        AppUtil.safeDismiss(progressDialog);
        // From here on onResume rebinds the list each time the activity returns to the front.
        needsRefresh = true;
        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AddPhotoAndVideoEvent event) {
        // Blocks onResume from rebinding the list until the copy started below has finished and
        // set this flag again.
        needsRefresh = false;
        copySelectedPhotos(); // 从相册选择完毕返回，初始化媒体列表
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SubTitleEvent event) {
        // A null selectedInfo means the add-text button started the editor, so the text becomes a
        // new item; otherwise it replaces the text of the tapped item.
        if (selectedInfo != null) {
            if (EmptyCheckUtil.hasText(event.subTitle)) {
                selectedInfo.subText = event.subTitle;
                // Only that cell is redrawn, found by its position in the shared list.
                recyclerView.getItemAdapter().notifyItemChanged(MediaSingleInstance.INSTANCE.selectMediaList.indexOf(selectedInfo));
            } else {
                // 没有输入内容的字幕直接丢弃
                MediaSingleInstance.INSTANCE.selectMediaList.remove(selectedInfo);
                recyclerView.getItemAdapter().notifyDataSetChanged();
            }
        } else {
            // New subtitle items carry only text and the "type_text" type, so bindHolder shows
            // them as a text cell without an image.
            MediaInfo info = new MediaInfo();
            info.subText = event.subTitle;
            info.type = "type_text";
            recyclerView.getItemAdapter().addItem(info);
        }
        // Needed because both adding and discarding a subtitle change the item count.
        updateCountText();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdatePhotoAndVideoEvent event) {
        if (selectedInfo != null) {
            // A photo result with a crop path saves the new crop settings, while an empty crop
            // path is treated as a deletion of the photo.
            if (event.type.equals("type_photo")) {
                if (EmptyCheckUtil.hasText(event.imageCropPath)) {
                    int index = MediaSingleInstance.INSTANCE.selectMediaList.indexOf(selectedInfo);
                    // 裁切编辑后的数据
                    selectedInfo.imageCropMatrix = event.cropImageMatrix;
                    selectedInfo.picLeft = event.picLeft;
                    selectedInfo.picTop = event.picTop;
                    selectedInfo.picRight = event.picRight;
                    selectedInfo.picBottom = event.picBottom;
                    selectedInfo.picRotateCount = event.picRotateCount;
                    selectedInfo.imageCropPath = event.imageCropPath;
                    recyclerView.getItemAdapter().notifyItemChanged(index);
                } else {
                    selectedInfo.imageCropPath = null;
                    selectedInfo.imageCropMatrix = null;
                    // Clearing selectNum marks the photo as unselected before removing it from the
                    // adapter.
                    selectedInfo.selectNum = 0;
                    recyclerView.getItemAdapter().removeItem(selectedInfo);
                }
            } else if (event.type.equals("type_video")) {
                int index = MediaSingleInstance.INSTANCE.selectMediaList.indexOf(selectedInfo);
                // 编辑后的视频所有信息
                selectedInfo.imageTempPath = event.cropVideoThumb;
                selectedInfo.viewRotateDegree = event.rotateDegree;
                selectedInfo.videoDegree = event.videoDegree;
                selectedInfo.videoClipStart = event.startTime;
                selectedInfo.videoClipEnd = event.endTime;
                selectedInfo.videoCrop = event.videoCrop;
                selectedInfo.videoTop = event.videoTop;
                // A cropped video stores its length in cropDuration, an uncropped one in duration;
                // bindHolder shows the duration label only when duration is above zero.
                if (event.videoCrop) {
                    selectedInfo.cropDuration = event.videoDuration;
                } else {
                    selectedInfo.duration = event.videoDuration;
                }
                // The video editor can also delete the clip, in which case the cell is removed
                // instead of refreshed.
                if (!event.isDelete) {
                    recyclerView.getItemAdapter().notifyItemChanged(index);
                } else {
                    selectedInfo.selectNum = 0;
                    recyclerView.getItemAdapter().removeItemAt(index);
                }
            }
        }
    }

    public void refreshList() {
        updateCountText();
        // Rebinding the whole list also recomputes every selectNum in bindHolder, so the numbers
        // shown match the current order.
        recyclerView.getItemAdapter().setItems(MediaSingleInstance.INSTANCE.selectMediaList);
    }

    public void updateCountText() {
        // A null shared list counts as zero items.
        int count = MediaSingleInstance.INSTANCE.selectMediaList != null ? MediaSingleInstance.INSTANCE.selectMediaList.size() : 0;
        topInfoView.setText("已选择" + count + "个镜头");
    }

    public void toggleOrderMode() {
        orderMode = !orderMode;
        if (orderMode) {
            // The backup is taken only when entering order mode; leaving it keeps the new order,
            // and only onExitRequested copies the backup back.
            if (orderBackup == null) {
                orderBackup = new ArrayList<>();
            } else {
                orderBackup.clear();
            }
            orderBackup.addAll(MediaSingleInstance.INSTANCE.selectMediaList);
            // The fourth guide step is shown the first time order mode is opened and is hidden on
            // later entries.
            boolean guideStep4 = MyPreference.INSTANCE.getBooleanDefaultFalse(MyPreference.INSTANCE.guide_new_album_edit_order2);
            if (!guideStep4) {
                showGuideStep4();
            } else {
                guideBox.setVisibility(View.GONE);
            }
        }
        dragTopInfoView.setVisibility(orderMode ? View.VISIBLE : View.INVISIBLE);
        topInfoView.setVisibility(!orderMode ? View.VISIBLE : View.INVISIBLE);
        // The bottom add/text/order bar is removed while reordering so no new items can be added
        // mid-drag.
        bottomBox.setVisibility(!orderMode ? View.VISIBLE : View.GONE);
        topBar.setTitle(orderMode ? "调整顺序" : "编辑");
        topBar.setRightBtnText(orderMode ? "完成" : "下一步");
        // Rebinding swaps each cell between its delete button and its order number to match the
        // new mode.
        refreshList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topBarLeftBtn:
                onExitRequested();
                StatSender.reportEventId(10016);
                break;
            case com.moxin.caipai.R.id.topBarRightBtn:
                // In order mode the right button confirms the new order by leaving the mode
                // without restoring the backup.
                if (orderMode) {
                    Analytics.reportStatus(144, (JSONObject) null);
                    toggleOrderMode();
                } else {
                    Analytics.reportStatus(147, (JSONObject) null);
                    StatUtils.recordEvent(40004);
                    // The preview screen opens only when at least one item exists; otherwise a
                    // toast asks the user to choose something.
                    if (EmptyCheckUtil.hasCollectionItems(MediaSingleInstance.INSTANCE.selectMediaList)) {
                        Intent intent = new Intent(context, StudioPreviewActivity.class);
                        intent.putExtra("is_edit", false);
                        intent.putExtra("topic_id", topicId);
                        PushHelper.startActivity(context, intent, false);
                    } else {
                        ToastUtil.showToast(this, "请至少选择一项内容！");
                    }
                }
                StatSender.reportEventId(10017);
                break;
            case R.id.add_photo_or_video_box:
                Analytics.reportStatus(145, (JSONObject) null);
                StatUtils.recordEvent(40005);
                NewPhotoAndVideoSelectActivity.launch(context, null, true, true, false);
                break;
            case R.id.add_text_box:
                // The limit counts every item, including photos and videos; for example with a
                // limit of 20 and 20 items already chosen, the toast shows and no editor opens.
                int limit = SlidePrivilegeHandler.INS.getNewAlbumAssetsLimit();
                if (MediaSingleInstance.INSTANCE.selectMediaList.size() >= limit) {
                    ToastUtil.showToast(context, "最多选择" + limit + "个片段");
                    return;
                }
                StatUtils.recordEvent(40006);
                // Cleared so the SubTitleEvent handler appends a new text item instead of
                // overwriting the previously tapped one.
                selectedInfo = null;
                StudioEditSubTitleActivity.start(context, null, false, false, 100);
                break;
            case R.id.adjust_order_box:
                Analytics.reportStatus(142, (JSONObject) null);
                // Order mode is refused on an empty list, so orderBackup is only ever taken from a
                // list that has items.
                if (EmptyCheckUtil.isEmptyCollection(MediaSingleInstance.INSTANCE.selectMediaList)) {
                    ToastUtil.showToast(this, "请至少选择一项内容！");
                    return;
                }
                StatUtils.recordEvent(40007);
                toggleOrderMode();
                break;
            case R.id.guide_next1:
                // Each guide button stores its own flag before moving to the next step, so a
                // restart resumes at the next unseen step.
                MyPreference.INSTANCE.setBoolean(MyPreference.INSTANCE.guide_new_album_edit, true);
                hideGuideStep1();
                showGuideStep2();
                break;
            case R.id.guide_next2:
                MyPreference.INSTANCE.setBoolean(MyPreference.INSTANCE.guide_new_album_edit_text, true);
                hideGuideStep2();
                showGuideStep3();
                break;
            case R.id.guide_next3:
                MyPreference.INSTANCE.setBoolean(MyPreference.INSTANCE.guide_new_album_edit_order, true);
                hideGuideStep3();
                // Step 3 ends the first-launch guide; step 4 only appears later from
                // toggleOrderMode.
                guideBox.setVisibility(View.GONE);
                break;
            case R.id.guide_know4:
                MyPreference.INSTANCE.setBoolean(MyPreference.INSTANCE.guide_new_album_edit_order2, true);
                guideBox.setVisibility(View.GONE);
                break;
        }
    }

    private void onExitRequested() {
        // Back in order mode asks for confirmation and, if the user agrees, restores the order
        // captured on entering the mode; otherwise it leads to the draft save flow.
        if (orderMode) {
            Analytics.reportStatus(143, (JSONObject) null);
            MessageDialog dialog = new MessageDialog(this);
            dialog.setContentText("确定要放弃调整顺序吗？");
            dialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    // Refills the same shared list object instead of replacing it, so the adapter,
                    // which was given this list, keeps showing it.
                    MediaSingleInstance.INSTANCE.selectMediaList.clear();
                    MediaSingleInstance.INSTANCE.selectMediaList.addAll(orderBackup);
                    toggleOrderMode();
                    recyclerView.getItemAdapter().notifyDataSetChanged();
                }

                @Override
                public void onNegative() {

                }
            });
            dialog.show();
        } else {
            Analytics.reportStatus(146, (JSONObject) null);
            StatUtils.recordEvent(40003);
            // 保存草稿
            if (EmptyCheckUtil.hasCollectionItems(MediaSingleInstance.INSTANCE.selectMediaList)) {
                showSaveDialog();
            } else {
                DraftHandler.INS.setSaveDraft(false);
                DraftHandler.INS.clearDraft();
                finish();
            }
        }
    }

    private void showSaveDialog() {
        MessageDialog dialog = new MessageDialog(this, R.style.CustomDialogTheme);
        dialog.setTitle(MyApplication.getAppString(R.string.ok));
        dialog.setContentText(MyApplication.getAppString(R.string.is_exit));
        dialog.setLeftText(MyApplication.getAppString(R.string._exit));
        dialog.setRightText(MyApplication.getAppString(R.string.save_c));
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                saveDialog = AppUtil.getProgressDialog(EditPhotoAndVideoActivity.this,
                        MyApplication.getAppString(R.string.keep));
                AppUtil.safeShow(saveDialog);
                // DraftFactory.createDraft runs on a plain thread, and its result is handed to the
                // main thread through handler before any UI is touched.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String photoPath = DraftFactory.createDraft();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppUtil.safeDismiss(saveDialog);
                                // A null path shows the yi_save text; a non-null path shows
                                // yi_save_f followed by that path.
                                ToastUtil.showToast(getBaseContext(),
                                        photoPath == null ? MyApplication.getAppString(R.string.yi_save)
                                                : MyApplication.getAppString(R.string.yi_save_f) + photoPath);
                                // After saving, the drafts list opens, the draft state is cleared
                                // and this editor finishes.
                                LocalAndDraftActivity.start(context, true);
                                DraftHandler.INS.setSaveDraft(false);
                                DraftHandler.INS.clearDraft();
                                finish();
                            }
                        });
                    }
                });
                thread.start();
                StatUtils.recordEvent(40009);
                StatSender.reportEventId(10005);
            }

            @Override
            public void onNegative() {
                // Leaving without saving discards draft state the same way as an empty selection
                // does.
                DraftHandler.INS.setSaveDraft(false);
                DraftHandler.INS.clearDraft();
                finish();
                StatUtils.recordEvent(40008);
                StatSender.reportEventId(10004);
            }
        });
        AppUtil.safeShow(dialog);
    }

    private LoadingDialog saveDialog;
    /**
     * Created during field initialisation on the thread that builds the activity, so its posts run
     * on the main looper.
     */
    private Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        onExitRequested();
    }

    public class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ScrollStateListener {

        private View itemView;
        private MediaInfo info;
        /**
         * Set on every bind by bindInfo; the shown code does not read it back.
         */
        private int position;
        private int itemSize;
        private ImageView imgView;
        private ImageView deleteView;

        private TextView summaryView;
        private TextView pageView;
        private TextView durationView;
        private TextView countView;

        private Animation shakeAnimation;

        public void bindInfo(MediaInfo info, int position) {
            this.info = info;
            this.position = position;
        }

        public MediaViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            // Subtracts 4dp twice from the screen width before dividing by three; at density 3 on
            // a 1080 px screen, (1080 - 24) / 3 = 352 px per square cell.
            itemSize = (int) ((MyApplication.getScreenRect().width() - 2 * AppUtil.dp2px(4)) / 3d);
            layoutParams.width = itemSize;
            layoutParams.height = itemSize;
            itemView.setLayoutParams(layoutParams);
            imgView = (ImageView) itemView.findViewById(R.id.item_img);
            deleteView = (ImageView) itemView.findViewById(R.id.item_delete);
            deleteView.setOnClickListener(this);
            summaryView = (TextView) itemView.findViewById(R.id.tv_text_summary);
            pageView = (TextView) itemView.findViewById(R.id.tv_text_page);
            durationView = (TextView) itemView.findViewById(R.id.video_time);
            countView = (TextView) itemView.findViewById(R.id.tv_count);
            // Keeps the order number badge in its selected state, however its drawable styles
            // that.
            countView.setSelected(true);
        }

        @Override
        public void onRefreshStateChanged(boolean dragging) {
            // Start of a drag records this holder and shakes it; the end of a drag stops the shake
            // on the recorded holder and rebinds the list to renumber the cells.
            if (dragging) {
                currentHolder = this;
                shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
                itemView.startAnimation(shakeAnimation);
            } else {
                currentHolder.itemView.clearAnimation();
                refreshList();
            }
        }

        @Override
        public void onScrollIdle() {

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_delete:
                    // Deleting clears this item's crop or clip edits and its selection number, so
                    // choosing it again starts from a fresh state.
                    if (info.type.equals("type_photo")) {
                        info.imageCropPath = null;
                        info.imageCropMatrix = null;
                    } else if (info.type.equals("type_video")) {
                        info.videoClipStart = 0;
                        info.videoClipEnd = 0;
                        info.videoDegree = 0;
                        info.viewRotateDegree = 0;
                        info.videoTempPath = null;
                        info.videoCrop = false;
                    }
                    info.selectNum = 0;
                    // The item is also removed from its bucket's list in selectedMediaMap, when
                    // that list has items, so the item no longer appears as chosen there.
                    List<MediaInfo> selectedList = MediaSingleInstance.INSTANCE.selectedMediaMap.get(info.bucket);
                    if (EmptyCheckUtil.hasCollectionItems(selectedList)) {
                        selectedList.remove(info);
                    }
                    recyclerView.getData().remove(info);
                    // A full rebind is needed because every later cell's order number changes.
                    recyclerView.getItemAdapter().notifyDataSetChanged();
                    updateCountText();
                    break;
            }
        }

    }

    public class MediaAdapterCallback implements BaseRecyclerView.ItemViewListener<MediaInfo, MediaViewHolder>, ItemTouchCallback {

        @Override
        public void onBindViewHolder(MediaViewHolder holder, int position, MediaInfo info, int getItemViewType) {
            bindHolder(holder, position, info, getItemViewType);
        }

        @Override
        public MediaViewHolder onNewViewHolder(View itemView) {
            return createHolder(itemView);
        }

        @Override
        public int getItemLayoutResource() {
            return R.layout.item_edit_phot_and_video;
        }

        @Override
        public void onItemClick(View view, MediaInfo info) {
            onItemTapped(view, info);
        }

        @Override
        public boolean isSwipeEnabled() {
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Drag reordering works only in order mode; swiping to dismiss is never enabled.
            return orderMode;
        }

        @Override
        public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder dstHolder, int fromPosition, int toPosition) {
            // Notifies the move first, then moves the element in the shared list; for example a
            // move from 0 to 2 turns [A, B, C] into [B, C, A].
            recyclerView.getItemAdapter().notifyItemMoved(fromPosition, toPosition);
            List<MediaInfo> list = MediaSingleInstance.INSTANCE.selectMediaList;
            MediaInfo info = list.get(fromPosition);
            list.remove(fromPosition);
            list.add(toPosition, info);
            return true;
        }

        @Override
        public void onItemDismiss(int position) {

        }

        @Override
        public void onDragFinished() {
            // Stops the shake animation started in onRefreshStateChanged and rebinds so the order
            // numbers follow the new positions.
            currentHolder.itemView.clearAnimation();
            refreshList();
        }

        private void bindHolder(MediaViewHolder holder, int position, MediaInfo info, int getItemViewType) {
            holder.bindInfo(info, position);
            if (info.type.equals("type_text")) {
                holder.imgView.setVisibility(View.GONE);
                holder.summaryView.setVisibility(View.VISIBLE);
                holder.pageView.setVisibility(View.VISIBLE);
                holder.summaryView.setText(info.subText);
            } else {
                holder.summaryView.setVisibility(View.GONE);
                holder.pageView.setVisibility(View.GONE);
                holder.imgView.setVisibility(View.VISIBLE);
                // A cropped photo shows its crop file; otherwise the temporary copy or video
                // thumbnail is shown, both decoded at 100dp square.
                if (EmptyCheckUtil.hasText(info.imageCropPath)) {
                    ImageLoader.loadImageResized(context, info.imageCropPath,
                            AppUtil.dp2px(100), AppUtil.dp2px(100), R.drawable.placeholder_100_100, holder.imgView);
                } else {
                    ImageLoader.loadImageResized(context, info.imageTempPath,
                            AppUtil.dp2px(100), AppUtil.dp2px(100), R.drawable.placeholder_100_100, holder.imgView);
                }
            }
            if (info.type.equals("type_video")) {
                // The label appears only when duration is above zero, but it shows the clip length
                // from the clip start and end; for example a start of 3.4 and an end of 65.9 round
                // to 63 seconds and show "01:03".
                if (info.duration > 0) {
                    holder.durationView.setVisibility(View.VISIBLE);
                    int totalSecond = Math.round(info.videoClipEnd - info.videoClipStart);
                    int minute = totalSecond / 60;
                    int second = totalSecond % 60;
                    holder.durationView.setText(String.format(Locale.CHINA, "%02d:%02d", minute, second));
                } else {
                    holder.durationView.setVisibility(View.GONE);
                }
                // A video without a thumbnail but with a temporary file gets one generated in the
                // background and stored in imageTempPath, so later binds skip this step.
                if (EmptyCheckUtil.isBlankText(info.imageTempPath)
                        && EmptyCheckUtil.hasText(info.videoTempPath)) {
                    // 异步生成视频缩略图
                    holder.imgView.setTag(R.id.tag_first, info.videoTempPath);
                    AsyncTask<MediaInfo, Void, Void> task = new AsyncTask<MediaInfo, Void, Void>() {

                        MediaInfo mediaInfo;

                        @Override
                        protected Void doInBackground(MediaInfo... params) {
                            mediaInfo = params[0];
                            mediaInfo.imageTempPath = VideoThumbUtil.ensureThumbnail(mediaInfo.videoTempPath);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void unused) {
                            if (holder.imgView.getTag(R.id.tag_first).equals(mediaInfo.videoTempPath)) {
                                ImageLoader.loadImageDirect(context, mediaInfo.imageTempPath, R.drawable.placeholder_100_100, holder.imgView);
                            }
                        }

                    };
                    // Uses the thread pool executor so several thumbnails can be generated at the
                    // same time.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info);
                }
            } else {
                holder.durationView.setVisibility(View.GONE);
            }
            // Order mode hides the delete button and shows the order number instead.
            holder.deleteView.setVisibility(orderMode ? View.GONE : View.VISIBLE);
            holder.countView.setVisibility(orderMode ? View.VISIBLE : View.GONE);
            // Numbers come from the grid position, so position 0 is shown as 1, and every rebind
            // renumbers all items after a move or delete.
            info.selectNum = position + 1;
            holder.countView.setText(info.selectNum + "");
        }

        public MediaViewHolder createHolder(View view) {
            return new MediaViewHolder(view);
        }

    }

    public void onItemTapped(View view, MediaInfo info) {
        // Taps are ignored while reordering, so a long press and drag cannot also open an editor.
        if (orderMode) {
            return;
        }
        // Recorded before opening an editor so that the matching result event updates this item.
        this.selectedInfo = info;
        switch (info.type) {
            case "type_photo":
                PhotoCropActivity.launch(context, selectedInfo, false);
                break;
            case "type_video":
                // A video cropped before reopens from its temporary file; otherwise the editor
                // gets the temporary or original path plus the current clip range and rotation, so
                // earlier trims are kept.
                if (selectedInfo.videoCrop) {
                    VideoCropActivity.start(context, selectedInfo.videoTempPath, true, false);
                } else {
                    String videoPath = EmptyCheckUtil.hasText(selectedInfo.videoTempPath) ? selectedInfo.videoTempPath : selectedInfo.videoPath;
                    VideoCropActivity.startWithParams(context, videoPath, selectedInfo.videoClipStart, selectedInfo.videoClipEnd,
                            selectedInfo.viewRotateDegree, selectedInfo.videoDegree, selectedInfo.videoTop, true, false);
                }
                break;
            case "type_text":
                // Opens the subtitle editor with the existing text; the result comes back as a
                // SubTitleEvent applied to selectedInfo.
                StudioEditSubTitleActivity.start(context, info.subText, false, false, 100);
                break;
        }
    }

}
