package cn.galvivo.util;

/**
 * The app's callback types.
 */
public class Callbacks {

    /**
     * Results arrive as varargs, so callers must know each position's type.
     */
    public interface ResultCallback {
        void onResult(Object... results);
    }

    /**
     * The two outcomes of a confirmation: accepted or cancelled.
     */
    public interface ConfirmCallback {
        void onConfirm();

        void onCancel();
    }
}
