package cn.galvivo.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells photos, videos and audio apart by file extension.
 */
public class MediaFileUtil {
    private static final Set<String> IMAGE = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp"));
    private static final Set<String> VIDEO = new HashSet<>(Arrays.asList("mp4", "3gp", "mov", "mkv", "avi", "flv", "m4v", "wmv", "ts"));
    private static final Set<String> AUDIO = new HashSet<>(Arrays.asList("mp3", "m4a", "aac", "wav", "amr", "ogg", "flac", "wma"));

    private static String ext(String path) {
        return FileUtil.getFileExt(path).toLowerCase(Locale.US);
    }

    public static boolean isImageFile(String path) {
        return IMAGE.contains(ext(path));
    }

    public static boolean isVideoFile(String path) {
        return VIDEO.contains(ext(path));
    }

    public static boolean isAudioFile(String path) {
        return AUDIO.contains(ext(path));
    }
}
