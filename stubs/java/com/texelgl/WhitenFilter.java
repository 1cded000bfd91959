// Stand-in for the texel GPU library's whitening filter, in plain Java.
package com.texelgl;

public class WhitenFilter extends TexelFilter {
	private float value;

	// value 0 (off) to 100 (strongest).
	public WhitenFilter(float value) {
		this.value = value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	@Override
	public void apply(int[] pixels, int width, int height) {
		if (value <= 0)
			return;
		// Log curve: lifts the mid tones, keeps black and white.
		double beta = 1 + value / 100.0 * 9;
		int[] curve = new int[256];
		for (int c = 0; c < 256; c++)
			curve[c] = (int) Math.round(255 * Math.log(c / 255.0 * (beta - 1) + 1) / Math.log(beta));
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			pixels[i] = (p & 0xff000000) | (curve[(p >> 16) & 255] << 16) | (curve[(p >> 8) & 255] << 8) | curve[p & 255];
		}
	}
}
