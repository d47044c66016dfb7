/*
 * Groups phone digits 3-4-4 with spaces and checks the group boundaries; the bind screen reformats
 * only when isFormatted fails.
 */
package cn.galvivo.modules.login_register.format;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

public class PhoneFormatter {

    // 按 3-4-4 格式在号码中插入空格
    public static String formatPhone(String phone) {
        if (CollectionUtil.hasText(phone)) {
            StringBuilder s = new StringBuilder();
            // Stripping spaces first makes indexes 2 and 6 count digits only: "13812345678"
            // becomes "138 1234 5678".
            phone = phone.replaceAll(" ","");
            for (int i = 0, length = phone.length(); i < length; i++) {
                s.append(phone.charAt(i));
                if (i == 2 || i == 6 ) {
                    s.append(" ");
                }
            }
            return s.toString();
        }
        return phone;
    }

    public static boolean isFormatted(String phone) {
        if (CollectionUtil.hasText(phone)) {
            // Only positions 3 and 8 are checked, and only when the text is that long; characters
            // elsewhere are not validated.
            for (int i = 0, length = phone.length(); i < length; i++) {
                if (i == 3 || i == 8) {
                    if (!String.valueOf(phone.charAt(i)).equals(" ")) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return true;
        }
    }
}
