/*
 * Drives the makeup screen end to end on a drawn face photo. open() draws and stores the photo,
 * starts MakeupStudio on it and picks the own-face look, and helpers such as makeup() and edit()
 * then click through the bars as a user would. The tests check the details dialog, saving, sharing
 * and the back key. They read results from activity fields such as savedPath and faceLandmarks and
 * from Robolectric shadows. The drawn bitmap stays in photo so changed() can compare a saved file
 * against it pixel by pixel.
 */
package com.prinotra.android.YouFace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.photo.prettymakeup.photoeditor.snappycamera.R;
import com.prinotra.android.YouFace.libapi.AppUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SaveShareTest {
	/**
	 * Set by open(), and null until the first open() of a test; open() uses that null to know
	 * whether the home screen still has to be started.
	 */
	MakeupStudio a;
	Bitmap photo;

	@After
	public void dropSaved() { // the app folder outlives the test
		// Only files with the YFace_ prefix are removed, the same prefix the save test expects in
		// the saved name; other files in the folder stay.
		for (File f : new File(AppMain.appFolder).listFiles((d, n) -> n.startsWith("YFace_"))) f.delete();
	}

	/** Opens the screen on a drawn face (skin, eyes, lips) and picks the user's own face look. */
	void open(String coMode) throws Exception {
		// JUnit makes a new instance for each test, so home starts once per test and a second
		// open() in the same test reuses it.
		if (a == null) TestApp.startHome();
		Context app = RuntimeEnvironment.getApplication();
		// 480 x 600 is also the size the save test expects back from the saved file.
		photo = Bitmap.createBitmap(480, 600, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(photo);
		c.drawColor(0xFF3060A0);
		Paint p = new Paint();
		int[][] shapes = { { 0xFFE0AC8C, 90, 100, 390, 500 }, { 0xFFFFFFFF, 157, 236, 213, 264 },
				{ 0xFFFFFFFF, 267, 236, 323, 264 }, { 0xFF402010, 175, 240, 195, 260 }, { 0xFF402010, 285, 240, 305, 260 },
				{ 0xFFB04050, 190, 382, 290, 418 } };
		for (int[] s : shapes) {
			p.setColor(s[0]);
			c.drawOval(s[1], s[2], s[3], s[4], p);
		}
		// Written as a lossless PNG so the loaded photo keeps exactly the drawn pixels that
		// changed() compares against.
		File f = new File(app.getFilesDir(), "face.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A null CoMode opens the default makeup bars and "PH_COSPLAY" the cosplay ones, as the
		// details test shows.
		Intent i = new Intent(app, MakeupStudio.class).putExtra("PhotoFile", f.getPath()).putExtra("CoMode", coMode);
		a = Robolectric.buildActivity(MakeupStudio.class, i).setup().get();
		TestApp.settle();
		tap(((ViewGroup) a.findViewById(R.id.vYouLookBox)).getChildAt(0));
	}

	/** Two parts changed through the editor bars: lipstick colour 3 and eyebrow item 1. */
	void makeup() throws Exception {
		tap(R.id.vMbMakeup);
		edit(R.id.vMkLips, 3);
		edit(R.id.vMkBrow, 1);
	}

	/**
	 * Opens one tool, picks its item-th entry, confirms the sub panel when one appeared, then
	 * closes the editor with Done. The strip must hold more than item children, or getChildAt
	 * gives null and tap throws on it.
	 */
	void edit(int button, int item) throws Exception {
		tap(button);
		TestApp.settle();
		tap(((ViewGroup) a.findViewById(R.id.vEtItemsBox)).getChildAt(item));
		if (a.findViewById(R.id.btSubOK).isShown()) tap(R.id.btSubOK);
		tap(R.id.btEtDone);
	}

	void tap(int id) {
		tap(a.findViewById(id));
	}

	void tap(View v) {
		// Fails if the view is hidden. performClick returns true only when a click listener ran,
		// so tapping a view with no handler fails too.
		assertTrue(v.isShown());
		assertTrue(v.performClick());
	}

	int vis(int id) {
		return a.findViewById(id).getVisibility();
	}

	void back() {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static Dialog dialog() {
		// The most recently created dialog, so call it right after the tap that opens the one
		// wanted.
		return ShadowDialog.getLatestDialog();
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static Bitmap image(View v) {
		// Throws ClassCastException unless the view is an ImageView holding a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
	}

	/** The face thumbnail: a round cut, clear in the corners, filled in the middle. */
	static void assertRound(View iv) {
		Bitmap b = image(iv);
		// Pixel (1,1) must be fully clear and the centre fully opaque, so a square thumbnail fails
		// the first check.
		assertEquals(0, Color.alpha(b.getPixel(1, 1)));
		assertEquals(255, Color.alpha(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)));
	}

	/** Whether the saved photo differs from the drawn one inside the box of landmarks from..to. */
	boolean changed(Bitmap out, int from, int to) {
		// Landmark i sits at m[2i] (x) and m[2i+1] (y) in photo pixels; for 48..59 that reads
		// m[96] to m[119].
		float[] m = a.faceLandmarks;
		// The minimums start high and the maximums at zero so the first landmark sets the box;
		// with from > to the loops run zero times and the result is false.
		float l = 1e9f, t = 1e9f, r = 0, b = 0;
		for (int i = from; i <= to; i++) {
			l = Math.min(l, m[i * 2]); r = Math.max(r, m[i * 2]);
			t = Math.min(t, m[i * 2 + 1]); b = Math.max(b, m[i * 2 + 1]);
		}
		for (int y = (int) t; y <= b; y++)
			for (int x = (int) l; x <= r; x++) {
				int p = out.getPixel(x, y), q = photo.getPixel(x, y);
				// The summed absolute RGB difference must pass 30, with alpha ignored: a pixel off
				// by 20 in red and 15 in blue scores 35 and counts as changed. out must cover the
				// box, which the same-size check in the save test assures.
				if (Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
						+ Math.abs(Color.blue(p) - Color.blue(q)) > 30) return true;
			}
		return false;
	}

	/** The editor is open at one tool: its label and that tool's item strip. */
	void assertTool(String label, String folder) throws Exception {
		assertEquals(label, text(a.findViewById(R.id.tvEtLabel)));
		// The strip holds one item per file in the asset folder, so adding a file there changes
		// the expected count.
		assertEquals(a.getAssets().list(folder).length, ((ViewGroup) a.findViewById(R.id.vEtItemsBox)).getChildCount());
	}

	void assertSharesSaved(Intent i) {
		// Sharing may go through a chooser; the real send intent is then taken from EXTRA_INTENT
		// before its action and stream are checked.
		if (Intent.ACTION_CHOOSER.equals(i.getAction())) i = i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, i.getAction());
		// The stream must be the file URI of the last saved photo, which ties every share to a
		// save.
		assertEquals(Uri.fromFile(new File(a.savedPath)), i.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void detailsShowThePartsInUseAndReopenTheirEditor() throws Exception {
		open(null);
		// The details button stays hidden until some part has been changed.
		assertEquals(View.GONE, vis(R.id.btDetails));
		makeup();
		assertEquals(View.VISIBLE, vis(R.id.btDetails));
		tap(R.id.btDetails);
		TestApp.settle();
		Dialog d = dialog();
		assertRound(d.findViewById(R.id.ivThumb));
		ImageView lips = (ImageView) d.findViewById(R.id.ivLips);
		// Lip colour 3, picked in makeup(), must come back as the multiply colour of the lips
		// preview tint.
		assertEquals(Helpers.lipColors[3], ((LightingColorFilter) lips.getColorFilter()).getColorMultiply());
		assertNotNull(image(d.findViewById(R.id.ivEyebrow)));
		tap(d.findViewById(R.id.btEyebrow));
		TestApp.settle();
		// Tapping a part in the details dialog closes the dialog and reopens that part's editor.
		assertFalse(d.isShowing());
		assertEquals(View.VISIBLE, vis(R.id.vEtBotBrow));
		assertTool("Eyebrow Makeup", "eyes_eyebrow");

		// Reopening in cosplay mode reuses home; there the details list cosplay parts, and the
		// eyes button leads to the cosplay eyes editor.
		open("PH_COSPLAY");
		tap(R.id.vMbMakeup);
		edit(R.id.vCsEyesMask, 1);
		edit(R.id.vCsMouLips, 2);
		tap(R.id.btDetails);
		TestApp.settle();
		d = dialog();
		assertRound(d.findViewById(R.id.ivThumb));
		assertNotNull(image(d.findViewById(R.id.ivCosLips)));
		tap(d.findViewById(R.id.btCosEyes));
		TestApp.settle();
		assertEquals(View.VISIBLE, vis(R.id.vEtBotCosplay));
		assertTool("Eyes Cosplay", "cosplay_eyes");
	}

	@Test
	public void saveWritesAllThatShowsAndLaterSavesOverwrite() throws Exception {
		open(null);
		makeup();
		tap(R.id.vMbAcce);
		tap(R.id.vDcMagaz); // locked: unlocked by rating, as a user does
		tap(dialog().findViewById(R.id.btRate));
		edit(R.id.vDcMagaz, 1);
		tap(R.id.btSave);
		TestApp.settle();

		File f = new File(a.savedPath);
		// Twelve digits follow the YFace_ prefix that dropSaved() relies on.
		assertTrue(f.getName().matches("YFace_\\d{12}\\.png"));
		assertEquals(new File(AppMain.appFolder), f.getParentFile());
		// The saved path must also be handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(a.savedPath));
		assertEquals(View.VISIBLE, vis(R.id.saveLayout));
		assertEquals("Saved in: " + AppMain.appFolder, text(a.findViewById(R.id.tvSvFolder)));
		assertEquals("File: " + f.getName(), text(a.findViewById(R.id.tvSvFile)));
		// The logo in the latest dialog must have the same round cut as the face thumbnail.
		assertRound(dialog().findViewById(R.id.ivLogo));

		Bitmap out = BitmapFactory.decodeFile(a.savedPath);
		// The saved photo keeps the 480 x 600 input size, so changed() can compare it with photo
		// pixel for pixel.
		assertEquals(photo.getWidth(), out.getWidth());
		assertEquals(photo.getHeight(), out.getHeight());
		// Landmarks 48..59 and 17..21 are the ranges the test labels lips and eyebrow; each must
		// differ from the drawn photo somewhere in its box.
		assertTrue("lips", changed(out, 48, 59));
		assertTrue("eyebrow", changed(out, 17, 21));
		// Pixel (2,2) must equal the first pixel of main_covers/Glam.png, so the item chosen with
		// edit(R.id.vDcMagaz, 1) is drawn into the saved file.
		assertEquals("cover", BitmapFactory.decodeStream(a.getAssets().open("main_covers/Glam.png")).getPixel(0, 0),
				out.getPixel(2, 2));

		// Counting the files before the second save shows whether that save adds a file or
		// replaces one.
		int files = f.getParentFile().list().length;
		tap(R.id.btSvDone);
		tap(R.id.btSave);
		TestApp.settle();
		// The same path and the same count mean a later save writes over the earlier file.
		assertEquals(f.getPath(), a.savedPath);
		assertEquals(files, f.getParentFile().list().length);
	}

	@Test
	public void shareSavesAndThePanelSharesTheSavedPhoto() throws Exception {
		open(null);
		makeup();
		tap(R.id.btShare);
		TestApp.settle();
		// Share writes the photo first, so savedPath exists before any share intent starts.
		assertTrue(new File(a.savedPath).exists());
		assertSharesSaved(shadowOf(a).getNextStartedActivity());

		tap(R.id.btSave);
		TestApp.settle();
		// From the save panel, the more button shares that same saved file.
		tap(R.id.btSvShmore);
		assertSharesSaved(shadowOf(a).getNextStartedActivity());
		PackageInfo insta = new PackageInfo();
		insta.packageName = "com.instagram.android";
		// Once this package is installed, the button's intent must carry it as its target package.
		shadowOf(a.getPackageManager()).installPackage(insta);
		tap(R.id.btSvInsta);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("com.instagram.android", i.getPackage());
		assertSharesSaved(i);

		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the button only shows a toast; the original network is restored
		// for the next tap.
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(R.id.btSvFacebook);
		assertEquals("No Internet connection!", ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(online);
		// comment is private, so reflection reads what the screen passed on.
		Field comment = MakeupStudio.class.getDeclaredField("comment");
		comment.setAccessible(true);
		tap(R.id.btSvFacebook); // empty comment: the default one goes to FbMgr
		assertEquals(AppUtil.getStringRS(com.makeup.sdk.R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Title),
				comment.get(a));
	}

	@Test
	public void backClosesEditorThenPanelThenAsksToSaveChanges() throws Exception {
		open(null);
		makeup();
		tap(R.id.vMkLips);
		TestApp.settle();
		// The first back closes the open editor without leaving the screen.
		back();
		assertEquals(View.GONE, vis(R.id.editorLayout));
		tap(R.id.btSave);
		TestApp.settle();
		// With the save panel open, back closes only the panel and the activity keeps running.
		back();
		assertEquals(View.GONE, vis(R.id.saveLayout));
		assertFalse(a.isFinishing());

		edit(R.id.vMkLips, 5); // unsaved again
		// An unsaved change makes back ask before leaving.
		back();
		Dialog d = dialog();
		assertEquals("Save change?", text(d.findViewById(R.id.tvTitle)));
		// Cancel dismisses the question and keeps the screen; No on the next question leaves
		// without saving.
		tap(d.findViewById(R.id.btCancel));
		assertFalse(d.isShowing());
		assertFalse(a.isFinishing());
		back();
		tap(dialog().findViewById(R.id.btNo));
		assertTrue(a.isFinishing());

		// This second open() reuses the home screen started by the first.
		open(null);
		makeup();
		back();
		// OK saves, shows a toast and finishes, and the saved file holds the lip change.
		tap(dialog().findViewById(R.id.btOK));
		TestApp.settle();
		assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertTrue(changed(BitmapFactory.decodeFile(a.savedPath), 48, 59));
	}
}
