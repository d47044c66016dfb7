/*
 * Carries what computeFrameInfo found for one frame: the current section and its offset, an
 * overlapping next section and its offset, and the active transition with its section index and
 * frame.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.film;

import cn.galvivo.server.bean.film.Transition;

public class FrameInfo {
    /**
     * Left null when the frame lies past every section's end.
     */
    public ExpressSection section = null;
    public int sectionIndex = 0;
    public int frameInSection = 0;
    public ExpressSection nextSection = null;
    public int nextSectionIndex = 0;
    public int nextFrameInSection = 0;
    public Transition transition;
    public int transitionIndex;
    /**
     * Set to -1 when no transition covers the frame.
     */
    public int transitionFrame;

    public ExpressSection getSection() {
        return section;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public int getFrameInSection() {
        return frameInSection;
    }

    public ExpressSection getNextSection() {
        return nextSection;
    }

    public int getNextSectionIndex() {
        return nextSectionIndex;
    }

    public int getNextFrameInSection() {
        return nextFrameInSection;
    }

    public Transition getTransition() {
        return transition;
    }

    public int getTransitionFrame() {
        return transitionFrame;
    }
}
