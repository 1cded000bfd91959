/*
 * Static state for the editor: the Context passed to init, a shared instance made on first
 * request, and opaque colour palettes for the colour bars. Three native calls copy bitmaps into
 * and out of numbered photo slots. MakeupView reads slot 0 to start over, writes slot 1 when a
 * look is kept, and writes slot 2 with the working result.
 */
package com.prinotra.android.YouFace;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Editor helpers: the native photo slots (0 as loaded, 1 with kept edits, 2 the editor's result)
 * and the colour tables of the colour bars.
 */
public class Helpers {
	private static Helpers instance = null;
	static Context context = null;

	/**
	 * Every entry carries alpha 0xFF, so these colours always draw opaque.
	 */
	public static final int[] beautyColors = { 0xFFFFE4D6, 0xFFFFD9C2, 0xFFF5C7A9, 0xFFEEB896, 0xFFE0A47E,
			0xFFFFC8C8, 0xFFFFB6C1, 0xFFD9A38A };
	public static final int[] browColors = { 0xFF1A1A1A, 0xFF3B2A20, 0xFF4E3524, 0xFF6B4A2F, 0xFF8A6440,
			0xFFA57E55, 0xFF5A5A5A, 0xFF7B3F2A };
	public static final int[] hairColors = { 0xFF1A1A1A, 0xFF4E3524, 0xFF8A5A2B, 0xFFC8A165, 0xFFE6CF8F,
			0xFFA52A2A, 0xFFD2691E, 0xFF8B008B, 0xFF4169E1, 0xFF2E8B57, 0xFFFF69B4, 0xFFC0C0C0 };
	public static final int[] lipColors = { 0xFFE0115F, 0xFFC41E3A, 0xFF9B111E, 0xFFFF6F61, 0xFFFF8DA1,
			0xFFDE5D83, 0xFFB03060, 0xFF800020, 0xFFE97451, 0xFFCC6677, 0xFF722F37, 0xFFFF4F79 };

	public static Helpers Instance() {
		// The instance is made on the first call and the same one is returned from then on.
		if (instance == null) instance = new Helpers();
		return instance;
	}

	/**
	 * The Context is stored statically until the next init call replaces it.
	 */
	public static void init(Context ctx) {
		context = ctx;
	}

	// Fills all three slots with the photo.
	public static native void nativeInitPhoto(Bitmap bitmap);

	// Copies the bitmap into a slot.
	public static native void nativeSetPhoto(Bitmap bitmap, int slot);

	// Copies a slot into the bitmap, which must be mutable.
	public static native void nativeGetPhoto(Bitmap bitmap, int slot);
}
