/*
 * Drives a legacy android.hardware.Camera preview into a CameraTextureView and records video
 * through that view. The constructor installs a GlRenderer whose onRendererReady callback is the
 * real entry point: it stores the surface size and opens a camera. applyParameters then picks
 * preview and picture sizes, crops the view with negative margins and starts the preview. The
 * defaultCamera flag records how the last camera was opened, and restart uses it to switch to the
 * other camera; cameraReleased together with the stored renderer lets resumeIfNeeded reopen after
 * releaseCamera. Each open result and each flash change is reported to the RecordStateListener.
 */
package cn.galvivo.modules.story.render;

import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.galvivo.base.Base;
import cn.galvivo.modules.av.media.BeautyItemLoader;
import cn.galvivo.modules.shoot.callback.RecordStateListener;
import cn.galvivo.ui.view.camera.CameraTextureView;
import cn.galvivo.ui.view.camera.GlRenderer;

import java.io.File;
import java.util.List;

public class CameraController
        extends Base
        implements GlRenderer.Listener {

    /**
     * Set in onRendererReady from the view's size with width and height swapped, so they describe
     * the surface in the camera's landscape orientation; while they are still zero,
     * applyParameters returns without starting a preview.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    private Camera camera;
    private GlRenderer surfaceRenderer;
    public boolean flashOn;
    private boolean cameraReleased;

    /**
     * Index of the first front-facing camera, looked up once by openFrontCamera and then reused;
     * -1 means it has not been looked up yet, or no front camera was found.
     */
    private int cameraId = -1;
    /**
     * True after a successful Camera.open() with no index, false after an indexed open; restart,
     * isFrontCamera and onRendererReady all branch on it.
     */
    public boolean defaultCamera = false;

    private RecordStateListener shootCallback;

    private CameraTextureView textureView;
    private boolean autoStart;

    /**
     * An exact preview size that applyParameters applies without checking the supported sizes;
     * filled only when the constructor's defaultCamera argument is true.
     */
    private int targetHeight;
    private int targetWidth;

    /**
     * A size that findPreviewSize searches for among the supported preview sizes when no exact
     * target is set; filled instead of the target when the constructor argument is false.
     */
    private int fallbackWidth;
    private int fallbackHeight;
    private GlRenderer textureRenderer;

    /**
     * The defaultCamera argument only decides which size pair receives height and width, and the
     * defaultCamera field keeps its initial false. No camera is opened here; opening waits until
     * the renderer reports ready through onRendererReady.
     */
    public CameraController(CameraTextureView textureView, RecordStateListener shootCallback, boolean defaultCamera, int height, int width, boolean isLive, boolean autoStart)
    {
        this.textureView = textureView;
        this.shootCallback = shootCallback;
        this.autoStart = autoStart;

        if (defaultCamera) {
            targetHeight = height;
            targetWidth = width;
        } else {
            fallbackHeight = height;
            fallbackWidth = width;
        }

        // 设置surface回调.
        textureRenderer = new GlRenderer();
        textureRenderer.setListener(this);
        textureView.setTextureRenderer(textureRenderer);
        textureView.setAudioRenderer(new CameraTextureView.AudioRenderer() {

            @Override
            public boolean isAvailable() {
                // Audio is available while live; frames pass through unchanged.
                return isLive;
            }

            @Override
            public CameraTextureView.AudioFrame processAudio(CameraTextureView.AudioFrame playFrame) {
                return playFrame;
            }

        });
    }

    /**
     * Switches cameras: the current one is freed first, then a default-opened camera is replaced
     * by the front one and any other by the default one. The beauty filter, when present, is then
     * asked to reset for the new camera.
     */
    public void restart() {
        releaseCamera();
        if (defaultCamera) {
            openFrontCamera();
        } else {
            openDefaultCamera();
        }
        if (getFilter() != null) {
            getFilter().requestCameraReset();
        }
    }

    public void openFrontCamera() {
        // If no camera reports CAMERA_FACING_FRONT, cameraId stays -1 and that value is still
        // passed to openCamera, whose catch handles any failure from Camera.open.
        if (cameraId == -1) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
        }
        openCamera(cameraId);
    }

    public void openDefaultCamera() {
        // A null index makes openCamera call Camera.open() without an index, which opens the first
        // back-facing camera.
        openCamera(null);
    }

    public void setBeautyEnabled(boolean isEnabled) {
        textureRenderer.setRecording(isEnabled);
    }

    public void openCamera(Integer cameraIndex) {
        try {
            // The flags are assigned only after Camera.open returns, so a failed open leaves
            // defaultCamera and the shared defaultCameraOpened flag unchanged.
            if (cameraIndex == null) {
                camera = Camera.open();
                defaultCamera = true;
                cn.galvivo.modules.shoot.capture.CameraController.defaultCameraOpened = true;
            } else {
                camera = Camera.open(cameraIndex);
                defaultCamera = false;
                cn.galvivo.modules.shoot.capture.CameraController.defaultCameraOpened = false;
            }
            // Camera.open() returns null on a device without a back-facing camera; setup and the
            // success callback are then skipped and no callback is sent at all.
            if (camera != null) {
                cameraReleased = false;
                // applyParameters does nothing while the surface size is zero, so a camera opened
                // before onRendererReady is handed to the view without a started preview.
                applyParameters();
                textureView.setCamera(camera);
                textureView.start();

                if (shootCallback != null) shootCallback.onRecordChanged(camera != null, defaultCamera);
            }
        } catch (Exception e) {
            // The failure report carries defaultCamera from before this call. If Camera.open
            // itself threw, camera still refers to the previously open camera, and that is the one
            // closeCameraOnError releases.
            if (shootCallback != null) shootCallback.onRecordChanged(false, defaultCamera);
            closeCameraOnError();
            e.printStackTrace();
        }
    }

    private void applyParameters()
    {
        // Needs both an open camera and a known surface size, because the size search and the
        // margin math divide by the surface dimensions.
        if (camera == null || surfaceWidth == 0 || surfaceHeight == 0) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        // Preview size priority: the exact target, then the closest supported size to the fallback
        // size, or to the surface size when no fallback is set, then the device's preferred video
        // preview size, then a fixed 640x480.
        if (targetHeight != 0 && targetWidth != 0) {
            parameters.setPreviewSize(targetWidth, targetHeight);
            adjustTextureLayout(targetWidth, targetHeight);
        } else {
            Camera.Size previewSize;
            if (fallbackHeight != 0 && fallbackWidth != 0) {
                previewSize = findPreviewSize(camera, fallbackWidth, fallbackHeight);
            }
            else {
                previewSize = findPreviewSize(camera, surfaceWidth, surfaceHeight);
            }

            if (previewSize != null) {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                adjustTextureLayout(previewSize.width, previewSize.height);
            } else {
                // getPreferredPreviewSizeForVideo returns null on devices that do not use a
                // separate preview size for video, which leads to the fixed 640x480 below.
                Camera.Size videoSize = camera.getParameters().getPreferredPreviewSizeForVideo();
                if (videoSize != null) {
                    parameters.setPreviewSize(videoSize.width, videoSize.height);
                    adjustTextureLayout(videoSize.width, videoSize.height);
                } else {
                    parameters.setPreviewSize(640, 480);
                    adjustTextureLayout(640, 480);
                }
            }
        }

        // Each search returns null only when no size lies within 999 pixels of the target height.
        // Example: with only 4000x3000 and 3264x2448 supported, 1920x1080 fails (height gaps 1920
        // and 1368), 720x1280 fails (gaps 1720 and 1168), and 640x480 is used.
        Camera.Size pictureSize = findPictureSize(camera, 1920, 1080);
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }
        else {
            pictureSize = findPictureSize(camera, 720, 1280);
            if (pictureSize != null) {
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
            }
            else {
                parameters.setPictureSize(640, 480);
            }
        }

        // The orientation is set after the preview starts; the 90-degree clockwise rotation shows
        // the landscape sensor image upright on a portrait screen.
        camera.setParameters(parameters);
        camera.startPreview();
        camera.setDisplayOrientation(90);
    }

    public void takePicture(Camera.PictureCallback callback) {
        // Requires an open camera with a running preview; the null shutter and raw callbacks mean
        // only the JPEG data reaches the given callback.
        camera.takePicture(null, null, callback);
    }

    /**
     * Crops the preview to fill the surface without distortion by pushing the view past its parent
     * with negative margins on the axis that is too long. Equal ratios and layout params other
     * than RelativeLayout or LinearLayout leave the view untouched.
     */
    private void adjustTextureLayout(int width, int height) {
        double previewRatio = width * 1.0 / height;
        double surfaceRatio = surfaceWidth * 1.0 / surfaceHeight;
        ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) layoutParams;
            if (previewRatio > surfaceRatio) {
                // Example: a 1280x720 preview (ratio 1.778) on a 1440x1080 surface (ratio 1.333)
                // gives margin (1080*1.778-1440)/2 = 240, so top and bottom become -240; for a
                // fractional margin, ceil and floor split the odd pixel between the two sides.
                double margin = Math.abs((surfaceHeight * previewRatio - surfaceWidth) / 2.0);
                relativeParams.setMargins(0, (int) -Math.ceil(margin), 0, (int) -Math.floor(margin));
                textureView.setLayoutParams(relativeParams);
            } else if (previewRatio < surfaceRatio) {
                // Example: a 640x480 preview (ratio 1.333) on a 1920x1080 surface (ratio 1.778)
                // gives margin (1920/1.333-1080)/2 = 180, so left and right become -180.
                double margin = Math.abs((surfaceWidth / previewRatio - surfaceHeight) / 2.0);
                relativeParams.setMargins((int) -Math.ceil(margin), 0, (int) -Math.floor(margin), 0);
                textureView.setLayoutParams(relativeParams);
            }
        } else if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutParams;
            if (previewRatio > surfaceRatio) {
                double margin = Math.abs((surfaceHeight * previewRatio - surfaceWidth) / 2.0);
                linearParams.setMargins(0, (int) -Math.ceil(margin), 0, (int) -Math.floor(margin));
                textureView.setLayoutParams(linearParams);
            } else if (previewRatio < surfaceRatio) {
                double margin = Math.abs((surfaceWidth / previewRatio - surfaceHeight) / 2.0);
                linearParams.setMargins((int) -Math.ceil(margin), 0, (int) -Math.floor(margin), 0);
                textureView.setLayoutParams(linearParams);
            }
        }
    }

    public void startRecording(String outputPath) {
        textureView.startRecording(new File(outputPath));
    }

    public void stopRecording() {
        // The check makes stopRecording a no-op when nothing is being recorded.
        if (textureView.isRecording()) {
            textureView.stopRecording();
        }
    }

    public boolean isRecording() {
        return textureView.isRecording();
    }

    /**
     * Returns an exact match at once; otherwise it takes the size with the nearest height among
     * those whose aspect ratio lies within 0.1 of the target. Example: target 1280x720 with
     * 1920x1080, 1280x960 and 960x540 supported skips 1280x960 (ratio 1.333) and picks 960x540
     * (height gap 180 against 360).
     */
    private static Camera.Size findPreviewSize(Camera camera, int width, int height) {
        List<Camera.Size> preferredPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
        double ratio = (double) width / (double) height;
        Camera.Size result = null;
        if (preferredPreviewSizes == null) return null;
        int minDiff = 1000;
        for (Camera.Size style : preferredPreviewSizes) {
            if (style.width == width && style.height == height) {
                return style;
            }
            if (Math.abs((double) style.width / (double) style.height - ratio) > 0.1) {
                continue;
            }
            // The strict comparison keeps the earliest size when two heights are equally near.
            if (Math.abs(style.height - height) < minDiff) {
                minDiff = Math.abs(style.height - height);
                result = style;
            }
        }
        // When this runs, minDiff is still 1000 because the first pass never matched, so even
        // ignoring the ratio a size whose height is 1000 or more away is never chosen and null can
        // be returned.
        if (result == null) {
            for (Camera.Size style : preferredPreviewSizes) {
                if (Math.abs(style.height - height) < minDiff) {
                    minDiff = Math.abs(style.height - height);
                    result = style;
                }
            }
        }
        return result;
    }

    /**
     * Same selection rules as findPreviewSize, applied to the supported picture sizes.
     */
    private static Camera.Size findPictureSize(Camera camera, int width, int height) {
        List<Camera.Size> preferredPreviewSizes = camera.getParameters().getSupportedPictureSizes();
        double ratio = (double) width / (double) height;
        Camera.Size result = null;
        if (preferredPreviewSizes == null) return null;
        int minDiff = 1000;
        for (Camera.Size style : preferredPreviewSizes) {
            if (style.width == width && style.height == height) {
                return style;
            }
            if (Math.abs((double) style.width / (double) style.height - ratio) > 0.1) {
                continue;
            }
            if (Math.abs(style.height - height) < minDiff) {
                minDiff = Math.abs(style.height - height);
                result = style;
            }
        }
        if (result == null) {
            for (Camera.Size style : preferredPreviewSizes) {
                if (Math.abs(style.height - height) < minDiff) {
                    minDiff = Math.abs(style.height - height);
                    result = style;
                }
            }
        }
        return result;
    }

    /**
     * Used only on the open-failure path: it frees the camera object but, unlike releaseCamera,
     * leaves the texture view running.
     */
    private void closeCameraOnError() {
        if (camera != null) {
            camera.release();
            camera = null;
            cameraReleased = true;
        }
    }

    public void releaseCamera() {
        // No-op when no camera is held; otherwise the view is stopped before the camera is
        // released. Setting cameraReleased lets resumeIfNeeded reopen a camera later.
        if (camera == null) return;
        textureView.stop();
        camera.release();
        camera = null;
        cameraReleased = true;
    }

    public void toggleFlash()
    {
        // Requires an open camera. Torch mode keeps the flash lit continuously, and flashOn flips
        // only after setParameters returns, so a throwing call leaves it unchanged; the new state
        // is reported through onPauseChanged.
        Camera.Parameters parameters = camera.getParameters();

        String flashMode = flashOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH;
        parameters.setFlashMode(flashMode);
        camera.setParameters(parameters);

        flashOn = !flashOn;

        if (shootCallback != null) shootCallback.onPauseChanged(flashOn);
    }

    public void destroy() {
        releaseCamera();
        // Clearing the listener after the release means a later onRendererReleased sends no
        // onFinish.
        shootCallback = null;
    }

    public void enableFocus() {
        textureView.focusEnabled = true;
    }

    @Override
    public void onRendererReady(GlRenderer renderer) {
        // Example: a 1080x1920 view gives surfaceWidth 1920 and surfaceHeight 1080. The front
        // camera is opened only when autoStart is set and the last open was not a default one; on
        // the first call defaultCamera is still false, so autoStart alone decides.
        surfaceRenderer = renderer;
        cameraReleased = false;
        surfaceHeight = textureView.getSurfaceWidth();
        surfaceWidth = textureView.getSurfaceHeight();

        if (autoStart && !defaultCamera) {
            openFrontCamera();
        }
        else {
            openDefaultCamera();
        }
    }

    @Override
    public void onRendererReleased(GlRenderer renderer) {
        // The camera is not released here; only the stored renderer is dropped and the listener is
        // told the session finished.
        surfaceRenderer = null;

        if (shootCallback != null) {
            shootCallback.onFinish();
        }
    }

    public void resumeIfNeeded() {
        // Reopens by replaying onRendererReady with the stored renderer, so the same camera-choice
        // rule applies; it does nothing while a camera is still held or after the renderer was
        // released.
        if (cameraReleased && surfaceRenderer != null) {
            onRendererReady(surfaceRenderer);
        }
    }

    public BeautyItemLoader getFilter() {
        // May be null, which is why restart checks it before requesting a reset.
        return textureView.getFuCameraFilter();
    }

    public boolean isFrontCamera() {
        // Any camera opened by index counts as front, and so does the state before any camera has
        // opened, since defaultCamera starts false.
        return !defaultCamera;
    }
}
