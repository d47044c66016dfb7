/*
 * Lazily created singleton that watches external MediaStore images. When a new screenshot appears,
 * it opens ScreenShootActivity with the image path on top of the current activity. register and
 * unregister attach and detach one ContentObserver on the application's ContentResolver, so
 * callers pair them. On each change the observer reads the newest image row. It counts as a
 * screenshot only if its path contains "screenshot" and it was added within 10 seconds of now.
 */
package cn.galvivo.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import cn.galvivo.application.ActManager;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.main.ui.activity.ScreenShootActivity;
import cn.galvivo.ui.activity.HelpActivity;

public class ScreenshotObserver {
	private static ScreenshotObserver instance = null;
	private static final String IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
	private static final String[] PROJECTION = new String[] {MediaStore.Images.ImageColumns.DISPLAY_NAME,
			MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED,};

	private ContentResolver contentResolver;
	private ContentObserver observer;

	private ScreenshotObserver() {
		contentResolver = MyApplication.getContext().getContentResolver();

		// With a null Handler, onChange is called on the thread that delivers the notification
		// instead of being posted to a Looper.
		observer = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				// Only changes under the external images URI are examined; other URIs go straight
				// to the super call.
				if (uri.toString().contains(IMAGE_URI)) {
					Cursor cursor = null;
					try {
						// Sorting by DATE_ADDED descending makes the first row the newest image
						// for the changed URI.
						cursor = contentResolver.query(uri, PROJECTION, null, null,
								MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
						if (cursor != null && cursor.moveToFirst()) {
							String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
							Long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
							// DATE_ADDED is in seconds, so the clock is divided by 1000 before the
							// 10-second test; e.g. added at 1000 and now 1006 passes, while now
							// 1011 fails.
							long systemTime = System.currentTimeMillis() / 1000;
							if (data.toLowerCase().contains("screenshot") && Math.abs(systemTime - duration) <= 10) {
								if (ActManager.INS.getTopActivity() != null && ActManager.INS.getTopActivity().get() != null) {
									Activity topActivity = ActManager.INS.getTopActivity().get();
									// Nothing opens when the screenshot page or HelpActivity is on
									// top, so a screenshot taken there does not start another
									// screenshot page.
									if (!(topActivity instanceof ScreenShootActivity) && !(topActivity instanceof HelpActivity)) {
										ScreenShootActivity.start(topActivity, data);
									}
								}

							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}

				}
				super.onChange(selfChange, uri);
			}
		};
	}

	public static ScreenshotObserver getInstance() {
		if (instance == null) {
			synchronized (ScreenshotObserver.class) {
				if (instance == null) {
					// Created once under the class lock; the ContentResolver comes from the
					// application context, not from an activity.
					instance = new ScreenshotObserver();
				}
			}
		}
		return instance;
	}

	public void register() {
		contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
	}

	public void unregister() {
		contentResolver.unregisterContentObserver(observer);
	}
}
