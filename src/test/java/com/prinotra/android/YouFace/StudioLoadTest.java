/*
 * Tests how MakeupStudio and PhotoCrop get and prepare a photo. A picked image goes through
 * PhotoCrop and loads upright, a found face builds the looks strip, and the editor's compare,
 * fine-tune and cancel keep or drop results. photo() writes drawn test images, and start() builds
 * an activity and waits for it with TestApp.settle(). Results are passed between activities by
 * hand, through the shadows' started intents and receiveResult, as the system would. drag() turns
 * photo coordinates into screen touches so crop frames and landmarks can be moved.
 */
package com.prinotra.android.YouFace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.*;
import android.view.*;
import android.widget.*;

import com.photo.prettymakeup.photoeditor.snappycamera.R;
import com.prinotra.android.YouFace.libapi.AppShare;
import com.prinotra.android.YouFace.libapi.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;

@RunWith(RobolectricTestRunner.class)
public class StudioLoadTest {
	/**
	 * SKIN fills the face oval and MARK a small disc in the top left; tests read them back to see
	 * where the photo's corner ended up and what a look thumbnail shows.
	 */
	static final int SKIN = 0xFFE8B89A, MARK = 0xFF00A000;

	/** A 600 x 800 face, a mark top left, as PNG; orientation > 0: a JPEG turned left, with that EXIF tag. */
	static File photo(String name, int orientation) throws Exception {
		Bitmap b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(0xFF6A8CAF);
		Paint p = new Paint();
		p.setColor(SKIN);
		c.drawOval(130, 150, 470, 610, p);
		p.setColor(MARK);
		c.drawOval(0, 0, 80, 80, p);
		Matrix m = new Matrix();
		// For orientation > 0 the pixels are stored turned left, 800 wide and 600 high, and the
		// EXIF tag tells a reader how to turn them back; 0 keeps them upright.
		m.postRotate(orientation > 0 ? -90 : 0);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (OutputStream out = new FileOutputStream(f)) {
			// JPEG at quality 95 loses a little, which is why colour checks on JPEG input use a
			// tolerance.
			Bitmap.createBitmap(b, 0, 0, 600, 800, m, false).compress(orientation > 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 95, out);
		}
		var e = new android.media.ExifInterface(f.getPath());
		e.setAttribute("Orientation", "" + orientation);
		// Only the JPEG gets the tag written; for a PNG setAttribute runs but saveAttributes is
		// skipped.
		if (orientation > 0) e.saveAttributes();
		return f;
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume; settle() then lets its
		// loading work finish before the test reads views.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		TestApp.settle();
		return activity;
	}

	static MakeupStudio studio(int button) throws Exception {
		AppMain home = TestApp.startHome();
		// The click builds the studio intent, so the mode comes from the home button; the test
		// only adds PhotoFile, which skips the picker.
		home.findViewById(button).performClick();
		return start(MakeupStudio.class, shadowOf(home).getNextStartedActivity().putExtra("PhotoFile", photo("f.png", 0).getPath()));
	}

	static PhotoCrop crop(String photo, String editTool) throws Exception {
		Intent intent = new Intent(TestApp.startHome(), PhotoCrop.class).putExtra("EditTool", editTool);
		// Without a photo the crop screen has to pick one itself, as
		// cropWithoutPhotoOpensThePicker shows.
		return start(PhotoCrop.class, photo == null ? intent : intent.putExtra("PhotoFile", photo));
	}

	static Bitmap cropped(PhotoCrop pc) throws Exception {
		pc.findViewById(R.id.btCrop).performClick();
		TestApp.settle();
		// The crop hands back the path of its output in the FilePath extra, which is decoded here.
		return BitmapFactory.decodeFile(shadowOf(pc).getResultIntent().getStringExtra("FilePath"));
	}

	static <T extends View> T child(Activity a, int id, int i) {
		// The cast is unchecked, so the caller's variable type picks T, and a wrong type fails
		// only where the child is used.
		return (T) ((ViewGroup) a.findViewById(id)).getChildAt(i);
	}

	/** Drags on the activity from x, y of the w x h photo fitted in v, by dx both ways. */
	static void drag(Activity a, View v, int w, int h, float x, float y, float dx) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// The photo is fitted inside v keeping its ratio, so s is the smaller scale and the spare
		// room is split evenly: 800 x 600 in a 400 x 400 view gives s = 0.5 and 50 px above and
		// below.
		float s = Math.min(v.getWidth() / (float) w, v.getHeight() / (float) h);
		// Window coordinates go straight to the activity's onTouchEvent, and a screen offset dx
		// moves the target by dx / s photo pixels.
		x = at[0] + (v.getWidth() - w * s) / 2 + x * s;
		y = at[1] + (v.getHeight() - h * s) / 2 + y * s;
		for (int action : new int[] {0, 2, 1}) // down, then move and up dx further
			a.onTouchEvent(MotionEvent.obtain(0, 0, action, x + (action > 0 ? dx : 0), y + (action > 0 ? dx : 0), 0));
	}

	@Test
	public void pickedPhotoGoesThroughCropThenLoadsUpright() throws Exception {
		AppMain home = TestApp.startHome();
		home.findViewById(R.id.ivPhotoMakeup).performClick();
		MakeupStudio ms = start(MakeupStudio.class, shadowOf(home).getNextStartedActivity());
		// A studio opened without a photo starts a picker for result; its reply is fed back by
		// hand.
		var pick = shadowOf(ms).getNextStartedActivityForResult();
		Uri side = Uri.fromFile(photo("side.jpg", 6)); // to be turned right
		shadowOf(ms).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(side));
		var crop = shadowOf(ms).getNextStartedActivityForResult();
		// The crop is started with the studio's requestFile code, which routes its reply back to
		// loading.
		assertEquals(ms.requestFile, crop.requestCode);
		PhotoCrop pc = start(PhotoCrop.class, crop.intent);
		pc.findViewById(R.id.btCrop11).performClick();
		pc.findViewById(R.id.btCrop).performClick();
		TestApp.settle();
		// The crop's own result code and intent are passed on as the system would pass them.
		shadowOf(ms).receiveResult(crop.intent, shadowOf(pc).getResultCode(), shadowOf(pc).getResultIntent());
		TestApp.settle();
		MakeupView mv = child(ms, R.id.photoLayout, 0);
		assertEquals(480, mv.photoBitmap.getHeight()); // 1:1 of 600 x 800
		// A cancelled crop makes the studio load the whole picked photo, 600 x 800 after the EXIF
		// turn.
		shadowOf(ms).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
		TestApp.settle();
		assertEquals(800, mv.photoBitmap.getHeight());
		// The green disc must be back in the top left, which proves the turn; the tolerance of 9
		// covers JPEG loss.
		assertEquals(0xA0, Color.green(mv.photoBitmap.getPixel(20, 20)), 9); // the mark
	}

	@Test
	public void faceFoundBuildsLooksWithLockThatRatingOnlineLifts() throws Exception {
		// makeupLookPending is static, so its value outlives earlier tests in the same run.
		MakeupStudio.makeupLookPending = true; // as in a new process
		ViewGroup box = studio(R.id.ivPhotoMakeup).findViewById(R.id.vYouLookBox);
		// After the face is found, the strip's tag must be its second child.
		assertSame(box.getChildAt(1), box.getTag());
		ImageView own = (ImageView) ((ViewGroup) box.getChildAt(0)).getChildAt(0);
		// The own look's thumbnail must show SKIN at (32,32), so it is cut from the face rather
		// than the background.
		assertEquals(SKIN, ((BitmapDrawable) own.getDrawable()).getBitmap().getPixel(32, 32));
		// Child 6 is not a RelativeLayout; child 7 is a group whose second child has a background
		// while the feature is locked.
		assertFalse(box.getChildAt(6) instanceof RelativeLayout);
		ViewGroup locked = (ViewGroup) box.getChildAt(7);
		assertNotNull(locked.getChildAt(1).getBackground());

		locked.getChildAt(0).performClick();
		View rate = ShadowDialog.getLatestDialog().findViewById(R.id.btRate);
		var cm = (ConnectivityManager) box.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		var online = cm.getActiveNetworkInfo();
		// Rating offline leaves the feature locked; the same button works once the network is
		// back, and then clears that background.
		shadowOf(cm).setActiveNetworkInfo(null);
		rate.performClick();
		assertTrue(AppShare.isFeaLock(AppShare.FEATURE_MAKEUP));
		shadowOf(cm).setActiveNetworkInfo(online);
		rate.performClick();
		assertFalse(AppShare.isFeaLock(AppShare.FEATURE_MAKEUP));
		assertNull(locked.getChildAt(1).getBackground());
	}

	@Test
	public void compareFineTuneAndEditorKeepOrDrop() throws Exception {
		MakeupStudio ms = studio(R.id.ivPhotoMakeup);
		MakeupView mv = child(ms, R.id.photoLayout, 0);
		// photo is the live bitmap the view draws, so reading it shows what is on screen; edit is
		// a same-size copy used to fake editor output.
		Bitmap photo = mv.photoBitmap, edit = photo.copy(Bitmap.Config.ARGB_8888, true);
		int face = photo.getPixel(300, 400), shown[] = new int[4], ids[] = {R.id.btEtCompare, R.id.btCompare};
		ms.findViewById(R.id.vMkBrow).performClick();
		TestApp.settle();
		edit.eraseColor(Color.GREEN);
		Helpers.nativeSetPhoto(edit, 2); // the editor's working result
		// i / 2 picks the button (editor compare for 0 and 1, main compare for 2 and 3) and i % 2
		// the action (0 down, 1 up): pressed shows the original face, released shows the green
		// result.
		for (int i = 0; i < 4; i++) {
			ms.findViewById(ids[i / 2]).dispatchTouchEvent(MotionEvent.obtain(0, 0, i % 2, 1, 1, 0)); // down, up
			shown[i] = photo.getPixel(300, 400);
			// Done after the first press and release keeps the green result, which the main
			// compare then swaps with the face.
			if (i == 1) ms.findViewById(R.id.btEtDone).performClick();
		}
		assertArrayEquals(new int[] {face, Color.GREEN, face, Color.GREEN}, shown);

		ms.findViewById(R.id.vMkBrow).performClick();
		TestApp.settle();
		// btKeyPoint starts landmark fine-tuning; landmarks[60] and [61] are the x and y of
		// landmark 30.
		ms.findViewById(R.id.btKeyPoint).performClick();
		float x = mv.landmarks[60];
		drag(ms, mv, 600, 800, x, mv.landmarks[61], 30);
		// A 30 px drag moves the point by 30 / s photo pixels: at s = 0.5 that is 60.
		assertEquals(x + 30 / Math.min(mv.getWidth() / 600f, mv.getHeight() / 800f), mv.landmarks[60], 1);
		edit.eraseColor(Color.RED);
		Helpers.nativeSetPhoto(edit, 2);
		// Cancel drops the red working result, so the photo keeps the green that Done kept.
		ms.findViewById(R.id.btEtCancel).performClick();
		assertEquals(Color.GREEN, photo.getPixel(300, 400));
	}

	@Test
	public void withoutFacePhotoOrModelNoFaceAndTheErrorDialog() throws Exception {
		AppMain home = TestApp.startHome();
		home.findViewById(R.id.ivPhotoMakeup).performClick();
		MakeupStudio picked = start(MakeupStudio.class, shadowOf(home).getNextStartedActivity());
		Bitmap b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888); // a blue rectangle on green: no skin
		b.eraseColor(0xFF30A040);
		Paint p = new Paint();
		p.setColor(0xFF3050C0);
		new Canvas(b).drawRect(150, 200, 450, 600, p);
		File wall = new File(home.getCacheDir(), "wall.jpg");
		try (OutputStream out = new FileOutputStream(wall)) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		var pick = shadowOf(picked).getNextStartedActivityForResult();
		shadowOf(picked).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wall)));
		var crop = shadowOf(picked).getNextStartedActivityForResult();
		PhotoCrop pc = start(PhotoCrop.class, crop.intent);
		pc.findViewById(R.id.btCrop).performClick();
		TestApp.settle();
		shadowOf(picked).receiveResult(crop.intent, shadowOf(pc).getResultCode(), shadowOf(pc).getResultIntent());
		TestApp.settle();
		// With no face found, the studio shows an error dialog with this message.
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage);
		assertEquals(AppUtil.getStringRS(com.makeup.sdk.R.style.Base_ThemeOverlay_AppCompat_Dialog), message.getText().toString());

		NativeFunc.exit();
		home.prepareFacialData(home.getFilesDir().getPath(), true);
		TestApp.settle();
		// After exit and prepareFacialData, facialDetect with no photo set must return 0.
		assertEquals(0, NativeFunc.facialDetect(new float[140], 140)); // a model, no photo
		// This exit comes before the studio starts, so this part runs without a model; its
		// dialog's OK opens the picker with requestPick, and No finishes.
		NativeFunc.exit();
		Intent intent = new Intent(home, MakeupStudio.class).putExtra("PhotoFile", photo("f.png", 0).getPath());
		MakeupStudio ms = start(MakeupStudio.class, intent);
		ShadowDialog.getLatestDialog().findViewById(R.id.btOK).performClick();
		assertEquals(ms.requestPick, shadowOf(ms).getNextStartedActivityForResult().requestCode);
		// A fresh studio is started for the No path because the first one has gone on to the
		// picker.
		ms = start(MakeupStudio.class, intent);
		ShadowDialog.getLatestDialog().findViewById(R.id.btNo).performClick();
		assertTrue(ms.isFinishing());
	}

	@Test
	public void cosplayModeHasItsHeaderIconAndBars() throws Exception {
		MakeupStudio ms = studio(R.id.ivPhotoCosplay);
		assertEquals("YouFace Cosplay", ((TextView) ms.findViewById(R.id.tvHeader)).getText());
		assertEquals(R.drawable.icon_cosplay, shadowOf(((ImageView) ms.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());
		ms.findViewById(R.id.vMbMakeup).performClick();
		assertEquals(View.VISIBLE, ms.findViewById(R.id.vCosplayBar).getVisibility());
	}

	@Test
	public void cropModesSetTheFrameDragKeepsItsRatioCropCutsIt() throws Exception {
		// Tag 1 means the pixels stand as stored, so the crop sees the turned 800 x 600 photo.
		PhotoCrop pc = crop(photo("l.jpg", 1).getPath(), "0"); // 800 x 600
		MCropView cv = child(pc, R.id.vPhotoLayout, 0);
		int[] ids = {R.id.btCropXY, R.id.btCrop00, R.id.btCrop11, R.id.btCrop46, R.id.btCrop34};
		// btCropXY keeps the photo's own 800 / 600 = 4 / 3; btCrop00 sets no frame, so getCropRect
		// returns null, counted here as 0.
		float[] ratios = {4 / 3f, 0, 1, 4 / 6f, 3 / 4f};
		Rect r = null;
		for (int i = 0; i < 5; i++) {
			pc.findViewById(ids[i]).performClick();
			r = cv.getCropRect(); // null for the whole photo
			assertEquals(ratios[i], r == null ? 0 : r.width() / (float) r.height(), 0.01f);
		}
		// The loop ends on the 3:4 frame in r; dragging its bottom-right corner 40 px up and left
		// shrinks it.
		drag(pc, cv, 800, 600, r.right, r.bottom, -40); // the bottom right corner
		Rect d = cv.getCropRect();
		// The top edge stays put and the frame keeps 3:4 while it shrinks.
		assertTrue(d.top == r.top && d.width() < r.width());
		assertEquals(0.75f, d.width() / (float) d.height(), 0.01f);
		Bitmap b = cropped(pc);
		// The output is exactly the size of the frame.
		assertEquals(d, new Rect(d.left, d.top, d.left + b.getWidth(), d.top + b.getHeight()));
	}

	@Test
	public void cropRotatesAndFlips() throws Exception {
		PhotoCrop pc = crop(photo("u.png", 0).getPath(), "1");
		// EditTool "1" shows the rotate and flip tools.
		assertEquals(View.VISIBLE, pc.findViewById(R.id.vEditTool).getVisibility());
		// Two left turns and one right leave one left turn, and flipping both ways adds a half
		// turn; so the 600 x 800 photo ends 800 wide with the mark at the top right, (780, 20).
		for (int id : new int[] {R.id.btRotL, R.id.btRotL, R.id.btRotR, R.id.btFlipH, R.id.btFlipV})
			pc.findViewById(id).performClick();
		Bitmap b = cropped(pc);
		assertEquals(800, b.getWidth());
		assertEquals(MARK, b.getPixel(780, 20)); // top left, turned left: bottom left, mirrored; a lossless PNG
	}

	@Test
	public void cropWithoutPhotoOpensThePicker() throws Exception {
		// a photo handed in as data alone, with no extras, loads
		Uri face = Uri.fromFile(photo("p.png", 0));
		assertEquals(600, cropped(start(PhotoCrop.class, new Intent(TestApp.startHome(), PhotoCrop.class).setData(face))).getWidth());
		// With no photo at all, the crop starts a picker and loads the image that comes back.
		PhotoCrop pc = start(PhotoCrop.class, new Intent(TestApp.startHome(), PhotoCrop.class));
		Intent pick = shadowOf(pc).getNextStartedActivityForResult().intent;
		shadowOf(pc).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(face));
		TestApp.settle();
		assertEquals(600, cropped(pc).getWidth());
	}
}
