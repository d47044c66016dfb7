/*
 * Decodes, crops, scales, rotates and saves Android bitmaps through the singleton INS. Decoding
 * reads the image bounds first, then picks an inSampleSize from the requested size and a rounding
 * mode, then decodes downsampled pixels. The rotate variants read the EXIF orientation, swap the
 * request for quarter turns and rotate after decoding. Center-crop helpers fill a destination
 * either from a source rectangle or with a scale-and-translate matrix, and the compress methods
 * chain decode, crop and JPEG save. The crop, resize and round-corner helpers do not recycle the
 * bitmaps passed in, while the compress methods recycle the intermediates they create.
 */
package com.galmelix.zhang.gles20.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public enum ImageUtil {
    INS;

    public static final String TAG = "ImageUtil";
    /**
     * The default mode shares the value 0 with decodeMode_min_floor, so both select the same
     * sampling rule; getSampleSize shows how each mode rounds.
     */
    public static final int decodeMode_default = 0;
    public static final int decodeMode_min_floor = 0;
    public static final int decodeMode_min_round = 1;
    public static final int decodeMode_min_ceil = 2;
    public static final int decodeMode_max_floor = 3;
    public static final int decodeMode_max_round = 4;
    public static final int decodeMode_max_ceil = 5;

    /**
     * Passes only a non-null bitmap that has not been recycled, since a recycled bitmap's pixels
     * can no longer be drawn.
     */
    public static boolean isBitmapValid(Bitmap target) {
        return target != null && !target.isRecycled();
    }

    /**
     * Allocates a new ARGB_8888 bitmap of the requested size and fills it through the two-bitmap
     * overload; the caller owns and recycles the result.
     */
    public Bitmap cropImageByCenter(Bitmap src, int destWidth, int destHeight) {
        Bitmap dest = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
        cropImageByCenter(src, dest);
        return dest;
    }

    public boolean cropImageByCenter(Bitmap src, Bitmap dest) {
        if (null == src || null == dest) {
            return false;
        } else {
            int srcWidth = src.getWidth();
            int srcHeight = src.getHeight();

            int destWidth = dest.getWidth();
            int destHeight = dest.getHeight();

            // The aspect-ratio comparison decides which axis is trimmed: a source wider than the
            // destination loses columns on both sides, otherwise rows are trimmed at top and
            // bottom.
            double sourceRatio = srcWidth * 1.0 / srcHeight;
            double desRatio = destWidth * 1.0 / destHeight;
            boolean cropWidth = sourceRatio > desRatio;

            int w;
            int h;
            int xOffset = 0;
            int yOffset = 0;

            Canvas canvas = new Canvas(dest);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // Clears any earlier content of dest to transparent before drawing.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            if (cropWidth) {
                // Example: a 400x300 source into 100x100 gives w = 300*100/100 = 300, xOffset = 50
                // and srcWidth = 350, so the source rectangle is (50,0)-(350,300).
                w = srcHeight * destWidth / destHeight;
                h = srcHeight;
                xOffset = (srcWidth - w) / 2;
                // srcWidth now holds the right edge of the kept region rather than a width,
                // because Rect takes left, top, right, bottom.
                srcWidth = srcWidth - xOffset;
            } else {
                w = srcWidth;
                h = srcWidth * destHeight / destWidth;
                yOffset = (srcHeight - h) / 2;
                srcHeight = srcHeight - yOffset;
            }
            Rect srcRect = new Rect(xOffset, yOffset, srcWidth, srcHeight);
            RectF destRect = new RectF(0, 0, destWidth, destHeight);
            canvas.drawBitmap(src, srcRect, destRect, new Paint());
        }
        return true;
    }

    /**
     * Gives the same framing as cropImageByCenter, but scales the whole source by one factor and
     * shifts it so the overflow on the trimmed axis falls equally outside dest, where the canvas
     * clips it.
     */
    public boolean cropImageByCenterByMatrix(Bitmap src, Bitmap dest) {
        if (null == src || null == dest) {
            return false;
        } else {
            int srcWidth = src.getWidth();
            int srcHeight = src.getHeight();

            int destWidth = dest.getWidth();
            int destHeight = dest.getHeight();

            double sourceRatio = srcWidth * 1.0 / srcHeight;
            double desRatio = destWidth * 1.0 / destHeight;
            boolean cropWidth = sourceRatio > desRatio;

            float xOffset = 0;
            float yOffset = 0;
            float ratio = 0;

            Canvas canvas = new Canvas(dest);

            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            if (cropWidth) {
                // Example: 400x300 into 100x100 scales by 100/300 ≈ 0.333, giving a drawn width of
                // about 133.3 and xOffset ≈ -16.7.
                ratio = destHeight * 1.0f / srcHeight;
                float destRealWidth = srcWidth * ratio;
                xOffset = -(destRealWidth - destWidth) / 2;
            } else {
                ratio = destWidth * 1.0f / srcWidth;
                float destRealHeight = srcHeight * ratio;
                yOffset = -(destRealHeight - destHeight) / 2;
            }

            Matrix m = new Matrix();
            // Scale comes before translation, so the offsets are in destination pixels.
            m.postScale(ratio, ratio);
            m.postTranslate(xOffset, yOffset);
            canvas.drawBitmap(src, m, new Paint());
        }
        return true;
    }

    /**
     * Returns the same scale-then-translate matrix that cropImageByCenterByMatrix draws with; src
     * must not be null because its size is read without a check.
     */
    public Matrix getCenterCropMatrix(Bitmap src, int destWidth, int destHeight) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        double sourceRatio = srcWidth * 1.0 / srcHeight;
        double desRatio = destWidth * 1.0 / destHeight;
        boolean cropWidth = sourceRatio > desRatio;

        float xOffset = 0;
        float yOffset = 0;
        float ratio = 0;

        if (cropWidth) {
            ratio = destHeight * 1.0f / srcHeight;
            float destRealWidth = srcWidth * ratio;
            xOffset = -(destRealWidth - destWidth) / 2;
        } else {
            ratio = destWidth * 1.0f / srcWidth;
            float destRealHeight = srcHeight * ratio;
            yOffset = -(destRealHeight - destHeight) / 2;
        }

        Matrix m = new Matrix();
        m.postScale(ratio, ratio);
        m.postTranslate(xOffset, yOffset);
        return m;
    }

    /**
     * Builds a fit matrix instead of a crop: the whole source stays visible, scaled by the smaller
     * factor and centered with empty bands on the other axis. Example: 400x300 into 100x100 scales
     * by 0.25 to 100x75 and shifts down by 12.5.
     */
    public Matrix getCenterFitMatrix(Bitmap src, int destWidth, int destHeight) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        double sourceRatio = srcWidth * 1.0 / srcHeight;
        double desRatio = destWidth * 1.0 / destHeight;
        // Here cropWidth means the source is wider, so width limits the scale.
        boolean cropWidth = sourceRatio > desRatio;

        float xOffset = 0;
        float yOffset = 0;
        float ratio = 0;

        if (cropWidth) {
            ratio = destWidth * 1.0f / srcWidth;
            yOffset = (destHeight - srcHeight * ratio) / 2.0f;
        } else {
            ratio = destHeight * 1.0f / srcHeight;
            xOffset = (destWidth - srcWidth * ratio) / 2.0f;
        }

        Matrix m = new Matrix();
        m.postScale(ratio, ratio);
        m.postTranslate(xOffset, yOffset);
        return m;
    }

    /**
     * Decodes downsampled, crops to exactly requestWidth x requestHeight and writes JPEG at
     * quality 50; returns without writing if decoding gives null.
     */
    public void compressImageWithLength(String inPath, String outPath, int requestWidth, int requestHeight) {
        Bitmap pre = decodeFile(inPath, requestWidth, requestHeight);
        if (null == pre) {
            return;
        }
        Bitmap result = cropImageByCenter(pre, requestWidth, requestHeight);
        if (null == result) {
            return;
        }
        saveBitmapToFile(result, outPath, 50);
        // Recycling comes after the save because compress still reads result's pixels.
        pre.recycle();
        result.recycle();
    }

    /**
     * Same chain as the four-argument form, but with a caller-chosen JPEG quality, which
     * Bitmap.compress expects in the range 0 to 100.
     */
    public void compressImageWithLength(String inPath, String outPath, int requestWidth, int requestHeight, int quality) {
        Bitmap pre = decodeFile(inPath, requestWidth, requestHeight);
        if (null == pre) {
            return;
        }
        Bitmap result = cropImageByCenter(pre, requestWidth, requestHeight);
        if (null == result) {
            return;
        }
        saveBitmapToFile(result, outPath, quality);
        pre.recycle();
        result.recycle();
    }

    /**
     * Uses the EXIF-rotating decoder so the crop is taken from the upright image, then saves at
     * quality 50.
     */
    public void compressImageWithLengthRotated(String inPath, String outPath, int requestWidth, int requestHeight) {
        Bitmap pre = decodeFileAndRotate(inPath, requestWidth, requestHeight);
        if (null == pre) {
            return;
        }
        Bitmap result = cropImageByCenter(pre, requestWidth, requestHeight);
        if (null == result) {
            return;
        }
        saveBitmapToFile(result, outPath, 50);
        pre.recycle();
        result.recycle();
    }

    /**
     * Returns the cropped bitmap instead of writing it; the downsampled intermediate is recycled
     * and the caller owns the result.
     */
    public Bitmap compressBitmap(String inPath, int requestWidth, int requestHeight) {
        Bitmap pre = decodeFile(inPath, requestWidth, requestHeight);
        if (null == pre) {
            return null;
        }
        Bitmap result = cropImageByCenter(pre, requestWidth, requestHeight);
        if (null == result) {
            return null;
        }
        pre.recycle();
        return result;
    }

    /**
     * Reads the EXIF DateTime attribute. When it is absent, falls back to the file's last-modified
     * time in the default locale's date-time format, and on an IOException returns the initial
     * empty string.
     */
    public String getExifDatetime(String imagePath) {
        String exifDatetime = "";
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            exifDatetime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);

            if (exifDatetime == null) {
                File f = new File(imagePath);
                Date date = new Date(f.lastModified());
                DateFormat df = DateFormat.getDateTimeInstance();
                exifDatetime = df.format(date);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return exifDatetime;
    }

    /**
     * Returns a new ARGB_8888 copy of bitmap with corners rounded by an 11-pixel radius; the input
     * is left as it is.
     */
    public Bitmap getRoundCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 11;

        paint.setAntiAlias(true);
        // The rounded rectangle is drawn first as an opaque mask; SRC_IN below keeps source pixels
        // only where this mask has alpha, leaving the corners transparent.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Writes bitmap to path in the given format, creating missing parent directories first.
     * Returns false for a null or recycled bitmap, an empty path, a file that cannot be opened, or
     * a failing close.
     */
    public boolean saveBitmapToFile(final Bitmap bitmap, final String path, final int quality, final Bitmap.CompressFormat format) {
        if (null == bitmap || bitmap.isRecycled()) {
            return false;
        }
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dirF = new File(path).getParentFile();
        if (dirF != null && !dirF.exists()) {
            // The result of mkdirs is not checked; a directory that could not be made shows up as
            // a FileNotFoundException when the stream opens.
            dirF.mkdirs();
        }
        boolean result = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            bitmap.compress(format, quality, fos);
            // result turns true once compress has run without throwing.
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Returning from the finally block makes a close failure report false even
                    // after the write.
                    return false;
                }
            }
        }
        return result;
    }

    public boolean saveBitmapToFile(final Bitmap bitmap, final String path, final int quality) {
        // JPEG form of the four-argument save.
        return saveBitmapToFile(bitmap, path, quality, Bitmap.CompressFormat.JPEG);
    }

    public boolean saveBitmapToFile(final Bitmap bitmap, final String path) {
        // Saves as JPEG at quality 90.
        return saveBitmapToFile(bitmap, path, 90);
    }

    /**
     * Scales src by one factor into a new ARGB_8888 bitmap, truncating the new size: 200x101 at
     * 0.5 gives 100x50. Returns null for a null or recycled src, and src itself rather than a copy
     * when scale is not positive, so callers must not recycle both.
     */
    public Bitmap reSizeBitmap(Bitmap src, float scale) {
        if (null == src || src.isRecycled()) {
            return null;
        }
        if (scale <= 0) {
            return src;
        }
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        int dstW = (int) (srcW * scale);
        int dstH = (int) (srcH * scale);

        Bitmap dst = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The null paint is accepted by Canvas.drawBitmap; smoothing comes from the canvas draw
        // filter set above.
        canvas.drawBitmap(src, matrix, null);

        return dst;
    }

    /**
     * Maps EXIF orientation to rotation degrees; undefined, normal, flipped or unreadable images
     * give 0.
     */
    public float getExifDegrees(String imagePath) {
        float degrees = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            final int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degrees;
    }

    /**
     * Decodes with the default min-floor sampling and without the even-size option.
     */
    public Bitmap decodeFile(String imagePath, int requestWidth, int requestHeight) {
        return decodeFile(imagePath, requestWidth, requestHeight, false);
    }

    public Bitmap decodeFileAndRotate(String imagePath, int requestWidth, int requestHeight) {
        return decodeFileAndRotate(imagePath, requestWidth, requestHeight, false);
    }

    /**
     * Fixes evenSize to false and passes the caller's mode on.
     */
    public Bitmap decodeFileAndRotate(String imagePath, int requestWidth, int requestHeight, int mode) {
        return decodeFileAndRotate(imagePath, requestWidth, requestHeight, false, mode);
    }

    public Bitmap decodeFileAndRotate(String imagePath, int requestWidth, int requestHeight, boolean evenSize) {
        return decodeFileAndRotate(imagePath, requestWidth, requestHeight, evenSize, decodeMode_default);
    }

    /**
     * Decodes a downsampled bitmap and returns it upright according to its EXIF orientation.
     * Returns null when decoding fails, the EXIF data cannot be read, or memory runs out.
     */
    public Bitmap decodeFileAndRotate(String imagePath, int requestWidth, int requestHeight, boolean evenSize, int mode) {
        Bitmap temp = null;
        Bitmap bitmap = null;
        final int originWidth = requestWidth;
        final int originHeight = requestHeight;

        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            final int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            Matrix matrix = new Matrix();

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
                // Quarter turns swap the request because sampling is computed on the stored,
                // unrotated image: a 1080x1920 request for a ROTATE_90 file is sampled as
                // 1920x1080.
                int temhHeight = requestWidth;
                requestWidth = requestHeight;
                requestHeight = temhHeight;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
                int temhHeight = requestWidth;
                requestWidth = requestHeight;
                requestHeight = temhHeight;
            }

            // negative request sizes are passed on unswapped
            if (originWidth < 0) {
                requestWidth = originWidth;
            }

            if (originHeight < 0) {
                requestHeight = originHeight;
            }
            temp = decodeFile(imagePath, requestWidth, requestHeight, evenSize, mode);
            if (null == temp) {
                return null;
            }
            int width = temp.getWidth();
            int height = temp.getHeight();

            // Odd dimensions lose one pixel at the right or bottom edge, since the copy below
            // starts at 0,0: 1001x750 becomes 1000x750.
            if (evenSize) {
                width = width % 2 == 0 ? width : width - 1;
                height = height % 2 == 0 ? height : height - 1;
            }
            // 这些得0 ，0对应的参数和原来的bitmap对应
            bitmap = Bitmap.createBitmap(temp, 0, 0, width, height, matrix, true);
            // createBitmap can hand back temp itself when no rotation or trim applies, and
            // recycling it then would destroy the returned bitmap.
            if (bitmap == temp) {
                // keep original bitmap if return the same bitmap
                return bitmap;
            }
            // Otherwise temp is a separate copy and is freed here.
            temp.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        }
        return bitmap;
    }

    public Bitmap decodeFile(String imagePath, int requestWidth, int requestHeight, boolean evenSize) {
        return decodeFile(imagePath, requestWidth, requestHeight, evenSize, decodeMode_default);
    }

    public Bitmap decodeFile(String imagePath, int requestWidth, int requestHeight, int mode) {
        return decodeFile(imagePath, requestWidth, requestHeight, false, mode);
    }

    /**
     * Two-pass decode: the first pass reads only the image size and the second decodes at the
     * computed inSampleSize. Returns null for a null or missing path, a decode failure, or running
     * out of memory.
     */
    public Bitmap decodeFile(String imagePath, int requestWidth, int requestHeight, boolean evenSize, int mode) {
        if (null == imagePath || !(new File(imagePath)).exists()) {
            return null;
        }
        Bitmap dest = null;
        Bitmap src = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile allocates no pixels and returns null, filling
        // only outWidth and outHeight.
        options.inJustDecodeBounds = true;

        src = BitmapFactory.decodeFile(imagePath, options);

        options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, requestWidth, requestHeight, mode);
        // Must be cleared before the second pass, or that pass would again return no pixels.
        options.inJustDecodeBounds = false;

        options.inPurgeable = true;
        options.inInputShareable = true;
        // A 16 KB scratch buffer for the decoder, allocated on each call.
        options.inTempStorage = new byte[16 * 1024];
        if (evenSize) {
            // evenSize also switches to RGB_565, which uses two bytes per pixel with no alpha and
            // so halves memory against ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }

        try {
            dest = BitmapFactory.decodeFile(imagePath, options);
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        }
        return dest;
    }

    public Bitmap decodeResource(Context context, Integer imageId, int requestWidth, int requestHeight) {
        return decodeResource(context, imageId, requestWidth, requestHeight, decodeMode_default);
    }

    /**
     * Resource counterpart of decodeFile with the same bounds pass and sampling, but no existence
     * check and no RGB_565 option; context must not be null.
     */
    public Bitmap decodeResource(Context context, Integer imageId, int requestWidth, int requestHeight, int mode) {
        Bitmap dest = null;
        Bitmap src = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        src = BitmapFactory.decodeResource(context.getResources(), imageId, options);

        options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, requestWidth, requestHeight, mode);
        options.inJustDecodeBounds = false;

        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];
        try {
            dest = BitmapFactory.decodeResource(context.getResources(), imageId, options);
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        }
        return dest;
    }

    /**
     * Picks inSampleSize from the per-axis shrink ratios, and a non-positive target size falls
     * back to the source size, making that ratio 1. Example: 4000x3000 to 1000x1000 gives ratios 4
     * and 3, so min_floor yields 3 and max_ceil yields 4. Unknown modes use min_floor.
     */
    private int getSampleSize(int srcWidth, int srcHeight, int destWidth, int destHeight, int mode) {
        float targetWidth = (destWidth > 0) ? destWidth : srcWidth;
        float targetHeight = (destHeight > 0) ? destHeight : srcHeight;

        float widthSS = 1.0f * srcWidth / targetWidth;
        float heightSS = 1.0f * srcHeight / targetHeight;

        int result = 1;
        switch (mode) {
            case decodeMode_min_floor:
            default:
                result = (int) (Math.floor(Math.min(widthSS, heightSS)));
                break;
            case decodeMode_min_round:
                // Adding 0.6 before truncation rounds up only when the fraction is at least 0.4:
                // 3.5 gives 4, while 3.3 gives 3.
                result = (int) (0.6f + Math.min(widthSS, heightSS));
                break;
            case decodeMode_min_ceil:
                result = (int) (Math.ceil(Math.min(widthSS, heightSS)));
                break;
            case decodeMode_max_floor:
                result = (int) (Math.floor(Math.max(widthSS, heightSS)));
                break;
            case decodeMode_max_round:
                result = (int) (0.6f + Math.max(widthSS, heightSS));
                break;
            case decodeMode_max_ceil:
                result = (int) (Math.ceil(Math.max(widthSS, heightSS)));
                break;
        }
        // The pixel-count floor overrides any mode, so a very large image is downsampled even when
        // a big output is requested; it also lifts a 0 from flooring a ratio below 1 up to at
        // least 1.
        return Math.max(result, getMinSampleSize(srcWidth, srcHeight));
    }

    /**
     * Finds the smallest integer n with width*height ≤ 3072*768*n*n, so the sampled image stays
     * within 2,359,296 pixels. Example: 4000x3000 is 12,000,000 pixels; n=2 allows 9,437,184 and
     * n=3 allows 21,233,664, so the result is 3.
     */
    private int getMinSampleSize(int srcWidth, int srcHeight) {
        int result = 1;
        while (srcWidth * srcHeight > 3072 * 768 * result * result) {
            result++;
        }
        return result;
    }

    private static final ColorMatrix sRedToAlphaMatrix;
    public static final ColorMatrixColorFilter sRedToAlphaFilter;
    private static final ColorMatrix sLightnessToAlphaMatrix;
    public static final ColorMatrixColorFilter sSlightnessToAlphaFilter;

    static {
        // ColorMatrix rows produce R, G, B and A outputs from R, G, B, A inputs plus an offset;
        // only the alpha row is set here, copying red into alpha and zeroing the colors.
        sRedToAlphaMatrix = new ColorMatrix(
                new float[]{
                        0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0,
                        1, 0, 0, 0, 0});
        sRedToAlphaFilter = new ColorMatrixColorFilter(sRedToAlphaMatrix);
        // Keeps the colors and sets alpha to 0.3R + 0.6G + 0.1B, so brighter pixels become more
        // opaque.
        sLightnessToAlphaMatrix = new ColorMatrix(
                new float[]{
                        1, 0, 0, 0, 0,
                        0, 1, 0, 0, 0,
                        0, 0, 1, 0, 0,
                        0.3f, 0.6f, 0.1f, 0, 0});
        sSlightnessToAlphaFilter = new ColorMatrixColorFilter(sLightnessToAlphaMatrix);

    }


}
