/*
 * Runs as a long-lived thread that uploads stat.log files from the app's files directory one at a
 * time, starting with the lowest index. Each file's base64 lines are decoded into JSON events and
 * wrapped with device and app fields. The result is gzipped, base64 encoded and appended to
 * Analytics.getReportUrl() for a GET request. After a successful send and delete it goes straight
 * to the next file; otherwise it waits until Analytics.flush notifies it.
 */
package cn.galvivo.util.event;

import android.util.Base64;
import android.util.Log;

import cn.galvivo.application.MyApplication;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadThread extends Thread {

	/**
	 * Gzips the string's bytes in the platform default charset and returns null when writing
	 * fails. The gzip stream is closed before toByteArray so that the trailer is included.
	 */
	public static byte[] compress(String string) {
		ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());
		GZIPOutputStream gos = null;
		byte[] compressedData = null;
		try {
			gos = new GZIPOutputStream(os);
			gos.write(string.getBytes());
			gos.close();
			compressedData = os.toByteArray();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (gos != null) {
					gos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return compressedData;
	}

	/**
	 * A true result lets run delete the file. A null batch counts as done, and an HTTP response
	 * counts only when its code is 200, so a 500 or 404 keeps the file for a later attempt.
	 */
	private boolean send(JSONObject j) {
		if (j == null) {
			return true;
		}

		int responseCode = 0;

		try {
			byte[] postData = compress(j.toString());

			// NO_WRAP keeps the encoding on one line so it goes into the URL without breaks.
			String base64 = Base64.encodeToString(postData, Base64.NO_WRAP);
			final String reportUrl = Analytics.getReportUrl() + base64;

			URL url = new URL(reportUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			conn.connect();

			responseCode = conn.getResponseCode();
			conn.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}

		return responseCode == HttpURLConnection.HTTP_OK;
	}

	/**
	 * Builds {d: device id, v: app version when set, dv: 7, a: [events]}, with one event per line,
	 * each line holding the base64 of the event's JSON text. If reading fails partway, a keeps the
	 * events read so far, because the array was attached before the loop.
	 */
	private JSONObject readLogFile(String filename) {
		JSONObject j = new JSONObject();
		FileInputStream is = null;

		try {
			is = MyApplication.getContext().openFileInput(filename);
			InputStreamReader reader = new InputStreamReader(is);
			BufferedReader bufferedReader = new BufferedReader(reader);

			j.put("d", Analytics.getDeviceId());

			String ver = Analytics.getAppVersion();
			if (ver != null) {
				j.put("v", ver);
			}

			j.put("dv", 7);

			JSONArray jArray = new JSONArray();
			j.put("a", jArray);
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				byte[] bytes = android.util.Base64.decode(line, android.util.Base64.NO_WRAP);
				String data = new String(bytes);
				JSONObject item = new JSONObject(data);
				jArray.put(item);
			}

			bufferedReader.close();
			reader.close();
			is.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return j;
	}

	/**
	 * Only names that start with stat.log and have exactly three dot-separated parts are
	 * considered, such as stat.log.1. The third part is compared as a string, so stat.log.1 wins
	 * over stat.log.2. Returns null when no name matches.
	 */
	private String findOldestLogFile() {
		String[] names = MyApplication.getContext().getFilesDir().list();

		String minFileName = null;
		String minFileIndex = null;
		for (String s : names) {
			if (!s.startsWith("stat.log")) {
				continue;
			}

			String[] parts = s.split("\\.");
			if (parts.length != 3) {
				continue;
			}

			String index = parts[2];
			if (minFileIndex == null || minFileIndex.compareTo(index) > 0) {
				minFileIndex = index;
				minFileName = s;
			}
		}

		return minFileName;
	}

	@Override
	public void run() {
		android.util.Log.d("StatUtil", "sendthread:" + Thread.currentThread().getId());

		// A file is deleted only after a successful send. When the delete succeeds, the loop moves
		// straight to the next file. In every other case, including when no file exists, it waits
		// for flush, so a file that keeps failing is not sent again in a tight loop.
		for (; ; ) {
			String filename = findOldestLogFile();

			if (filename != null && send(readLogFile(filename))) {
				File file = new File(MyApplication.getContext().getFilesDir(), filename);
				if (file.delete()) {
					continue;
				}
			}

			try {
				//没消息的时候wait
				synchronized (this) {
					this.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
