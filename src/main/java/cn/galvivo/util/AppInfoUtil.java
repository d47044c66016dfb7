/*
 * Reads facts about the running app from the Android package manager and content providers: its
 * version name and code, a distribution channel, manifest meta-data, and the device contacts with
 * their phone numbers. The two version lookups memoize into static fields of ApplicationCache, so
 * after one successful call per process PackageManager is no longer queried. compareVersion is
 * pure string arithmetic with no Android dependency. getChannel falls back to getMetaDataString
 * when the Walle reader finds nothing. Every method takes its Context from
 * MyApplication.getContext(), except getMetaDataString, which receives one from the caller.
 */
package cn.galvivo.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.Contact;
import cn.galvivo.cache.ApplicationCache;

import com.meituan.android.walle.WalleChannelReader;

import java.util.ArrayList;
import java.util.List;

public class AppInfoUtil {
    public static String getVersionName() {
        // The memo lives in ApplicationCache.accessToken. A null versionName is never stored, so
        // in that case PackageManager is queried again on every call and an empty string comes
        // back. A failed lookup also returns an empty string without caching.
        if (EmptyCheckUtil.hasText(ApplicationCache.accessToken)) {
            return ApplicationCache.accessToken;
        }
        Context ctx = MyApplication.getContext();
        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            String version = info.versionName;
            if (version == null) {
                version = "";
            } else {
                ApplicationCache.accessToken = version;
            }
            return version;
        } catch (NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode() {
        // -1 marks the cache as unfilled. A failed lookup returns 0 without writing the cache, so
        // the next call tries again.
        if (ApplicationCache.versionCode != -1) {
            return ApplicationCache.versionCode;
        }
        Context ctx = MyApplication.getContext();

        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            ApplicationCache.versionCode = info.versionCode;
            return info.versionCode;
        } catch (NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * 比较两个版本号的大小
     *
     * @return 如果version2>version1 ，大于0，version2==version1，等于0，否则，小于0
     */
    public static int compareVersion(String version1, String version2) {
        // A positive diff means version2 is newer. A null version2
        // throws NullPointerException.
        if (version2.equals(version1)) {
            return 0;
        }
        // 不完全检验
        String[] version2Parts = version2.split("\\.");
        // version1 is first dereferenced here, so a null version1 throws NullPointerException at
        // this split rather than at the equals check above.
        String[] version1Parts = version1.split("\\.");
        // Segments that AppUtil.isNumeric rejects are replaced by "0" before any parseInt call
        // below sees them.
        for (int i = 0; i < version2Parts.length; i++) {
            if (!AppUtil.isNumeric(version2Parts[i])) {
                version2Parts[i] = "0";
            }
        }
        for (int i = 0; i < version1Parts.length; i++) {
            if (!AppUtil.isNumeric(version1Parts[i])) {
                version1Parts[i] = "0";
            }
        }

        int position = 0;

        int minLength = Math.min(version2Parts.length, version1Parts.length);
        int diff = 0;
        // Walks the shared prefix and stops at the first differing segment; if none differs,
        // position ends equal to minLength. For version2 "1.10" against version1 "1.2.3", the
        // second step gives 10 - 2 = 8, so segments compare as numbers, not as text.
        for (; position < minLength; position++) {
            diff = Integer.parseInt(version2Parts[position])
                    - Integer.parseInt(version1Parts[position]);
            if (diff != 0)
                break;
        }
        // With an equal prefix, only the leftover segments of the longer version decide, and zeros
        // among them don't count. "1.0" against "1.0.0" returns 0, while version2 "1.0.1" against
        // "1.0" returns 1.
        if (diff == 0) {// 长的为新
            for (int i = position; i < version2Parts.length; i++) {
                if (Integer.parseInt(version2Parts[i]) > 0)
                    return 1;
            }
            for (int i = position; i < version1Parts.length; i++) {
                if (Integer.parseInt(version1Parts[i]) > 0)
                    return -1;
            }
            return 0;
        } else {// 值大的为新
            // Only the sign of diff is kept, so callers get exactly 1 or -1 here, never the raw
            // segment difference.
            return diff > 0 ? 1 : -1;
        }

    }

    /*
     * 返回渠道
     */
    public static String getChannel() {
        // A null from the Walle reader falls back to the manifest meta-data key COLORV_CHANNEL,
        // which may itself be absent and give null.
        String channel = WalleChannelReader.getChannel(MyApplication.getContext());
        return channel == null ? getMetaDataString(MyApplication.getContext(),"COLORV_CHANNEL") : channel;
    }

    public static String getMetaDataString(Context ctx, String params) {
        // Returns null for a null context or key, a failed package lookup, a package without
        // meta-data, or an absent key. Bundle.getString also yields null when the key holds a
        // non-String value.
        if (ctx == null || params == null) {
            return null;
        }
        String value = null;
        try {
            ApplicationInfo appi = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(),
                            PackageManager.GET_META_DATA);

            Bundle bundle = (appi != null) ? appi.metaData : null;
            if (bundle != null) {
                value = bundle.getString(params);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static List<Contact> getContacts() {
        List<Contact> listContacts = new ArrayList<Contact>();
        try {
            // Needs the contacts read permission. Without it the query throws SecurityException,
            // which the catch below turns into an empty list.
            Cursor cursor = MyApplication.getContext().getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                int contantIdColumn = 0;
                int nameColumn = 0;
                // Column indices stay 0 when the cursor is empty, which is harmless because the
                // loop below then never runs.
                if (cursor.getCount() > 0) {
                    contantIdColumn = cursor.getColumnIndex(Contacts._ID);
                    nameColumn = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
                }
                while (cursor.moveToNext()) {
                    Contact contact = new Contact();
                    String contantId = cursor.getString(contantIdColumn);
                    String name = cursor.getString(nameColumn);
                    contact.setId(contantId);
                    contact.setName(name);
                    // One extra phone query runs per contact, filtered by CONTACT_ID. A contact is
                    // added to the result only when this cursor is non-null, and it gets an empty
                    // phone list if it has no numbers.
                    Cursor cursorPhone = MyApplication.getContext().getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=" + contantId, null, null);
                    if (cursorPhone != null) {
                        int phoneNumberColumn = 0;
                        if (cursorPhone.getCount() > 0) {
                            phoneNumberColumn = cursorPhone.getColumnIndex(Phone.NUMBER);
                        }
                        List<String> listPhoneNumber = new ArrayList<String>();
                        while (cursorPhone.moveToNext()) {
                            //获取联系人的电话号码
                            String phoneNumber = cursorPhone.getString(phoneNumberColumn);
                            listPhoneNumber.add(phoneNumber);
                        }
                        contact.setPhones(listPhoneNumber);
                        listContacts.add(contact);
                        cursorPhone.close();
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            // 读取失败时返回已读取到的联系人
        }
        return listContacts;
    }

}
