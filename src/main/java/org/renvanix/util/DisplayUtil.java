package org.renvanix.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class DisplayUtil {

	/**
	 * The screen's width and height in pixels.
	 */
	public static Point getScreenMetrics(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Height divided by width.
	 */
	public static float getScreenRate(Context context) {
		Point point = getScreenMetrics(context);
		return (float) point.y / point.x;
	}
}
