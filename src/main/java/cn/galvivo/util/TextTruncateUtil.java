/*
 * Measures and cuts strings by display width, counting each ASCII character as 1 and any other
 * character as 2.
 */
package cn.galvivo.util;

/**
 * 字符串截取
 */
public class TextTruncateUtil {


	/**
	 * 是否是ascii 字符
	 */
	public static boolean isAsciiChar(char c) {
		if (c / 128 == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static int countCharWidth(String str) {
		// Null or whitespace-only strings measure 0; "ab中" measures 4.
		if (EmptyCheckUtil.isBlankText(str)) return 0;
		char chars[] = str.toCharArray();
		int count = 0;
		for (int i = 0; i < chars.length; i++) {
			count++;
			if (!isAsciiChar(chars[i])) count++;
		}
		return count;
	}

	public static String truncateToWidth(String str, int width) {
		int count = 0;
		if (countCharWidth(str) > width) {
			char chars[] = str.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				count++;
				// Checked before a wide character adds its second unit, so one landing on the
				// boundary is kept: "a中文" with width 2 returns "a中". The inner loop's first pass
				// finds chars[i] at i, or at i-1 if it repeats, and cuts after it.
				if (count == width) {
					int start;
					for (int j = 0; j < i; j++) {
						start = i - j - 1 > 0 ? i - j - 1 : 0;
						int index = str.indexOf(chars[i], start);
						if (index != -1) {
							return str.substring(0, index + 1);
						}
					}
				}
				if (!isAsciiChar(chars[i])) {
					count++;
					if (count == width) {
						int start;
						for (int j = 0; j < i; j++) {
							start = i - j - 1 > 0 ? i - j - 1 : 0;
							int index = str.indexOf(chars[i], start);
							if (index != -1) {
								return str.substring(0, index + 1);
							}
						}
					}
				}
			}
		}
		return str;
	}
}
