/*
 * Listener contract for detected screen rectangles and for single or listed bitmaps.
 */
package com.calnozo.ming.soble;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.List;

public interface TVAreaDetect {
	void onTvDetect(Rect[] rect);

	void onBitmapCreate(Bitmap bitmap);

	void onBitmapList(List<Bitmap> bitmaps);
}
