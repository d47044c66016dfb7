/*
 * Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk): hears the own camera turn on, off or
 * switch (there is no camera here: the stand-in tells what the app asked for).
 */
package com.tencent.ilivesdk.core;

public interface ILiveCameraListener {
    void onCameraEnable(int cameraId);

    void onCameraDisable(int cameraId);

    void onCameraPreviewChanged(int cameraId);
}
