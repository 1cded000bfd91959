/*
 * At init, static helpers fix the pictures save folder and the app version. They then open pages,
 * share photos and query installed packages through the stored Context. init has to run first,
 * because openBrowser, openMarketStore and isAppInstalled all use that Context.
 */
package com.prinotra.android.YouFace.libapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class SysHelper {
	public static String saveFolder = null;	// ends with "/"
	public static String appVersion = "";
	private static Context context;

	public static void init(Context ctx, String folderName) {
		context = ctx;
		// saveFolder sits in the public Pictures directory and ends with a slash, so
		// createSaveFolder can append sub-folder names directly.
		saveFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + folderName + "/";
		try {
			// If the package lookup fails, appVersion keeps its empty default.
			appVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void createSaveFolder(String[] subFolders) {
		for (String sub : subFolders)
			new File(saveFolder + sub).mkdirs();
	}

	public static void openMarketStore(String url) {
		openBrowser(url);
	}

	public static void openBrowser(String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void sharePhotoChooser(Activity activity, String path) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		// The photo is passed as a file Uri in EXTRA_STREAM, and the chooser lets the user pick
		// the receiving app.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		activity.startActivity(Intent.createChooser(intent, "Share photo"));
	}

	public static void shareToInstagram(Activity activity, String path) {
		// When the target package is not installed, its store page opens instead and nothing is
		// shared.
		if (!isAppInstalled("com.instagram.android")) {
			openMarketStore("market://details?id=com.instagram.android");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.setPackage("com.instagram.android");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		activity.startActivity(intent);
	}

	public static boolean hasInternet() {
		return AppUtil.hasInternet();
	}

	public static boolean isAppInstalled(String packageName) {
		try {
			// Only the thrown NameNotFoundException tells an absent package from an installed one;
			// the returned info is never used.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void showFacebookLike() {
		openBrowser("https://facebook.example/youface");
	}

	public static void showGPlusLike() {
		openBrowser("https://plus.example/youface");
	}
}
