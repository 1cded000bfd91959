/*
 * Plain holder for one feed line of the news config; NewsMgr fills it and loads the icon once it
 * picks the entry.
 */
package com.prinotra.android.YouFace.libapi;

import android.graphics.Bitmap;

// an app entry for the more-apps list
public class FeedItem {
	public String title;
	public String category;
	public String packageName;
	public String version;
	public String marketUrl;
	public int iconRes = -1;	// -1: no icon resource
	public Bitmap icon;
	String imagePath;
}
