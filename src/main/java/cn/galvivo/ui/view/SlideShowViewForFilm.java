/*
 * Plays a film preview by loading scenarios into a FilmRenderHandler and keeping a
 * SlideAudioPlayer in step with the frames it renders. The start methods set the previewing flag,
 * hand scenarios to the renderer, start the base view and then start the audio. The pause, resume
 * and stop methods change the flag, the base view and the audio together. Each render callback
 * reaches an inner listener, which on section and transition frames changes audio only while
 * previewing is true, and then forwards the same call to the optional preview listener.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.FilmDefaults;
import cn.galvivo.modules.studio.util.slide.audio.SlideAudioPlayer;
import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.modules.studio.util.slide.render.handler.film.ExpressSection;
import cn.galvivo.modules.studio.util.slide.render.handler.film.FilmRenderHandler;
import cn.galvivo.modules.studio.util.slide.render.handler.film.FilmRenderHandler.FilmListener;
import cn.galvivo.modules.studio.util.slide.render.handler.film.FrameInfo;
import cn.galvivo.server.bean.film.Drama;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.Transition;
import cn.galvivo.ui.activity.hanlder.SlideConfFactory;

import java.util.ArrayList;
import java.util.List;

public class SlideShowViewForFilm extends SlideShowView {
    private FilmListener previewListener;
    private boolean previewing = false;
    /** 设置是否在预览的时候附加片尾**/
    private boolean previewWithTail = false;
    /** 固定的片尾场景**/
    private Scenario tailScenario = null;

    /**
     * Field initializers have already created sectionRenderer and renderListener when this body
     * runs, so the listener can be attached before the renderer is handed to the base view.
     */
    public SlideShowViewForFilm(Context context, AttributeSet attrs) {
        super(context, attrs);
        sectionRenderer.setListener(renderListener);
        super.setRenderer(sectionRenderer);

        audioController = new SlideAudioPlayer();

    }

    /**
     * Receives every render callback and forwards each one to previewListener when one is set.
     * fadeFrames is the length of the volume ramp at each end of a section, and holdFrames is the
     * window in which the complement fades out.
     */
    private FilmListener renderListener = new FilmListener() {
        private final int fadeFrames = 15;
        private final int holdFrames = 45;

        @Override
        public void onSectionFrame(int msec, int progress, List<ExpressSection> sections, FrameInfo sectionInfo) {
            if(previewing) {
                int sectionIndex = sectionInfo.getSectionIndex();
                ExpressSection section = sectionInfo.getSection();
                int frameInSection = sectionInfo.getFrameInSection();

                // Voice volume of the current section, and its complement passed to updateFade. A
                // voice volume of 0.8 gives a complement of 0.2. nextSectionComplement is the following
                // section's complement, or 0 for the last section.
                float audioVolume = getSectionVolume(section);
                float nextAudioVolume = 1 - audioVolume;
                float nextSectionComplement = 0;
                if (sectionIndex < sections.size() - 1) {
                    ExpressSection nextSection = sections.get(sectionIndex + 1);
                    nextSectionComplement = 1 - getSectionVolume(nextSection);
                }
                int sectionFrameCount = section.getFrameCount();


                // 渐显渐暗
                // Fade-in scales the voice volume, for example 0.8 * 0.4 = 0.32 at frame 6. The
                // complement also fades in, but only in the first section.
                if (frameInSection < fadeFrames) {
                    float ratio = 1f * frameInSection / fadeFrames;
                    audioVolume *= ratio;
                    if (sectionIndex == 0) { //首段有效
                        nextAudioVolume *= ratio;
                    }
                } else if (sectionFrameCount - frameInSection < fadeFrames) {
                    // Fade-out over the last 15 frames. With 100 frames and frameInSection 95, 5
                    // frames remain and ratio is (15 - 5) / 15 = 0.667, so the voice drops to a
                    // third of its level and the complement moves two thirds of the way toward the
                    // next section's complement.
                    float ratio = 1f * (fadeFrames - (sectionFrameCount - frameInSection)) / fadeFrames;
                    audioVolume -= ratio * audioVolume;
                    nextAudioVolume += ratio * (nextSectionComplement - nextAudioVolume);
                }
                // Scales the complement down as msec minus progress nears zero: a gap of 9 keeps 9
                // / 45 = 0.2 of its value. A gap of 45 or more leaves it unchanged.
                if (msec - progress < holdFrames) {
                    nextAudioVolume *= 1f * (msec - progress) / holdFrames;
                }

                // Both levels are computed afresh on each frame rather than accumulated, so the
                // audio follows the current frame even after frames are skipped.
                audioController.updateFade(nextAudioVolume);
                audioController.setScenarioVolume(audioVolume, sectionIndex);

                Transition transition = sectionInfo.getTransition();
                // During an overlay transition the next section overlaps this one, so its own
                // voice volume gets the same fade-in and fade-out ramp and is set at its own
                // index. The complement is not touched here.
                if (transition != null && transition.getType() == Transition.TransOverlay && sectionInfo.getTransitionFrame() >= 0 && sectionInfo.nextSection != null) {
                    int nextSectionIndex = sectionInfo.getNextSectionIndex();
                    ExpressSection nextSection = sectionInfo.getNextSection();
                    int nextFrameInSection = sectionInfo.getNextFrameInSection();

                    float nextVolume = getSectionVolume(nextSection);
                    int nextSectionFrameCount = nextSection.getFrameCount();
                    if (nextFrameInSection < fadeFrames) {
                        float ratio = 1f * nextFrameInSection / fadeFrames;
                        nextVolume *= ratio;
                    } else if (nextSectionFrameCount - nextFrameInSection < fadeFrames) {
                        float ratio = 1f * (fadeFrames - (nextSectionFrameCount - nextFrameInSection)) / fadeFrames;
                        nextVolume -= ratio * nextVolume;
                    }
                    audioController.setScenarioVolume(nextVolume, nextSectionIndex);
                }


            }

            if(previewListener != null) {
                previewListener.onSectionFrame(msec, progress, sections, sectionInfo);
            }
        }

        // Section sounds are triggered only while previewing, but the frame is forwarded either
        // way.
        @Override
        public void onTransitionFrame(ExpressSection ds, int frameNum) {
            if(previewing) {
                audioController.playScenarioSound(ds, frameNum);
            }
            if(previewListener != null) {
                previewListener.onTransitionFrame(ds, frameNum);
            }
        }

        @Override
        public void onStart() {
            if(previewListener != null) {
                previewListener.onStart();
            }
        }

        // Stops the audio and clears previewing before the listener runs, so a listener that
        // starts a new preview from onFinish is not undone by this method.
        @Override
        public void onFinish() {
            audioController.stopAll();
            previewing = false;
            if(previewListener != null) {
                previewListener.onFinish();
            }
        }

        // Clears previewing so that later frames leave the volumes alone.
        @Override
        public void onError(SlideException error) {
            previewing = false;
            if(previewListener != null) {
                previewListener.onError(error);
            }
        }
    };

    private FilmRenderHandler sectionRenderer = new FilmRenderHandler();
    private SlideAudioPlayer audioController;

    /**
     * Sizes the view to the full screen width and a height with the aspect ratio of
     * FilmDefaults.wideLargeFrame. For a 1080-wide screen and a 1280 by 720 frame, 1080 * 720 /
     * 1280 = 607.5 is truncated to 607. The layout params must already be RelativeLayout params,
     * or the cast throws ClassCastException.
     */
    public void resetRenderer() {
        Rect screenRect = MyApplication.getScreenRect();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        lp.width = screenRect.width();
        // 使用标准的高宽比例
        lp.height = (int) (1f * screenRect.width() * FilmDefaults.wideLargeFrame.height() / FilmDefaults.wideLargeFrame.width());
        setLayoutParams(lp);
    }

    public void setPreviewWithTail(boolean flag) {
        previewWithTail = flag;
    }

    /**
     * Transitions are enabled only when setPreviewWithTail(true) was called and the scenario's
     * type is 1; the withTail argument plays no part in that. With withTail, the shared tail
     * scenario is created on first use, its frame count is adjusted to this scenario's transition
     * on every call, and it is inserted at index 0, ahead of the scenario. The audio moves to
     * seekTo only when needSeekMp3 is true, and only after the renderer has started.
     */
    public void startScenario(final Scenario scenario, boolean needSeekMp3, float seekTo, boolean withTail) {
        previewing = true;
        List<Scenario> scenarios = new ArrayList<Scenario>();
        scenarios.add(scenario);

        boolean needTrans = previewWithTail && scenario.getType() == 1;

        // 附加片尾
        if(withTail) {
            if(tailScenario == null) {
                tailScenario = SlideConfFactory.createDefaultScenario();
            }
            SlideConfFactory.adjustFrameCount(tailScenario, scenario.getTransition());
            scenarios.add(0, tailScenario);
        }

        sectionRenderer.setScenarios(scenarios, needTrans);
        super.start();
        if (needSeekMp3) {
            audioController.playFrom(seekTo);
        }
    }

    /**
     * Previews every scenario of the drama with transitions enabled, and starts the audio without
     * seeking.
     */
    public void startDrama(Drama drama){
        previewing = true;

        sectionRenderer.setScenarios(drama.getScenarios(), true);
        super.start();
        audioController.play();
    }


    /**
     * Pairs with resumePreview. Previewing is cleared first, so no frame callback changes volumes
     * while the renderer and the audio are paused.
     */
    public void resetState() {
        previewing = false;
        super.pause();
        audioController.pauseAll();
    }


    public void resumePreview() {
        previewing = true;
        super.resume();
        audioController.resumeAll();
    }

    /**
     * Despite the name, ends the run through finish() and stopAll() instead of pausing it.
     */
    public void pausePreview() {
        previewing = false;
        super.finish();
        audioController.stopAll();
    }


    /**
     * Returns 0 for a null section, and also when the scenario's hasVoice is null or false. Only a
     * true flag reads the user's volume.
     */
    private float getSectionVolume(ExpressSection section) {
        if(section == null) return 0;
        float audioVolume = 0;
        Boolean hasVoice = section.getScenario().getHasVoice();
        if(hasVoice != null && hasVoice == true) {
            audioVolume = section.getUserInput().getAudioVolume();
        }
        return audioVolume;
    }



    public FilmListener getOnPreviewListener() {
        return previewListener;
    }


    /**
     * Only one listener is kept. A new one replaces the old, and null stops the forwarding.
     */
    public void setOnPreviewListener(FilmListener listener) {
        previewListener = listener;
    }

}
