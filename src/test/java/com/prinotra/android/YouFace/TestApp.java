package com.prinotra.android.YouFace;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/** Starts the app as a user does: permissions allowed, the device's cameras, the home screen first. */
public class TestApp {

	public static AppMain startHome() throws InterruptedException {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		for (int i = 0; i < 2; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i;
			info.orientation = i == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(i, info);
		}
		AppMain home = Robolectric.buildActivity(AppMain.class).setup().get();
		settle();
		return home;
	}

	/** Lets the main looper and the app's background work finish. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
