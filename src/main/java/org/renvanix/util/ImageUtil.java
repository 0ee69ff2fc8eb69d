package org.renvanix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class ImageUtil {

	/**
	 * The decoded picture file, or null when it can't be read.
	 */
	public static Bitmap getFileBitmap(String path) {
		try {
			return BitmapFactory.decodeFile(path);
		} catch (Throwable e) {
			Log.d("ImageUtil", path + ": " + e);
			return null;
		}
	}
}
