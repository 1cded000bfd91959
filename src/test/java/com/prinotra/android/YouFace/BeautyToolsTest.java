package com.prinotra.android.YouFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.ObjIntConsumer;

@RunWith(RobolectricTestRunner.class)
public class BeautyToolsTest {
	// A face in a 200x200 photo: jaw arc from (40,90) through the chin (100,170), brows at y 70, eyes around
	// (75,95) and (125,95), mouth around (100,140); box 40,70,160,170.
	static final float[] LM = new float[140];
	static {
		for (int i = 0; i < 17; i++)
			set(i, 100 - 60 * Math.cos(Math.PI * i / 16), 90 + 80 * Math.sin(Math.PI * i / 16));
		for (int i = 17; i < 27; i++)
			set(i, 45 + (i - 17) * 12, 70);
		for (int i = 0; i < 6; i++) {
			set(36 + i, 75 + 10 * Math.cos(Math.PI * i / 3), 95 + 5 * Math.sin(Math.PI * i / 3));
			set(42 + i, 125 + 10 * Math.cos(Math.PI * i / 3), 95 + 5 * Math.sin(Math.PI * i / 3));
		}
		set(27, 100, 85);
		for (int i = 0; i < 20; i++)
			set(48 + i, 100 + 20 * Math.cos(Math.PI * i / 6), 140 + 8 * Math.sin(Math.PI * i / 6));
		System.arraycopy(new float[] { 40, 70, 160, 170 }, 0, LM, 136, 4);
	}

	static void set(int i, double x, double y) {
		LM[i * 2] = (float) x;
		LM[i * 2 + 1] = (float) y;
	}

	// Red runs with x; green carries a fine texture.
	static Bitmap photo() {
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				b.setPixel(x, y, 0xff000000 | x << 16 | (100 + ((x ^ y) & 7) * 12) << 8 | 150);
		return b;
	}

	// Sum of channel differences between the photo and the result of op at value.
	static long change(ObjIntConsumer<Bitmap> op, int value, int... keep) {
		Bitmap a = photo(), b = photo();
		op.accept(b, value);
		for (int k = 0; k < keep.length; k += 2)
			assertEquals(a.getPixel(keep[k], keep[k + 1]), b.getPixel(keep[k], keep[k + 1]));
		long sum = 0;
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				for (int s = 0; s < 24; s += 8)
					sum += Math.abs((a.getPixel(x, y) >> s & 255) - (b.getPixel(x, y) >> s & 255));
		return sum;
	}

	static void assertGrows(ObjIntConsumer<Bitmap> op, int... keep) {
		assertEquals(0, change(op, 0));
		long half = change(op, 50, keep);
		assertTrue(half > 0);
		assertTrue(change(op, 100, keep) > half);
	}

	@Test
	public void faceToolsWorkOnTheFaceOnlyAndGrowWithValue() {
		// outside the face, the eye centres and the mouth stay as they were
		int[] keep = { 5, 5, 100, 40, 75, 95, 125, 95, 100, 140, 190, 190 };
		assertGrows((b, v) -> BeautyTools.smoothSkin(b, LM, v), keep);
		assertGrows((b, v) -> BeautyTools.whitenSkin(b, LM, v), keep);
		assertGrows((b, v) -> BeautyTools.faceShape(b, LM, v), 5, 5, 100, 40, 100, 90, 190, 190);
		// V-line: the left jaw now shows what lay further out (red grows with x), the right jaw the reverse
		Bitmap b = photo();
		BeautyTools.faceShape(b, LM, 100);
		assertTrue((b.getPixel((int) LM[10], (int) LM[11]) >> 16 & 255) < (int) LM[10]);
		assertTrue((b.getPixel((int) LM[22], (int) LM[23]) >> 16 & 255) > (int) LM[22]);
	}

	@Test
	public void slimPushesContentAlongTheDragWithinTheRadius() {
		ObjIntConsumer<Bitmap> drag = (b, v) -> BeautyTools.slim(b, 100, 100, 100 + v / 5f, 100, 30);
		assertGrows(drag, 100, 135, 60, 100, 5, 5);
		Bitmap b = photo();
		BeautyTools.slim(b, 100, 100, 110, 100, 30);
		assertTrue((b.getPixel(105, 100) >> 16 & 255) < 105);
	}

	@Test
	public void blemishIsFilledFromItsRing() {
		Bitmap a = photo(), b = photo();
		for (int y = 56; y <= 64; y++)
			for (int x = 56; x <= 64; x++)
				b.setPixel(x, y, 0xff000000);
		BeautyTools.removeBlemish(b, 60, 60, 8);
		int c = b.getPixel(60, 60);
		assertEquals(150, c & 255);
		assertTrue(Math.abs((c >> 16 & 255) - 60) <= 2);
		assertEquals(a.getPixel(60, 70), b.getPixel(60, 70));
		assertEquals(a.getPixel(48, 60), b.getPixel(48, 60));
	}

	@Test
	public void photoFiltersFollowTheirStrength() throws Exception {
		TestApp.startHome();
		assertGrows((b, v) -> BeautyTools.skinRetouch(b, v));
		assertGrows((b, v) -> BeautyTools.applyLookup(b, "beauty_texel/Rose.png", v));
	}
}
