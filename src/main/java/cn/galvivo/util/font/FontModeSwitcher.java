/*
 * Switches the app between two font modes stored in MyPreference. A switch takes effect only after
 * a restart, so it is offered through a confirm dialog, and accepting the dialog flips the mode
 * and relaunches the app.
 */
package cn.galvivo.util.font;

import android.content.Context;

import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.MyPreference;

import com.blankj.utilcode.util.AppUtils;

public class FontModeSwitcher {

    public static void toggleFontMode() {
        // 1 - mode turns 0 into 1 and 1 into 0, assuming the stored mode is one of those two
        // values.
        MyPreference.INSTANCE.setFontMode(1 - MyPreference.INSTANCE.getFontMode());
        AppUtils.relaunchApp();
    }

    /**
     * 切换字体模式需要重启App
     */
    public static void showSwitchDialog(Context context) {
        MessageDialog.showConfirm(context,
                "切换字体模式需要重启App，是否重新启动？",
                new MessageDialog.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        toggleFontMode();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }
}
