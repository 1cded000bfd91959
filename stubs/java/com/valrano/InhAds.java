// Stand-in for the in-house ad SDK: keeps the ad bitmaps and each ad's loaded state, listener and renderer.
package com.valrano;

import android.graphics.Bitmap;

public class InhAds {
	public interface Listener {
		void onLoaded();
	}

	public static int mode;

	private static Bitmap actionBitmap, homeBitmap, backgroundBitmap, closeBitmap;

	private boolean loaded;
	private Listener listener;
	private Object renderer;

	public static void setActionBitmap(Bitmap bmp) { actionBitmap = bmp; }
	public static Bitmap getActionBitmap() { return actionBitmap; }
	public static void setHomeBitmap(Bitmap bmp) { homeBitmap = bmp; }
	public static Bitmap getHomeBitmap() { return homeBitmap; }
	public static void setBackgroundBitmap(Bitmap bmp) { backgroundBitmap = bmp; }
	public static Bitmap getBackgroundBitmap() { return backgroundBitmap; }
	public static void setCloseBitmap(Bitmap bmp) { closeBitmap = bmp; }
	public static Bitmap getCloseBitmap() { return closeBitmap; }

	public static void setLoaded(InhAds ad, boolean loaded) { ad.loaded = loaded; }
	public static boolean isLoaded(InhAds ad) { return ad.loaded; }
	public static void setListener(InhAds ad, Listener listener) { ad.listener = listener; }
	public static Listener getListener(InhAds ad) { return ad.listener; }
	public static void setRenderer(InhAds ad, Object renderer) { ad.renderer = renderer; }
	public static Object getRenderer(InhAds ad) { return ad.renderer; }
}
