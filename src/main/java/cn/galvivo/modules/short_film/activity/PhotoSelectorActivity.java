/*
 * Lets the user pick photos and videos from device storage in two tabs, a date-sorted list and a
 * per-album list, and hands the choice on according to the static mediaType set before launch. The
 * selection lives in static lists shared with the fragments and other screens: loaders fill
 * allMedia from MediaScanner, events from editing screens toggle items in selectedMedia, and each
 * change reloads both fragments. Confirming in "all" mode opens SelectFilmHeadActivity once the
 * app has finished initializing, "video" turns each pick into a scenario for ShortFilmJSONManager,
 * and "photo" checks count limits, prepares temp copies and posts the list on EventBus. onDestroy
 * resets most of the static state.
 */
package cn.galvivo.modules.short_film.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.eventbus.SelectPhotoAndVideoEvent;
import cn.galvivo.modules.album_new.download.MediaScanner;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.ConfInfo;
import cn.galvivo.modules.short_film.event.FinishActivityEvent;
import cn.galvivo.modules.short_film.event.PhotoChooserEvent;
import cn.galvivo.modules.short_film.event.SelectorUpdateEvent;
import cn.galvivo.modules.short_film.fragment.DateSortedMediaPickerFragment;
import cn.galvivo.modules.short_film.fragment.PhotoSelectorByDirFragment;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.manager.ShortFilmJsonCache;
import cn.galvivo.modules.short_film.manager.ShortFilmTemplateManager;
import cn.galvivo.modules.short_film.util.DraftPathUtil;
import cn.galvivo.modules.short_film.util.FileSizeUtil;
import cn.galvivo.modules.short_film.util.TimeFormatter;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.v4.V4TopPagerView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.StatUtils;

import com.blankj.utilcode.util.ScreenUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.galmelix.zhang.gles20.utils.Md5Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 照片选择器
 */
public class PhotoSelectorActivity extends BaseActivity {

    /**
     * Set by the starters below before launching and read by initTopBar in onCreate; the "all"
     * branches throughout run only when it holds "all".
     */
    public static String mediaType = "";
    /**
     * Current picks in tap order; created in onCreate, changed through toggleSelection, and set to
     * null in onDestroy.
     */
    public static List<MediaInfo> selectedMedia;
    /**
     * Result in "all" mode: it points at the same list as selectedMedia on confirm and is null
     * after a back press; onDestroy leaves it as is.
     */
    public static List<MediaInfo> resultMedia;
    /**
     * Scanned media from the last loader run; null until a loader's onPostExecute stores its list,
     * and searched by findMediaByPath.
     */
    public static List<MediaInfo> allMedia;
    /**
     * Set only by startVideo and cleared in onDestroy.
     */
    public static boolean singleVideoMode;

    public static final String TAG = "PhotoSelectorActivity";

    @BindView(R.id.viewpager)
    ViewPager mViewPager;
    @BindView(R.id.topbar)
    TopBar mTopbar;
    private PhotoPagerAdapter pagerAdapter;
    private PhotoSelectorByDirFragment dirFragment;
    private DateSortedMediaPickerFragment dateFragment;
    private LoadingDialog processingDialog;
    private LoadingDialog loadingDialog;

    /**
     * -1 means no bound. They are static, so they keep a launch's values until onDestroy resets
     * them; readCountExtras changes them only when the intent has extras.
     */
    public static int minCount = -1, maxCount = -1;
    /**
     * Created lazily on the main thread in the confirm click, so the waiting thread can post back
     * to the main thread.
     */
    private Handler handler;

    /**
     * Leaves minCount and maxCount untouched because no extras are added.
     */
    public static void startVideoForResult(Activity host, int requestCode) {
        mediaType = "video";
        Intent intent = new Intent(host, PhotoSelectorActivity.class);
        host.startActivityForResult(intent, requestCode);
    }

    /**
     * minCount and maxCount go into extras under "min_count" and "max_count" for readCountExtras;
     * pass -1 for no bound.
     */
    public static void startPhotoForResult(Activity host, int requestCode, int minCount, int maxCount) {
        mediaType = "photo";
        Bundle bundle = new Bundle();
        bundle.putInt("min_count", minCount);
        bundle.putInt("max_count", maxCount);
        Intent intent = new Intent(host, PhotoSelectorActivity.class);
        intent.putExtras(bundle);
        host.startActivityForResult(intent, requestCode);
    }

    /**
     * Uses plain startActivity, so the caller gets no result back; the scenarios that the video
     * branch adds to ShortFilmJSONManager are the outcome.
     */
    public static void startVideo(Activity activity) {
        mediaType = "video";
        singleVideoMode = true;
        Intent intent = new Intent(activity, PhotoSelectorActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_selector);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        // mediaType must already be set here because the title is chosen from it.
        initTopBar();
        readCountExtras();
        // Each launch gets a fresh selection list, and allMedia is cleared so old scan results are
        // not shown until a loader refills it.
        selectedMedia = new ArrayList<>();
        allMedia = null;
        dirFragment = new PhotoSelectorByDirFragment();
        dateFragment = new DateSortedMediaPickerFragment();
        V4TopPagerView pagerView = (V4TopPagerView) findViewById(R.id.top_pager_view);
        pagerView.setNormalColor(Color.parseColor("#4c4c4c"));
        pagerView.setLineHeight(AppUtil.dp2px(3.0f));
        List<String> stringList = new ArrayList<>();
        stringList.add("全部");
        stringList.add("相册");
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        // Order matters: index 0 is the date fragment and index 1 the album fragment, matching the
        // titles in stringList, getPageTitle and the stats in onPageSelected.
        pagerAdapter.setFragments(Arrays.asList(new BaseFragment[]{dateFragment, dirFragment}));
        mViewPager.setAdapter(pagerAdapter);
        pagerView.adjustNavigator();
        pagerView.setViewPager(mViewPager);
        pagerView.setTopPagerListener(new V4TopPagerView.TitleProvider<String>() {
            @Override
            public String getTitle(String item) {
                return item;
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        //当前看全部
                        if ("all".equals(mediaType)) {
                            StatUtils.recordEvent(20907);
                        }
                        break;
                    case 1:
                        //当前看相册
                        if ("all".equals(mediaType)) {
                            StatUtils.recordEvent(20908);
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pagerView.setObjectList(stringList);

    }

    //读取额外的属性(选择照片数量)
    private void readCountExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Values are unboxed from Integer, so both keys are expected whenever extras exist, as
            // startPhotoForResult provides them.
            minCount = (Integer) extras.get("min_count");
            maxCount = (Integer) extras.get("max_count");
        }
    }


    /**
     * Builds the JSON for one video clip from the edit values copied into MediaInfo by the
     * type_video event: crop rect, clip start and end, path, quarter-turn rotation and source
     * size. Volume is fixed at 1.0, and etag, filter and text start empty.
     */
    private VideoJSONBean toVideoJson(MediaInfo mediaInfo) {
        VideoJSONBean bean = new VideoJSONBean();
        bean.rect = buildCropRect(mediaInfo);
        bean.start = mediaInfo.videoClipStart;
        bean.end = mediaInfo.videoClipEnd;
        bean.path = mediaInfo.videoPath;
        bean.rotate = mediaInfo.viewRotateDegree;
        bean.volume = 1.0f;
        bean.etag = "";
        bean.filter = "";
        bean.bit_rate = calcBitRate(mediaInfo);
        bean.videoWidth = mediaInfo.width;
        bean.videoHeight = mediaInfo.height;
        bean.text = new VideoJSONBean.Text();
        bean.md5 = mediaInfo.md5;
        return bean;
    }

    /**
     * Bit rate is file size times 8 over the MediaInfo duration, with units following
     * FileSizeUtil's unit code 1 and the duration field. Example: size 5,000,000 and duration 10
     * give 4,000,000.
     */
    private int calcBitRate(MediaInfo mediaInfo) {
        double vidDuration = mediaInfo.duration;
        double size = FileSizeUtil.getFileSize(mediaInfo.videoPath, 1);
        return (int) (size * 8.0 / (vidDuration));
    }

    private void initTopBar() {

        if (mediaType.equals("video")) {
            mTopbar.setTitle("选择视频");
        } else if (mediaType.equals("photo")) {
            mTopbar.setTitle("选择图片");
        } else {
            mTopbar.setTitle("选择内容");
        }
        mTopbar.setRightBtnTextColor(getResources().getColor(R.color.top_bar_color));
        mTopbar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared so that a back press leaves no result for readers of resultMedia.
                resultMedia = null;
                if ("all".equals(mediaType)) {
                    StatUtils.recordEvent(20900);
                }
                finish();
            }
        });
        mTopbar.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disables the button briefly so a double tap cannot start two confirm flows.
                ClickDebouncer.disableViewBriefly(v);
                if ("all".equals(mediaType)) {
                    StatUtils.recordEvent(20904);
                    // This is the same list object, not a copy, so later toggles still show
                    // through it, and setting selectedMedia to null in onDestroy does not clear
                    // it.
                    resultMedia = selectedMedia;

                    // sInitFlag 0 means app initialization is still running, and the next screen
                    // is opened only after it changes.
                    if (MyApplication.sInitFlag == 0){
                        showLoading();
                        if (handler == null) handler = new Handler();
                        // Polls every 100 ms off the main thread so the UI keeps responding, then
                        // posts back through handler because dismissing the dialog and starting
                        // the activity happen on the main thread.
                        new Thread( new Runnable() {
                            @Override
                            public void run() {
                                while (MyApplication.sInitFlag == 0){
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissLoading();
                                        SelectFilmHeadActivity.start(PhotoSelectorActivity.this);
                                    }
                                });
                            }
                        }).start();
                        // Returns so that SelectFilmHeadActivity is not also started right away;
                        // the posted runnable starts it.
                        return;
                    }
                    SelectFilmHeadActivity.start(PhotoSelectorActivity.this);
                } else if ("video".equals(mediaType)) {
                    // The dialog is created before the empty check but shown only in onPreExecute,
                    // so the empty case finishes without showing it.
                    final LoadingDialog progressDialog = AppUtil.getProgressDialog(PhotoSelectorActivity.this, "视频处理中...");
                    if (selectedMedia.size() == 0) {
                        dismissProcessingDialog();
                        // With no picks the activity finishes without calling setResult, so the
                        // caller gets the default cancelled result.
                        finish();
                        return;
                    }
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            AppUtil.safeShow(progressDialog);

                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // Runs off the main thread and adds one scenario per pick in selection
                            // order. Each scenario uses the normal template conf, whose path has
                            // ".gz" stripped before the cache lookup.
                            for (int i = 0; i < selectedMedia.size(); i++) {
                                MediaInfo mediaInfo = selectedMedia.get(i);
                                ScenariosJSONBean<VideoJSONBean> videoJSONBeanScenariosJSONBean = new ScenariosJSONBean<>();
                                videoJSONBeanScenariosJSONBean.type = "video";
                                videoJSONBeanScenariosJSONBean.data = toVideoJson(mediaInfo);
                                ConfInfo confInfo = ShortFilmTemplateManager.create().getNormalConf();
                                videoJSONBeanScenariosJSONBean.json_conf = ShortFilmJsonCache.getInstance().getJsonValue(
                                        DraftPathUtil.toAbsolutePath(confInfo.path.replace(".gz", "")));
                                videoJSONBeanScenariosJSONBean.vista_path = mediaInfo.imageTempPath;
                                // Clip length is end minus start, truncated to int before widening
                                // to long; for example, start 1000 and end 4500 give 3500.
                                videoJSONBeanScenariosJSONBean.duration = TimeFormatter.formatDuration((long) (int) (mediaInfo.videoClipEnd - mediaInfo.videoClipStart));
                                ShortFilmJSONManager.INS.addScenario(videoJSONBeanScenariosJSONBean);

                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // RESULT_OK is set only after every pick has been added as a scenario.
                            setResult(RESULT_OK);
                            AppUtil.safeDismiss(progressDialog);
                            finish();
                        }
                    }.executeOnExecutor(executor);

                } else if ("photo".equals(mediaType)) {
                    final int selectedCount = selectedMedia.size();
                    // With neither bound set, a confirm tap does nothing in photo mode.
                    if (hasCountLimit()) {
                        // maxCount -1 skips the upper check, and minCount -1 lets the lower check
                        // always pass. Example: with min 3, max 9 and 2 picks, the minimum dialog
                        // is shown and the method returns.
                        if (maxCount != -1 && selectedCount > maxCount) {
                            MessageDialog dialog = new MessageDialog(PhotoSelectorActivity.this);
                            dialog.setContentText("最多选" + maxCount + "张");
                            dialog.setShowLeftButton(false);
                            dialog.show();
                            return;
                        }
                        if (selectedCount < minCount) {
                            MessageDialog dialog = new MessageDialog(PhotoSelectorActivity.this);
                            dialog.setContentText("最少选" + minCount + "张");
                            dialog.setShowLeftButton(false);
                            dialog.show();
                            return;
                        }
                    } else {
                        return;
                    }

                    final LoadingDialog progressDialog = AppUtil.getProgressDialog(PhotoSelectorActivity.this, "正在处理图片...");

                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            AppUtil.safeShow(progressDialog);
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // A photo without a temp copy gets one from copyPhotoByMinSize with
                            // 960, plus its MD5 as etag. The second check fills in an etag for
                            // photos that already had a copy but no etag.
                            for (MediaInfo photo: selectedMedia) {
                                if (CollectionUtil.isEmpty(photo.imageTempPath)) {
                                    photo.imageTempPath = SlidePhotoHandler.copyPhotoByMinSize(photo.imagePath, 960);
                                    photo.imageTempEtag = Md5Util.md5OfFile(photo.imageTempPath);
                                }
                                if (CollectionUtil.isEmpty(photo.imageTempEtag)) {
                                    photo.imageTempEtag = Md5Util.md5OfFile(photo.imageTempPath);
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // Listeners receive the selectedMedia list object itself, not a copy.
                            PhotoChooserEvent event = new PhotoChooserEvent("photochooser");
                            event.list = selectedMedia;
                            EventBus.getDefault().post(event);
                            dismissProcessingDialog();
                            AppUtil.safeDismiss(progressDialog);
                            finish();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }
        });
    }

    private void dismissLoading() {
        AppUtil.safeDismiss(loadingDialog);
    }

    /**
     * Creates the dialog once and reuses it on later waits.
     */
    private void showLoading() {
        if (loadingDialog == null){
            loadingDialog = AppUtil.getProgressDialog(this,"系统资源准备中,切勿退出...");
        }
        AppUtil.safeShow(loadingDialog);
    }

    /**
     * Returns the crop in source pixels for a video. degree counts quarter turns from the stored
     * rotation plus the view rotation, and an odd count swaps width and height. Other crop modes
     * return the Rect without setting its fields.
     */
    public static VideoJSONBean.Rect buildCropRect(MediaInfo mediaInfo) {

        int cropMode = mediaInfo.videoCropMode;
        int top = mediaInfo.videoTop;
        // Example: videoDegree 90 and viewRotateDegree 0 give 1, an odd count, so a 1920x1080
        // video is treated as 1080 wide and 1920 tall.
        int degree = mediaInfo.videoDegree / 90 + mediaInfo.viewRotateDegree;
        int previewWidth = ScreenUtils.getScreenWidth();
        VideoJSONBean.Rect rect = new VideoJSONBean.Rect();
        switch (cropMode) {
            // 不裁剪
            case -1: {
                if (degree % 2 == 1) {
                    rect.x = 0;
                    rect.y = 0;
                    rect.w = mediaInfo.height;
                    rect.h = mediaInfo.width;
                } else {
                    rect.x = 0;
                    rect.y = 0;
                    rect.w = mediaInfo.width;
                    rect.h = mediaInfo.height;
                }
                break;
            }
            // 16:9 裁剪
            case -3: {
                int w, h;
                float r;
                if (degree % 2 == 1) {
                    // r converts source pixels to screen pixels, so top, an on-screen offset, is
                    // divided by r to become a source row. Example: screen 1080 and width 1920
                    // give r 0.5625 and h 1080, and top 100 maps to y 177.
                    r = previewWidth * 1.0f / mediaInfo.height;
                    w = mediaInfo.height;
                    h = (int) (w * 9 / 16f);
                } else {
                    r = previewWidth * 1.0f / mediaInfo.width;
                    w = mediaInfo.width;
                    h = (int) (w * 9 / 16f);
                }
                rect.x = 0;
                rect.y = (int) (top / r);
                rect.w = w;
                rect.h = h;
                break;
            }
            // 1:1 裁剪
            case -2: {
                int w;
                float r;
                if (degree % 2 == 1) {
                    r = previewWidth * 1.0f / mediaInfo.height;
                    // previewWidth / r equals the source width in the current orientation, e.g.
                    // 1080 / 0.5625 = 1920, so the square side is the full source width.
                    w = (int) (previewWidth / r);
                } else {
                    r = previewWidth * 1.0f / mediaInfo.width;
                    w = (int) (previewWidth / r);
                }
                rect.x = 0;
                rect.y = (int) (top / r);
                rect.w = rect.h = w;
                break;
            }
        }
        return rect;
    }

    /**
     * True when either bound is set.
     */
    private boolean hasCountLimit() {
        return minCount != -1 || maxCount != -1;
    }

    /**
     * Serves the two fixed tabs. getCount always returns 2, so setFragments must be given a list
     * of at least that size before the adapter is attached.
     */
    private class PhotoPagerAdapter extends FragmentPagerAdapter {

        private List<BaseFragment> fragments;

        private PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private void setFragments(List<BaseFragment> fragments) {
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "全部";
                case 1:
                    return "相册";
            }
            return "全部";
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SelectorUpdateEvent event) {
        refreshFragments();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SelectPhotoAndVideoEvent event) {
        switch (event.type) {
            case "type_video":
                // Videos are matched by path in allMedia, so nothing happens if the path is empty
                // or not among the scanned items.
                MediaInfo videoInfo = findMediaByPath(event.getMsg());
                if (videoInfo != null) {
                    videoInfo.width = event.videoWidth;
                    videoInfo.height = event.videoHeight;
                    videoInfo.videoClipStart = event.start;
                    videoInfo.videoClipEnd = event.end;
                    videoInfo.videoCropMode = event.videoCropMode;
                    videoInfo.viewRotateDegree = event.videoRotateDegree;
                    videoInfo.videoDegree = event.videoDegree;
                    // Holds the video thumbnail, which later becomes vista_path in the video
                    // scenario.
                    videoInfo.imageTempPath = event.videoThumbPath;
                    videoInfo.videoTop = event.videoTop;
                    videoInfo.rect = event.rect;
                    videoInfo.md5 = event.md5;
                    // Because the toggle comes after the edits are copied, a video that is already
                    // selected gets deselected rather than updated.
                    toggleSelection(videoInfo);
                    refreshFragments();
                    // Sticky, so a PhotoSelectorBucketActivity that registers later still reloads
                    // with the new selection.
                    EventBus.getDefault().postSticky(new SelectorUpdateEvent(""));
                }
                break;
            case "type_photo":
                // Photos arrive as the MediaInfo object itself, so toggleSelection matches it by
                // equals against selectedMedia.
                MediaInfo photoInfo = event.mediaInfo;
                photoInfo.picRotateDegree = event.picDegree;
                toggleSelection(photoInfo);
                refreshFragments();
                break;
        }

    }

    /**
     * Linear scan over allMedia that returns the first item whose videoPath equals path, or null
     * when path is empty or no item matches.
     */
    public MediaInfo findMediaByPath(String path) {
        MediaInfo mediaInfo = null;
        for (int i = 0; i < allMedia.size(); ) {
            mediaInfo = allMedia.get(i);
            if ((CollectionUtil.isNotEmpty(path)) && (path.equals(mediaInfo.videoPath))) {
                return mediaInfo;
            }
            i++;
            mediaInfo = null;
        }
        return mediaInfo;
    }

    /**
     * Any other mode string loads nothing.
     */
    public void loadMediaByMode(String mode) {
        switch (mode) {
            case "all":
                loadAllMedia();
                break;
            case "photo":
                loadPhotoMedia();
                break;
            case "video":
                loadVideoMedia();
                break;
        }
    }

    /**
     * Scans on the shared executor, then stores the list in allMedia and reloads both fragments on
     * the main thread. The video and photo loaders below differ only in the scanner call.
     */
    private void loadAllMedia() {
        new AsyncTask<Void, Void, List<MediaInfo>>() {

            @Override
            protected List<MediaInfo> doInBackground(Void... params) {
                MediaScanner mediaScanner = new MediaScanner(PhotoSelectorActivity.this);
                return mediaScanner.getAllMedia();
            }

            @Override
            protected void onPostExecute(List<MediaInfo> mediaInfos) {
                super.onPostExecute(mediaInfos);
                PhotoSelectorActivity.allMedia = mediaInfos;
                refreshFragments();
            }
        }.executeOnExecutor(executor);
    }

    private void loadVideoMedia() {
        new AsyncTask<Void, Void, List<MediaInfo>>() {

            @Override
            protected List<MediaInfo> doInBackground(Void... params) {
                MediaScanner mediaScanner = new MediaScanner(PhotoSelectorActivity.this);
                return mediaScanner.getVideos();
            }

            @Override
            protected void onPostExecute(List<MediaInfo> mediaInfos) {
                super.onPostExecute(mediaInfos);
                PhotoSelectorActivity.allMedia = mediaInfos;
                refreshFragments();
            }
        }.executeOnExecutor(executor);
    }

    private void loadPhotoMedia() {
        new AsyncTask<Void, Void, List<MediaInfo>>() {

            @Override
            protected List<MediaInfo> doInBackground(Void... params) {
                MediaScanner mediaScanner = new MediaScanner(PhotoSelectorActivity.this);
                return mediaScanner.getImages();
            }

            @Override
            protected void onPostExecute(List<MediaInfo> mediaInfos) {
                super.onPostExecute(mediaInfos);
                PhotoSelectorActivity.allMedia = mediaInfos;
                refreshFragments();
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Returns true when the item is now selected and false when it was removed; contains and
     * remove both rely on MediaInfo equality.
     */
    public static boolean toggleSelection(MediaInfo mediaInfo) {
        if (selectedMedia.contains(mediaInfo)) {
            selectedMedia.remove(mediaInfo);
            return false;
        } else {
            selectedMedia.add(mediaInfo);
            return true;
        }
    }

    /**
     * One cached pool shared by every instance for media scans and for building video scenarios.
     */
    public static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Reloads the date list and the album buckets; the null checks skip any fragment not yet
     * created.
     */
    private void refreshFragments() {
        if (dateFragment != null) {
            dateFragment.loadMedia();
        }
        if (dirFragment != null) {
            dirFragment.loadBuckets();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to both fragments, so each must ignore request codes that are not
        // its own.
        dirFragment.onActivityResult(requestCode, resultCode, data);
        dateFragment.onActivityResult(requestCode, resultCode, data);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FinishActivityEvent event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Resets shared state so the next launch starts without earlier picks or bounds; mediaType
        // and resultMedia are left for the next starter or reader.
        selectedMedia = null;
        allMedia = null;
        minCount = -1;
        maxCount = -1;
        singleVideoMode = false;
    }

    private void dismissProcessingDialog() {
        AppUtil.safeDismiss(processingDialog);
    }
}
