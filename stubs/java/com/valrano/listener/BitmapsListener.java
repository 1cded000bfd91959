// Stand-in for the in-house ad SDK's listener for an ad's four bitmaps.
package com.valrano.listener;

import android.graphics.Bitmap;

public interface BitmapsListener {
	void onBitmapsLoaded(Bitmap homeBmp, Bitmap action, Bitmap bg, Bitmap cl);
}
