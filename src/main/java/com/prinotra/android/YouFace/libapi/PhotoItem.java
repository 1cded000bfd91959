/*
 * Holds one file path, set once at construction and read back unchanged.
 */
package com.prinotra.android.YouFace.libapi;

public class PhotoItem {
	private String path;

	public PhotoItem(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
