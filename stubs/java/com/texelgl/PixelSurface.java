// Stand-in for the texel GPU library's offscreen surface: renders a bitmap through a filter in plain Java.
package com.texelgl;

import android.graphics.Bitmap;

public class PixelSurface {
	private int width, height;
	private int[] input, output;
	private TexelFilter filter;

	public PixelSurface() {
	}

	public void init(int width, int height) {
		setSize(width, height);
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setInputBitmap(Bitmap bitmap) {
		setBitmap(bitmap, 0, false, false);
	}

	// Turns the bitmap clockwise by angle (quarter turns), then mirrors it (flipH left-right, flipV
	// top-bottom), stretched to the surface size. The pixels are copied, so the bitmap may be recycled.
	public void setBitmap(Bitmap bitmap, int angle, boolean flipH, boolean flipV) {
		int bw = bitmap.getWidth(), bh = bitmap.getHeight();
		int[] src = new int[bw * bh];
		bitmap.getPixels(src, 0, bw, 0, 0, bw, bh);
		int turn = ((angle % 360) + 360) % 360 / 90;
		int tw = (turn % 2 == 0) ? bw : bh, th = (turn % 2 == 0) ? bh : bw;
		input = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int u = x * tw / width, v = y * th / height;
				if (flipH)
					u = tw - 1 - u;
				if (flipV)
					v = th - 1 - v;
				int sx, sy;
				if (turn == 1) {
					sx = v;
					sy = bh - 1 - u;
				} else if (turn == 2) {
					sx = bw - 1 - u;
					sy = bh - 1 - v;
				} else if (turn == 3) {
					sx = bw - 1 - v;
					sy = u;
				} else {
					sx = u;
					sy = v;
				}
				input[y * width + x] = src[sy * bw + sx];
			}
		}
	}

	public void setFilter(TexelFilter filter) {
		this.filter = filter;
	}

	public void render() {
		output = input.clone();
		if (filter != null)
			filter.apply(output, width, height);
	}

	public Bitmap getBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(output, 0, width, 0, 0, width, height);
		return bitmap;
	}

	// The bitmap must be mutable and the surface's size.
	public void copyToBitmap(Bitmap bitmap) {
		bitmap.setPixels(output, 0, width, 0, 0, width, height);
	}

	public void release() {
		input = null;
		output = null;
		filter = null;
	}
}
