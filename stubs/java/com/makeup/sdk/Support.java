// Stand-in for the ad SDK's support hook: does nothing.
package com.makeup.sdk;

import android.app.Activity;

public class Support {
	public static void clickSupport(Activity activity) {
	}
}
