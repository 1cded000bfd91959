/*
 * Static helpers that share the single Context given to init: display and resource lookups,
 * network and window state, gallery scanning, and file listing and deletion. init must run before
 * any helper that uses the context; getPicFiles and deletePath work on the file system alone.
 */
package com.prinotra.android.YouFace.libapi;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class AppUtil {
	private static AppUtil instance = null;
	private static Context context;

	public static AppUtil getInstance() {
		if (instance == null)
			instance = new AppUtil();
		return instance;
	}

	public static void init(Context ctx) {
		context = ctx;
	}

	public static int dp2Px(int dp) {
		// Rounds to the nearest pixel: 16 dp at density 2.625 gives 42.0 + 0.5, which becomes 42.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static String getStringRS(int id) {
		return context.getString(id);
	}

	public static boolean hasInternet() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void changeAppBrightness(Activity activity, float brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Applies to this window only; the standard range is 0 to 1, and a negative value returns
		// to the system setting.
		lp.screenBrightness = brightness;
		activity.getWindow().setAttributes(lp);
	}

	public static void refreshGallery(String path) {
		MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
	}

	// setting "RedSign", from the news config (NewsMgr): "IAP", "Makeup", "Cosplay", "Random" or "" (none)
	public static String getRedSign() {
		return PrefSave.getString("RedSign", "");
	}

	// image files of a folder, newest first
	public static List<PhotoItem> getPicFiles(String folder) {
		List<PhotoItem> list = new ArrayList<PhotoItem>();
		File[] files = new File(folder).listFiles();
		// A missing folder or a plain file gives null here, which yields an empty list.
		if (files == null)
			return list;
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				// Arguments are compared in reverse order, so larger modification times come
				// first.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		for (File f : files) {
			String name = f.getName().toLowerCase();
			// Only the extension is checked, case-insensitively; subfolders are skipped.
			if (f.isFile() && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")))
				list.add(new PhotoItem(f.getAbsolutePath()));
		}
		return list;
	}

	// deletes a file or a folder with all it holds
	public static void deletePath(String path) {
		File f = new File(path);
		File[] children = f.listFiles();
		// Children are deleted first, because a folder that still holds files cannot be deleted;
		// failures are ignored.
		if (children != null)
			for (File c : children)
				deletePath(c.getAbsolutePath());
		f.delete();
	}
}
