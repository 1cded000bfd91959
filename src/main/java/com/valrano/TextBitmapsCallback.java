/*
 * Applies a text ad's load result: the text goes to the ad's renderer, three images go to InhAds'
 * shared slots, then the ad is marked loaded, its listener is called and a counter may be bumped
 * depending on the mode.
 */
package com.valrano;

import android.graphics.Bitmap;

import com.valrano.listener.TextBitmapsListener;
import com.valrano.render.TextRenderer;
import com.makeb.stats.AdStats;

class TextBitmapsCallback implements TextBitmapsListener {
    final AdHolder host;

    @Override
    public void onTextAndBitmapsLoaded(String txt, Bitmap homeBmp, Bitmap action,
                                       Bitmap cl) {
        // The cast throws ClassCastException unless this ad's renderer is a TextRenderer.
        TextRenderer trend = (TextRenderer) InhAds.getRenderer(host.ad);
        trend.setText(txt);
        // The mode is read before onLoaded runs, so the counter uses its value at entry.
        int ck = InhAds.mode;
        InhAds.setHomeBitmap(homeBmp);
        InhAds.setActionBitmap(action);
        InhAds.setCloseBitmap(cl);
        InhAds.setLoaded(host.ad, true);
        if (InhAds.getListener(host.ad) != null) {
            InhAds.getListener(host.ad).onLoaded();
        }
        // a non-zero mode bumps the shared counter
        if (ck != 0) AdStats.count++;
    }

    TextBitmapsCallback(AdHolder holder) {
        this.host = holder;
    }
}
