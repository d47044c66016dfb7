/*
 * Builds the render section for a text scenario: a fullscreen text section whose background is the
 * user's own video or image when one is chosen, or otherwise the template's preset video. One text
 * style carries the user's scenario text, sized and placed by the template's text config. The
 * section's frame count is then derived from the length of that text by measureTextSize.
 * buildTextScene needs the scenario to carry user input, since its background, color and font
 * choices are read from it directly.
 */
package cn.galvivo.modules.studio.util.render.preview.video;

import android.text.TextUtils;

import cn.galvivo.bean.Font;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.render.preview.RenderAdapter;
import cn.galvivo.server.bean.film.ConfBack;
import cn.galvivo.server.bean.film.Drama;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.ScenarioText;
import cn.galvivo.server.bean.film.SelfBackground;
import cn.galvivo.server.bean.film.UserInput;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ViewUtil;

import com.galmelix.zhang.gles20.bean.CropParams;
import com.galmelix.zhang.gles20.bean.TextStyle2;
import com.galmelix.zhang.gles20.bean.section.SectionDataBean;
import com.galmelix.zhang.gles20.consts.RenderConst;

import java.util.ArrayList;
import java.util.List;

/**
 * 文本片段构造器
 */
public class TextSceneBuilder extends RenderParamConverter {

    //--------  构造单例  -----------

    private static TextSceneBuilder instance = null;

    /**
     * Creates the instance on the first call and returns the same one after that.
     */
    public static TextSceneBuilder getInstance() {
        if (instance == null) {
            instance = new TextSceneBuilder();
        }
        return instance;
    }

    private TextSceneBuilder() {
        super();
    }

	/**
	 * 构造文本场景参数
	 */
	public SectionDataBean buildTextScene(Drama drama, Scenario scenario, ScenarioText value) {
		SectionDataBean section = new SectionDataBean();

		section.setSectionType(RenderConst.SECTION_TYPE.text);

		applyScenario(scenario, section);

		ConfBack configBack = value.getBack();

		//全屏文字蒙版
		section.setTextType(RenderConst.TextType.fullscreen);
		section.setKeywords(AppConfig.rootDir + value.getText().getWritingMask().getPath());

		UserInput userInput =  scenario.getUserInput();

		//Custom background
		SelfBackground selfBg = userInput.getSelfBackground();

		// A "video" background becomes the section's name. An "image" background is set as a crop
		// layer and leaves the name unset. Any other type falls back to the template's video.
		if (selfBg != null) {  //如果有用户选择的背景, 优先配置
			if(selfBg.getType().equals("video"))  {
				section.setName(AppConfig.rootDir + selfBg.getPath());
			}else if(selfBg.getType().equals("image")){
				CropParams crop = new CropParams();
				crop.setPath(AppConfig.rootDir + selfBg.getPath());
				section.setLayer(crop);
			}else {			//背景类型未知, 则使用后台背景
				section.setName(AppConfig.rootDir + configBack.getVideo().getPath());
			}
		} else {   //否则使用默认预设背景
			section.setName(AppConfig.rootDir + configBack.getVideo().getPath());
		}
		
		//构造文本列表
		List<TextStyle2> styles = new ArrayList<TextStyle2>();
		//章节
		TextStyle2 style = new TextStyle2();
		style.setText(userInput.getScenarioTextContent());
		style.setWidth(value.getText().getWidth().intValue());
		style.setHeight(value.getText().getHeight().intValue());
		style.setAlignment(toAlign(value.getText().getAlign()));
		
		//用户设置的文字颜色
        String textColor = userInput.getTextColor();
        // The user's color is applied to the shadow color only, while the fill stays white (-1)
        // with a black stroke (-16777216) set below.
        if (RenderAdapter.INS.isValidColor(textColor)) {
			style.setShadowColor(ViewUtil.parseColorSafe(textColor));
		}

		style.setTextColor(-1);

		//设置字体黑边
		style.setStrokeColor(-16777216);
		style.setTextSize(value.getText().getFontSize().intValue());
		
		//重新设置字体
		Font textFont = userInput.getTextFont();
    	// Typeface order: a user font with a path is loaded from that path. A user font without a
    	// path gets the default, and so does a template font when the user has none. With neither,
    	// no typeface is set.
    	if (textFont != null) {
			if (EmptyCheckUtil.hasText(textFont.getPath())) {
				style.setTypeface(RenderAdapter.INS.getFont(textFont.getPath()));
			} else {
				style.setTypeface(RenderAdapter.INS.getDefaultTypeface());
			}
    	} else if (value.getText().getFont() != null) {
    		style.setTypeface(RenderAdapter.INS.getDefaultTypeface());
    	}
    	
    	style.setBoldTypeface(RenderAdapter.INS.getDefaultTypeface());
    	
		style.setLines(toQuads(value.getText().getDistricts()));
		
		//设置文字阴影
		if (value.getShadow() != null) {
			style.setShadow(toShadow(value.getShadow()));
		}
		styles.add(style);
		section.setTextStyles(styles);
		// Set last because it depends on the user's text; for example, a single line of 20
		// characters counts as 1 + 20/15 = 2 and gives 75 frames.
		section.setFrameCount(measureTextSize(style.getText()));
		return section;
	}

	/**
	 * 测量文字长短
	 * @param template 测试文本
	 * @return 按文字长短对应的帧数
	 */
	private static int measureTextSize(String template) {
		if (TextUtils.isEmpty(template)) {
			return 45;
		}

		//按行数计, 每行每15个字再多计一行
		String[] lines = template.split("\n");
		int size = lines.length;
		for (String v : lines) {
			size += v.length() / 15;
		}

		// Text made only of newlines splits into zero pieces, so size 0 gives 45 frames, the same
		// as empty text.
		switch (size) {
			case 0:
				return 45;
			case 1:
				return 55;
			case 2:
				return 75;
			case 3:
				return 90;
			default: {
				return 105;
			}
		}
	}
}
