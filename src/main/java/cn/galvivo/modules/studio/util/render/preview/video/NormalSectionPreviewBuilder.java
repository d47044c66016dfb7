/*
 * Builds the single render section for a plain video segment of a scenario. The section is made
 * from the back video, an optional user cut that sets start and length, the user's opening video
 * text, and an optional overlay taken from the scenario filter's front layer.
 */
package cn.galvivo.modules.studio.util.render.preview.video;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.server.bean.film.ConfBack;
import cn.galvivo.server.bean.film.ConfFront;
import cn.galvivo.server.bean.film.Cut;
import cn.galvivo.server.bean.film.Drama;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.UserInput;

import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.bean.RenderConfig;
import com.galmelix.zhang.gles20.bean.section.SectionDataBean;
import com.galmelix.zhang.gles20.consts.RenderConst;

public class NormalSectionPreviewBuilder extends RenderParamConverter {

    private static NormalSectionPreviewBuilder instance;
    public static NormalSectionPreviewBuilder getInstance() {
        if (instance == null) {
            instance = new NormalSectionPreviewBuilder();
        }
        return instance;
    }
    private NormalSectionPreviewBuilder() {

    }

    /**
     * scenario, its user input, and normal's back and back video must all be non-null.
     */
    public SectionDataBean buildNormalSection(Drama drama, Scenario scenario, Normal normal) {
        SectionDataBean section = new SectionDataBean();
        section.setSectionType(RenderConst.SECTION_TYPE.normal);
        applyScenario(scenario, section);

        ConfBack back = normal.getBack();
        // A completely imported scenario's back video path is used as it is, while any other path
        // is placed under the app root directory.
        if(scenario.getCompleteImport()) {
            section.setName(back.getVideo().getPath());
        } else {
            section.setName(AppConfig.rootDir + back.getVideo().getPath());
        }


        UserInput userInput = scenario.getUserInput();
        Cut cut = userInput.getCut();
        // A cut with positive duration overrides the back's frame count at 15 frames per unit of
        // duration, truncated, so a duration of 2 gives 30 frames. A duration of zero or less
        // falls back to the back's frame count.
        if (cut != null && cut.getDuringTime() > 0) {
            section.setStartTime(cut.getStartTime());
            section.setFrameCount((int) (cut.getDuringTime() * 15));
        } else {
            section.setFrameCount(back.getFrameCount());
        }

        // Unlike the photo frame builders, this attaches the text config whenever the object
        // exists, even when its text is empty.
        if (userInput.userNewVideoText != null) {
            section.setTextType(RenderConst.TextType.videonew);
            RenderConfig config = new RenderConfig();
            config.text = userInput.userNewVideoText.text;
            config.selectedIndex = userInput.userNewVideoText.color;
            config.color = userInput.userNewVideoText.borderColor;
            config.fontPath = userInput.userNewVideoText.fontPath;
            config.offset = userInput.userNewVideoText.style;
            section.info = config;
        }

        Normal filter = scenario.getFilter();
        if (filter != null) {
            ConfFront front = filter.getFront();
            if (front != null) {
                section.setFusionType(RenderConst.FusionType.values()[front.getType()]);
                if (front.getVideo() != null) {
                    section.setSubtitle(AppConfig.rootDir + front.getVideo().getPath());
                    section.setKeepRatio(true);
                }
                if (front.getMask() != null) {
                    section.setCaption(AppConfig.rootDir + front.getMask().getPath());
                    section.setMuted(true);
                }
                // The overlay uses only the first position of the filter's video frame, and it is
                // read only when the filter has a front layer.
                if (filter.getVideoFrame() != null) {
                    CropParams2 positionParams = toQuad(
                            filter.getVideoFrame().getPositions().get(0));
                    section.setOverlay(positionParams);
                }
            }
        }

        return section;
    }
}
