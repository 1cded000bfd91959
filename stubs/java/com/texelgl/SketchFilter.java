// Stand-in for the texel GPU library's sketch filter, in plain Java: grey pencil edges.
package com.texelgl;

public class SketchFilter extends TexelFilter {
	private float strength;

	public SketchFilter(float strength) {
		this.strength = strength;
	}

	@Override
	public void apply(int[] pixels, int width, int height) {
		float[] mag = sobel(pixels, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int v = Math.round(255 * (1 - clamp01(mag[i] * strength)));
			pixels[i] = (pixels[i] & 0xff000000) | (v << 16) | (v << 8) | v;
		}
	}
}
