/*
 * Logging helpers: d always writes to the Android log, while showMsg toasts only after init has
 * turned on debug mode with a context.
 */
package com.prinotra.android.YouFace.libapi;

import android.content.Context;
import android.widget.Toast;

public class Log {
	private static boolean debug = false;
	private static Context context;

	public static void init(boolean debugMode, Context ctx) {
		debug = debugMode;
		context = ctx;
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	// toast shown in debug mode only
	public static void showMsg(String msg) {
		if (debug && context != null)
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
