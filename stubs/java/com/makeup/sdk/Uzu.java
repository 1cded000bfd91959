// Stand-in for the ad SDK's interstitial loader: no ad is ever shown.
package com.makeup.sdk;

import android.app.Activity;

public class Uzu {
	public static void init(Activity activity) {
	}

	public static void loadAndShow(Activity activity, String place) {
	}
}
