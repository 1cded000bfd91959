/*
 * Declares the native face engine calls. The model folder is set first. Detection then fills
 * landmarks for photo 0. Editor sessions build photo 2 from photo 1, and then keep it or drop it.
 */
package com.prinotra.android.YouFace;

/**
 * Bindings to the native face engine (libYouFace, loaded by AppMain).
 */
public class NativeFunc {
	// Reads the face model from <folder>/Venus/; AppMain deletes that folder right after.
	public static native void setCacheFolder(String folder);

	// Fills 68 landmark x, y pairs and the face box (slots 136 to 139) of photo 0; returns the face count.
	public static native int facialDetect(float[] landmarks, int length);

	// Starts photo 2 (the editor's result) from photo 1.
	public static native void onStartEditor(int mode);

	// 1 keeps photo 2 as photo 1, 0 drops it.
	public static native void onEndEditor(int done);

	public static native void exit();
}
