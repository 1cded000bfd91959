// Stand-in for the ad SDK's native ads: no ad is ever shown.
package com.makeup.sdk;

import android.app.Activity;

public class NativeAds {
	public static void showNative(Activity activity) {
	}
}
