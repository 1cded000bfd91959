// Stand-in for the texel GPU library's colour lookup filter, in plain Java.
package com.texelgl;

import android.graphics.Bitmap;

public class LookupFilter extends TexelFilter {
	private int[] table;
	private int tableWidth, tableHeight;
	private float strength;

	// lookup: the 8x8 grid lookup table (512x512, or the same grid at another size); strength 0..1.
	public LookupFilter(Bitmap lookup, float strength) {
		tableWidth = lookup.getWidth();
		tableHeight = lookup.getHeight();
		table = new int[tableWidth * tableHeight];
		lookup.getPixels(table, 0, tableWidth, 0, 0, tableWidth, tableHeight);
		this.strength = strength;
	}

	@Override
	public void apply(int[] pixels, int width, int height) {
		float cellW = tableWidth / 8f, cellH = tableHeight / 8f;
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			float blue = (p & 255) / 255f * 63;
			int q1 = (int) blue, q2 = Math.min(q1 + 1, 63);
			float x = ((p >> 16) & 255) / 255f * (cellW - 1);
			float y = ((p >> 8) & 255) / 255f * (cellH - 1);
			int c = mix(cell(q1, x, y, cellW, cellH), cell(q2, x, y, cellW, cellH), blue - q1);
			pixels[i] = mix(p, c, strength);
		}
	}

	// Bilinear sample at (x, y) inside grid cell q.
	private int cell(int q, float x, float y, float cellW, float cellH) {
		float px = (int) ((q % 8) * cellW) + x, py = (int) ((q / 8) * cellH) + y;
		int x0 = (int) px, y0 = (int) py;
		int x1 = Math.min(x0 + 1, tableWidth - 1), y1 = Math.min(y0 + 1, tableHeight - 1);
		int top = mix(table[y0 * tableWidth + x0], table[y0 * tableWidth + x1], px - x0);
		int bottom = mix(table[y1 * tableWidth + x0], table[y1 * tableWidth + x1], px - x0);
		return mix(top, bottom, py - y0);
	}
}
