/*
 * Callbacks that let a caller enable, disable, hide or show a target.
 */
package cn.galvivo.modules.main.callback;

public interface VisibilityListener {
    void setEnabled(boolean b);
    void hide();
    void show();
}
