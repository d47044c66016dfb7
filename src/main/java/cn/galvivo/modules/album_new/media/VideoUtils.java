/*
 * Helpers for showing time values, plus a crop entry point and a video metadata reader. Three
 * formatters turn a number of seconds into text: zero-padded mm:ss, m:ss.t with tenths, and mm:ss
 * capped at 59:59. All of them pad through padTwoDigits. cropVideo reads a crop bean and prepares
 * output folders before reporting to its listener, and readVideoInfo opens a VideoReader for size
 * and duration and then closes it. clipping is a volatile flag that other threads can read.
 */
package cn.galvivo.modules.album_new.media;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.model.bean.VideoCropBean;
import cn.galvivo.modules.album_new.model.bean.VideoInfo;
import cn.galvivo.renderer.VideoReader;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.ProgressCallback;

public class VideoUtils {

    /**
     * 裁剪类处理
     */
    public volatile static boolean clipping = false;



    public static String formatSeconds(long tempSeconds) {
        //tempSeconds 整数值
        if (tempSeconds <= 0L) {
            return "00:00";
        }
        int seconds = (int) tempSeconds;
        int minutes = seconds / 60;
        // Under an hour the result is zero-padded minutes and seconds, e.g. 125 gives "02:05".
        if (minutes < 60) {
            //minutes:seconds
            String timeFormat = null;
            seconds = seconds % 60;
            timeFormat = padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
            return timeFormat;
        } else {
            //minutes：seconds
            int hour = minutes / 60;
            if (hour > 99) {
                return "59:59";
            }
            minutes = minutes % 60;
            String timeFormat = null;
            seconds = (int) (tempSeconds - hour * 3600 - minutes * 60);
            timeFormat = padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
            return timeFormat;
        }
    }

    /**
     * 格式化浮点型的秒数显示 用于最小单位分毫的显示时间
     *
     * @param tempSeconds 秒数
     * @return 时间字符串
     */
    public static String formatSecondsFloat(float tempSeconds) {
        // The tenths digit comes from the fractional part, e.g. 12.37 times 10 is 123.7, whose
        // remainder modulo 10 truncates to 3.
        int millisecond = (int) ((tempSeconds * 10) % 10);
        //tempSeconds 整数值
        if (tempSeconds < 0.1) {
            return "0:00";
        }
        int seconds = (int) tempSeconds;
        int minutes = seconds / 60;
        if (minutes < 60) {
            //minutes:seconds
            String timeFormat = null;
            seconds = seconds % 60;
            // Minutes are not padded here, e.g. 75.4 gives "1:15.4".
            timeFormat = minutes + ":" + padTwoDigits(seconds) + "." + millisecond;
            return timeFormat;
        } else {
            //hour:minutes:seconds
            int hour = minutes / 60;
            //最大值
            if (hour > 99) {
                return "99" + ":59:59.0";
            }
            minutes = minutes % 60;
            String timeFormat = null;
            seconds = (int) (tempSeconds - hour * 3600 - minutes * 60);
            // For an hour or more the hour is shown unpadded, e.g. 3725.5 gives "1:02:05.5".
            timeFormat = hour + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds) + "." + millisecond;
            return timeFormat;
        }
    }


    /**
     * 返回的秒数最大为59:59 所以用于显示
     */
    public static String formatSecondsCapped(long tempSeconds) {
        //tempSeconds 整数值
        if (tempSeconds <= 0L) {
            return "00:00";
        }
        int seconds = (int) tempSeconds;
        int minutes = seconds / 60;
        // Any input of 3600 seconds or more shows "59:59"; the largest value shown exactly is
        // 3599.
        if (minutes < 60) {
            //minutes:seconds
            String timeFormat = null;
            seconds = seconds % 60;
            timeFormat = padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
            return timeFormat;
        } else {
            return "59:59";
        }
    }


    /**
     * Only 0 through 9 get a leading zero, e.g. 7 gives "07"; negative values and values of 10 or
     * more come back unchanged, e.g. -3 stays "-3".
     */
    public static String padTwoDigits(int time) {
        if (time >= 0 && time < 10) {
            return "0" + Integer.toString(time);
        }
        return "" + time;
    }


    /**
     * 裁剪
     *
     * @param videoCropBean 裁剪参数
     * @param rate          速率
     */
    public static VideoCropBean cropVideo(VideoCropBean videoCropBean, float rate, ProgressCallback.ProgressListener listener) {
        int width = videoCropBean.targetWidth;
        int height = videoCropBean.targetHeight;
        int rateInt = videoCropBean.targetRrameRate;
        String path = videoCropBean.inPath;
        String outPath = videoCropBean.outPath;
        String videoThumbPath = videoCropBean.thumbPath;
        // The output file's parent folder is created first.
        FileUtil.mkParentDir(outPath);

        float startTime = videoCropBean.startTime;
        float endTime = videoCropBean.endTime;

        // Both clip files use fixed names under AppConfig.videoDir, so every call points at the
        // same two paths.
        String clipVideoPath = AppConfig.videoDir + "clip_video.mp4";
        String clipAudioPath = AppConfig.videoDir + "clip_audio.m4a";
        FileUtil.mkParentDir(clipVideoPath);
        // With a listener, the same bean is reported done (onStart, as the listeners read it)
        // and returned. Without one, the result is null.
        if (listener != null) {
            listener.onStart(videoCropBean);
            return videoCropBean;
        }
        return null;
    }


    /**
     * 读取视频的参数
     *
     * @param path 视频的地址
     */

    public static VideoInfo readVideoInfo(String path) {
        // The reader is closed once width, height and duration have been copied into the result.
        // buildSourceUpload uses the duration from here as a segment's length and as the divisor
        // for its bit rate.
        VideoReader videoReader = new VideoReader(path);
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.videoWidth = videoReader.getVideoWidth();
        videoInfo.videoHeight = videoReader.getVideoHeight();
        videoInfo.videoDuration = (float) videoReader.getDuration();
        videoReader.close();
        return videoInfo;
    }
}
