// Stand-in for the app's ad front over the ad networks (interstitials, banners, native ads): no ad is ever shown.
package com.prinotra.android.YouFace.libapi;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

public class AdsMgr {
	private static AdsMgr instance = null;

	public static AdsMgr getInstance() {
		if (instance == null)
			instance = new AdsMgr();
		return instance;
	}

	public static void init(Context context) {
	}

	public static void initGsAds(String appId, String interstitialId, String bannerId) {
	}

	public static void showAdsInsters(Activity activity) {
	}

	public static void showClickAdsInsters(Activity activity) {
	}

	public static void showResAdsInsters(Activity activity) {
	}

	public static void showAdsBanner(Activity activity, ViewGroup layout) {
	}

	public static void showNativeAdMedia(Activity activity, String adUnitId, int layoutId, ViewGroup layout) {
	}
}
