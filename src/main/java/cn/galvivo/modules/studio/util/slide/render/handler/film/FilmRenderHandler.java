/*
 * Renders a film frame by frame from a list of scenarios. setScenarios copies the scenarios and
 * the reverse flag. start turns them into sections with SectionBuilder, totals their frames and
 * readies two composite renderers and a transition handler; until start runs, frameTotal is 0 and
 * nothing is drawn. For each frame, computeFrameInfo finds the current section, any overlapping
 * next section and the active transition. drawFrame then alternates the two renderers by section
 * parity and paints the transition and the sections in a set stacking order. The listener is told
 * of the start, section frames, transitions, errors and the finish.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.film;

import android.graphics.Canvas;
import android.graphics.Paint;

import cn.galvivo.modules.studio.util.slide.exception.SlideException;
import cn.galvivo.modules.studio.util.slide.render.handler.SlideRenderHandler;
import cn.galvivo.modules.studio.util.slide.render.handler.film.layer.CompositeRenderer;
import cn.galvivo.modules.studio.util.slide.render.handler.film.layer.TransitionHandler;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.Transition;
import cn.galvivo.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class FilmRenderHandler extends SlideRenderHandler{

    private FilmListener listener;
    /**
     * Built by start; drawFrame never reaches it before then, because frameTotal stays 0.
     */
    private List<ExpressSection> sections;
    private int frameTotal;

    /**
     * Owned copy of the caller's list, cleared and refilled by setScenarios.
     */
    private List<Scenario> scenarios = new ArrayList<>();
    /**
     * The two renderers take turns: odd section indexes draw on primary and even ones on
     * secondary. One can hold the next section while the other shows the current one.
     */
    private CompositeRenderer primaryRenderer;
    private CompositeRenderer secondaryRenderer;
    private TransitionHandler transitionRenderer;

    /**
     * Passed to SectionBuilder when start builds the sections.
     */
    private boolean reverse = false;

    public boolean ready = false;

    /**
     * 配置电影模版片段
     * @param scenarios     模版片段列表
     * @param reverse       是否是朝前倒放
     */
    public void setScenarios(List<Scenario> scenarios, boolean reverse) {
        // Copying into the owned list means later changes to the caller's list have no effect, and
        // a null list leaves it empty. Sections are only rebuilt in start, so a change made after
        // start needs another start.
        this.scenarios.clear();
        if (scenarios != null)
            this.scenarios.addAll(scenarios);

        this.reverse = reverse;
    }

    public void setListener(FilmListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        // Rebuilds sections from the current scenarios and reverse flag. Existing renderers are
        // reused and their layers re-initialised.
        sections = SectionBuilder.buildSections(scenarios, reverse);
        frameTotal = SectionBuilder.totalFrames(sections);

        initRenderers();
        // Resets the inherited frame counter for the new run.
        currentFrame = 0;
    }

    @Override
    public boolean renderFrame(Canvas canvas, int frameIndex) {
        boolean hasNext = false;
        // Drawing time goes to the debug log. A SlideException is passed to the listener as an
        // error and returns false without onFinish. Otherwise onFinish fires once drawFrame
        // reports no next frame.
        try{
            long beginTime = System.currentTimeMillis();
            hasNext = drawFrame(canvas, frameIndex);
            DebugLog.print("draw fram cost: " + (System.currentTimeMillis() - beginTime));
        } catch (SlideException e) {
            e.printStackTrace();
            if (listener != null){
                listener.onError(e);
            }
            return false;
        }
        if (!hasNext){
            if (listener != null){
                listener.onFinish();
            }
        }
        return hasNext;
    }

    public boolean drawFrame(Canvas canvas, int frameIndex) throws SlideException {
        boolean hasNext = true;
        // With no frames, including before start, nothing is drawn.
        if (frameTotal <= 0){
            return false;
        }
        // Out-of-range indexes and the final index are clamped to the last frame, which is still
        // drawn but reported as having no successor. Example: with 100 frames, index 99 or 150
        // draws frame 99 and returns false.
        if (frameIndex >= frameTotal - 1 || frameIndex < 0){
            hasNext = false;
            frameIndex = frameTotal - 1;
        }
        // This check runs after the clamp, so a one-frame film also triggers onStart.
        if (frameIndex == 0 && listener != null){
            listener.onStart();
        }
        FrameInfo info = computeFrameInfo(frameIndex);

        // A null section means the index fell past every section's end in computeFrameInfo.
        if (info.getSection() == null){
            return false;
        }
        CompositeRenderer frontRenderer;
        CompositeRenderer backRenderer;
        // Section parity picks the renderer for the current section: even uses secondary and odd
        // uses primary. The other renderer serves the overlapping next section, which has the
        // opposite parity.
        if (info.getSectionIndex()%2 == 0){
            frontRenderer = secondaryRenderer;
        } else
            frontRenderer = primaryRenderer;

        if (frontRenderer == secondaryRenderer){
            backRenderer = primaryRenderer;
        } else
            backRenderer = secondaryRenderer;

        // When a renderer's updateFrame reports true, the listener is told and the renderer is
        // handed the section two places ahead. That is the next section of the same parity, so it
        // is the next one this renderer draws. attachSection ignores indexes past the end.
        if (frontRenderer.updateFrame(info.getSection(), info.getSectionIndex())){
            if (listener != null){
                listener.onTransitionFrame(info.getSection(), info.getSectionIndex());
            }
            attachSection(frontRenderer, info.getSectionIndex() + 2);
        }
        // Checked only while an overlay in-transition makes the next section overlap the current
        // one.
        if (info.getNextSection() != null && backRenderer.updateFrame(info.getNextSection(), info.getNextSectionIndex())){
            if (listener != null){
                listener.onTransitionFrame(info.getNextSection(), info.getNextSectionIndex());
            }
            attachSection(backRenderer, info.getNextSectionIndex() + 2);
        }
        // When the transition handler reports an update, it starts the out-transition of the
        // section after the current one; indexes past the end are skipped.
        if (transitionRenderer.updateFrame(info)){
            attachTransition(transitionRenderer, info.getSectionIndex() + 1);
        }

        boolean frontObjectFirst = true;
        // Whatever is drawn first lies beneath. By default the current section is drawn first and
        // the next section over it. An overlay transition with TransNextDown swaps them, so the
        // next section lies beneath. The transition's frame, overlay and end passes are drawn
        // before, between and after the two sections.
        if (info.getTransition() != null && info.getTransition().getType() == Transition.TransOverlay && info.getTransition().getScenarioOrder() == Transition.TransNextDown){
            frontObjectFirst = false;
        }
        transitionRenderer.renderFrame(canvas, info);

        if (frontObjectFirst){
            frontRenderer.draw(canvas, info.getSection(), info.getFrameInSection(), frameIndex);
        } else {
            backRenderer.draw(canvas, info.getNextSection(), info.getNextFrameInSection(), frameIndex);
        }

        transitionRenderer.renderOverlay(canvas, info);

        if (frontObjectFirst){
            backRenderer.draw(canvas, info.getNextSection(), info.getNextFrameInSection(), frameIndex);
        } else {
            frontRenderer.draw(canvas, info.getSection(), info.getFrameInSection(), frameIndex);
        }

        transitionRenderer.renderEnd(canvas, info);

        if (null != info.getSection().getReversed() && info.getSection().getReversed()) {
            // 黑边
            drawLetterbox(canvas);
        }

        // Reported after drawing, with the full section list and the computed frame info.
        if (listener != null){
            listener.onSectionFrame(frameTotal, frameIndex, sections, info);
        }
        return hasNext;
    }

    /**
     * Created on first use by drawLetterbox and reused afterwards.
     */
    private Paint overlayPaint = null;

    private void drawLetterbox(Canvas canvas) {
        if (null == overlayPaint) {
            overlayPaint = new Paint();
            overlayPaint.setARGB(255, 0, 0, 0);
        }
        // Each bar covers 12.175% of the height. On a 1000-pixel canvas the bars cover rows 0 to
        // 121.75 and 878.25 to 1000.
        canvas.drawRect(0, 0, canvas.getWidth(), (float) (canvas.getHeight()*0.12175), overlayPaint);
        canvas.drawRect(0, (float) (canvas.getHeight()*0.87825), canvas.getWidth(), canvas.getHeight(), overlayPaint);
    }

    private void attachSection(CompositeRenderer renderer, int sectionIndex){
        if (sectionIndex >= sections.size()){
            return;
        }
        ExpressSection section  = sections.get(sectionIndex);
        renderer.setSection(section);
    }
    private void attachTransition(TransitionHandler handler, int sectionIndex){
        if (sectionIndex >= sections.size()){
            return;
        }
        ExpressSection section  = sections.get(sectionIndex);
        handler.startTransition(section.getTransOut());
    }

    /**
     * Walks the sections in order, keeping the end of the previous one. A section with an overlay
     * in-transition starts that transition's last-frame count earlier, so it overlaps its
     * predecessor. The first section whose end passes frameIndex becomes the current one, so
     * overlapping frames are always credited to the earlier section.
     */
    private FrameInfo computeFrameInfo(int frameIndex){
        int lastSectionEnd = 0;
        int frameStartInSection = 0;
        FrameInfo info = new FrameInfo();
        int sectionIndex = 0;
        while (sectionIndex < sections.size()){
            ExpressSection section = sections.get(sectionIndex);
            if (section.getTransIn() != null && section.getTransIn().getType() == Transition.TransOverlay){
                // Example: section 0 has 100 frames, and section 1 has 80 frames and an overlay
                // in-transition with last-frame count 20. Section 1 then runs from 80 to 160, and
                // frame 90 lands in section 0 at offset 90.
                lastSectionEnd -= section.getTransIn().getLastFrameCount();
            }
            frameStartInSection = lastSectionEnd;
            int frameCount = section.getFrameCount();
            lastSectionEnd += frameCount;
            if (lastSectionEnd > frameIndex) {
                //attach current section
                info.section = section;
                info.sectionIndex = sectionIndex;
                info.frameInSection = frameIndex - frameStartInSection;
                //attach next section
                if (sectionIndex < sections.size() - 1){
                    ExpressSection nextSection = sections.get(sectionIndex + 1);
                    if (nextSection.getTransIn() != null && nextSection.getTransIn().getType() == Transition.TransOverlay){
                        int nextFrameStartInSection = lastSectionEnd - nextSection.getTransIn().getLastFrameCount();
                        int nextIndex = frameIndex - nextFrameStartInSection;
                        if (nextIndex >= 0) {
                            info.nextSection = nextSection;
                            info.nextSectionIndex = sectionIndex + 1;
                            info.nextFrameInSection = nextIndex;
                        }
                    }
                }
                //attach transition
                Transition transition = null;
                int transitionFrame = -1;
                // The in-transition wins over the out-transition. Within the section's first
                // next-frame-count frames, the transition frame continues past the last-frame
                // part: a last-frame count of 20 and frame 5 give transition frame 25.
                if (section.getTransIn() != null && info.frameInSection < section.getTransIn().getNextFrameCount()){
                    transition = section.getTransIn();
                    transitionFrame = info.frameInSection + section.getTransIn().getLastFrameCount();
                }
                else if (section.getTransOut() != null && info.frameInSection >= frameCount - section.getTransOut().getLastFrameCount()) {
                    transition = section.getTransOut();
                    transitionFrame = info.frameInSection - (frameCount - section.getTransOut().getLastFrameCount());
                    ++sectionIndex;
                }
                // With no transition, transitionFrame stays -1 and transitionIndex is the current
                // section.
                info.transition = transition;
                info.transitionIndex = sectionIndex;
                info.transitionFrame = transitionFrame;

                break;
            }
            ++sectionIndex;
        }
        return info;
    }

    @Override
    public float getWidthRatio() {
        return 15;
    }

    @Override
    public float getHeightRatio() {
        return 15;
    }

    /**
     * Only tells the listener; the renderers and sections are left as they are.
     */
    @Override
    public void finish() {
        if (listener!=null){
            listener.onFinish();
        }
    }

    /**
     * Renderers are created once and reused across starts; their layers and the transition handler
     * are reset each time.
     */
    private void initRenderers(){
        if (primaryRenderer == null)
            primaryRenderer = new CompositeRenderer();
        if (secondaryRenderer == null)
            secondaryRenderer = new CompositeRenderer();
        if (transitionRenderer == null)
            transitionRenderer = new TransitionHandler();

        primaryRenderer.initLayers();
        secondaryRenderer.initLayers();

        transitionRenderer.reset();
    }

    /**
     * Adds section-frame and transition callbacks to the base listener and gives onFrameRendered
     * an empty default.
     */
    public static abstract class FilmListener implements SlideRenderHandler.SlideRenderListener{
        public abstract void onSectionFrame(int total, int index, List<ExpressSection> sections, FrameInfo info);

        @Override
        public void onFrameRendered(int frameIndex, int totalFrames){

        }

        public abstract void onTransitionFrame(ExpressSection section, int sectionIndex);
    }

    /**
     * Ignores every callback.
     */
    public static class NoOpFilmListener extends FilmListener {

        @Override
        public void onStart() {

        }

        @Override
        public void onSectionFrame(int total, int index, List<ExpressSection> sections, FrameInfo info) {

        }

        @Override
        public void onError(SlideException e) {

        }

        @Override
        public void onTransitionFrame(ExpressSection section, int sectionIndex) {

        }

        @Override
        public void onFinish() {

        }
    }
}
