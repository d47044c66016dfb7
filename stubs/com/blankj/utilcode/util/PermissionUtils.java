/*
 * Stand-in for blankj AndroidUtilCode: asks for runtime permissions. Permission groups
 * ("android.permission-group.X") stand for the permissions of the group the app's manifest
 * declares. What is granted already is reported at once; the rest is asked for by
 * PermissionUtils$PermissionActivity (declared in the manifest), which reports the answer.
 */
package com.blankj.utilcode.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PermissionUtils {
    private static final Map<String, String[]> GROUPS = new HashMap<>();

    static {
        GROUPS.put("android.permission-group.CAMERA", new String[]{Manifest.permission.CAMERA});
        GROUPS.put("android.permission-group.CONTACTS", new String[]{Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS});
        GROUPS.put("android.permission-group.LOCATION", new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION});
        GROUPS.put("android.permission-group.MICROPHONE", new String[]{Manifest.permission.RECORD_AUDIO});
        GROUPS.put("android.permission-group.PHONE", new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE});
        GROUPS.put("android.permission-group.SMS", new String[]{Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS});
        GROUPS.put("android.permission-group.STORAGE", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    private static PermissionUtils pending;

    private final List<String> permissions = new ArrayList<>();
    private SimpleCallback simpleCallback;
    private FullCallback fullCallback;
    private final List<String> granted = new ArrayList<>();
    private final List<String> denied = new ArrayList<>();
    private final List<String> deniedForever = new ArrayList<>();

    private PermissionUtils(String... names) {
        Set<String> declared = declaredPermissions();
        Set<String> wanted = new LinkedHashSet<>();
        for (String name : names) {
            String[] group = GROUPS.get(name);
            wanted.addAll(group != null ? Arrays.asList(group) : Arrays.asList(name));
        }
        for (String p : wanted) {
            if (declared.contains(p)) permissions.add(p);
        }
    }

    public static PermissionUtils permission(String... permissions) {
        return new PermissionUtils(permissions);
    }

    public PermissionUtils callback(SimpleCallback callback) {
        simpleCallback = callback;
        return this;
    }

    public PermissionUtils callback(FullCallback callback) {
        fullCallback = callback;
        return this;
    }

    public void request() {
        granted.clear();
        List<String> ask = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(Utils.getApp(), p) == PackageManager.PERMISSION_GRANTED) {
                granted.add(p);
            } else {
                ask.add(p);
            }
        }
        if (ask.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            report();
            return;
        }
        pending = this;
        Intent intent = new Intent(Utils.getApp(), PermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(ask));
        Utils.getApp().startActivity(intent);
    }

    public static void launchAppDetailsSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + Utils.getApp().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Utils.getApp().startActivity(intent);
    }

    private void report() {
        boolean all = denied.isEmpty() && deniedForever.isEmpty();
        if (simpleCallback != null) {
            if (all) simpleCallback.onGranted();
            else simpleCallback.onDenied();
        }
        if (fullCallback != null) {
            if (all) fullCallback.onGranted(granted);
            else fullCallback.onDenied(deniedForever, denied);
        }
    }

    private static Set<String> declaredPermissions() {
        Set<String> set = new LinkedHashSet<>();
        try {
            PackageInfo info = Utils.getApp().getPackageManager()
                    .getPackageInfo(Utils.getApp().getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) set.addAll(Arrays.asList(info.requestedPermissions));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return set;
    }

    public interface SimpleCallback {
        void onGranted();

        void onDenied();
    }

    public interface FullCallback {
        void onGranted(List<String> permissionsGranted);

        void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied);
    }

    /**
     * A screen without a view that asks the system for the permissions and reports the answer.
     */
    public static class PermissionActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ArrayList<String> ask = getIntent().getStringArrayListExtra("permissions");
            if (pending == null || ask == null || ask.isEmpty()) {
                finish();
                return;
            }
            requestPermissions(ask.toArray(new String[0]), 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            PermissionUtils request = pending;
            pending = null;
            if (request != null) {
                for (int i = 0; i < names.length; i++) {
                    if (results[i] == PackageManager.PERMISSION_GRANTED) {
                        request.granted.add(names[i]);
                    } else if (shouldShowRequestPermissionRationale(names[i])) {
                        request.denied.add(names[i]);
                    } else {
                        request.deniedForever.add(names[i]);
                    }
                }
                request.report();
            }
            finish();
        }
    }
}
