/*
 * Checks that the two ad load callbacks hand their bitmaps to InhAds and fire its loaded listener.
 * The listener only counts its calls in loadedCalls.
 */
package com.valrano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.makeb.stats.AdStats;
import com.valrano.render.TextRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdCallbacksTest {
	/**
	 * Four distinct 2 x 2 bitmaps, so assertSame can tell which slot each one landed in.
	 */
	private final Bitmap home = bitmap(), action = bitmap(), bg = bitmap(), close = bitmap();
	private int loadedCalls;

	private static Bitmap bitmap() {
		return Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
	}

	private InhAds newAd() {
		InhAds ad = new InhAds();
		InhAds.setListener(ad, () -> loadedCalls++);
		return ad;
	}

	@Test
	public void bitmapsCallbackStoresBitmapsAndTellsListener() {
		InhAds ad = newAd();
		new BitmapsCallback(new AdHolder(ad)).onBitmapsLoaded(home, action, bg, close);

		// The getters are static, so the bitmaps are kept on the class, not on the ad.
		assertSame(home, InhAds.getHomeBitmap());
		assertSame(action, InhAds.getActionBitmap());
		assertSame(bg, InhAds.getBackgroundBitmap());
		assertSame(close, InhAds.getCloseBitmap());
		assertTrue(InhAds.isLoaded(ad));
		assertEquals(1, loadedCalls);
	}

	@Test
	public void textBitmapsCallbackSetsTextAndCountsOnlyWhenModeIsSet() {
		InhAds ad = newAd();
		TextRenderer renderer = new TextRenderer();
		InhAds.setRenderer(ad, renderer);
		TextBitmapsCallback callback = new TextBitmapsCallback(new AdHolder(ad));
		// AdStats.count is static and may carry over from other tests, so only the change from
		// this start value is checked.
		int count = AdStats.count;

		// With mode 0 the count must not move; mode 1 must add exactly one per call.
		InhAds.mode = 0;
		callback.onTextAndBitmapsLoaded("Try it", home, action, close);
		assertEquals("Try it", renderer.getText());
		assertSame(action, InhAds.getActionBitmap());
		assertSame(close, InhAds.getCloseBitmap());
		assertTrue(InhAds.isLoaded(ad));
		assertEquals(1, loadedCalls);
		assertEquals(count, AdStats.count);

		InhAds.mode = 1;
		callback.onTextAndBitmapsLoaded("Again", home, action, close);
		assertEquals(count + 1, AdStats.count);
		// The listener fires on every load, giving the second call.
		assertEquals(2, loadedCalls);
	}
}
