package cn.galvivo.util;

/**
 * The app's callback types, under the names most callers use.
 */
public class Callbacks {

    public interface ResultCallback extends cn.galvivo.util.animation.ResultCallback {
    }

    public interface ConfirmCallback extends cn.galvivo.util.animation.ConfirmCallback {
    }
}
