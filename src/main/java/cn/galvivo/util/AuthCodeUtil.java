/*
 * Attaches an SMS verification-code reader from the authcode library to an EditText and later
 * tears it down, skipping both on devices whose model string contains VIVO Y55.
 */
package cn.galvivo.util;

import android.content.Context;
import android.os.Build;
import android.widget.EditText;

import tech.michaelx.authcode.CodeConfig;

public class AuthCodeUtil {

	private static String deviceModel = Build.MODEL;

	public static void showAuthCodeInput(Context context, EditText editText, int count) {
		if (deviceModel != null && deviceModel.toUpperCase().contains("VIVO Y55")) {

		} else {
			// Only messages matching the sender and body filters below are read, and count sets
			// how many code characters are filled in.
			CodeConfig config = new CodeConfig.Builder()
					.codeLength(count)
					// set count of code
					.smsFromStart(106).smsBodyStartWith("【示例】").smsBodyContains("验证码").build();
			tech.michaelx.authcode.AuthCode.getInstance().with(context).config(config).into(editText);
		}

	}

	public static void dismissAuthCode() {
		// Unlike showAuthCodeInput, this check does not uppercase the model, so the match is
		// case-sensitive.
		if (deviceModel != null && deviceModel.contains("VIVO Y55")) {

		} else {
			tech.michaelx.authcode.AuthCode.getInstance().onDestroy();
		}
	}
}
