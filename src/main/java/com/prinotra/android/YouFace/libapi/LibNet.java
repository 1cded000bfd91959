/*
 * Protocol with the cross-promotion server: plain HTTP GET, UTF-8 text, status 200 = data.
 * <base> is the setting "ServerUrl" (SharedPreferences file "PrefSave"), default http://127.0.0.1:8080;
 * <key> is the app key given to LibNet.init ("youface").
 *   GET <base>/version?app=<key>
 *       -> "key=value" lines (read as java.util.Properties): version, message, link, forced (1 or 0)
 *   GET <base>/launch?app=<key>&version=<app version>&offline=<offline launches before>&first=<1 or 0>
 *       -> body ignored; the server records the report
 *   GET <base>/news?app=<key>
 *       -> one entry a line, fields split by "|", blank lines and "#" lines skipped:
 *          popup|<name>|<rate (int)>|<packageName>|<image>
 *          feed|<title>|<category>|<packageName>|<version>|<marketUrl>|<image>
 *          redsign|<IAP, Makeup, Cosplay or Random> (the home button that gets the red sign)
 *   GET <base>/images/<image> -> the image file (PNG or JPEG), saved as <news folder>/<image>
 * No server, another status or an empty body means no data.
 */
package com.prinotra.android.YouFace.libapi;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class LibNet {
	/**
	 * Package-visible so that NewsMgr can build its news request with the same key.
	 */
	static String appKey = "";

	public static void init(String key) {
		appKey = key;
	}

	// bytes of GET <base><path>, or null
	private static byte[] get(String path) {
		HttpURLConnection conn = null;
		try {
			// The base URL is read on every call, so a changed ServerUrl setting takes effect with
			// the next request.
			conn = (HttpURLConnection) new URL(PrefSave.getString("ServerUrl", "http://127.0.0.1:8080") + path).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			// Any status other than 200 counts as no data, and the body is not read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			Log.d("LibNet", "GET " + path + " failed: " + e);
			return null;
		} finally {
			// The connection is always released, whether the result is data, null or an exception.
			if (conn != null)
				conn.disconnect();
		}
	}

	static String httpGet(String path) {
		byte[] data = get(path);
		return data == null ? null : new String(data, java.nio.charset.StandardCharsets.UTF_8);
	}

	// saves GET <base><path> as file, which appears only once complete
	static boolean download(String path, File file) {
		byte[] data = get(path);
		if (data == null)
			return false;
		try {
			// Writing to a side file and renaming it means readers that check for the real file
			// never see a partial one; a failed rename returns false.
			File tmp = new File(file.getPath() + ".tmp");
			OutputStream out = new FileOutputStream(tmp);
			out.write(data);
			out.close();
			return tmp.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	// reports a launch in the background
	public static void logLaunchApp(final int offlineCount, final boolean firstLaunch) {
		// Runs on its own thread, because Android refuses network calls on the main thread; the
		// reply is ignored.
		new Thread() {
			public void run() {
				httpGet("/launch?app=" + Uri.encode(appKey) + "&version=" + Uri.encode(SysHelper.appVersion)
						+ "&offline=" + offlineCount + "&first=" + (firstLaunch ? 1 : 0));
			}
		}.start();
	}

	// [message, link, forced] when the server names a version other than the app's, else null (blocking)
	public static List<String> doCheckNewVersion() {
		// Makes a network call on the calling thread, so it must not run on the main thread.
		String body = httpGet("/version?app=" + Uri.encode(appKey));
		if (body == null)
			return null;
		Properties p = new Properties();
		try {
			p.load(new StringReader(body));
		} catch (IOException e) {
			return null;
		}
		String version = p.getProperty("version", "");
		// Any version that differs counts, not only a higher one; a missing or empty version means
		// no update.
		if (version.length() == 0 || version.equals(SysHelper.appVersion))
			return null;
		// A missing forced key defaults to "0"; message and link default to empty strings.
		return Arrays.asList(p.getProperty("message", ""), p.getProperty("link", ""), p.getProperty("forced", "0"));
	}
}
