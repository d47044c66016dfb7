/*
 * Callback contract for progress with a delete flag, front switching, preparation and stopping.
 */
package cn.galvivo.modules.shoot.callback;

public interface ProgressCallback {

    void onProgress(float value, boolean deleteFlag);

    void onSwitch(boolean front);

    void onPrepared();

    void onStopped();

}
