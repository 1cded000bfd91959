// Stand-in for the texel GPU library's smoothing filter, in plain Java.
package com.texelgl;

public class SmoothFilter extends TexelFilter {
	private float level;

	// level 0 (off) to 1 (fully blurred).
	public SmoothFilter(float level) {
		this.level = level;
	}

	@Override
	public void apply(int[] pixels, int width, int height) {
		if (level <= 0)
			return;
		int[] blurred = boxBlur(pixels, width, height, Math.max(1, Math.min(width, height) / 100));
		float t = clamp01(level);
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = mix(pixels[i], blurred[i], t);
	}
}
