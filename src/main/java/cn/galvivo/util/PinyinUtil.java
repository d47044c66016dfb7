/*
 * Converts text to toneless lowercase pinyin with pinyin4j. Each Chinese character in the
 * U+4E00–U+9FA5 range takes its first reading, and every other character passes through unchanged.
 * Optionally, spaces are inserted around Chinese characters before conversion, and the first
 * letter of each syllable is capitalised afterwards. insertSpaceBetweenChinese and isChinese serve
 * the spacing step.
 */
package cn.galvivo.util;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtil {

	/**
	 * 将字符串转换成拼音
	 */
	public static String toPinyin(String text, boolean needBlankSplit, boolean firstUppercase) {
		// Example: "中国" gives "zhongguo"; with splitting it gives "zhong guo", and with both flags
		// it gives "Zhong Guo". WITH_V writes ü as v.
		if (EmptyCheckUtil.hasText(text)) {
			if (needBlankSplit) {
				text = insertSpaceBetweenChinese(text);
			}
			
			char[] txtChars = text.toCharArray();
			HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
			defaultFormat.setCaseType(net.sourceforge.pinyin4j.format.HanyuPinyinCaseType.LOWERCASE);
			defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
			// One slot per character; the length matches txtChars because text is not changed
			// again after the spacing step.
			String[] pinyin = new String[text.length()];
			for (int i = 0; i < txtChars.length; i++) {
				char ch = txtChars[i];
				if (String.valueOf(ch).matches("[\\u4E00-\\u9FA5]+")) {
					try {
						// A character with several readings returns several entries, and only the
						// first is kept.
						String[] pinyinArray = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(txtChars[i], defaultFormat);
						if (pinyinArray != null && pinyinArray.length > 0) {
							pinyin[i] = pinyinArray[0];
						} else {
							// When no reading is found, a single space fills the slot, and the
							// capitalisation step skips it because it trims to empty.
							pinyin[i] = " ";
						}

						if (firstUppercase) {
							if (!TextUtils.isEmpty(pinyin[i]) && pinyin[i].trim().length() > 0) {
								char[] tmpArray = pinyin[i].toCharArray();
								tmpArray[0] = Character.toUpperCase(tmpArray[0]);
								pinyin[i] = new String(tmpArray);
							}
						}
					} catch (BadHanyuPinyinOutputFormatCombination e) {
						e.printStackTrace();
					}
				} else if ((txtChars[i] >= 'A' && txtChars[i] <= 'Z') || (txtChars[i] >= 'a' && txtChars[i] <= 'z')) {
					pinyin[i] = String.valueOf(txtChars[i]);
				} else {
					pinyin[i] = txtChars[i] + "";
				}
			}

			StringBuilder sb = new StringBuilder();
			for (String p : pinyin) {
				sb.append(p);
			}
			return sb.toString();
		} else {
			return "";
		}
	}

	private static String insertSpaceBetweenChinese(String str) {
		StringBuilder sb = new StringBuilder();
		char[] chars = str.toCharArray();

		// Appends every character except the last, adding a space after it when it or the next
		// character is Chinese; e.g. "a中b" becomes "a 中 b".
		for(int i =0;i<chars.length-1;i++){
			char ch1 = chars[i];
			char ch2 = chars[i+1];
			sb.append(ch1);
			if(isChinese(ch1) || isChinese(ch2)){
				sb.append(" ");
			}
		}
		// The loop stops one character short, so the last character is added here; this method is
		// called only from toPinyin, after its hasText check.
		sb.append(chars[chars.length-1]);
		return sb.toString();
	}

	private static boolean isChinese(char ch){
		return String.valueOf(ch).matches("[\\u4E00-\\u9FA5]+");
	}
}
