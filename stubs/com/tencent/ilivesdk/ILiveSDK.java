/*
 * Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk): the SDK instance. It is set up with
 * the app id and account type (kept; no service checks them here); the AV context and its audio
 * and video controls are there once a user is logged in (ILiveLoginManager). A log upload sends
 * the lines ILiveLog wrote since the last upload to LiveCloud, under the given name, and answers
 * that name. It follows the app's screens (the activity last created or resumed is the one in
 * front) so that a room's entry is answered once the screen that asked has been laid out
 * (afterLayout), as the SDK's answer comes after its round trips, when the screen has been drawn.
 */
package com.tencent.ilivesdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewTreeObserver;

import com.tencent.TIMManager;
import com.tencent.av.sdk.AVAudioCtrl;
import com.tencent.av.sdk.AVContext;
import com.tencent.av.sdk.AVVideoCtrl;
import com.tencent.ilivesdk.core.ILiveLog;

import java.util.ArrayList;
import java.util.List;

public class ILiveSDK {

    private static final ILiveSDK instance = new ILiveSDK();

    private Context context;
    private int appId;
    private int accountType;
    private final AVContext avContext = new AVContext();
    private final AVVideoCtrl videoCtrl = new AVVideoCtrl();
    private final AVAudioCtrl audioCtrl = new AVAudioCtrl();
    /** The app's screen in front (the activity last created or resumed), null when none is. */
    private Activity screen;
    private final List<Wait> waits = new ArrayList<>();

    private final Application.ActivityLifecycleCallbacks screens = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
            screen = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            screen = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (screen == activity) {
                screen = null;
            }
            // a screen that goes before it was laid out lets what waited for it go on
            for (Wait wait : new ArrayList<>(waits)) {
                if (wait.screen == activity) {
                    wait.end();
                }
            }
        }
    };

    /** Something waiting for a screen's first layout. */
    private final class Wait implements ViewTreeObserver.OnGlobalLayoutListener {
        final Activity screen;
        final View decor;
        final Runnable task;

        Wait(Activity screen, View decor, Runnable task) {
            this.screen = screen;
            this.decor = decor;
            this.task = task;
        }

        @Override
        public void onGlobalLayout() {
            end();
        }

        void end() {
            if (waits.remove(this)) {
                decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                nextFrame(task);
            }
        }
    }

    public static ILiveSDK getInstance() {
        return instance;
    }

    public void initSdk(Context context, int appId, int accountType) {
        if (this.context instanceof Application) {
            ((Application) this.context).unregisterActivityLifecycleCallbacks(screens);
        }
        this.context = context.getApplicationContext();
        screen = null;
        waits.clear();
        if (this.context instanceof Application) {
            ((Application) this.context).registerActivityLifecycleCallbacks(screens);
        }
        this.appId = appId;
        this.accountType = accountType;
    }

    /** The AV context, null before initSdk or while nobody is logged in. */
    public AVContext getAVContext() {
        return context == null || TIMManager.getInstance().getLoginUser() == null ? null : avContext;
    }

    public AVVideoCtrl getAvVideoCtrl() {
        return getAVContext() == null ? null : videoCtrl;
    }

    public AVAudioCtrl getAvAudioCtrl() {
        return getAVContext() == null ? null : audioCtrl;
    }

    public void uploadLog(final String desc, int dayOffset, final ILiveCallBack<String> cb) {
        LiveCloud.uploadLog(desc, ILiveLog.takeLines());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess(desc);
            }
        });
    }

    /**
     * The stand-in's own (for ILiveRoomManager), called on the main thread: runs task on a frame
     * after the app's screen in front has been laid out; on the next frame when it has been already,
     * there is none or it has no view yet, and after its end when it goes before its layout.
     */
    public void afterLayout(Runnable task) {
        View decor = screen == null ? null : screen.getWindow().peekDecorView();
        if (decor == null || decor.isLaidOut()) {
            nextFrame(task);
            return;
        }
        Wait wait = new Wait(screen, decor, task);
        waits.add(wait);
        decor.getViewTreeObserver().addOnGlobalLayoutListener(wait);
    }

    private static void nextFrame(final Runnable task) {
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                task.run();
            }
        });
    }
}
