/*
 * Lets the user pick photos and videos from three pager tabs (all, photo, video), each one a
 * NewPhotoAndVideoSelectFragment that gets the same optional bucket. When no bucket is given and
 * the shared MediaSingleInstance list is still empty, onCreate scans media on a worker thread
 * behind a loading dialog and stores the result in that singleton. launch puts
 * needOpenDirectoryOfPhotoAndVideo into the singleton rather than the intent, and exitSelect reads
 * that flag and clears it. The right top-bar button either posts an AddPhotoAndVideoEvent and
 * closes (add mode) or opens EditPhotoAndVideoActivity when the singleton's isToNewAlbum flag is
 * set.
 */
package cn.galvivo.modules.album_new.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.application.BaseFullScreenActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.AddPhotoAndVideoEvent;
import cn.galvivo.modules.album_new.download.MediaScanner;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.ui.fragment.NewPhotoAndVideoSelectFragment;
import cn.galvivo.renderer.Renderer;
import cn.galvivo.ui.adapter.CommonFragmentPagerAdapter;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.v4.V4TopPagerView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.event.Analytics;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class NewPhotoAndVideoSelectActivity extends BaseFullScreenActivity implements View.OnClickListener {

    /**
     * Becomes true once the shared media list can be used: at once when a bucket is given or the
     * list is already filled, otherwise from the scanning thread after getAllMedia returns.
     */
    public boolean mediaReady = false;
    private MediaScanner mediaListLoader;
    private LoadingDialog progressDialog;
    private Context context;
    private boolean isAdd;

    /**
     * Select-mode shortcut that passes isAdd as false.
     */
    public static void launch(Context context, String bucket, boolean needOpenDirectoryOfPhotoAndVideo,
                              boolean animated) {
        launch(context, bucket, needOpenDirectoryOfPhotoAndVideo, false, animated);
    }

    /**
     * Bucket and is_add travel in the intent, but the directory flag goes into the singleton
     * before the start, so each launch overwrites the value that the previous one left.
     */
    public static void launch(Context context, String bucket, boolean needOpenDirectoryOfPhotoAndVideo,
                              boolean isAdd, boolean animated) {
        Intent intent = new Intent(context, NewPhotoAndVideoSelectActivity.class);
        intent.putExtra("bucket", bucket);
        intent.putExtra("is_add", isAdd);
        MediaSingleInstance.INSTANCE.needOpenDirectoryOfPhotoAndVideo = needOpenDirectoryOfPhotoAndVideo;
        PushHelper.startActivity(context, intent, animated);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Renderer.setup();
        context = this;
        setContentView(R.layout.activity_photo_and_video_select);
        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
        V4TopPagerView topPagerView = (V4TopPagerView) findViewById(R.id.top_pager_view);
        topPagerView.setNormalColor(Color.parseColor("#4c4c4c"));
        topPagerView.setLineHeight(AppUtil.dp2px(3.0F));

        // Kept in the same order as the three fragments added below, so each tab label sits on its
        // matching page.
        List<String> titles = new ArrayList<>();
        titles.add("全部");
        titles.add("照片");
        titles.add("视频");

        List<Fragment> fragments = new ArrayList<>();

        String bucket = getIntent().getStringExtra("bucket");
        isAdd = getIntent().getBooleanExtra("is_add", false);
        // A blank bucket means all media, and only that case needs the shared list, so only that
        // case may start a scan; a singleton list that is already filled skips the scan.
        if (EmptyCheckUtil.isBlankText(bucket)) {
            if (EmptyCheckUtil.isEmpty(MediaSingleInstance.INSTANCE.mediaListByDateDesc)) {
                // The dialog is shown on the UI thread before the worker starts, and the worker
                // has it dismissed later through the main handler because it cannot touch views
                // itself.
                progressDialog = AppUtil.getProgressDialog(this, MyApplication.getResString(R.string.loading));
                AppUtil.safeShow(progressDialog);
                mediaListLoader = new MediaScanner(this);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The result is kept in the singleton, so later opens with a blank bucket
                        // find it filled and take the no-scan branch.
                        MediaSingleInstance.INSTANCE.mediaListByDateDesc = mediaListLoader.getAllMedia();
                        mediaReady = true;
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                AppUtil.safeDismiss(progressDialog);
                            }
                        });
                    }
                }).start();
            } else {
                mediaReady = true;
            }
        } else {
            mediaReady = true;
        }

        // The three pages differ only in their type key; all of them filter by the same bucket.
        fragments.add(NewPhotoAndVideoSelectFragment.newInstance("type_all", bucket));
        fragments.add(NewPhotoAndVideoSelectFragment.newInstance("type_photo", bucket));
        fragments.add(NewPhotoAndVideoSelectFragment.newInstance("type_video", bucket));

        CommonFragmentPagerAdapter adapter = new CommonFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // There are only three pages, so a limit of 3 keeps every page alive while the user swipes
        // between tabs.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);

        topPagerView.adjustNavigator();

        topPagerView.setViewPager(viewPager);
        topPagerView.setTopPagerListener(new V4TopPagerView.TitleProvider<String>() {
            @Override
            public String getTitle(String value) {
                return value;
            }
        });
        topPagerView.setObjectList(titles);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topBarLeftBtn:
                exitSelect();
                break;
            case com.moxin.caipai.R.id.topBarRightBtn:
                Analytics.reportStatus(137, (JSONObject) null);
                // Add mode takes precedence over isToNewAlbum; when neither holds, a click only
                // reports the status and does nothing else.
                if (isAdd) {
                    EventBus.getDefault().post(new AddPhotoAndVideoEvent(""));
                    finish();
                } else if (MediaSingleInstance.INSTANCE.isToNewAlbum) {
                    StatUtils.recordEvent(40001);
                    // Neither launch overload puts topic_id into the intent, so an activity
                    // started through launch passes -1.
                    int topicId = getIntent().getIntExtra("topic_id", -1);
                    Bundle args = new Bundle();
                    args.putInt("topic_id", topicId);
                    EditPhotoAndVideoActivity.startWithExtras(context, args, false);
                }
                break;
        }
    }

    /**
     * Both the left button and the system back button come here. The directory flag is cleared
     * before DirectoryOfVideoAndPhotoActivity starts, so only the first exit after a launch with
     * the flag reopens the directory screen.
     */
    private void exitSelect() {
        StatUtils.recordEvent(40000);
        if (MediaSingleInstance.INSTANCE.needOpenDirectoryOfPhotoAndVideo) {
            MediaSingleInstance.INSTANCE.needOpenDirectoryOfPhotoAndVideo = false;
            DirectoryOfVideoAndPhotoActivity.start(this, false);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        exitSelect();
    }

}
