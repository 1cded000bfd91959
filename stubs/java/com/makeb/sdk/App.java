// Stand-in for the ad SDK's lifecycle hooks (com.makeb.sdk): does nothing.
package com.makeb.sdk;

public class App {
	public static void onPause() {
	}

	public static void onResume() {
	}
}
