/*
 * Collects app analytics events as JSON and passes them to a StatWriter, while an UploadThread is
 * woken on each flush. Every report method builds an event body and calls sendEvent, which wraps
 * it in buildEvent. The envelope adds the current and previous page and fragment cached in static
 * fields, the user id and a timestamp. Page and fragment start calls keep that cache up to date,
 * and funnels and timed events keep their own maps. A daemon Timer repeats flush every report
 * interval; start must run first or events are dropped.
 */
package cn.galvivo.util.event;

import android.content.Context;
import android.support.v4.app.Fragment;

import cn.galvivo.net.ApiClient;
import cn.galvivo.util.AppInfoUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {
	/**
	 * UploadThread appends the base64 text of each gzipped batch directly after this prefix, so
	 * the prefix must end where a query value can begin.
	 */
	private static String reportUrl = "http://stats.example/a.gif?";
	/**
	 * In seconds; scheduleTimer multiplies it by 1000 in int arithmetic, so 3600 gives a 3 600 000
	 * ms delay and period. It must be positive and at most 2147483 so the product stays a valid
	 * Timer period.
	 */
	private static int reportInterval = 60 * 60; //秒
	private static int batchSize = 100;

	public static String getReportUrl() {
		return reportUrl;
	}
	public static void setReportUrl(String url) {
		reportUrl = url;
	}

	public static int getReportInterval() {
		return reportInterval;
	}
	public static void setReportInterval(int interval) {
		reportInterval = interval;
	}

	public static int getBatchSize() {
		return batchSize;
	}
	public static void setBatchSize(int size) {
		batchSize = size;
	}

	/**
	 * UploadThread writes this into every uploaded batch as d; it stays empty until setDeviceId is
	 * called.
	 */
	private static String deviceId = "";

	/**
	 * These are captured once when the class loads; appVersion and channel can be replaced later
	 * through their setters.
	 */
	private static String manufacturer = android.os.Build.MANUFACTURER;

	private static String osName = "Android";

	private static String osVersion = android.os.Build.VERSION.RELEASE;

	private static String appVersion = AppInfoUtil.getVersionName();

	private static String channel = AppInfoUtil.getChannel();

	public static String getManufacturer() {
		return manufacturer;
	}

	public static String getOsName() {
		return osName;
	}

	public static String getOsVersion() {
		return osVersion;
	}

	public static String getAppVersion() {
		return appVersion;
	}

	public static String getChannel() {
		return channel;
	}

	public static void setAppVersion(String s) {
		appVersion = s;
	}

	public static void setChannel(String s) {
		channel = s;
	}

	public static String getDeviceId() {
		return deviceId;
	}

	public static void setDeviceId(String id) {
		deviceId = id;
	}

	/**
	 * heartbeat flushes only when more than 30 000 ms have passed since the last flush.
	 */
	private static long sessionTimeoutMs = 30 * 1000;

	/**
	 * Every flush sets this; it is zero until the first flush, so a heartbeat before any flush
	 * always flushes.
	 */
	private static long lastReportTime;

	/**
	 * buildEvent copies these into every event's n and l objects; onPageStart moves the current
	 * values into the previous ones.
	 */
	private static String pageName, prevPageName;
	private static JSONObject pageExtra, prevPageExtra;
	private static String fragmentName, prevFragmentName;
	private static JSONObject fragmentExtra, prevFragmentExtra;

	/**
	 * Builds {t: eventId, ts: ms, n: current page/fragment, l: previous page/fragment, u: user id,
	 * d: extra}. n and l are always present but empty when nothing is cached; e.g. after one page
	 * start on A with no fragment, n is {m: A} and l is {}. A JSONException is only printed, and
	 * the partly built object is still returned.
	 */
	private static JSONObject buildEvent(int eventId, JSONObject extra) {
		JSONObject j = new JSONObject();
		try {
			j.put("t", eventId);
			j.put("ts", System.currentTimeMillis());

			{
				JSONObject n = new JSONObject();

				if (pageName != null) {
					n.put("m", pageName);
					if (pageExtra != null) {
						n.put("me", pageExtra);
					}
				}

				if (fragmentName != null) {
					n.put("s", fragmentName);
					if (fragmentExtra != null) {
						n.put("se", fragmentExtra);
					}
				}

				j.put("n", n);
			}

			{
				JSONObject l = new JSONObject();

				if (prevPageName != null) {
					l.put("m", prevPageName);
					if (prevPageExtra != null) {
						l.put("me", prevPageExtra);
					}
				}

				if (prevFragmentName != null) {
					l.put("s", prevFragmentName);
					if (prevFragmentExtra != null) {
						l.put("se", prevFragmentExtra);
					}
				}

				j.put("l", l);
			}

			{
				// The u key is omitted when getCurrentUserId returns null.
				Integer uid = ApiClient.getCurrentUserId();
				if (uid != null) {
					j.put("u", uid);
				}
			}

			if (extra != null) {
				j.put("d", extra);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return j;
	}

	private static StatWriter sender;
	private static UploadThread uploader;

	/**
	 * The event is dropped while sender is null, that is, before start has run.
	 */
	private static void enqueueEvent(JSONObject j) {
		if (sender != null && j != null) {
			sender.write(j);
		}
	}

	public static void sendEvent(int eventId, JSONObject extra) {
		enqueueEvent(buildEvent(eventId, extra));
	}

	private static void sendEventType(int eventId) {
		sendEvent(eventId, null);
	}

	/**
	 * Sends type 1 with device and channel fields and the caller's delay as dl. It then flushes at
	 * once rather than waiting for the timer.
	 */
	public static void reportAppLaunch(long delay) {
		try {
			JSONObject j = new JSONObject();
			j.put("d", getManufacturer());
			j.put("os", getOsName());
			j.put("ov", getOsVersion());
			j.put("c", getChannel());
			j.put("dl", delay);
			sendEvent(1, j);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		flush();
	}

	public static void onAppBackground() {
		sendEventType(2);
	}

	/**
	 * Restarting the timer here gives a full report interval counted from the return to the
	 * foreground.
	 */
	public static void onAppForeground() {
		sendEventType(3);
		scheduleTimer();
	}

	/**
	 * All custom events share type 9; reportPush and reportH5 tell themselves apart with the f
	 * field.
	 */
	public static void reportCustomEvent(JSONObject j) {
		sendEvent(9, j);
	}

	/**
	 * The e object, holding id and result under channel, is added only when id is non-null;
	 * otherwise the event carries just f.
	 */
	public static void reportPush(String id, String result) {
		JSONObject j = new JSONObject();
		try {
			j.put("f", "push");
			if (id != null) {
				JSONObject e = new JSONObject();
				e.put("id", id);
				e.put("channel", result);
				j.put("e", e);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		reportCustomEvent(j);
	}

	public static void reportH5(String url) {
		JSONObject j = new JSONObject();
		try {
			j.put("f", "h5");
			if (url != null) {
				JSONObject e = new JSONObject();
				e.put("url", url);
				j.put("e", e);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		reportCustomEvent(j);
	}

	/**
	 * Closes each open timed event with status 2 and sends type 4. It flushes when more than
	 * sessionTimeoutMs have passed since the last flush: with the last flush 45 s ago, 45000 >
	 * 30000, so it flushes. Last, it stops the periodic timer, including one that flush has just
	 * restarted.
	 */
	public static void heartbeat() {
		// The loop runs over a copy because cancelTimedEvent removes entries from timedEvents, and
		// changing a HashSet while iterating it throws ConcurrentModificationException.
		for (Object i:timedEvents.toArray()) {
			if (i instanceof Integer) {
				cancelTimedEvent((Integer) i);
			}
		}

		sendEventType(4);
		if (System.currentTimeMillis() - lastReportTime > sessionTimeoutMs) {
			flush(); //上传数据
		}

		cancelTimer();
	}

	static private final int idleTimeoutSec = 30;
	static private Timer timer;

	/**
	 * Service start and stop reuse event type 5 with s set to 0 or 1, but leave the page cache
	 * unchanged.
	 */
	public static void onServiceStart(Class clazz, JSONObject extra) {
		try {
			JSONObject j = new JSONObject();
			j.put("id", clazz.getName());
			j.put("s", 0);
			if (extra != null) {
				j.put("e", extra);
			}
			sendEvent(5, j); // page event type
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void onServiceStop(Class clazz, JSONObject extra) {
		try {
			JSONObject j = new JSONObject();
			j.put("id", clazz.getName());
			j.put("s", 1);
			if (extra != null) {
				j.put("e", extra);
			}
			sendEvent(5, j); // page event type
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The start event is sent first, so its n still shows the page being left. Only afterwards is
	 * the cache shifted: the current page and fragment become previous, the new page becomes
	 * current and the fragment is cleared.
	 */
	public static void onPageStart(Context context, JSONObject extra) {
		try {
			JSONObject j = new JSONObject();

			String name = context.getClass().getName();

			j.put("id", name);
			j.put("s", 0);
			if (extra != null) {
				j.put("e", extra);
			}
			sendEvent(5, j);

			//更新缓存
			prevPageName = pageName;
			prevPageExtra = pageExtra;
			prevFragmentName = fragmentName;
			prevFragmentExtra = fragmentExtra;

			pageName = name;
			pageExtra = extra;

			fragmentName = null;
			fragmentExtra = null;

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null extra is ignored and does not clear the current one.
	 */
	public static void setPageExtra(JSONObject extra) {
		if (extra != null) {
			pageExtra = extra;
		}
	}

	/**
	 * The page cache is left as is, so the stopped page stays current until the next onPageStart.
	 */
	public static void onPageStop(Context context, JSONObject extra) {
		try {
			JSONObject j = new JSONObject();
			j.put("id", context.getClass().getName());
			j.put("s", 1);
			if (extra != null) {
				j.put("e", extra);
			}
			sendEvent(5, j);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The event is sent before the fragment cache is updated, so the start event still reports the
	 * prior fragment; the previous-fragment fields are not touched here.
	 */
	public static void onFragmentStart(Fragment fragment, JSONObject extra) {
		try {
			JSONObject j = new JSONObject();

			String name = fragment.getClass().getName();

			j.put("id", fragment.getClass().getName());
			j.put("s", 0);

			if (extra != null) {
				j.put("e", extra);
			}

			sendEvent(5, j);

			fragmentName = name;
			fragmentExtra = extra;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The fragment stays current after it stops; only a non-null extra replaces the cached
	 * fragment extra.
	 */
	public static void onFragmentStop(Fragment fragment, JSONObject extra) {
		try {
			JSONObject j = new JSONObject();
			j.put("id", fragment.getClass().getName());
			j.put("s", 1);

			if (extra != null) {
				j.put("e", extra);
			}

			sendEvent(5, j);

			if (extra != null) {
				fragmentExtra = extra;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void reportStatusWithCode(int code, int status, JSONObject extra) {
		try {
			JSONObject j = new JSONObject();
			j.put("id", code);
			j.put("s", status);
			if (extra != null) {
				j.put("e", extra);
			}

			sendEvent(6, j);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void reportStatus(int code, JSONObject extra) {
		reportStatusWithCode(code, 0, extra);
	}

	public static void reportStatusOnly(int code) {
		reportStatusWithCode(code, 0, null);
	}

	/**
	 * Maps each funnel id to its ordered step ids and to the index of the next expected step.
	 */
	private static Map<Integer, List<Integer>> funnelSteps = new HashMap<Integer, List<Integer>>();
	private static Map<Integer, Integer> funnelProgress = new HashMap<Integer, Integer>();

	/**
	 * Any funnel already running under this id is dropped first, so null or empty steps just
	 * cancel it. The list is kept by reference, so later changes the caller makes to it affect the
	 * progress checks.
	 */
	static public void startFunnel(int funnel, List<Integer> steps) {
		cancelFunnel(funnel);
		if (steps == null || steps.size() <= 0) {
			return;
		}

		funnelSteps.put(funnel, steps);
		funnelProgress.put(funnel, 0);
	}

	static public void cancelFunnel(int funnel) {
		funnelSteps.remove(funnel);
		funnelProgress.remove(funnel);
	}

	/**
	 * Only the next expected step is accepted. With steps [10, 20, 30] and progress 0, reporting
	 * 20 is ignored, while reporting 10 moves progress to 1 and sends type 7. Once progress
	 * reaches the list size, every report is ignored until startFunnel is called again.
	 */
	static public void reportFunnelStep(int funnel, int step, int status, JSONObject extra) {
		List<Integer> steps = funnelSteps.get(funnel);
		if (steps == null) {
			return;
		}

		Integer progress = funnelProgress.get(funnel);
		if (progress == null) {
			return;
		}

		//已经做完了
		if (progress >= steps.size()) {
			return;
		}

		//下一步不是这个
		if (step != steps.get(progress)) {
			return;
		}

		//发送事件
		++progress;
		funnelProgress.put(funnel, progress);

		try {
			JSONObject j = new JSONObject();
			j.put("sid", funnel);
			j.put("eid", step);
			j.put("s", status);
			if (extra != null) {
				j.put("e", extra);
			}

			sendEvent(7, j);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	static public void reportFunnelStepDefault(int funnel, int step, JSONObject extra) {
		reportFunnelStep(funnel, step, 0, extra);
	}

	/**
	 * Holds the open tags; reportTimedEventStep sends nothing for a tag that is not in this set.
	 */
	static private Set<Integer> timedEvents = new HashSet<Integer>();

	/**
	 * Sends a type 8 event with tid, eid and s. Begin passes eid 1; end, pause and cancel pass eid
	 * 0.
	 */
	static public void reportTimedEventStep(int tag, int step, int status, JSONObject extra) {
		try {
			if (!timedEvents.contains(tag)) {
				return;
			}

			JSONObject j = new JSONObject();
			j.put("tid", tag);
			j.put("eid", step);
			j.put("s", status);
			if (extra != null) {
				j.put("e", extra);
			}

			sendEvent(8, j);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	static public void reportTimedEventStepDefault(int tag, int step, JSONObject extra) {
		reportTimedEventStep(tag, step, 0, extra);
	}

	static public void reportTimedEventStepOnly(int tag, int step) {
		reportTimedEventStepDefault(tag, step, null);
	}

	/**
	 * The tag is added before reporting because the report is skipped for unknown tags. The step
	 * argument goes out as s, with eid fixed at 1.
	 */
	static public void beginTimedEvent(int tag, int step, JSONObject extra) {
		timedEvents.add(tag);
		reportTimedEventStep(tag, 1, step, extra);
	}

	static public void beginTimedEventOnly(int tag) {
		beginTimedEvent(tag, 0, null);
	}

	/**
	 * The report is sent before the tag is removed, for the same reason; ending a tag that was
	 * never begun sends nothing. Pause sends s 1 and cancel sends s 2, and both close the tag just
	 * as an end does.
	 */
	static public void endTimedEvent(int tag, int step, JSONObject extra) {
		reportTimedEventStep(tag, 0, step, extra);
		timedEvents.remove(tag);
	}

	static public void endTimedEventDefault(int tag, JSONObject extra) {
		endTimedEvent(tag, 0, extra);
	}

	static public void endTimedEventNoData(int tag) {
		endTimedEventDefault(tag, null);
	}

	static public void pauseTimedEvent(int tag, JSONObject extra) {
		endTimedEvent(tag, 1, extra);
	}

	static public void pauseTimedEventOnly(int tag) {
		pauseTimedEvent(tag, null);
	}

	static public void cancelTimedEvent(int tag) {
		endTimedEvent(tag, 2, null);
	}

	/**
	 * Pushes buffered events to the writer, wakes the upload thread, records the time for
	 * heartbeat's check and restarts the periodic timer. It also runs on the Timer's own thread
	 * when the periodic task fires.
	 */
	public static void flush() {
		if (sender != null) {
			sender.flush();
		}
		if (uploader != null) {
			// notify needs the uploader's monitor, which is the same object its run loop waits on.
			synchronized (uploader) {
				uploader.notify();
			}
		}

		lastReportTime = System.currentTimeMillis();

		scheduleTimer(); //重起计时
	}

	/**
	 * Guards the timer field, which callers and the Timer thread both replace.
	 */
	static private Object lock = new Object();

	static private void cancelTimer() {
		synchronized (lock) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}

	/**
	 * The old timer is cancelled in its own locked section before a new daemon Timer is created.
	 * Because flush calls back into here, each periodic firing replaces its own Timer with a fresh
	 * one. With 3600 s the first flush comes an hour after the call.
	 */
	static private void scheduleTimer() {
		cancelTimer();

		synchronized (lock) {
			timer = new Timer(true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Analytics.flush();
				}
			}, Analytics.getReportInterval() * 1000, Analytics.getReportInterval() * 1000);
		}
	}

	/**
	 * Must run before events are reported. It creates the writer and the upload thread and starts
	 * the periodic flush.
	 */
	public static void start() {
		sender = new StatWriter();
		sender.start();
		uploader = new UploadThread();
		uploader.start();

		scheduleTimer();
	}

}
