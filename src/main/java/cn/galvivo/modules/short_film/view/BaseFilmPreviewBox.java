/*
 * Shows a film preview on a PreviewPlayer surface with play/pause, a frame seek bar, elapsed and
 * total time, a full-screen toggle and a hint that opens login or the VIP center. Playback runs in
 * one of two modes picked by loading: the whole film from frame 0 (prepareAndPlay, startPlayback,
 * playFromStart) or a frame range with a pre-roll offset (loadVideo, playRange,
 * playRangeInternal). Nothing plays until the surface is ready; onSurfaceTextureAvailable replays
 * whichever mode was last set, then the player's onPrepareReady starts it and willDrawFrame drives
 * progress and detects the end. Most playback actions do nothing until FilmRenderManager reports
 * configApplied, and UI changes from timer or player callbacks go through handler.
 */
package cn.galvivo.modules.short_film.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;
import cn.galvivo.modules.short_film.manager.FilmRenderManager;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.modules.short_film.util.TimeFormatter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.renderer.PreviewPlayer;
import cn.galvivo.renderer.library.json.JsonValue;
import cn.galvivo.renderer.renderer.film.FilmRenderContext;
import cn.galvivo.util.StatUtils;

import java.util.Timer;
import java.util.TimerTask;

public class BaseFilmPreviewBox extends BasePreviewBoxView implements SeekBar.OnSeekBarChangeListener {

    /**
     * Config parsed in loadVideo; startPlayback and playRange hand it to FilmRenderManager only
     * while configApplied is still false.
     */
    private volatile JsonValue jsonValue;
    private PreviewPlayer player;
    private LinearLayout bottomBar;
    private ImageView playPauseButton;
    private SeekBar seekBar;
    private FilmRenderContext renderContext;
    private TextView totalPlayTimeText;
    private TextView currentPlayTimeText;
    private View totalDurationView;
    private TextView totalTimeText;
    private View overLimitDurationText;
    private View topContent;
    private View backButton;
    private View fullScreenButton;
    private Timer timer;
    private boolean fullScreen;
    private boolean controlsVisible;
    /**
     * True while frames should advance; cleared by pause, by reaching the last frame and by
     * releasePlayer.
     */
    private boolean playing;
    /**
     * True from playFromStart or playRangeInternal until the last frame or releasePlayer; while
     * set, togglePlayback resumes instead of preparing again.
     */
    private boolean sessionActive;
    private boolean surfaceReady;
    /**
     * Frame count shown on the seek bar and used as its max, so seek positions run from 0 to
     * totalFrames.
     */
    private int totalFrames;

    /**
     * Set while the user drags the seek bar so willDrawFrame does not overwrite the thumb.
     */
    private boolean seeking;
    private double frameRate;
    private SurfaceListener surfaceListener;
    private PrepareListener prepareListener;
    private FrameListener frameListener;
    private SeekListener seekListener;
    private FullScreenListener fullScreenListener;
    private boolean totalDurationVisible;
    /**
     * True selects whole-film mode, false selects range mode; togglePlayback, onStopTrackingTouch
     * and onSurfaceTextureAvailable all branch on it.
     */
    private boolean loading;
    /**
     * Range from the last loadVideo, reused when the surface comes back and when a finished range
     * is played again.
     */
    private int startFrame;
    private int endFrame;
    private boolean rangeSelected;
    /**
     * Player frames that come before seek position 0; willDrawFrame subtracts it and seeking adds
     * it back. Zero in whole-film mode.
     */
    private int frameOffset;

    public BaseFilmPreviewBox(Context context) {
        this(context, null);
    }

    public BaseFilmPreviewBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseFilmPreviewBox(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs from the superclass constructor, so every flag is reset here rather than in field
     * initializers; it ends by binding the render context and hiding the controls.
     */
    @Override
    protected void init(Context context) {
        frameOffset = 0;
        rangeSelected = false;
        loading = false;
        surfaceReady = false;
        fullScreen = false;
        controlsVisible = false;
        playing = false;
        sessionActive = false;
        totalFrames = 0;
        seeking = false;
        totalDurationVisible = false;
        LayoutInflater mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.base_film_preview_box, this, true);

        // 初始化基本控件
        player = (PreviewPlayer) this
                .findViewById(R.id.show_view);
        bottomBar = (LinearLayout) this
                .findViewById(R.id.ll_play_bottom_bar);
        playPauseButton = (ImageView) this.findViewById(R.id.iv_play_pause);
        seekBar = (SeekBar) this.findViewById(R.id.play_seekbar);
        totalPlayTimeText = (TextView) this
                .findViewById(R.id.total_play_time_text);
        currentPlayTimeText = (TextView) this
                .findViewById(R.id.current_play_time_text);
        totalDurationView = this.findViewById(R.id.total_duration_view);
        totalTimeText = (TextView) this.findViewById(R.id.total_time_text);
        overLimitDurationText = this
                .findViewById(R.id.over_limit_duration_text);
        overLimitDurationText.setOnClickListener(this);

        // 初始化全屏显示控制控件
        topContent = this.findViewById(R.id.top_content);
        backButton = this.findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        fullScreenButton = this.findViewById(R.id.full_screnn_btn);
        fullScreenButton.setOnClickListener(this);

        // 初始化各种监听器
        player.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        // Bound to the constructing thread's looper; timer and player callbacks post their UI work
        // through it.
        handler = new Handler();
        // Must follow the player lookup because it calls setters on player.
        init();
        hideControls();
    }

    /**
     * 绑定当前的渲染上下文(FilmRenderManager 重建后由界面再次调用)
     */
    public void init() {
        // frameRate is cached once here and feeds every time label, so it stays stale until init()
        // runs again.
        renderContext = FilmRenderManager.getInstance().getRenderContext();
        player.setRenderContext(renderContext);
        player.setListener(this);
        frameRate = renderContext.getFrameRate();
    }

    public void setTotalDurationViewVisibility(boolean isAddSticker) {
        // Only records the choice; the view is shown after onPrepareReady and outside full screen,
        // and hidden while in full screen.
        totalDurationVisible = isAddSticker;
    }

    public void showFullScreenButton() {
        fullScreenButton.setVisibility(VISIBLE);
    }

    public void hideFullScreenButton() {
        fullScreenButton.setVisibility(GONE);
    }

    private void showTotalDuration() {
        totalDurationView.setVisibility(VISIBLE);
        totalTimeText.setText("全片时长：" + getTotalDuration());
    }

    private void hideTotalDuration() {
        totalDurationView.setVisibility(GONE);
    }

    public void showOverLimitHint() {
        overLimitDurationText.setVisibility(VISIBLE);
    }

    public void hideOverLimitHint() {
        overLimitDurationText.setVisibility(GONE);
    }

    private void togglePlayback() {
        // Taps are ignored until the render config is applied.
        if(!FilmRenderManager.getInstance().configApplied){
            return;
        }
        if (playing) {
            pausePlayback();
        } else {
            // With no session (never started, released, or ended at the last frame) playback
            // starts over in the current mode; a paused session resumes instead.
            if (!sessionActive) {
                if (loading==true) {
                    playFromStart();
                } else {
                    playRangeInternal(startFrame,endFrame);
                }
            } else {
                resumePlayback();
            }
        }
    }

    private void scheduleHideControls() {
        // Cancel first so at most one hide is pending; a new timer is made only while playing, so
        // paused controls stay up.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (playing) {
            timer = new Timer();
            // The timer fires on its own thread, hence the post to handler before touching views.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideControls();
                        }
                    });
                }
            }, 3000);
        }
    }

    private void toggleControls() {
        if (controlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    private void hideControls() {
        // The flag is cleared even when the views are not yet looked up.
        controlsVisible = false;
        if (playPauseButton == null || bottomBar == null) {
            return;
        }
        playPauseButton.setVisibility(View.INVISIBLE);
        bottomBar.setVisibility(View.INVISIBLE);
        topContent.setVisibility(View.GONE);
    }

    private void showControls() {
        controlsVisible = true;
        // Restarts the 3 second auto-hide on every show.
        scheduleHideControls();
        setPlayButtonState(playing);
        bottomBar.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.VISIBLE);
        if (fullScreen) {
            topContent.setVisibility(View.VISIBLE);
        } else {
            topContent.setVisibility(View.GONE);
        }
    }

    private void setPlayButtonState(final boolean selected) {
        // Posted so player callbacks on other threads can call it; selected means playing, which
        // also re-arms the auto-hide.
        handler.post(new Runnable() {
            @Override
            public void run() {
                playPauseButton.setSelected(selected);
                if (selected) {
                    scheduleHideControls();
                }
            }
        });
    }

    private void enterFullScreen() {
        fullScreen = true;
        // Layout changes for full screen are left to fullScreenListener; here only the button, top
        // bar and total duration change.
        fullScreenButton.setSelected(true);
        if (totalDurationVisible) {
            hideTotalDuration();
        }
        topContent.setVisibility(View.VISIBLE);
        if (fullScreenListener != null) {
            fullScreenListener.onFullScreenEnter();
        }
    }

    public void exitFullScreen() {
        fullScreen = false;
        fullScreenButton.setSelected(false);
        if (totalDurationVisible) {
            showTotalDuration();
        }
        topContent.setVisibility(View.GONE);
        if (fullScreenListener != null) {
            fullScreenListener.onFullScreenExit();
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the video toggles controls; the back button only leaves full screen.
        if (view == player) {
            toggleControls();
        } else if (view == playPauseButton) {
            togglePlayback();
        } else if (view == backButton) {
            exitFullScreen();
            StatUtils.recordEvent(20101);
        } else if (view == fullScreenButton) {
            if (fullScreen) {
                exitFullScreen();
            } else {
                enterFullScreen();
            }
            StatUtils.recordEvent(20100);
        } else if (view == overLimitDurationText) {
            // 点击更多升级会员
            if (!ServerApi.isLoggedIn()) {
                // A user who is not logged in goes to login first; otherwise the VIP center opens
                // with the source tag "share".
                RegisterAndLoginActivity.start(getContext(), true, false);
            } else {
                VipCenterActivity.start(getContext(), "share");
            }
            StatUtils.recordEvent(20212);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    /**
     * Lets code outside the SeekBar end a seek with the same steps as a finished drag.
     */
    public void notifySeekEnd() {
        if(seekBar==null){
            return;
        }
        onStopTrackingTouch(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The listener is told before the config check, so it hears every seek end even when
        // nothing replays.
        if (seekListener != null){
            seekListener.onSeekFinished();
        }
        if(!FilmRenderManager.getInstance().configApplied){
            seeking = false;
            return;
        }
        player.stop();
        // A drop on the very end is stepped back one frame so prepare starts on the last shown
        // frame; e.g. totalFrames 250 and frameOffset 38 in range mode give prepareRange(start,
        // end, 287).
        if (seekBar.getProgress() == totalFrames) {
            if (loading) {
                prepareFrame(seekBar.getProgress()-1);
            } else {
                prepareRange(startFrame, endFrame,frameOffset + seekBar.getProgress()-1);
            }
        } else {
            if (loading) {
                prepareFrame(seekBar.getProgress());
            } else {
                prepareRange(startFrame, endFrame, frameOffset + seekBar.getProgress());
            }
        }
        // Marked playing now although the player only starts in onPrepareReady; sessionActive is
        // left as it was.
        playing = true;
        setPlayButtonState(true);
        seeking = false;

    }

    public synchronized void prepareAndPlay(){
        // If the surface is not ready startPlayback returns, and loading staying true makes
        // onSurfaceTextureAvailable start it later.
        loading = true;
        startPlayback();
    }

    public synchronized void loadVideo(String jsonStr,int startFrame,int endFrame){
        loading = false;
        // New JSON is parsed only while the config is unapplied; otherwise the stored value is
        // kept.
        if(!FilmRenderManager.getInstance().configApplied&&jsonStr!=null) {
            jsonValue = ShortFilmJsonUtil.parseJsonValue(jsonStr);
        }
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        if(endFrame-startFrame!=0){
            rangeSelected = true;
        }
        // Like prepareAndPlay, this waits for the surface when it is not ready, using the stored
        // frames.
        playRange(startFrame,endFrame);
    }

    public void setChannelVolume(int channelIndex,float channelVolume){
        player.setVolume(channelIndex,channelVolume);
    }

    @Override
    public void onSurfaceTextureAvailable() {
        surfaceReady = true;
        // Set up before the listener check so the draw thread exists even when the listener takes
        // over the surface.
        player.setupDrawThread();
        // A listener reporting the surface as handled suppresses automatic playback.
        if (surfaceListener!=null&&surfaceListener.isSurfaceHandled()) {
            return;
        }
        if (loading==true) {
            startPlayback();
        } else {
            playRange(startFrame, endFrame);
        }
    }

    @Override
    public void onSurfaceTextureDestroyed() {
        // Clearing this turns startPlayback and playRange into no-ops until the surface returns.
        surfaceReady = false;
        player.destroy();
        player.destroyDrawThread();
        if (surfaceListener != null) {
            surfaceListener.onSurfaceDestroyed();
        }
    }

    private synchronized void startPlayback() {
        if (!surfaceReady) {
            return;
        }
        if(!FilmRenderManager.getInstance().configApplied&&jsonValue!=null){
            FilmRenderManager.getInstance().updateUserConfig(jsonValue);
        }
        loading = true;
        // Whole-film mode maps seek positions straight to player frames.
        frameOffset = 0;
        player.reset();
        this.playFromStart();
        // Read after prepare is requested; onPrepareReady then uses it as the seek bar max.
        totalFrames = player.getFrameCount();

    }

    public synchronized void playRange(int startFrame,int endFrame) {
        if (!surfaceReady) {
            return;
        }
        if(!FilmRenderManager.getInstance().configApplied&&jsonValue!=null){
            FilmRenderManager.getInstance().updateUserConfig(jsonValue);
        }
        // A range with equal ends counts as unselected: no pre-roll, and the seek bar spans
        // getSegmentFrameCount(start, end).
        if(endFrame-startFrame!=0){
            rangeSelected = true;
        }else {
            rangeSelected = false;
        }
        loading = false;
        player.stop();
        player.reset();
        final int segmentFrameCount = player.getSegmentFrameCount(startFrame, endFrame);
        if(!rangeSelected){
            frameOffset = 0;
            totalFrames = segmentFrameCount;
        }else {
            // 从片段开始前2.5秒处开始播放
            int frame = player.getSegmentFrameCount(startFrame,startFrame);
            // E.g. 25 fps and frame 100: 2.5 * 25 = 62.5 truncates to 62, offset = 38, so seek
            // position 0 is player frame 38; a frame under 62 gives offset 0.
            frameOffset = Math.max(0, frame-(int)(2.5*renderContext.getFrameRate()));
            // The seek bar length leaves out the skipped pre-roll frames.
            totalFrames = segmentFrameCount - frameOffset ;
        }
        seekBar.setMax(totalFrames);
        playRangeInternal(startFrame,endFrame);
    }

    public int getStartFrame(int frame){
        if(player==null)
            return 0;
        return player.getStartFrameIndex(frame);
    }

    public void setSeekBarProgress(int progress){
        if(seekBar!=null){
            seekBar.setProgress(progress);
        }
    }

    @Override
    public void onPrepareReady() {
        seekBar.setMax(totalFrames);
        totalPlayTimeText.setText("00:00");
        currentPlayTimeText.setText("00:00");

        // Locks the same monitor as the synchronized load and play methods so start does not
        // interleave with a new prepare.
        synchronized (this) {
            player.start();
        }
        // Volumes are applied after start, on every prepare.
        applyVolumes();
        if (totalDurationVisible && !fullScreen) {
            showTotalDuration();
        }
        // Duration is published in whole seconds, truncated.
        ShortFilmJSONManager.INS.setVideoDuration(getTotalDurationSecond());
        if (prepareListener != null) {
            prepareListener.onPrepared();
        }
    }

    @Override
    public void willDrawFrame(final int frame) {
        // May arrive off the main thread, so all view work is posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(!seeking){
                    // frame is a player frame; e.g. frame 100 with offset 38 puts the thumb at 62.
                    seekBar.setProgress(frame-frameOffset);
                }
                if (frameListener != null) {
                    frameListener.onFrame(frame);
                }
                String totalDurationString = formatDuration(totalFrames,
                        frameRate);
                String currentDurationString = formatDuration(frame-frameOffset,
                        frameRate);
                totalPlayTimeText.setText(totalDurationString);
                currentPlayTimeText.setText(currentDurationString);
                // Position totalFrames - 1 is the last frame: the bar is pushed to its end, both
                // labels show the full length, and clearing sessionActive makes the next play tap
                // start over.
                if(frame-frameOffset==totalFrames-1){
                    seekBar.setProgress(player.getFrameCount());
                    totalPlayTimeText.setText(totalDurationString);
                    currentPlayTimeText.setText(totalDurationString);
                    playing = false;
                    sessionActive = false;
                    pausePlayback();
                    showControls();
                }
            }
        });
    }

    private String formatDuration(long frame, double frameRate) {
        // Truncates to whole seconds: 62 frames at 25 fps is 2.48 s, shown as 2.
        long duration = (long) (frame / frameRate);
        return TimeFormatter.formatDuration(duration);
    }

    public String getTotalDuration(){
        long duration = (long) (totalFrames / frameRate);
        return TimeFormatter.formatDuration(duration);
    }

    public int getTotalDurationSecond(){
        return (int) (totalFrames / frameRate);
    }

    public void applyVolumes() {
        if (player == null) {
            return;
        }
        int count = ShortFilmJSONManager.INS.getScenariosSize();
        // Index i is both the scenario position and the player channel, so non-video entries are
        // skipped without shifting later channels.
        for (int i = 0; i < count; i++) {
            ScenariosJSONBean scenarios = ShortFilmJSONManager.INS.getScenariosJSONBean(i);
            if ("video".equals(scenarios.type)) {
                VideoJSONBean videoData = (VideoJSONBean) scenarios.data;
                // Global mute overrides each clip's volume with 0.
                if(ShortFilmJSONManager.INS.getMuteStatus()){
                    player.setVolume(i, 0.0);
                }else {
                    player.setVolume(i, videoData.volume);
                }
            }
        }

    }

    /**
     * startTime is a frame index (0 or a seek position); onPreparing fires before each prepare.
     */
    private void prepareFrame(int startTime) {
        if (prepareListener != null) {
            prepareListener.onPreparing();
        }
        player.prepare(startTime);
    }


    /**
     * startTime is a player frame, usually frameOffset plus a seek position.
     */
    private void prepareRange(int startFrame,int endFrame,int startTime){
        if(prepareListener!=null){
            prepareListener.onPreparing();
        }
        if(player!=null){
            player.prepare(startFrame,endFrame,startTime);
        }
    }

    private void playFromStart() {
        if(!FilmRenderManager.getInstance().configApplied){
            return;
        }
        // State and button change before prepare; the player starts later in onPrepareReady.
        playing = true;
        sessionActive = true;
        setPlayButtonState(true);
        player.stop();
        prepareFrame(0);
    }

    private void playRangeInternal(int startFrame,int endFrame){
        if(!FilmRenderManager.getInstance().configApplied){
            return;
        }
        playing = true;
        sessionActive = true;
        setPlayButtonState(true);
        player.stop();
        // Starts at frameOffset, the pre-roll point.
        prepareRange(startFrame, endFrame,frameOffset);
    }

    public void pausePlayback() {
        // No-op unless playing; sessionActive stays set so resumePlayback can continue.
        if (!FilmRenderManager.getInstance().configApplied||!playing){
            return;
        }
        playing = false;
        setPlayButtonState(false);
        player.pause();
    }

    public void resumePlayback() {
        // Needs a paused session and a ready surface.
        if (!FilmRenderManager.getInstance().configApplied||playing||!sessionActive){
            return;
        }
        if (!surfaceReady) {
            return;
        }
        playing = true;
        setPlayButtonState(true);
        player.resume();
    }

    public void releasePlayer() {
        // Clears both flags so the next play tap prepares from scratch; surfaceReady is untouched.
        playing = false;
        sessionActive = false;
        setPlayButtonState(false);
        player.destroy();
    }

    public void setOnSurfaceTextureListener(SurfaceListener listener) {
        surfaceListener = listener;
    }

    public void setOnPrepareCallback(PrepareListener listener) {
        prepareListener = listener;
    }

    public void setOnFrameChangeListener(FrameListener listener) {
        frameListener = listener;
    }

    public void setOnProgressBarChangedCallback(SeekListener listener) {
        seekListener = listener;
    }

    public void setOnFullScreenClickCallback(FullScreenListener listener) {
        fullScreenListener = listener;
    }

    /**
     * Returning true from isSurfaceHandled makes onSurfaceTextureAvailable skip automatic
     * playback.
     */
    public interface SurfaceListener {
        boolean isSurfaceHandled();

        void onSurfaceDestroyed();
    }

    /**
     * onPreparing comes before every prepare request; onPrepared after the player is started.
     */
    public interface PrepareListener {
        void onPrepared();

        void onPreparing();
    }

    /**
     * Receives the raw player frame, not the seek position.
     */
    public interface FrameListener {
        void onFrame(int frameNumber);
    }

    /**
     * Called at each seek end, including notifySeekEnd, before any replay.
     */
    public interface SeekListener {
        void onSeekFinished();
    }

    /**
     * Called after the box updates its own full-screen state and buttons.
     */
    public interface FullScreenListener {
        void onFullScreenEnter();

        void onFullScreenExit();
    }

    public PreviewPlayer getPreviewPlayer() {
        return player;
    }

}
