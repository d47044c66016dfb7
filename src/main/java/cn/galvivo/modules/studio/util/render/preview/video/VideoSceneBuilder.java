/*
 * Turns a scenario's user photos into one frame section per photo that finds a frame. Photos are
 * capped at the template's maximum, and a frame pool is filled from the template's photo frames,
 * keyed by photo type or frame type depending on the template's frame type. Each photo then takes
 * a frame from the pool by its size and rotation. Each section gets the frame's background and
 * foreground media, the photo's crop with one quad per video frame, its matching text via
 * buildTextList, and flags for first and last photo. The first section also receives the summed
 * frame count.
 */
package cn.galvivo.modules.studio.util.render.preview.video;

import cn.galvivo.bean.Photo;
import cn.galvivo.server.bean.film.ConfBack;
import cn.galvivo.server.bean.film.ConfFront;
import cn.galvivo.server.bean.film.Drama;
import cn.galvivo.server.bean.film.Pfconf;
import cn.galvivo.server.bean.film.PhotoFrame;
import cn.galvivo.server.bean.film.Position;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.UserInput;
import cn.galvivo.server.bean.film.VideoFrame;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.util.EmptyCheckUtil;

import com.galmelix.zhang.gles20.bean.CropParams;
import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.bean.RenderConfig;
import com.galmelix.zhang.gles20.bean.TextStyle2;
import com.galmelix.zhang.gles20.bean.section.SectionDataBean;
import com.galmelix.zhang.gles20.consts.RenderConst;

import java.util.ArrayList;
import java.util.List;

public class VideoSceneBuilder extends VideoFrameHelper {

    //--------  构造单例  -----------

    private static VideoSceneBuilder instance = null;

    public static VideoSceneBuilder getInstance() {
        if (instance == null) {
            instance = new VideoSceneBuilder();
        }
        return instance;
    }

    private VideoSceneBuilder() {
        super();
    }

	/**
	 * 批量创建视频场景
	 */
	public List<SectionDataBean> buildVideoScenes(Scenario scenario, Pfconf pfconf, Drama drama) {
		// An empty list is returned for a missing template, missing user input or no photos.
		List<SectionDataBean> sections = new ArrayList<>();
		if (pfconf == null) {
			return sections;
		}

		UserInput userInput = scenario.getUserInput();
		// 用户传图
		List<Photo> photos = userInput == null ? null : userInput.getPhotos();
		// 用户传入词条
		List<String> textContents = userInput == null ? null : userInput.getTextContents();

		// 如果输入图片为空, 则中断构造
		if (photos == null || photos.size() <= 0) {
			return sections;
		}

		// 根据激活模板中照片的最大数量,裁剪用户传图的最大照片数
		if (photos.size() > pfconf.getPfPhotoMax()) {
			// Only the first getPfPhotoMax photos are kept, copied into a new list; for example,
			// five photos with a maximum of three keep photos 0 to 2.
			List<Photo> limited = new ArrayList<>();
			limited.addAll(photos.subList(0, pfconf.getPfPhotoMax()));
			photos = limited;
		}

		// 用户传图为空中断
		if (photos == null || photos.size() <= 0) {
			return sections;
		}

		//获取PhotoFrame 列表
		List<PhotoFrame> photoFrames = pfconf.getPhotoFrames();

		//按照片类型或构图方式登记相框
		PhotoFramePool framePool = new PhotoFramePool();

		// Only the two single frame types register frames; for any other type the pool stays
		// empty.
		if (pfconf.getFrameType().intValue() == Pfconf.FRAME_TYPE_SINGLE_VAGUE) {
			if (EmptyCheckUtil.hasCollectionItems(photoFrames)) {
				for (PhotoFrame photoFrame : photoFrames) {
					framePool.addFrame(photoFrame.getPhotoType(), photoFrame);
				}
			}
		} else if (pfconf.getFrameType().intValue() == Pfconf.FRAME_TYPE_SINGLE) {
			if (EmptyCheckUtil.hasCollectionItems(photoFrames)) {
				for (PhotoFrame photoFrame : photoFrames) {
					framePool.addFrame(photoFrame.getFrameType(), photoFrame);
				}
			}
		}

		int totalFrameCount = 0;
		// 首个场景, 用于记录总帧数
		SectionDataBean firstScenario = null;
		// 遍历分场景构造SectionDataBean类
		for (int i = 0; i < photos.size(); i++) {
			Photo photo = photos.get(i);
			String text;
			// Texts are matched to photos by index; a photo past the end of the text list, or with
			// no list, gets no text.
			if (textContents == null || i >= textContents.size()) {
				text = null;
			} else {
				text = textContents.get(i);
			}

			PhotoFrame selectFrame = framePool.acquireFrame(photo.getOrigSize(), photo.getRotate());

			// A photo with no matching frame is skipped, but i still counts it, so the first-photo
			// and last-photo rules below go by photo index, not by section.
			if (selectFrame == null) {
				continue;
			}
			//构造SectionDataBean
			SectionDataBean section = new SectionDataBean();
			section.setSectionType(RenderConst.SECTION_TYPE.frame);
			section.setReady(photo.getOrigPath().toLowerCase().endsWith(".png"));  //判断图片是否为png
			
			applyScenario(scenario, section);

			ConfBack configBack = selectFrame.getBack();
			// The frame count is set here, before buildTextList, which reads it for line counts.
			section.setFrameCount(configBack.getFrameCount());
			section.setName(AppConfig.rootDir + configBack.getVideo().getPath());
			section.setTitle(AppConfig.rootDir + configBack.getMask().getPath());
			ConfFront configFore = selectFrame.getFront();

			if (configFore != null) {
				// The foreground type is used as an index into FusionType's values.
				section.setFusionType(RenderConst.FusionType.values()[configFore.getType()]);
				if (configFore.getVideo() != null) {
					section.setSubtitle(AppConfig.rootDir + configFore.getVideo().getPath());
				}
				if (configFore.getMask() != null) {
					section.setCaption(AppConfig.rootDir + configFore.getMask().getPath());
				}
			}
			List<CropParams> crops = new ArrayList<>();
			CropParams cropParams = new CropParams();
			applyPhotoCrop(cropParams, photo, selectFrame.getFrameType());
			// Vague-composition frames of a single-vague template lock and mirror the photo crop.
			if (pfconf.getFrameType().intValue() == Pfconf.FRAME_TYPE_SINGLE_VAGUE  && selectFrame.getCropType().intValue() == Pfconf.CROP_TYPE_VAGUE_COMP) {
				cropParams.setLocked(true);
				cropParams.setMirrored(true);
			}

			List<CropParams2> points = new ArrayList<>();
			// Each video frame contributes the quad of its first position, so the points list has
			// one entry per video frame.
			for (VideoFrame videoFrame : selectFrame.getVideoFrames()) {
				CropParams2 crop = toQuad((Position) videoFrame.getPositions().get(0));
				points.add(crop);
			}
			cropParams.setPoints(points); // 设置图片裁剪坐标参数
			crops.add(cropParams);
			section.setItems(crops);
			if (EmptyCheckUtil.hasText(text)) {
				List<TextStyle2> styles = buildTextList(section, selectFrame, pfconf, userInput, text);
				section.setTextStyles(styles);
			}
			
			if (i == 0) {
				section.reversed = true;
				
				//灌入首片头信息
				if (userInput.userNewVideoText != null && EmptyCheckUtil.hasText(userInput.userNewVideoText.text)) {
					section.setTextType(RenderConst.TextType.videonew);
					RenderConfig rc = new RenderConfig();
					rc.text = userInput.userNewVideoText.text;
					rc.selectedIndex = userInput.userNewVideoText.color;
					rc.color = userInput.userNewVideoText.borderColor;
					rc.fontPath = userInput.userNewVideoText.fontPath;
					rc.offset = userInput.userNewVideoText.style;
					section.info = rc;
				}
			}

			if (i == photos.size() - 1)
				section.locked = true;

			sections.add(section);

			if (i == 0)
				firstScenario = section;
			totalFrameCount += section.getFrameCount();
		}
		// The sum of every built section's frame count is stored on the first photo's section; if
		// that photo got no frame, nothing is stored.
		if (firstScenario != null) {
			firstScenario.index2 = totalFrameCount;
		}
		return sections;
	}
	

}
