/*
 * Holds the data one film section needs to be rendered: its back, front and text configuration, in
 * and out transitions, user input, frame count and its text and audio fields, mostly through plain
 * getters and setters. The Boolean flags keepAspect, silent and reversed are read through getters
 * that turn a null into false and store that false, so later reads skip the check. getFrameCount
 * fills a missing frame count from the back configuration on first use and keeps it. getConfText
 * lets a head text take the place of the text configuration. FilmRenderHandler reads these
 * sections to place frames, overlaps and transitions.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.film;

import android.text.TextUtils;

import cn.galvivo.bean.Photo;
import cn.galvivo.server.bean.film.ConfBack;
import cn.galvivo.server.bean.film.ConfFront;
import cn.galvivo.server.bean.film.ConfText;
import cn.galvivo.server.bean.film.Cut;
import cn.galvivo.server.bean.film.ResourceAudio;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.Transition;

import java.io.Serializable;
import java.util.List;

public class ExpressSection {

    /**
     * Null is reported as false, and that false is written back into the field, so after the first
     * call the field is no longer null even if it was never set.
     */
    public Boolean getKeepAspect() {
        if(keepAspect == null){
            keepAspect = false;
        }
        return keepAspect;
    }

    /**
     * Passing null puts the flag back in the unset state, which the getter again reads as false.
     */
    public void setKeepAspect(Boolean keepAspect) {
        this.keepAspect = keepAspect;
    }

    /**
     * Same lazy default as getKeepAspect: an unset value becomes a stored false on its first read.
     */
    public Boolean getSilent() {
        if(silent == null){
            silent = false;
        }
        return silent;
    }

    public void setSilent(Boolean silent) {
        this.silent = silent;
    }

    public ResourceAudio getAudio() {
        return audio;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    /**
     * User-entered values for one section: the cut, head title, author and starring lines, the
     * section text as one string or as a list of lines, co-starring names, audio volume and text
     * colour. The fixed serialVersionUID keeps the serialized stream identifier the same when the
     * class is edited.
     */
    public static class ExpressSectionUserInput implements Serializable {
        private static final long serialVersionUID = 7880690402609074994L;

        public Cut getCut() {
            return cut;
        }

        public void setCut(Cut cut) {
            this.cut = cut;
        }

        public List<String> getSectionTextContents() {
            return sectionTextContents;
        }

        public void setSectionTextContents(List<String> sectionTextContents) {
            this.sectionTextContents = sectionTextContents;
        }

        private Cut cut;

        private String headTitle;
        private String headStaring;
        private String headAuthor;
        private String sectionText;
        private List<String> sectionTextContents;
        /**
         * Starts at 1.0 until a volume is set.
         */
        private float audioVolume = 1.0f;
        /**
         * Stays 0 until a colour is set.
         */
        private int textColor = 0;

        private String coStaring;
        private String coStaringEng;

        public String getHeadTitle() {
            return headTitle;
        }

        public void setHeadTitle(String headTitle) {
            this.headTitle = headTitle;
        }

        public String getHeadAuthor() {
            return headAuthor;
        }

        public void setHeadAuthor(String headAuthor) {
            this.headAuthor = headAuthor;
        }

        public String getSectionText() {
            return sectionText;
        }

        public void setSectionText(String sectionText) {
            this.sectionText = sectionText;
        }

        public float getAudioVolume() {
            return audioVolume;
        }

        public void setAudioVolume(float audioVolume) {
            this.audioVolume = audioVolume;
        }

        public String getCoStaring() {
            return coStaring;
        }

        public void setCoStaring(String coStaring) {
            this.coStaring = coStaring;
        }

        public String getCoStaringEng() {
            return coStaringEng;
        }

        public void setCoStaringEng(String coStaringEng) {
            this.coStaringEng = coStaringEng;
        }

        public String getHeadStaring() {
            return headStaring;
        }

        public void setHeadStaring(String headStaring) {
            this.headStaring = headStaring;
        }

        public int getTextColor() {
            return textColor;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }
    }

    /**
     * Pairs a photo with the frame at which it starts.
     */
    public static class SectionImage {
        private Photo photo;
        private int startFrame;

        public Photo getPhoto() {
            return this.photo;
        }

        public int getStartFrame() {
            return this.startFrame;
        }
    }

    private Scenario scenario;

    private int sectionIndex;
    /*
     * VideoProperties:
     */
    private int frameCount;
    /**
     * Supplies the frame count when frameCount is zero or negative; see getFrameCount.
     */
    private ConfBack backConf;
    private ConfFront frontConf;
    private ConfText textConf;
    private Boolean keepAspect;
    /**
     * Null when the user gave nothing; hasText then returns false.
     */
    private ExpressSectionUserInput userInput;
    private SectionImage image;
    /**
     * When this is an overlay transition, FilmRenderHandler starts this section early by the
     * transition's last-frame count, so it overlaps the end of the previous section.
     */
    private Transition transIn;
    /**
     * Covers the final last-frame-count frames of this section; the handler picks it for frames
     * near the section's end.
     */
    private Transition transOut;

    private String musicPath;
    private float duration;
    private float endOffset;
    /**
     * Kept as a Boolean so that unset can be told apart from false; getReversed reads unset as
     * false.
     */
    private Boolean reversed;

    private String title;
    private String subtitle;
    private String author;
    private String staring;
    private String audioPath;

    private Boolean visible;
    private ResourceAudio audio;
    private Boolean silent;

    /**
     * Holds 1.0 until setPlaySpeed is called.
     */
    private float playSpeed = 1.0f;

    /**
     * When set, getConfText returns it instead of textConf.
     */
    private ExpressSectionHeadText headText;
    private String filterName;
    private String videoType;
    /**
     * Null counts as false in isShiftedUp.
     */
    private Boolean mvMode;

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getAuthor() {
        return author;
    }

    public String getStaring() {
        return staring;
    }

    /**
     * Same lazy default as the other flags. When this returns true, the render handler paints
     * black bars above and below the frame.
     */
    public Boolean getReversed() {
        if(reversed == null){
            reversed = false;
        }
        return reversed;
    }

    /**
     * Takes a primitive, so this setter can never put the field back to null.
     */
    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public String getMusicPath() {
        return musicPath;
    }

    public void setMusicPath(String musicPath) {
        this.musicPath = musicPath;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public void setEndOffset(float endOffset) {
        this.endOffset = endOffset;
    }

    public ConfBack getBackConf() {

        return backConf;
    }

    public void setBackConf(ConfBack backConf) {
        this.backConf = backConf;
    }

    public ConfFront getFrontConf() {
        return frontConf;
    }

    public void setFrontConf(ConfFront frontConf) {
        this.frontConf = frontConf;
    }

    public ConfText getTextConf() {
        return textConf;
    }

    public void setTextConf(ConfText textConf) {
        this.textConf = textConf;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    /**
     * Returns the stored count. When the count is zero or negative and a back configuration is
     * set, it first copies that configuration's frame count into the field. Once positive the
     * value is kept, so a later setBackConf does not change it. Example: frameCount 0 and a back
     * conf of 120 frames returns 120 and stores it.
     */
    public int getFrameCount() {
        if (frameCount <= 0 && backConf != null)
            frameCount = backConf.getFrameCount();

        float mappedSpeed = 1.0f;
        if (playSpeed < 0.3) {
            mappedSpeed = 0.1f + playSpeed/3;
        } else if (playSpeed < 0.6){
            mappedSpeed = 0.2f + (playSpeed - 0.3f) / 1.5f;
        } else {
            mappedSpeed = Math.min(1.0f, 0.4f + (playSpeed - 0.6f) * 1.5f);
        }

        System.out.printf("Set Play Speed:\n");
        System.out.println(mappedSpeed);
        int ffc = (int) ((1.0f)*frameCount*mappedSpeed) / 16;
        return frameCount;

    }

    /**
     * Setting 0 or a negative value lets the next getFrameCount take the count from the back
     * configuration again.
     */
    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setPlaySpeed(float playSpeed) {
        this.playSpeed = playSpeed;
    }

    public ExpressSectionUserInput getUserInput() {
        return userInput;
    }

    public void setUserInput(ExpressSectionUserInput input) {
        this.userInput = input;
    }

    public Scenario getScenario() {
        return scenario;
    }

    public void setScenario(Scenario scenario) {
        this.scenario = scenario;
    }

    public SectionImage getImage() {
        return image;
    }

    public Transition getTransIn() {
        return transIn;
    }

    public void setTransIn(Transition transIn) {
        this.transIn = transIn;
    }

    public Transition getTransOut() {
        return transOut;
    }

    public void setHeadText(ExpressSectionHeadText headText) {
        this.headText = headText;
    }

    /**
     * A cover's head text when it has one, else the section's text conf.
     */
    public ConfText getConfText() {
        // The head text is returned where a ConfText is expected, so ExpressSectionHeadText is a
        // ConfText subtype.
        return headText != null ? headText : textConf;
    }

    /**
     * The scenario type the section was built from (1 cover, 2 closing cover, 3 text page, 5
     * normal), kept as the section index.
     */
    public int getType() {
        return sectionIndex;
    }

    /**
     * True when the user gave the section a text or text lines.
     */
    public boolean hasText() {
        // Null user input gives false. TextUtils.isEmpty treats both null and "" as no text, and a
        // null or empty list of lines also counts as none, so either source alone is enough to
        // return true.
        return userInput != null && (!TextUtils.isEmpty(userInput.getSectionText())
                || (userInput.getSectionTextContents() != null && !userInput.getSectionTextContents().isEmpty()));
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    /**
     * The drama's video type, e.g. "video".
     */
    public String getMediaType() {
        return videoType;
    }

    public void setMvMode(Boolean mvMode) {
        this.mvMode = mvMode;
    }

    /**
     * In mv mode the subtitles sit higher, above the lyrics.
     */
    public boolean isShiftedUp() {
        // A null, never-set value reads as false.
        return mvMode != null && mvMode;
    }

    public void setTransOut(Transition transOut) {
        this.transOut = transOut;
    }
}
