/*
 * Turns a list of Scenario beans into the ExpressSection list that the film renderers draw, and
 * sums their frames. buildSections handles three conf kinds, Cover, ScenarioText and Normal,
 * copying back, front, text and transition settings plus user input, with defaults for empty text
 * fields; a scenario with any other conf kind yields no section. In simple mode it appends a
 * closing cover built from a cached default cover, with credits gathered across all scenarios. It
 * then links transitions so that each section's out-transition is the next section's
 * in-transition. The static caches defaultText and coverCache are filled on first use and shared
 * by every later call.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.film;

import android.text.TextUtils;

import cn.galvivo.cache.SlideCache;
import cn.galvivo.consts.FilmDefaults;
import cn.galvivo.ormlite.dao.UserDao;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.server.bean.film.ConfBack;
import cn.galvivo.server.bean.film.ConfText;
import cn.galvivo.server.bean.film.Cover;
import cn.galvivo.server.bean.film.Drama;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.ScenarioText;
import cn.galvivo.server.bean.film.Transition;
import cn.galvivo.server.bean.film.UserInput;
import cn.galvivo.server.bean.film.parent.Conf;
import cn.galvivo.server.handler.film.TransitionConfig;
import cn.galvivo.ui.activity.hanlder.SlideConfFactory;
import cn.galvivo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class SectionBuilder {

    /**
     * Created lazily; the same instance is given to every Normal section that has no scenario text
     * of its own.
     */
    private static ConfText defaultText;
    /**
     * Default cover used for the closing section in simple mode; it is created once and kept for
     * the process.
     */
    private static Cover coverCache;

    /**
     * Sums the frame counts of all sections, minus the overlap of overlay transitions. For
     * example, two 100-frame sections, where the second enters with an overlay transition whose
     * last frame count is 10, give 100 + 100 - 10 = 190. When the list comes from buildSections,
     * the first section's in-transition is null, so only later sections can subtract.
     */
    public static int totalFrames(List<ExpressSection> sections) {
        int totalFrame = 0;
        for (ExpressSection section : sections) {
            // overlay transitions overlap the previous section
            if (section.getTransIn() != null && section.getTransIn().getType() == Transition.TransOverlay) {
                totalFrame -= section.getTransIn().getLastFrameCount();
            }
            totalFrame += section.getFrameCount();
        }
        System.out.printf("total frame:\n");
        System.out.println(totalFrame);
        return totalFrame;
    }

    /**
     * Returns an empty list when scenarios is null or empty. Sections follow scenario order, and
     * isSimple adds a closing cover section at the end.
     */
    public static List<ExpressSection> buildSections(
            List<Scenario> scenarios, boolean isSimple) {
        List<ExpressSection> sections = new ArrayList<>();
        if(scenarios != null && scenarios.size() > 0) {
            // Drama settings come from the cached film and apply to every section; when no film is
            // cached they are skipped.
            Drama drama = SlideCache.INS().film() == null ? null : SlideCache.INS().film().getDrama();
            int i;
            for (i = 0; i < scenarios.size(); i++) {
                Scenario s = scenarios.get(i);
                Conf conf = s.getConf();
                if (conf instanceof Cover) {
                    Cover cover = (Cover) conf;
                    ExpressSection section = new ExpressSection();
                    // Drama and scenario settings go first, so the play speed set later from user
                    // input replaces the one that applyScenarioSettings derives.
                    applyDramaSettings(drama, section);
                    applyScenarioSettings(s, section);

                    section.setBackConf(cover.getBack());
                    section.setFrontConf(cover.getFront());

                    ExpressSectionHeadText headText = new ExpressSectionHeadText();
                    headText.setWritingFloor(null);
                    headText.setWritingMask(cover.getWritingMask());
                    headText.setWrittings(cover.getWrittings());

                    section.setHeadText(headText);

                    section.setTransIn(s.getTransition());
                    ExpressSection.ExpressSectionUserInput scUserInput = new ExpressSection.ExpressSectionUserInput();
                    UserInput userInput = s.getUserInput();
                    if (userInput != null) {
                        scUserInput.setHeadTitle(userInput.getHeadTitle());
                        scUserInput.setHeadAuthor(userInput.getHeadAuthor());
                        scUserInput.setHeadStaring(userInput.getHeadStar());
                        scUserInput.setTextColor(ViewUtil.parseColorSafe(userInput.getTextColor()));
                        section.setPlaySpeed(userInput.getPlaySpeed());
                        // The self-background's type is stored as the section title and its path
                        // as the subtitle. ImageSectionRenderer.loadSection treats an index 1
                        // section with a title of "image" as a still image at that subtitle path.
                        if (userInput.getSelfBackground() != null) {
                            section.setTitle(userInput.getSelfBackground().getType());
                            section.setSubtitle(userInput.getSelfBackground().getPath());
                        }
                    }

                    // Empty fields fall back: the title and author take the film defaults, and the
                    // starring line takes the author, so the starring fallback has to run after
                    // the author one.
                    if (TextUtils.isEmpty(scUserInput.getHeadTitle())) {
                        scUserInput.setHeadTitle(FilmDefaults.defaultFilmTitle);
                    }
                    if (TextUtils.isEmpty(scUserInput.getHeadAuthor())) {
                        scUserInput.setHeadAuthor(FilmDefaults.defaultFilmAuthor);
                    }
                    if (TextUtils.isEmpty(scUserInput.getHeadStaring())) {
                        scUserInput.setHeadStaring(scUserInput.getHeadAuthor());
                    }

                    section.setUserInput(scUserInput);
                    // The scenario type doubles as the section index that the renderers branch on.
                    section.setSectionIndex(s.getType());
                    section.setScenario(s);

                    sections.add(section);
                } else if (conf instanceof ScenarioText) {
                    ScenarioText scenarioText = (ScenarioText) conf;
                    ExpressSection section = new ExpressSection();
                    applyDramaSettings(drama, section);
                    applyScenarioSettings(s, section);

                    section.setBackConf(scenarioText.getBack());
                    ConfText confText = scenarioText.getText();
                    section.setTextConf(confText);
                    section.setTransIn(s.getTransition());

                    ExpressSection.ExpressSectionUserInput scUserInput = new ExpressSection.ExpressSectionUserInput();
                    UserInput userInput = s.getUserInput();
                    if (userInput != null) {
                        scUserInput.setSectionText(userInput.getScenarioTextContent());
                        scUserInput.setTextColor(ViewUtil.parseColorSafe(userInput.getTextColor()));
                        section.setPlaySpeed(userInput.getPlaySpeed());
                    }
                    if (TextUtils.isEmpty(scUserInput.getSectionText())) {
                        scUserInput.setSectionText(FilmDefaults.defaultFilmContent);
                    }

                    section.setUserInput(scUserInput);
                    // The frame count follows the estimated text height, so longer text stays on
                    // screen longer.
                    section.setFrameCount(estimateTextHeight(scUserInput.getSectionText()));
                    section.setSectionIndex(s.getType());
                    section.setScenario(s);

                    sections.add(section);
                } else if (conf instanceof Normal) {
                    Normal normal = (Normal) conf;
                    ExpressSection section = new ExpressSection();
                    applyDramaSettings(drama, section);
                    applyScenarioSettings(s, section);

                    section.setBackConf(normal.getBack());
                    section.setFrontConf(normal.getFront());

                    // A scenario's own text conf keeps its aspect; otherwise the shared default
                    // text is used without keeping aspect.
                    ConfText confText = s.getScenarioText();
                    if (confText != null) {
                        section.setTextConf(confText);
                        section.setKeepAspect(true);
                    } else {
                        if (defaultText == null) {
                            defaultText = TransitionConfig.getInstance().createDefaultText();
                        }
                        section.setTextConf(defaultText);
                        section.setKeepAspect(false);
                    }
                    section.setTransIn(s.getTransition());
                    // With a filter scenario, the filter's front replaces the Normal front. The
                    // back becomes a copy of the Normal back, so the Normal's own ConfBack is left
                    // untouched.
                    Normal filter = s.getFilter();
                    if (filter != null) {
                        section.setFrontConf(filter.getFront());
                        ConfBack backNormal = normal.getBack();
                        ConfBack backFilter = filter.getBack();
                        ConfBack backCopy = copyBack(backNormal);
                        // The copy takes the filter's images only when the cached film's video
                        // lists this scenario id among its usable material codes; a null filter
                        // back gives null images.
                        if (backCopy != null && SlideCache.INS().film() != null && SlideCache.INS().film().getVideo() != null
                                && SlideCache.INS().film().getVideo().getUseableMaterialCodeSet().contains(s.getId())) {
                            backCopy.setImgs(backFilter == null ? null : backFilter.getImgs());
                        }
                        section.setBackConf(backCopy);
                    }
                    Boolean hasVoice = s.getHasVoice();
                    // When the voice flag is unset, SlideConfFactory.resolveHasVoice is called
                    // with the scenario before the section is built.
                    if (hasVoice == null) {
                        SlideConfFactory.resolveHasVoice(s);
                    }
                    ExpressSection.ExpressSectionUserInput scUserInput = new ExpressSection.ExpressSectionUserInput();
                    UserInput userInput = s.getUserInput();
                    if (userInput != null) {
                        scUserInput.setSectionText(userInput.getBubbleTextContent());
                        scUserInput.setSectionTextContents(userInput.getTextContents());
                        scUserInput.setCut(userInput.getCut());
                        scUserInput.setTextColor(ViewUtil.parseColorSafe(userInput.getTextColor()));
                        scUserInput.setAudioVolume(userInput.getAudioVolume());
                        section.setPlaySpeed(userInput.getPlaySpeed());
                        // A cut sets the duration to the cut start time and the end offset from
                        // getZhemuPy. A positive during time is multiplied by 15 and truncated
                        // into the frame count, so 2.0 gives 30 frames; zero or less keeps the
                        // existing frame count.
                        if (userInput.getCut() != null) {
                            section.setDuration(userInput.getCut().getStartTime());
                            if (userInput.getCut().getDuringTime() > 0) {
                                section.setFrameCount((int) (userInput.getCut().getDuringTime() * 15.0F));
                            }
                            section.setEndOffset(userInput.getCut().getZhemuPy());
                        }
                    }
                    section.setUserInput(scUserInput);
                    section.setSectionIndex(s.getType());
                    section.setScenario(s);

                    sections.add(section);
                }
            }
            // The default cover is created on the first call that has scenarios, whether or not
            // isSimple is set.
            if (coverCache == null) {
                coverCache = TransitionConfig.getInstance().createDefaultCover();
            }
            // Simple mode closes the film with a cover section of type and index 2, no voice and a
            // black transition, whose credits come from buildUserInput over all scenarios.
            if (isSimple && coverCache != null) {
                Scenario s = new Scenario();
                s.setType(2);
                s.setHasVoice(false);
                s.setTransition(TransitionConfig.getInstance().createBlackTransition());

                ExpressSection section = new ExpressSection();
                section.setSectionIndex(2);
                section.setScenario(s);

                section.setBackConf(coverCache.getBack());
                section.setFrontConf(coverCache.getFront());
                section.setTransIn(s.getTransition());
                ExpressSectionHeadText headText = new ExpressSectionHeadText();
                headText.setWritingFloor(null);
                headText.setWritingMask(coverCache.getWritingMask());
                headText.setWrittings(coverCache.getWrittings());
                section.setHeadText(headText);
                ExpressSection.ExpressSectionUserInput scUserInput = buildUserInput(scenarios);
                section.setUserInput(scUserInput);
                sections.add(section);
            }
            // Linking runs after the closing cover is added, so the last scenario section gets
            // that cover's black transition as its out-transition.
            for (i = 0; i < sections.size(); i++) {
                ExpressSection current = sections.get(i);
                // The first section never enters with a transition, and no out-transition is set
                // here for the last one.
                if (i == 0) {
                    current.setTransIn((Transition)null);
                }
                if (i < sections.size() - 1) {
                    current.setTransOut(sections.get(i + 1).getTransIn());
                }
            }
        }
        return sections;
    }

    /**
     * Sets the GPU filter id and, when pfInfo is present, a play speed of 1 if its move flag is
     * set and 0 otherwise.
     */
    private static void applyScenarioSettings(Scenario s, ExpressSection section) {
        if (s.getGpuFilter() != null) {
            section.setFilterName(s.getGpuFilter().getId());
        }
        if (s.getUserInput() != null && s.getUserInput().getPfInfo() != null) {
            section.setPlaySpeed(s.getUserInput().getPfInfo().getMove() ? 1.0f : 0f);
        }

    }

    /**
     * Copies the drama's zhemu flag into reversed, plus the video type and mv mode; a null drama
     * leaves the section unchanged.
     */
    private static void applyDramaSettings(Drama drama, ExpressSection section) {
        if (drama != null) {
            section.setReversed(drama.getHasZhemu());
            section.setVideoType(drama.getVideoType());
            section.setMvMode(drama.getMvMode());
        }
    }

    /**
     * Maps text to a frame count by counting lines, plus one for every full 15 characters in each
     * line. For example, "abc" followed by a 20-character line gives 2 + 0 + 1 = 3, so 90 frames.
     * Text made only of newlines splits into no parts and gives 45, like empty text; a count of
     * four or more gives 105.
     */
    private static int estimateTextHeight(String content) {
        if (TextUtils.isEmpty(content)) {
            return 45;
        }
        String[] split = content.split("\n");
        int r = split.length;
        for (String s : split) {
            r += s.length() / 15;
        }
        switch (r) {
            case 0:
                return 45;
            case 1:
                return 55;
            case 2:
                return 75;
            case 3:
                return 90;
            default:
                return 105;
        }
    }


    /**
     * Gathers credits for the closing cover: the first non-empty head author and head star from
     * type 1 scenarios, and the first non-empty actor name, with its English name, from type 5
     * scenarios whose conf is Normal. A missing author falls back to the logged-in user's name and
     * then to the film default; a missing star falls back to the author.
     */
    private static ExpressSection.ExpressSectionUserInput buildUserInput(List<Scenario> scs) {
        String author = "", stars = "", costars = "", costarsEng = "";
        for (Scenario s : scs) {
            int type = s.getType();
            if (TextUtils.isEmpty(author) && type == 1) {
                UserInput userInput = s.getUserInput();
                if (userInput != null && !TextUtils.isEmpty(userInput.getHeadAuthor())) {
                    author = userInput.getHeadAuthor();
                }
            }
            if (TextUtils.isEmpty(stars) && type == 1) {
                UserInput userInput = s.getUserInput();
                if (userInput != null && !TextUtils.isEmpty(userInput.getHeadStar())) {
                    stars = userInput.getHeadStar();
                }
            }
            if (TextUtils.isEmpty(costars) && type == 5) {
                Conf conf = s.getConf();
                if (conf instanceof Normal) {
                    Normal normal = (Normal) conf;
                    if (!TextUtils.isEmpty(normal.getActorName())) {
                        costars = normal.getActorName();
                        costarsEng = normal.getActorEnName();
                    }
                }
            }
        }
        ExpressSection.ExpressSectionUserInput scUserInput = new ExpressSection.ExpressSectionUserInput();
        scUserInput.setHeadAuthor(author);
        scUserInput.setHeadStaring(stars);
        scUserInput.setCoStaring(costars);
        scUserInput.setCoStaringEng(costarsEng);

        if (TextUtils.isEmpty(scUserInput.getHeadAuthor())) {
            String headAuthor = FilmDefaults.defaultFilmAuthor;
            User loginUser = UserDao.getInstance().getLoginUser();
            if (loginUser != null && !TextUtils.isEmpty(loginUser.getName())) {
                headAuthor = loginUser.getName();
            }
            scUserInput.setHeadAuthor(headAuthor);
        }
        if (TextUtils.isEmpty(scUserInput.getHeadStaring())) {
            scUserInput.setHeadStaring(scUserInput.getHeadAuthor());
        }
        return scUserInput;
    }

    /**
     * Builds a new ConfBack holding the same video, mask, images and frame count references, so
     * setting images on the copy leaves the source unchanged; null in gives null out.
     */
    private static ConfBack copyBack(ConfBack back) {
        if (back == null) return back;
        ConfBack copy = new ConfBack();
        copy.setVideo(back.getVideo());
        copy.setMask(back.getMask());
        copy.setImgs(back.getImgs());
        copy.setFrameCount(back.getFrameCount());
        return copy;
    }

}
