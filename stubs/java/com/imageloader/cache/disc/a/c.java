// Stand-in for the image loader's MD5 file name generator (renamed package, obfuscated name): Universal Image Loader 1.9.5's.
package com.imageloader.cache.disc.a;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public class c extends Md5FileNameGenerator {
}
