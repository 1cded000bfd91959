// Stand-in for the texel GPU library's crayon filter, in plain Java: light colours with dark edges.
package com.texelgl;

public class CrayonFilter extends TexelFilter {
	private float strength;

	public CrayonFilter(float strength) {
		this.strength = strength;
	}

	@Override
	public void apply(int[] pixels, int width, int height) {
		float[] mag = sobel(pixels, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int light = mix(pixels[i], 0xffffffff, 0.25f);
			pixels[i] = mix(light, 0xff000000, clamp01(mag[i] * strength / 4));
		}
	}
}
