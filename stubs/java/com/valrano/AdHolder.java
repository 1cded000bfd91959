// Stand-in for the in-house ad SDK's holder of one ad.
package com.valrano;

public class AdHolder {
	public InhAds ad;

	public AdHolder(InhAds ad) {
		this.ad = ad;
	}
}
