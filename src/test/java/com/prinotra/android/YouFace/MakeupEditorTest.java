/*
 * Exercises MakeupStudio's editors on a face drawn in code, working them through clicks as a user
 * would. open draws the face from ovals, saves it as a PNG and opens the studio on it. It keeps
 * the activity, its MakeupView and the right-bar slider in static fields that all the helpers
 * share. click, item, slide and touch each act and then idle the main looper so the result is
 * rendered. Tests read the native photo slots through slot and compare before and after bitmaps
 * with changedOnlyIn, over rectangles that part builds from the view's landmarks.
 */
package com.prinotra.android.YouFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.photo.prettymakeup.photoeditor.snappycamera.R;
import com.prinotra.android.YouFace.libapi.BitmapHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;

/** The makeup editors and looks, run from MakeupStudio's buttons on a drawn face. */
@RunWith(RobolectricTestRunner.class)
public class MakeupEditorTest {
	/**
	 * These are static so the static helpers can reach them, and each test calls open first to set
	 * them.
	 */
	static MakeupStudio s;
	static MakeupView v;
	static SkinSlider slider;

	// Opens MakeupStudio on a face: skin, brows, eyes, lips, teeth, a spot on the cheek, dark hair.
	static void open(String coMode) throws Exception {
		TestApp.startHome();
		MakeupStudio.makeupLookPending = MakeupStudio.cosplayLookPending = true; // as in a new process
		// Runnable::run makes every AsyncTask run at once on the calling thread, so background
		// work has finished by the time setup returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Bitmap b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(0xFF466EA0);
		// Each row is colour, left, top, right, bottom; they are drawn in order, so later ovals
		// paint over earlier ones.
		int[][] ovals = { { 0xFF1E1E22, 100, 100, 500, 500 }, { 0xFFE1AC8C, 130, 160, 470, 600 }, { 0xFF462D1E, 180, 288, 282, 300 },
				{ 0xFF462D1E, 318, 288, 420, 300 }, { Color.WHITE, 200, 336, 260, 356 }, { Color.WHITE, 339, 336, 399, 356 },
				{ 0xFFB9555A, 246, 488, 354, 532 }, { 0xFFF0EBE1, 262, 500, 338, 510 }, { 0xFF785032, 211, 416, 219, 424 } };
		Paint p = new Paint();
		for (int[] o : ovals) {
			p.setColor(o[0]);
			c.drawOval(o[1], o[2], o[3], o[4], p);
		}
		String path = RuntimeEnvironment.getApplication().getCacheDir() + "/face.png";
		BitmapHelper.saveBitmapPNG(b, path);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MakeupStudio.class).putExtra("PhotoFile", path);
		s = Robolectric.buildActivity(MakeupStudio.class, coMode == null ? intent : intent.putExtra("CoMode", coMode)).setup().get();
		idle();
		// v is the MakeupView among photoLayout's children; if none is found, v keeps its value
		// from an earlier test.
		for (int i = 0; i < s.photoLayout.getChildCount(); i++)
			if (s.photoLayout.getChildAt(i) instanceof MakeupView) v = (MakeupView) s.photoLayout.getChildAt(i);
		slider = (SkinSlider) ((ViewGroup) s.findViewById(R.id.vEtRightBar)).getChildAt(0);
	}

	static void idle() {
		// Runs the main-looper tasks that fall due within the next 200 ms, delayed posts included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static void click(int id) {
		s.findViewById(id).performClick();
		idle();
	}

	static void item(int i) {
		((ViewGroup) s.findViewById(R.id.vEtItemsBox)).getChildAt(i).performClick();
		idle();
	}

	// Sets the right bar's slider as a drag ending there does.
	static void slide(int value) {
		slider.setNewProgress(value);
		// ACTION_CANCEL ends the gesture after the value is set, the same order that a finished
		// drag gives.
		slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		idle();
	}

	// A touch on the photo at photo pixel (x, y), as the activity gets it.
	static void touch(int action, float x, float y) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// k is the scale that fits the 600×800 photo inside the view, with the photo centred. For
		// a 360×640 view, k = min(0.6, 0.8) = 0.6, the photo is drawn 360×480 starting 80 px down,
		// and photo point (100, 200) lands at (at[0] + 60, at[1] + 200).
		float k = Math.min((float) v.getWidth() / 600, (float) v.getHeight() / 800);
		s.onTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + (v.getWidth() - 600 * k) / 2 + x * k, at[1] + (v.getHeight() - 800 * k) / 2 + y * k, 0));
		idle();
	}

	/**
	 * Tests use slot 2 as the editor's working image and slot 1 as the image that Done keeps; in
	 * the looks test, slot 0 stays the photo as loaded.
	 */
	static Bitmap slot(int n) {
		// The bitmap is 600×800, the face photo's size, which changedOnlyIn scans pixel by pixel.
		Bitmap b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
		Helpers.nativeGetPhoto(b, n);
		return b;
	}

	// Landmarks from to to (excluded), grown by grow face widths.
	static RectF part(int from, int to, float grow) {
		// Landmarks are stored as x, y pairs, so landmark i is at l[2i], l[2i + 1].
		float[] l = v.landmarks;
		RectF r = new RectF(l[from * 2], l[from * 2 + 1], l[from * 2], l[from * 2 + 1]);
		for (int i = from; i < to; i++) r.union(l[i * 2], l[i * 2 + 1]);
		// The margin unit is l[138] - l[136], the x distance from landmark 68 to landmark 69; with
		// grow .1 and a unit of 200 px, each side moves out 20 px.
		r.inset(-grow * (l[138] - l[136]), -grow * (l[138] - l[136]));
		return r;
	}

	// Asserts that b differs from a in each of the parts and nowhere else.
	static void changedOnlyIn(Bitmap a, Bitmap b, RectF... parts) {
		int[] in = new int[parts.length + 1];
		for (int y = 0; y < 800; y++)
			for (int x = 0; x < 600; x++) {
				// Each pixel counts toward the first part that contains it, so overlapping parts
				// never count it twice; index parts.length collects the pixels that lie outside
				// all parts.
				int i = 0;
				while (i < parts.length && !parts[i].contains(x, y)) i++;
				if (a.getPixel(x, y) != b.getPixel(x, y)) in[i]++;
			}
		// Each part needs more than 50 changed pixels, so a few stray changes cannot pass, while a
		// single change outside every part fails.
		for (int i = 0; i < parts.length; i++) assertTrue("changed in " + parts[i] + ": " + in[i], in[i] > 50);
		assertEquals("changed elsewhere", 0, in[parts.length]);
	}

	// The lock's share dialog is open: unlock as a user does, by rating.
	static void unlockBySharing() {
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btRate).performClick();
		idle();
	}

	/**
	 * Clicks the i-th look without idling; look 0 restores the photo as loaded.
	 */
	static void look(int i) {
		((ViewGroup) s.findViewById(R.id.vYouLookBox)).getChildAt(i).performClick();
	}

	@Test
	public void eyebrowItemColourCleaningKeepAndUndo() throws Exception {
		open(null);
		click(R.id.vMkBrow);
		Bitmap start = slot(2);
		assertEquals(50, slider.getProgress());
		item(1);
		slide(70);
		Bitmap brow = slot(2);
		changedOnlyIn(start, brow, part(17, 22, .1f), part(22, 27, .1f));
		click(R.id.btSubOK);
		click(R.id.vEtBrowTexel); // the tool again: its value and its item come back
		assertEquals(70, slider.getProgress());
		ViewGroup box = s.findViewById(R.id.vEtItemsBox);
		assertEquals(box.getChildAt(1), box.getTag());
		item(2);
		click(R.id.btSubCancel);
		// Cancel after choosing item 2 leaves slot 2 equal to what OK kept.
		assertTrue(brow.sameAs(slot(2)));
		click(R.id.vEtBrowColor);
		item(7);
		changedOnlyIn(brow, slot(2), part(17, 22, .1f), part(22, 27, .1f));
		click(R.id.btSubOK);
		Bitmap coloured = slot(2);
		click(R.id.vEtBrowClean);
		slide(100);
		int x = (int) v.landmarks[38], y = (int) v.landmarks[39] + 8; // brow 19
		assertTrue(Color.red(slot(2).getPixel(x, y)) > Color.red(coloured.getPixel(x, y)) + 60);
	}

	@Test
	public void eyesItemsOnBothEyesAndEnlarge() throws Exception {
		open(null);
		click(R.id.vMkEyes);
		for (int id : new int[] { R.id.vEtEyeline, R.id.vEtEyelash, R.id.vEtEyedlid, R.id.vEtEyeshadow, R.id.vEtEyeball, R.id.vEtEyeBig }) {
			Bitmap before = slot(2);
			click(id);
			// Eye enlarge has no items, so it is driven by the slider; the other tools take item
			// 0, and every change must stay inside the two eye areas.
			if (id == R.id.vEtEyeBig) slide(100);
			else item(0);
			changedOnlyIn(before, slot(2), part(36, 42, .12f), part(42, 48, .12f));
			click(R.id.btSubOK);
		}
	}

	@Test
	public void lipstickTeethAndBlusher() throws Exception {
		open(null);
		// Dropping the default look means the lip and teeth changes are measured against the bare
		// photo.
		look(0); // the photo as loaded
		click(R.id.vMkLips);
		Bitmap start = slot(2);
		item(1);
		changedOnlyIn(start, slot(2), part(48, 60, .01f));
		assertEquals(Helpers.lipColors[1], v.lipsMakeup.getLipColor());
		click(R.id.btSubOK);
		Bitmap lips = slot(2);
		click(R.id.vEtTeethWhiten);
		slide(100);
		changedOnlyIn(lips, slot(2), part(60, 68, .01f));
		click(R.id.btEtDone);
		// Done commits to slot 1, and blusher is then checked in slot 2 against that, in landmark
		// ranges 0–8 and 8–16 with no margin.
		Bitmap done = slot(1);
		click(R.id.vMkBlush);
		item(0);
		changedOnlyIn(done, slot(2), part(0, 9, 0), part(8, 17, 0));
	}

	@Test
	public void hairStyleColourAndHueOnceUnlocked() throws Exception {
		open(null);
		click(R.id.vMkHair);
		unlockBySharing();
		click(R.id.vMkHair);
		Bitmap start = slot(2);
		item(0);
		// Hair may change across the full width, down to 150 px below landmark 8's y.
		RectF head = new RectF(0, 0, 600, v.landmarks[17] + 150);
		changedOnlyIn(start, slot(2), head);
		click(R.id.btSubOK);
		Bitmap styled = slot(2);
		click(R.id.vEtHairColor);
		item(5);
		changedOnlyIn(styled, slot(2), head);
		// (300, 110) lies in the first oval that open draws, above the skin oval, and (300, 400)
		// lies on the skin, which the hue change must leave alone.
		int red = slot(2).getPixel(300, 110);
		slide(60); // hue 216: blue
		int blue = slot(2).getPixel(300, 110);
		assertTrue(Color.red(red) > Color.blue(red) && Color.blue(blue) > Color.red(blue));
		assertEquals(styled.getPixel(300, 400), slot(2).getPixel(300, 400));
	}

	@Test
	public void jewelryFollowsKeyPointsAndCoverLiesOverThePhoto() throws Exception {
		open(null);
		click(R.id.vMkJewel);
		int[] tools = { R.id.vEtJewelEar, R.id.vEtJewelHBand, R.id.vEtJewelNeckle };
		RectF[][] places = { { part(0, 4, .12f), part(13, 17, .12f) }, { part(17, 27, .4f) }, { part(6, 11, .5f) } };
		for (int i = 0; i < 3; i++) {
			Bitmap before = slot(2);
			click(tools[i]);
			item(0);
			changedOnlyIn(before, slot(2), places[i]);
			click(R.id.btSubOK);
		}
		click(R.id.vEtJewelEar); // with the key points shown, dragging jaw point 1 moves the left earring
		Bitmap before = slot(2);
		float x = v.landmarks[2], y = v.landmarks[3];
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x - 20, y + 30);
		touch(MotionEvent.ACTION_UP, x - 20, y + 30);
		// Landmark 1's y must follow the drag to within 2 px, and the changes must stay in a band
		// on the left half around it.
		assertEquals(y + 30, v.landmarks[3], 2);
		changedOnlyIn(before, slot(2), new RectF(0, y - 60, 300, y + 120));
		click(R.id.btEtDone);
		click(R.id.vDcEyeglass);
		before = slot(2);
		item(0);
		changedOnlyIn(before, slot(2), part(36, 48, .3f));
		click(R.id.btEtDone);
		click(R.id.vDcMagaz);
		unlockBySharing();
		click(R.id.vDcMagaz);
		assertEquals(View.GONE, s.findViewById(R.id.btSubOK).getVisibility()); // with its words
		ArrayList<View> words = new ArrayList<>();
		for (String word : new String[] { "Apply", "Cancel" })
			s.getWindow().getDecorView().findViewsWithText(words, word, View.FIND_VIEWS_WITH_TEXT);
		for (View word : words)
			assertFalse(word.isShown());
		before = slot(2);
		item(1);
		assertTrue(before.sameAs(slot(2)) && before.sameAs(v.photoBitmap)); // the cover lies over the photo ...
		v.renderOutput(); // ... until the output is rendered
		assertNotEquals(before.getPixel(5, 5), v.photoBitmap.getPixel(5, 5));
	}

	@Test
	public void doneKeepsCancelAndBackDrop() throws Exception {
		open(null);
		Bitmap photo = slot(1);
		click(R.id.vMkLips);
		item(0);
		click(R.id.btEtCancel);
		assertTrue(photo.sameAs(slot(1)) && photo.sameAs(v.photoBitmap));
		click(R.id.vMkEyes);
		click(R.id.vEtEyeball);
		item(0);
		// Back while an eyeball item is previewed drops the change: the photo is unchanged and the
		// eyeball bitmap is cleared.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(photo.sameAs(slot(1)) && photo.sameAs(v.photoBitmap));
		assertNull(v.eyesMakeup.getEyeballBitmap());
		click(R.id.vMkLips);
		item(0);
		click(R.id.btEtDone);
		// Only Done writes the lips into slot 1, and after it photoBitmap equals slot 1 again.
		changedOnlyIn(photo, slot(1), part(48, 60, .01f));
		assertTrue(slot(1).sameAs(v.photoBitmap));
	}

	@Test
	public void looksLoadFromTheirFilesAndEntryZeroResets() throws Exception {
		open(null); // Lifetime, the default look, loads after detection
		// The default look changes slot 1 only within all landmarks 0–67 plus a .1 margin, and
		// look 0 then resets the lip colour to white.
		assertEquals(0xFFC2185B, v.lipsMakeup.getLipColor());
		assertNotNull(v.browMakeup.getEyebrowBitmap());
		Bitmap photo = slot(0);
		changedOnlyIn(photo, slot(1), part(0, 68, .1f));
		look(0);
		assertTrue(photo.sameAs(slot(1)));
		assertEquals(Color.WHITE, v.lipsMakeup.getLipColor());
		look(5); // Pink: lips and hair colour, no eyebrow
		assertEquals(0xFFF06292, v.lipsMakeup.getLipColor());
		assertNull(v.browMakeup.getEyebrowBitmap());
		assertNotEquals(photo.getPixel(300, 110), slot(1).getPixel(300, 110));
	}
}
