// Stand-in for the texel GPU library's skin beauty filter, in plain Java.
package com.texelgl;

public class BeautyFilter extends TexelFilter {
	private int level;

	// level 0 (off) to 5 (strongest); higher values act as 5.
	public BeautyFilter(int level) {
		this.level = level;
	}

	@Override
	public void apply(int[] pixels, int width, int height) {
		float amount = Math.min(level, 5) / 5f;
		if (amount <= 0)
			return;
		int radius = Math.max(1, Math.round(Math.min(width, height) * amount / 100f));
		int[] blurred = boxBlur(pixels, width, height, radius);
		// Edge-preserving: the further a pixel is from its blurred colour, the less it is smoothed.
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i], b = blurred[i];
			int diff = Math.max(Math.abs(((p >> 16) & 255) - ((b >> 16) & 255)),
					Math.max(Math.abs(((p >> 8) & 255) - ((b >> 8) & 255)), Math.abs((p & 255) - (b & 255))));
			pixels[i] = mix(p, b, amount * clamp01(1 - diff / 60f));
		}
	}
}
