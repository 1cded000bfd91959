package com.prinotra.android.YouFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.photo.prettymakeup.photoeditor.snappycamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppMainTest {

	@Test
	public void startsWithStoragePermissionAndShowsHome() throws Exception {
		AppMain main = TestApp.startHome();

		for (int id : new int[] {R.id.ivPhotoMakeup, R.id.ivPhotoCosplay, R.id.ivGallery, R.id.ivSelfieMakeup, R.id.btMore}) {
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		}
		// initApp copied the facial model and, once the engine had read it, removed the unzipped copy
		File files = main.getFilesDir();
		assertTrue(new File(files, "frontalface.xml").exists());
		assertFalse(new File(files, "Venus").exists());
		assertFalse(main.isFinishing());
	}
}
