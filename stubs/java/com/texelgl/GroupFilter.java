// Stand-in for the texel GPU library's filter chain: applies its filters in order.
package com.texelgl;

import java.util.ArrayList;
import java.util.List;

public class GroupFilter extends TexelFilter {
	private List<TexelFilter> filters = new ArrayList<TexelFilter>();

	public GroupFilter() {
	}

	public void addFilter(TexelFilter filter) {
		filters.add(filter);
	}

	// The library builds the chain's GL passes here; the pixels need nothing.
	public void prepare() {
	}

	@Override
	public void apply(int[] pixels, int width, int height) {
		for (TexelFilter filter : filters)
			filter.apply(pixels, width, height);
	}
}
