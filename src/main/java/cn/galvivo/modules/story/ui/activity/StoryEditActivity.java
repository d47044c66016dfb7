/*
 * Lets the user assemble a story as an ordered list of clips, each filled from a photo, a video, a
 * freshly shot clip or a searched picture, and then passes the list to the preview screen. On
 * create it clears the shared story pool, builds the list with its footer picker, and requests a
 * story configuration. That configuration's photo slots become empty items, and its flags decide
 * whether items can be edited or dragged. An optional soundtrack is downloaded on a background
 * thread into the music field, with a bundled file as fallback. Picker screens report back through
 * an event bus event, which fills the slot remembered in the target index or appends new items.
 */
package cn.galvivo.modules.story.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.story.manager.StoryRenderContextManager;
import cn.galvivo.modules.story.model.bean.StoryConf;
import cn.galvivo.modules.story.model.bean.StoryDataPool;
import cn.galvivo.modules.story.model.bean.StoryItem;
import cn.galvivo.modules.story.model.bean.StoryMusic;
import cn.galvivo.modules.story.model.bean.Video;
import cn.galvivo.modules.story.model.event.StoryResEvent;
import cn.galvivo.modules.story.ui.adapter.StoryEditAdapter;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.renderer.Renderer;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.Analytics;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StoryEditActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private TextView nextButton;
    private ImageView backButton;
    private View footerView;
    private View selectBox;
    private StoryEditAdapter adapter;
    /**
     * Filled once the configuration and any audio download finish; until then it is a bare
     * instance, and it is written to the shared pool when next is pressed.
     */
    private StoryMusic storyMusic = new StoryMusic();
    /**
     * Empty until the configuration response supplies the story name.
     */
    private String topic = "";

    // 接口数据
    private int videoId;
    /**
     * Selects the configuration request that takes no video id, opens the footer picker
     * automatically once loading ends, and is stored inverted as the pool's isFollow flag.
     */
    private boolean shootDirectly;

    // 数据请求
    Dialog progressDialog;
    /**
     * Starts true and is set from the configuration; it gates long-press drag, the footer picker
     * and the adapter's edit mode.
     */
    private boolean photoEditable = true;

    /**
     * Position whose slot the next returned resource fills, or -1 to append; every pick method
     * sets it before launching its picker screen, and onMessageEvent reads it.
     */
    private int targetIndex = -1;
    /**
     * Position whose inline picker box is open, or -1 when none is; hideSelectBox and the drag
     * listener use it to close that box.
     */
    private int selectedIndex = -1;

    /**
     * Same as the four-argument form with shootDirectly false.
     */
    public static void start(Context context, int videoId, boolean newTask) {
        start(context, videoId, newTask, false);
    }

    /**
     * Both extras are read back in onCreate; a missing videoId there becomes -1.
     */
    public static void start(Context context, int videoId, boolean newTask, boolean shootDirectly) {
        Intent intent = new Intent(context, StoryEditActivity.class);
        intent.putExtra("videoId", videoId);
        intent.putExtra("shootDirectly", shootDirectly);
        if (newTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    public static void start(Context context, Video video, boolean newTask) {
        // The route's data map holds the id as a Double, so it is cast and truncated, e.g. 42.0
        // becomes 42.
        Map data = (Map) video.getRoute().get("data");
        start(context, ((Double) data.get("id")).intValue(), newTask);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The renderer and story render context are prepared before anything else; the context is
        // destroyed only when the user confirms leaving in onBackPressed.
        Renderer.setup();
        StoryRenderContextManager.INS.init();
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // Clears values left by an earlier story, since loadStoryConf and the next button write
        // fresh ones into this shared pool.
        StoryDataPool.INSTANCE.clear();
        setContentView(R.layout.activity_story_edit);
        videoId = getIntent().getIntExtra("videoId", -1);
        shootDirectly = getIntent().getBooleanExtra("shootDirectly", false);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        backButton = (ImageView) findViewById(com.moxin.caipai.R.id.img_back);
        nextButton = (TextView) findViewById(R.id.tv_next);

        // The footer must exist before initRecyclerView, which attaches footerView to the adapter.
        initFooter();
        initRecyclerView();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preview is blocked while any item still has type "none", meaning its slot was
                // never given a resource.
                for (StoryItem item : adapter.getData()) {
                    if (item.type.equals("none")) {
                        ToastUtil.showToast(activity, "有未添加素材的空条目，请添加素材");
                        return;
                    }
                }

                JSONObject object = new JSONObject();
                try {
                    object.put("count", adapter.getData().size());
                    Analytics.reportStatus(183, object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Items, music, topic and the follow flag are stored in the shared pool before the
                // preview screen is started.
                StoryDataPool.INSTANCE.storyItems = adapter.getData();
                StoryDataPool.INSTANCE.storyMusic = storyMusic;
                StoryDataPool.INSTANCE.topic = topic;
                StoryDataPool.INSTANCE.isFollow = !shootDirectly;
                StoryPreviewActivity.start(StoryEditActivity.this, false);
            }
        });
        // Requested last so the adapter, footer and listeners already exist when the callback
        // fills them.
        loadStoryConf();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Another screen can relaunch this one with a "finish" extra to close it.
        if (intent.getBooleanExtra("finish", false)) {
            finish();
        }
    }

    private void initFooter() {
        // Inflated against the list's parent for layout parameters but not attached; the adapter
        // adds it as its footer.
        footerView = LayoutInflater.from(this)
                .inflate(R.layout.footer_story_edit, (ViewGroup) recyclerView.getParent(), false);
        selectBox = footerView.findViewById(R.id.select_box);
        ImageView imgAdd = (ImageView) footerView.findViewById(R.id.img_add);

        imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes any item's inline picker first, then toggles the footer's own picker.
                hideSelectBox();
                if (selectBox.getVisibility() == View.VISIBLE) {
                    hideFooter();
                } else {
                    showFooter();
                }
            }
        });

        // Footer choices pass -1, so whatever the picker returns is appended as new items rather
        // than filling a slot.
        View.OnClickListener pickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.image_box:
                        pickPhoto(-1);
                        break;
                    case R.id.video_box:
                        pickVideo(-1);
                        break;
                    case R.id.shoot_box:
                        shootVideo(-1);
                        break;
                    case R.id.material_box:
                        pickMaterial(-1);
                        break;
                }
            }
        };

        selectBox.findViewById(R.id.shoot_box).setOnClickListener(pickListener);
        selectBox.findViewById(R.id.image_box).setOnClickListener(pickListener);
        selectBox.findViewById(R.id.video_box).setOnClickListener(pickListener);
        selectBox.findViewById(R.id.material_box).setOnClickListener(pickListener);
    }

    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
                false);
        recyclerView.setLayoutManager(layoutManager);
        // Opens the footer picker when scrolling stops at the end of a list taller than the
        // screen: canScrollVertically(1) false means the bottom is reached, and
        // canScrollVertically(-1) true means it is not also at the top, so a list that fits on
        // screen never triggers it.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // 停止滚动、已到底部且不在顶部时，展开素材选择框
                if (RecyclerView.SCROLL_STATE_IDLE == newState &&
                        !recyclerView.canScrollVertically(1) &&
                        recyclerView.canScrollVertically(-1)) {
                    showFooter();
                    hideSelectBox();
                }
            }
        });
        adapter = new StoryEditAdapter(new ArrayList<StoryItem>());
        recyclerView.setAdapter(adapter);
        adapter.addFooterView(footerView);

        ItemDragAndSwipeCallback dragAndSwipeCallback = new ItemDragAndSwipeCallback(adapter) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Vertical drag only and no swipe flags, so items can be reordered but never
                // dismissed by swiping.
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                final int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Read at each long press, so drag follows photoEditable once the configuration
                // arrives.
                return photoEditable;
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(dragAndSwipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        adapter.enableDragItem(itemTouchHelper);

        adapter.setOnItemDragListener(new OnItemDragListener() {
            @Override
            public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
                ((ImageView) viewHolder.itemView.findViewById(R.id.img_drag)).setImageResource
                        (R.drawable.story_edit_icon_drag_pre);
                // Drag start swaps in the pressed drag icon and closes the footer picker. If the
                // dragged item is the selected one, its box is hidden directly on the held view
                // rather than through a rebind; otherwise the other item's box is closed. The card
                // is then raised by 2dp.
                hideFooter();
                if (pos == selectedIndex) {
                    StoryItem item = adapter.getItem(pos);
                    if (item != null) {
                        item.showSelectBox = false;
                        viewHolder.itemView.findViewById(R.id.select_box).setVisibility(View.GONE);
                    }
                } else {
                    hideSelectBox();
                }
                View linear = viewHolder.itemView.findViewById(R.id.linear);
                linear.setElevation(AppUtil.dp2px(2));
                linear.setTranslationZ(AppUtil.dp2px(2));
            }

            @Override
            public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target,
                    int to) {
            }

            @Override
            public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
                ((ImageView) viewHolder.itemView.findViewById(R.id.img_drag)).setImageResource
                        (R.drawable.story_edit_icon_drag);
                View linear = viewHolder.itemView.findViewById(R.id.linear);
                linear.setElevation(0);
                linear.setTranslationZ(0);
            }
        });

        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int pos) {
                StoryItem item = StoryEditActivity.this.adapter.getItem(pos);
                // A null item means no data behind this position, so the click is ignored.
                if (item == null) {
                    return;
                }

                switch (view.getId()) {
                    case R.id.delete:
                        // The next button depends on the item count, so it is re-evaluated after
                        // each removal.
                        StoryEditActivity.this.adapter.remove(pos);
                        Analytics.reportStatusOnly(196);
                        updateNextButton();
                        break;
                    case R.id.img:
                        Analytics.reportStatusOnly(195);
                        AppUtil.closeKeyBoard(StoryEditActivity.this);
                        // Tapping the image toggles that item's inline picker. Opening one first
                        // closes the previously selected item's box and hides the footer picker at
                        // once, without animation, so only one picker is open at a time.
                        if (item.showSelectBox) {
                            item.showSelectBox = false;
                            StoryEditActivity.this.adapter.notifyItemChanged(pos);
                            selectedIndex = -1;
                        } else {
                            hideSelectBox();
                            StoryEditActivity.this.selectBox.setVisibility(View.GONE);
                            item.showSelectBox = true;
                            StoryEditActivity.this.adapter.notifyItemChanged(pos);
                            selectedIndex = pos;

                            recyclerView.smoothScrollToPosition(pos);
                        }
                        break;
                    // Each inline choice launches its picker for this position, which becomes the
                    // target slot, and then closes the item's box.
                    case R.id.shoot_box:
                        shootVideo(pos);
                        item.showSelectBox = false;
                        StoryEditActivity.this.adapter.notifyItemChanged(pos);
                        break;
                    case R.id.image_box:
                        pickPhoto(pos);
                        item.showSelectBox = false;
                        StoryEditActivity.this.adapter.notifyItemChanged(pos);
                        break;
                    case R.id.video_box:
                        pickVideo(pos);
                        item.showSelectBox = false;
                        StoryEditActivity.this.adapter.notifyItemChanged(pos);
                        break;
                    case R.id.material_box:
                        pickMaterial(pos);
                        item.showSelectBox = false;
                        StoryEditActivity.this.adapter.notifyItemChanged(pos);
                        break;
                }
            }
        });
    }

    /**
     * Closes the inline box of the item at selectedIndex, if that item still exists, by clearing
     * its flag and rebinding it.
     */
    private void hideSelectBox() {
        if (selectedIndex != -1) {
            StoryItem oldItem = adapter.getItem(selectedIndex);
            if (oldItem != null) {
                oldItem.showSelectBox = false;
                adapter.notifyItemChanged(selectedIndex);
            }
        }
    }

    private void loadStoryConf() {
        // The dialog stays up until either the failure paths here or the audio download dismiss
        // it.
        progressDialog = AppUtil.showProgressDialog(activity, MyApplication.getResString(R.string.loading));
        Call<BaseResponse<StoryConf>> call;
        if (shootDirectly) {
            call = RetrofitManager.getInstance().getApi().getDirectStoryConf();
        } else {
            call = RetrofitManager.getInstance().getApi().getStoryConf(videoId);
        }

        call.enqueue(new Callback<BaseResponse<StoryConf>>() {
            @Override
            public void onResponse(Call<BaseResponse<StoryConf>> call, Response<BaseResponse<StoryConf>> response) {
                // Success needs a body with state 200, non-null data and a non-null conf; anything
                // else shows the server's message when present and closes the screen.
                if (response.body() != null && response.body().state == 200 && response.body().data != null &&
                        response.body().data.getConf() != null) {
                    StoryConf storyConf = response.body().data;
                    StoryConf.ConfBean conf = storyConf.getConf();
                    // photo_edit_disable turns editing off: the adapter is told, the footer is
                    // hidden and dragging is disabled.
                    photoEditable = !conf.isPhoto_edit_disable();
                    adapter.setEditable(photoEditable);
                    if (!photoEditable) {
                        footerView.setVisibility(View.GONE);
                        adapter.disableDragItem();
                    }
                    List<StoryConf.ConfBean.PhotosBean> photos = conf.getPhotos();
                    // Each configured photo becomes an empty item; the next button enables only at
                    // three or more items.
                    adapter.addData(convertPhotos(photos));
                    updateNextButton();

                    topic = storyConf.getStory_name();

                    StoryConf.ConfBean.AudioBean audio = conf.getAudio();
                    // Stored in the pool for later screens; getPhotoDuration here reads
                    // photo_edit_disable back.
                    StoryDataPool.INSTANCE.story_id = storyConf.getStory_id();
                    StoryDataPool.INSTANCE.audio_edit_disable = conf.isAudio_edit_disable();
                    StoryDataPool.INSTANCE.photo_edit_disable = conf.isPhoto_edit_disable();

                    // 如果存在音乐就需要下载
                    if (audio != null && EmptyCheckUtil.hasText(audio.getUrl())) {
                        // With a soundtrack URL, the dialog stays open until the download
                        // finishes.
                        downloadAudio(audio);
                    } else {
                        AppUtil.safeDismiss(progressDialog);

                        // 直接拍摄时自动展开素材选择框
                        if (shootDirectly) {
                            showFooter();
                        }

                        // No configured audio: the bundled default track is used from start 0 with
                        // end -1f, and its etag is the MD5 of that local file.
                        storyMusic.type = "local";
                        String localPath = AppConfig.rootDir + "local/default_audio.m4a";
                        storyMusic.etag = Md5Util.fileMd5(localPath);
                        storyMusic.localPath = localPath;
                        storyMusic.start = 0;
                        storyMusic.end = -1f;
                    }
                } else {
                    AppUtil.safeDismiss(progressDialog);
                    if (response.body() != null && EmptyCheckUtil.hasText(response.body().msg)) {
                        ToastUtil.showToast(activity, response.body().msg);
                    }
                    finish();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<StoryConf>> call, Throwable t) {
                AppUtil.safeDismiss(progressDialog);
                finish();
            }
        });
    }

    private void downloadAudio(final StoryConf.ConfBean.AudioBean audio) {
        // Runs on a new thread because execute blocks; every outcome is posted to the main
        // handler, since it touches the dialog, the footer and storyMusic.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Call<ResponseBody> call = RetrofitManager.getInstance().getApi().downloadFile(audio.getUrl());
                try {
                    Response<ResponseBody> response = call.execute();
                    final String url = audio.getUrl();
                    // The file name is the URL's last path segment, e.g. ".../music/a.m4a" gives
                    // rootDir + "a.m4a"; with no slash, lastIndexOf gives -1 and the whole URL is
                    // used.
                    String substring = url.substring(url.lastIndexOf("/") + 1);
                    final String filePath = AppConfig.rootDir + substring;
                    if (response.isSuccessful() && response.body() != null) {
                        FileUtil.INS.createFile(new File(filePath));
                        final boolean saved = saveResponseToFile(response.body(), filePath);
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Only this branch opens the footer for direct shooting; the two
                                // fallback branches below just dismiss the dialog.
                                AppUtil.safeDismiss(progressDialog);

                                // 直接拍摄时自动展开素材选择框
                                if (shootDirectly) {
                                    showFooter();
                                }

                                // A fully saved file makes the music type "could", with the
                                // server's etag, path, name, artist and start and end range; a
                                // failed save falls back to the bundled default track.
                                if (saved) {
                                    storyMusic.type = "could";
                                    storyMusic.etag = audio.getEtag();
                                    storyMusic.couldPath = audio.getPath();
                                    storyMusic.localPath = filePath;
                                    storyMusic.url = url;
                                    storyMusic.musicName = audio.name;
                                    storyMusic.artist = audio.artist;
                                    storyMusic.start = audio.getStart();
                                    storyMusic.end = audio.getEnd();
                                } else {
                                    storyMusic.type = "local";
                                    String localPath = AppConfig.rootDir + "audios/default_music.m4a";
                                    storyMusic.etag = Md5Util.fileMd5(localPath);
                                    storyMusic.localPath = localPath;
                                    storyMusic.start = 0;
                                    storyMusic.end = -1f;
                                }
                            }
                        });
                    } else {
                        // An unsuccessful response or an empty body also falls back to the bundled
                        // default track.
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                AppUtil.safeDismiss(progressDialog);

                                storyMusic.type = "local";
                                String localPath = AppConfig.rootDir + "audios/default_music.m4a";
                                storyMusic.etag = Md5Util.fileMd5(localPath);
                                storyMusic.localPath = localPath;
                                storyMusic.start = 0;
                                storyMusic.end = -1f;
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Network or I/O errors end the same way, with the default track and the
                    // dialog dismissed.
                    MyApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtil.safeDismiss(progressDialog);

                            storyMusic.type = "local";
                            String localPath = AppConfig.rootDir + "audios/default_music.m4a";
                            storyMusic.etag = Md5Util.fileMd5(localPath);
                            storyMusic.localPath = localPath;
                            storyMusic.start = 0;
                            storyMusic.end = -1f;
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Copies the body to filePath in 8192-byte chunks until read returns -1, and returns true only
     * after a full copy and flush. An I/O error while copying returns false, and because the close
     * calls in finally sit inside the outer try, an error while closing also makes the result
     * false, even after a full copy.
     */
    private static boolean saveResponseToFile(ResponseBody body, String filePath) {
        try {
            File file = new File(filePath);
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                byte[] fileReader = new byte[8192];
                inputStream = body.byteStream();
                outputStream = new FileOutputStream(file);

                while (true) {
                    int read = inputStream.read(fileReader);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(fileReader, 0, read);
                }
                outputStream.flush();
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Carries text as subtitle, filter, duration and transition into a new item per configured
     * photo, in the same order; an empty list yields an empty result.
     */
    private ArrayList<StoryItem> convertPhotos(List<StoryConf.ConfBean.PhotosBean> photos) {
        ArrayList<StoryItem> result = new ArrayList<>();
        for (int i = 0; i < photos.size(); i++) {
            StoryItem photo = new StoryItem();
            StoryConf.ConfBean.PhotosBean bean = photos.get(i);
            photo.subtitle = bean.getText();
            photo.filter = bean.getFilter();
            photo.duration = bean.getDuration();
            photo.transition = bean.getTransition();
            result.add(photo);
        }
        return result;
    }

    /**
     * The duration handed to pickers is 5.0 unless an existing item is targeted while photo
     * editing is disabled; then the configured value is used. For example, pos 2 with duration 3.5
     * gives 3.5 when editing is disabled and 5.0 otherwise.
     */
    private float getPhotoDuration(int pos) {
        if (pos == -1) {
            return 5.0F;
        }
        StoryItem item = adapter.getItem(pos);
        if (item == null) {
            return 5.0F;
        }
        if (StoryDataPool.INSTANCE.photo_edit_disable) {
            return item.duration;
        }
        return 5.0F;
    }

    private void shootVideo(int pos) {
        Analytics.reportStatusOnly(197);
        targetIndex = pos;
        // Shooting always passes 5.0, regardless of the targeted slot.
        TakePhotoAndVideoActivity.start(StoryEditActivity.this, 5.0F, false);
    }

    private void pickPhoto(int pos) {
        Analytics.reportStatusOnly(198);
        targetIndex = pos;
        // The fourth argument is true only when appending (pos -1); replacing a slot passes false.
        SelectPhotoOrVideoActivity.start(StoryEditActivity.this, "photo", getPhotoDuration(pos), pos == -1, false);
    }

    private void pickVideo(int pos) {
        Analytics.reportStatusOnly(199);
        targetIndex = pos;
        SelectPhotoOrVideoActivity.start(StoryEditActivity.this, "video", getPhotoDuration(pos), false, false);
    }

    private void pickMaterial(int pos) {
        Analytics.reportStatusOnly(200);
        targetIndex = pos;
        // The picked picture comes back through StoryResEvent like the other pickers.
        BaiduSearchPicActivity.start(this, false);
    }

    private void updateNextButton() {
        // Fewer than three items keeps next disabled, e.g. two items disabled, three enabled.
        if (adapter.getData().size() < 3) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StoryResEvent storyResEvent) {
        // With a target slot, only type and media are copied in, so the slot keeps its subtitle,
        // filter, duration and transition. Without one, a returned list is appended, or else the
        // single item. targetIndex stays as set until the next pick method overwrites it.
        if (targetIndex != -1) {
            StoryItem newItem = storyResEvent.storyItem;
            StoryItem oldItem = adapter.getItem(targetIndex);
            oldItem.type = newItem.type;
            oldItem.storyPhoto = newItem.storyPhoto;
            oldItem.storyVideo = newItem.storyVideo;
            adapter.notifyItemChanged(targetIndex);
        } else {
            if (storyResEvent.storyItemList != null) {
                adapter.addData(storyResEvent.storyItemList);
            } else {
                adapter.addData(storyResEvent.storyItem);
            }
        }
        updateNextButton();
    }

    private void showFooter() {
        // 不可编辑就不需要显示Footer了
        if (!photoEditable) {
            return;
        }

        // The visibility check keeps an already open picker from replaying its grow animation.
        if (selectBox.getVisibility() != View.VISIBLE) {
            selectBox.setVisibility(View.VISIBLE);
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator animatorX = ObjectAnimator.ofFloat(selectBox, "scaleX", 0f, 1f);
            ObjectAnimator animatorY = ObjectAnimator.ofFloat(selectBox, "scaleY", 0f, 1f);
            set.setDuration(200);
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.play(animatorX).with(animatorY);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // 展开后滚动到列表末尾
                    recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            set.start();
        }
    }

    private void hideFooter() {
        // Shrinks from full scale to zero over 200 ms; visibility becomes GONE only when the
        // animation ends, so the shrink stays visible.
        if (selectBox.getVisibility() == View.VISIBLE) {
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator animatorX = ObjectAnimator.ofFloat(selectBox, "scaleX", 1f, 0f);
            ObjectAnimator animatorY = ObjectAnimator.ofFloat(selectBox, "scaleY", 1f, 0f);
            set.setDuration(200);
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.play(animatorX).with(animatorY);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    selectBox.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            set.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so events stop reaching this activity after it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // The back arrow routes here too; only confirming finishes the screen and destroys the
        // render context, and declining leaves everything as it was.
        MessageDialog.showConfirm(this, "确定放弃正编辑的内容？", new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                finish();
                StoryRenderContextManager.INS.destroy();
            }

            @Override
            public void onNegative() {

            }
        });
    }
}
