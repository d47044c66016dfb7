/*
 * Preview box for film dramas. It renders a single scenario or a whole drama through a GL film
 * view and keeps an AudioController in step with it. Each load first stops and releases what was
 * playing, builds a SectionBean through RenderAdapter, and hands it to the view with a new
 * PreviewCallback. That callback forwards section data and progress to the AudioController and
 * posts button changes through the shared handler. Clicks on the play button or the view go
 * through onClick to the playback helpers and the FilmPreviewListener. An optional touch listener
 * turns horizontal drags into slide events while the view is not ready.
 */
package cn.galvivo.modules.studio.util.render.preview.video;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.modules.studio.util.render.preview.PreviewBoxView;
import cn.galvivo.modules.studio.util.render.preview.RenderAdapter;
import cn.galvivo.modules.studio.util.render.sound.video.AudioController;
import cn.galvivo.server.bean.film.Drama;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.event.Analytics;

import com.galmelix.zhang.gles20.bean.section.SectionBean;
import com.galmelix.zhang.gles20.bean.section.SectionDataBean;
import com.galmelix.zhang.gles20.callback.SectionCallback;
import com.galmelix.zhang.gles20.utils.TypeStop;
import com.galmelix.zhang.gles20.view.GLES20SurfaceFilmView;

import java.util.ArrayList;
import java.util.List;

public class FilmPreviewBox extends PreviewBoxView {

    public interface SlideListener {
        void onSlideBegin();

        void onSlideMove(float dx);

        void onSlideEnd();
    }

    public interface FilmPreviewListener {
        void onPlay();

        void onPause();

        void onFinish();

        void onTap();

        void onRectChanged(int left, int top, int right, int bottom);
    }

    /**
     * One instance per loaded item. It captures, at load time, the drama, the target index and
     * whether to start audio on completion.
     */
    public class PreviewCallback implements SectionCallback<SectionDataBean> {

        private boolean syncAudio = false;
        private Scenario scenario;
        private int index;
        private Drama drama;
        private SectionBean procedure;
        /**
         * When true, the first onSectionsAdded batch is dropped and the flag cleared, so later
         * batches reach the sound controller; both load methods pass false.
         */
        private boolean skipNextFrames = false;

        public PreviewCallback(SectionBean procedure, Scenario scenario, boolean syncAudio, int index, Drama drama, boolean skipNextFrames) {
            this.procedure = procedure;
            this.scenario = scenario;
            this.syncAudio = syncAudio;
            this.index = index;
            this.drama = drama;
            this.skipNextFrames = skipNextFrames;
        }

        /**
         * Leaves scenario null, so onComplete plays the drama's scenarios unchanged.
         */
        public PreviewCallback(SectionBean procedure, boolean syncAudio, int index, Drama drama, boolean skipNextFrames) {
            this.procedure = procedure;
            this.syncAudio = syncAudio;
            this.index = index;
            this.drama = drama;
            this.skipNextFrames = skipNextFrames;
        }


        @Override
        public void onStop(TypeStop type) {
            soundController.stop();
            // Stopping the sound happens directly, while the button and listener updates run later
            // through the handler created in init.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showPlayButton();
                    if (listener != null)
                        listener.onFinish();
                }
            });
        }

        @Override
        public void onComplete() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hidePlayButton();
                }
            });
            // Audio is started only for items loaded with syncAudio set.
            if (syncAudio) {
                // The previewed scenario is appended or replaces the one at its index
                List<Scenario> scenarios = new ArrayList<>();
                scenarios.addAll(drama.getScenarios());
                // An index equal to the list size appends, and any smaller index replaces. With
                // three scenarios, index 3 adds a fourth and index 1 replaces the second; a larger
                // index makes set throw. The drama's own list is untouched because edits go to the
                // copy.
                if (scenario != null)
                    if (index == scenarios.size())
                        scenarios.add(scenario);
                    else scenarios.set(index, scenario);
                soundController.startAudio(drama.getAudios()
                        , scenarios, index, drama.getMvMode());
            }
        }

        @Override
        public void onSectionsAdded(List<SectionDataBean> list, int sectionIndex) {
            if (skipNextFrames) {
                skipNextFrames = false;
                return;
            }
            soundController.updateSection(list, sectionIndex);
        }

        @Override
        public void onSectionsReady(int sectionIndex, List<SectionDataBean> list, int active, int total) {
            // Progress is handed on together with the listener and the sync flag, so the
            // controller can report to the UI itself.
            soundController.renderFrame(sectionIndex, list, active, total, listener, syncAudio);
        }
    }

    private GLES20SurfaceFilmView filmView;
    private FilmPreviewListener listener;
    private AudioController soundController;
    private SlideListener slideListener;
    /**
     * Only style 2 changes anything, in applyPlayBtnStyle; any other value leaves the button as
     * laid out.
     */
    private int playBtnStyle = 1;//2：播放按钮背景透明，覆盖整个播放区域
    /**
     * Chooses what a tap on the film view does: resume when true, full stop and release when
     * false.
     */
    private boolean canPause = true;
    /**
     * Gates showPlayButton.
     */
    private boolean playBtnVisible = true;

    class SlideTouchListener implements OnTouchListener {

        private float lastX;
        private float downX;
        private boolean slide = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN://按下
                    lastX = event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // While the view reports ready, moves are ignored, and lastX is not updated
                    // either.
                    if (FilmPreviewBox.this.isPlaying()) {
                        return false;
                    }
                    float currentX = event.getX();
                    // A slide starts once one move step exceeds 5 px either way, and downX is set
                    // at that point. Offsets are therefore measured from where the slide began,
                    // not from touch-down. For example, down at 100, then 107 begins with offset
                    // 0, and then 120 reports 13.
                    if (slide || (currentX - lastX) > 5 || (lastX - currentX) > 5) {
                        if (!slide) {
                            slide = true;
                            // slideListener is non-null here because this touch listener is
                            // installed only by setOnSlideListener.
                            slideListener.onSlideBegin();
                            downX = currentX;
                        }
                        slideListener.onSlideMove(currentX - downX);
                    }
                    lastX = currentX;
                    break;
                case MotionEvent.ACTION_UP:
                    if (slide) {
                        slide = false;
                        slideListener.onSlideEnd();
                        // Consuming the up event after a slide keeps it from becoming a click,
                        // while returning false elsewhere lets the view's normal click handling
                        // run.
                        return true;
                    }
                    break;
            }
            return false;
        }

    }

    public FilmPreviewBox(Context context) {
        super(context);
    }

    public FilmPreviewBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FilmPreviewBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.film_preview_box, this, true);
        filmView = (GLES20SurfaceFilmView) this.findViewById(R.id.show_view);
        filmView.setOnClickListener(this);
        imageView = (ImageView) this.findViewById(R.id.play);
        imageView.setOnClickListener(this);
        handler = new Handler();

        soundController = new AudioController();

    }

    public void setCanPause(boolean canPause) {
        this.canPause = canPause;
    }

    public void hidePlayButton() {
        imageView.setVisibility(INVISIBLE);
    }

    public void showPlayButton() {
        if (playBtnVisible) {
            imageView.setVisibility(VISIBLE);
        }
    }

    /**
     * @param style 2：播放按钮背景透明，覆盖整个播放区域
     */
    public void setPlayBtnStyle(int style) {
        this.playBtnStyle = style;
    }

    public void setOnSlideListener(SlideListener listener) {
        slideListener = listener;
        filmView.setOnTouchListener(new SlideTouchListener());
    }

    @Override
    public void onClick(View v) {
        if (v == imageView) {

            // Whichever branch runs, listener.onPause is called afterwards.
            if (filmView.isDone())
                pausePlayback();
            else {
                if (listener != null) listener.onPlay();
            }
            if (listener != null) listener.onPause();
        } else if (v == filmView) {
            // In both cases the button is then shown and the listener told of the tap.
            if (canPause) {
                Analytics.reportTimedEventStepOnly(110500, 110502);
                resumePlayback();
            } else {
                stopPlayback();
            }
            showPlayButton();
            if (listener != null)
                listener.onTap();
        }
    }

    public void loadScenario(Drama drama, Scenario scenario, boolean playAudio, float start, int position, boolean isMvMode) {
        stopPlayback();
        // A negative position means append after the drama's last scenario. With four scenarios,
        // -1 becomes index 4.
        int tmpPos = position < 0 ? drama.getScenarios().size() : position;
        SectionBean procedure = RenderAdapter.INS.getProcedure(scenario, isMvMode);
        // With no clips nothing is added, but the previous item has already been stopped and
        // released.
        if (EmptyCheckUtil.hasCollectionItems(procedure.getClips())) {
            filmView.addItem(
                    new PreviewCallback(
                            procedure
                            , scenario
                            , playAudio
                            , tmpPos
                            , drama
                            , false)
                    , procedure
                    , 0, (int) (start * 15));
        }
    }

    /**
     * 不依赖保存的快照，直接用剧本、音频进行生成、渲染
     *
     * @param drama
     */
    public void loadDrama(Drama drama) {
        // Plays from the first position at offset 0, with audio both requested and synced on
        // completion.
        loadDrama(drama, true, 0, true, 0);
    }


    private void loadDrama(Drama drama, boolean playAudio, int position, boolean syncAudio, int start) {
        stopPlayback();
        SectionBean procedure = RenderAdapter.INS.getProcedure(drama, position, playAudio, false);
        if (EmptyCheckUtil.hasCollectionItems(procedure.getClips())) {
            filmView.addItem(
                    new PreviewCallback(
                            procedure
                            , syncAudio
                            , position
                            , drama
                            , false)
                    , procedure
                    , 0, start);
        }
    }


    public boolean isPlaying() {
        // Reports the film view's ready state, which also blocks sliding in SlideTouchListener.
        return filmView.isReady();
    }

    private void resumePlayback() {
        soundController.pause();
        filmView.start();
    }

    private void pausePlayback() {
        hidePlayButton();
        soundController.resume();
        filmView.stop();
    }

    public void stopPlayback() {
        // Audio is stopped before the view is released, and every load method calls this first.
        soundController.stop();
        filmView.release();
    }

    public void applyPlayBtnStyle() {
        // The view is fitted first, so the button's height below copies the fitted height.
        filmView.fitToScreenWidth();
        switch (playBtnStyle) {
            case 2: {
                imageView.setImageResource(R.drawable.transparent_bg);
                // The cast requires the button's parent to be a RelativeLayout.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                lp.height = filmView.getLayoutParams().height;
                break;
            }
        }
    }

    public void setOnPreviewBoxLisener(FilmPreviewListener listener) {
        this.listener = listener;
    }

}
