/*
 * Plays a saved slide or video in a preview screen with play/pause, a seek bar, a time label and a
 * full-screen toggle, plus edit, share and menu actions for the work. The Slide arrives as a
 * serializable intent extra. onCreate picks a preview frame from it, lays out the portrait view
 * and builds a LocalSlidePreviewPresenter, which drives the IjkVideoView and reports back through
 * the PlaybackListener callbacks. onStop pauses playback and onResume restarts it, with wasStopped
 * telling the presenter whether a stop came in between. Edit, share and menu clicks go to a
 * WorkMenuPresenter, and its change callbacks post an UpdateEvent on EventBus.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseScreenOnActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.Works;
import cn.galvivo.bean.eventbus.UpdateEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.FilmDefaults;
import cn.galvivo.modules.main.presenter.LocalSlidePreviewPresenter;
import cn.galvivo.modules.main.presenter.WorkMenuPresenter;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.server.handler.SerializeConst;
import cn.galvivo.ui.activity.hanlder.PreviewLayoutHelper;
import cn.galvivo.ui.view.IjkVideoView;
import cn.galvivo.util.event.StatSender;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class LocalSlidePreviewActivity extends BaseScreenOnActivity implements LocalSlidePreviewPresenter.PlaybackListener, View.OnClickListener, WorkMenuPresenter.WorkActionListener {
    private WorkMenuPresenter slideMenu;
    private View topContainer;
    private TextView editButton;
    private ImageView setingButton;
    private ImageView shareButton;
    private ImageView playPauseButton;
    private SeekBar seekBar;
    private TextView timeText;
    private ImageView fullScreenButton;
    private View videoBox;
    /**
     * Frame handed to PreviewLayoutHelper in the portrait layout. It starts as
     * FilmDefaults.wideLargeFrame and is replaced by the MP4's own size when both dimensions are
     * known.
     */
    private Rect previewRect;
    private LocalSlidePreviewPresenter presenter;
    private IjkVideoView videoView;
    private Slide slide;
    /**
     * Set in onStop and cleared after the next onResume. As a result, playVideo gets true only on
     * the first resume after a stop, and false on the first resume after onCreate.
     */
    private boolean wasStopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_slide_preview);
        // Without a slide there is nothing to preview, so the activity finishes and returns before
        // any view, presenter or menu is set up.
        this.slide = (Slide) getIntent().getSerializableExtra(SerializeConst.slide.name());
        if (this.slide == null) {
            finish();
            return;
        }
        this.topContainer = findViewById(R.id.top_container);
        AppUtil.INS.adjustTopContainer(this, topContainer);
        findViewById(R.id.close).setOnClickListener(this);
        this.setingButton = (ImageView) findViewById(R.id.setting);
        setingButton.setOnClickListener(this);
        this.shareButton = (ImageView) findViewById(R.id.share);
        shareButton.setOnClickListener(this);
        this.playPauseButton = (ImageView) findViewById(R.id.play_or_pause);
        playPauseButton.setOnClickListener(this);
        this.seekBar = (SeekBar) findViewById(R.id.video_play_seekbar);
        this.timeText = (TextView) findViewById(R.id.video_play_time);
        this.fullScreenButton = (ImageView) findViewById(R.id.video_play_full_screen);
        fullScreenButton.setOnClickListener(this);
        this.editButton = (TextView) findViewById(R.id.edit);
        editButton.setOnClickListener(this);

        this.videoBox = findViewById(R.id.video_box);
        this.videoView = (IjkVideoView) findViewById(R.id.ijk_video_view);
        // Frame choice: a known MP4 size wins. For example, 720x1280 gives a 720x1280 rect and
        // hides full screen, because width <= height. Otherwise slide type 7 gets the square 480
        // frame with full screen hidden, and every other slide keeps the wide default.
        this.previewRect = FilmDefaults.wideLargeFrame;
        if (slide.getMp4Width() > 0 && slide.getMp4Height() > 0) {
            previewRect = new Rect(0, 0, slide.getMp4Width(), slide.getMp4Height());
            if (slide.getMp4Width() <= slide.getMp4Height()) {
                fullScreenButton.setVisibility(View.GONE);
            }
        } else if (slide.getSlideType() != null && slide.getSlideType().equals(7)) {
            fullScreenButton.setVisibility(View.GONE);
            previewRect = FilmDefaults.square480Frame;
        }
        // The layout reads previewRect, so it must run after the frame is chosen. The screen
        // always starts in the portrait layout.
        applyLayout(true);

        // A Video whose MP4 file is absent under AppConfig.rootDir but which has an MP4 URL gets
        // the Video-based presenter constructor. Every other case plays from the stored MP4 path.
        if (slide instanceof Video) {
            File mp4File = new File(AppConfig.rootDir + slide.getMp4Path());
            if (!mp4File.exists() && EmptyCheckUtil.hasText(slide.getMp4Url())) {
                this.presenter = new LocalSlidePreviewPresenter(this, (Video) slide, videoView, seekBar, this);
            } else {
                this.presenter = new LocalSlidePreviewPresenter(this, slide.getMp4Path(), videoView, seekBar, this);
            }
        } else {
            this.presenter = new LocalSlidePreviewPresenter(this, slide.getMp4Path(), videoView, seekBar, this);
        }
        this.slideMenu = new WorkMenuPresenter(this, this);
        // The menu presenter must have the slide before edit, share or menu clicks reach it.
        slideMenu.setWork(slide);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // wasStopped is reset right after use, so a later resume that did not follow onStop passes
        // false.
        presenter.playVideo(wasStopped);
        wasStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flag is set before pausing so the next onResume knows the screen was stopped.
        wasStopped = true;
        presenter.pauseVideo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_play_full_screen:
                toggleFullScreen();
                break;
            case R.id.close:
                finish();
                break;
            case R.id.setting:
                slideMenu.showItemMenu();
                break;
            case R.id.edit:
                slideMenu.editWork();
                StatSender.reportEventId(10001);
                break;
            case R.id.share:
                slideMenu.shareWork();
                break;
            case R.id.play_or_pause:
                presenter.togglePlayPause();
                break;
        }
    }

    /**
     * The requested orientation doubles as the full-screen state. Any orientation other than
     * landscape switches to landscape with the full-screen layout, and landscape switches back to
     * portrait.
     */
    public void toggleFullScreen() {
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            applyLayout(false);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            applyLayout(true);
        }
    }

    /**
     * Both branches edit the same RelativeLayout params object, and the final setLayoutParams
     * applies those margins to videoBox. Portrait leaves room for the top bar above and 136dp
     * below, then lets PreviewLayoutHelper fit the video to previewRect.
     */
    public void applyLayout(boolean portrait) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoBox.getLayoutParams();
        if (portrait) {
            layoutParams.setMargins(0, AppUtil.INS.getTopBarHeight(this), 0, AppUtil.dp2px(136));
            PreviewLayoutHelper.applyPreviewLayout(this, videoBox, videoView, previewRect);
            topContainer.setVisibility(View.VISIBLE);
            // Slide type 20 hides edit with INVISIBLE, which keeps its space in the layout, unlike
            // GONE in landscape.
            if (slide.getSlideType() != null && slide.getSlideType().equals(20)) {
                editButton.setVisibility(View.INVISIBLE);
            } else {
                editButton.setVisibility(View.VISIBLE);
            }
            // The full-screen button's selected state mirrors landscape mode, so it is cleared
            // here and set in the other branch.
            fullScreenButton.setSelected(false);
        } else {
            videoBox.setPadding(0, 0, 0, 0);
            layoutParams.setMargins(0, 0, 0, 0);
            // landscape: swap the screen's width and height for the video view
            ViewGroup.LayoutParams videoLayoutParams = videoView.getLayoutParams();
            videoLayoutParams.width = MyApplication.getScreenRect().height();
            videoLayoutParams.height = MyApplication.getScreenRect().width();
            videoView.setLayoutParams(videoLayoutParams);
            topContainer.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            fullScreenButton.setSelected(true);
        }
        videoBox.setLayoutParams(layoutParams);
    }

    @Override
    public void onPaused() {
        // Selected means playing. The presenter calls onPaused and onPlaying as playback state
        // changes.
        playPauseButton.setSelected(false);
    }

    @Override
    public void onPlaying() {
        playPauseButton.setSelected(true);
    }

    @Override
    public void onProgress(int progress) {
        // Each tick the raw progress goes to the seek bar, and the label is rebuilt as the
        // presenter's current-position text, a slash, then its duration text.
        seekBar.setProgress(progress);
        String time = presenter.getCurrentPositionText() +
                "/" + presenter.getDurationText();
        timeText.setText(time);
    }

    @Override
    public void onPlaybackStopped() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // presenter is null when onCreate finished early for a missing slide.
        if (presenter != null) {
            presenter.release();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of screens started by the menu presenter are forwarded to it.
        slideMenu.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onSlideChanged(Slide slide) {
        // Posts an UpdateEvent with empty text so EventBus subscribers can refresh, while the
        // preview stays open.
        EventBus.getDefault().post(new UpdateEvent(""));
    }

    @Override
    public void onWorkChanged(Works works) {
        // After the work itself changes, the preview notifies subscribers and then closes.
        EventBus.getDefault().post(new UpdateEvent(""));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back in landscape leaves full screen the same way toggleFullScreen does, instead of
        // closing the screen.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            applyLayout(true);
        } else {
            super.onBackPressed();
        }
    }
}
