/*
 * Listener contract for record state changes, pause changes and finishing.
 */
package cn.galvivo.modules.shoot.callback;

public interface RecordStateListener {

    void onRecordChanged(boolean recorded,boolean deleteFlag);

    void onPauseChanged(boolean recording);

    void onFinish();
}
