/*
 * Callback contract with one method for a confirmed outcome and one for a cancelled outcome.
 */
package cn.galvivo.util.animation;

public interface ConfirmCallback {
    void onConfirm();
    void onCancel();
}
