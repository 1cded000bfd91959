// Stand-in for the image loader's configuration (renamed package, obfuscated names): hands on to Universal Image Loader 1.9.5.
package com.imageloader.core;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.imageloader.core.assist.QueueProcessingType;

public class ImageLoaderConfiguration {
	final com.nostra13.universalimageloader.core.ImageLoaderConfiguration uil;

	ImageLoaderConfiguration(com.nostra13.universalimageloader.core.ImageLoaderConfiguration uil) {
		this.uil = uil;
	}

	public static class Builder {
		private final com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder uil;

		public Builder(Context context) {
			uil = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context);
		}

		// memoryCacheExtraOptions
		public Builder a(int maxWidth, int maxHeight) {
			uil.memoryCacheExtraOptions(maxWidth, maxHeight);
			return this;
		}

		// diskCacheExtraOptions
		public Builder a(int maxWidth, int maxHeight, BitmapProcessor processor) {
			uil.diskCacheExtraOptions(maxWidth, maxHeight, processor);
			return this;
		}

		// threadPriority
		public Builder a(int priority) {
			uil.threadPriority(priority);
			return this;
		}

		// denyCacheImageMultipleSizesInMemory
		public Builder a() {
			uil.denyCacheImageMultipleSizesInMemory();
			return this;
		}

		// diskCacheFileNameGenerator
		public Builder a(FileNameGenerator generator) {
			uil.diskCacheFileNameGenerator(generator);
			return this;
		}

		// tasksProcessingOrder
		public Builder a(QueueProcessingType type) {
			uil.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.valueOf(type.name()));
			return this;
		}

		// build
		public ImageLoaderConfiguration b() {
			return new ImageLoaderConfiguration(uil.build());
		}
	}
}
