/*
 * Turns a multi-photo frame template into render sections for the preview, one for each photo
 * frame in frame order. arrangePhotos first caps the user's photos at the template's maximum. It
 * then assigns those photos to the template's photo slots by orientation, and when one orientation
 * runs short it puts two photos into a single slot. buildSections walks the frames, resolves each
 * photo reference to a slot and emits one crop per photo, so a paired slot yields two crops whose
 * quads are halved by buildSplitSection and the merge helpers. The first section carries the
 * user's opening video text and the total frame count, and the last section is locked.
 */
package cn.galvivo.modules.studio.util.render.preview.video;

import android.graphics.Rect;

import cn.galvivo.bean.MultiPFPhoto;
import cn.galvivo.bean.Photo;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.FilmDefaults;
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

public class MultiPhotoFramePreviewBuilder extends VideoFrameHelper {

    /**
     * Created lazily by the first getInstance call and returned on every later call.
     */
    private static MultiPhotoFramePreviewBuilder instance;
    public static MultiPhotoFramePreviewBuilder getInstance() {
        if (instance == null) {
            instance = new MultiPhotoFramePreviewBuilder();
        }
        return instance;
    }
    private MultiPhotoFramePreviewBuilder() {

    }

    /**
     * Returns an empty list when pfconf is null, it has no photo frames, the user input has no
     * photos, or the template has no photo slots. scenario must be non-null, and back, its video
     * and its mask must be present on every frame.
     */
    public List<SectionDataBean> buildSections(
            Scenario scenario, Pfconf pfconf, Drama drama) {
        List<SectionDataBean> result = new ArrayList<>();
        if (pfconf == null) return result;

        List<PhotoFrame> photoFrames = pfconf.getPhotoFrames();

        if (photoFrames == null || photoFrames.size() == 0) return result;

        UserInput userInput = scenario.getUserInput();
        List<Photo> photos = userInput == null ? null : userInput.getPhotos();
        List<String> textContents = userInput == null ? null : userInput.getTextContents();

        if (photos == null || photos.size() <= 0) return result;

        // Copies only the first getPfPhotoMax photos into a new list and leaves the user's own
        // list untouched. For example, 7 photos with a maximum of 5 keep photos 0 to 4.
        if (photos.size() > pfconf.getPfPhotoMax()) {
            List<Photo> subList = new ArrayList<>();
            subList.addAll(photos.subList(0, pfconf.getPfPhotoMax()));
            photos = subList;
        }
        if (photos == null || photos.size() <= 0) return result;

        // Holds one entry per template slot, in getPfPhotos order, and each entry keeps one photo
        // or a pair of photos.
        List<MultiPFPhoto> mappedPhotos = arrangePhotos(photos, pfconf.getPfPhotos());
        if(mappedPhotos.size() == 0) return result;

        SectionDataBean firstSection = null;
        int totalFrameCount = 0;

        for (int index = 0; index < photoFrames.size(); index++) {
            // Texts pair with frames by position, so frames beyond the end of the text list get no
            // text.
            String text = textContents != null && index < textContents.size() ?
                    textContents.get(index) : null;

            SectionDataBean section = new SectionDataBean();
            section.setSectionType(RenderConst.SECTION_TYPE.frame);
            applyScenario(scenario, section);

            PhotoFrame frame = photoFrames.get(index);
            ConfBack back = frame.getBack();
            section.setFrameCount(back.getFrameCount());
            section.setName(AppConfig.rootDir + back.getVideo().getPath());
            section.setTitle(AppConfig.rootDir + back.getMask().getPath());

            ConfFront front = frame.getFront();
            if (front != null) {
                // The front type is used as an ordinal into FusionType, so it must lie within that
                // enum's range.
                section.setFusionType(RenderConst.FusionType.values()[front.getType()]);
                if (front.getVideo() != null)
                    section.setSubtitle(AppConfig.rootDir + front.getVideo().getPath());
                if (front.getMask() != null)
                    section.setCaption(AppConfig.rootDir + front.getMask().getPath());
            }

            List<CropParams> crop = new ArrayList<>();
            // A slot that holds two photos adds two crops, so the crop list can be longer than the
            // reference list.
            for (int i = 0; i < frame.getPhotoReferences().size(); i++) {
                // 确定与模板配置对应的图片信息
                PhotoReference ref = frame.getPhotoReferences().get(i);
                // Reference indexes are 1-based and wrap around the slots. With 3 slots, index 1
                // picks slot 0 and index 5 picks (5 - 1) % 3 = 1.
                MultiPFPhoto mappedPhoto = mappedPhotos.get(
                        (ref.getIndex() - 1) % mappedPhotos.size());
                Photo photo = mappedPhoto.getPhoto();
                Photo photo2 = mappedPhoto.getPhoto2();
                if(photo2 == null) {
                    CropParams params = new CropParams();
                    applyPhotoCrop(params, photo, mappedPhoto.getShapeType());

                    List<CropParams2> positionParams = new ArrayList<>();
                    // Each video frame gives its i-th position as this crop's quad for that frame,
                    // so every video frame needs one position per reference.
                    for (VideoFrame videoFrame : frame.getVideoFrames()) {
                        positionParams.add(toQuad(videoFrame.getPositions().get(i)));
                    }
                    params.setPoints(positionParams);
                    crop.add(params);
                } else {
                    CropParams params1 = buildSplitSection(mappedPhoto, photo, frame, i, true);
                    CropParams params2 = buildSplitSection(mappedPhoto, photo2, frame, i, false);
                    crop.add(params1);
                    crop.add(params2);
                }
            }
            section.setCrops(crop);

            if (EmptyCheckUtil.hasText(text)) {
                section.setTextStyles(buildTextList(
                        section, frame, pfconf, userInput, text));
            }

            // userInput is non-null here because a null one returned early. The opening section is
            // reversed and may carry the opening text: color goes to selectedIndex, borderColor
            // goes to color, and style goes to offset.
            if (index == 0) {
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

            // Only the section built for the final frame is locked.
            if (index == photoFrames.size() - 1) {
                section.locked = true;
            }

            result.add(section);
            if (index == 0) {
                firstSection = section;
            }
            totalFrameCount += section.getFrameCount();
        }
        if (firstSection != null) {
            // index2 on the first section holds the frame count summed over every section. For
            // example, frames of 60, 45 and 90 frames give 195.
            firstSection.index2 = totalFrameCount;
        }
        return result;
    }

    /**
     * Splits the photos into landscape and portrait lists. A horizontal slot takes the next
     * landscape photo and a vertical slot the next portrait photo, and each list wraps around once
     * used up. Slots of any other type take photos from the full list in turn and get the square
     * shape. Returns an empty list when pfPhotos is null.
     */
    private static List<MultiPFPhoto> arrangePhotos(
            List<Photo> photos,
            List<PfPhoto> pfPhotos) {
        List<Photo> hor = new ArrayList<>();
        List<Photo> ver = new ArrayList<>();
        for (Photo item: photos) {
            // A photo counts as landscape when its width is at least its height, squares included,
            // and a rotation of 90 or 270 swaps that result.
            boolean hor_ = item.getOrigSize().width() >= item.getOrigSize().height();
            if (item.getRotate() == 90 || item.getRotate() == 270) {
                hor_ = !hor_;
            }
            if (hor_) {
                hor.add(item);
            } else {
                ver.add(item);
            }
        }

        // Splitting is allowed in one direction at most. Horizontal slots split into portrait
        // pairs when there are fewer than four landscape photos and at least one portrait.
        // Otherwise vertical slots split into landscape pairs when there are fewer than four
        // portraits. An empty orientation list therefore always turns splitting on for its side,
        // so the modulo below never divides by the size of an empty list.
        boolean split_hor = hor.size() < 4 && ver.size() > 0;
        boolean split_ver = !split_hor && ver.size() < 4;

        // These cursors index hor, ver and photos. A pair advances its cursor by two, and a slot
        // of one orientation can use up photos of the other, so later slots continue from there.
        int indexOfHor = 0;
        int indexOfVer = 0;
        int indexOfUnknow = 0;

        List<MultiPFPhoto> photoList = new ArrayList<>();
        if(pfPhotos != null) {
            for (PfPhoto item: pfPhotos) {
                Rect shapeSize = null;
                Photo photo;
                Photo photo2 = null;
                if(item.getType() == PfPhoto.FrameType.hor43.ordinal()
                        || item.getType() == PfPhoto.FrameType.hor169.ordinal()) {
                    // For example, take one landscape photo L, portraits P1 and P2, and slots
                    // hor43, hor43, ver43. The first slot gets L and the second gets P1 and P2.
                    // The ver43 slot then finds its cursor at 2 with vertical splitting off, so it
                    // wraps to P1.
                    if (indexOfHor >= hor.size() && split_hor) {
                        photo = ver.get(indexOfVer++ % ver.size());
                        photo2 = ver.get(indexOfVer++ % ver.size());
                    } else {
                        photo = hor.get(indexOfHor++  % hor.size());
                    }

                    if(item.getType() == PfPhoto.FrameType.hor43.ordinal()) {
                        shapeSize = FilmDefaults.landscape1280Frame;
                    } else if(item.getType() == PfPhoto.FrameType.hor169.ordinal()) {
                        shapeSize = FilmDefaults.wideLargeAltFrame;
                    }
                } else if(item.getType() == PfPhoto.FrameType.ver43.ordinal()
                        || item.getType() == PfPhoto.FrameType.ver169.ordinal()) {
                    // This mirrors the horizontal case: once portraits are used up and vertical
                    // splitting is on, each vertical slot takes two consecutive landscape photos.
                    if (indexOfVer >= ver.size() && split_ver) {
                        photo = hor.get(indexOfHor++ % hor.size());
                        photo2 = hor.get(indexOfHor++ % hor.size());
                    } else {
                        photo = ver.get(indexOfVer++ % ver.size());
                    }

                    if(item.getType() == PfPhoto.FrameType.ver43.ordinal()) {
                        shapeSize = FilmDefaults.portrait1280Frame;
                    } else if(item.getType() == PfPhoto.FrameType.ver169.ordinal()) {
                        shapeSize = FilmDefaults.portrait960Frame;
                    }
                } else {
                    // Slots of any other type are never paired.
                    photo = photos.get(indexOfUnknow++ % photos.size());
                    shapeSize = FilmDefaults.square1704Frame;
                }

                MultiPFPhoto mappedPhoto = new MultiPFPhoto();
                mappedPhoto.setShapeType(item.getType());
                mappedPhoto.setPhoto(photo);
                mappedPhoto.setPhoto2(photo2);
                mappedPhoto.setShapeSize(shapeSize);
                photoList.add(mappedPhoto);
            }
        }

        return photoList;
    }

    /**
     * Sets rotation, path, crop rectangle and crop type for one photo of a pair, then halves the
     * reference's quad in every video frame. In a horizontal slot, the first photo keeps the
     * topLeft/topRight half and the second the bottomLeft/bottomRight half. In a vertical slot,
     * the first keeps the left half and the second the right half.
     */
    private CropParams buildSplitSection(
            MultiPFPhoto mappedPhoto, Photo photo,
            PhotoFrame frame, int index, boolean first) {
        CropParams params = new CropParams();
        params.setRotation(photo.getRotate());
        boolean hor_ = applyCropType(params, photo, mappedPhoto);

        List<CropParams2> positionParams = new ArrayList<>();
        for (VideoFrame videoFrame : frame.getVideoFrames()) {
            CropParams2 quad = hor_ ? (
                    first ? mergeVerticalPairsBottom(toQuad(videoFrame.getPositions().get(index))) :
                    mergeVerticalPairsTop(toQuad(videoFrame.getPositions().get(index)))
            ) : (
                    first ? mergeHorizontalPairsRight(toQuad(videoFrame.getPositions().get(index))) :
                    mergeHorizontalPairsLeft(toQuad(videoFrame.getPositions().get(index)))
            );
            positionParams.add(quad);
        }
        params.setPoints(positionParams);
        return params;
    }

    /**
     * Moves the left corners to the midpoints of the top and bottom edges, leaving the right half,
     * and then mutates and returns the same quad. For example, a top edge running from x 0 to x
     * 100 puts topLeft at x 50.
     */
    private CropParams2 mergeHorizontalPairsLeft(CropParams2 quad) {
        quad.topLeft().x = (quad.topLeft().x + quad.topRight().x) / 2;
        quad.topLeft().y = (quad.topLeft().y + quad.topRight().y) / 2;
        quad.bottomLeft().x = (quad.bottomLeft().x + quad.bottomRight().x) / 2;
        quad.bottomLeft().y = (quad.bottomLeft().y + quad.bottomRight().y) / 2;
        return quad;
    }

    /**
     * Moves the right corners to the midpoints of the top and bottom edges, leaving the left half.
     */
    private CropParams2 mergeHorizontalPairsRight(CropParams2 quad) {
        quad.topRight().x = (quad.topLeft().x + quad.topRight().x) / 2;
        quad.topRight().y = (quad.topLeft().y + quad.topRight().y) / 2;
        quad.bottomRight().x = (quad.bottomLeft().x + quad.bottomRight().x) / 2;
        quad.bottomRight().y = (quad.bottomLeft().y + quad.bottomRight().y) / 2;
        return quad;
    }

    /**
     * Moves the top corners to the midpoints of the left and right edges, leaving the bottom half.
     */
    private CropParams2 mergeVerticalPairsTop(CropParams2 quad) {
        quad.topLeft().x = (quad.topLeft().x + quad.bottomLeft().x) / 2;
        quad.topLeft().y = (quad.topLeft().y + quad.bottomLeft().y) / 2;
        quad.topRight().x = (quad.topRight().x + quad.bottomRight().x) / 2;
        quad.topRight().y = (quad.topRight().y + quad.bottomRight().y) / 2;
        return quad;
    }

    /**
     * Moves the bottom corners to the midpoints of the left and right edges, leaving the top half.
     */
    private CropParams2 mergeVerticalPairsBottom(CropParams2 quad) {
        quad.bottomLeft().x = (quad.topLeft().x + quad.bottomLeft().x) / 2;
        quad.bottomLeft().y = (quad.topLeft().y + quad.bottomLeft().y) / 2;
        quad.bottomRight().x = (quad.topRight().x + quad.bottomRight().x) / 2;
        quad.bottomRight().y = (quad.topRight().y + quad.bottomRight().y) / 2;
        return quad;
    }

    /**
     * Points the crop at the photo's original file and its full original size, picks the crop type
     * from the slot shape, and reports whether the slot is horizontal. A shape other than these
     * four keeps the crop type as it was and reports true.
     */
    private boolean applyCropType(CropParams cropParams, Photo photo, MultiPFPhoto mappedPhoto) {
        cropParams.setPath(photo.getOrigPath());
        cropParams.setCropRect(photo.getOrigSize());
        boolean hor_ = true;
        if(mappedPhoto.getShapeType() == PfPhoto.FrameType.hor43.ordinal()) {
            cropParams.setCropType(RenderConst.CROP_TYPE.rect23);
            hor_ = true;
        } else if(mappedPhoto.getShapeType() == PfPhoto.FrameType.ver43.ordinal()) {
            cropParams.setCropType(RenderConst.CROP_TYPE.rect32);
            hor_ = false;
        } else if(mappedPhoto.getShapeType() == PfPhoto.FrameType.hor169.ordinal()) {
            cropParams.setCropType(RenderConst.CROP_TYPE.rect89);
            hor_ = true;
        } else if(mappedPhoto.getShapeType() == PfPhoto.FrameType.ver169.ordinal()) {
            cropParams.setCropType(RenderConst.CROP_TYPE.rect98);
            hor_ = false;
        }
        return hor_;
    }
}
