/*
 * Helpers shared by frame scene builders: one turns a photo frame's text config and the user's
 * text into text styles for a section, and one fills a photo's crop parameters from the frame's
 * composition type. buildTextList reads the section's frame count, so callers must set it before
 * calling. It also writes the section's text type, and in the masked mode the section's tags and
 * keywords. Without a writing mask the text sits in a fixed box around defaultArea; with one, the
 * template's mask, size, alignment and regions take over.
 */
package cn.galvivo.modules.studio.util.render.preview.video;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import cn.galvivo.bean.Font;
import cn.galvivo.bean.Photo;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.studio.util.render.preview.RenderAdapter;
import cn.galvivo.server.bean.film.ConfText;
import cn.galvivo.server.bean.film.PfPhoto;
import cn.galvivo.server.bean.film.Pfconf;
import cn.galvivo.server.bean.film.PhotoFrame;
import cn.galvivo.server.bean.film.Position;
import cn.galvivo.server.bean.film.UserInput;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ViewUtil;

import com.galmelix.zhang.gles20.bean.CropParams;
import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.bean.TextStyle2;
import com.galmelix.zhang.gles20.bean.section.SectionDataBean;
import com.galmelix.zhang.gles20.consts.RenderConst;

import java.util.ArrayList;
import java.util.List;

public class VideoFrameHelper extends RenderParamConverter {
	
	/**
     * 构造相框场景的文本行
     * @param section 文本行所在的段落
     * @param frame 相框配置
     * @param pfconf 激活模板配置
     * @param userInput 用户输入包
     * @param text 需要渲染的文本
     * @return 构造后的文本配置
     */
    protected List<TextStyle2> buildTextList(SectionDataBean section, PhotoFrame frame, Pfconf pfconf, UserInput userInput, String text) {
        List<TextStyle2> textStyles = new ArrayList<TextStyle2>();
        ConfText configTxt = frame.getText();
        // Plain mode applies when the frame has no text config or no writing mask; otherwise the
        // masked, part-screen branch runs.
        if (configTxt == null || configTxt.getWritingMask() == null) {  //普通文本模式
            section.setTextType(RenderConst.TextType.normal);
            //词条
            TextStyle2 style = new TextStyle2();
            style.setMinLines(0);
            // The caller's frame count for the section doubles as the maximum line count.
            style.setMaxLines(section.getFrameCount());
            style.setText(text);
            style.setWidth(1040);
            style.setHeight(170);
            style.setAlignment(Paint.Align.CENTER);

            String textColor = userInput.getTextColor();
            // Unlike the masked branch, here the user's color is the fill color itself, with white
            // as the fallback.
            if (RenderAdapter.INS.isValidColor(textColor)) {
			    style.setTextColor(ViewUtil.parseColorSafe(textColor));
			} else {
            	style.setTextColor(-1);
            }
            style.setTextSize(90);
            
            //重新设置字体
            Font textFont = userInput.getTextFont();
        	if (textFont != null) {
				if (EmptyCheckUtil.hasText(textFont.getPath())) {
					style.setTypeface(RenderAdapter.INS.getFont(textFont.getPath()));
				} else {
					style.setTypeface(RenderAdapter.INS.getDefaultTypeface());
				}
        	} else {
        		style.setTypeface(RenderAdapter.INS.getDefaultTypeface());	
        	}
            
            //构造矩阵
            Rect rectDefault = defaultArea;
            float x = rectDefault.centerX();
            float y = rectDefault.centerY();

            //如果设置了字号, 则按比例缩放排版矩阵
			float scale = 1f;
			Integer configTextSize = userInput.getTextSize();
			if (configTextSize != null && configTextSize > 0) {
				// A user size scales the box about the center of defaultArea: size 2 gives 0.5 +
				// 2/4 = 1.0, size 4 gives 1.5, size 1 gives 0.75; a null or non-positive size
				// keeps 1. Width and height are halved in integer arithmetic before scaling, and
				// the edges are truncated to int.
				scale = 0.5f + configTextSize / 4f;
			}

			float xLeft = x - rectDefault.width() / 2 * scale;
			float xRight = x + rectDefault.width() / 2 * scale;
			float yTop = y - rectDefault.height() / 2 * scale;
			float yBottom = y + rectDefault.height() / 2 * scale;
			Rect rect = new Rect((int) xLeft, (int) yTop, (int) xRight, (int)yBottom);
			
            // The single scaled rectangle is passed with the frame count to obtain the text's line
            // positions.
            style.setLines(RenderAdapter.INS.getFixedPositionList(rect, section.getFrameCount()));
            textStyles.add(style);
        } else {
            section.setTextType(RenderConst.TextType.partscreen);
            //水印底图
            if (configTxt.getWritingFloor() != null) {
            	// The writing floor path goes into the section's tags, and the mask path into its
            	// keywords.
            	section.setTags(AppConfig.rootDir + configTxt.getWritingFloor().getPath());
            }

            //水印蒙版
            if (configTxt.getWritingMask() != null) {
            	section.setKeywords(AppConfig.rootDir + configTxt.getWritingMask().getPath());

                //蒙版内文本
                TextStyle2 style = new TextStyle2();
                style.setText(text);
                style.setWidth((int) configTxt.getWidth().intValue());
                style.setHeight((int)configTxt.getHeight().intValue());
                style.setAlignment(toAlign(configTxt.getAlign()));
                style.setTextColor(-1);
                style.setStrokeColor(-16777216);
                style.setTextSize(configTxt.getFontSize().intValue());
                
                String textColor = userInput.getTextColor();
                // The user's color goes to the shadow color; the fill stays white with a black
                // stroke.
                if (RenderAdapter.INS.isValidColor(textColor)) {
                	style.setShadowColor(ViewUtil.parseColorSafe(textColor));
                }
                
                //重新设置字体
                Font textFont = userInput.getTextFont();
            	// A user font wins: its path is loaded, or the default is used when it has no
            	// path. Otherwise the config font's path is loaded, and with neither, no typeface
            	// is set.
            	if (textFont != null) {
					if (EmptyCheckUtil.hasText(textFont.getPath())) {
						style.setTypeface(RenderAdapter.INS.getFont(textFont.getPath()));
					} else {
						style.setTypeface(RenderAdapter.INS.getDefaultTypeface());
					}
	        	} else if (configTxt.getFont() != null) {
	        		style.setTypeface(RenderAdapter.INS.getFont(configTxt.getFont().getPath()));
	        	}
            	
                //版本6及以上
            	if (pfconf.getVersion() >= 6) {
            		List<Position> districts = configTxt.getDistricts();

					if (configTxt.getDistrict() != null) {
						style.setBounds(toAlternateQuad(configTxt.getDistrict()));
					} else {
						// Corners are given as (0,0), (0,height), (width,0), (width,height) of
						// RenderConst.sizeLandscape.
						style.setBounds(new CropParams2(
								new PointF(0, 0),
								new PointF(0, RenderConst.sizeLandscape.height()),
								new PointF(RenderConst.sizeLandscape.width(), 0),
								new PointF(RenderConst.sizeLandscape.width(), RenderConst.sizeLandscape.height())
						));
					}
					style.setLines(toQuads(districts));
            	} else {
            		//如果是老版本, 则只用首个区间作为边界
            		CropParams2 district = toQuad((Position) configTxt.getDistricts().get(0));
            		// Older versions take the first entry of the districts list as the bounds.
            		// They repeat the district quad, or the full-screen quad when there is no
            		// district, once per frame of the section.
            		style.setBounds(district);
            		
            		List<CropParams2> papers = new ArrayList<CropParams2>();
            		for (int i = 0; i < section.getFrameCount(); i++) {
            			CropParams2 paper;
            			if (configTxt.getDistrict() != null) {
    						paper = toAlternateQuad(configTxt.getDistrict());
    					} else {
    						paper = new CropParams2(
    								new PointF(0, 0),
    								new PointF(0, RenderConst.sizeLandscape.height()),
    								new PointF(RenderConst.sizeLandscape.width(), 0),
    								new PointF(RenderConst.sizeLandscape.width(), RenderConst.sizeLandscape.height())
    						);
    					}
                    	papers.add(paper);
                    }
            		style.setLines(papers);  //每帧一个区间
            	}
            	
    			textStyles.add(style);
            }
        }
    	
    	return textStyles;
    }
    
    /*
	 * 配置图片裁剪参数 frameType PfPhoto.FrameType 图片构图方式
	 * @see PfPhoto.FrameType
	 */
    protected void applyPhotoCrop(CropParams cropParams, Photo photo, int frameType) {
		// Path and crop rectangle always come from the photo's original file and size.
		cropParams.setPath(photo.getOrigPath());
		cropParams.setCropRect(photo.getOrigSize());
		
		// frameType is matched against PfPhoto.FrameType ordinals. Square frames take the photo's
		// standard square matrix as transform, and the 4:3 and 16:9 variants take its rotation
		// instead. Any other value leaves crop type, transform and rotation untouched.
		if (frameType == PfPhoto.FrameType.square.ordinal()) {  //正方形相框
			cropParams.setCropType(RenderConst.CROP_TYPE.squre);
			cropParams.setTransform(photo.getStdSquareMatrix());
		} else if (frameType == PfPhoto.FrameType.hor43.ordinal()) {
			cropParams.setCropType(RenderConst.CROP_TYPE.rect43);
			cropParams.setRotation(photo.getRotate());
		} else if (frameType == PfPhoto.FrameType.ver43.ordinal()) {
			cropParams.setCropType(RenderConst.CROP_TYPE.rect34);
			cropParams.setRotation(photo.getRotate());
		} else if (frameType == PfPhoto.FrameType.hor169.ordinal()) {
			cropParams.setCropType(RenderConst.CROP_TYPE.rect169);
			cropParams.setRotation(photo.getRotate());
		} else if (frameType == PfPhoto.FrameType.ver169.ordinal()) {
			cropParams.setCropType(RenderConst.CROP_TYPE.rect916);
			cropParams.setRotation(photo.getRotate());
		}
    } 
}
