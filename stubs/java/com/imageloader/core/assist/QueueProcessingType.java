// Stand-in for the image loader's queue order (renamed package): same names as Universal Image Loader 1.9.5's.
package com.imageloader.core.assist;

public enum QueueProcessingType {
	FIFO, LIFO
}
