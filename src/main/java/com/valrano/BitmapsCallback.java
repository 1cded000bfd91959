/*
 * Stores the four loaded images in InhAds' shared static slots, then marks the holder's ad as
 * loaded and tells its listener, if there is one.
 */
package com.valrano;

import android.graphics.Bitmap;

import com.valrano.listener.BitmapsListener;

class BitmapsCallback implements BitmapsListener {
    final AdHolder host;

    BitmapsCallback(AdHolder holder) {
        this.host = holder;
    }

    @Override
    public void onBitmapsLoaded(Bitmap homeBmp, Bitmap action, Bitmap bg, Bitmap cl) {
        InhAds.setActionBitmap(action);
        InhAds.setHomeBitmap(homeBmp);
        InhAds.setBackgroundBitmap(bg);
        InhAds.setCloseBitmap(cl);
        // The ad is marked loaded before its listener is called.
        InhAds.setLoaded(this.host.ad, true);
        if (InhAds.getListener(this.host.ad) != null) {
            InhAds.getListener(this.host.ad).onLoaded();
        }
    }
}
