/*
 * Callback contract for edit events: reset, name, enable and speed changes, done, cancel.
 */
package cn.galvivo.modules.shoot.callback;

public interface EditCallback {

    void onReset();

    void onNameChanged(String text);

    void onEnableChanged(boolean enable);

    void onSpeedChanged(float scale);

    void onDone();

    void onCancel();
}
