package cn.galvivo.modules.shoot.capture;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Sends the user to this app's page in the system settings, where a denied camera or microphone
 * permission can be granted. The capture screens create it lazily and release it in onDestroy.
 */
public class PermissionHelper {

    private Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public void openSettings() {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public void openPermissionSetting() {
        openSettings();
    }

    public void request() {
        openSettings();
    }

    public void release() {
        activity = null;
    }
}
