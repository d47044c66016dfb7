/*
 * Turns a photo effect setting into per-frame slide transforms. buildEffect fills a SlideTransform
 * with start and end values and frame ranges, and createMatrix reads it back at a step to build a
 * scale, rotate and translate matrix. The transform's fields serve as slots: scaleX/scaleY hold
 * start and end scale, offsetX/offsetY start and end angle, and origin/target start and end
 * position. marginRight/marginBottom, width/height and marginLeft/marginTop hold the frame ranges
 * of scale, rotation and movement as fractions of stepCount.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.effect;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

import cn.galvivo.bean.config.PhotoEffectConfig;
import cn.galvivo.bean.config.PhotoEffectConfig.PhotoEffectMoveParam;
import cn.galvivo.bean.config.PhotoEffectConfig.PhotoEffectParam;
import cn.galvivo.bean.config.PhotoEffectConfig.PhotoEffectParamFastZoom;
import cn.galvivo.bean.config.PhotoEffectConfig.PhotoEffectParamRotate;
import cn.galvivo.bean.config.PhotoEffectConfig.PhotoEffectParamZoom;
import cn.galvivo.modules.studio.util.slide.render.handler.common.SlideTransform;

public class SlideEffects {
    //移动的间距，相对于屏幕中点的移动距离
    public static float moveDistance = 0.05f;
    //放大的间距，相对于原始大小的放大距离
    public static float zoomDistance = 0.05f;

    /**
     * Every range fraction is multiplied by this, so a range of 0 to 1 spans steps 0 to 48.
     */
    private static int stepCount = 48;

    /**
     * A null transform gives the identity matrix. canvas must be non-null, since its size sets the
     * pivot and the pixel scale of movement.
     */
    public static Matrix createMatrix(SlideTransform transform, int step, Canvas canvas ) {
        Matrix matrix = new Matrix();
        if(transform == null) {
            return matrix;
        }

        int count = stepCount;

        int width = canvas.getWidth();
        int height = canvas.getHeight();
        float wScale = width * 1.0f;
        float hScale = height * 1.0f;
        //缩放中心点
        PointF scaleCenter = new PointF(wScale / 2, hScale / 2);

        //缩放100%
        float scale;
        float startScale = transform.getScaleX();
        float endScale = transform.getScaleY();
        // A negative end fraction means the range runs to the last step. Equal start and end
        // indices keep the scale at 1.
        int startFrameIndex = (int) (transform.getMarginRight() * count);
        int endFrameIndex = (int) (transform.getMarginBottom() < 0 ? count : transform.getMarginBottom() * count);
        if (startFrameIndex == endFrameIndex) {
            scale = 1;
        } else {
            // The step is clamped into the range, so later steps hold the end value; fastzoom (0
            // to 1 over steps 0 to 8) gives 0.5 at step 4 and 1 at step 20.
            scale = startScale + ( endScale - startScale ) / (endFrameIndex - startFrameIndex) * Math.max(Math.min(step, endFrameIndex), startFrameIndex);
        }

        //旋转
        float rotate;
        float startAngle = transform.getOffsetX();
        float endAngle = transform.getOffsetY();
        int startRotateIndex = (int) (transform.getWidth() * count);
        int endRotateIndex = (int) (transform.getHeight() < 0 ? count : transform.getHeight() * count);
        if (startRotateIndex == endRotateIndex) {
            rotate = 0;
        } else {
            // The angle is in degrees. The rotate effect runs from 0 to 5 over steps 0 to 48, so
            // step 24 gives 2.5.
            rotate = startAngle + (endAngle - startAngle) / (endRotateIndex - startRotateIndex) * Math.max(Math.min(step, endRotateIndex), startRotateIndex);
        }

        //相对运动距离
        PointF startPoint, endPoint;
        float posX, posY;

        startPoint = transform.getOrigin();
        endPoint = transform.getTarget();
        int startMoveIndex = (int)(transform.getMarginLeft() * count);
        int endMoveIndex = (int)(transform.getMarginTop() <0 ? count : transform.getMarginTop() * count);

        if (startMoveIndex == endMoveIndex) {
            posX = posY = 0;
        } else {
            int moveStepCount = endMoveIndex - startMoveIndex;
            int realIndex = Math.max(Math.min(step, endMoveIndex), startMoveIndex);
            float realX = startPoint.x + (( endPoint.x - startPoint.x) / moveStepCount * realIndex);
            float realY = startPoint.y + (( endPoint.y - startPoint.y) / moveStepCount * realIndex);

            // Positions are canvas fractions. On a 720-wide canvas, toRight goes from -18 px at
            // step 0 to 0 at step 24 and +18 px from step 48.
            posX = (realX) * wScale;
            posY = (realY) * hScale;
        }

        //添加缩放
        matrix.postScale(scale, scale, scaleCenter.x, scaleCenter.y);

        //添加旋转
        if (rotate != 0) {
            // Scale and rotation pivot on the canvas centre. Translation comes last, so it is in
            // canvas pixels and is itself neither scaled nor rotated.
            matrix.postRotate(rotate, scaleCenter.x, scaleCenter.y);
        }

        //添加位移
        matrix.postTranslate(posX, posY);

        return matrix;
    }


    /**
     * A null config, or an id outside the four cases, returns the transform as constructed.
     */
    public static SlideTransform buildEffect(PhotoEffectConfig pe) {
        SlideTransform transform = new SlideTransform();

        if(pe == null) {
            return transform;
        }

        switch (pe.getEffectId()) {
            case move:
                applyMoveEffect(pe.getEffectParam(), transform);
                break;
            case zoom:
                applyZoomEffect(pe.getEffectParam(), transform);
                break;
            case fastzoom:
                applyFastZoomEffect(pe.getEffectParam(), transform);
                break;
            case rotate:
                applyRotateEffect(pe.getEffectParam(), transform);
                break;
        }
        return transform;
    }


    private static void applyMoveEffect(PhotoEffectParam param, SlideTransform transform) {
        float scaleX = 1 + moveDistance, scaleY = 1 + moveDistance;
        transform.setScaleX(scaleX);
        transform.setScaleY(scaleY);
        transform.setMarginRight(0);
        transform.setMarginBottom(1);

        PointF startPoint, endPoint;
        startPoint = new PointF(0, 0);
        endPoint = new PointF(0, 0);

        PhotoEffectMoveParam mb = (PhotoEffectMoveParam) param;
        switch (mb) {
            case toRight:
            case toUpRight:
            case toDownRight:
                //在X方向上
                startPoint.x = -moveDistance * 1 / 2;
                endPoint.x = +moveDistance * 1 / 2;
                break;
            case toLeft:
            case toUpLeft:
            case toDownLeft:
                //在X方向上
                startPoint.x = +moveDistance * 1 / 2;
                endPoint.x = -moveDistance * 1 / 2;
                break;
        }

        // Canvas y grows downward, so up runs from +0.025 to -0.025.
        switch (mb) {
            case toUpRight:
            case toUpLeft:
            case toUp:
                //在Y方向上
                startPoint.y = +moveDistance * 1 / 2;
                endPoint.y = -moveDistance * 1 / 2;
                break;
            case toDownRight:
            case toDownLeft:
            case toDown:
                //在Y方向上
                startPoint.y = -moveDistance * 1 / 2;
                endPoint.y = +moveDistance * 1 / 2;
                break;
        }

        transform.setOrigin(startPoint);
        transform.setTarget(endPoint);
        transform.setMarginLeft(0);
        transform.setMarginTop(1);
    }

    /**
     * param must be a PhotoEffectParamZoom. The second setScaleX/setScaleY pair decides: zoomIn
     * goes from 1.05 to 1.0, zoomOut from 1.0 to 1.05, and others stay at 1.0.
     */
    private static void applyZoomEffect(PhotoEffectParam param, SlideTransform transform) {

        //缩放
        float scaleStartX = 1.0f;
        float scaleStartY = 1.0f;

        float scaleEndX = 1.0f;
        float scaleEndY = 1.0f;

        transform.setScaleX(scaleStartX);
        transform.setScaleY(scaleStartY);

        PhotoEffectParamZoom zoom = (PhotoEffectParamZoom)param;
        switch(zoom) {
            case zoomIn:
                scaleEndX = 1.0f + zoomDistance;
                break;
            case zoomOut:
                scaleEndY = 1.0f + zoomDistance;
                break;
            default:
                break;
        }

        transform.setScaleX(scaleEndX);
        transform.setScaleY(scaleEndY);
        transform.setMarginRight(0);
        transform.setMarginBottom(1);
    }

    /**
     * Grows from scale 0 to 1 while sliding from a quarter-canvas offset to 0. Both finish by step
     * 8 (8/48 × 48). For example, fromUpLeft starts 180 px left and up on a 720 canvas.
     */
    private static void applyFastZoomEffect(PhotoEffectParam param, SlideTransform transform) {
        PhotoEffectParamFastZoom fz = (PhotoEffectParamFastZoom) param;

        PointF start = new PointF(0,0);
        PointF end = new PointF(0, 0);

        switch(fz) {
            case fromUpLeft:
                start.x = -1 / 4f;
                start.y = -1 / 4f;
                break;
            case fromUpRight:
                start.x = 1 / 4f;
                start.y = -1 / 4f;
                break;
            case fromDownLeft:
                start.x = -1 / 4f;
                start.y = 1 / 4f;
                break;
            case fromDownRight:
                start.x = 1 / 4f;
                start.y = 1 / 4f;
                break;
            case fromCenter:
                start.x = 0;
                start.y = 0;
                break;
        }

        float diff = 8f / stepCount;

        transform.setOrigin(start);
        transform.setTarget(end);
        transform.setMarginLeft(0f);
        transform.setMarginTop(diff);

        transform.setScaleX(0f);
        transform.setScaleY(1f);
        transform.setMarginRight(0f);
        transform.setMarginBottom(diff);
    }

    /**
     * Rotates from 0 to 5 or -5 degrees over steps 0 to 48. Other values stay at 0, so
     * createMatrix skips the rotation.
     */
    private static void applyRotateEffect(PhotoEffectParam param, SlideTransform transform) {
        PhotoEffectParamRotate rotate = (PhotoEffectParamRotate) param;
        float toAngle = 0;

        switch (rotate) {
            case clockwise:
                toAngle = 5;
                break;
            case counterclockwise:
                toAngle = -5;
                break;
        }

        transform.setOffsetX(0);
        transform.setOffsetY(toAngle);
        transform.setWidth(0);
        transform.setHeight(1);
    }

}
