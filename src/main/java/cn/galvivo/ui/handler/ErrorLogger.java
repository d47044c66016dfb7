/*
 * Sends client log text to the server through ServerApi.reportLog, starting a new thread for each
 * report so the caller does not wait. Callers can send a throwable's stack trace, a plain message,
 * a trace plus detail lines, or a JSON snapshot of the activity stack from ActManager.
 * getStackTraceString renders a trace to text, and getErrorMessage maps low-disk errors to a
 * localized string for display.
 */
package cn.galvivo.ui.handler;

import android.app.Activity;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.application.MyApplication;
import cn.galvivo.net.ServerApi;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 客户端日志
 */
public class ErrorLogger {

    /**
     * A null throwable sends nothing; otherwise the trace is rendered on the worker thread, not
     * the caller's.
     */
    public static void logError(final String tag, final Throwable t) {
        if (t == null) {
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                String msg = getStackTraceString(t);
                ServerApi.reportLog(tag, msg);
            }
        }).start();
    }

    /**
     * 统计信息
     */
    public static void logMessage(final String tag, final String msg) {
        if (msg == null) {
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                ServerApi.reportLog(tag, msg);
            }
        }).start();
    }

    /**
     * Unlike logError, a null throwable still sends the detail lines, each preceded by a newline.
     * Example: t null and details ["a","b"] send "\na\nb". A null details list makes the loop
     * throw on the worker thread.
     */
    public static void logErrorWithDetails(final String tag, final List<String> details, final Throwable t) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                StringBuffer sb = new StringBuffer();
                if (t != null) {
                    String msg = getStackTraceString(t);
                    sb.append(msg);
                }
                for (String detail : details) {
                    sb.append("\n");
                    sb.append(detail);
                }
                ServerApi.reportLog(tag, sb.toString());
            }
        }).start();
    }

    public static void logActivityState(final String tag, final Activity activity, final String msg) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // If building the JSON throws, the exception is swallowed and reportLog still runs
                // with value left null.
                String value = null;
                try {
                    JSONObject json = new JSONObject();

                    JSONArray array = new JSONArray();
                    List<WeakReference<Activity>> acts = ActManager.INS.getActs();
                    for (WeakReference<Activity> ref : acts) {
                        // Cleared or null references are recorded as "null", so the array keeps
                        // one slot per tracked entry.
                        if (ref != null && ref.get() != null) {
                            array.put(ref.get().getClass().getSimpleName());
                        } else {
                            array.put("null");
                        }
                    }
                    json.put("acts", array);
                    json.put("isFromStart", ActManager.isFromStart());
                    json.put("act_path", ActManager.INS.getActPath());
                    if (activity != null) {
                        // Recorded as the simple class name, a comma and the isFinishing flag,
                        // e.g. "MainActivity, false".
                        json.put("act", activity.getClass().getSimpleName() + ", " + activity.isFinishing());
                    }
                    if (msg != null) {
                        json.put("msg", msg);
                    }
                    value = json.toString();
                } catch (Exception e) {
                }

                ServerApi.reportLog(tag, value);
            }
        }).start();
    }

    /**
     * 获取错误日志
     */
    public static String getStackTraceString(Throwable t) {

        String result = null;
        ByteArrayOutputStream baos = null;
        PrintStream ps = null;
        try {
            baos = new ByteArrayOutputStream();
            ps = new PrintStream(baos);
            t.printStackTrace(ps);
            byte[] data = baos.toByteArray();
            // The bytes are decoded with the platform default charset, since neither the
            // PrintStream nor this constructor names one. The method returns null if rendering
            // failed.
            result = new String(data);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static String getErrorMessage(Throwable throwable) {

        String errorMsg = "";
        if (throwable != null && throwable.getMessage() != null) {
            errorMsg = throwable.getMessage();
            // Both disk-full patterns map to the same localized string. Any other message is
            // returned unchanged, and a null throwable or message yields an empty string.
            if (errorMsg.contains("No space left on device")) { //磁盘空间不足
                errorMsg = MyApplication.getAppString(R.string.No_space_device);
            } else if (errorMsg.contains("com.googlecode.javacv.FrameRecorder") &&
                    errorMsg.contains("av_write_frame() error -28")) {
                errorMsg = MyApplication.getAppString(R.string.No_space_device);
            }
        }
        return errorMsg;
    }
}
