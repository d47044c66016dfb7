package cn.galvivo.util;

import android.content.Context;
import android.os.Build;
import android.widget.EditText;

import tech.michaelx.authcode.CodeConfig;

public class AuthCodeUtil {

	/**
	 * Read once, when the class loads.
	 */
	private static String deviceModel = Build.MODEL;

	public static void showAuthCodeInput(Context context, EditText editText, int count) {
		// Models whose name contains "VIVO Y55" in any case get no code input. count sets the code
		// length.
		if (deviceModel != null && deviceModel.toUpperCase().contains("VIVO Y55")) {

		} else {
			CodeConfig config = new CodeConfig.a_2()
					.b(count)
					// set count of code
					.a(106).a("【示例】").b("验证码").a();
			tech.michaelx.authcode.a_2.a().a(context).a(config).a(editText);
		}

	}

	public static void dismissAuthCode() {
		// This match is case-sensitive.
		if (deviceModel != null && deviceModel.contains("VIVO Y55")) {

		} else {
			tech.michaelx.authcode.a_2.a().b();
		}
	}
}
