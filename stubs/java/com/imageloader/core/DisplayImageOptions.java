// Stand-in for the image loader's display options (renamed package, obfuscated names): hands on to Universal Image Loader 1.9.5.
package com.imageloader.core;

import android.graphics.Bitmap;

public class DisplayImageOptions {
	final com.nostra13.universalimageloader.core.DisplayImageOptions uil;

	DisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions uil) {
		this.uil = uil;
	}

	public static class Builder {
		private final com.nostra13.universalimageloader.core.DisplayImageOptions.Builder uil =
				new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

		// cacheInMemory
		public Builder a(boolean cache) {
			uil.cacheInMemory(cache);
			return this;
		}

		// cacheOnDisk
		public Builder b(boolean cache) {
			uil.cacheOnDisk(cache);
			return this;
		}

		public Builder a(Bitmap.Config config) {
			return bitmapConfig(config);
		}

		public Builder bitmapConfig(Bitmap.Config config) {
			uil.bitmapConfig(config);
			return this;
		}

		// build
		public DisplayImageOptions a() {
			return new DisplayImageOptions(uil.build());
		}
	}
}
