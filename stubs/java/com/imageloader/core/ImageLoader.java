// Stand-in for the image loader (renamed package, obfuscated names): hands on to Universal Image Loader 1.9.5.
package com.imageloader.core;

import android.widget.ImageView;

import com.imageloader.core.listener.SimpleImageLoadingListener;

public class ImageLoader {
	private static final ImageLoader instance = new ImageLoader();

	public static ImageLoader getInstance() {
		return instance;
	}

	// init
	public void a(ImageLoaderConfiguration config) {
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config.uil);
	}

	public void displayImage(String uri, ImageView view, DisplayImageOptions options, SimpleImageLoadingListener listener) {
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, view, options.uil, listener);
	}
}
