package com.galmelix.zhang.gles20.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.galmelix.zhang.gles20.bean.CropParams;
import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.decoder.BitmapDecoder;
import com.galmelix.zhang.gles20.decoder.DecodeThread;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Photos are cropped to the canvas of their crop ratio, at the scale a grid of photos needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhotoCropTest {

    private static CropParams photo(int width, int height, RenderConst.CROP_TYPE cropType) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropParams params = new CropParams();
        params.setPath(file.getPath());
        params.setCropType(cropType);
        return params;
    }

    @Test
    public void photosFillTheirRatioCanvasAtTheGridScale() throws Exception {
        CropParams landscape = photo(400, 200, RenderConst.CROP_TYPE.rect34);
        Bitmap cropped = BitmapUtils.INS.crop(landscape, CropUtils.toRect(landscape.getCropType()), 0.5f);
        assertEquals(640, cropped.getWidth());
        assertEquals(852, cropped.getHeight());

        // a ratio without a canvas keeps the picture's own size
        CropParams whole = photo(300, 120, RenderConst.CROP_TYPE.none);
        Bitmap decoded = BitmapUtils.INS.crop(whole, CropUtils.toRect(whole.getCropType()), 1.0f);
        assertEquals(300, decoded.getWidth());
        assertEquals(120, decoded.getHeight());

        CropParams missing = photo(10, 10, RenderConst.CROP_TYPE.squre);
        missing.setPath(missing.getPath() + ".gone");
        assertNull(BitmapUtils.INS.crop(missing, RenderConst.sizeSquare, 1.0f));
    }

    @Test
    public void aPreparedPhotoIsNotCroppedAgain() throws Exception {
        CropParams square = photo(50, 80, RenderConst.CROP_TYPE.squre);
        BitmapUtils.INS.preparePhoto(square, RenderConst.sizeThumb);
        Bitmap prepared = square.getBitmap();
        assertEquals(480, prepared.getWidth());
        BitmapUtils.INS.preparePhoto(square, RenderConst.sizeSquare);
        assertSame(prepared, square.getBitmap());
    }

    @Test
    public void aPhotoRecycledBeforeItsDecodeKeepsNoBitmap() throws Exception {
        DecodeThread.getInstance().startThread();
        CropParams dropped = photo(20, 20, RenderConst.CROP_TYPE.none);
        new BitmapDecoder(dropped, 1d, 1).recycle();
        // the low queue runs in order, so the dropped photo's turn has passed once the next one is decoded
        new BitmapDecoder(photo(30, 30, RenderConst.CROP_TYPE.none), 1d, 1).waitForBitmap(0);
        DecodeThread.getInstance().release();
        assertTrue(dropped.getBitmap() == null || dropped.getBitmap().isRecycled());
    }
}
