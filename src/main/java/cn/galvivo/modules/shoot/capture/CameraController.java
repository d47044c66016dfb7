/*
 * Drives an android.hardware.Camera preview into a CameraTextureView, with GlRenderer callbacks
 * deciding when the device is opened and closed. When the renderer reports ready, the surface size
 * is recorded and a camera is opened. Opening sets focus and preview size, crops the view with
 * negative margins to match the aspect ratio, hands the camera to the view and starts it, then
 * reports the result to the RecordStateListener. The paused flag links releaseCamera and
 * resumeIfPaused, so a released camera is reopened only while a renderer is still held. The
 * preview size comes from a fixed resolution if one was given, else from a target size, else from
 * the surface size.
 */
package cn.galvivo.modules.shoot.capture;

import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.galvivo.base.Base;
import cn.galvivo.modules.av.media.BeautyItemLoader;
import cn.galvivo.modules.shoot.callback.RecordStateListener;
import cn.galvivo.ui.view.camera.CameraTextureView;
import cn.galvivo.ui.view.camera.GlRenderer;

import java.util.List;

/**
 * push、编辑初始化, 控制照相机的打开、关闭，分辨率选择等等
 */
public class CameraController extends Base implements GlRenderer.Listener {
    private CameraTextureView textureView;
    /**
     * -1 means the front camera has not been looked up yet. openFrontCamera caches the index it
     * finds here; if no front camera exists, it stays -1 and that value is still passed to
     * openCamera.
     */
    private int cameraId = -1;
    private RecordStateListener callback;
    public boolean isDefaultCamera;
    /**
     * Static, so it is shared by every instance. It is set to true only by an open that used
     * Camera.open() with no id.
     */
    public static boolean defaultCameraOpened; // 判断 默认设备是否被使用
    private boolean preferFrontCamera; // 初始化时是否打开前置摄像头，只在初始化时候用一次。
    private GlRenderer surfaceRenderer;
    private boolean paused; // 摄像头已释放，等待重新打开
    private Camera camera;  // Camera对象
    private GlRenderer textureRenderer;

    // 指定的预览大小
    private int previewWidth; // 不限制则 0，
    private int previewHeight;
    /**
     * Copied from the view in onRendererReady and 0 before that. While it is 0,
     * configureCameraParameters does nothing.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Used only when no fixed resolution was given. A value of 0 makes the preview size follow the
     * surface size instead.
     */
    private int targetWidth;
    private int targetHeight;

    public CameraController(CameraTextureView textureView, RecordStateListener callback, boolean preferFrontCamera) {
        // No fixed resolution and a zero target, so the preview size is chosen from the surface
        // size.
        this(textureView, callback, false, 0, 0, preferFrontCamera);
    }

    public CameraController(CameraTextureView textureView, RecordStateListener callback, boolean resolutionSpecified, int width, int height, boolean preferFrontCamera) {
        // recording defaults to true, so the audio renderer reports itself available.
        this(textureView, callback, resolutionSpecified, width, height, true, preferFrontCamera);
    }

    // 带视频预览
    public CameraController(CameraTextureView textureView, RecordStateListener callback, boolean resolutionSpecified, int width, int height, final boolean recording, boolean preferFrontCamera) {
        this.textureView = textureView;
        this.callback = callback;
        this.preferFrontCamera = preferFrontCamera;

        // width and height fill exactly one of the two pairs; the other pair stays 0, and that is
        // how configureCameraParameters picks its branch.
        if (resolutionSpecified) {
            previewWidth = width;
            previewHeight = height;
        } else {
            targetWidth = width;
            targetHeight = height;
        }

        this.textureRenderer = new GlRenderer();
        // With this as the listener, the renderer's ready and released events open the camera and
        // end the session.
        textureRenderer.setListener(this);
        this.textureView.setTextureRenderer(textureRenderer);
        // Audio frames pass through unchanged; availability is fixed at construction by recording.
        this.textureView.setAudioRenderer(new CameraTextureView.AudioRenderer() {

            @Override
            public boolean isAvailable() {
                return recording;
            }

            @Override
            public CameraTextureView.AudioFrame processAudio(CameraTextureView.AudioFrame frame) {
                return frame;
            }
        });

    }

    /**
     * Switches cameras: if the current one came from Camera.open(), the front camera is opened,
     * otherwise the default one. releaseCamera stops the view first. The beauty filter is asked to
     * reset only when the view provides one.
     */
    public void reopen() {
        releaseCamera();
        if (isDefaultCamera) {
            openFrontCamera();
        } else {
            openDefaultCamera();
        }
        if(getBeautyFilter() != null) {
            getBeautyFilter().requestCameraReset();
        }
    }

    /**
     * 前置摄像头打开
     */
    public void openFrontCamera() {
        // The search runs only while no index is cached, so later calls reuse the first
        // front-facing index found.
        if (cameraId == -1) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { // Camera.CameraInfo.CAMERA_FACING_BACK 是后置摄像头
                    cameraId = i;
                    break;
                }
            }
        }
        openCamera(cameraId);

    }

    /**
     * 后置摄像模块打开
     */
    public void openDefaultCamera() {
        // A null id selects the no-argument Camera.open(), which opens the first back-facing
        // camera.
        openCamera(null);
    }
    public void setAudioEnabled(boolean enabled) {
        textureRenderer.setRecording(enabled);
    }
    /**
     * 摄像头的真正打开，参数设置，callback方法
     */
    public void openCamera(Integer cameraId) {
        // The two flags are assigned only after Camera.open returns. If open throws,
        // isDefaultCamera keeps its earlier value, and the catch block reports that earlier value.
        try {
            if (cameraId == null) {
                camera = Camera.open();
                isDefaultCamera = true;
                defaultCameraOpened = true;
            } else {
                camera = Camera.open(cameraId);
                isDefaultCamera = false;
                defaultCameraOpened = false;
            }
            // The success callback always gets true here, because this branch runs only when a
            // camera object was returned.
            if (camera != null) {
                paused = false;
                configureCameraParameters();
                textureView.setCamera(camera);
                textureView.start();
                if (callback != null) {
                    callback.onRecordChanged(camera!= null, isDefaultCamera);
                }
            }
        } catch (Exception e) {
            // Any exception, whether from opening or from setting parameters, reports failure and
            // releases the camera without calling textureView.stop.
            if(callback != null)
                callback.onRecordChanged(false, isDefaultCamera);
            releaseCameraQuietly();
            e.printStackTrace();
        }
    }

    /**
     * 摄像模块参数设置
     */
    private void configureCameraParameters() {
        // Until the surface size is known, no parameters are set and no preview starts;
        // onRendererReady opens again once the size is recorded.
        if (camera == null || surfaceHeight == 0 || surfaceWidth == 0) return;
        Camera.Parameters param;
        param = camera.getParameters();
        List<String> focusModes = param.getSupportedFocusModes();
        // 支持时使用连续视频对焦
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        // Width and height are swapped to go with the 90° display rotation below. For example,
        // previewWidth 720 and previewHeight 1280 request a 1280x720 camera size.
        if(previewWidth != 0 && previewHeight != 0) {
            param.setPreviewSize(previewHeight, previewWidth);
            adjustLayoutMargins(previewHeight, previewWidth);

        }else {
            Camera.Size vSize = null;
            if(targetWidth != 0 && targetHeight != 0) {
                // The target or surface dimensions are swapped the same way before matching
                // against the camera's supported sizes.
                vSize = findBestPreviewSize(camera, targetHeight, targetWidth);
            }else{
                vSize = findBestPreviewSize(camera, surfaceHeight, surfaceWidth );
            }
            if (vSize != null) {
                param.setPreviewSize(vSize.width, vSize.height);
                adjustLayoutMargins(vSize.width, vSize.height);
            }else{
                // If no supported size matched, the device's preferred video size is used, and
                // failing that 640x480.
                Camera.Size s = camera.getParameters().getPreferredPreviewSizeForVideo();
                if(s != null) {
                    param.setPreviewSize(s.width, s.height);

                    adjustLayoutMargins(s.width, s.height);
                }else{
                    param.setPreviewSize(640, 480);
                    adjustLayoutMargins(640, 480);
                }
            }
        }

        // The parameters must be applied before startPreview so the preview runs at the chosen
        // size.
        camera.setParameters(param);
        camera.startPreview();
        camera.setDisplayOrientation(90); // 图像旋转角度
    }

    /**
     * 视频预览frame控制
     */
    private void adjustLayoutMargins(int w, int h){

        // Compares the camera's long/short ratio with the surface's long/short ratio and crops the
        // overflow with negative margins. Example: a 1080x1920 surface with a 1280x960 preview
        // gives 1.333 < 1.778, so the margin is |1920/1.333 − 1080|/2 = 180, and the left and
        // right margins become −180. Ceil on one side and floor on the other split an odd overflow
        // fully, so 120.5 becomes −121 and −120. Equal ratios and other layout types leave the
        // margins untouched.
        double previewRatio = w * 1.0 / h;
        double wrapRatio = surfaceHeight * 1.0 / surfaceWidth;
        ViewGroup.LayoutParams params = textureView.getLayoutParams();
        if(params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams relativeParams = ((RelativeLayout.LayoutParams) params);
            if (previewRatio > wrapRatio) { // 上下裁剪
                double margin = Math.abs((surfaceWidth * previewRatio - surfaceHeight) / 2.0);
                relativeParams.setMargins(0, (int) -Math.ceil(margin), 0, (int) -Math.floor(margin));
                textureView.setLayoutParams(relativeParams);

            } else if (previewRatio < wrapRatio) { // 左右裁剪
                double margin = Math.abs((surfaceHeight / previewRatio - surfaceWidth) / 2.0);
                relativeParams.setMargins((int) -Math.ceil(margin), 0, (int) -Math.floor(margin), 0);
                textureView.setLayoutParams(relativeParams);

            }
        } else if(params instanceof LinearLayout.LayoutParams) {  // 调整窗口大小
            LinearLayout.LayoutParams linearParams = ((LinearLayout.LayoutParams) params);
            if (previewRatio > wrapRatio) { // 上下裁剪
                double margin = Math.abs((surfaceWidth * previewRatio - surfaceHeight) / 2.0);
                linearParams.setMargins(0, (int) -Math.ceil(margin), 0, (int) -Math.floor(margin));
                textureView.setLayoutParams(linearParams);

            } else if (previewRatio < wrapRatio) { // 左右裁剪
                double margin = Math.abs((surfaceHeight / previewRatio - surfaceWidth) / 2.0);
                linearParams.setMargins((int) -Math.ceil(margin), 0, (int) -Math.floor(margin), 0);
                textureView.setLayoutParams(linearParams);
            }
        }

    }

    /**
     * 选择与目标宽高比相近、高度最接近的预览大小
     * @param camera
     * @param viewWidth
     * @param viewHeight
     * @return
     */
    private static Camera.Size findBestPreviewSize(Camera camera, int viewWidth, int viewHeight) {
        // An exact size match returns at once. Otherwise, among sizes within 0.1 of the target
        // ratio, it keeps the one whose height is nearest viewHeight. Example: for a 1920x1080
        // target, 1280x720 (difference 360) beats 960x540 (difference 540). minDiff starts at
        // 1000, so sizes off by 1000 or more never qualify, and the result can be null. On a tie,
        // the earlier size wins.
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> pics = parameters.getSupportedPreviewSizes();
        double ASPECT_TOLERANCE = 0.1D;
        double targetRatio = (double)viewWidth / (double)viewHeight;
        if(pics == null) {
            return null;
        } else {
            Camera.Size bestSize = null;
            int minDiff = 1000;

            for (Camera.Size size : pics) {
                if(size.width== viewWidth && size.height == viewHeight) {
                    return size; // 相等则跳出
                }

                double ratio = (double)size.width / (double)size.height;
                if(Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE && Math.abs(size.height - viewHeight) < minDiff) {
                    bestSize = size;
                    minDiff = Math.abs(size.height - viewHeight);
                }
            }

            // The second pass ignores aspect ratio; minDiff is still 1000 here because the first
            // pass found nothing.
            if(bestSize == null) {
                for (Camera.Size size : pics) {
                    if(Math.abs(size.height - viewHeight) < minDiff) {
                        bestSize = size;
                        minDiff = Math.abs(size.height - viewHeight);
                    }
                }
            }

            return bestSize;
        }
    }

    /**
     * Unlike releaseCamera, it skips textureView.stop, and it is used on the failure path of
     * openCamera.
     */
    private void releaseCameraQuietly() {
        if (camera != null) {
            camera.release();
            camera = null;
            paused = true;
        }
    }

    /**
     * 关闭摄像头
     */
    public void releaseCamera() {
        // The view is stopped before the camera is released. Setting paused lets resumeIfPaused
        // reopen later.
        if (camera != null) {
            textureView.stop();
            camera.release();
            camera = null;
            paused = true;
        }
    }

    /**
     * 包含关闭摄像头，置为空。
     */
    public void destroy() {
        // Dropping the callback means a later onRendererReleased no longer calls onFinish.
        releaseCamera();
        callback = null;
    }

    public void allowFrameRender() {
        textureView.releaseOnStop = true;
    }

    /**
     * Keeps the renderer for resumeIfPaused and refreshes the surface size. isDefaultCamera starts
     * false, so the first call honours preferFrontCamera. After the default camera has been
     * opened, later calls reopen the default one.
     */
    @Override
    public void onRendererReady(GlRenderer renderer) {
        surfaceRenderer = renderer;
        paused = false;
        surfaceWidth = textureView.getSurfaceWidth();
        surfaceHeight = textureView.getSurfaceHeight();
        if (preferFrontCamera && !isDefaultCamera) {
            openFrontCamera();
        } else {
            openDefaultCamera();
        }
    }

    /**
     * Clearing the renderer stops resumeIfPaused from reopening until a new ready event arrives.
     */
    @Override
    public void onRendererReleased(GlRenderer renderer) {
        surfaceRenderer = null;

        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * Reopens only when the camera was released and a renderer is still held, by replaying
     * onRendererReady.
     */
    public void resumeIfPaused() {
        if (paused && surfaceRenderer != null) {
            onRendererReady(surfaceRenderer);
        }
    }

    public BeautyItemLoader getBeautyFilter() {
        return textureView.getFuCameraFilter();
    }
}
