/*
 * Decodes images from files, content URIs or byte arrays as mutable bitmaps. The size-limited
 * variants first read only the bounds, then decode again with a power-of-two sample size from
 * fitOptions. Other helpers make EXIF orientation upright, rotate or mirror bitmaps, save them,
 * and look up the media store. init must supply the Context before decodeBitmapFromURI is called.
 */
package com.prinotra.android.YouFace.libapi;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper {
	private static BitmapHelper instance = null;
	private static Context context;

	public static BitmapHelper getInstance() {
		if (instance == null)
			instance = new BitmapHelper();
		return instance;
	}

	public static void init(Context ctx) {
		context = ctx;
	}

	// power-of-two sample size that keeps width x height within maxWidth x maxHeight
	// (rounded up, as the JPEG decoder rounds a sampled size)
	private static BitmapFactory.Options fitOptions(int width, int height, int maxWidth, int maxHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		// Sizes are divided rounding up: a 4000x3000 image with a 1024x1024 limit tries 1, then 2
		// (2000 is still too wide), then stops at 4 (1000x750).
		while ((width + opts.inSampleSize - 1) / opts.inSampleSize > maxWidth || (height + opts.inSampleSize - 1) / opts.inSampleSize > maxHeight)
			opts.inSampleSize *= 2;
		// A mutable result lets the in-place flips and callers that draw on the photo use it
		// without copying.
		opts.inMutable = true;
		return opts;
	}

	public static Bitmap decodeBitmapFromFile(String path, int sampleSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		opts.inMutable = true;
		return BitmapFactory.decodeFile(path, opts);
	}

	public static Bitmap decodeBitmapFromFile(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		return BitmapFactory.decodeFile(path, fitOptions(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight));
	}

	public static Bitmap decodeBitmapFromURI(Uri uri, int maxWidth, int maxHeight) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, bounds);
		in.close();
		in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, fitOptions(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight));
		in.close();
		return bitmap;
	}

	public static Bitmap decodeBitmapFromData(byte[] data, int maxWidth, int maxHeight) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		return BitmapFactory.decodeByteArray(data, 0, data.length, fitOptions(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight));
	}

	// turns a photo upright from the EXIF orientation of its file
	public static Bitmap modifyOrientation(Bitmap bitmap, String path) throws IOException {
		int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		switch (orientation) {
			// EXIF ROTATE_90 needs a quarter turn clockwise, which is 270 degrees to the left in
			// getRotate's terms; ROTATE_270 is the reverse.
			case ExifInterface.ORIENTATION_ROTATE_90: return getRotate(bitmap, 270);
			case ExifInterface.ORIENTATION_ROTATE_180: return getRotate(bitmap, 180);
			case ExifInterface.ORIENTATION_ROTATE_270: return getRotate(bitmap, 90);
			// Flips change the bitmap in place and return the same object, so it must be mutable;
			// the rotations return new bitmaps.
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: flipH(bitmap); return bitmap;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL: flipV(bitmap); return bitmap;
			default: return bitmap;
		}
	}

	// a new bitmap turned left (counter-clockwise) by the given degrees, as PhotoCrop's rotate-left uses 90
	public static Bitmap getRotate(Bitmap bitmap, int degrees) {
		Matrix m = new Matrix();
		m.postRotate(-degrees);
		// The filter flag smooths pixels for angles that are not multiples of 90; for 90 and 270
		// the width and height swap.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	// mirrors the (mutable) bitmap left-right in place
	public static void flipH(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			bitmap.getPixels(row, 0, w, 0, y, w, 1);
			// The two indexes meet in the middle, so in an odd-width row the centre pixel stays
			// put.
			for (int i = 0, j = w - 1; i < j; i++, j--) {
				int t = row[i]; row[i] = row[j]; row[j] = t;
			}
			bitmap.setPixels(row, 0, w, 0, y, w, 1);
		}
	}

	// mirrors the (mutable) bitmap top-bottom in place
	public static void flipV(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] top = new int[w], bottom = new int[w];
		// Row i is swapped with row h-1-i until they meet; in an odd-height bitmap the middle row
		// is untouched.
		for (int i = 0, j = h - 1; i < j; i++, j--) {
			bitmap.getPixels(top, 0, w, 0, i, w, 1);
			bitmap.getPixels(bottom, 0, w, 0, j, w, 1);
			bitmap.setPixels(bottom, 0, w, 0, i, w, 1);
			bitmap.setPixels(top, 0, w, 0, j, w, 1);
		}
	}

	public static void saveBitmapPNG(Bitmap bitmap, String path) throws IOException {
		save(bitmap, path, Bitmap.CompressFormat.PNG);
	}

	public static void saveBitmapJPG(Bitmap bitmap, String path) throws IOException {
		save(bitmap, path, Bitmap.CompressFormat.JPEG);
	}

	private static void save(Bitmap bitmap, String path, Bitmap.CompressFormat format) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		// Quality 95 applies to JPEG; PNG is lossless and ignores it.
		bitmap.compress(format, 95, out);
		out.close();
	}

	// whether the media store already holds a row for this file
	public static boolean isExistContentUri(Context ctx, File file) {
		// Matches on the stored file path column against the file's absolute path.
		Cursor c = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID},
				MediaStore.Images.Media.DATA + "=?", new String[] {file.getAbsolutePath()}, null);
		// A null cursor, meaning no result from the provider, is treated as not present.
		if (c == null)
			return false;
		boolean exists = c.moveToFirst();
		c.close();
		return exists;
	}
}
