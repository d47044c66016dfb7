/*
 * Suppresses repeated taps in two independent ways, both driven by one static main-looper Handler.
 * disableViewFor disables a view now and enables it again after a delay. markKeyBusy and
 * isKeyAvailable share a list of string keys that expire 500 ms after being marked, so a caller
 * checks isKeyAvailable and then marks the key before acting.
 */
package cn.galvivo.modules.short_film.util;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 视图点击防抖工具类
 */
public class ClickDebouncer {

    /**
     * Bound to the main looper, so view changes and key removals run on the UI thread whichever
     * thread posts them.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by markKeyBusy, and null means no key was ever marked, which isKeyAvailable
     * treats as every key available. Entries are added on the calling thread and removed on the
     * main thread.
     */
    private static List<String> busyKeys;

    /**
     * 禁用View一段时间（默认500ms），防止重复点击
     *
     * @param v 目标视图
     */
    public static void disableViewBriefly(final View v) {
        disableViewFor(v, 500);
    }

    /**
     * 禁用View指定毫秒数，防止重复点击
     *
     * @param v    目标视图
     * @param millis 禁用时长（毫秒）
     */
    public static void disableViewFor(final View v, long millis) {
        // Disabling is posted rather than done inline so it also runs on the main thread.
        // Overlapping calls each schedule their own re-enable, so the earliest timer turns the
        // view back on.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (v != null) {
                    v.setClickable(false);
                    v.setEnabled(false);
                }
            }
        });
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (v != null) {
                    v.setClickable(true);
                    v.setEnabled(true);
                }
            }
        }, millis);
    }

    /**
     * 标记一个key为"忙碌"状态，500ms后自动解除，防止连续触发
     *
     * @param key 标识符
     */
    public static void markKeyBusy(final String key) {
        if (busyKeys == null) {
            busyKeys = new ArrayList<>();
        }
        // A key that is already busy is neither added twice nor given a new timer, so the 500 ms
        // window counts from the first mark.
        if (busyKeys.contains(key)) {
            return;
        }
        busyKeys.add(key);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // remove(Object) drops the single matching entry, and the duplicate check above
                // keeps at most one entry per key.
                busyKeys.remove(key);
            }
        }, 500);
    }

    /**
     * 检查key是否可用（未被标记为忙碌）
     *
     * @param key 标识符
     * @return true 表示可用，false 表示忙碌
     */
    public static boolean isKeyAvailable(String key) {
        return busyKeys == null || !busyKeys.contains(key);
    }
}
