/*
 * Plain holder for one popup line of the news config, filled by NewsMgr.
 */
package com.prinotra.android.YouFace.libapi;

// a promo popup from the news config
public class NewsItem {
	public String name;
	public int rate;
	public String packageName;
	public String imagePath;	// the popup image on disk
}
