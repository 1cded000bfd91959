// Stand-in for the ads center's home ads: no ad is ever shown.
package com.makeupcam.sdk.adscenter;

import android.app.Activity;

public class HomeAds {
	public static void init(Activity activity) {
	}
}
