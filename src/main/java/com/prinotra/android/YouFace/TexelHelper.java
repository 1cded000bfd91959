/*
 * Static helpers that build image filters from the com.texelgl library and apply them to bitmaps.
 * applyFilterOnImage renders a filter through a PixelSurface and copies the output back into the
 * same bitmap. The factory methods map a strength value, a lookup image path or a string key to a
 * filter instance. init stores the Context that getAssetBitmap reads, so it must be called before
 * any asset is loaded.
 */
package com.prinotra.android.YouFace;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.texelgl.BeautyFilter;
import com.texelgl.CrayonFilter;
import com.texelgl.DeformFilter;
import com.texelgl.LookupFilter;
import com.texelgl.PixelSurface;
import com.texelgl.SketchFilter;
import com.texelgl.SmoothFilter;
import com.texelgl.TexelFilter;
import com.texelgl.WhitenFilter;
import com.prinotra.android.YouFace.libapi.ResMgr;

import java.io.InputStream;

//======================================================================================================================
//======================================================================================================================
//======================================================================================================================
public class TexelHelper {
    /**
     * Built lazily by getInstance; all of the other state and methods are static.
     */
    public static TexelHelper instance = null;

    private static Context appContext = null;
    private static String basePath = "";

    public static TexelHelper getInstance() {
        if (instance == null) {
            instance = new TexelHelper();
        }
        return instance;
    }

    /**
     * Stores the app context and base path for the static helpers.
     */
    public static void init(Context context, String path) {
        appContext = context;
        basePath = path;
    }

    //------------------------------------------------------------------------------------------------------------------
    public static boolean applyFilterOnImage(TexelFilter filter, Bitmap image) {
        try {
            PixelSurface pixelSurface = new PixelSurface();
            pixelSurface.setSize(image.getWidth(), image.getHeight());
            pixelSurface.setInputBitmap(image);

            pixelSurface.setFilter(filter);
            pixelSurface.render();

            pixelSurface.copyToBitmap(image);
            pixelSurface.release();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Returns null if the asset cannot be opened or decoded.
     */
    private static Bitmap getAssetBitmap(String name) {
        Bitmap bitmap = null;
        try {
            AssetManager am = appContext.getResources().getAssets();
            InputStream is = am.open(name);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    //------------------------------------------------------------------------------------------------------------------
    public static TexelFilter getBeautyFilter(int progress) {
        // The beauty filter gets progress as is, while the smooth filter scales it by 1/100, so
        // progress 50 becomes 0.5f.
        return new BeautyFilter(progress);
    }

    public static TexelFilter getSmoothFilter(int progress) {
        return new SmoothFilter(progress / 100f);
    }

    public static TexelFilter getLookupFilter(String path, float strength) {
        // build filter.
        Bitmap lookupBitmap = ResMgr.getBitmapPath(path, 1);
        TexelFilter filter = new LookupFilter(lookupBitmap, strength);
        return filter;
    }

    /**
     * Only "Whiten" uses level; "Crayon" and "Sketch" use fixed values, and "Original" and any
     * unknown key both give a plain TexelFilter.
     */
    public static TexelFilter getTexelFilter(String key, float level) {
        TexelFilter filter = null;
        if (key.equals("Original")) {
            filter = new TexelFilter();
        } else if (key.equals("Deform")) {
            filter = new DeformFilter();
        } else if (key.equals("Crayon")) {
            filter = new CrayonFilter(2.5f);
        } else if (key.equals("Sketch")) {
            filter = new SketchFilter(0.5f);
        } else if (key.equals("Whiten")) {
            filter = new WhitenFilter(level);
        } else {
            filter = new TexelFilter();
        }
        return filter;
    }

}
//======================================================================================================================
