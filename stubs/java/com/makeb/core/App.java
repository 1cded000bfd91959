// Stand-in for the ad SDK's lifecycle hooks (com.makeb.core): does nothing.
package com.makeb.core;

public class App {
	public static void onPause() {
	}

	public static void onResume() {
	}
}
