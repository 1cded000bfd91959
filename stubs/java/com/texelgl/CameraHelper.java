// Stand-in for the texel GPU library's camera helper: drives android.hardware.Camera for CameraRender.
package com.texelgl;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

public class CameraHelper {
	private Activity activity;
	private CameraRender render;
	private Camera camera;
	private int cameraId = 0;
	private int rotation = 0;
	private boolean mirrored = false;

	// Starts with the front camera when there is one.
	public CameraHelper(Activity activity, CameraRender render) {
		this.activity = activity;
		this.render = render;
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					cameraId = i;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Camera getCamera() {
		return camera;
	}

	public void startCamera() {
		if (camera != null)
			return;
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			int degrees = 0;
			switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
				case Surface.ROTATION_90: degrees = 90; break;
				case Surface.ROTATION_180: degrees = 180; break;
				case Surface.ROTATION_270: degrees = 270; break;
			}
			mirrored = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			// rotation turns a picture upright (clockwise); a front picture is then mirrored like the preview.
			if (mirrored) {
				rotation = (info.orientation + degrees) % 360;
			} else {
				rotation = (info.orientation - degrees + 360) % 360;
			}
			camera = Camera.open(cameraId);
			camera.setDisplayOrientation(mirrored ? (360 - rotation) % 360 : rotation);
			camera.setPreviewCallback(render);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopCamera() {
		if (camera == null)
			return;
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	public void switchCamera() {
		if (Camera.getNumberOfCameras() < 2)
			return;
		stopCamera();
		cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
		startCamera();
	}

	// Starts the preview again after delay ms (takePicture stops it).
	public void restartPreview(int delay) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (camera != null) {
					camera.setPreviewCallback(render);
					camera.startPreview();
				}
			}
		}, delay);
	}

	public int getRotation() {
		return rotation;
	}

	public boolean isMirrored() {
		return mirrored;
	}
}
