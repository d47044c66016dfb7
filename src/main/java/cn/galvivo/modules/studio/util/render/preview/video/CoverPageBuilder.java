/*
 * Turns a cover scenario's template and the user's input into one renderable cover section. The
 * singleton builder first takes scenario-level settings through the inherited applyScenario. It
 * then picks the background source and wires the optional front overlay and the full-screen
 * writing mask. Finally it builds one text style per template writing, filling in the user's title
 * or author. When the head title is blank, a default is written back into the scenario's user
 * input.
 */
package cn.galvivo.modules.studio.util.render.preview.video;

import android.graphics.Color;

import cn.galvivo.bean.Font;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.render.preview.RenderAdapter;
import cn.galvivo.server.TemplateConst;
import cn.galvivo.server.bean.film.ConfBack;
import cn.galvivo.server.bean.film.ConfFront;
import cn.galvivo.server.bean.film.Cover;
import cn.galvivo.server.bean.film.Drama;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.SelfBackground;
import cn.galvivo.server.bean.film.UserInput;
import cn.galvivo.server.bean.film.Writting;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.PinyinUtil;
import cn.galvivo.util.ViewUtil;

import com.galmelix.zhang.gles20.bean.CropParams;
import com.galmelix.zhang.gles20.bean.TextStyle2;
import com.galmelix.zhang.gles20.bean.section.SectionDataBean;
import com.galmelix.zhang.gles20.consts.RenderConst;

import java.util.ArrayList;
import java.util.List;

public class CoverPageBuilder extends RenderParamConverter {
    /**
     * Created lazily by getInstance on first use and reused for every later call.
     */
    private static CoverPageBuilder instance;

    public static CoverPageBuilder getInstance() {
        if (instance == null) {
            instance = new CoverPageBuilder();
        }
        return instance;
    }

    private CoverPageBuilder() {
        // Empty
    }

    /**
     * Precondition: the scenario has user input, and the cover has a back config, a writing mask
     * and a writings list; none of these are null-checked here.
     */
    public SectionDataBean buildCover(Drama drama, Scenario scenario, Cover cover) {
        SectionDataBean renderCover = new SectionDataBean();
        renderCover.setSectionType(RenderConst.SECTION_TYPE.cover);
        applyScenario(scenario, renderCover);

        UserInput userInput = scenario.getUserInput();

        ConfBack back = cover.getBack();
        // The section length in frames comes from the template background, even when a custom
        // background replaces its video.
        renderCover.setFrameCount(back.getFrameCount());

        SelfBackground background = userInput.getSelfBackground();

        // A custom video replaces the section's main video by name, and a custom image becomes a
        // crop layer with the name left unset. Any other type, or no custom background, falls back
        // to the template background video.
        if (background != null) {
            if(background.getType().equals("video")){
                renderCover.setName(AppConfig.rootDir + background.getPath());
            }else if(background.getType().equals("image")){
                CropParams layerInfo = new CropParams();
                layerInfo.setPath(AppConfig.rootDir + background.getPath());
                renderCover.setLayer(layerInfo);
            }else{
                renderCover.setName(AppConfig.rootDir + back.getVideo().getPath());
            }
        } else {
            renderCover.setName(AppConfig.rootDir + back.getVideo().getPath());
        }

        ConfFront front = cover.getFront();
        if (front != null) {
            // The front type is an ordinal into FusionType, so it must lie within that enum's
            // range or the lookup throws.
            renderCover.setFusionType(RenderConst.FusionType.values()[front.getType()]);
            if (null != front.getVideo()) {
                // The front overlay video goes into the section's subtitle slot and its mask into
                // the caption slot.
                renderCover.setSubtitle(AppConfig.rootDir + front.getVideo().getPath());
            }
            if (null != front.getMask()) {
                renderCover.setCaption(AppConfig.rootDir + front.getMask().getPath());
            }
        }
        renderCover.setTextType(RenderConst.TextType.fullscreen);
        renderCover.setKeywords(AppConfig.rootDir + cover.getWritingMask().getPath());

        List<TextStyle2> textStyles = new ArrayList<>();
        for (Writting writting : cover.getWrittings()) {
            TextStyle2 textStyle = new TextStyle2();

            textStyle.setWidth(writting.getWidth());
            textStyle.setHeight(writting.getHeight());

            textStyle.setAlignment(toAlign(writting.getAlign()));
            // The user's text color, if valid, tints only the shadow; fill and stroke stay white
            // and black for every writing.
            if (RenderAdapter.INS.isValidColor(userInput.getTextColor())) {
                textStyle.setShadowColor(ViewUtil.parseColorSafe(userInput.getTextColor()));
            }
            textStyle.setColor(Color.WHITE);
            textStyle.setStrokeColor(Color.BLACK);

            textStyle.setFontSize(writting.getFontSize());

            // A user-chosen font wins, using its path or the default typeface when the path is
            // empty. Otherwise the template writing's font is used, with that one bundled font
            // path mapped to the default typeface. With neither, the typeface is left as
            // TextStyle2 sets it.
            Font font = userInput.getTextFont();
            if (font != null) {
                if(EmptyCheckUtil.hasText(font.getPath())) {
                    textStyle.setTypeface(RenderAdapter.INS.getFont(font.getPath()));
                } else{
                    textStyle.setTypeface(RenderAdapter.INS.getDefaultTypeface());
                }
            } else if (writting.getFont() != null) {
                if (writting.getFont().getPath().equals("resources/express_font/FZZZHONGJW--GB1-0.ttf")) {
                    textStyle.setTypeface(RenderAdapter.INS.getDefaultTypeface());
                } else {
                    textStyle.setTypeface(RenderAdapter.INS.getFont(writting.getFont().getPath()));
                }
            }

            textStyle.setLines(toQuads(writting.getDistricts()));
            // Writing types are compared by WrittingType ordinal; writings of any other type get
            // no text here.
            if (writting.getType() == TemplateConst.WrittingType.head_title.ordinal()) {
                if (EmptyCheckUtil.isBlankText(userInput.getHeadTitle())) {
                    // The fallback title is stored back into the user input, so the scenario keeps
                    // it after this call.
                    userInput.setHeadTitle("colorv");
                }
                textStyle.setText(userInput.getHeadTitle());

                // shrink the font when the title does not fit the writing width
                if (userInput.getHeadTitle().length() *
                        (writting.getFontSize() + textStyle.getLetterSpacing() * 2.0F) >
                        writting.getWidth()) {
                    // The new size is the per-character width minus twice the letter spacing.
                    // Example with zero spacing: a 10-character title at size 60 needs 600 units,
                    // which exceeds a 500-unit writing, so the size becomes 500 / 10 = 50.
                    int fontSize = (int) (writting.getWidth() /
                            userInput.getHeadTitle().length() - 2.0F * textStyle.getLetterSpacing());
                    textStyle.setFontSize(fontSize);
                }

            } else if (writting.getType() == TemplateConst.WrittingType.head_author.ordinal()) {
                textStyle.setText(userInput.getHeadAuthor());
            } else if (writting.getType() == TemplateConst.WrittingType.head_author_eng.ordinal()) {
                textStyle.setText(PinyinUtil.toPinyin(userInput.getHeadAuthor(), true, true) + " Film");
            }

            // One cover-wide shadow is applied to every writing's style.
            if (cover.getShadow() != null) {
                textStyle.setShadow(toShadow(cover.getShadow()));
            }

            textStyles.add(textStyle);
        }
        renderCover.setTextStyles(textStyles);
        return renderCover;
    }
}
