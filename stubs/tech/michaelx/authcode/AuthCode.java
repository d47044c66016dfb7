/*
 * Stand-in for the AuthCode library (tech.michaelx.authcode): watches the SMS inbox while a code
 * is awaited and puts the code of the first matching message into the EditText.
 */
package tech.michaelx.authcode;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthCode {
    private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");
    private static final AuthCode INSTANCE = new AuthCode();

    private Context context;
    private CodeConfig config;
    private WeakReference<EditText> target;
    private ContentObserver observer;

    public static AuthCode getInstance() {
        return INSTANCE;
    }

    public AuthCode with(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    public AuthCode config(CodeConfig config) {
        this.config = config;
        return this;
    }

    public void into(EditText editText) {
        onDestroy();
        target = new WeakReference<>(editText);
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                readLatest();
            }
        };
        try {
            context.getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, observer);
        } catch (SecurityException e) {
            observer = null;
        }
    }

    public void onDestroy() {
        if (observer != null && context != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
        observer = null;
        target = null;
    }

    private void readLatest() {
        EditText editText = target == null ? null : target.get();
        if (editText == null || config == null) return;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(SMS_INBOX, new String[]{"address", "body"}, null, null, "date DESC");
            if (c == null || !c.moveToFirst()) return;
            String address = c.getString(0);
            String body = c.getString(1);
            if (body == null) return;
            if (config.smsFromStart >= 0 && (address == null || !address.startsWith(String.valueOf(config.smsFromStart)))) return;
            if (config.smsBodyStartWith != null && !body.startsWith(config.smsBodyStartWith)) return;
            if (config.smsBodyContains != null && !body.contains(config.smsBodyContains)) return;
            Matcher m = Pattern.compile("(?<!\\d)\\d{" + config.codeLength + "}(?!\\d)").matcher(body);
            if (m.find()) {
                editText.setText(m.group());
                editText.setSelection(m.group().length());
            }
        } catch (SecurityException e) {
            // Without the SMS permission the user types the code.
        } finally {
            if (c != null) c.close();
        }
    }
}
