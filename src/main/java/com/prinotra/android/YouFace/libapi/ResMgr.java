/*
 * Static helpers read the app's assets through the Context that loadHeader stores, so loadHeader
 * has to be called before any other method here. They list asset folders, decode asset images into
 * mutable bitmaps, and copy or unzip assets onto the file system through the shared copy loop.
 */
package com.prinotra.android.YouFace.libapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// reads the app's assets
public class ResMgr {
	private static Context context;

	// keeps the context whose assets are read; the header string id is not needed here
	public static void loadHeader(Context ctx, int headerId) {
		context = ctx;
	}

	// adds "folder/name" for each file of an asset folder, sorted by name
	public static void getFolderFiles(String folder, List<String> list) {
		try {
			String[] names = context.getAssets().list(folder);
			// Sorting gives a stable name order, so callers that pick files by position always see
			// the same file.
			Arrays.sort(names);
			for (String name : names)
				list.add(folder + "/" + name);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Bitmap getBitmapPath(String path, int sampleSize) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// inSampleSize shrinks each side by that factor, so 2 turns a 1000 by 600 image into
			// 500 by 300.
			opts.inSampleSize = sampleSize;
			opts.inMutable = true;
			InputStream in = context.getAssets().open(path);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure comes back as null, so callers must check the result.
			return null;
		}
	}

	public static void writeToFile(String assetPath, String filePath) throws IOException {
		InputStream in = context.getAssets().open(assetPath);
		copy(in, new FileOutputStream(filePath));
		in.close();
	}

	public static void unZipFiles(String assetPath, String folder) throws IOException {
		ZipInputStream zin = new ZipInputStream(context.getAssets().open(assetPath));
		ZipEntry entry;
		while ((entry = zin.getNextEntry()) != null) {
			// Each entry's name is resolved under folder, so an entry named a/b.png lands in
			// folder/a/b.png.
			File f = new File(folder, entry.getName());
			if (entry.isDirectory()) {
				f.mkdirs();
			} else {
				f.getParentFile().mkdirs();
				// copy closes only the FileOutputStream, so zin stays open and the loop can move
				// on to the next entry.
				copy(zin, new FileOutputStream(f));
			}
		}
		zin.close();
	}

	// copies in to out and closes out
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		out.close();
	}
}
