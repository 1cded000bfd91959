// Stand-in for the texel GPU library's base filter: the library renders with GL, this one filters the pixels in plain Java.
package com.texelgl;

public class TexelFilter {

	public TexelFilter() {
	}

	// Filters the ARGB pixels of a width x height image in place. The base filter passes them through.
	public void apply(int[] pixels, int width, int height) {
	}

	// Box blur of the colour channels, edge pixels repeated; alpha is kept.
	protected static int[] boxBlur(int[] src, int w, int h, int radius) {
		int n = w * h;
		int[][] ch = new int[3][n];
		for (int i = 0; i < n; i++) {
			ch[0][i] = (src[i] >> 16) & 255;
			ch[1][i] = (src[i] >> 8) & 255;
			ch[2][i] = src[i] & 255;
		}
		int[] line = new int[Math.max(w, h)];
		for (int c = 0; c < 3; c++) {
			for (int y = 0; y < h; y++)
				blurLine(ch[c], y * w, 1, w, radius, line);
			for (int x = 0; x < w; x++)
				blurLine(ch[c], x, w, h, radius, line);
		}
		int[] out = new int[n];
		for (int i = 0; i < n; i++)
			out[i] = (src[i] & 0xff000000) | (ch[0][i] << 16) | (ch[1][i] << 8) | ch[2][i];
		return out;
	}

	private static void blurLine(int[] c, int start, int step, int count, int radius, int[] line) {
		int sum = 0;
		for (int i = -radius; i <= radius; i++)
			sum += c[start + Math.min(Math.max(i, 0), count - 1) * step];
		for (int i = 0; i < count; i++) {
			line[i] = sum / (radius * 2 + 1);
			sum += c[start + Math.min(i + radius + 1, count - 1) * step] - c[start + Math.max(i - radius, 0) * step];
		}
		for (int i = 0; i < count; i++)
			c[start + i * step] = line[i];
	}

	// Sobel gradient length of the luminance (0..1), per pixel: 0 on flat areas, up to about 5.7.
	protected static float[] sobel(int[] src, int w, int h) {
		float[] lum = new float[w * h];
		for (int i = 0; i < lum.length; i++)
			lum[i] = (((src[i] >> 16) & 255) * 0.299f + ((src[i] >> 8) & 255) * 0.587f + (src[i] & 255) * 0.114f) / 255f;
		float[] mag = new float[w * h];
		for (int y = 0; y < h; y++) {
			int y0 = Math.max(y - 1, 0) * w, y1 = y * w, y2 = Math.min(y + 1, h - 1) * w;
			for (int x = 0; x < w; x++) {
				int x0 = Math.max(x - 1, 0), x2 = Math.min(x + 1, w - 1);
				float gx = lum[y0 + x2] + 2 * lum[y1 + x2] + lum[y2 + x2] - lum[y0 + x0] - 2 * lum[y1 + x0] - lum[y2 + x0];
				float gy = lum[y2 + x0] + 2 * lum[y2 + x] + lum[y2 + x2] - lum[y0 + x0] - 2 * lum[y0 + x] - lum[y0 + x2];
				mag[y1 + x] = (float) Math.sqrt(gx * gx + gy * gy);
			}
		}
		return mag;
	}

	// Mixes the colour of a toward b by t (0..1); alpha of a.
	protected static int mix(int a, int b, float t) {
		int r = Math.round(((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
		int g = Math.round(((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
		int bl = Math.round((a & 255) * (1 - t) + (b & 255) * t);
		return (a & 0xff000000) | (r << 16) | (g << 8) | bl;
	}

	protected static float clamp01(float v) {
		return v < 0 ? 0 : (v > 1 ? 1 : v);
	}
}
