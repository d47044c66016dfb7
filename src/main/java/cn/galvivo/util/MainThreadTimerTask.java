/*
 * A TimerTask that forwards each timer run to a listener on the main thread through the
 * application's main Handler, so the listener may touch views.
 */
package cn.galvivo.util;

import cn.galvivo.application.MyApplication;

import java.util.TimerTask;

public class MainThreadTimerTask extends TimerTask {
    private MainThreadTimerTask.TickListener listener;

    public MainThreadTimerTask() {
    }

    public void setListener(MainThreadTimerTask.TickListener listener) {
        this.listener = listener;
    }

    public void run() {
        // With no listener, nothing is posted; the field is read again when the posted Runnable
        // runs on the main thread.
        if (this.listener != null) {
            MyApplication.getMainHandler().post(new Runnable() {
                public void run() {
                    MainThreadTimerTask.this.listener.onTick();
                }
            });
        }

    }

    public static interface TickListener {
        void onTick();
    }
}
