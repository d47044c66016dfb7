/*
 * Runs the last stage of making a photo album video. On creation it shows the first photo as the
 * cover, checks free storage, starts an AlbumEncoder on a worker thread, and shows a countdown
 * hint dialog. The encoder's ProgressListener callbacks post their view changes through a Handler
 * built on the main thread, which moves the progress bar and updates the shared EncodeStatus
 * field. That status decides what the buttons do: preview and save go ahead only after success,
 * and leaving asks for confirmation while encoding or after success. Saving runs on another worker
 * thread, which compresses and zips the photos and then stores the album held in SlideAlbumCache.
 * Tag choices come back as EventBus events filtered by tagMsgKey.
 */
package cn.galvivo.ui.activity.slide;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.Photo;
import cn.galvivo.cache.SlideAlbumCache;
import cn.galvivo.cache.SlideCache;
import cn.galvivo.consts.ActivityKeys;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.modules.main.model.bean.EventVideoHotTag;
import cn.galvivo.modules.main.ui.activity.HotTagSelectActivity;
import cn.galvivo.modules.studio.util.render.encoder.album.AlbumEncoder;
import cn.galvivo.modules.studio.util.render.encoder.ProgressListener;
import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.ui.activity.VideoPlayActivity;
import cn.galvivo.ui.activity.hanlder.AlbumSaveUtils;
import cn.galvivo.ui.handler.ErrorLogger;
import cn.galvivo.ui.handler.SlidePrivilegeHandler;
import cn.galvivo.ui.view.MyExpressTextView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.CountDownDialog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.SDCardUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.ZipUtil;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.helper.ImageLoader;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles every clickable view on this screen and branches on the view id, so a new
 * button needs its listener set in onCreate and a branch added there.
 */
public class AlbumEncodeActivity extends BaseActivity implements View.OnClickListener {
    private ProgressBar progressBar;
    private TextView statusText;
    private ImageView coverImage;
    private Handler handler;
    private AlbumEncoder encoder;
    private SlideAlbumCache albumCache;
    /**
     * The status starts at none and moves to encoding on each progress callback, to success on
     * finish, and to fail on error. Each change happens inside a runnable posted to handler, so it
     * is only written on the main thread where onClick reads it.
     */
    private enum EncodeStatus {
        none, encoding, success, fail
    }
    private EncodeStatus status = EncodeStatus.none;
    private MyExpressTextView contentText;
    private TextView hotTagView;
    private TextView tagView;
    private TextView makePopView;
    private RelativeLayout cardContainer;

    /**
     * Zero in categoryId or tagId means no tag is chosen. videoTagEvent sets them, and tapping the
     * selected hot tag view clears both.
     */
    private int categoryId;
    private int tagId;

    /**
     * This key is passed to HotTagSelectActivity and compared with each incoming event's msg, so
     * only tag events meant for this screen change the views.
     */
    private String tagMsgKey = "album";
    private ObjectAnimator guideAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_encode);
        // Unregistered first thing in onDestroy; otherwise the bus would keep delivering events to
        // a destroyed activity.
        EventBus.getDefault().register(this);
        // The album state in SlideCache is read for the cover, the output path and the preview,
        // and saveAlbum writes the title and tag id into it before it is stored.
        albumCache = SlideCache.INS().album();
        // Created in onCreate, which runs on the main thread, so every runnable posted here runs
        // where views may be touched.
        handler = new Handler();
        findViewById(R.id.tag_vv_reminder_tv).setOnClickListener(this);
        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.tag_vv_progress_bar);
        coverImage = (ImageView) findViewById(R.id.tag_vv_cover_iv);
        statusText = (TextView) findViewById(R.id.tag_vv_status_tv);

        findViewById(R.id.tag_vv_reminder_tv_look).setOnClickListener(this);

        RelativeLayout videoBox = (RelativeLayout) findViewById(R.id.video_box);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoBox.getLayoutParams();
        // The box is square minus 75dp in height. Example: a 1080 px wide screen at density 3
        // makes 75dp 225 px, giving 1080 by 855.
        params.height = MyApplication.getScreenRect().width() - AppUtil.dp2px(75);
        params.width = MyApplication.getScreenRect().width();
        videoBox.setLayoutParams(params);


        contentText = (MyExpressTextView) findViewById(R.id.text_content_tv);
        hotTagView = (TextView) findViewById(R.id.tv_hot_tag);
        tagView = (TextView) findViewById(R.id.tv_tag);
        makePopView = (TextView) findViewById(R.id.make_pop);
        cardContainer = (RelativeLayout) findViewById(R.id.cardview_container);
        tagView.setOnClickListener(this);
        hotTagView.setOnClickListener(this);

        // The check keeps get(0) from failing when the album has no photos.
        if (albumCache.getPhotos().size() > 0) {
            ImageLoader.loadLocalImage(coverImage,albumCache.getPhotos().get(0).getOrigPath(),
                    null);
        }

        // Without enough space encoding never starts and the status stays none. Back then exits at
        // once, and save stops at the title check or falls through every status branch without
        // acting.
        if (!SDCardUtil.INS.sdcardHasEnoughSize()) {
            ToastUtil.showToast(this, MyApplication.getAppString(R.string.kj_n));
        } else {
            startEncode();
        }

        //显示文字
        if (EmptyCheckUtil.hasText(albumCache.getHeadWords())) {
            List<String> headWords = new ArrayList<>();
            headWords.add(albumCache.getHeadWords());
            contentText.setTexts(headWords);
        }
        // The countdown dialog is shown whether or not encoding started.
        showCancelDialog();
    }

    private void showCancelDialog() {
        final CountDownDialog countDownDialog = new CountDownDialog(this, R.style.CustomDialogTheme);
        countDownDialog.setTitleText(MyApplication.getAppString(R.string.hint));
        countDownDialog.setContentText(MyApplication.getAppString(R.string.no_l));
        // The dialog counts down from 6 seconds. Its listener reports an analytics step and
        // dismisses the dialog.
        countDownDialog.setSeconds(6);
        countDownDialog.setFinishText(MyApplication.getAppString(R.string.is_ok));
        countDownDialog.setCanceledOnTouchOutside(false);
        countDownDialog.setListener(new CountDownDialog.DelayClickListener() {
            @Override
            public void onClick() {
                Analytics.reportTimedEventStepOnly(120111, 120126);
                countDownDialog.dismiss();
            }
        });
        AppUtil.safeShow(countDownDialog);
    }

    private void startEncode() {
        // Keeps the screen on while encoding. onDestroy undoes this with cancelKeepScreenOn.
        AppUtil.keepScreenOn(this);
        // The album's relative mp4 path is joined to rootDir. The same relative path is later
        // passed to VideoPlayActivity for preview.
        String savePath = AppConfig.rootDir + albumCache.getAlbum().getMp4Path();
        encoder = new AlbumEncoder(savePath, SlidePrivilegeHandler.INS.getAlbumRect());
        encoder.setListener(encodeListener);
        // encoder.start() is called on a plain new thread. The listener's callbacks may therefore
        // arrive off the main thread, which is why each view update below is posted to handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                encoder.start();
            }
        }).start();
    }

    private ProgressListener encodeListener = new ProgressListener() {

        @Override
        public void onProgress(final float progress) {
            // The fraction is scaled by 100 and rounded for the bar, so 0.456 shows as 46.
            // onFinished then sets the full value of 100.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Keep-screen-on is applied again on every progress step, and the status is
                    // set to encoding from the first step onward.
                    AppUtil.keepScreenOn(AlbumEncodeActivity.this);
                    status = EncodeStatus.encoding;
                    statusText.setText(MyApplication.getAppString(R.string.a_s));
                    findViewById(R.id.tag_vv_success_iv).setVisibility(View.INVISIBLE);
                    progressBar.setProgress(Math.round(progress * 100));
                }
            });
        }

        @Override
        public void onFinished(long time) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Integer division of the long time by 1000, so 12345 becomes 12.
                jsonObject.put("time_cost", time / 1000);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The analytics reports are made on the callback's own thread, before the view update
            // is posted.
            ColorvEvent.report(100200, ColorvEvent.EVENT_ALBUM_MAKE.values().length, ColorvEvent.EVENT_ALBUM_MAKE.create_album_success.ordinal(), jsonObject);
            Analytics.reportTimedEventStepDefault(120111, 120129, jsonObject);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    StatService.onEvent(AlbumEncodeActivity.this, "album_create_success", "");
                    progressBar.setProgress(100);
                    status = EncodeStatus.success;
                    statusText.setText(MyApplication.getAppString(R.string.a_s_f));
                    findViewById(R.id.tag_vv_success_iv).setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onError(final SlideException e) {
            // The exception may be null. Logging and the toast are skipped in that case, but
            // getErrorMessage is still called with it.
            if (e != null) {
                e.printStackTrace();
                ErrorLogger.logError(MyApplication.getAppString(R.string.a_e_f),e);
            }
            // The message is worked out before posting and captured as final for the runnable.
            final String message = ErrorLogger.getErrorMessage(e);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (e != null) {
                        ToastUtil.showToastIfAllowed(AlbumEncodeActivity.this, e.getMessage());
                    }
                    Dialog dialog = new Dialog(AlbumEncodeActivity.this, R.style.CustomDialogTheme);
                    dialog.setContentView(R.layout.custom_dialog3);

                    TextView titleTv = (TextView) dialog.findViewById(R.id.title);
                    titleTv.setText(MyApplication.getAppString(R.string.hint));

                    // The status becomes fail before the dialog text is built. The text is the
                    // s_v_f string, followed by a full-width comma and the message only when
                    // getErrorMessage returned text.
                    status = EncodeStatus.fail;

                    ((TextView) dialog.findViewById(R.id.content)).setText(MyApplication.getAppString(R.string.s_v_f) + (EmptyCheckUtil.hasText(message) ? "，" + message : ""));
                    TextView btn = (TextView) dialog.findViewById(R.id.btn);
                    btn.setText(MyApplication.getAppString(R.string.ok));
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    AppUtil.safeShow(dialog);
                    // The event label falls back to the encode_fail string when there is no
                    // exception.
                    StatService.onEvent(getBaseContext(), "create_album_fail", (e == null) ? MyApplication.getAppString(R.string.encode_fail) : e.getMessage());
                }
            });
        }

        @Override
        public void onFrameProgress(float length) {
            // Only reports the length to analytics. No view is touched, so nothing is posted.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("length", length);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ColorvEvent.report(100200, ColorvEvent.EVENT_ALBUM_MAKE.values().length, ColorvEvent.EVENT_ALBUM_MAKE.create_album.ordinal(), jsonObject);
            Analytics.reportTimedEventStepDefault(120111, 120128, jsonObject);
        }
    };

    /**
     * The listener is detached before cancel so no later callback reaches this activity. Nulling
     * the field makes a second call, such as onDestroy after confirmExit, do nothing.
     */
    private void releaseEncoder() {
        if (encoder != null) {
            encoder.setListener(null);
            encoder.cancel();
            encoder = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the cover picker launched in onClick. On success the cover is
        // reloaded from the album's logo path under rootDir.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            ImageLoader.loadLocalImage(coverImage,AppConfig.rootDir + SlideCache.INS().album().getAlbum().getLogoPath(),null);
        }
    }

    /**
     * MAIN thread mode is needed because the handler changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void videoTagEvent(EventVideoHotTag eventVideo) {
        if (tagMsgKey.equals(eventVideo.getMsg())) {
            tagView.setVisibility(View.VISIBLE);
            hotTagView.setSelected(true);
            // The label joins category and tag titles with a bar. Category "Travel" and tag
            // "Beach" give "Travel|Beach".
            String tagTextFormat = null;
            if (eventVideo.cateGory != null) {
                categoryId = eventVideo.cateGory.category_id;
                tagTextFormat = eventVideo.cateGory.category_title;
            }
            if (eventVideo.tag != null) {
                tagId = eventVideo.tag.tag_id;
                tagTextFormat += "|" + eventVideo.tag.tag_title;
            }
            tagView.setText(tagTextFormat);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topBarLeftBtn) {
            AppUtil.closeKeyBoard(this);
            confirmExit();
        } else if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            AppUtil.closeKeyBoard(this);
            saveAlbum();
        } else if (v.getId() == R.id.tag_vv_reminder_tv) {
            StatService.onEvent(this, ActivityKeys.albumSelectCover, "");
            Analytics.reportTimedEventStepOnly(120111, 120127);
            Intent intent = new Intent(this, AlbumSelectCoverActivity.class);
            startActivityForResult(intent, 1);
        } else if (v.getId() == R.id.tag_vv_reminder_tv_look) {
            // Preview needs a finished encode; in any other state the a_n_f toast is shown
            // instead.
            if (status == EncodeStatus.success) {
                Intent intent = new Intent(this, VideoPlayActivity.class);
                intent.putExtra("hls", albumCache.getAlbum().getHls());
                intent.putExtra("position", 0);
                intent.putExtra("videoPath", albumCache.getAlbum().getMp4Path());
                intent.putExtra("videoEtag", albumCache.getAlbum().getMp4Etag());
                intent.putExtra("show_btn_un_full_screen", false);
                intent.putExtra("place", "preview");
                startActivity(intent);
            } else {
                ToastUtil.showToast(this, MyApplication.getAppString(R.string.a_n_f));
            }
        } else if (v.getId() == R.id.tv_tag) {
            // Reopens the selector with the current choice, but only when both a category and a
            // tag are set.
            if (categoryId != 0 && tagId != 0) {
                HotTagSelectActivity.start(this, tagMsgKey, categoryId, tagId);
            }
        } else if (v.getId() == R.id.tv_hot_tag) {
            // The hot tag view works as a toggle. When selected, a tap clears the tag state;
            // otherwise it opens the selector, which replies through videoTagEvent.
            if (hotTagView.isSelected()) {
                tagView.setText("");
                tagView.setVisibility(View.GONE);
                categoryId = 0;
                tagId = 0;
                hotTagView.setSelected(false);
            } else {
                HotTagSelectActivity.startWithPlace(this, tagMsgKey);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The order matters. The bus is detached and the encoder released so no new callbacks
        // arrive, then queued handler runnables, including the delayed guide, are dropped so none
        // touches destroyed views.
        EventBus.getDefault().unregister(this);
        releaseEncoder();
        handler.removeCallbacksAndMessages(null);
        AppUtil.cancelKeepScreenOn(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The guide is re-checked on every resume, so a preference changed on another screen, such
        // as the tag selector, takes effect on return.
        updateGuide();
    }

    private void updateGuide() {
        // When the guide is enabled and not yet visible, it is shown after 800 ms.
        // computeGuideOffset reads on-screen positions, which are only meaningful once the views
        // have been laid out.
        if (MyPreference.INSTANCE.isShowVideoTagGuide()) {
            // 可点击设置
            if (makePopView.getVisibility() != View.VISIBLE) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        makePopView.setVisibility(View.VISIBLE);
                        int distance = computeGuideOffset();
                        // The bubble bobs between distance and 15 px above it over 800 ms,
                        // reversing without end until the else branch cancels it.
                        guideAnimator = ObjectAnimator.ofFloat(makePopView, "translationY",
                                new float[]{distance, distance - 15}).setDuration(800);
                        guideAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                        guideAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                        guideAnimator.start();
                    }
                }, 800);
            }
        } else {
            // When the preference is off and the bubble is showing, it is hidden and the endless
            // animation is stopped.
            if (makePopView.getVisibility() == View.VISIBLE) {
                makePopView.setVisibility(View.GONE);
                if (guideAnimator != null) {
                    guideAnimator.cancel();
                }
            }
        }
    }

    private int computeGuideOffset() {
        int[] parentLocation = new int[2];
        cardContainer.getLocationOnScreen(parentLocation);
        int[] tagLocation = new int[2];
        hotTagView.getLocationOnScreen(tagLocation);
        // The offset is the tag view's top relative to the card container, less twice the tag's
        // height. Container top 300, tag top 900 and height 40 give 900 - 300 - 80 = 520.
        return tagLocation[1] - parentLocation[1] - hotTagView.getHeight() * 2;
    }

    private void confirmExit() {
        // In the none or fail state there is nothing to lose, so the activity ends the timed
        // event, releases the encoder and closes without asking.
        if (status != EncodeStatus.encoding && status != EncodeStatus.success) {
            Analytics.endTimedEventNoData(120111);
            releaseEncoder();
            finish();
        } else {
            Analytics.reportTimedEventStepOnly(120111, 120130);
            String msg = null;
            // The prefix depends on the state, a_i_s while encoding and a_i_f after success, and
            // is joined with is_n for the question.
            if (status == EncodeStatus.encoding) {
                msg = MyApplication.getAppString(R.string.a_i_s);
            }
            if (status == EncodeStatus.success) {
                msg = MyApplication.getAppString(R.string.a_i_f);
            }
            final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
            dialog.setContentView(R.layout.custom_dialog);

            ((TextView) dialog.findViewById(R.id.content)).setText(msg + MyApplication.getAppString(R.string.is_n));
            TextView leftBtn = (TextView) dialog.findViewById(R.id.btn_left);
            TextView rightBtn = (TextView) dialog.findViewById(R.id.btn_right);

            // The right button confirms leaving, with the same cleanup as the direct exit. The
            // left button only closes the dialog and stays.
            rightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.reportTimedEventStepOnly(120111, 120137);
                    Analytics.endTimedEventNoData(120111);
                    releaseEncoder();
                    finish();
                }
            });
            leftBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Analytics.reportTimedEventStepOnly(120111, 120131);
                    dialog.dismiss();
                }
            });
            AppUtil.safeShow(dialog);
        }
    }

    private void saveAlbum() {
        // The text pieces are joined with no separator into the title, so ["a", "b"] gives "ab".
        // With no pieces, the title already in the cache is kept.
        List<String> texts = contentText.getTexts();
        if (EmptyCheckUtil.hasCollectionItems(texts)) {
            String title = "";
            for (String text : texts) {
                title = title + text;
            }
            albumCache.setTitle(title);
        }
        // Checks run in order: a blank title first, then the status. A none status matches no
        // branch, so the tap does nothing.
        if (EmptyCheckUtil.isBlankText(albumCache.getTitle())) {
            ToastUtil.showToast(this, MyApplication.getAppString(R.string.title_null));
        } else if (status == EncodeStatus.encoding) {
            ToastUtil.showToast(this, MyApplication.getAppString(R.string.a_n_f));
        } else if (status == EncodeStatus.fail) {
            ToastUtil.showToast(this, MyApplication.getAppString(R.string.a_i_fail));
        } else if (status == EncodeStatus.success) {
            Analytics.reportTimedEventStepOnly(120111, 120138);
            // The album timed event is paused and a separate save event is started before the work
            // begins.
            Analytics.pauseTimedEventOnly(120111);
            Analytics.beginTimedEventOnly(120132);
            final Dialog progressDialog = AppUtil.showProgressDialog(this, MyApplication.getAppString(R.string.keep));
            // Compression, zipping and saving run off the main thread. The progress dialog stays
            // up until the result is posted back.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    compressAndZipPhotos();
                    // The tag id is only written when nonzero, so an empty choice leaves the
                    // cache's videoTagId as it was.
                    if (tagId != 0) {
                        albumCache.videoTagId = String.valueOf(tagId);
                    }
                    // A null return means the save succeeded; otherwise the text is shown in the
                    // dialog and reported.
                    final String errorText = AlbumSaveUtils.saveAlbumFromCache(albumCache);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtil.safeDismiss(progressDialog);
                            if (errorText != null) {
                                final Dialog dialog = new Dialog(AlbumEncodeActivity.this, R.style.CustomDialogTheme);
                                dialog.setContentView(R.layout.custom_dialog3);

                                TextView titleTv = (TextView) dialog.findViewById(R.id.title);
                                titleTv.setText(MyApplication.getAppString(R.string.hint));

                                ((TextView) dialog.findViewById(R.id.content)).setText(errorText);
                                TextView btn = (TextView) dialog.findViewById(R.id.btn);
                                btn.setText(MyApplication.getAppString(R.string.ok));
                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });
                                AppUtil.safeShow(dialog);
                                StatService.onEvent(getBaseContext(), "create_album_fail", errorText);
                            } else {
                                // Reports success to the caller and closes this screen.
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    private void compressAndZipPhotos() {
        List<Photo> photos = albumCache.getPhotos();
        if (EmptyCheckUtil.hasCollectionItems(photos)) {
            // The photo folder is relative to rootDir and named by the slide code. The zip path is
            // stored relative, to match the other album paths.
            String dirPath = "user/photo/" + AppConfig.userImageDir + "/" + albumCache.getSlideCode() + "/";
            String absDir = AppConfig.rootDir + dirPath;
            String zipPath = dirPath + albumCache.getSlideCode() + ".zip";
            File zipDir = new File(absDir);
            if (!zipDir.exists() || !zipDir.isDirectory()) {
                zipDir.mkdirs();
            }
            for (Photo photo : photos) {
                String photoPath = photo.getOrigPath();
                // The extension defaults to .jpg and keeps the source's own only when a dot exists
                // and is not the last character. So "a/b.png" gives ".png", and "a/b." or "a/b"
                // gives ".jpg".
                String ext = ".jpg";
                if (photoPath != null && photoPath.length() > 0) {
                    int position = photoPath.lastIndexOf('.');
                    if (position > -1 && position < (photoPath.length() - 1)) {
                        ext = "." + photoPath.substring(position + 1);
                    }
                }
                // Portrait and square photos are held to 480 px wide, and the height is scaled in
                // integer math. A 3000 by 4000 photo gives 480 by 640.
                if (photo.getOrigSize().height() >= photo.getOrigSize().width()) {
                    int maxWidth = 480;
                    int maxHeight = maxWidth * photo.getOrigSize().height() / photo.getOrigSize().width();
                    // Each output file is named by Md5Util.fileMd5 of the source path plus the
                    // extension.
                    String desPath = absDir + Md5Util.fileMd5(photoPath) + ext;
                    ImageUtil.INS.compressImageWithLength(photoPath, desPath, maxWidth, maxHeight);
                } else {
                    // Landscape photos are held to 480 px high instead. A 4000 by 3000 photo gives
                    // 640 by 480.
                    int maxHeight = 480;
                    int maxWidth = maxHeight * photo.getOrigSize().width() / photo.getOrigSize().height();
                    String desPath = absDir + Md5Util.fileMd5(photoPath) + ext;
                    ImageUtil.INS.compressImageWithLength(photoPath, desPath, maxWidth, maxHeight);
                }
            }
            // The folder is zipped into itself under the slide code. On success the zip path is
            // stored on the album and every non-zip file is deleted. On failure every file in the
            // folder is deleted and photoZip is left unset.
            if (ZipUtil.zipDirectory(zipDir.getPath(), zipDir.getPath(), albumCache.getSlideCode())) {
                albumCache.getAlbum().setPhotoZip(zipPath);
                File[] files = zipDir.listFiles();
                for (File file : files) {
                    if (!file.getName().endsWith(".zip")) {
                        file.delete();
                    }
                }
            } else {
                File[] files = zipDir.listFiles();
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }
}
