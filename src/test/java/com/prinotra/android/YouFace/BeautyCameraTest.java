/*
 * Robolectric tests run BeautyCamera on saved beauty settings and check what its renderer's filter
 * does to small synthetic frames. They also cover bar switching, the timer, the shutter keys,
 * photo saving and camera switching. open seeds the settings through PrefSave before building the
 * activity, because the camera reads them on start. Private state is reached by reflection
 * (cameraRender's filter and showOriginal, and cameraHelper's Camera), so those field names are
 * part of what the tests depend on.
 */
package com.prinotra.android.YouFace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.photo.prettymakeup.photoeditor.snappycamera.R;
import com.prinotra.android.YouFace.libapi.PrefSave;
import com.texelgl.CameraHelper;
import com.texelgl.TexelFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class BeautyCameraTest {
	/**
	 * Frame size for the synthetic pixel arrays: W columns by H rows.
	 */
	static final int W = 64, H = 48;
	BeautyCamera cam;

	void open(int level, int filter, int whiten) throws Exception {
		TestApp.startHome();
		PrefSave.setInt("Camera_Beauty_Level", level);
		PrefSave.setInt("Camera_Beauty_Filter", filter);
		PrefSave.setInt("Camera_Whiten_Value", whiten);
		cam = Robolectric.buildActivity(BeautyCamera.class).setup().get();
		TestApp.settle();
	}

	<T extends View> T view(int id) {
		return cam.findViewById(id);
	}

	String message() {
		return ((TextView) view(R.id.tvMessage)).getText().toString();
	}

	static boolean touch(View v, int action, float x) {
		// Touches at half the view's height, so only x picks the spot, as on a SeekBar's track.
		return v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, v.getHeight() / 2f, 0));
	}

	Object render(String field) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(cam, "cameraRender"), field);
	}

	// What the preview shows for a frame.
	int[] preview(int[] px) {
		// Runs the renderer's current filter on a copy of px, giving the pixels the preview would
		// draw for that frame.
		return filtered(px, (TexelFilter) render("filter"));
	}

	Camera camera() {
		return ((CameraHelper) ReflectionHelpers.getField(cam, "cameraHelper")).getCamera();
	}

	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	// Noisy skin tones with a dark band at the left.
	static int[] sample() {
		// A fixed seed gives the same noisy frame on every call, so two calls can be compared
		// pixel for pixel.
		Random rnd = new Random(5);
		int[] px = new int[W * H];
		// Columns 0 to 15 form a dark band. The other columns have red 180 to 219, green 130 to
		// 169 and blue 110.
		for (int i = 0; i < px.length; i++)
			px[i] = i % W < 16 ? 0xff282020 : 0xff000000 | (180 + rnd.nextInt(40)) << 16 | (130 + rnd.nextInt(40)) << 8 | 110;
		return px;
	}

	static int[] filtered(int[] px, TexelFilter... filters) {
		// Cloning keeps the caller's array intact, because each filter writes into the array it
		// gets.
		px = px.clone();
		for (TexelFilter f : filters) f.apply(px, W, H);
		return px;
	}

	static int sum(int[] px, int step) { // skin's red: total (step 0) or change between neighbours (1)
		int sum = 0;
		// With step 0 the neighbour term is multiplied by 0, so each pixel adds its own red; with
		// step 1 each pixel adds its red change from its left neighbour. Columns below 20 add
		// nothing, which leaves out the dark band and its edge, and starting at index 20 keeps i -
		// step in range.
		for (int i = 20; i < px.length; i++) sum += i % W < 20 ? 0 : Math.abs((px[i] >> 16 & 255) - (px[i - step] >> 16 & 255) * step);
		return sum;
	}

	@Test
	public void previewFollowsSavedSettingsAndCompareShowsOriginal() throws Exception {
		open(2, 1, 60);
		// Saved filter 1 is Rose, applied at 0.5 between beauty level 2 and whitening 60, and the
		// preview must match exactly that chain in that order.
		assertArrayEquals(filtered(sample(), TexelHelper.getBeautyFilter(2), TexelHelper.getLookupFilter("beauty_texel/Rose.png", 0.5f),
				TexelHelper.getTexelFilter("Whiten", 60)), preview(sample()));
		// Both the compare button and the camera surface show the original while pressed, and they
		// return to the filtered view on release.
		for (View v : new View[] {view(R.id.btCompare), ((ViewGroup) view(R.id.cameraLayout)).getChildAt(0)}) {
			assertTrue(touch(v, MotionEvent.ACTION_DOWN, 1));
			assertEquals(true, render("showOriginal"));
			assertEquals("Original", message());
			touch(v, MotionEvent.ACTION_UP, 1);
			assertEquals(false, render("showOriginal"));
		}
	}

	@Test
	public void whiteningDragShowsInPreviewAndIsKept() throws Exception {
		open(0, 0, 0);
		int before = sum(preview(sample()), 0);
		view(R.id.vBeauty).performClick();
		TestApp.settle();
		SeekBar bar = view(R.id.sbWhiten);
		// A press and release at 80% of the track must set the bar above 70 and raise the skin's
		// red total by more than a tenth. The value must also be saved, so a fresh BeautyCamera
		// reads it back.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.8f);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.8f);
		int value = bar.getProgress();
		assertTrue(value > 70 && sum(preview(sample()), 0) > before * 1.1);
		assertEquals(value, PrefSave.getInt("Camera_Whiten_Value", 0));
		cam = Robolectric.buildActivity(BeautyCamera.class).setup().get();
		assertEquals(value, ((SeekBar) view(R.id.sbWhiten)).getProgress());
	}

	@Test
	public void savedPhotoIsTurnedMirroredAndFiltered() throws Exception {
		open(2, 1, 60);
		Bitmap shot = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		// Red rises with x and green rises with y, so any turn or mirroring shows up in the saved
		// pixels.
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) shot.setPixel(x, y, 0xff000000 | x * 4 << 16 | y * 5 << 8 | 100);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		shot.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		// Decoding the JPEG again makes the expected pixels carry the same compression loss as the
		// saved ones.
		shot = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
		// The front camera (orientation 270) turns the picture a quarter and mirrors it as the preview does.
		int[] want = new int[W * H];
		// Saved pixel (u, v) is source pixel (W-1-v, H-1-u), so the result is H columns by W rows,
		// and the filter below runs with width H and height W.
		for (int v = 0; v < W; v++)
			for (int u = 0; u < H; u++) want[v * H + u] = shot.getPixel(W - 1 - v, H - 1 - u);
		((TexelFilter) render("filter")).apply(want, H, W);

		camera().stopPreview(); // as takePicture does on a device
		File file = new File(AppMain.appFolder, "Photo_test.jpg");
		cam.savePhotoAsync(file.getPath(), jpeg.toByteArray(), camera());
		assertEquals("Saving...", ShadowToast.getTextOfLatestToast());
		Bitmap saved = null;
		// Saving runs off the main thread, so the file is polled up to 50 times, 100 ms apart.
		for (int i = 0; i < 50 && saved == null; i++, Thread.sleep(100)) saved = BitmapFactory.decodeFile(file.getPath());
		assertEquals(H, saved.getWidth());
		assertEquals(W, saved.getHeight());
		for (int i = 0; i < want.length; i += 7)
			for (int s = 0; s < 24; s += 8) assertEquals(want[i] >> s & 255, saved.getPixel(i % H, i / H) >> s & 255, 12);
		idle(1);
		// One second after the save, the preview must be running again.
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void levelsAndFiltersSavedBarsExclusiveBackClosesBarFirst() throws Exception {
		open(2, 0, 50);
		ViewGroup box = view(R.id.vFilterBox);
		String names = "";
		for (int i = 0; i < box.getChildCount(); i++) names += ((TextView) ((ViewGroup) box.getChildAt(i)).getChildAt(1)).getText() + " ";
		assertEquals("Normal Rose Cool Warm ", names);
		int[] plain = preview(sample());
		// Index 3 is Warm; choosing it saves 3 and changes the preview.
		box.getChildAt(3).performClick();
		assertEquals("Warm", message());
		assertEquals(3, PrefSave.getInt("Camera_Beauty_Filter", 0));
		assertFalse(Arrays.equals(plain, preview(sample())));
		view(R.id.ivBeLevel4).performClick();
		assertEquals(4, PrefSave.getInt("Camera_Beauty_Level", 0));
		view(R.id.ivBeLevel0).performClick();
		assertEquals("None", message());

		View beautyBar = view(R.id.vBeautyBar);
		// Whatever the click order, repeats included, exactly one of the three bars is open
		// afterwards.
		for (int button : new int[] {R.id.vBeauty, R.id.vFilter, R.id.vSticker, R.id.vBeauty, R.id.vSticker, R.id.vFilter, R.id.vBeauty}) {
			view(button).performClick();
			int open = 0;
			for (int bar : new int[] {R.id.vBeautyBar, R.id.vFilterBar, R.id.vStickerBar}) open += view(bar).getVisibility() == View.VISIBLE ? 1 : 0;
			assertEquals(1, open);
		}
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only closes the open bar; the second finishes the activity.
		cam.dispatchKeyEvent(back);
		assertFalse(beautyBar.getVisibility() == View.VISIBLE || cam.isFinishing());
		cam.dispatchKeyEvent(back);
		assertTrue(cam.isFinishing());
	}

	@Test
	public void timerCyclesAndEachShutterCaptures() throws Exception {
		open(2, 0, 50);
		View timer = view(R.id.btTimer), capture = view(R.id.btCapture);
		// Successive clicks give 3S, 6S, OFF and then 3S again, and ending on 3S saves 3.
		for (String tag : new String[] {"3S", "6S", "OFF", "3S"}) {
			timer.performClick();
			assertEquals(tag, timer.getTag());
		}
		assertEquals("Timer: 3s", message());
		assertEquals(3, PrefSave.getInt("Camera_Timer_Value", 0));
		int toasts = ShadowToast.shownToastCount();
		capture.performClick();
		// With 3 s set, nothing shows after 2 s; the third second brings the capture and its
		// single toast.
		idle(2);
		assertEquals(toasts, ShadowToast.shownToastCount());
		idle(1);
		assertEquals("Captured", message());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		timer.performClick();
		capture.performClick();
		timer.performClick(); // off: the running countdown takes no photo
		assertEquals(0, PrefSave.getInt("Camera_Timer_Value", 6));
		idle(7);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		// With the timer off, the button and both volume keys each take a photo at once. That
		// gives three more toasts, the last one being Saving..., and both the key down and the key
		// up are consumed.
		capture.performClick();
		for (int key : new int[] {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN}) {
			assertTrue(cam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
			assertTrue(cam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
		}
		assertEquals(toasts + 4, ShadowToast.shownToastCount());
		assertEquals("Saving...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpSwitchAndHome() throws Exception {
		open(2, 0, 50);
		view(R.id.btCamInfo).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The camera starts on id 1. Switching reopens id 0 and restarts the preview.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		view(R.id.btSwitch).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());
		view(R.id.btHomepage).performClick();
		assertTrue(cam.isFinishing());
	}
}
