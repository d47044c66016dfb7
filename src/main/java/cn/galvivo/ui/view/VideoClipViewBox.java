/*
 * Holds the clip settings for one local video and turns them into preview and scenario parameters:
 * a time range (default 0 to 20), a scale type (default CENTER_INSIDE) and the video's
 * LocalVideoInfo. computeTransform derives a matrix and, in CROP mode, a crop rectangle for a
 * given frame size. setVideoView connects to a FilmPreviewBox. When the preview plays,
 * applyClipToScenario writes the transform, crop, mapped corners, rotation and cut times into the
 * scenario's user input, and the scenario is loaded into the preview. setVideoInfo must be called
 * before any method that reads videoInfo.
 */
package cn.galvivo.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import cn.galvivo.bean.LocalVideoInfo;
import cn.galvivo.consts.FilmDefaults;
import cn.galvivo.modules.studio.util.render.preview.video.FilmPreviewBox;
import cn.galvivo.server.bean.film.Drama;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.UserText;
import cn.galvivo.ui.activity.hanlder.VideoInfoUtil;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.SerObjects.SerRect;

import java.util.List;

public class VideoClipViewBox extends RelativeLayout {
    private Scenario scenario;
    private float[] startAndEnd;
    private LocalVideoInfo videoInfo;
    private ScaleType scaleType;
    private Context context;
    private FilmPreviewBox previewBox;
    private ClipPreviewListener clipListener;

    public VideoClipViewBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setContext(context);
        scaleType = ScaleType.CENTER_INSIDE;
        startAndEnd = new float[]{0f, 20f};
    }

    public VideoClipViewBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setContext(context);
        scaleType = ScaleType.CENTER_INSIDE;
        startAndEnd = new float[]{0f, 20f};
    }

    /**
     * A null argument resets the range to 0 to 20; otherwise the array is kept by reference, so
     * later changes by the caller are seen here.
     */
    public void setStartAndEndPoint(float[] startAndEnd) {
        if(startAndEnd == null){
            this.startAndEnd = new float[]{0f, 20f};
        }else {
            this.startAndEnd = startAndEnd;
        }
    }

    /**
     * Result of computeTransform: placement matrix, optional crop in source pixels, and the
     * rotation read from videoInfo.
     */
    public static class ClipTransform {
        public Matrix matrix;
        public SerRect cropRect;
        public int degree;
    }

    /**
     * The translation moves the video's center onto the frame's center. Rotation and scale then
     * pivot on the frame center. For a 1920x1080 video at 0 degrees in a 1280x720 frame: dw=-320,
     * dh=-180, matchWidth is true (1.5 >= 1.5), and CENTER_INSIDE gives radio = 1280/1920, about
     * 0.667. For 90 or 270 degrees the fit uses swapped dimensions.
     */
    public ClipTransform computeTransform(int width, int height) {
        int degree = videoInfo.getDegree();
        RectF origin = videoInfo.getSize();
        float dw = (width - origin.width()) / 2;
        float dh = (height - origin.height()) / 2;
        boolean swapWidthAndHeight = degree == 90 || degree == 270;
        RectF targetRect = swapWidthAndHeight ? new RectF(0, 0, origin.height(), origin.width()) : origin;

        boolean matchWidth = targetRect.width() / width >= targetRect.height() / height;//以参照系宽度为标准判断
        float radio = 1f;
        boolean shouldCrop = false;
        if (scaleType == ScaleType.CENTER_INSIDE) {

            if (matchWidth) {
                radio = 1.0f * width / targetRect.width();
            } else {
                radio = 1.0f * height / targetRect.height();
                float radioW = 1.0f * width / targetRect.width();
                if (radio > radioW) {//缩放过大则以宽度来算,必须保证高或者宽完全撑满
                    radio = radioW;
                }
            }
        } else if (scaleType == ScaleType.CROP) {
            // CROP scales on the axis opposite to matchWidth, so the frame is filled and the
            // overflow is cropped.
            shouldCrop = true;
            if (matchWidth) {
                radio = 1.0f * height / targetRect.height();
            } else {
                radio = 1.0f * width / targetRect.width();
            }
        }

        SerRect cropRect = null;
        if (shouldCrop) {
            // The crop rectangle is centered and in unrotated source coordinates. For 1920x1080
            // into a 1000x1000 frame: matchWidthCrop is true (1.92 >= 1.08) and cut = 1920 -
            // 1000*1080/1000 = 840, so cx=420 and the rect is (420,0,1500,1080).
            boolean match0or180 = degree % 180 == 0;//视频固定角度(0或者180)
            if (match0or180) {
                boolean matchWidthCrop = origin.width() / width >= origin.height() / height;//以裁剪宽度为标准判断
                int cut;
                int cx;
                int cy;
                if (matchWidthCrop) {
                    cut = (int) (origin.width() - width * origin.height() / height);
                    cx = cut / 2;
                    cy = (int) origin.height();
                    cropRect = new SerRect(new Rect(cx, 0, (int) (origin.width() - cut) + cx, cy + 0));
                } else {
                    cut = (int) (origin.height() - height * origin.width() / width);
                    cy = cut / 2;
                    cx = (int) origin.width();
                    cropRect = new SerRect(new Rect(0, cy, 0 + cx, (int) origin.height() - cut + cy));
                }
            } else {

                boolean matchWidthCrop = origin.width() / width >= origin.height() / height;//以裁剪宽度为标准判断
                int cut;
                int cx;
                int cy;
                if (matchWidthCrop) {
                    cut = (int) (origin.width() - height * origin.height() / width);
                    cx = cut / 2;
                    cy = (int) origin.height();
                    cropRect = new SerRect(new Rect(cx, 0, (int) (origin.width() - cut) + cx, cy + 0));
                } else {
                    cut = (int) (origin.height() - width * origin.width() / height);
                    cy = cut / 2;
                    cx = (int) origin.width();
                    cropRect = new SerRect(new Rect(0, cy, 0 + cx, (int) origin.height() - cut + cy));
                }
            }
        }

        // Matrix post-operations apply in call order: translate, then rotate, then scale.
        Matrix m = new Matrix();
        m.postTranslate(dw, dh);
        int w = width / 2;
        int h = height / 2;
        m.postRotate(degree, w, h);//默认就是以编辑框中心点为旋转中心点
        m.postScale(radio, radio, w, h);//默认就是以编辑框中心点为缩放中心点

        ClipTransform result = new ClipTransform();
        result.degree = degree;
        result.matrix = m;
        result.cropRect = cropRect;
        return result;
    }

    public static enum ScaleType {
        CENTER_INSIDE, CROP
    }

    /**
     * Ignored when no scenario is present.
     */
    public void setUserTexts(List<UserText> userTexts) {
        if (scenario != null) {
            scenario.getUserInput().setUserTexts(userTexts);
        }
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Applies the play-button style and forwards preview events. Play applies the clip and reloads
     * the scenario; finish releases the screen-on flag and reports a restart. The view's context
     * must be an Activity for the casts below.
     */
    public void setVideoView(final FilmPreviewBox videoPreView) {
        previewBox = videoPreView;
        previewBox.applyPlayBtnStyle();
        previewBox.setOnPreviewBoxLisener(new FilmPreviewBox.FilmPreviewListener() {
            @Override
            public void onPause() {
                AppUtil.keepScreenOn((Activity) context);
            }

            @Override
            public void onPlay() {
                if (clipListener != null) {
                    clipListener.onPreviewStart();
                }
                applyClipToScenario();

                videoPreView.loadScenario(new Drama(), scenario, false, 0, 0, false);
                AppUtil.keepScreenOn((Activity) context);
            }

            @Override
            public void onFinish() {
                AppUtil.cancelKeepScreenOn((Activity) context);
                if (clipListener != null) {
                    clipListener.onPreviewRestart();
                }
            }

            // Reports the range start and start plus scrollX/15, e.g. start 5 and scrollX 300
            // report (5, 25).
            @Override
            public void onRectChanged(int position, int scrollX, int scrollY, int countOfFrames) {
                if (clipListener != null) {
                    float offset = startAndEnd[0];
                    float min = offset + scrollX * 1.0f / 15.0f;
                    clipListener.onRangeChanged(offset, min);
                }
            }

            @Override
            public void onTap() {

            }
        });
    }

    /**
     * Computes the transform for FilmDefaults.wideLargeFrame and maps the four source corners
     * (top-left, bottom-left, top-right, bottom-right) into 8 vertex floats. A positive degree
     * below 90 is multiplied by 90. The degree read again through VideoInfoUtil is then
     * subtracted, e.g. 270 minus 90 gives 180. The cut starts at startAndEnd[0] and lasts end
     * minus start, which is 20 by default.
     */
    public void applyClipToScenario() {
        ClipTransform tran = computeTransform(FilmDefaults.wideLargeFrame.width(), FilmDefaults.wideLargeFrame.height());
        float[] sourcePoints = {
                0f, 0f,
                0f, videoInfo.getSize().height(),
                videoInfo.getSize().width(), 0f,
                videoInfo.getSize().width(), videoInfo.getSize().height()};
        float[] targetPoint = new float[sourcePoints.length];
        tran.matrix.mapPoints(targetPoint, sourcePoints);
        int degree = 0;
        if (tran.degree > 0) {
            int standardDegree = VideoInfoUtil.getVideoInfo(videoInfo.getPath()).getDegree();
            degree = tran.degree < 90 ? tran.degree * 90 : tran.degree;
            degree -= standardDegree;
        }
        scenario.getUserInput().serRect = tran.cropRect;
        scenario.getUserInput().degree = degree;
        scenario.getUserInput().setVertex(targetPoint);
        scenario.getUserInput().setCloseVoice(0.0f);
        scenario.getUserInput().getCut().setStartTime(startAndEnd[0]);
        scenario.getUserInput().getCut().setDuringTime(startAndEnd[1] - startAndEnd[0]);
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setVideoInfo(LocalVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    public int getRotateDegrees() {
        return videoInfo.getDegree();
    }

    public static interface ClipPreviewListener {
        public void onPreviewStart();

        public void onRangeChanged(float start, float end);

        public void onPreviewRestart();
    }

    public void setOnClipPreviewListener(ClipPreviewListener listener) {
        clipListener = listener;
    }

    /**
     * Requires setVideoView to have been called first, since it delegates to previewBox.
     */
    public void setOnSlideListener(FilmPreviewBox.SlideListener listener) {
        previewBox.setOnSlideListener(listener);
    }
}
