// Stand-in for the in-house ad SDK's listener for an ad's text and bitmaps.
package com.valrano.listener;

import android.graphics.Bitmap;

public interface TextBitmapsListener {
	void onTextAndBitmapsLoaded(String txt, Bitmap homeBmp, Bitmap action, Bitmap cl);
}
