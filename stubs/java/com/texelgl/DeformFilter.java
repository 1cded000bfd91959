// Stand-in for the texel GPU library's deform filter: passes the pixels through.
package com.texelgl;

public class DeformFilter extends TexelFilter {

	public DeformFilter() {
	}
}
