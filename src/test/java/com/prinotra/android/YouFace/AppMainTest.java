/*
 * Robolectric tests drive AppMain through its start-up permission request, entry buttons,
 * launch-count dialogs, intents from other apps, back-press exit and reminder alarm. They also
 * check libapi helpers against a generated photo. The tests read and seed the same
 * SharedPreferences file that PrefSave writes, so the keys used here must match the app's. Most
 * tests begin with TestApp.startHome and use started to pop and check the next activity that
 * AppMain launched.
 */
package com.prinotra.android.YouFace;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.photo.prettymakeup.photoeditor.snappycamera.R;
import com.prinotra.android.YouFace.libapi.AppUtil;
import com.prinotra.android.YouFace.libapi.BitmapHelper;
import com.prinotra.android.YouFace.libapi.ResMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppMainTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Same file name and mode as PrefSave.init, so the counters the app stores can be read and
	 * seeded here.
	 */
	final SharedPreferences prefs = app.getSharedPreferences("PrefSave", Context.MODE_PRIVATE);

	@Test
	public void startsWithStoragePermissionAndShowsHome() throws Exception {
		AppMain main = TestApp.startHome();

		// All five home entries must have click listeners once the storage permission is in place.
		for (int id : new int[] {R.id.ivPhotoMakeup, R.id.ivPhotoCosplay, R.id.ivGallery, R.id.ivSelfieMakeup, R.id.btMore}) {
			assertTrue(main.findViewById(id).hasOnClickListeners());
		}
		// initApp copied the facial model and, once the engine had read it, removed the unzipped copy
		File files = main.getFilesDir();
		assertTrue(new File(files, "frontalface.xml").exists());
		assertFalse(new File(files, "Venus").exists());
		assertFalse(main.isFinishing());
	}

	@Test
	public void asksForStorageThenStartsOrClosesOnTheAnswer() throws Exception {
		TestApp.noServer();
		// Each pass builds a fresh AppMain. Request code 2001 is the storage request, and the
		// gallery entry has no listener until the answer arrives.
		for (int answer : new int[] {PERMISSION_GRANTED, PERMISSION_DENIED}) {
			AppMain main = Robolectric.buildActivity(AppMain.class).setup().get();
			ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
			assertEquals(2001, asked.requestCode);
			assertFalse(main.findViewById(R.id.ivGallery).hasOnClickListeners());
			main.onRequestPermissionsResult(2001, asked.requestedPermissions, new int[] {answer});
			TestApp.settle();
			// A grant wires up the entries and keeps the screen open; a denial finishes AppMain.
			// Either way, a toast reports which happened.
			assertEquals(answer == PERMISSION_GRANTED, main.findViewById(R.id.ivGallery).hasOnClickListeners());
			assertEquals(answer == PERMISSION_DENIED, main.isFinishing());
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith(answer == PERMISSION_GRANTED ? "Permission granted" : "Permission rejected"));
		}
	}

	@Test
	public void entriesOpenTheirScreensAndLoveDialogOpensTheStore() throws Exception {
		AppMain main = TestApp.startHome();
		ShadowActivity home = shadowOf(main);
		main.findViewById(R.id.ivPhotoMakeup).performClick();
		// Both editor entries open MakeupStudio, and only the CoMode extra tells the makeup mode
		// from the cosplay mode.
		assertEquals("PH_MAKEUP", started(home, MakeupStudio.class).getStringExtra("CoMode"));
		main.findViewById(R.id.ivPhotoCosplay).performClick();
		assertEquals("PH_COSPLAY", started(home, MakeupStudio.class).getStringExtra("CoMode"));
		main.findViewById(R.id.ivGallery).performClick();
		assertEquals("Start", started(home, GalleryPhotos.class).getStringExtra("Mode"));
		main.findViewById(R.id.ivSelfieMakeup).performClick();
		started(home, BeautyCamera.class);

		// without the camera permission the selfie entry asks for it (2002) and opens the camera once allowed
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		main.findViewById(R.id.ivSelfieMakeup).performClick();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, home.getNextStartedActivity().getAction());
		assertEquals(2002, home.getLastRequestedPermission().requestCode);
		main.onRequestPermissionsResult(2002, new String[] {Manifest.permission.CAMERA}, new int[] {PERMISSION_GRANTED});
		started(home, BeautyCamera.class);

		// btMore is answered No and ivAvatar is answered OK, each on the love dialog. Only OK
		// leaves a store intent, so exactly one ACTION_VIEW for the app's own store page follows,
		// and then nothing.
		for (int id : new int[] {R.id.btMore, R.id.ivAvatar}) {
			main.findViewById(id).performClick();
			Dialog love = ShadowDialog.getLatestDialog();
			assertTrue(love.isShowing());
			love.findViewById(id == R.id.btMore ? R.id.btNo : R.id.btOK).performClick();
			assertFalse(love.isShowing());
		}
		Intent store = home.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.prinotra.android.YouFace", store.getDataString());
		assertNull(home.getNextStartedActivity());
	}

	/**
	 * Pops the next started intent, fails unless it targets screen, and returns the intent so its
	 * extras can be checked.
	 */
	static Intent started(ShadowActivity home, Class<?> screen) {
		Intent intent = home.getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Starts AppMain again (the storage permission kept) and returns the title of the dialog it shows, or null. */
	String launch() {
		Robolectric.buildActivity(AppMain.class).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ivStarLove exists only in the love dialog's layout, so its presence labels that dialog;
		// other dialogs are told apart by their trimmed tvTitle.
		if (dialog.findViewById(R.id.ivStarLove) != null) return "love";
		TextView title = dialog.findViewById(R.id.tvTitle);
		return title == null ? null : title.getText().toString().trim();
	}

	@Test
	public void launchCountersDecideLoveAndUpdateDialogs() throws Exception {
		TestApp.startHome();
		// The first start stores the install time once and counts launch 1.
		long installed = prefs.getLong("App_Install_Time", 0);
		assertTrue(installed > 0);
		assertEquals(1, prefs.getInt("App_Launch_Total", 0));

		// online: the love dialog on every 15th launch
		prefs.edit().putInt("App_Launch_Total", 14).commit();
		assertEquals("love", launch());

		// offline: the update dialog from the 20th offline launch in a row, forced from the 5th such
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Starting from an offline count of 18, the next launch makes 19 and shows no titled
		// dialog. The launch after that makes 20 and shows the update dialog with OK still
		// visible, and it records 1 in App_ShowForce_Count.
		prefs.edit().putInt("App_Offline_Count", 18).commit();
		assertNull(launch());
		assertEquals("Checking for Update", launch());
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, update.findViewById(R.id.btOK).getVisibility());
		assertEquals(1, prefs.getInt("App_ShowForce_Count", 0));
		// Seeding 3 makes the next update dialog the 4th, which still has OK. The 5th hides OK, so
		// that dialog cannot be dismissed. Four offline launches took the streak from 18 to 22.
		prefs.edit().putInt("App_ShowForce_Count", 3).commit();
		launch();
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.btOK).getVisibility());
		launch();
		Dialog forced = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, forced.findViewById(R.id.btOK).getVisibility());
		assertEquals(5, prefs.getInt("App_ShowForce_Count", 0));
		assertEquals(22, prefs.getInt("App_Offline_Count", 0));

		// an online launch ends the streak; the install time was stored once
		shadowOf(cm).setActiveNetworkInfo(online);
		launch();
		// The six launches since the seeded 14 bring the total to 20, and an online launch resets
		// both offline counters to 0.
		assertEquals(0, prefs.getInt("App_Offline_Count", -1));
		assertEquals(0, prefs.getInt("App_ShowForce_Count", -1));
		assertEquals(20, prefs.getInt("App_Launch_Total", 0));
		assertEquals(installed, prefs.getLong("App_Install_Time", 0));
		TestApp.settle();
	}

	@Test
	public void imageFromAnotherAppOpensTheEditorOtherTypesClose() throws Exception {
		TestApp.startHome();
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// Both VIEW and EDIT of an image type hand the content Uri to MakeupStudio in EXTERNAL
		// mode.
		for (String action : new String[] {Intent.ACTION_VIEW, Intent.ACTION_EDIT}) {
			AppMain main = Robolectric.buildActivity(AppMain.class, new Intent(action).setDataAndType(photo, "image/jpeg")).setup().get();
			Intent editor = started(shadowOf(main), MakeupStudio.class);
			assertEquals("EXTERNAL", editor.getStringExtra("CoMode"));
			assertEquals(photo, editor.getData());
		}
		// A non-image type only gets a toast, and AppMain finishes without opening anything.
		AppMain main = Robolectric.buildActivity(AppMain.class, new Intent(Intent.ACTION_VIEW).setDataAndType(photo, "text/plain")).setup().get();
		assertEquals("Action is not supported!", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		TestApp.settle();
	}

	@Test
	public void backTwiceSchedulesTheReminderThatPostsANotification() throws Exception {
		AppMain main = TestApp.startHome();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The first back press only warns and schedules nothing. The second press finishes AppMain
		// and leaves one wake-up alarm.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		assertNull(shadowOf(am).peekNextScheduledAlarm());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(main.isFinishing());

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// Firing the alarm and then idling the main looper lets the notification be posted. Its
		// text must be one of the eight strings that AppUtil.getStringRS returns for these ids.
		shadowOf(am).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String text = shadowOf(nm).getNotification(0).extras.getCharSequence("android.text").toString();
		List<String> reminders = new ArrayList<>();
		for (int id : new int[] {com.makeup.sdk.R.style.Base_TextAppearance_AppCompat_Title, com.makeup.sdk.R.style.Base_TextAppearance_AppCompat_Title_Inverse,
				com.makeup.sdk.R.style.Base_TextAppearance_AppCompat_Tooltip, com.makeup.sdk.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Menu,
				com.makeup.sdk.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle, com.makeup.sdk.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse,
				com.makeup.sdk.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Title, com.makeup.sdk.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse})
			reminders.add(AppUtil.getStringRS(id));
		assertTrue(text, reminders.contains(text));
	}

	@Test
	public void helpersDecodeWithinSizeTurnUprightAndListAssetsSorted() throws Exception {
		TestApp.startHome();
		// A 1001 by 601 blue photo with a red band over its left 100 columns is saved as JPEG, so
		// its sizes are known and the band shows which side ends up where.
		Bitmap photo = Bitmap.createBitmap(1001, 601, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(photo).drawRect(0, 0, 100, 601, red);
		File jpg = new File(app.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		Bitmap fit = BitmapHelper.decodeBitmapFromFile(jpg.getPath(), 500, 500);
		// Sample size 2 would give 501 columns, just over the 500 bound, as the next check shows.
		// So a fit within 500 by 500 has to shrink further while staying wider than 250.
		assertTrue(fit.getWidth() <= 500 && fit.getHeight() <= 500 && fit.getWidth() > 250);
		assertEquals(501, BitmapHelper.decodeBitmapFromFile(jpg.getPath(), 2).getWidth());

		ExifInterface exif = new ExifInterface(jpg.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		// EXIF rotate 90 swaps the sides, so 1001 by 601 comes back 601 wide and 1001 tall.
		Bitmap upright = BitmapHelper.modifyOrientation(BitmapHelper.decodeBitmapFromFile(jpg.getPath(), 1), jpg.getPath());
		assertEquals(601, upright.getWidth());
		assertEquals(1001, upright.getHeight());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_FLIP_HORIZONTAL);
		exif.saveAttributes();
		Bitmap mirrored = BitmapHelper.decodeBitmapFromFile(jpg.getPath(), 1);
		// For a horizontal flip, modifyOrientation hands back the same bitmap object, and the red
		// band from the left edge must then read at column 1000.
		assertSame(mirrored, BitmapHelper.modifyOrientation(mirrored, jpg.getPath()));
		assertTrue(Color.red(mirrored.getPixel(1000, 0)) > 200);

		List<String> list = new ArrayList<>();
		// getFolderFiles must return entries already in name order, each prefixed with the folder
		// and a slash.
		ResMgr.getFolderFiles("beauty_texel_ics", list);
		String[] sorted = list.toArray(new String[0]);
		Arrays.sort(sorted);
		assertEquals(Arrays.asList(sorted), list);
		assertTrue(list.size() >= 2 && list.get(0).startsWith("beauty_texel_ics/"));
	}
}
