/*
 * Runs the promo server as its own Java process over a temporary data folder and checks what the
 * home and more-apps screens do with what it serves. serve writes version.txt and news.txt, starts
 * the process on a free port and waits until it accepts connections. It then stores the address
 * and a launch count in the app's preferences. launches reads launches.log back from the same
 * folder, and stop destroys the process after each test.
 */
package com.prinotra.android.YouFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.photo.prettymakeup.photoeditor.snappycamera.R;
import com.prinotra.android.YouFace.libapi.NewsMgr;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

/** Cross-promotion against the replacement server (stubs/server/PromoServer.java), run here on a free local port. */
@RunWith(RobolectricTestRunner.class)
public class PromoTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Process server;
	/**
	 * The current test's data folder, set by serve and read by png and launches, so serve must run
	 * before either of them.
	 */
	File data;

	@After
	public void stop() {
		if (server != null) server.destroy();
	}

	@Test
	public void launchReportReachesServer() throws Exception {
		serve(0, null, null);
		// The stored offline count is reported as offline=2, and first=1 goes with a stored launch
		// total of 0.
		prefs().edit().putInt("App_Offline_Count", 2).commit();
		TestApp.startHome();
		assertTrue(launches().contains("app=youface&version=1.0&offline=2&first=1"));
	}

	@Test
	public void seventhLaunchOffersServedVersion() throws Exception {
		// Six stored launches make this start the seventh; forced=1 turns the no button into Quit,
		// which finishes the home activity.
		serve(6, "version=1.1\nmessage=Version 1.1 is out\nlink=market://details?id=new.link\nforced=1\n", null);
		AppMain main = TestApp.startHome();
		assertTrue(launches().contains("first=0"));
		Dialog dialog = shown();
		assertEquals("Version 1.1 is out", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
		dialog.findViewById(R.id.btOK).performClick();
		assertEquals("market://details?id=new.link", shadowOf(main).getNextStartedActivity().getDataString());
		Button no = dialog.findViewById(R.id.btNo);
		assertEquals("Quit", no.getText().toString());
		no.performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void promoPopupShowsServedImageAndOpensStore() throws Exception {
		serve(0, null, "popup|A|5|com.example.a|a.png\npopup|B|3|com.example.b|b.png\n");
		png("a.png", Color.RED);
		png("b.png", Color.BLUE);
		prefs().edit().putString("RedSign", "IAP").commit();
		TestApp.startHome();	// the first launch fetches the config and its images
		assertEquals("", prefs().getString("RedSign", null));	// the config names no red sign
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.a";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
		AppMain main = TestApp.startHome();	// A is next but installed: skipped in a gold build
		assertNull(shown());
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		// Pausing and resuming home offers the next popup in served order; A is skipped, so B's
		// blue image is the one shown.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);	// back on home: B
		ImageView image = shown().findViewById(R.id.ivPromo);
		assertEquals(Color.BLUE, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
		image.performClick();
		assertEquals("market://details?id=com.example.b", shadowOf(main).getNextStartedActivity().getDataString());
		// a popup was given today, so a launch (checkDate) gets none until tomorrow
		assertNull(NewsMgr.getNextPopups(true));
	}

	@Test
	public void servedRedSignMarksItsButtonOnTheNextStart() throws Exception {
		serve(0, null, "redsign|Cosplay\n");
		TestApp.startHome();	// fetches the config
		AppMain main = TestApp.startHome();
		// The looper is advanced a full second so that the posted work placing the sign has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View sign = main.findViewById(R.id.ivRedSign);
		assertEquals(View.VISIBLE, sign.getVisibility());
		// The sign's tag must be the Cosplay button, the name given in the redsign line.
		assertSame(main.findViewById(R.id.ivPhotoCosplay), sign.getTag());
	}

	@Test
	public void moreAppsListsServedFeed() throws Exception {
		serve(0, null, "feed|Collage Studio|NEW PHOTO|com.example.c|1.0|market://details?id=com.example.c|c.png\n");
		png("c.png", Color.GREEN);
		AppMain main = TestApp.startHome();
		// The served app is the first row, and its last child is the button that opens its link.
		ViewGroup row = (ViewGroup) ((ViewGroup) more().findViewById(R.id.appsFeed)).getChildAt(0);
		assertEquals("Collage Studio", ((TextView) row.getChildAt(1)).getText().toString());
		assertEquals(Color.GREEN, ((BitmapDrawable) ((ImageView) row.getChildAt(0)).getDrawable()).getBitmap().getPixel(0, 0));
		row.getChildAt(row.getChildCount() - 1).performClick();
		assertEquals("market://details?id=com.example.c", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void serverDownOrNothingNewServedShowsNothing() throws Exception {
		// A free port with nothing listening stands for a server that is down; the stored count of
		// 6 still makes the next start the seventh.
		point(TestApp.freePort(), 6);
		assertNothingShown();
		// The served version 1.0 is the same one the launch report sends, and the news file is
		// empty, so there is nothing to offer.
		serve(20, "version=1.0\nmessage=same\nforced=1\n", "");
		assertNothingShown();
	}

	// a 7th launch (the version check), then back on home, then the more-apps screen: no dialog, no served row, app still running
	void assertNothingShown() throws Exception {
		TestApp.startHome();
		AppMain main = TestApp.startHome();
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		TestApp.settle();
		assertNull(shown());
		ViewGroup row = (ViewGroup) ((ViewGroup) more().findViewById(R.id.appsFeed)).getChildAt(0);
		// With nothing served, the first row stays the built-in entry.
		assertEquals("BestieCam - Selfie Beauty", ((TextView) row.getChildAt(1)).getText().toString());
		// The home still running shows that no forced-update dialog quit the app.
		assertFalse(main.isFinishing());
	}

	// the last dialog still on screen, or null
	static Dialog shown() {
		Dialog showing = null;
		// getShownDialogs lists every dialog shown during the test, dismissed ones too, so the
		// last one still showing is returned.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing()) showing = dialog;
		return showing;
	}

	AppMore more() {
		return Robolectric.buildActivity(AppMore.class).setup().get();
	}

	// starts the replacement as the README does, on a free port over a fresh data folder, and points the app at it
	void serve(int launches, String version, String news) throws Exception {
		data = tmp.newFolder();
		if (version != null) Files.write(new File(data, "version.txt").toPath(), version.getBytes());
		if (news != null) Files.write(new File(data, "news.txt").toPath(), news.getBytes());
		int port = TestApp.freePort();
		// Runs the server source file with the running JDK's java, which can launch a single .java
		// file directly; its output goes to server.out in the temporary root.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/PromoServer.java", "" + port, data.getPath())
				.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "server.out")).start();
		// Tries to connect every 100 ms, for up to 300 tries or about 30 seconds; if it never
		// connects, the loop just ends and the test goes on.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		point(port, launches);
	}

	void point(int port, int launches) {
		// App_Launch_Total is the launch count the app starts from, and ServerUrl points its
		// requests at this port.
		prefs().edit().putString("ServerUrl", "http://127.0.0.1:" + port).putInt("App_Launch_Total", launches).commit();
	}

	static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PrefSave", Context.MODE_PRIVATE);
	}

	void png(String name, int color) throws Exception {
		// Images go into an images folder inside data, and the file name must match the last field
		// of the served line.
		new File(data, "images").mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(new File(data, "images/" + name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	String launches() throws Exception {
		return new String(Files.readAllBytes(new File(data, "launches.log").toPath()));
	}
}
