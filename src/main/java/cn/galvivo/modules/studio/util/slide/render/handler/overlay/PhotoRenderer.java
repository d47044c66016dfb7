/*
 * Draws slide photos. A photo is decoded, run through a named GPUImage filter and cached with its
 * name, while preloadPhoto prepares the next one and records the filter name that later cache
 * lookups compare against. drawPhoto places the photo through its square crop, fits it to the
 * canvas and adds the SlideEffects matrix for the step. drawPhotoInRect draws into a rect with a
 * matrix kept until the photo changes. Both draw methods share cachedBitmap and cachedPhotoName.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.Photo;
import cn.galvivo.modules.studio.util.slide.render.handler.common.SlideTransform;
import cn.galvivo.modules.studio.util.slide.render.handler.effect.SlideEffects;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.util.ImageUtil;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IF1977Filter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IFBrannanFilter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IFHefeFilter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IFHudsonFilter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IFInkwellFilter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IFLomofiFilter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IFNashvilleFilter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IFSutroFilter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IFValenciaFilter;
import jp.co.cyberagent.android.gpuimage.sample.filter.IFXprollFilter;

public class PhotoRenderer {
    String cachedPhotoName;
    Bitmap cachedBitmap;
    Bitmap preloadBitmap;
    String preloadPhotoName;
    /**
     * Only preloadPhoto sets this, so a cache hit in either draw method needs the filter last
     * preloaded.
     */
    String filterName;

    Matrix transformMatrix;
    Paint paint;

    /**
     * The photo name and filter must be non-null, since equals is called on them. alpha runs from
     * 0 to 1; 0 or below draws nothing.
     */
    public void drawPhoto(Canvas canvas, Photo photo, SlideTransform transform, int stepIndex, float alpha, String filter) {
        if (photo == null) {
            return;
        }

        if (alpha <= 0) {
            return;
        }
        Bitmap bitmap = null;
        if ( ImageUtil.isBitmapValid(cachedBitmap) && photo.getName().equals(cachedPhotoName) && filter.equals(filterName)) {
            bitmap = cachedBitmap;
        } else {
            // A preload hit makes cachedBitmap and preloadBitmap the same object.
            if (ImageUtil.isBitmapValid(preloadBitmap) && photo.getName().equals(preloadPhotoName) && filter.equals(filterName)) {
                bitmap = preloadBitmap;
                cachedBitmap = bitmap;
            } else {
                String path = photo.getOrigPath();
                // On a full miss, decoding and filtering happen inside this draw call.
                bitmap = ImageUtil.INS.decodeFileAndRotate(path, -1, -1);
                bitmap = applyFilter(bitmap, filter);
                cachedBitmap = bitmap;
            }

            cachedPhotoName = photo.getName();
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            Rect size = photo.getCropedSquareSize();
            Matrix stdMatrix = photo.getStdSquareMatrix();
            // Scales the decoded bitmap back to the photo's original width so the square matrix
            // works in original pixels; 4000 wide decoded at 2000 gives 2.
            float scaler = photo.getOrigSize().width() * 1.0f / bitmap.getWidth();
            Matrix matrix = new Matrix();
            matrix.postScale(scaler, scaler);
            matrix.postConcat(stdMatrix);

            // Fits the crop by the smaller ratio, so a 1000x1000 crop on 720x720 gives 0.72. The
            // effect matrix goes last so it pivots on canvas centre.
            float oriScaleX = 1.0f * canvas.getWidth() / size.width();
            float oriScaleY = 1.0f * canvas.getHeight() / size.height();
            float oriScaleMin = Math.min(oriScaleY, oriScaleX);
            matrix.postScale(oriScaleMin, oriScaleMin);
            matrix.postConcat(SlideEffects.createMatrix(transform, stepIndex, canvas));

            if (paint == null) {
                paint = new Paint();
                paint.setAntiAlias(true);
            }

            paint.setAlpha((int) (alpha * 255));

            canvas.drawBitmap(bitmap, matrix, paint);
        }

    }


    /*
     *      根据指定尺寸绘制照片
     */
    public void drawPhotoInRect(Canvas canvas, Photo photo, Rect rect, String filter) {
        // Only rect's width and height are used; drawing starts at the canvas origin.
        if (photo == null){
            return;
        }

        Bitmap bitmap = null;
        if ( ImageUtil.isBitmapValid(cachedBitmap) && photo.getName().equals(cachedPhotoName) && filter.equals(filterName)) {
            bitmap = cachedBitmap;
        } else {
            // Clearing the matrix on a miss rebuilds it for the new bitmap. While the same photo
            // and filter stay cached, it is reused even if rect changes.
            transformMatrix = null;
            if (ImageUtil.isBitmapValid(preloadBitmap) && photo.getName().equals(preloadPhotoName) && filter.equals(filterName)) {
                bitmap = preloadBitmap;
                cachedBitmap = bitmap;
            } else {
                String path = photo.getOrigPath();
                bitmap = ImageUtil.INS.decodeFileAndRotate(path, -1, -1);
                bitmap = applyFilter(bitmap, filter);
                cachedBitmap = bitmap;
            }

            cachedPhotoName = photo.getName();
        }

        if (bitmap != null && !bitmap.isRecycled()) {


            if (transformMatrix == null) {
                // A square rect gets the photo's square matrix after scaling to original width,
                // with no fit to rect. Other shapes get a SlidePhotoHandler matrix from the
                // bitmap, face ratio and rect size.
                if (rect.width() == rect.height()) {
                    Matrix stdMatrix = photo.getStdSquareMatrix();
                    float scaler = photo.getOrigSize().width() * 1.0f / bitmap.getWidth();
                    transformMatrix = new Matrix();
                    transformMatrix.postScale(scaler, scaler);
                    transformMatrix.postConcat(stdMatrix);
                } else {

                    
                    transformMatrix = SlidePhotoHandler.INS.getDefaultStandardMatrix( bitmap, photo.getFaceRectRatio(), rect.width(), rect.height() );
                }
            }

            // The layer spans 0,0 to rect width and height, clipping the drawing; restoreToCount
            // composites it back.
            int layerId = canvas.saveLayer(0, 0, rect.width(), rect.height(), null, Canvas.ALL_SAVE_FLAG);
            canvas.drawBitmap(bitmap, transformMatrix, null);

            canvas.restoreToCount(layerId);


        }
    }

    public void preloadPhoto(Photo photo, boolean skip, String filter) {
        if (photo == null) {
            return;
        }

        String path = photo.getOrigPath();

        // Decodes and filters at once, replacing the preloaded bitmap, its name and the filter
        // name that both draw methods match against.
        Bitmap bitmap = ImageUtil.INS.decodeFileAndRotate(path, -1, -1);
        preloadBitmap = applyFilter(bitmap, filter);
        preloadPhotoName = photo.getName();
        filterName = filter;

        // the unfiltered source is returned as is for "origin" and must stay alive then
        if (bitmap != null && bitmap != preloadBitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * "origin" in any case returns the same instance, and a null bitmap (a photo that could not be
     * read) gives null. Names match ignoring case, and unknown names get the same filter class as
     * "Hudson". The input is never recycled here, so callers own it.
     */
    public Bitmap applyFilter(Bitmap bitmap, String filter) {
        // Prints on every call.
        System.out.println("GPU filter!");
        if (bitmap == null) {
            return null;
        }
        if (filter.equalsIgnoreCase("origin")) {
            return bitmap;
        }

        // A new GPUImage is made and destroyed per call. Its output size equals the input, so the
        // result keeps the input's dimensions.
        GPUImage gpuImage = new GPUImage(MyApplication.getContext());
        gpuImage.setOutputSize(bitmap.getWidth(), bitmap.getHeight());

        GPUImageFilter gpuFilter;
        if (filter.equalsIgnoreCase("Hudson")) {
            gpuFilter = new IFHudsonFilter(MyApplication.getContext());
        } else if (filter.equalsIgnoreCase("NashVille")) {
            gpuFilter = new IFNashvilleFilter(MyApplication.getContext());
        } else if (filter.equalsIgnoreCase("Blur")) {
            gpuFilter = new GPUImageGaussianBlurFilter();
        } else if (filter.equalsIgnoreCase("Amatorka")) {
            // The lookup image is decoded on every Amatorka call and set as the filter's second
            // input.
            Bitmap lookup = BitmapFactory.decodeResource(MyApplication.getContext().getResources(), R.drawable.lookup_amatorka);
            gpuFilter = new GPUImageLookupFilter();
            ((GPUImageTwoInputFilter) gpuFilter).setBitmap(lookup);
        } else if (filter.equalsIgnoreCase("Old")) {
            gpuFilter = new IF1977Filter(MyApplication.getContext());
        } else if (filter.equalsIgnoreCase("Brannan")) {
            gpuFilter = new IFBrannanFilter(MyApplication.getContext());
        } else if (filter.equalsIgnoreCase("Hefe")) {
            gpuFilter = new IFHefeFilter(MyApplication.getContext());
        } else if (filter.equalsIgnoreCase("Sutro")) {
            gpuFilter = new IFSutroFilter(MyApplication.getContext());
        } else if (filter.equalsIgnoreCase("Valencia")) {
            gpuFilter = new IFValenciaFilter(MyApplication.getContext());
        } else if (filter.equalsIgnoreCase("Lomo")) {
            gpuFilter = new IFLomofiFilter(MyApplication.getContext());
        } else if (filter.equalsIgnoreCase("Inkwell")) {
            gpuFilter = new IFInkwellFilter(MyApplication.getContext());
        } else if (filter.equalsIgnoreCase("Xproll")) {
            gpuFilter = new IFXprollFilter(MyApplication.getContext());
        } else {
            gpuFilter = new IFHudsonFilter(MyApplication.getContext());
        }
        gpuImage.setFilter(gpuFilter);
        // preloadPhoto recycles the input when the returned bitmap is a different object.
        Bitmap filtered = gpuImage.getBitmapWithFilterApplied(bitmap);
        gpuImage.destroy(true);

        return filtered;
    }
}
