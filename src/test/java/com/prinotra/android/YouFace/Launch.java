/*
 * Opens one activity, chosen through system properties, and dumps what a user would see. run
 * always starts at the home screen, after setting the server address preference, and then builds
 * the chosen activity with any extras that were given as properties. report settles the main
 * looper and prints the visible texts of the window and of any open dialog, the latest toast and
 * the next started activity. writePng then renders each view to a PNG under target.
 */
package com.prinotra.android.YouFace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens one activity as a user would, under Robolectric as the host.
 * mvn test -Dtest=Launch [-Dactivity=MakeupStudio] [-DPhotoFile=/path] [-DCoMode=..] [-DData=uri]
 * Prints the texts on screen and writes target/<activity>.png (and the open dialog's PNG).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws Exception {
		// The property is taken as a simple class name in this package, so -Dactivity=MakeupStudio
		// loads that class, and an unknown name throws ClassNotFoundException.
		String name = System.getProperty("activity", "AppMain");
		Class<?> cls = Class.forName("com.prinotra.android.YouFace." + name);
		Application app = RuntimeEnvironment.getApplication();
		// The start reaches the replacement server at the app's default address (README).
		app.getSharedPreferences("PrefSave", Context.MODE_PRIVATE).edit().putString("ServerUrl", "http://127.0.0.1:8080").commit();
		// The app always starts at its home screen, which initialises the app's helpers.
		Activity home = TestApp.startHome();
		// For AppMain, the home already opened is the one reported, so no second copy is built.
		if (cls == AppMain.class) {
			report(home, name);
			return;
		}
		Intent intent = new Intent(app, cls);
		// Only the properties that are set become extras, and all of them are strings; Position,
		// for example, arrives as "1" and not as an int.
		for (String key : new String[] {"PhotoFile", "CoMode", "Mode", "Position", "WebUrl", "EditTool"}) {
			if (System.getProperty(key) != null) intent.putExtra(key, System.getProperty(key));
		}
		if (System.getProperty("Data") != null) intent.setData(Uri.parse(System.getProperty("Data")));

		// The cast is unchecked because the class is only known at run time.
		@SuppressWarnings("unchecked")
		ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) cls, intent);
		report(controller.setup().get(), name);
	}

	static void report(Activity activity, String name) throws Exception {
		TestApp.settle();

		System.out.println("== " + name + " texts:");
		printTexts(activity.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog texts:");
			printTexts(dialog.getWindow().getDecorView());
			writePng(dialog.getWindow().getDecorView(), name + "-dialog");
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		}
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) System.out.println("== started: " + next);
		writePng(activity.getWindow().getDecorView(), name);
	}

	static void printTexts(View view) {
		// A view that is INVISIBLE or GONE is skipped together with its whole subtree, so hidden
		// texts never print.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) System.out.println("  " + text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}

	static File writePng(View view, String name) throws Exception {
		int w = view.getWidth(), h = view.getHeight();
		// A view that was never laid out has size 0. It is measured at exactly 360 wide and at
		// most 640 high, and the height is raised to at least 1, because createBitmap rejects a
		// zero size.
		if (w == 0 || h == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.AT_MOST));
			w = view.getMeasuredWidth();
			h = Math.max(1, view.getMeasuredHeight());
			view.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Filling with white first gives the transparent parts of the views a white background in
		// the PNG.
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);
		// The path is relative to the working directory, so the target folder must already exist
		// there; a dialog's file gets its -dialog suffix from report.
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + file.getAbsolutePath());
		return file;
	}
}
