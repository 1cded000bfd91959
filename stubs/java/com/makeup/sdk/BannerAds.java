// Stand-in for the ad SDK's banner: no banner is ever shown.
package com.makeup.sdk;

import android.app.Activity;

public class BannerAds {
	public static void loadBanner(Activity activity) {
	}
}
