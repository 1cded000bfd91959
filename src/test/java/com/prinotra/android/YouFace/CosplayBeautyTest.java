/*
 * Robolectric tests open MakeupStudio through MakeupEditorTest's helpers and check that each
 * cosplay, beauty and filter tool changes the photo only inside an expected region. The checks
 * compare slot bitmaps with changedOnlyIn against regions built by part from landmark index
 * ranges, so each tool's expected region is written next to it.
 */
package com.prinotra.android.YouFace;

import static com.prinotra.android.YouFace.MakeupEditorTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.TextView;

import com.photo.prettymakeup.photoeditor.snappycamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cosplay, beauty and filter editors and the cosplay looks, run from MakeupStudio's buttons. */
@RunWith(RobolectricTestRunner.class)
public class CosplayBeautyTest {

	@Test
	public void cosplayLookAndItemsOnTheirParts() throws Exception {
		open("PH_COSPLAY"); // Carnival, the default look, loads after detection
		assertNotNull(v.cosplayMakeup.getEyesBitmap());
		assertNotNull(v.cosplayMakeup.getDrawBitmap());
		changedOnlyIn(slot(0), slot(1), part(0, 68, .1f));
		look(0);
		int[] tools = { R.id.vCsEyesMask, R.id.vCsMouLips, R.id.vCsPaint, R.id.vCsAnimal };
		// The eye mask must stay within landmarks 36 to 48 and the lips within 48 to 60. Paint and
		// animal cover all 68 landmarks, each with its own margin.
		RectF[] places = { part(36, 48, .3f), part(48, 60, .12f), part(0, 68, 0), part(0, 68, .3f) };
		for (int i = 0; i < 4; i++) {
			Bitmap before = slot(1);
			click(tools[i]);
			item(1);
			changedOnlyIn(before, slot(2), places[i]);
			click(R.id.btEtDone);
		}
		TextView title = s.findViewById(R.id.tvEtTitle);
		click(R.id.vCsHair);
		assertEquals("Hair Salon", title.getText().toString());
		// Cancel closes Hair Salon before Jewelry Makeup opens under its own title.
		click(R.id.btEtCancel);
		click(R.id.vCsJewel);
		assertEquals("Jewelry Makeup", title.getText().toString());
	}

	@Test
	public void beautySliderAndTouchTools() throws Exception {
		open(null);
		float[] l = v.landmarks;
		look(0);
		Bitmap before = slot(1);
		click(R.id.vBbBlemish); // drag the marker onto the spot drawn at (215, 420)
		touch(MotionEvent.ACTION_DOWN, 260, 380);
		// The blemish mark is released on the spot at (215, 420). Only the 50 px square around it
		// may change, and that point must become more than 50 levels redder.
		touch(MotionEvent.ACTION_UP, 215, 420);
		changedOnlyIn(before, slot(2), new RectF(190, 395, 240, 445));
		assertTrue(Color.red(slot(2).getPixel(215, 420)) > Color.red(before.getPixel(215, 420)) + 50);
		click(R.id.btEtDone);
		before = slot(1);
		click(R.id.vBbSlim);
		// l holds x, y pairs, so l[8] and l[9] are point 4. Dragging it 25 px right may change
		// only pixels within 50 px of it.
		touch(MotionEvent.ACTION_DOWN, l[8], l[9]);
		touch(MotionEvent.ACTION_UP, l[8] + 25, l[9]);
		changedOnlyIn(before, slot(2), new RectF(l[8] - 50, l[9] - 50, l[8] + 50, l[9] + 50));
		click(R.id.btEtDone);

		RectF face = part(0, 68, .02f);
		before = slot(1);
		click(R.id.vBbFaceSmooth); // applies the slider's start value at once
		changedOnlyIn(before, slot(2), face);
		click(R.id.btEtDone);
		before = slot(1);
		click(R.id.vBbFaceWhiten);
		changedOnlyIn(before, slot(2), face);
		click(R.id.btEtDone);
		before = slot(1);
		click(R.id.vBbFaceVLine);
		slide(100);
		Bitmap vLine = slot(2);
		// The V-line at 100 must stay within jaw points 2 to 15 plus a wide margin.
		changedOnlyIn(before, vLine, part(2, 15, .35f));
		int y = (int) l[11], skin = 0; // on the row of jaw point 5 the face narrows: less skin's red
		for (int x = 0; x < 600; x++)
			skin += Color.red(before.getPixel(x, y)) - Color.red(vLine.getPixel(x, y));
		assertTrue(skin > 0);
	}

	@Test
	public void filtersAtTheSliderStrengthAndCurvesLocked() throws Exception {
		open(null);
		Bitmap photo = slot(1);
		click(R.id.vBbSkFilter);
		item(1); // Rose at the start value 50
		Bitmap half = slot(2);
		slide(100);
		int p = photo.getPixel(300, 700), h = half.getPixel(300, 700), f = slot(2).getPixel(300, 700);
		// At 100, Rose moves the red at (300, 700) more than 10 levels further from the photo than
		// it does at the start value 50. Choosing item 0 then gives back the photo exactly.
		assertTrue(Math.abs(Color.red(f) - Color.red(p)) > Math.abs(Color.red(h) - Color.red(p)) + 10);
		item(0); // no filter
		assertTrue(photo.sameAs(slot(2)));
		click(R.id.vEtBeRetouch);
		slide(100);
		changedOnlyIn(photo, slot(2), new RectF(0, 0, 600, 800));
		click(R.id.btEtDone);

		click(R.id.vBbCvFilter);
		// The curves filter starts locked, so the first click leads to unlocking by sharing, and
		// only a second click opens it.
		unlockBySharing();
		photo = slot(1);
		click(R.id.vBbCvFilter);
		item(1);
		changedOnlyIn(photo, slot(2), new RectF(0, 0, 600, 800));
	}
}
