/*
 * Checks the option, legal, about and more-apps screens, and the Facebook helper's loading
 * dialogs. open builds a screen with one string extra, and click clicks a view and returns the
 * intent it started, or null, so each row is judged by what it launches. Package-manager shadows
 * install apps and launcher entries to drive the more-apps buttons through their Install and Open
 * states.
 */
package com.prinotra.android.YouFace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.photo.prettymakeup.photoeditor.snappycamera.R;
import com.prinotra.android.YouFace.cloud.FbMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionsScreensTest {

	static <T extends Activity> T open(Class<T> screen, String key, String value) {
		// value may be null, which puts the key with a null string; this is how Mode is passed to
		// screens that need none.
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(key, value)).setup().get();
	}

	static Intent click(Activity screen, View view) {
		view.performClick();
		// getNextStartedActivity pops the oldest intent not yet read, so a click that starts
		// nothing returns null only when no earlier intent is left.
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void optionRowsOpenTheirPages() throws Exception {
		TestApp.startHome();
		AppOptions options = open(AppOptions.class, "Mode", null);
		assertEquals("https://support.example/category/youface/", click(options, options.findViewById(R.id.vHelp)).getDataString());
		Intent rate = click(options, options.findViewById(R.id.vRateUs));
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// Only the scheme and path prefix are checked, so the package id that follows is not fixed
		// here.
		assertTrue(rate.getDataString().startsWith("market://details?id="));
		assertEquals(AppMore.class.getName(), click(options, options.findViewById(R.id.vMoreApps)).getComponent().getClassName());
		assertEquals(AppAbout.class.getName(), click(options, options.findViewById(R.id.vAbout)).getComponent().getClassName());
		assertEquals("LegalNotices", click(options, options.findViewById(R.id.vLegal)).getStringExtra("WebUrl"));
		assertEquals("PrivacyPolicy", click(options, options.findViewById(R.id.vPrivacy)).getStringExtra("WebUrl"));

		// Contact wraps the mail intent in a chooser, so the SEND intent is read from
		// EXTRA_INTENT.
		Intent mail = click(options, options.findViewById(R.id.vContact)).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"support@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Makeup Photo support", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		options.findViewById(R.id.vReset).performClick();
		assertEquals("Done", ShadowToast.getTextOfLatestToast());

		// signed out: Login, no share button; the Google and Instagram rows hidden
		assertEquals("Login", ((Button) options.findViewById(R.id.btFacebook)).getText().toString());
		for (int id : new int[] {R.id.btFbShare, R.id.vGPlus, R.id.vInsta})
			assertEquals(View.GONE, options.findViewById(id).getVisibility());
		ConnectivityManager cm = (ConnectivityManager) options.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network, the Facebook button ends in the no-connection toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		options.findViewById(R.id.btFacebook).performClick();
		assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void legalPagesAndAboutShowTheirContentWithAWayBack() throws Exception {
		TestApp.startHome();
		for (String key : new String[] {"LegalNotices", "PrivacyPolicy"}) {
			InAppBrowser browser = open(InAppBrowser.class, "WebUrl", key);
			String url = shadowOf((WebView) browser.findViewById(R.id.wvPage)).getLastLoadedUrl();
			// Each WebUrl key is loaded as the HTML page of the same name under the app's asset
			// pages folder.
			assertEquals("file:///android_asset/pages/" + key + ".html", url);
			browser.findViewById(R.id.vBack).performClick();
			assertTrue(browser.isFinishing());
		}
		AppAbout about = open(AppAbout.class, "Mode", "Start");
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tvMessage)).getText().toString());
		about.findViewById(R.id.vBack).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void moreAppsRowsInstallOrOpen() throws Exception {
		TestApp.startHome();
		AppMore more = open(AppMore.class, "Mode", null);
		ViewGroup rows = more.findViewById(R.id.appsFeed);
		ViewGroup first = (ViewGroup) rows.getChildAt(0);
		// Row children are 0 the icon, 1 the name and 2 the button, and the tests rely on that
		// order.
		assertEquals("BestieCam - Selfie Beauty", ((TextView) first.getChildAt(1)).getText().toString());
		assertEquals("PhotoWonder - Collage Maker", ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(1)).getText().toString());
		Button button = (Button) first.getChildAt(2);
		assertEquals("Install", button.getText().toString());
		assertEquals("market://details?id=com.example.android.BestieCam", click(more, button).getDataString());

		// once installed, the row opens the app
		String pkg = "com.example.android.BestieCam";
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(more.getPackageManager()).installPackage(info);
		// installed with no launcher activity: Open stays on this screen
		more = Robolectric.buildActivity(AppMore.class).setup().get();
		button = (Button) ((ViewGroup) ((ViewGroup) more.findViewById(R.id.appsFeed)).getChildAt(0)).getChildAt(2);
		assertNull(click(more, button));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new android.content.pm.ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".Main";
		// A MAIN/LAUNCHER resolve entry for the package is what turns the button into Open and
		// lets it start that package.
		shadowOf(more.getPackageManager()).addResolveInfoForIntent(launcher, ri);
		more = Robolectric.buildActivity(AppMore.class).setup().get();
		button = (Button) ((ViewGroup) ((ViewGroup) more.findViewById(R.id.appsFeed)).getChildAt(0)).getChildAt(2);
		assertEquals("Open", button.getText().toString());
		assertEquals(pkg, click(more, button).getComponent().getPackageName());
	}

	@Test
	public void facebookRequestsCloseTheirLoadingDialog() throws Exception {
		FbMgr.setContext(TestApp.startHome());
		// Each request is checked in turn: the dialog it shows is open at once and closed after
		// settle.
		for (Runnable request : new Runnable[] {() -> FbMgr.getFriendListBG(0, 0, 0), () -> FbMgr.getUserData("me"),
				() -> FbMgr.getUserScore("me"), () -> FbMgr.getAppScores("app")}) {
			request.run();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			TestApp.settle();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}
}
