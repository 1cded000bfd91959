// Stand-in for the image loader's loading listener (renamed package): Universal Image Loader 1.9.5's own.
package com.imageloader.core.listener;

public class SimpleImageLoadingListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
}
