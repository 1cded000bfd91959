// Stand-in for the texel GPU library's camera renderer: keeps the preview frames, the filter and the
// show-original switch; it draws nothing.
package com.texelgl;

import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraRender implements GLSurfaceView.Renderer, Camera.PreviewCallback {

	public interface FrameListener {
		void onReady();

		void onPreviewFrame(byte[] data, Camera camera);
	}

	private FrameListener frameListener;
	private TexelFilter filter;
	private boolean showOriginal = false;

	public CameraRender() {
	}

	public void setFrameListener(FrameListener listener) {
		frameListener = listener;
	}

	public void setFilter(TexelFilter filter) {
		this.filter = filter;
	}

	public void setShowOriginal(boolean showOriginal) {
		this.showOriginal = showOriginal;
	}

	public void release() {
		filter = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (frameListener != null)
			frameListener.onPreviewFrame(data, camera);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (frameListener != null)
			frameListener.onReady();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}
}
