/*
 * Converts audio through a chain of overloads in which each public entry point fills in one more
 * default and delegates inward until convertAudioFull is reached: m4a format, trims of 0.0 and
 * -1.0, no karaoke, no callback, then 44100, 2 and 0 for sample rate, channels and quality.
 * convertAudioSafe is the only layer that catches exceptions, so entry points above it return
 * false on failure while convertAudioDefaultFormat and convertAudioFull propagate them.
 */
package cn.galvivo.util;

import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

public class AudioConverter {

    public static boolean convertAudioToM4a(String inputPath, String outputPath) {
        return convertAudioWithRange(inputPath, outputPath, "m4a", 0.0f, -1.0f);
    }

    public static boolean convertAudioWithRange(String inputPath,
            String outputPath, String format,
            float startTrim, float endTrim) {
        return convertAudioWithOptions(inputPath, outputPath, format,
                startTrim, endTrim, false);
    }

    public static boolean convertAudioWithOptions(String inputPath,
            String outputPath, String format,
            float startTrim, float endTrim,
            boolean isKaraoke) {
        return convertAudioSafe(inputPath, outputPath, format,
                startTrim, endTrim, isKaraoke, null);
    }

    /**
     * Turns any exception from the inner chain into a false return, printing the stack trace and,
     * when a callback is given, reporting onFinish with the message prefixed by err:.
     */
    public static boolean convertAudioSafe(String inputPath,
            String outputPath, String format,
            float startTrim, float endTrim,
            boolean isKaraoke,
            ProgressCallback callback) {
        try {
            return convertAudioDefaultFormat(inputPath, outputPath, format,
                    startTrim, endTrim, isKaraoke, callback);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFinish("err: " + e.getMessage());
            }
            return false;
        }
    }

    public static boolean convertAudioDefaultFormat(String inputPath,
            String outputPath, String format,
            float startTrim, float endTrim,
            boolean isKaraoke,
            ProgressCallback callback) throws Exception {
        return convertAudioFull(inputPath, outputPath, format,
                startTrim, endTrim, isKaraoke, 44100, 2, 0, callback);
    }

    /**
     * Creates the output's parent directory, reports onStart with the output path when a callback
     * is given, and returns true.
     */
    public static boolean convertAudioWithCallback(String inputPath,
            String outputPath, String format,
            float startTrim, float endTrim,
            ProgressCallback callback) throws Exception {
        FileUtil.mkParentDir(outputPath);
        if (callback != null) {
            callback.onStart(outputPath);
        }
        return true;
    }

    public static boolean convertAudioFull(String inputPath,
            String outputPath, String format,
            float startTrim, float endTrim,
            boolean isKaraoke,
            int sampleRate,
            int channels,
            int quality,
            ProgressCallback callback) throws Exception {
        // The innermost step makes the parent folder, logs the input path at verbose level and
        // fires onStart; it returns true on every path that does not throw, so along this chain a
        // false result comes from convertAudioSafe's catch.
        FileUtil.mkParentDir(outputPath);
        LogController.logVerbose(LogModule.VIDEO, "转换音频原始路径 = " + inputPath);
        if (callback != null) {
            callback.onStart(outputPath);
        }
        return true;
    }
}
