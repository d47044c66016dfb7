/*
 * Debug output helpers that print to standard output or Android's log only while
 * ConversionFlags.enabled is true, plus callerLocation, which builds a short "File[line]" trail
 * from two stack frames above its caller.
 */
package cn.galvivo.util;

import android.util.Log;

/**
 * 输出调试信息，不影响线上运行
 */
public class DebugLog {

    private static long timestamp;

    static public void print(Object text) {
        if (ConversionFlags.enabled)
            System.out.println(text);
    }

    static public void debug(String info) {
        if (ConversionFlags.enabled)
            Log.d("debug", info);
    }
    static public void debugTagged(String tag, String info) {
        if (ConversionFlags.enabled) {
            Log.d(tag, info);
        }
    }

    /**
     * 输出代码堆栈文件名和代码行数信息
     */
    static public String callerLocation(){
        String s = "";
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace.length > 4 && stackTrace[4] != null) {
            StackTraceElement frame = stackTrace[4];
            s += frame.getFileName().replace(".java", "") + "["+ frame.getLineNumber() + "]";
        }
        if (stackTrace.length > 5 && stackTrace[5] != null) {
            StackTraceElement frame = stackTrace[5];
            s += ","+ frame.getFileName().replace(".java", "") + "["+ frame.getLineNumber() + "]";
        }
        return s;
    }

}
