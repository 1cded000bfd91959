// Stand-in for the Flurry analytics/banner hook: nothing is sent, no banner is shown.
package com.sdk.cf;

import android.app.Activity;

public class Flurry {
	public static void getShowBanner(Activity activity) {
	}
}
