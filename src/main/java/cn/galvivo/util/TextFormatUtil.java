/*
 * Formats counts, decimals, dates and durations for display and checks or parses digit strings,
 * mapping null input to a fallback instead of an error.
 */
package cn.galvivo.util;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TextFormatUtil {

	public static String formatCount(Integer num) {
		if (num == null) {
			return "0";
		}
		DecimalFormat df = new DecimalFormat("#.#");
		// From 10,000 up the value is shown in units of 万 with at most one decimal, e.g. 12345
		// becomes 1.2万 and 10000 becomes 1万; smaller and negative values print unchanged.
		if (num >= 10_000) {
			return df.format(num / 10_000.0) + "万";
		} else {
			return String.valueOf(num);
		}
	}

	public static String formatDecimal(Double num) {
		if (num == null) {
			return "0";
		}
		DecimalFormat df = new DecimalFormat("#.#");
		return df.format(num);
	}

	public static String formatFloat(Float num) {
		if (num == null) {
			return "0";
		}
		DecimalFormat df = new DecimalFormat("#.#");
		return df.format(num);
	}

	public static String formatDateTime(Date date) {
		if (date == null) {
			date = new Date();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		return sdf.format(date);
	}

	public static String formatDuration(int recordTime) {
		// Splits seconds into minutes and seconds, padding each to two digits; minutes are not
		// capped, so 125 gives 02:05 and 6000 gives 100:00.
		String minute = "" + recordTime / 60;
		if(minute.length() == 1) {
			minute = "0" + minute;
		}
		String second = "" + recordTime % 60;
		if(second.length() == 1) {
			second = "0" + second;
		}
		return minute + ":" + second;
	}

	public static boolean isDigitsOnly(String s) {
		if(TextUtils.isEmpty(s)){
			return false;
		}
		int len = s.length();
		for (int i = 0; i < len; i++) {
			if(!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static int parseIntSafe(String str) {
		int value = 0;
		try {
			// Null or non-numeric input throws NumberFormatException and yields 0, which the
			// caller cannot tell from a real 0.
			value = Integer.valueOf(str);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return value;
	}
}
