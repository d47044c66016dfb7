/*
 * Tracks whether the app has a resumed activity, using activity lifecycle callbacks, and tells
 * registered listeners when the app enters or leaves the foreground. A resume marks foreground at
 * once and calls onForeground only on the change. A pause posts a check 500 ms later that calls
 * onBackground only if no activity resumed in the meantime, so moving between activities does not
 * report background. init registers one shared instance, and getInstance throws until then.
 */
package cn.galvivo.util.event;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundDetector implements Application.ActivityLifecycleCallbacks {
	public static final String TAG = "cn.galvivo.util.e.a";

	private static ForegroundDetector instance;
	private boolean foreground = false;
	/**
	 * True between a pause and the next resume; the delayed background check reads it.
	 */
	private boolean paused = true;
	private Handler handler;
	private List<ForegroundListener> listeners;
	private Runnable backgroundTask;

	/**
	 * Registers only on the first call; later calls return the existing instance, even for another
	 * Application.
	 */
	public static ForegroundDetector init(Application application) {
		if (instance == null) {
			instance = new ForegroundDetector();
			application.registerActivityLifecycleCallbacks(instance);
		}
		return instance;
	}

	public static ForegroundDetector getOrInit(Application application) {
		if (instance == null) {
			init(application);
		}
		return instance;
	}

	public static ForegroundDetector getInstance() {
		if (instance == null)
			throw new IllegalStateException("Foreground is not initialised - invoke at least once with parameterised init/get");
		return instance;
	}

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so construction needs a thread
	 * that has one, normally the main thread, where the lifecycle callbacks also run.
	 */
	public ForegroundDetector() {
		handler = new Handler();
		// Copy-on-write lets a listener add or remove listeners while notifications are running.
		listeners = new CopyOnWriteArrayList<ForegroundListener>();
	}

	public boolean isForeground() {
		return foreground;
	}

	public void addListener(ForegroundListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ForegroundListener listener) {
		listeners.remove(listener);
	}

	// Every second resume of Tencent's AssistActivity finishes it
	static private boolean assistActivityPending;

	@Override
	public void onActivityResumed(Activity activity) {
		if (activity.getComponentName().getClassName().equals("com.tencent.connect.common.AssistActivity")) {
			if (assistActivityPending) {
				activity.finish();
				assistActivityPending = false;
			}
			else {
				assistActivityPending = true;
			}
		}

		paused = false;

		boolean wasBackground = !foreground;
		foreground = true;

		// Cancelling the pending check means a pause followed within 500 ms by this resume never
		// reports background.
		if (backgroundTask != null) {
			handler.removeCallbacks(backgroundTask);
		}

		if (wasBackground) {
			Log.i(TAG, "went foreground");
			for (ForegroundListener l : listeners) {
				try {
					l.onForeground();
				}
				catch (Exception exc) {
					Log.e(TAG, "Listener threw exception!", exc);
				}
			}
		} else {
			Log.i(TAG, "still foreground");
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		paused = true;

		if (backgroundTask != null) {
			handler.removeCallbacks(backgroundTask);
		}

		// The runnable is stored so the next resume or pause can remove it. For example, a pause
		// followed by a resume 200 ms later removes the task, and paused is false anyway.
		handler.postDelayed(backgroundTask = new Runnable() {
			@Override
			public void run() {
				if (foreground && paused) {
					foreground = false;
					Log.i(TAG, "went background");
					for (ForegroundListener l : listeners) {
						try {
							l.onBackground();
						}
						catch (Exception exc) {
							Log.e(TAG, "Listener threw exception!", exc);
						}
					}
				}
				else {
					Log.i(TAG, "still foreground");
				}
			}
		}, 500);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		activity.getComponentName();
	}

	@Override
	public void onActivityStarted(Activity activity) {
		activity.getComponentName();
	}

	@Override
	public void onActivityStopped(Activity activity) {
		activity.getComponentName();
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		activity.getComponentName();
	}

	/**
	 * Clears the flag so a new instance of that activity starts counting again from its first
	 * resume.
	 */
	@Override
	public void onActivityDestroyed(Activity activity) {
		if (activity.getComponentName().getClassName().equals("com.tencent.connect.common.AssistActivity")) {
			assistActivityPending = false;
		}
	}

	public interface ForegroundListener {
		public void onForeground();

		public void onBackground();
	}
}
