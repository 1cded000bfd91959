// Stand-in for the ad SDK's lifecycle hooks (com.makeb.app): does nothing.
package com.makeb.app;

public class App {
	public static void onPause() {
	}

	public static void onResume() {
	}
}
