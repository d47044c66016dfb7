/*
 * Loads the resources of one slide section and hands out its frame objects. prepare gives a blank
 * section a black bitmap, crops or decodes the photo, and renders the text style bitmap. It also
 * opens a VideoController for each non-empty value, name and tag2 list and grabs the requested
 * index from each. decodeFrame goes through createFrame, which returns a new SlideItem stamped
 * with itemId. initPrograms is the teardown: it stops the controllers and recycles the bitmaps
 * that drawing reads, so it belongs after the section's last draw.
 */
package com.galmelix.zhang.gles20.slide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import com.galmelix.zhang.gles20.bean.text.filter.FusionLayerBean;
import com.galmelix.zhang.gles20.decoder.VideoController;
import com.galmelix.zhang.gles20.parent.FrameContent;
import com.galmelix.zhang.gles20.parent.GLES20Decoder;
import com.galmelix.zhang.gles20.parent.state.PlaybackContext;
import com.galmelix.zhang.gles20.utils.BitmapUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.galmelix.zhang.gles20.utils.CropUtils;

public class ItemDecoder extends GLES20Decoder {

    private FusionLayerBean item;
    private int itemId;

    private VideoController sourceDecoder; // source 视频解码器
    private VideoController overlayDecoder; // overlay 视频解码器
    private VideoController extraDecoder; // extra 视频解码器

    private BitmapLoader loader;

    @Override
    public FrameContent decodeFrame(int id, int internalId, PlaybackContext context) {
        return createFrame(id, internalId, context);
    }

    public ItemDecoder(BitmapLoader loader, FusionLayerBean item) {
        this.loader = loader;
        this.item = item;
        // itemId is taken from item.getFrameCount() and copied into the startTime of every frame this
        // decoder creates.
        this.itemId = item.getFrameCount();
    }

    @Override
    public boolean prepare(int id) {
        // The blank bitmap is a single ARGB_8888 pixel of opaque black.
        if (item.isBlank()) { // 生成一个纯黑背景
            int[] pixels = new int[1];
            pixels[0] = Color.BLACK;
            Bitmap bitmap = Bitmap.createBitmap(pixels, 1,1, Bitmap.Config.ARGB_8888);
            item.setBitmap(bitmap);
        }
        if (item.getCropParams() != null) {
            Rect rect = CropUtils.toRect(item.getCropParams().getCropType());
            Bitmap bitmap;
            // With a rectangle the photo is cropped at scale 1.0. Without one, the whole file at
            // the crop path is decoded, which gives null if decoding fails. Either result is
            // stored on the crop params, where TextRenderer reads it.
            if (rect != null) {
                bitmap = BitmapUtils.INS.crop(item.getCropParams(), rect, 1.0f);
            } else {
                bitmap = BitmapFactory.decodeFile(item.getCropParams().getPath());
            }
            item.getCropParams().setBitmap(bitmap);
        }
        if (item.getTextStyle() != null) {
            BitmapUtils.INS.generateBitmap(item.getTextStyle());
        }
        // Controllers exist only for non-empty lists; the others stay null and are skipped below
        // and in initPrograms.
        if (CollectionUtil.isNotEmpty(item.getValue())){
            this.sourceDecoder = new VideoController(item.getValue());
        }
        if (CollectionUtil.isNotEmpty(item.getName())){
            this.overlayDecoder = new VideoController(item.getName());
        }
        if (CollectionUtil.isNotEmpty(item.getTag2())){
            this.extraDecoder = new VideoController(item.getTag2());
        }
        // The first exception skips the remaining grabs and makes prepare return false.
        // Controllers already created stay assigned for initPrograms to stop.
        try {
            if (sourceDecoder != null){
                sourceDecoder.grab(id);
            }
            if (overlayDecoder != null){
                overlayDecoder.grab(id);
            }
            if (extraDecoder != null){
                extraDecoder.grab(id);
            }
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * All three arguments are ignored; each call allocates a new SlideItem.
     */
    public SlideItem createFrame(int id, int internalId, PlaybackContext context) {
        SlideItem frame = new SlideItem();
        frame.startTime = this.itemId;
        return frame;
    }

    /**
     * All steps share one try block, so an exception while stopping or recycling skips every later
     * step.
     */
    @Override
    public void initPrograms() {
        try {
            if (sourceDecoder != null){
                sourceDecoder.stop();
            }
            if (extraDecoder != null){
                extraDecoder.stop();
            }
            if (overlayDecoder != null){
                overlayDecoder.stop();
            }
            if (item.getCropParams() != null){
                if (item.getCropParams().getBitmap() != null) {
                    item.getCropParams().getBitmap().recycle();
                }
            }
            if (item.getTextStyle() != null){
                if (item.getTextStyle().getBackgroundImage() != null) {
                    item.getTextStyle().getBackgroundImage().recycle();
                }
            }
            if (item.getBitmap() != null){
                item.getBitmap().recycle();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
