/*
 * Drives the gallery screen over a folder that the setup fills with three photos of known size,
 * colour and age, plus one non-image file. openGallery clears the app folder, writes the files and
 * opens GalleryPhotos with its thumbnails loaded. Each test then follows one user path: the grid
 * cells, a tap into ImageViewer, the long-press share menu, or deletion through its confirmation
 * dialog. The paths array holds the absolute paths in grid order, and adapter items, intent extras
 * and share streams are all compared against it.
 */
package com.prinotra.android.YouFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.photo.prettymakeup.photoeditor.snappycamera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	/**
	 * Absolute paths by index 0..2, which is also the grid order, because the timestamps set below
	 * put a.jpg first.
	 */
	private final String[] paths = new String[3];
	private GalleryPhotos gallery;

	/** Three photos in the app folder (a.jpg newest, b.png, c.jpeg) and a text file the grid leaves out; then the gallery, thumbnails loaded. */
	@Before
	public void openGallery() throws Exception {
		TestApp.startHome();
		// the folder may hold what other tests saved
		for (File f : new File(AppMain.appFolder).listFiles()) f.delete();
		String[] names = {"a.jpg", "b.png", "c.jpeg"};
		int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
		for (int i = 0; i < 3; i++) {
			// Widths of 60, 80 and 100 at height 80 give each photo its own size; the viewer test
			// relies on index 1 being 80 wide.
			Bitmap bmp = Bitmap.createBitmap(60 + 20 * i, 80, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(colors[i]);
			File f = new File(AppMain.appFolder, names[i]);
			try (FileOutputStream out = new FileOutputStream(f)) {
				// Index 1 is saved as PNG and the others as JPEG, so the grid count of 3 shows
				// that .jpg, .png and .jpeg files are all listed.
				bmp.compress(i == 1 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			}
			// Each file is 1000000 ms older than the one before it, counted from a fixed base in
			// milliseconds, so newest first is a.jpg, b.png, c.jpeg.
			f.setLastModified(3000000000000L - i * 1000000);
			paths[i] = f.getAbsolutePath();
		}
		// An empty non-image file, which the grid must leave out for its count to stay at 3.
		new FileOutputStream(new File(AppMain.appFolder, "note.txt")).close();
		// setup() runs the activity through create, start and resume; settle then lets the
		// thumbnail loads finish before any test reads the cells.
		gallery = Robolectric.buildActivity(GalleryPhotos.class).setup().get();
		TestApp.settle();
	}

	@Test
	public void gridShowsThePhotosWithTheirThumbnailsAndLeaves() throws Exception {
		GridView grid = gallery.gridView;
		assertEquals(3, grid.getChildCount());
		int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
		for (int i = 0; i < 3; i++) {
			assertEquals(paths[i], gallery.adapter.getItem(i));
			assertEquals(View.GONE, grid.getChildAt(i).findViewById(R.id.prgBar).getVisibility());
			ImageView photo = grid.getChildAt(i).findViewById(R.id.ivPhoto);
			// Pixel (5, 5) of each thumbnail must still be the solid colour its file was filled
			// with, which ties each cell to the right file.
			assertEquals(colors[i], ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(5, 5));
		}
		// a cell whose thumbnail is not cached shows its progress bar until the loader is done
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
		// Asking the adapter for a fresh view (null convertView) after the memory cache is cleared
		// forces a reload, so the bar is visible until settle runs the loader.
		View cell = gallery.adapter.getView(1, null, grid);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.prgBar).getVisibility());
		TestApp.settle();
		assertEquals(View.GONE, cell.findViewById(R.id.prgBar).getVisibility());
		assertNotNull(((ImageView) cell.findViewById(R.id.ivPhoto)).getDrawable());

		// Each close control gets its own new activity, since one click already finishes the
		// screen it is on.
		for (int id : new int[] {R.id.vBack, R.id.btClose}) {
			GalleryPhotos g = Robolectric.buildActivity(GalleryPhotos.class).setup().get();
			g.findViewById(id).performClick();
			assertTrue(g.isFinishing());
		}
		// left while the photos still load: the loading dialog goes with the screen
		PausedExecutorService background = new PausedExecutorService();
		// The paused executor holds every AsyncTask, so the load started by setup cannot finish
		// and its dialog is still showing when the activity is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<GalleryPhotos> left = Robolectric.buildActivity(GalleryPhotos.class).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		left.pause().stop().destroy();
		assertFalse(loading.isShowing());
		// Runs the held tasks so that none stay queued after the screen is gone.
		background.runAll();
		TestApp.settle();
	}

	@Test
	public void tapOpensTheViewerOnThatPhoto() throws Exception {
		// Position 1 is b.png; assertViewerOn checks that Mode, Position and PhotoFile all point
		// at that index.
		gallery.gridView.performItemClick(gallery.gridView.getChildAt(1), 1, 1);
		Intent intent = shadowOf(gallery).getNextStartedActivity();
		assertViewerOn(intent, 1);
		ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.ivPhoto)).getDrawable()).getBitmap();
		// Width 80 is b.png's full width, so the viewer shows that file itself and not a thumbnail
		// of another.
		assertEquals(80, shown.getWidth());
		assertEquals(Color.GREEN, shown.getPixel(40, 40));
		viewer.findViewById(R.id.vBack).performClick();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void longPressOpensTheShareMenuAtTheCell() throws Exception {
		Dialog menu = longPress(2);
		int[] at = new int[2];
		gallery.gridView.getChildAt(2).getLocationOnScreen(at);
		// The menu window's x and y must equal the cell's on-screen position.
		assertEquals(at[0], menu.getWindow().getAttributes().x);
		assertEquals(at[1], menu.getWindow().getAttributes().y);
		menu.findViewById(R.id.vView).performClick();
		assertFalse(menu.isShowing());
		assertViewerOn(shadowOf(gallery).getNextStartedActivity(), 2);

		longPress(2).findViewById(R.id.vFacebook).performClick();
		assertEquals("Please login Facebook!", ShadowToast.getTextOfLatestToast());

		longPress(2).findViewById(R.id.vMore).performClick();
		// More wraps an ACTION_SEND intent in a chooser, and the stream URI's path must be the
		// photo's absolute path.
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(paths[2], ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		// Instagram missing: its store page; installed: the photo goes to it
		longPress(2).findViewById(R.id.vInsta).performClick();
		assertEquals("market://details?id=com.instagram.android", shadowOf(gallery).getNextStartedActivity().getDataString());
		PackageInfo insta = new PackageInfo();
		insta.packageName = "com.instagram.android";
		// Registering the package with the shadow package manager switches the entry from the
		// store page to a SEND intent aimed at that package.
		shadowOf(gallery.getPackageManager()).installPackage(insta);
		longPress(2).findViewById(R.id.vInsta).performClick();
		send = shadowOf(gallery).getNextStartedActivity();
		assertEquals("com.instagram.android", send.getPackage());
		assertEquals(paths[2], ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void deleteAsksThenDeletesThePhoto() throws Exception {
		longPress(0).findViewById(R.id.vDelete).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		// The title is compared exactly, leading space included.
		assertEquals(" Delete photo?", ((TextView) ask.findViewById(R.id.tvTitle)).getText().toString());
		ask.findViewById(R.id.btCancel).performClick();
		assertFalse(ask.isShowing());
		assertTrue(new File(paths[0]).exists());

		longPress(0).findViewById(R.id.vDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btOK).performClick();
		assertFalse(new File(paths[0]).exists());
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(paths[0]));
		TestApp.settle();
		// After settle the grid is reloaded with two cells, and b.png has moved up to position 0.
		assertEquals(2, gallery.gridView.getChildCount());
		assertEquals(paths[1], gallery.adapter.getItem(0));
	}

	@Test
	public void deleteOfAPhotoNoLongerListedSaysError() throws Exception {
		longPress(2).findViewById(R.id.vDelete).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		// while the question is open the folder is emptied and the list reloaded
		for (String p : paths) new File(p).delete();
		// loadGalleryPhotos2 rereads the now empty folder, so when OK is pressed, position 2 is no
		// longer in the list.
		gallery.loadGalleryPhotos2();
		TestApp.settle();
		ask.findViewById(R.id.btOK).performClick();
		assertEquals("Error occurred!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Calls the grid's long-click listener directly, with position used as both position and id,
	 * and returns the newest dialog, which the tests treat as the share menu.
	 */
	private Dialog longPress(int position) {
		GridView grid = gallery.gridView;
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Position is compared as a decimal string and PhotoFile as the absolute path from paths.
	 */
	private void assertViewerOn(Intent intent, int position) {
		assertEquals(ImageViewer.class.getName(), intent.getComponent().getClassName());
		assertEquals("Gallery", intent.getStringExtra("Mode"));
		assertEquals(String.valueOf(position), intent.getStringExtra("Position"));
		assertEquals(paths[position], intent.getStringExtra("PhotoFile"));
	}
}
