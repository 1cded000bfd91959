/*
 * Tracks unlocked features as integer flags in PrefSave under "Shared_" plus the feature key.
 * Every call reads or writes PrefSave directly, so the singleton holds no state, and PrefSave must
 * be set up before any call.
 */
package com.prinotra.android.YouFace.libapi;

// features unlocked by sharing or rating, kept in PrefSave ("Shared_<key>" = 1)
public class AppShare {
	public static final String SHARE_COSPLAY = "Share_Cosplay";
	public static final String FEATURE_MAKEUP = "Feature_Makeup";
	private static AppShare instance = null;

	public static AppShare getInstance() {
		if (instance == null)
			instance = new AppShare();
		return instance;
	}

	public static void init() {
		// state lives in PrefSave, which AppMain sets up first
	}

	public static boolean isFeaLock(String key) {
		// A key that was never set reads as 0, so every feature starts locked; any other value
		// counts as unlocked.
		return PrefSave.getInt("Shared_" + key, 0) == 0;
	}

	public static void setShared(String key) {
		PrefSave.setInt("Shared_" + key, 1);
	}

	public static void resetShared() {
		PrefSave.setInt("Shared_" + SHARE_COSPLAY, 0);
		PrefSave.setInt("Shared_" + FEATURE_MAKEUP, 0);
	}

	// setting "Show_5Star" (1 or 0): whether the share dialog offers rating to unlock
	public static boolean isShow5Star() {
		return PrefSave.getInt("Show_5Star", 1) == 1;
	}
}
