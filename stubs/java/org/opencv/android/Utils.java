// Stand-in for OpenCV's Android-only org.opencv.android.Utils, which the desktop OpenCV jar lacks.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

	/**
	 * mat becomes a CV_8UC4 RGBA Mat of the bitmap's size.
	 */
	public static void bitmapToMat(Bitmap bmp, Mat mat) {
		if (bmp == null || mat == null)
			throw new IllegalArgumentException("bmp and mat must not be null");
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		// getPixels gives ARGB ints whatever the bitmap's config
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] bytes = new byte[w * h * 4];
		for (int i = 0, j = 0; i < pixels.length; i++, j += 4) {
			int p = pixels[i];
			bytes[j] = (byte) (p >> 16);
			bytes[j + 1] = (byte) (p >> 8);
			bytes[j + 2] = (byte) p;
			bytes[j + 3] = (byte) (p >>> 24);
		}
		mat.create(h, w, CvType.CV_8UC4);
		mat.put(0, 0, bytes);
	}

	/**
	 * mat must be CV_8UC1 gray, CV_8UC3 RGB or CV_8UC4 RGBA, with the bitmap's size.
	 */
	public static void matToBitmap(Mat mat, Bitmap bmp) {
		if (bmp == null || mat == null)
			throw new IllegalArgumentException("mat and bmp must not be null");
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		if (mat.cols() != w || mat.rows() != h)
			throw new IllegalArgumentException("mat is " + mat.cols() + "x" + mat.rows()
					+ ", bitmap is " + w + "x" + h);
		int type = mat.type();
		int cn;
		if (type == CvType.CV_8UC1)
			cn = 1;
		else if (type == CvType.CV_8UC3)
			cn = 3;
		else if (type == CvType.CV_8UC4)
			cn = 4;
		else
			throw new IllegalArgumentException("unsupported mat type " + CvType.typeToString(type));
		byte[] bytes = new byte[w * h * cn];
		// get copies row by row, so a submat works too
		mat.get(0, 0, bytes);
		int[] pixels = new int[w * h];
		for (int i = 0, j = 0; i < pixels.length; i++, j += cn) {
			int r = bytes[j] & 0xFF;
			int g = cn == 1 ? r : bytes[j + 1] & 0xFF;
			int b = cn == 1 ? r : bytes[j + 2] & 0xFF;
			int a = cn == 4 ? bytes[j + 3] & 0xFF : 0xFF;
			pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
		}
		bmp.setPixels(pixels, 0, w, 0, 0, w, h);
	}
}
