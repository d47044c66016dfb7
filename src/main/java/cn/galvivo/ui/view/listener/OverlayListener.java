/*
 * Callbacks a form overlay receives: messages, flags and state by key, and phone, code, submit and
 * reset events.
 */
package cn.galvivo.ui.view.listener;

public interface OverlayListener {

    public void showMessage(int where, String msg, String color);

    public void setFlag(String key, boolean value);

    public void setState(boolean value, String key);

    public void onInvalidPhone();

    public void onSendCodeStart();

    public void onInvalidCode();

    public void onSubmitStart();

    public void onReset();
}
