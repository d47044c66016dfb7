/*
 * Decodes, reshapes and saves bitmaps through one enum instance. Files and resources are decoded
 * at a computed sample size, optionally rotated by their EXIF orientation, then center-cropped or
 * fitted to a target size, rounded, resized or written as JPEG or PNG. The compress methods chain
 * a decode, then cropImageByCenter, then saveBitmapToFile. Every decode gets its sample size from
 * getSampleSize, which never goes below the pixel-count minimum from getMinSampleSize. Some
 * methods recycle the bitmap they are given or an intermediate one, so callers must know which
 * inputs are consumed.
 */
package cn.galvivo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * A single-constant enum used as a singleton; apart from isBitmapValid, the helpers are instance
 * methods reached through INS.
 */
public enum ImageUtil {

    INS;

    public static final String TAG = "ImageUtil";
    /**
     * 判断bitmap有效无效
     *
     * @param bitmap bitmap
     * @return true有效 false无效
     */
    public static boolean isBitmapValid(Bitmap bitmap) {
        // A recycled bitmap still exists as an object but its pixels are gone, so both checks are
        // needed before drawing or compressing it.
        return bitmap != null && !bitmap.isRecycled();
    }

    /** 去红成分. */
    private static final ColorMatrix sRedToAlphaMatrix = new ColorMatrix(new float[] {0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            1, 0, 0, 0, 0});

    public static final ColorMatrixColorFilter sRedToAlphaFilter = new ColorMatrixColorFilter(
            sRedToAlphaMatrix);

    /** 亮度成分. */
    private static final ColorMatrix sLightnessToAlphaMatrix = new ColorMatrix(new float[] {1, 0, 0,
            0, 0,
            0, 1, 0, 0, 0,
            0, 0, 1, 0, 0,
            0.3f, 0.6f, 0.1f, 0, 0}

);
    public static final ColorMatrixColorFilter sSlightnessToAlphaFilter = new ColorMatrixColorFilter(
            sLightnessToAlphaMatrix);


    /**
     * 裁切图片中见部分（用于矩形）
     * 
     * @param bitmap
     * @param newWidth
     * @param newHeight
     * @return Bitmap
     */
    public Bitmap cropImageByCenter(Bitmap bitmap, int newWidth, int newHeight) {
        // The result is always exactly newWidth x newHeight in ARGB_8888; the overload taking a
        // destination bitmap fills it.
        Bitmap dstBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        cropImageByCenter(bitmap, dstBitmap);
        return dstBitmap;
    }

    /**
     * 裁切图片中见部分，ARGB_4444（用于矩形）
     * 
     * @param bitmap
     * @param newWidth
     * @param newHeight
     * @return Bitmap
     */
    public Bitmap cropImageByCenterARGB4444(Bitmap bitmap, int newWidth, int newHeight) {
        // Same as the ARGB_8888 version, but with 4444 storage, which halves the memory per pixel
        // at the cost of color depth.
        Bitmap dstBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_4444);
        cropImageByCenter(bitmap, dstBitmap);
        return dstBitmap;
    }

    /**
     * 适应屏幕拉伸
     *
     *@param bitmap
     *@param framewidth
     *@param frameheight
     *@param rotation
     *@return Bitmap
     **/
    public Bitmap getfitXYImage(Bitmap bitmap,int framewidth,int frameheight,int rotation){
        // The input bitmap is recycled unless createBitmap returned it unchanged, so the caller
        // must use only the returned bitmap afterwards.
        int bitmapwidth = bitmap.getWidth();
        int bitmapheight = bitmap.getHeight();

        //图片适应屏幕处理
        Matrix matrix = new Matrix();
        // Rotates about the bitmap's center; createBitmap then shifts the transformed bounds back
        // to the origin, so the pivot only affects the intermediate math.
        matrix.setRotate(rotation,bitmapwidth/2,bitmapheight/2);
        // Quarter turns 0 and 180 keep the orientation, while 90 and 270 swap it. For example, a
        // 1000x500 bitmap at rotation 90 into a 500x1000 frame scales by 500/500 and 1000/1000,
        // i.e. 1x1.
        if(rotation/90%2 == 0){
            matrix.postScale(framewidth*1.0f/bitmapwidth, frameheight*1.0f/bitmapheight);
        }
        else{
            // After a 90 or 270 turn the bitmap's height runs horizontally, so height is scaled to
            // the frame width and width to the frame height; the aspect ratio is not preserved.
            matrix.postScale(framewidth*1.0f/bitmapheight, frameheight*1.0f/bitmapwidth);
        }
        Bitmap fittedBitmap = Bitmap.createBitmap(bitmap,0,0,bitmapwidth,bitmapheight,matrix,true);
        // createBitmap may hand back the source itself; recycling it then would break the result
        if (fittedBitmap != bitmap) {
            bitmap.recycle();
        }
        return fittedBitmap;
    }

    /**
     * 裁切图片中见部分
     * 
     * @param bitmap
     * @param dstBitmap
     * @return boolean
     */
    public boolean cropImageByCenter(Bitmap bitmap, Bitmap dstBitmap) {

        if (bitmap == null || dstBitmap == null) {
            return false;
        }

        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();
        int newWidth = dstBitmap.getWidth();
        int newHeight = dstBitmap.getHeight();

        // True when the source is relatively wider than the destination, in which case the left
        // and right edges are cut off; otherwise the top and bottom are cut.
        boolean widthFit = (bWidth * 1.0) / bHeight > (newWidth * 1.0) / newHeight ? true : false;

        Canvas canvas = new Canvas(dstBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));//set Canvas drawFilter

        // Clears the destination first so any earlier content in a reused bitmap does not show
        // through transparent source pixels.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        int left = 0;
        int right = bWidth;
        int top = 0;
        int bottom = bHeight;
        float dstLeft = left;
        float dstRight = newWidth;
        float dstTop = top;
        float dstBottom = newHeight;

        if (widthFit) {
            // Integer arithmetic keeps the destination's aspect ratio. For example, source 400x200
            // into 100x100 gives left = (400 - 200*100/100)/2 = 100 and right = 300, so the
            // 200x200 middle is drawn into 100x100.
            left = (bWidth - bHeight * newWidth / newHeight) / 2;
            right = bWidth - left;
        } else {
            // Mirrors the width case: the crop height is bWidth*newHeight/newWidth and the
            // remainder is split evenly between top and bottom.
            top = (bHeight - bWidth * newHeight / newWidth) / 2;
            bottom = bHeight - top;
        }
        RectF dstRect = new RectF(dstLeft, dstTop, dstRight, dstBottom);
        Rect srcRect = new Rect(left, top, right, bottom);


        // The whole destination is always filled; scaling comes from mapping the source crop rect
        // onto the full destination rect.
        canvas.drawBitmap(bitmap, srcRect, // Rect src
                dstRect, // Rect dst
                new Paint());
        return true;
    }

    /**
     * 裁切图片中见部分 变通用性
     * 
     * @param bitmap
     * @param mDstBitmap
     * @return boolean
     */
    public boolean cropImageByCenterByMatrix(Bitmap bitmap, Bitmap mDstBitmap) {

        if (bitmap == null || mDstBitmap == null) {
            return false;
        }

        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();
        int newWidth = mDstBitmap.getWidth();
        int newHeight = mDstBitmap.getHeight();

        Matrix matrix = null;
        float stx = 0;
        float sty = 0;
        float scale = 1;

        // Same wider-or-taller test as cropImageByCenter, but the crop is done by scaling the
        // entire source and letting the canvas clip what falls outside.
        boolean widthFit = (bWidth * 1.0) / bHeight > (newWidth * 1.0) / newHeight ? true : false;

        Canvas canvas = new Canvas(mDstBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));//set Canvas drawFilter

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (widthFit) {
            // Wider source: the height is matched and the width overflows. For example, 400x200
            // into 100x100 gives scale 0.5 and stx = (100 - 200)/2 = -50, centering the overflow.
            scale = newHeight * 1.0f / bHeight;
            stx = (newWidth - bWidth * scale) / 2;
        } else {
            // Taller source: the width is matched, and the negative sty shifts the image up by
            // half of the vertical overflow.
            scale = newWidth * 1.0f / bWidth;
            sty = (newHeight - bHeight * scale) / 2;
        }

        matrix = new Matrix();
        // Scaling is applied before the translation, so the offsets are in destination pixels.
        matrix.postScale(scale, scale);
        matrix.postTranslate(stx, sty);

        canvas.drawBitmap(bitmap, matrix, new Paint());
        return true;
    }

    /**
     * 
     *@param bitmap
     *@param dstWidth
     *@param dstHeight
     *@return Matrix
     **/
    public Matrix getCenterCropMatrix(Bitmap bitmap, int dstWidth, int dstHeight) {
        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();

        Matrix matrix = null;
        float stx = 0;
        float sty = 0;
        float scale = 1;

        // Builds the center-crop transform without drawing; applied to the bitmap, it covers
        // dstWidth x dstHeight and clips the overflow equally on both sides.
        boolean widthFit = (bWidth * 1.0) / bHeight > (dstWidth * 1.0) / dstHeight ? true : false;

        if (widthFit) {
            scale = dstHeight * 1.0f / bHeight;
            // The same value as (dstWidth - bWidth*scale)/2 in cropImageByCenterByMatrix, written
            // as a negated overflow.
            stx = -(bWidth * scale - dstWidth) / 2;
        } else {
            scale = dstWidth * 1.0f / bWidth;
            sty = -(bHeight * scale - dstHeight) / 2;
        }

        matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(stx, sty);

        return matrix;
    }

    /**
     * 
     *@param width
     *@param height
     *@param dstWidth
     *@param dstHeight
     *@return Matrix
     **/
    public Matrix getCenterCropMatrix(int width, int height, int dstWidth, int dstHeight) {
        int bWidth = width;
        int bHeight = height;

        Matrix matrix = null;
        float stx = 0;
        float sty = 0;
        float scale = 1;

        // For an exact 1728x960 input, the width used is 1704, so the scale and offset are
        // computed as if the source were 1704 wide.
        if ((width == 1728) && (height == 960)) {
            bWidth = 1704;
        }
        boolean widthFit = (bWidth * 1.0) / bHeight > (dstWidth * 1.0) / dstHeight ? true : false;

        if (widthFit) {
            scale = dstHeight * 1.0f / bHeight;
            stx = -(bWidth * scale - dstWidth) / 2;
        } else {
            scale = dstWidth * 1.0f / bWidth;
            sty = -(bHeight * scale - dstHeight) / 2;
        }

        matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(stx, sty);

        return matrix;
    }

    /**
     * 
     *@param bitmap
     *@param dstWidth
     *@param dstHeight
     *@return Matrix
     **/
    public Matrix getCenterFitMatrix(Bitmap bitmap, int dstWidth, int dstHeight) {
        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();

        Matrix matrix = null;
        float stx = 0;
        float sty = 0;
        float scale = 1;

        // Unlike the crop matrices, this fits the whole source inside the destination and leaves
        // empty bands on the shorter axis.
        boolean widthFit = (bWidth * 1.0) / bHeight > (dstWidth * 1.0) / dstHeight ? true : false;

        if (widthFit) {
            // Wider source: the width is matched and the image is centered vertically. For
            // example, 400x200 into 100x100 gives scale 0.25 and sty = (100 - 50)/2 = 25.
            scale = dstWidth * 1.0f / bWidth;
            sty = (dstHeight - bHeight * scale) / 2;
        } else {
            // Taller or equal-ratio source: the height is matched and the horizontal margin is
            // split evenly.
            scale = dstHeight * 1.0f / bHeight;
            stx = (dstWidth - bWidth * scale) / 2;
        }

        matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(stx, sty);

        return matrix;
    }

    /**
     * 加载图片,裁切需要的边长,保存到sd卡
     * 
     * @param imgPath
     * @param savePath
     * @param side_w   宽
     * @param side_h   高
     */
    public void compressImageWithLength(String imgPath, String savePath, int side_w, int side_h) {
        // Decodes at a reduced sample size first, so the crop works on a bitmap near the target
        // size rather than the full-resolution image.
        Bitmap bitmap = ImageUtil.INS.decodeFile(imgPath, side_w, side_h);
        if(bitmap == null){
            return;
        }
        Bitmap saveBitmap = ImageUtil.INS.cropImageByCenter(bitmap, side_w, side_h);
        if(saveBitmap == null){
            return;
        }
        // Saves as JPEG at quality 75 through the three-argument saveBitmapToFile, creating parent
        // directories if needed.
        ImageUtil.INS.saveBitmapToFile(saveBitmap, savePath, 75);
        bitmap.recycle();
        saveBitmap.recycle();
    }
    /**
     * Same pipeline as the overload above, but with a caller-chosen JPEG quality.
     */
    public void compressImageWithLength(String imgPath, String savePath, int side_w, int side_h,int qulity) {
        Bitmap bitmap = ImageUtil.INS.decodeFile(imgPath, side_w, side_h);
        if(bitmap == null){
            return;
        }
        Bitmap saveBitmap = ImageUtil.INS.cropImageByCenter(bitmap, side_w, side_h);
        if(saveBitmap == null){
            return;
        }
        ImageUtil.INS.saveBitmapToFile(saveBitmap, savePath, qulity);
        bitmap.recycle();
        saveBitmap.recycle();
    }

    /**
     * 加载图片,裁切需要的边长,保存到sd卡(已经处理旋转)
     * 
     * @param imgPath
     * @param savePath
     * @param side_w   宽
     * @param side_h   高
     */
    public void compressImageWithLengthRotated(String imgPath, String savePath, int side_w, int side_h) {
        // Applies the EXIF orientation before the crop, so the saved image is upright; it is saved
        // at JPEG quality 50.
        Bitmap bitmap = ImageUtil.INS.decodeFileAndRotate(imgPath, side_w, side_h);
        if(bitmap == null){
            return;
        }
        Bitmap saveBitmap = ImageUtil.INS.cropImageByCenter(bitmap, side_w, side_h);
        if(saveBitmap == null){
            return;
        }
        ImageUtil.INS.saveBitmapToFile(saveBitmap, savePath, 50);
        bitmap.recycle();
        saveBitmap.recycle();
    }

    /**
     * 压缩图片
     * 
     * @param imgPath
     * @param side_w
     * @param side_h
     * @return
     */
    public Bitmap compressBitmap(String imgPath, int side_w, int side_h) {
        // Same decode and crop as compressImageWithLength, but without saving; the decoded source
        // is recycled and the caller owns the returned bitmap.
        Bitmap bitmap = ImageUtil.INS.decodeFile(imgPath, side_w, side_h);
        if(bitmap == null){
            return null;
        }
        Bitmap saveBitmap = ImageUtil.INS.cropImageByCenter(bitmap, side_w, side_h);
        if(saveBitmap == null){
            return null;
        }
        bitmap.recycle();
        return saveBitmap;
    }

    /**
     * 活得图片拍摄时间
     * 
     * @param path
     * @return String
     */
    public String getExifDatetime(String path) {
        String dateTime = "";
        try {
            // Returns the EXIF date-time string when present. Otherwise it returns the file's
            // last-modified time in the default locale's date-time format, and an empty string if
            // reading the EXIF data throws.
            ExifInterface exif = new ExifInterface(path);
            dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (dateTime == null) {
                File mFile = new File(path);
                Date date = new Date(mFile.lastModified());
                dateTime = DateFormat.getDateTimeInstance().format(date);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dateTime;
    }

    /**
     * 将Bitmap转换成圆角的Bitmap
     *
     *@param bitmap
     *@return Bitmap
     **/
    public Bitmap getRoundCornerBitmap(Bitmap bitmap) {
        // The input is not recycled; the output is a new ARGB_8888 bitmap of the same size.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));//set Canvas drawFilter
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap
                .getHeight());
        final RectF rectF = new RectF(rect);
        // The corner radius is a fixed 11 pixels, independent of the bitmap size.
        final float roundPx = 11;

        paint.setAntiAlias(true);
        // Draws an opaque rounded rectangle as a mask; the SRC_IN mode below then keeps the source
        // pixels only where this mask is opaque.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Returns false for a null or recycled bitmap or an empty path. Missing parent directories are
     * created. The boolean from compress is not checked, so true means the file opened and closed
     * without an exception.
     */
    public boolean saveBitmapToFile(Bitmap bitmap, String filePath, int quality, Bitmap.CompressFormat format) {
        if (bitmap == null || bitmap.isRecycled())
            return false;

        if (TextUtils.isEmpty(filePath))
            return false;

        File f = new File(filePath);
        File subFile = f.getParentFile();
        if (subFile != null && !subFile.exists())
            subFile.mkdirs();

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(filePath);
            bitmap.compress(format, quality, fOut);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Returning from finally makes a close failure report false even after the
                    // data was written.
                    return false;
                }
            }
        }
        return true;
    }

    public Bitmap createBitmap(View view, int width, int height) {
        // Exact measure specs force the view to the given size, so the captured image is width x
        // height regardless of its layout params.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        // The returned bitmap is the view's drawing cache, not a separate copy.
        return view.getDrawingCache();
    }

    /**
     * bitmap保存sd卡
     *@param bitmap
     *@param filePath
     *@param quality
     *@return boolean
     **/
    public boolean saveBitmapToFile(Bitmap bitmap, String filePath, int quality) {

        // Always writes JPEG, which has no alpha channel, so transparency is lost.
        return saveBitmapToFile(bitmap, filePath, quality, Bitmap.CompressFormat.JPEG);
    }

    public boolean saveBitmapToFile(Bitmap bitmap, String filePath) {
        // Uses JPEG at quality 50.
        return saveBitmapToFile(bitmap, filePath, 50);
    }

    /**
     * 缩放
     *
     *@param bitmap
     *@param scale
     *@return Bitmap
     **/
    public Bitmap reSizeBitmap(Bitmap bitmap, float scale) {
        // A null or recycled input gives null.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        // A zero or negative scale returns the input itself, not a copy.
        if (scale <= 0) {
            return bitmap;
        }
        // Dimensions are rounded up, so no source pixel is cut off. For example, 101x51 at scale
        // 0.5 gives 51x26. The input is not recycled.
        Bitmap bitmap_re = Bitmap.createBitmap((int) Math.ceil(bitmap.getWidth() * scale), (int) Math.ceil(bitmap.getHeight() * scale),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap_re);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));//set Canvas drawFilter
        Matrix mtx = new Matrix();
        mtx.postScale(scale, scale);
        canvas.drawBitmap(bitmap, mtx, null);
        return bitmap_re;
    }

    /**
     * 获取相机旋转值
     * 
     * @param path
     * @return float
     */
    public float getExifDegrees(String path) {

        float rotation = 0;

        try {
            ExifInterface exif = new ExifInterface(path);

            // Only the three pure rotation values map to degrees; undefined, normal and mirrored
            // orientations all give 0, and so does an IOException.
            int value = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            if (value == ExifInterface.ORIENTATION_ROTATE_90) {

                rotation = 90;

            } else if (value == ExifInterface.ORIENTATION_ROTATE_180) {

                rotation = 180;

            } else if (value == ExifInterface.ORIENTATION_ROTATE_270) {

                rotation = 270;

            }

        } catch (IOException e) {

            e.printStackTrace();
        }

        return rotation;
    }

    /**
     * 从文件系统中解析图片
     * 
     * @param filePath
     * @param side_w
     * @param side_h
     * @return Bitmap
     */
    public Bitmap decodeFile(String filePath, int side_w, int side_h) {
        return decodeFile(filePath, side_w, side_h, false);
    }

    /**
     * 从文件系统中解析图片(自动缩放)
     * 
     * @param filePath     文件路径
     * @param side_w       宽
     * @param side_h       高
     * @return Bitmap
     */
    public Bitmap decodeFileAndRotate(String filePath, int side_w, int side_h) {
        // Uses no even-size trimming and decodeMode_default.
        return decodeFileAndRotate(filePath, side_w, side_h, false, decodeMode_default);
    }

    public Bitmap decodeFileAndRotate(String filePath, int side_w, int side_h, int decodeMode) {
        return decodeFileAndRotate(filePath, side_w, side_h, false, decodeMode);
    }

    public Bitmap decodeFileAndRotate(String filePath, int side_w, int side_h, boolean isKeepEven) {
        return decodeFileAndRotate(filePath, side_w, side_h, isKeepEven, decodeMode_default);
    }

    /**
     * Decodes with sampling, turns the bitmap upright by its EXIF orientation, and optionally
     * trims it to even dimensions. It returns null if the file is missing or cannot be decoded, or
     * if EXIF reading throws IOException. The OutOfMemoryError handler also catches failures
     * during the rotation step.
     */
    public Bitmap decodeFileAndRotate(String filePath, int side_w, int side_h, boolean isKeepEven, int decodeMode) {
        Bitmap bitmap = null;

        try {

            ExifInterface exif = new ExifInterface(filePath);

            int value = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            Matrix m = new Matrix();

            // for 90/270 rotations the requested size is swapped before decoding
            int targetWidth = side_w;
            int targetHeight = side_h;

            if (value == ExifInterface.ORIENTATION_ROTATE_90) {
                m.postRotate(90);
                targetWidth = side_h;
                targetHeight = side_w;

            } else if (value == ExifInterface.ORIENTATION_ROTATE_180) {
                m.postRotate(180);

            } else if (value == ExifInterface.ORIENTATION_ROTATE_270) {
                m.postRotate(270);
                targetWidth = side_h;
                targetHeight = side_w;
            }
            // A negative side keeps its own value instead of being swapped, so it still reaches
            // getSampleSize, which treats it as "no limit" on that axis.
            Bitmap sourceBitmap = decodeFile(filePath, side_w < 0 ? side_w : targetWidth, side_h < 0 ? side_h : targetHeight, isKeepEven, decodeMode);

            if (sourceBitmap == null) {
                return null;
            }
            int bitmapWidth = sourceBitmap.getWidth();
            int bitmapHeight = sourceBitmap.getHeight();

            // Drops the last odd row or column before rotating. For example, 1001x751 becomes
            // 1000x750, so both output dimensions are even.
            if (isKeepEven) {

                if (bitmapWidth % 2 != 0) {
                    bitmapWidth--;
                }

                if (bitmapHeight % 2 != 0) {
                    bitmapHeight--;
                }
            }

            // Applies the rotation matrix; the source is recycled only when createBitmap produced
            // a new bitmap, since it can return the same instance.
            bitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, bitmapWidth, bitmapHeight, m, true);

            if (bitmap != sourceBitmap) {
                sourceBitmap.recycle();
            }

        } catch (IOException e) {

            e.printStackTrace();

        } catch (OutOfMemoryError e) {

            e.printStackTrace();
        }
        return bitmap;
    }

    public Bitmap decodeImageBySizeAndRotate(String pImagePath, int pReqWidth, int pReqHeight, int rotate) {
        Matrix m = new Matrix();
        m.postRotate(rotate);

        int targetWidth = pReqWidth, targetHeight = pReqHeight;
        // Integer division: 180 and 270 give 1 and swap the requested size; 0 and 90 give 0 and
        // keep it.
        if ((rotate / 180) != 0) {
            targetWidth = pReqHeight;
            targetHeight = pReqWidth;
        }
        Bitmap bitmapbefore = decodeFile(pImagePath, targetWidth, targetHeight, false);
        if (bitmapbefore == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(bitmapbefore, 0, 0, bitmapbefore.getWidth(), bitmapbefore.getHeight(), m, true);
        if (bitmap != bitmapbefore) {
            bitmapbefore.recycle();
        }
        return bitmap;
    }

    /**
     * 从文件系统中解析图片
     * 
     * @param filePath
     * @param side_w
     * @param side_h
     * @param isKeepEven
     * @return Bitmap
     */
    public Bitmap decodeFile(String filePath, int side_w, int side_h, boolean isKeepEven) {
        return decodeFile(filePath, side_w, side_h, isKeepEven, decodeMode_default);
    }

    public Bitmap decodeFile(String filePath, int side_w, int side_h, int decodeMode) {
        return decodeFile(filePath, side_w, side_h, false, decodeMode);
    }

    public Bitmap decodeFile(String filePath, int side_w, int side_h, boolean isKeepEven, int decodeMode) {
        // A null path or a missing file returns null without touching the decoder.
        if (filePath != null && new File(filePath).exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // The first pass reads only the dimensions into options.outWidth and outHeight and
            // allocates no pixels; it returns null, so result stays null unless the second pass
            // succeeds.
            options.inJustDecodeBounds = true;

            Bitmap result = BitmapFactory.decodeFile(filePath, options);

            // BitmapFactory applies inSampleSize as a power of two, rounding down, so the decoded
            // size can be larger than the ratio alone suggests.
            options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, side_w, side_h, decodeMode);

            options.inJustDecodeBounds = false;

            options.inPurgeable = true;

            options.inInputShareable = true;

            // A 16384-byte scratch buffer for the decoder.
            options.inTempStorage = new byte[16384];

            if (isKeepEven) {
                // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha; this is tied to
                // the even-size flag, not chosen separately.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
            }

            try {
                result = BitmapFactory.decodeFile(filePath, options);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            return result;

        } else {
            return null;
        }
    }

    /**
     * 从资源文件中解析图片(自动缩放)
     * 
     * @param context
     * 
     * @param resourceId
     * 
     * @param side_w
     * 
     * @param side_h
     * 
     * @return Bitmap
     * 
     */

    public Bitmap decodeResource(Context context, Integer resourceId, int side_w, int side_h) {
        return decodeResource(context, resourceId, side_w, side_h, decodeMode_default);
    }

    /**
     * The same two-pass decode as decodeFile, for a resource ID. It has no existence check and no
     * RGB_565 option, and an OutOfMemoryError returns null.
     */
    public Bitmap decodeResource(Context context, Integer resourceId, int side_w, int side_h, int decodeMode) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        Bitmap result = BitmapFactory.decodeResource(context.getResources(), resourceId, options);

        options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, side_w, side_h, decodeMode);

        options.inJustDecodeBounds = false;

        options.inPurgeable = true;

        options.inInputShareable = true;

        options.inTempStorage = new byte[16384];

        try {
            result = BitmapFactory.decodeResource(context.getResources(), resourceId, options);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 计算样本大小
     * 
     * @param srcWidth
     * 
     * @param srcHeight
     * 
     * @param mdCW
     * 
     * @param mdCH
     * 
     * @param decodeMode
     * 
     * @return int
     */

    private int getSampleSize(int srcWidth, int srcHeight, int mdCW, int mdCH, int decodeMode) {

        // Despite their names, wRatio and hRatio hold the target width and height. A value of zero
        // or less falls back to the source size, making that axis's ratio 1.
        float wRatio = (mdCW <= 0 ? srcWidth * 1.0f : mdCW);

        float hRatio = (mdCH <= 0 ? srcHeight * 1.0f : mdCH);

        int scale = 1;

        // min keeps the axis that needs less reduction, max the one that needs more. For example,
        // 4000x3000 to 1000x1000 gives ratios 4 and 3: min_floor gives 3 and max_ceil gives 4. The
        // round modes add 0.6 before truncating, so a fraction of 0.4 or more rounds up.
        switch (decodeMode) {

            case decodeMode_min_floor:
                scale = (int) Math.floor(Math.min(srcWidth / wRatio, srcHeight / hRatio));
                break;
            case decodeMode_min_round:
                scale = (int) (Math.min(srcWidth / wRatio, srcHeight / hRatio) + 0.6f);
                break;
            case decodeMode_min_ceil:
                scale = (int) Math.ceil(Math.min(srcWidth / wRatio, srcHeight / hRatio));
                break;
            case decodeMode_max_floor:
                scale = (int) Math.floor(Math.max(srcWidth / wRatio, srcHeight / hRatio));
                break;
            case decodeMode_max_round:
                scale = (int) (Math.max(srcWidth / wRatio, srcHeight / hRatio) + 0.6f);
                break;

            case decodeMode_max_ceil:
                scale = (int) Math.ceil(Math.max(srcWidth / wRatio, srcHeight / hRatio));
                break;
            default:
                scale = (int) Math.floor(Math.min(srcWidth / wRatio, srcHeight / hRatio));
                break;
        }

        // floor can produce 0 for a source smaller than the target; this max lifts the result to
        // at least the pixel-cap minimum, which is always 1 or more.
        return Math.max(scale, getMinSampleSize(srcWidth, srcHeight));
    }

    private int getMinSampleSize(int srcWidth, int srcHeight) {
        int sampleSize = 1;
        // Finds the smallest n where srcWidth*srcHeight is at most 2359296*n*n. For example,
        // 4000x3000 = 12,000,000 fails at n=2 (9,437,184) and passes at n=3 (21,233,664), giving
        // 3.
        while (srcWidth * srcHeight > 2359296 * sampleSize * sampleSize) {
            sampleSize++;
        }
        return sampleSize;
    }


    // 多次采样
    public static final int decodeMode_default = 0;
    /**
     * decodeMode_default and decodeMode_min_floor are both 0, and the modes run from 0 to 5 in
     * this order. The default branch of getSampleSize also uses min-floor for any other value.
     */
    public static final int decodeMode_min_floor = 0;
    public static final int decodeMode_min_round = decodeMode_min_floor + 1;
    public static final int decodeMode_min_ceil = decodeMode_min_round + 1;
    public static final int decodeMode_max_floor = decodeMode_min_ceil + 1;
    public static final int decodeMode_max_round = decodeMode_max_floor + 1;
    public static final int decodeMode_max_ceil = decodeMode_max_round + 1;

}
