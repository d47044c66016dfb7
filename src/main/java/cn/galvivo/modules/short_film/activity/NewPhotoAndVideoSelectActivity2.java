/*
 * Hosts a three-page media picker (all, photo and video pages of NewPhotoAndVideoSelectFragment2)
 * in a ViewPager under a tab bar. Callers go through start, which puts the bucket name and
 * add-mode flag in the intent but keeps the return-to-directory flag in the shared
 * MediaSingleInstance. onCreate fills the shared date-descending media list on a worker thread
 * when no bucket is named and the list is empty, and sets mediaReady once media can be read. The
 * next button either posts an AddPhotoAndVideoEvent and closes (add mode) or ensures a default
 * short-film config and opens SelectFilmHeadActivity; the left button and back key both go through
 * exitSelector.
 */
package cn.galvivo.modules.short_film.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import cn.galvivo.R;
import cn.galvivo.application.BaseFullScreenActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.AddPhotoAndVideoEvent;
import cn.galvivo.modules.album_new.download.MediaScanner;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.short_film.fragment.NewPhotoAndVideoSelectFragment2;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.util.CloudLogUtil;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.renderer.Renderer;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.v4.V4TopPagerView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.StatUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NewPhotoAndVideoSelectActivity2 extends BaseFullScreenActivity implements View.OnClickListener {

    private Context context;
    private MediaScanner mediaLoader;
    private LoadingDialog loadingDialog;

    /**
     * True once the shared media list can be read: set at once when a bucket is named or the list
     * is already filled, otherwise by the scanning thread after getAllMedia returns.
     */
    public boolean mediaReady;

    /**
     * Read from the "is_add" extra in onCreate; when true, the next button posts an event and
     * finishes instead of moving on to film head selection.
     */
    private boolean isAdd;

    /**
     * Same as the five-argument start with isAdd false.
     */
    public static void start(Context context, String bucketName, boolean needOpenDirectoryOfPhotoAndVideo, boolean animate) {
        start(context, bucketName, needOpenDirectoryOfPhotoAndVideo, false, animate);
    }

    /**
     * The directory flag is stored on the MediaSingleInstance singleton, not in the intent, so
     * exitSelector reads and clears it there; the intent and the animate flag are then handed to
     * PushHelper.
     */
    public static void start(Context context, String bucketName, boolean needOpenDirectoryOfPhotoAndVideo, boolean isAdd, boolean animate) {

        Intent intent = new Intent(context, NewPhotoAndVideoSelectActivity2.class);

        intent.putExtra("bucket", bucketName);
        intent.putExtra("is_add", isAdd);
        MediaSingleInstance.INSTANCE.needOpenDirectoryOfPhotoAndVideo = needOpenDirectoryOfPhotoAndVideo;

        // A context that is not an Activity has no task to start into, so Android requires
        // FLAG_ACTIVITY_NEW_TASK; a null context skips the flag.
        if( context != null && !(context instanceof Activity)){
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        PushHelper.startActivity(context, intent, animate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Renderer.setup();

        context = this;

        setContentView(R.layout.activity_photo_and_video_select);
        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        // This id comes from a different R class than the other views, and onClick matches it
        // against that same class, so both must change together.
        Button nextBtn = findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        nextBtn.setOnClickListener(this);
        nextBtn.setTextColor(getResources().getColor(R.color.v4_outstanding));

        V4TopPagerView topPagerView = findViewById(R.id.top_pager_view);
        topPagerView.setNormalColor(Color.parseColor("#4c4c4c"));
        topPagerView.setLineHeight(AppUtil.dp2px(3.0F));
        List<String> tabs = new ArrayList<>();
        tabs.add("全部");
        tabs.add("照片");
        tabs.add("视频");

        List<Fragment> fragments = new ArrayList<>();

        // A null or blank bucket means the whole gallery; a named bucket skips the scan and is
        // passed to each page as is.
        String bucketName = getIntent().getStringExtra("bucket");

        isAdd = getIntent().getBooleanExtra("is_add", false);

        if(EmptyCheckUtil.isBlankText(bucketName)){
            // The scan runs only when the shared list is null or empty; an already filled list is
            // reused as it stands.
            if(EmptyCheckUtil.isEmptyCollection(MediaSingleInstance.INSTANCE.mediaListByDateDesc)){
                loadingDialog = AppUtil.getProgressDialog(this, MyApplication.getAppString(R.string.loading));
                AppUtil.safeShow(loadingDialog);
                mediaLoader = new MediaScanner(this);

                // getAllMedia runs off the main thread; the list is stored before mediaReady is
                // set, and the dialog is dismissed through the main handler because dialogs must
                // be touched on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        MediaSingleInstance.INSTANCE.mediaListByDateDesc = mediaLoader.getAllMedia();
                        mediaReady = true;

                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                AppUtil.safeDismiss(loadingDialog);
                            }
                        });
                    }
                }).start();
            }else{
                mediaReady = true;
            }
        } else {
            mediaReady = true;
        }

        // All three pages get the same bucket and differ only in the type key; they are built at
        // once, while the scan may still be running.
        fragments.add(NewPhotoAndVideoSelectFragment2.newInstance("type_all", bucketName));
        fragments.add(NewPhotoAndVideoSelectFragment2.newInstance("type_photo", bucketName));
        fragments.add(NewPhotoAndVideoSelectFragment2.newInstance("type_video", bucketName));

        CommonFragmentPagerAdapter pagerAdapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(), fragments);

        ViewPager viewPager = findViewById(R.id.view_pager);
        // With only three pages, a limit of 3 keeps every page alive once created.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);

        topPagerView.adjustNavigator();
        topPagerView.setViewPager(viewPager);
        // Tabs are plain strings, so each title is the string itself.
        topPagerView.setTopPagerListener(new V4TopPagerView.TitleProvider<String>() {
            @Override
            public String getTitle(String s) {
                return s;
            }
        });

        // Recorded here for the first tab because onPageSelected is not called for the initial
        // page.
        StatUtils.recordEvent(20901);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Positions follow the fragment order above: 0 all, 1 photo, 2 video; any other
                // position records nothing.
                switch (position) {
                    case 0:
                        StatUtils.recordEvent(20901);
                        break;
                    case 1:
                        StatUtils.recordEvent(20902);
                        break;
                    case 2:
                        StatUtils.recordEvent(20903);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // The titles must stay in the same order and count as the fragments list.
        topPagerView.setObjectList(tabs);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topBarLeftBtn:
                exitSelector();
                break;
            case com.moxin.caipai.R.id.topBarRightBtn:

                CloudLogUtil.INSTANCE.writeLine("点击短片下一步");

                // Briefly disables the button so repeated taps do not open the next screen twice.
                ClickDebouncer.disableViewBriefly(v);

                StatUtils.recordEvent(20904);

                if (isAdd) {
                    EventBus.getDefault().post(new AddPhotoAndVideoEvent(""));
                    finish();

                } else {
                    // Neither start method puts this extra, so launches through them pass -1.
                    int topicId = getIntent().getIntExtra("topic_id", -1);

                    // The next screen opens only from the callback, once the default film config
                    // exists; this activity is not finished, so returning from that screen lands
                    // here again.
                    ShortFilmJSONManager.INS.ensureDefaultExist(this, new ShortFilmJSONManager.ReadyCallback() {
                        @Override
                        public void onReady() {
                            Bundle bundle = new Bundle();
                            bundle.putInt("topic_id", topicId);

                            SelectFilmHeadActivity.startWithExtras(NewPhotoAndVideoSelectActivity2.this, bundle);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared exit path for the left button and the back key; it records the exit and may reopen
     * the directory screen before finishing.
     */
    private void exitSelector(){
        StatUtils.recordEvent(20900);

        if(MediaSingleInstance.INSTANCE.needOpenDirectoryOfPhotoAndVideo){
            // Cleared before the launch so one flag set reopens the directory screen at most once.
            MediaSingleInstance.INSTANCE.needOpenDirectoryOfPhotoAndVideo = false;
            DirectoryOfVideoAndPhotoActivity2.start(this, false);
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through exitSelector so it behaves exactly like the left button rather than a
        // plain finish.
        exitSelector();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
