/*
 * Builds the display matrix for a rotated image or video frame inside a view. It centers the
 * unrotated image, turns it about the view center and then scales it uniformly about that center
 * according to the scale type.
 */
package cn.galvivo.ui.activity.hanlder;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.RectF;

import cn.galvivo.ui.view.VideoClipViewBox;

@SuppressLint("UseSparseArrays")
public class ImageMatrixUtils {

    /**
     * 计算imageView的Matrix，顺时针旋转rotation度，然后缩放到viewSize大小
     *
     * @param imageSize 所显示图片大小
     * @param rotation 旋转角度
     * @param viewWidth 所显示控件大小
     * @param viewHeight 所显示控件大小
     * @param scaleType 缩放方式
     * @return 返回imageView要设置的matrix
     */
	public static Matrix computeFitMatrix(RectF imageSize,
                                          int rotation,
                                          int viewWidth,
                                          int viewHeight,
                                          VideoClipViewBox.ScaleType scaleType) {
        // Offsets use the unrotated size, so the image center lands on the view center before
        // rotating; a 1920x1080 image in a 1080x1920 view gives dx -420 and dy 420.
        float dx = (viewWidth  - imageSize.width()) / 2F;
		float dy = (viewHeight - imageSize.height()) / 2F;
		
		boolean isOdd = (rotation == 90 || rotation == 270);
		if (isOdd) {
            // At 90 or 270 degrees width and height swap, so scaling uses the rotated bounds.
            imageSize = new RectF(0, 0, imageSize.height(), imageSize.width());
		}
		
		float scaleWidth = imageSize.width() / viewWidth;
		float scaleHeight = imageSize.height() / viewHeight;
		// Example: image 2000x1000 in a 1000x1000 view gives ratios 2 and 1, so scaleByWidth
		// holds; CENTER_INSIDE then scales 0.5 to fit and CROP scales 1 to fill the height.
		boolean scaleByWidth = scaleWidth >= scaleHeight;
	
		// Scale types other than CENTER_INSIDE and CROP keep factor 1.
		float scaleFactor = 1;
		if (scaleType == VideoClipViewBox.ScaleType.CENTER_INSIDE) {
			if (scaleByWidth) {
                scaleFactor = viewWidth * 1.0f / imageSize.width();
			} else {
                scaleFactor = viewHeight * 1.0f / imageSize.height();
                if (scaleFactor > viewWidth * 1.0f / imageSize.width()) {
                    scaleFactor = viewWidth * 1.0f / imageSize.width();
                }
			}
		} else if (scaleType == VideoClipViewBox.ScaleType.CROP) {
			if (scaleByWidth) {
                scaleFactor = viewHeight * 1.0f / imageSize.height();
			} else {
                scaleFactor = viewWidth * 1.0f / imageSize.width();
			}
		}
		
		Matrix fitMatrix = new Matrix();
		// Post order means translation, then rotation, then scaling, all about the view center.
		fitMatrix.postTranslate(dx, dy);
		fitMatrix.postRotate(rotation, viewWidth / 2, viewHeight / 2);
		fitMatrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
		
		return fitMatrix;
	}
}
