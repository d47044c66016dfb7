/*
 * Formats second counts as two-digit mm:ss text. formatDuration folds whole hours away and keeps
 * only the minutes and seconds within the hour. formatSeconds shows total minutes, which can go
 * past 59.
 */
package cn.galvivo.modules.short_film.util;

/**
 * 微视频时间格式化工具类
 */
public class TimeFormatter {

    /**
     * 将秒数格式化为 mm:ss 格式的时间字符串
     *
     * 格式化逻辑：
     * 不足1小时，返回 "mm:ss";
     * 超过1小时，只保留小时之余的分钟和秒，返回 "mm:ss";
     * 超过99小时，返回 "59:59";
     * 如果时间不大于0，则表示时间出错或未设置，返回"00:00"
     *
     * @param duration 时长（秒）
     * @return 格式化后的时间字符串
     */
    public static String formatDuration(long duration) {
        if (duration <= 0) {
            return "00:00";
        }

        // 先取分钟，秒钟，如果分钟小于60，表示时间小于1小时
        // 否则计算出小时，小时如果不超过99，为有效时间，超过99返回最大值 "59:59"
        int minute;
        int second;

        // 首先计算出总分钟数和秒
        long second_tmp = duration;
        // For example, 3725 seconds gives minute 62 and second 5, so the hour branch is taken.
        minute = (int) second_tmp / 60;
        second = (int) second_tmp % 60;

        String stringTime;   // 输出的时间格式
        if (minute < 60) {   // 小于1小时，表示长度为：mm:ss
            stringTime = padTwoDigits(minute) + ":" + padTwoDigits(second);
        } else { // 大于等于1小时
            int hour = minute / 60;
            final int max_hour = 99;            // 最大支持到99小时的视频
            // An hour above 99 means 360000 seconds or more.
            if (hour > max_hour) {              // 如果大于最大小时，则返回59:59
                return "59:59";
            }
            minute = minute % 60;               // 小时之余，剩余的分钟，不足1小时
            // Continuing the example: hour 1 and minute 2 leave 3725 - 3600 - 120 = 5 seconds,
            // giving 02:05.
            second = (int) (duration - hour * 3600 - minute * 60); // 剩余的秒，不足一分钟部分
            stringTime = padTwoDigits(minute) + ":" + padTwoDigits(second);
        }

        return stringTime;
    }

    // 不足两位时补0
    private static String padTwoDigits(int num) {
        // Negative numbers and numbers of two or more digits are returned as plain text.
        if (num >= 0 && num < 10) {
            return "0" + Integer.toString(num);
        } else {
            return num + "";
        }
    }

    /**
     * 将秒数格式化为 mm:ss 字符串（简化版本）
     *
     * @param timeSec 秒
     * @return 格式化后的时间字符串
     */
    public static String formatSeconds(int timeSec) {
        // For example, 605 gives 10:05, and 3725 gives 62:05 because minutes are not folded into
        // hours.
        String tmp = timeSec / 60 + "";
        String minutesText = tmp.length() == 1 ? "0" + tmp : tmp;
        tmp = timeSec % 60 + "";
        String secondsText = tmp.length() == 1 ? "0" + tmp : tmp;
        return minutesText + ":" + secondsText;
    }
}
