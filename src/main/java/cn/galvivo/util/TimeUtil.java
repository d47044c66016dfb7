package cn.galvivo.util;

public class TimeUtil {

	/**
	 * 时间转换为毫秒
	 *
	 * @param time 时间字符串
	 */
	public static int parseTimeToMillis(String time) {
		// Both : and . become the split marker, so "01:02.345" gives 1 min, 2 s and 345 ms, i.e.
		// 62345; the last part counts as whole milliseconds, and any other part count returns 0.
		String[] parts = time.replace(":", ".").replace(".", "@").split("@");
		if (parts.length == 3) {
			int min = Integer.parseInt(parts[0]);
			int sec = Integer.parseInt(parts[1]);
			int mil = Integer.parseInt(parts[2]);
			return (min * 60 + sec) * 1000 + mil;
		}
		return 0;
	}

	/**
	 * 毫秒数转换为时间
	 *
	 * @param millis 毫秒数
	 * @return 时间字符串
	 */
	public static String formatMillisToTime(int millis) {
		int second = millis / 1000;
		int min = second / 60;
		second = second % 60;
		// Hours are dropped: 3,723,000 ms gives 02:03.
		min = min % 60;
		return String.format("%02d:%02d", min, second);
	}

}
