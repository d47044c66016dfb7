/*
 * Turns a photo frame template into render sections, one for each user photo that finds a frame,
 * capped at the template's maximum photo count. Frames are pooled by their photo type, and each
 * photo draws a frame that matches its size and rotation. That frame's references pick template
 * slots whose type shapes the crop, and every crop reuses the same photo. As in the multi-photo
 * builder, the first section built carries the opening video text and the total frame count, and
 * the section for the last kept photo is locked.
 */
package cn.galvivo.modules.studio.util.render.preview.video;

import cn.galvivo.bean.Photo;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.server.bean.film.ConfBack;
import cn.galvivo.server.bean.film.ConfFront;
import cn.galvivo.server.bean.film.Drama;
import cn.galvivo.server.bean.film.PfPhoto;
import cn.galvivo.server.bean.film.Pfconf;
import cn.galvivo.server.bean.film.PhotoFrame;
import cn.galvivo.server.bean.film.PhotoReference;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.UserInput;
import cn.galvivo.server.bean.film.VideoFrame;
import cn.galvivo.util.EmptyCheckUtil;

import com.galmelix.zhang.gles20.bean.CropParams;
import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.bean.RenderConfig;
import com.galmelix.zhang.gles20.bean.section.SectionDataBean;
import com.galmelix.zhang.gles20.consts.RenderConst;

import java.util.ArrayList;
import java.util.List;

public class PhotoFramePreviewBuilder extends VideoFrameHelper {

    private static PhotoFramePreviewBuilder instance;
    public static PhotoFramePreviewBuilder getInstance() {
        if (instance == null) {
            instance = new PhotoFramePreviewBuilder();
        }
        return instance;
    }
    private PhotoFramePreviewBuilder() {

    }

    /**
     * Returns an empty list when pfconf is null or the user has no photos, and scenario must be
     * non-null.
     */
    public List<SectionDataBean> buildSections(
            Scenario scenario, Pfconf pfconf, Drama drama) {
        List<SectionDataBean> result = new ArrayList<>();
        if (pfconf == null) return result;

        UserInput userInput = scenario.getUserInput();
        List<Photo> photos = userInput == null ? null : userInput.getPhotos();
        List<String> textContents = userInput == null ? null : userInput.getTextContents();

        if (photos == null || photos.size() <= 0) return result;

        // Copies the first getPfPhotoMax photos into a new list, so, for example, 6 photos with a
        // maximum of 4 build at most 4 sections.
        if (photos.size() > pfconf.getPfPhotoMax()) {
            List<Photo> subList = new ArrayList<>();
            subList.addAll(photos.subList(0, pfconf.getPfPhotoMax()));
            photos = subList;
        }
        if (photos == null || photos.size() <= 0) return result;

        SectionDataBean firstSection = null;
        int totalFrameCount = 0;
        List<PhotoFrame> photoFrames = pfconf.getPhotoFrames();

        // A new pool is filled on each call, keyed by each frame's photo type.
        PhotoFramePool pool = new PhotoFramePool();
        if (EmptyCheckUtil.hasCollectionItems(photoFrames)) {
            for (PhotoFrame frame : photoFrames) {
                pool.addFrame(frame.getPhotoType(), frame);
            }
        }

        for (int index = 0; index < photos.size(); index++) {
            Photo photo = photos.get(index);
            // Texts pair with photos by position, and skipped photos count toward that position.
            String text = textContents != null && index < textContents.size() ?
                    textContents.get(index) : null;

            // The frame is chosen from the photo's original size and rotation. A null frame skips
            // this photo, and index still advances. The first section actually built is then
            // treated as the opening one.
            PhotoFrame photoFrame = pool.acquireFrame(photo.getOrigSize(), photo.getRotate());
            if (photoFrame == null) continue;

            SectionDataBean section = new SectionDataBean();
            section.setSectionType(RenderConst.SECTION_TYPE.frame);
            applyScenario(scenario, section);

            ConfBack back = photoFrame.getBack();
            section.setFrameCount(back.getFrameCount());
            section.setName(AppConfig.rootDir + back.getVideo().getPath());
            section.setTitle(AppConfig.rootDir + back.getMask().getPath());

            ConfFront front = photoFrame.getFront();
            if (front != null) {
                section.setFusionType(RenderConst.FusionType.values()[front.getType()]);
                if (front.getVideo() != null)
                section.setSubtitle(AppConfig.rootDir + front.getVideo().getPath());
                if (front.getMask() != null)
                section.setCaption(AppConfig.rootDir + front.getMask().getPath());
            }

            List<CropParams> crop = new ArrayList<>();
            for (int i = 0; i < photoFrame.getPhotoReferences().size(); i++) {
                // 确定与模板配置对应的图片信息
                PhotoReference ref = photoFrame.getPhotoReferences().get(i);
                // Reference indexes are 1-based and wrap around the slots, so with 4 slots index 6
                // picks (6 - 1) % 4 = 1. The slot type only sets the crop shape, while the photo
                // stays the current one. pfPhotos must be non-empty whenever a frame has
                // references.
                PfPhoto photoRef = pfconf.getPfPhotos().get(
                        (ref.getIndex() - 1) % pfconf.getPfPhotos().size());
                CropParams params = new CropParams();
                applyPhotoCrop(params, photo, photoRef.getType());

                // A frame whose crop type is vague sets keepRatio and mirrored on every one of its
                // crops.
                if (photoFrame.getCropType() == Pfconf.CROP_TYPE_VAGUE) {
                    params.setKeepRatio(true);
                    params.setMirrored(true);
                }

                List<CropParams2> positionParams = new ArrayList<>();
                // Each video frame gives its i-th position as this crop's quad, so every video
                // frame needs one position per reference.
                for (VideoFrame videoFrame : photoFrame.getVideoFrames()) {
                    positionParams.add(toQuad(videoFrame.getPositions().get(i)));
                }
                params.setPoints(positionParams);
                crop.add(params);
            }
            section.setCrops(crop);

            if (EmptyCheckUtil.hasText(text)) {
                section.setTextStyles(buildTextList(
                        section, photoFrame, pfconf, userInput, text));
            }

            // The opening section gets the user's text config only when that text is non-empty.
            // color goes to selectedIndex, borderColor goes to color, and style goes to offset.
            if (firstSection == null) {
                section.reversed = true;
                if (userInput.userNewVideoText != null
                        && EmptyCheckUtil.hasText(userInput.userNewVideoText.text)) {
                    section.setTextType(RenderConst.TextType.videonew);
                    RenderConfig config = new RenderConfig();
                    config.text = userInput.userNewVideoText.text;
                    config.selectedIndex = userInput.userNewVideoText.color;
                    config.color = userInput.userNewVideoText.borderColor;
                    config.fontPath = userInput.userNewVideoText.fontPath;
                    config.offset = userInput.userNewVideoText.style;
                    section.info = config;
                }
            }

            // Locks a section only when it was built for the last kept photo, so with 4 kept
            // photos that is the one at index 3.
            if (index == photos.size() - 1) {
                section.locked = true;
            }

            result.add(section);
            if (firstSection == null) {
                firstSection = section;
            }
            totalFrameCount += section.getFrameCount();
        }
        // index2 on the first section built holds the frame count summed over all sections built,
        // and skipped photos add nothing to it.
        if (firstSection != null) {
            firstSection.index2 = totalFrameCount;
        }

        return result;
    }
}
