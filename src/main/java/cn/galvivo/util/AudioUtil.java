package cn.galvivo.util;

/**
 * 音频工具
 */
public class AudioUtil {
    
    /**
     * 将音频转换为M4A格式
     * @param inputPath 输入文件路径
     * @param outputPath 输出文件路径
     * @param startTrim 裁剪开始时间
     * @param endTrim 裁剪结束时间
     * @return 是否成功
     */
    public static boolean convertToM4a(String inputPath, String outputPath, float startTrim, float endTrim) {
        // Always converts to "m4a". The trim bounds pass through unchanged.
        return AudioConverter.convertAudioWithRange(inputPath, outputPath, "m4a", startTrim, endTrim);
    }

    public static boolean isFormatSupported(String format) {
        return false;
    }
}
