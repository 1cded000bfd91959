/*
 * Face retouching on bitmaps. Each landmark tool reads the whole bitmap into an int array, changes
 * it, and writes it back with setPixels, while the texel tools hand the bitmap to TexelHelper.
 * They share a few helpers. skinMask builds a soft skin weight from polygon tests and a blur. blur
 * and blurLines make a running-sum box blur. sample reads with bilinear interpolation, and mix
 * blends two colours while keeping the first one's alpha. Warps read from an untouched copy (src),
 * so pixels already moved never feed later reads.
 */
package com.prinotra.android.YouFace;

import android.graphics.Bitmap;

//======================================================================================================================
// Pixel operations of the beauty (mode 15) and filter (mode 16) tools. Each changes a mutable ARGB_8888 bitmap in
// place; values run 0-100. landmarks holds 68 x, y pairs, then the face box (left, top, right, bottom) in 136-139.
//======================================================================================================================
public class BeautyTools {
	// Outlines as landmark indices: the face (jaw 0-16, brows 26-17), the eyes and the outer lips.
	private static final int[] FACE = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 26, 25, 24, 23, 22, 21,
			20, 19, 18, 17 };
	/**
	 * Indices 36-41 and 42-47 are the two eye outlines. skinMask cuts them out so the skin tools
	 * leave the eyes alone.
	 */
	private static final int[] EYE_L = { 36, 37, 38, 39, 40, 41 }, EYE_R = { 42, 43, 44, 45, 46, 47 };
	private static final int[] MOUTH = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59 };

	// Edge-preserving blur of the skin, mixed in by value.
	public static void smoothSkin(Bitmap bmp, float[] landmarks, int value) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = getPixels(bmp);
		float faceW = faceWidth(landmarks);
		int[] mask = skinMask(landmarks, w, h, faceW);
		// The blur radius is a fortieth of the face width, at least 1. For example, a 400 px face
		// gives radius 10, a 21-pixel box.
		int[] blurred = blur(px, w, h, Math.max(1, Math.round(faceW / 40)));
		for (int i = 0; i < px.length; i++) {
			// The blend weight is mask/255 × value/100 × an edge guard. The guard falls linearly
			// to 0 once any channel differs from the blur by 60, so edges stay sharp. Example:
			// mask 255, value 50, difference 30 gives 1 × 0.5 × 0.5 = 0.25.
			if (mask[i] > 0)
				px[i] = mix(px[i], blurred[i], mask[i] / 255f * value / 100f * Math.max(0, 1 - diff(px[i], blurred[i]) / 60f));
		}
		bmp.setPixels(px, 0, w, 0, 0, w, h);
	}

	// The whitening curve of the texel filters, applied to the skin.
	public static void whitenSkin(Bitmap bmp, float[] landmarks, int value) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = getPixels(bmp);
		int[] mask = skinMask(landmarks, w, h, faceWidth(landmarks));
		// The filter runs on a copy so the unfiltered pixels stay available for the blend.
		int[] white = px.clone();
		TexelHelper.getTexelFilter("Whiten", value).apply(white, w, h);
		// Only the mask weights this blend. The strength of value reaches the result solely
		// through the filter built from it, and pixels with mask 0 stay unchanged.
		for (int i = 0; i < px.length; i++)
			px[i] = mix(px[i], white[i], mask[i] / 255f);
		bmp.setPixels(px, 0, w, 0, 0, w, h);
	}

	// V-line: shifts the lower jaw toward the centre line (nose bridge 27 to chin 8) by one smooth field, each of
	// points 3-13 pulling its surroundings with a weight fading out at a third of the face width.
	public static void faceShape(Bitmap bmp, float[] landmarks, int value) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = getPixels(bmp), src = px.clone();
		float[] lm = landmarks, shift = new float[68];
		// The influence radius is a third of the face width, stored squared (faceWidth²/9) to
		// match the squared distances below.
		float r2 = faceWidth(lm) * faceWidth(lm) / 9;
		// The target for each jaw point is the x of the line from point 27 (lm[54], lm[55]) to
		// point 8 (lm[16], lm[17]) at that point's y. The shift is 10% of the gap at value 100.
		// Example: a line x of 200 and a point at 150 give a shift of 5 at value 100.
		for (int i = 3; i <= 13; i++)
			shift[i] = (lm[54] + (lm[16] - lm[54]) * (lm[i * 2 + 1] - lm[55]) / (lm[17] - lm[55]) - lm[i * 2]) * 0.1f * value / 100f;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float sum = 0, weights = 0;
				for (int i = 3; i <= 13; i++) {
					float d2 = (x - lm[i * 2]) * (x - lm[i * 2]) + (y - lm[i * 2 + 1]) * (y - lm[i * 2 + 1]);
					// The weight k² falls to 0 at the radius, so each pixel's move is a blend of
					// the shifts of the jaw points near it.
					float k = Math.max(0, 1 - d2 / r2);
					sum += k * k * shift[i];
					weights += k * k;
				}
				// Dividing by at least 1 makes the move fade toward zero where the total weight is
				// small, instead of jumping to a full average at the field's edge. The source is
				// read at x minus the shift, which moves content by plus the shift, horizontally
				// only.
				if (weights > 0)
					px[y * w + x] = sample(src, w, h, x - sum / Math.max(1, weights), y);
			}
		}
		bmp.setPixels(px, 0, w, 0, 0, w, h);
	}

	// Local translation warp: inside the circle around from, content moves toward to, fading out at the rim.
	public static void slim(Bitmap bmp, float fromX, float fromY, float toX, float toY, float radius) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = getPixels(bmp), src = px.clone();
		// m2 is the squared drag length. It sets how strongly the centre follows the drag.
		float mx = toX - fromX, my = toY - fromY, m2 = mx * mx + my * my, r2 = radius * radius;
		// The loops cover only the circle's bounding box, clamped to the image, so the rest of the
		// bitmap is copied back unchanged.
		for (int y = Math.max(0, (int) (fromY - radius)); y <= Math.min(h - 1, (int) (fromY + radius) + 1); y++) {
			for (int x = Math.max(0, (int) (fromX - radius)); x <= Math.min(w - 1, (int) (fromX + radius) + 1); x++) {
				float d2 = (x - fromX) * (x - fromX) + (y - fromY) * (y - fromY);
				if (d2 < r2) {
					// f falls from r²/(r²+m²) at the centre to 0 at the rim. Example: radius 10
					// and a 10 px drag give centre f = 100/200 = 0.5, f² = 0.25, so the centre
					// reads from 2.5 px back along the drag.
					float f = (r2 - d2) / (r2 - d2 + m2);
					px[y * w + x] = sample(src, w, h, x - f * f * mx, y - f * f * my);
				}
			}
		}
		bmp.setPixels(px, 0, w, 0, 0, w, h);
	}

	// Fills the spot with the average colour of the ring from radius to 1.5 radius, its edge blended.
	public static void removeBlemish(Bitmap bmp, float x, float y, float radius) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = getPixels(bmp);
		// The box spans 1.5 × radius around the spot, so it holds both the spot and the sampling
		// ring, clamped to the image.
		int x0 = Math.max(0, (int) (x - radius * 1.5f)), x1 = Math.min(w - 1, (int) (x + radius * 1.5f) + 1);
		int y0 = Math.max(0, (int) (y - radius * 1.5f)), y1 = Math.min(h - 1, (int) (y + radius * 1.5f) + 1);
		float r2 = radius * radius;
		long r = 0, g = 0, b = 0, n = 0;
		for (int j = y0; j <= y1; j++) {
			for (int i = x0; i <= x1; i++) {
				float d2 = (i - x) * (i - x) + (j - y) * (j - y);
				// 2.25 is 1.5², so this keeps pixels at a distance from radius up to 1.5 × radius.
				if (d2 >= r2 && d2 < r2 * 2.25f) {
					int p = px[j * w + i];
					r += (p >> 16) & 255;
					g += (p >> 8) & 255;
					b += p & 255;
					n++;
				}
			}
		}
		// If no ring pixel lies inside the image, there is nothing to average and the bitmap is
		// left unchanged.
		if (n == 0)
			return;
		// avg carries alpha 0, but mix keeps the alpha of its first colour, so the photo's alpha
		// survives.
		int avg = (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
		for (int j = y0; j <= y1; j++) {
			for (int i = x0; i <= x1; i++) {
				float d = (float) Math.sqrt((i - x) * (i - x) + (j - y) * (j - y));
				// The weight is (1 − d/radius)/0.3, capped at 1. The inner 70% is filled fully and
				// the last 30% fades out. Example: d = 0.85 × radius gives 0.15/0.3 = 0.5.
				if (d < radius)
					px[j * w + i] = mix(px[j * w + i], avg, Math.min(1, (1 - d / radius) / 0.3f));
			}
		}
		bmp.setPixels(px, 0, w, 0, 0, w, h);
	}

	// The texel beauty filter over the whole photo, levels 1-5 by value.
	public static void skinRetouch(Bitmap bmp, int value) {
		// The level is (value + 19)/20 in integer division: 1-20 gives 1, 21-40 gives 2, 100 gives
		// 5, and 0 gives 0.
		TexelHelper.applyFilterOnImage(TexelHelper.getBeautyFilter((value + 19) / 20), bmp);
	}

	public static void applyLookup(Bitmap bmp, String lookupAssetPath, int strength) {
		// Strength 0-100 becomes a fraction 0-1 for the lookup filter.
		TexelHelper.applyFilterOnImage(TexelHelper.getLookupFilter(lookupAssetPath, strength / 100f), bmp);
	}

	//------------------------------------------------------------------------------------------------------------------
	private static int[] getPixels(Bitmap bmp) {
		// Pixels are row-major with stride width, so pixel (x, y) sits at y × w + x in every array
		// this class uses.
		int[] px = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return px;
	}

	private static float faceWidth(float[] lm) {
		// Face width is the distance from jaw point 0 to jaw point 16, taken from the x, y pairs
		// at 0-1 and 32-33.
		return (float) Math.hypot(lm[32] - lm[0], lm[33] - lm[1]);
	}

	// Skin weight per pixel (0-255): inside the face outline and outside the eyes and mouth, fading in from the edges.
	private static int[] skinMask(float[] lm, int w, int h, float faceW) {
		int[] mask = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (inside(lm, FACE, x, y) && !inside(lm, EYE_L, x, y) && !inside(lm, EYE_R, x, y) && !inside(lm, MOUTH, x, y))
					mask[y * w + x] = 255;
			}
		}
		// The blur spreads the hard 0/255 mask over a twentieth of the face width. The value lands
		// in the low byte, since 255 fills only the blue bits.
		int[] soft = blur(mask, w, h, Math.max(1, Math.round(faceW / 20)));
		// 2 × soft − 255, clamped at 0, zeroes every pixel whose blurred weight is under half. The
		// soft edge therefore falls inside the outline. Example: soft 200 gives 145.
		for (int i = 0; i < mask.length; i++)
			mask[i] = Math.max(0, 2 * (soft[i] & 255) - 255);
		return mask;
	}

	// Even-odd test of (x, y) against the polygon through the given landmarks.
	private static boolean inside(float[] lm, int[] poly, float x, float y) {
		boolean in = false;
		// j trails i by one, starting at the last vertex, so the final edge closes the polygon.
		// Each crossing to the right of the point flips in.
		for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
			float xi = lm[poly[i] * 2], yi = lm[poly[i] * 2 + 1], xj = lm[poly[j] * 2], yj = lm[poly[j] * 2 + 1];
			// The straddle test guarantees yi ≠ yj, so the intersection division never divides by
			// zero.
			if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
				in = !in;
		}
		return in;
	}

	// Bilinear sample, clamped to the image.
	private static int sample(int[] src, int w, int h, float x, float y) {
		// Coordinates are clamped first, so warps that point outside the image repeat its edge
		// pixels.
		x = Math.min(Math.max(x, 0), w - 1);
		y = Math.min(Math.max(y, 0), h - 1);
		int x0 = (int) x, y0 = (int) y, x1 = Math.min(x0 + 1, w - 1), y1 = Math.min(y0 + 1, h - 1);
		// It blends across x on the top and bottom rows, then between those two results across y.
		return mix(mix(src[y0 * w + x0], src[y0 * w + x1], x - x0), mix(src[y1 * w + x0], src[y1 * w + x1], x - x0), y - y0);
	}

	// Box blur of the colour channels, rows then columns, edges repeated; alpha kept.
	private static int[] blur(int[] src, int w, int h, int r) {
		// The first pass blurs rows into tmp and the second blurs tmp's columns. Swapping
		// len/lines and step/lineStep turns the same routine from rows to columns.
		int[] tmp = new int[src.length], out = new int[src.length];
		blurLines(src, tmp, w, h, 1, w, r);
		blurLines(tmp, out, h, w, w, 1, r);
		return out;
	}

	private static void blurLines(int[] in, int[] out, int len, int lines, int step, int lineStep, int r) {
		// Every output is the window sum divided by n = 2r + 1, so repeated edge pixels count
		// fully. For example, r = 1 averages three pixels.
		int n = 2 * r + 1;
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep, sr = 0, sg = 0, sb = 0;
			// The sum is primed with the window around index 0. Clamping the index repeats the
			// first pixel for positions before the line start.
			for (int k = -r; k <= r; k++) {
				int p = in[base + Math.min(Math.max(k, 0), len - 1) * step];
				sr += (p >> 16) & 255;
				sg += (p >> 8) & 255;
				sb += p & 255;
			}
			for (int i = 0; i < len; i++) {
				// The current window's average is written with the input's alpha. The window then
				// slides: the pixel entering at i + r + 1 is added and the one at i − r is
				// removed, both clamped to the line.
				out[base + i * step] = (in[base + i * step] & 0xff000000) | (sr / n) << 16 | (sg / n) << 8 | sb / n;
				int a = in[base + Math.min(i + r + 1, len - 1) * step], b = in[base + Math.max(i - r, 0) * step];
				sr += ((a >> 16) & 255) - ((b >> 16) & 255);
				sg += ((a >> 8) & 255) - ((b >> 8) & 255);
				sb += (a & 255) - (b & 255);
			}
		}
	}

	// Largest channel difference of two colours.
	private static int diff(int a, int b) {
		// Used by smoothSkin, where a difference of 60 or more stops blending.
		return Math.max(Math.abs(((a >> 16) & 255) - ((b >> 16) & 255)),
				Math.max(Math.abs(((a >> 8) & 255) - ((b >> 8) & 255)), Math.abs((a & 255) - (b & 255))));
	}

	// Mixes the colour of a toward b by t (0-1); alpha of a.
	static int mix(int a, int b, float t) {
		int r = Math.round(((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
		int g = Math.round(((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
		int bl = Math.round((a & 255) * (1 - t) + (b & 255) * t);
		// For t between 0 and 1, each channel stays within 0-255. Alpha is always taken from a.
		return (a & 0xff000000) | (r << 16) | (g << 8) | bl;
	}
}
