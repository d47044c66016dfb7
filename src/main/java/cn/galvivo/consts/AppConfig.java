/*
 * Holds process-wide settings in static fields: environment flags, the API host and a tree of
 * directory paths under the app's external files folder "colorv". Static initializers run in
 * declaration order when the class first loads, so all of these are fixed at that point. The
 * static block also reads a string resource and makes sure a device id is stored. The helpers
 * build remote base URLs from Settings and file paths from these fields, and
 * ensureTrailingSeparator lets callers append names directly.
 */
package cn.galvivo.consts;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.SDCardUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.UUID;

public class AppConfig {
    /**
     * The first operand compares two different fixed literals, so it is false, and because &&
     * short-circuits, readTapiConfigFlag is not called here and isDevEnv is false; isTestEnv is
     * false for the same reason, leaving isOnlineEnv true.
     */
    public static boolean isDevEnv = "Online".equals("Dev") && readTapiConfigFlag();
    public static boolean isTestEnv = "Online".equals("Envtest");
    public static boolean isOnlineEnv = !isDevEnv && !isTestEnv;
    public static boolean isDebugMode;
    public static boolean isPreview;

    public static String coverRatio = isDevEnv ? "9_9" : "3_4";
    public static String videoRatio = isDevEnv ? "9_9" : "3_0";

    public static String userImageDir;
    public static String apiHost = isDevEnv ? "tapi.galvivo.cn" : isTestEnv ? "api2.galvivo.cn" : "api.galvivo.cn";
    public static String sdCardRoot = ensureTrailingSeparator(SDCardUtil.INS.getSDPath());
    public static String sessionToken;
    public static int sessionPort = 30001;
    public static int chatPort = 30001;
    public static String rootDir;
    public static String tmpDir;
    public static String audioDir;
    public static String videoDir;
    public static String shootDir;
    public static String dramaDir;
    public static String shortFilmDir;
    public static String logsDir;
    public static String liveAudioDir;
    public static String liveGiftDir;
    public static String apkDir;
    public static String storageDir;// 存放配置文件目录
    public static String barrageDir;
    public static String lyricDir;
    public static String lyricVideoDir; // 唱词视频的存储目录
    public static String mainTabDir;
    public static String fuliveDir;
    public static String storyDir;
    public static String storyVideoDir;
    public static String storyPhotoDir;
    public static String cloudConfigDir;
    public static String defaultDir;
    public static String shareTitle;
    public static String nativeCrashDir;

    static {
        // getExternalFilesDir can return null when shared storage is unavailable, and rootDir is
        // then left unset; every path below is joined from rootDir or tmpDir.
        File file = MyApplication.getContext().getExternalFilesDir("colorv");
        if (file != null) {
            rootDir = file.getAbsolutePath() + "/";
        }

        tmpDir = rootDir + "tmp/";
        audioDir = tmpDir + "audio/";
        videoDir = tmpDir + "video/";
        shootDir = tmpDir + "shoot/";
        dramaDir = tmpDir + "drama/";
        shortFilmDir = tmpDir + "short_film/";
        logsDir = rootDir + "logs/";
        liveAudioDir = rootDir + "audio/live/";
        liveGiftDir = rootDir + "live/gift/";
        apkDir = rootDir + "apk/";
        storageDir = rootDir;
        barrageDir = rootDir + "live/barrage/";
        lyricDir = rootDir + "lyric/";
        lyricVideoDir = lyricDir + "video/";
        mainTabDir = rootDir + "maintab/";
        fuliveDir = rootDir + "fulive/";
        storyDir = rootDir + "story/";
        storyVideoDir = storyDir + "video/";
        storyPhotoDir = storyDir + "photo/";
        cloudConfigDir = rootDir + "cloud/config/";
        defaultDir = rootDir;
        nativeCrashDir = rootDir + "logs/crash/native/";

        shareTitle = MyApplication.getResString(R.string.share_title);

        // The install's udid: made at the first start, then kept by MyPreference for every later one.
        if (MyPreference.INSTANCE.getDeviceId() == null) {
            MyPreference.INSTANCE.setDeviceId(UUID.randomUUID().toString().replace("-", ""));
        }
        // buildUserImagePath uses this id as the folder for each user image.
        userImageDir = MyPreference.INSTANCE.getDeviceId();

    }

    /**
     * Appends File.separator only when it is missing, so "a/b" becomes "a/b/" and "a/b/" is
     * returned unchanged; a null path throws NullPointerException from endsWith.
     */
    public static String ensureTrailingSeparator(String path) {
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        return path;
    }

    /**
     * Both CDN getters read Settings on every call, so they follow its current value;
     * TemplateDownloader appends config and resource paths to getUserRootDir.
     */
    public static String getUserRootDir() {
        String userRootDir = Settings.getInstance().getCdnUrl();
        return ensureTrailingSeparator(userRootDir);
    }

    public static String getUserCacheDir() {
        String userCacheDir = Settings.getInstance().getBjCdnUrl();
        return ensureTrailingSeparator(userCacheDir);
    }

    /**
     * If either dimension is 0, both become 300 by 400; for example ("a", 0, 500) gives
     * "user_images/" + userImageDir + "/a_300_400.jpg".
     */
    public static String buildUserImagePath(String filename, int width, int height) {
        if (width == 0 || height == 0) {
            width = 300;
            height = 400;
        }
        return "user_images/" + userImageDir + "/" + filename + "_" + width + "_" + height + ".jpg";
    }

    public static String getHttpHost() {
        String searchDomain = Settings.getInstance().getSearchDomain();
        return "http://" + ensureTrailingSeparator(searchDomain);
    }

    public static String getAudioAacPath(String audioUrl) {
        // The file is named by the MD5 of the URL, so one URL always maps to the same .aac file,
        // in the same folder as audioDir.
        return tmpDir + "audio/" + Md5Util.md5(audioUrl) + ".aac";
    }

    // 读取tapi配置
    public static boolean readTapiConfigFlag() {
        // Only the first line is read, decoded as GBK, and the result is whether it equals "1"; a
        // missing or empty file, or any exception, gives true.
        String resultPath = "/data/data/cn.galvivo/shared_prefs/tapi_config.txt";
        File file = new File(resultPath);
        try {
            if (file.isFile() && file.exists()) {
                InputStreamReader read = new InputStreamReader(new FileInputStream(file), "GBK");
                BufferedReader bufferedReader = new BufferedReader(read);
                String lineTxt = bufferedReader.readLine();
                if (lineTxt != null) {
                    return "1".equals(lineTxt);
                }
                read.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
