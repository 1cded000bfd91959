/*
 * Prepares the Robolectric world the tests share. startHome() sets an address where no server
 * runs, grants storage and camera permissions, registers a back and a front camera and brings up
 * AppMain. settle() lets queued and background work finish before assertions read state.
 */
package com.prinotra.android.YouFace;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.net.ServerSocket;

/** Starts the app as a user does: permissions allowed, the device's cameras, the home screen first. */
public class TestApp {

	public static AppMain startHome() throws Exception {
		noServer();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		for (int i = 0; i < 2; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i;
			// Facing 0 is the back camera, mounted at 90 degrees, and facing 1 the front camera,
			// at 270.
			info.orientation = i == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(i, info);
		}
		AppMain home = Robolectric.buildActivity(AppMain.class).setup().get();
		settle();
		return home;
	}

	/** Points the app at a local port where nothing listens, unless the test set its own address. */
	static void noServer() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PrefSave", Context.MODE_PRIVATE);
		// commit() writes at once, so the app reads the address on its first start.
		if (!prefs.contains("ServerUrl"))
			prefs.edit().putString("ServerUrl", "http://127.0.0.1:" + freePort()).commit();
	}

	static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; the socket closes on return, so nothing listens
		// there.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Lets the main looper and the app's background work finish. */
	public static void settle() throws InterruptedException {
		// Thirty rounds of running the main looper and sleeping 100 ms give background threads
		// about three seconds; the final idle runs what they posted during the last sleep.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
