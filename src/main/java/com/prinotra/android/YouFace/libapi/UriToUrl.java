/*
 * A file Uri yields its path directly; any other Uri is queried for its media DATA column.
 */
package com.prinotra.android.YouFace.libapi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

// file path of a file or media URI, or null when none is known
public class UriToUrl {
	public static String get(Context context, Uri uri) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String path = null;
		try {
			Cursor c = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
			if (c != null) {
				// Only the first row is read, so no cursor, no row or any exception leaves path
				// null.
				if (c.moveToFirst())
					path = c.getString(0);
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}
}
