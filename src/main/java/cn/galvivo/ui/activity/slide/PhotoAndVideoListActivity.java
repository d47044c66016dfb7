/*
 * Lets the user pick local photos and videos, grouped by creation date in a sectioned grid with a
 * photo tab and a video tab, and hands the picks to ActivityDispatchManager. onCreate wires the
 * views and reads limits from the intent. loadLocalMedia then queries the media store on a
 * background thread and posts the grouped results to the main thread, where showTab copies one
 * tab's groups into shownGroups and shownDates, which GridAdapter reads. Tapping a cell opens a
 * full-screen preview. Tapping its select button runs selectImage or selectVideo, which check the
 * limits, update the selection lists and tab counters, and start background preloading of picked
 * photos through state held by SlideResTempCache.INS. A media scan screen can add more files,
 * which are merged back in onScanResult.
 */
package cn.galvivo.ui.activity.slide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.LocalImageInfo;
import cn.galvivo.bean.LocalMediaInfo;
import cn.galvivo.bean.LocalVideoInfo;
import cn.galvivo.bean.Photo;
import cn.galvivo.cache.SlideResTempCache;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.ui.activity.MediaScanActivity;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.ImagePagerView;
import cn.galvivo.ui.view.SectionGridView;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.ui.view.VideoPagerView;
import cn.galvivo.ui.view.v4.SimpleTabView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.VideoThumbUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.ViewTintUtil;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.helper.ImageDiskCache;
import cn.galvivo.util.helper.ImageLoader;
import cn.galvivo.util.helper.MediaQuery;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class PhotoAndVideoListActivity extends BaseActivity implements View.OnClickListener {

    private ViewGroup container;
    private SimpleTabView tabView;
    private SectionGridView gridView;
    private ImagePagerView imagePreview;
    private VideoPagerView videoPreview;

    private Handler handler;
    private Dialog loadingDialog;

    /**
     * Set by showPreview: selectedItemIndex receives the section and selectedSection the position,
     * so selectedItemIndex * 1000 + selectedSection equals the tag getItemView gives the tapped
     * cell, letting the image preview close back onto it.
     */
    private int selectedItemIndex;
    private int selectedSection;
    protected GridAdapter gridAdapter;

    // date => list
    private Map<String, List<LocalMediaInfo>> photoGroups;
    /**
     * Keys of photoGroups, sorted in descending string order; section i of the photo tab is
     * photoDates.get(i).
     */
    private List<String> photoDates;
    private Map<String, List<LocalMediaInfo>> videoGroups;
    private List<String> videoDates;

    // data being shown
    protected Map<String, List<LocalMediaInfo>> shownGroups;
    /**
     * Filled only by showTab, as copies of one tab's map and date list; the group lists inside are
     * shared with photoGroups or videoGroups, not copied.
     */
    protected List<String> shownDates;

    /**
     * Kept in the order of selection; finishWithSelection passes these lists themselves to the
     * dispatcher, and contains and remove on them go by LocalMediaInfo equality.
     */
    protected List<LocalImageInfo> selectedImages;
    protected List<LocalVideoInfo> selectedVideos;
    protected View rightButton;

    protected BlankView blankView;

    /**
     * Read from the intent in handleIntent; a videoMaxDuration of 0 turns off the maximum-length
     * check in selectVideo, and missing counts fall back to the default constants below.
     */
    private int videoMinDuration;
    private int videoMaxDuration;
    private int photoMinCount;
    private int photoMaxCount;
    private int videoMinCount;
    private int videoMaxCount;
    private final int defaultPhotoMin = 0;
    private final int defaultPhotoMax = 30;
    private final int defaultVideoMin = 0;
    private final int defaultVideoMax = 5;

    /**
     * Tab indexes double as positions in the title lists built with add(index, ...), which on an
     * empty list works only when index 0 is added first, so photoTab must stay 0 and videoTab 1.
     */
    private int photoTab = 0;
    private int videoTab = 1;
    private int currentTab = photoTab;
    private boolean isTemplate = false;

    // preloading selected images
    private boolean preloadEnabled = true;
    /**
     * Taken from SlideResTempCache.INS rather than created here: photoCache holds finished photos
     * by path, photoTasks the pending load tasks by path, and photoExecutor runs them; unlike
     * thumbExecutor, this class never shuts photoExecutor down.
     */
    Map<String, Photo> photoCache = SlideResTempCache.INS.getNewPhotos();
    Map<String, Runnable> photoTasks = SlideResTempCache.INS.getNewPhotoRunnables();
    ExecutorService photoExecutor = SlideResTempCache.INS.getNewPhotoExecutor();

    private List<Photo> pendingPhotos = new ArrayList<Photo>();
    /**
     * Read from the intent; when true the tab bar is hidden and the video tab is forced both at
     * startup and when loading finishes.
     */
    boolean videoOnly;

    @SuppressLint("UseSparseArrays")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_and_video_list);
        ColorvEvent.report(100100, ColorvEvent.EVENT_VIDEO_MAKE.values().length, ColorvEvent.EVENT_VIDEO_MAKE.add_page_video_page.ordinal());
        ColorvEvent.report(100600, ColorvEvent.EVENT_MAKE_AS.values().length, ColorvEvent.EVENT_MAKE_AS.add_page_video_page.ordinal());
        ColorvEvent.report(101700, ColorvEvent.EVENT_MAKE_AS.values().length, ColorvEvent.EVENT_MAKE_AS.add_page_video_page.ordinal());
        selectedImages = new ArrayList<>();
        selectedVideos = new ArrayList<>();

        isTemplate = getIntent().getBooleanExtra("isTemplate", false);

        // With isTemplate set, the still-empty selection goes to the dispatcher and the activity
        // finishes at once, though the rest of onCreate still runs.
        if (isTemplate) {
            finishWithSelection();
            finish();
        }
        container = (ViewGroup) findViewById(R.id.container);
        photoGroups = new HashMap<>();
        photoDates = new ArrayList<>();
        videoGroups = new HashMap<>();
        videoDates = new ArrayList<>();
        shownGroups = new HashMap<>();
        shownDates = new ArrayList<>();
        handler = new Handler();

        blankView = (BlankView) findViewById(R.id.blank_view);

        gridView = (SectionGridView) findViewById(R.id.pavl_section_view);
        gridAdapter = new GridAdapter();
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new ItemClickListener());
        // tabs
        tabView = (SimpleTabView) findViewById(R.id.tab_box);
        List<String> titles = new ArrayList<>();
        titles.add(photoTab, getString(R.string.photo));
        titles.add(videoTab, getString(R.string.video));
        tabView.setTitlesAt(titles, photoTab);
        tabView.setOnTabSelectListener(new SimpleTabView.OnTabSelectListener() {

            @Override
            public void onTabSelected(int index) {
                // currentTab is stored so that refreshTabTitles and the refreshes after loading
                // and after scanning keep the tab the user chose.
                currentTab = index;
                showTab(index);
            }
        });

        // top bar buttons
        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        rightButton = findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        rightButton.setOnClickListener(this);

        // media scan button
        TextView scanButton = (TextView) findViewById(R.id.scan_btn);
        scanButton.setOnClickListener(this);
        findViewById(R.id.scan).setOnClickListener(this);
        scanButton.setOnClickListener(this);

        ViewTintUtil.applyDefaultTint(findViewById(R.id.scan_btn));

        videoOnly = getIntent().getBooleanExtra("videoOnly", false);
        TopBar topBar = (TopBar) findViewById(com.moxin.caipai.R.id.top_bar);
        // In video-only mode the video tab is shown before loadLocalMedia has any data, so the
        // blank view stays up until the load callback calls showTab again.
        if (videoOnly) {
            currentTab = videoTab;
            scanButton.setText(MyApplication.getAppString(R.string.sm_video));
            topBar.setTitle(MyApplication.getAppString(R.string.video));
            tabView.setVisibility(View.GONE);
            tabView.setCurrentIndex(videoTab);
            showTab(currentTab);
        } else {
            tabView.setVisibility(View.VISIBLE);
        }

        // handleIntent runs after the views exist, because it sets button titles and calls
        // refreshTabTitles, which needs tabView.
        handleIntent(getIntent());

        loadLocalMedia();
    }

    /**
     * Rebuilds the shown data from the chosen tab's groups, then refreshes the grid. With no dates
     * at all, the blank view shows a PromoteHandler prompt chosen by tab; otherwise it is hidden.
     * An index matching neither tab leaves the shown data empty and takes the video prompt branch.
     */
    private void showTab(int index) {
        shownGroups.clear();
        shownDates.clear();
        if (index == photoTab) {
            shownGroups.putAll(photoGroups);
            shownDates.addAll(photoDates);
        } else if (index == videoTab) {
            shownGroups.putAll(videoGroups);
            shownDates.addAll(videoDates);
        }
        gridAdapter.notifyDataSetChanged();
        if (shownDates.size() <= 0) {
            blankView.setVisibility(View.VISIBLE);
            if (index == photoTab) {
                blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.photos_none));
            } else {
                blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.videos_none));
            }
        } else {
            blankView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    /**
     * Also called from onNewIntent, so every limit is read again, and an extra missing from the
     * new intent falls back to its default, not to the earlier value. Example: an intent carrying
     * only photo_max=9 gives photoMaxCount 9, photoMinCount 0 and videoMaxCount 5.
     */
    protected void handleIntent(Intent intent) {
        String left_title = intent.getStringExtra("left_title");
        if (left_title != null) {
            Button leftButton = (Button) findViewById(R.id.topBarLeftBtn);
            leftButton.setText(left_title);
        }

        String right_title = intent.getStringExtra("right_title");
        if (right_title != null) {
            Button rightButton = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);
            rightButton.setText(right_title);
        }

        videoMinDuration = intent.getIntExtra("video_length_min", 0);
        videoMaxDuration = intent.getIntExtra("video_length_max", 0);
        photoMinCount = intent.getIntExtra("photo_min", defaultPhotoMin);
        photoMaxCount = intent.getIntExtra("photo_max", defaultPhotoMax);
        videoMinCount = intent.getIntExtra("video_min", defaultVideoMin);
        videoMaxCount = intent.getIntExtra("video_max", defaultVideoMax);

        refreshTabTitles();
    }

    /**
     * Appends the selection count in parentheses: three picked photos give the photo title
     * followed by " (3)", and none give the bare title. currentTab is passed as the selected
     * index.
     */
    protected void refreshTabTitles() {
        String photoTitle = MyApplication.getAppString(R.string.photo)
                + (selectedImages.size() == 0 ? "" : " (" + selectedImages.size() + ")");
        String videoTitle = MyApplication.getAppString(R.string.video)
                + (selectedVideos.size() == 0 ? "" : " (" + selectedVideos.size() + ")");
        List<String> titles = new ArrayList<>();
        titles.add(photoTab, photoTitle);
        titles.add(videoTab, videoTitle);
        tabView.setTitlesAt(titles, currentTab);
    }

    /**
     * Shows a progress dialog, then on a new thread queries images and videos through MediaQuery
     * and groups each into local maps. It then posts to a Handler created on the calling main
     * thread, where the dialog is dismissed and the results are added to the fields. Because the
     * activity's maps are changed only inside the posted runnable, they are touched only from the
     * main thread.
     */
    private void loadLocalMedia() {
        loadingDialog = AppUtil.getProgressDialog(this, MyApplication.getAppString(R.string.loading));
        AppUtil.safeShow(loadingDialog);

        final Handler mainHandler = new Handler();
        // asynchronously
        new Thread(new Runnable() {
            @Override
            public void run() {
                // photos
                List<LocalMediaInfo> images = new ArrayList<>();
                images.addAll(MediaQuery.getAllImages(getBaseContext()));
                Map<String, List<LocalMediaInfo>> pGroups = new HashMap<>();
                List<String> pDates = new ArrayList<>();
                groupByDate(images, pGroups, pDates);
                // videos
                List<LocalMediaInfo> videos = new ArrayList<>();
                videos.addAll(MediaQuery.getAllVideos(getBaseContext()));
                Map<String, List<LocalMediaInfo>> vGroups = new HashMap<>();
                List<String> vDates = new ArrayList<>();
                groupByDate(videos, vGroups, vDates);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.safeDismiss(loadingDialog);
                        // copy data
                        photoGroups.putAll(pGroups);
                        photoDates.addAll(pDates);
                        videoGroups.putAll(vGroups);
                        videoDates.addAll(vDates);
                        // Redisplays the current tab so the grid picks up the new data; videoOnly
                        // forces the video tab.
                        if (videoOnly) {
                            showTab(videoTab);
                        } else {
                            if (currentTab == photoTab) {
                                showTab(photoTab);
                            } else if (currentTab == videoTab) {
                                showTab(videoTab);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Clears both outputs, buckets src by creation time formatted with the R.string.riqi pattern,
     * then fills dstDates with the keys sorted descending by plain string comparison. Items keep
     * their src order inside a bucket, and an empty src leaves both outputs empty. Example: keys
     * "b", "a", "c" end up as c, b, a.
     */
    private void groupByDate(List<LocalMediaInfo> src, Map<String, List<LocalMediaInfo>> dst,
                             List<String> dstDates) {
        dst.clear();
        dstDates.clear();
        // group by
        SimpleDateFormat df = new SimpleDateFormat(MyApplication.getAppString(R.string.riqi), Locale.CHINA);
        for (LocalMediaInfo info : src) {
            String date = df.format(info.getCreateTime());
            List<LocalMediaInfo> group = dst.get(date);
            if (group == null) {
                group = new ArrayList<LocalMediaInfo>();
                dst.put(date, group);
            }
            group.add(info);
        }
        dstDates.addAll(dst.keySet());
        // sort by date desc
        Collections.sort(dstDates, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareDesc((String) o1, (String) o2);
            }

            // desc order
            public int compareDesc(String date1, String date2) {
                return date2.compareTo(date1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The image loader caches are active only while this screen is in front: onResume sets a
        // memory cache size of 10 and enables the disk cache, and onPause clears memory and
        // disables the disk cache.
        ImageLoader.setMemoryCacheSize(10);
        ImageDiskCache.setEnabled(true);

        // Both previews stay null until showPreview first creates them, hence the null checks here
        // and in onStop.
        if (imagePreview != null)
            imagePreview.initFocusable();
        if (videoPreview != null)
            videoPreview.initFocusable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ImageLoader.clearMemoryCache();
        ImageDiskCache.setEnabled(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (imagePreview != null) {
            imagePreview.refreshItemsIfVisible();
        }
        if (videoPreview != null) {
            videoPreview.refreshItemsIfVisible();
        }
    }

    @Override
    protected void onDestroy() {
        // dismiss dialog
        if (loadingDialog != null && loadingDialog.isShowing()) {
            AppUtil.safeDismiss(loadingDialog);
        }
        // shutdownNow interrupts running video thumbnail loads and drops queued ones.
        gridAdapter.thumbExecutor.shutdownNow();

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The left button asks for exit confirmation, the right button validates the selection and
        // finishes, and both scan views open the media scan. Before acting, each button branch
        // reports a step of timed event 110300 through Analytics.
        if (v.getId() == R.id.topBarLeftBtn) {
            Analytics.reportTimedEventStepOnly(110300, 110302);
            Analytics.endTimedEventNoData(110300);
            showExitConfirm();
        } else if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            Analytics.reportTimedEventStepOnly(110300, 110303);
            Analytics.pauseTimedEventOnly(110300);
            checkAndFinish();
        } else if (v.getId() == R.id.scan || v.getId() == R.id.scan_btn) {
            openMediaScan();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 103 is the request code openMediaScan uses; the result carries the picked paths under
        // "datas" as a map from "image" and "video" to path lists.
        if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            onScanResult((HashMap<String, List<String>>) data.getSerializableExtra("datas"));
        }
    }

    /**
     * Uses custom_dialog's two buttons: btn_right, held in cancel, runs onLeaveConfirmed and then
     * asks ActivityDispatchManager to go back, finishing this activity itself only when back
     * returns false; btn_left, held in ok, just closes the dialog.
     */
    private void showExitConfirm() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.custom_dialog);
        TextView ok = (TextView) dialog.findViewById(R.id.btn_left);
        TextView cancel = (TextView) dialog.findViewById(R.id.btn_right);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onLeaveConfirmed();
                if (!ActivityDispatchManager.INS.back(PhotoAndVideoListActivity.this)) {
                    finish();
                }
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        AppUtil.safeShow(dialog);
    }

    /**
     * Checks the minimum counts, videos before photos, and stops at the first shortfall with a
     * toast giving how many more are needed: videoMinCount 2 with one video picked shows 1.
     * Maximums are not checked here, since selectImage and selectVideo refuse to add past them.
     */
    private void checkAndFinish() {
        if (selectedVideos.size() < videoMinCount) {
            ToastUtil.showToast(PhotoAndVideoListActivity.this,
                    MyApplication.getAppString(R.string.zaixuan) + (videoMinCount - selectedVideos.size()) + MyApplication.getAppString(R.string.duan_video));
            return;
        }

        if (selectedImages.size() < photoMinCount) {
            ToastUtil.showToast(PhotoAndVideoListActivity.this,
                    MyApplication.getAppString(R.string.zaixuan) + (photoMinCount - selectedImages.size()) + MyApplication.getAppString(R.string.zhang_photo));
            return;
        }

        finishWithSelection();
    }

    /**
     * Packs the two selection lists under "photo" and "video" into an untyped HashMap for
     * ActivityDispatchManager.done; the lists themselves are put in, not copies.
     */
    protected void finishWithSelection() {
        HashMap data = new HashMap<>();
        data.put("photo", selectedImages);
        data.put("video", selectedVideos);
        ActivityDispatchManager.INS.done(this, data);
    }

    /**
     * Flattens every known photo and video path, in map iteration order, into two lists. These go
     * to MediaScanActivity through VideoPicDataPath.INSTANCE, cleared first so that no earlier
     * call's paths remain; only the media types travel in the intent.
     */
    private void openMediaScan() {
        Intent intent;
        List<String> types = new ArrayList<>();
        types.add("image");
        types.add("video");
        HashMap<String, List<String>> scanData = new HashMap<>();

        ArrayList<String> imageData = new ArrayList<>();
        Iterator<String> itor = photoGroups.keySet().iterator();
        while (itor.hasNext()) {
            String dateKey = itor.next();
            List<LocalMediaInfo> imageDateGroup = photoGroups.get(dateKey);
            if (imageDateGroup != null) {
                for (LocalMediaInfo mediaInfo : imageDateGroup) {
                    imageData.add(mediaInfo.getPath());
                }
            }
        }

        ArrayList<String> videoData = new ArrayList<>();
        itor = videoGroups.keySet().iterator();
        while (itor.hasNext()) {
            String dateKey = itor.next();
            List<LocalMediaInfo> videoDateGroup = videoGroups.get(dateKey);
            if (videoDateGroup != null) {
                for (LocalMediaInfo mediaInfo : videoDateGroup) {
                    videoData.add(mediaInfo.getPath());
                }
            }
        }

        scanData.put("image", imageData);
        imageData.trimToSize();
        scanData.put("video", videoData);
        videoData.trimToSize();

        intent = new Intent(this, MediaScanActivity.class);
        intent.putExtra("types", (ArrayList<String>) types);

        MediaScanActivity.VideoPicDataPath.INSTANCE.clear();
        MediaScanActivity.VideoPicDataPath.INSTANCE.setAlreadyHaves(scanData);

        startActivityForResult(intent, 103);
    }

    /**
     * Turns each scanned path into a LocalImageInfo or LocalVideoInfo whose creation time is the
     * file's last-modified time, groups them with groupByDate and merges the groups into
     * photoGroups and videoGroups. It then re-sorts all date keys and refreshes the current tab.
     * putAll replaces, rather than extends, the list of a date already present. A null or empty
     * map returns at once.
     */
    private void onScanResult(HashMap<String, List<String>> scanData) {
        if (scanData == null || scanData.size() == 0) {
            return;
        }

// load image
        List<String> imageData = scanData.get("image");
        List<LocalMediaInfo> localImageInfo = new ArrayList<>();
        for (String s : imageData) {
            LocalImageInfo imageInfo = new LocalImageInfo();
            imageInfo.setPath(s);
            Date date = new Date();
            File file = new File(s);
            // File.lastModified gives 0 for a file it cannot read, so such a path gets the epoch
            // as its time and lands in that date's group.
            long time = file.lastModified();
            date.setTime(time);
            imageInfo.setCreateTime(date);
            localImageInfo.add(imageInfo);
        }

        Map<String, List<LocalMediaInfo>> pGroups = new HashMap<>();
        List<String> pDates = new ArrayList<>();
        groupByDate(localImageInfo, pGroups, pDates);
        photoGroups.putAll(pGroups);

        // All keys are re-sorted because the merged map can hold both old and new dates, while
        // pDates covers only the scanned files.
        List<String> photoDate = new ArrayList<>();
        photoDate.addAll(photoGroups.keySet());
        // sort by date desc
        Collections.sort(photoDate, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareDesc((String) o1, (String) o2);
            }

            // desc order
            public int compareDesc(String date1, String date2) {
                return date2.compareTo(date1);
            }
        });
        photoDates.clear();
        photoDates.addAll(photoDate);

        // load video
        List<String> videoData = scanData.get("video");
        List<LocalMediaInfo> localVideoInfo = new ArrayList<>();
        for (String s : videoData) {
            LocalVideoInfo videoInfo = new LocalVideoInfo();
            videoInfo.setPath(s);
            Date date = new Date();
            File file = new File(s);
            long time = file.lastModified();
            date.setTime(time);
            videoInfo.setCreateTime(date);
            localVideoInfo.add(videoInfo);
        }

        Map<String, List<LocalMediaInfo>> vGroups = new HashMap<>();
        List<String> vDates = new ArrayList<>();
        groupByDate(localVideoInfo, vGroups, vDates);
        videoGroups.putAll(vGroups);

        List<String> videoDate = new ArrayList<>();
        videoDate.addAll(videoGroups.keySet());
        // sort by date desc
        Collections.sort(videoDate, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareDesc((String) o1, (String) o2);
            }

            // desc order
            public int compareDesc(String date1, String date2) {
                return date2.compareTo(date1);
            }
        });
        videoDates.clear();
        videoDates.addAll(videoDate);

// update data
        if (currentTab == photoTab) {
            showTab(photoTab);
        } else if (currentTab == videoTab) {
            showTab(videoTab);
        }
    }

    /**
     * Adds the photo while under photoMaxCount, starts preloading it, marks the button and
     * refreshes the tab counts. At the limit it shows a one-button dialog naming photoMaxCount
     * instead: with photoMaxCount 30 and 30 picked, the 31st tap only shows the dialog.
     */
    protected void selectImage(View checkedView, LocalImageInfo imageInfo) {
        if (selectedImages.size() < photoMaxCount) {
            selectedImages.add(imageInfo);
            preloadPhoto(imageInfo.getPath());
            checkedView.setSelected(true);
            refreshTabTitles();
        } else {
            final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
            dialog.setContentView(R.layout.custom_dialog3);
            TextView title = (TextView) dialog.findViewById(R.id.title);
            title.setText(MyApplication.getAppString(R.string.hint));
            TextView custom_dialog_message = (TextView) dialog.findViewById(R.id.content);
            custom_dialog_message
                    .setText(MyApplication.getAppString(R.string.more__) + photoMaxCount + MyApplication.getAppString(R.string.z_photo));
            TextView ok = (TextView) dialog.findViewById(R.id.btn);
            ok.setText(MyApplication.getAppString(R.string.ok));
            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            AppUtil.safeShow(dialog);
        }
    }

    /**
     * Checks in order: shorter than videoMinDuration, longer than videoMaxDuration when that is
     * above 0, zero duration or a missing file, then videoMaxCount. The first failing check shows
     * a toast and returns, so a rejected video is never added or marked.
     */
    protected void selectVideo(View checkedView, LocalVideoInfo videoInfo) {
        if (videoInfo.getDuration() < videoMinDuration) {
            ToastUtil.showToast(this, MyApplication.getAppString(R.string.bixu) + videoMinDuration + MyApplication.getAppString(R.string.miao));
            return;
        }

        if (videoMaxDuration > 0 && videoInfo.getDuration() > videoMaxDuration) {
            // The maximum is shown in whole minutes by integer division, so a limit of 150
            // displays as 2.
            ToastUtil.showToast(this, MyApplication.getAppString(R.string.bixuxiaoyu) + videoMaxDuration / 60 + MyApplication.getAppString(R.string.fen));
            return;
        }

        if (videoInfo.getDuration() == 0 || !new File(videoInfo.getPath()).exists()) {
            ToastUtil.showToast(this, MyApplication.getAppString(R.string.sunhuai));
            return;
        }

        if (selectedVideos.size() < videoMaxCount) {
            selectedVideos.add(videoInfo);
            checkedView.setSelected(true);
            refreshTabTitles();
        } else {

            ToastUtil.showToast(this, MyApplication.getAppString(R.string.more__) + videoMaxCount + MyApplication.getAppString(R.string.duanvideo));
        }
    }

    /**
     * Forwards grid cell taps to the overridable onItemClick.
     */
    private class ItemClickListener extends SectionGridView.SectionItemClickListener {
        @Override
        public void onSectionItemClick(SectionGridView parent, View view, int section, int position) {
            PhotoAndVideoListActivity.this.onItemClick(parent, view, section, position);
        }
    }

    /**
     * Looks up the tapped item through shownDates and shownGroups, so section and position always
     * refer to the tab currently shown.
     */
    protected void onItemClick(SectionGridView parent, View view, int section, int position) {
        String date = shownDates.get(section);
        List<LocalMediaInfo> group = shownGroups.get(date);
        LocalMediaInfo info = group.get(position);
        showPreview(info, position, view, section);
    }

    /**
     * Creates each preview view on first use, adds it to container and reuses it afterwards. The
     * image preview's click closes it toward the grid cell tagged selectedItemIndex * 1000 +
     * selectedSection, so section 2, position 5 gives 2005; the video preview simply hides.
     */
    private void showPreview(LocalMediaInfo info, int position, View itemView, int section) {
        selectedItemIndex = section;
        selectedSection = position;
        if (info instanceof LocalImageInfo) {

            if (imagePreview == null) {
                imagePreview = new ImagePagerView(this);
                container.addView(imagePreview);
                imagePreview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View view = gridView.findViewWithTag(selectedItemIndex * 1000 + selectedSection);
                        imagePreview.hideToView(view, 0);
                    }
                });
            }
            imagePreview.setPath(info.getPath());
            imagePreview.setPosition(position);
            imagePreview.showFromView(itemView);

        } else if (info instanceof LocalVideoInfo) {

            if (videoPreview == null) {
                videoPreview = new VideoPagerView(this);
                container.addView(videoPreview);
                videoPreview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        videoPreview.hide();
                    }
                });
            }
            videoPreview.setVideo((LocalVideoInfo) info);
            videoPreview.setPosition(position);
            videoPreview.show();
        }
    }

    /**
     * Draws sections from shownDates and cells from shownGroups, and also acts as the click
     * listener for every cell's select button; thumbExecutor runs up to five video thumbnail loads
     * at once.
     */
    private class GridAdapter extends SectionGridView.SectionAdapter implements View.OnClickListener {

        private ExecutorService thumbExecutor = Executors.newFixedThreadPool(5);

        @Override
        public int getSectionCount() {
            return shownDates.size();
        }

        /**
         * A date with no group counts as zero items.
         */
        @Override
        public int getSectionItemCount(int section) {
            String date = shownDates.get(section);
            List<LocalMediaInfo> group = shownGroups.get(date);
            return group == null ? 0 : group.size();
        }

        @Override
        public View getSectionView(int section, View sectionView, ViewGroup parent, boolean fillContent) {
            // find views
            ViewHolder holder;
            if (sectionView == null) {
                sectionView = LayoutInflater.from(getBaseContext()).inflate(R.layout.grid_header_pavl, parent, false);
                holder = new ViewHolder();
                holder.timeText = (TextView) sectionView.findViewById(R.id.pavl_time_tv);

                sectionView.setTag(R.id.tag_view_holder, holder);
            } else {
                holder = (ViewHolder) sectionView.getTag(R.id.tag_view_holder);
            }
            // set tag
            sectionView.setTag(section * 1000 - 1);
            // With fillContent false, only the tag is set and the view comes back without data.
            if (!fillContent) {
                return sectionView;
            }

            // update views
            String date = shownDates.get(section);
            holder.timeText.setText(date);

            return sectionView;
        }

        @Override
        public View getItemView(int section, int position, View itemView, ViewGroup parent, boolean fillContent) {
            // item views
            ViewHolder holder;
            if (itemView == null) {
                itemView = LayoutInflater.from(getBaseContext()).inflate(R.layout.grid_item_pavl, parent, false);
                holder = new ViewHolder();
                holder.mainImage = (ImageView) itemView.findViewById(R.id.pavl_item_main_iv);
                holder.coverView = itemView.findViewById(R.id.cover);
                holder.selectButton = (ImageView) itemView.findViewById(R.id.pavl_item_select_iv);
                holder.selectButton.setOnClickListener(this);
                holder.durationText = (TextView) itemView.findViewById(R.id.pavl_duration_tv);
                // The duration text's left drawable gets fixed 36 by 36 bounds, which
                // setCompoundDrawables keeps as set.
                Drawable drawable = holder.durationText.getCompoundDrawables()[0];
                drawable.setBounds(0, 0, 36, 36);
                holder.durationText.setCompoundDrawables(drawable, null, null, null);

                itemView.setTag(R.id.tag_view_holder, holder);
            } else {
                holder = (ViewHolder) itemView.getTag(R.id.tag_view_holder);
            }
            // set tag
            itemView.setTag(section * 1000 + position);
            if (!fillContent) {
                return itemView;
            }

            // item data
            String date = shownDates.get(section);
            LocalMediaInfo info = shownGroups.get(date).get(position);

            boolean selected = false;
            if (info instanceof LocalImageInfo) {

                String path = info.getPath();
                // tag_imgPath records the path already bound, so a recycled view showing the same
                // path is not reset to the placeholder and reloaded.
                if (!path.equals(holder.mainImage.getTag(R.id.tag_imgPath))) {
                    holder.mainImage.setImageResource(R.drawable.placeholder_100_100);
                    cn.galvivo.util.helper.ImageLoader.loadImageAsync(holder.mainImage, path, R.drawable.placeholder_100_100);
                    holder.mainImage.setTag(R.id.tag_imgPath, path);
                }
                holder.durationText.setVisibility(View.INVISIBLE);
                selected = selectedImages.contains(info);
            } else if (info instanceof LocalVideoInfo) {

                String path = info.getPath();
                if (!path.equals(holder.mainImage.getTag(R.id.tag_imgPath))) {
                    holder.mainImage.setImageResource(R.drawable.placeholder_100_100);
                    // For videos the thumbnail comes from loadVideoThumb instead of
                    // ImageLoader.loadImageAsync.
                    ImageLoader.setImageTag(holder.mainImage, path);
                    loadVideoThumb((LocalVideoInfo) info, holder);
                    holder.mainImage.setTag(R.id.tag_imgPath, path);
                }
                holder.durationText.setVisibility(View.VISIBLE);
                selected = selectedVideos.contains(info);
            }
            // set selected
            holder.selectButton.setSelected(selected);
            holder.coverView.setVisibility(selected ? View.VISIBLE : View.GONE);

            // map data
            holder.selectButton.setTag(info);

            return itemView;
        }

        /**
         * Toggles by the button's current selected state. Deselecting removes the item and, for
         * photos, cancels its preload; selecting goes through selectImage or selectVideo, which
         * may refuse. The final notifyDataSetChanged redraws the cells so the covers match the
         * lists.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pavl_item_select_iv) {
                LocalMediaInfo info = (LocalMediaInfo) v.getTag();
                if (info == null) return;

                if (v.isSelected()) {
                    // deselect
                    v.setSelected(false);
                    if (info instanceof LocalImageInfo) {
                        selectedImages.remove(info);
                        cancelPreload(info.getPath());
                    } else if (info instanceof LocalVideoInfo) {
                        selectedVideos.remove(info);
                    }
                    refreshTabTitles();
                } else {
                    if (info instanceof LocalImageInfo) {
                        Analytics.reportTimedEventStepOnly(110300, 110300);
                        selectImage(v, (LocalImageInfo) info);
                    } else if (info instanceof LocalVideoInfo) {
                        Analytics.reportTimedEventStepOnly(110300, 110301);
                        selectVideo(v, (LocalVideoInfo) info);
                    }
                }
            }
            notifyDataSetChanged();// refresh view
        }

        /**
         * Stamps the path on tag_first, decodes the thumbnail on thumbExecutor and posts back
         * through handler. The result is applied only if tag_first still holds this path, so a
         * view rebound to another video in the meantime keeps its newer content. A null thumbnail
         * leaves the placeholder but still sets the duration.
         */
        private void loadVideoThumb(final LocalVideoInfo videoInfo, final ViewHolder holder) {
            holder.mainImage.setTag(R.id.tag_first, videoInfo.getPath());
            thumbExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap thumb = VideoThumbUtil.loadThumbnail(videoInfo);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (videoInfo.getPath().equals(holder.mainImage.getTag(R.id.tag_first))) {
                                if (thumb != null) {
                                    holder.mainImage.setImageBitmap(thumb);
                                }
                                // The rounded duration is shown as minutes and seconds: 125.4
                                // rounds to 125 and displays 02:05.
                                int duration = Math.round(videoInfo.getDuration());
                                holder.durationText.setText(String.format(Locale.CHINA, "%02d:%02d", duration / 60, duration % 60));
                            }
                        }
                    });
                }
            });
        }

        /**
         * One holder class serves both headers, which use only timeText, and items, which use the
         * other fields.
         */
        private class ViewHolder {
            public TextView timeText;
            public ImageView mainImage;
            public View coverView;
            public ImageView selectButton;
            public TextView durationText;
        }
    }

    /**
     * Called from the exit dialog just before ActivityDispatchManager.back, so subclass work runs
     * before the screen is left.
     */
    protected abstract void onLeaveConfirmed();

    /**
     * Queues at most one load per path: it returns if preloading is off, the photo is already in
     * photoCache, or a task is already registered in photoTasks. Otherwise the task is registered
     * before it is handed to photoExecutor, so selecting the same path again while it loads does
     * nothing.
     */
    private void preloadPhoto(String path) {
        if (!preloadEnabled) {
            return;
        }

        Photo photo = photoCache.get(path);
        if (photo != null) {
            return;
        }

        Runnable runnable = photoTasks.get(path);
        if (runnable != null) {
            return;
        }

        SlidePhotoHandler.PhotoLoadTask task = new SlidePhotoHandler.PhotoLoadTask(path);
        photoTasks.put(path, task);
        photoExecutor.execute(task);
    }

    /**
     * Removes a pending task for the path from photoTasks and cancels it; a photo already in
     * photoCache stays there. The cast holds for entries stored by preloadPhoto, which puts only
     * PhotoLoadTask objects in the map.
     */
    private void cancelPreload(String path) {
        if (!preloadEnabled) {
            return;
        }

        Runnable runnable = photoTasks.get(path);
        if (runnable != null) {
            photoTasks.remove(path);
            SlidePhotoHandler.PhotoLoadTask task = (SlidePhotoHandler.PhotoLoadTask) runnable;
            task.cancel();
        }
    }

}
