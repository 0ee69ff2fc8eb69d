/*
 * Finds and tracks a large rectangular region across frames. _Filtering makes an 8-bit Sobel edge
 * image, findContours turns such an image into contours, and getRect and getRectangle pick the
 * largest contour box inside an area window. parseRect keeps lastRect and rectCount between calls
 * and posts Handler messages: 0 on a reset, 83285 and 83286 as a stable run grows, and 83287 with
 * a cropped Bitmap at four stable frames.
 */
package com.calnozo.ming.filtering;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class Sobel implements Filtering {

	/**
	 * Anchor of the current run, replaced only when a box fails the stability test or none exists
	 * yet, so each box is compared with the run's first box.
	 */
	Rect lastRect = null;
	/**
	 * Consecutive stable frames; reset on an unstable or missing box and after a crop is sent.
	 */
	int rectCount = 0;
	Handler handler;
	Bitmap src;

	public Sobel(Handler handler, Bitmap src) {
		this.handler = new WeakReference<Handler>(handler).get();
		this.src = new WeakReference<Bitmap>(src).get();
	}

	/**
	 * If point is null, nothing is sent. findContours returns null when there are no contours.
	 */
	public void parseRect(final Mat showdst, List<MatOfPoint> point) {
		if (point != null) {
			Rect my = getRect(showdst, point);
			// Example: anchor 200x100 and an overlapping new box 185x95 give 180 <= 185 and 90 <=
			// 95, so the run continues; only shrinkage below 90% or no overlap breaks it.
			if (lastRect != null && my != null) {
				// a rect that stays roughly in place across frames advances the counter
				if (Rect.intersects(lastRect, my) && (lastRect.width() * 0.9) <= my.width()
						&& (lastRect.height() * 0.9) <= my.height()) {
					rectCount++;
					Log.d("tag-parseRect",
							showdst.width() + "*" + showdst.height());
					// After the increment the count is at least 1: frame one sends 83285, and
					// frames two and three send 83286, each carrying the box.
					if (rectCount >= 0 && rectCount < 2) {
						Message msgMessage = handler.obtainMessage();
						msgMessage.what = 83285;
						msgMessage.obj = my;
						msgMessage.sendToTarget();
					} 
					if (rectCount >= 2&&rectCount<4) {
						Message msgMessage = handler.obtainMessage();
						msgMessage.what = 83286;
						msgMessage.obj = my;
						msgMessage.sendToTarget();
					} 
					// On the fourth stable frame, the crop is sent as a bitmap and the count
					// restarts. getRectangle keeps only areas under three quarters of the frame, so
					// a rect of 75% to 80% gives no crop: nothing is sent, and the next stable frame
					// tries again.
					if(rectCount >= 4) {
						Mat rectangle = getRectangle(showdst, point);
						if (rectangle != null) {
							Bitmap dstBitmap = Bitmap.createBitmap(rectangle.width(),rectangle.height(),
							           Bitmap.Config.ARGB_8888);
							Utils.matToBitmap(rectangle, dstBitmap);		
						
							// Only the counter resets; lastRect stays, so the next run uses the
							// same anchor.
							rectCount = 0;		
						
							Message msgMessage = handler.obtainMessage();
							msgMessage.what = 83287;
							msgMessage.obj = dstBitmap;
							msgMessage.sendToTarget();
						}
					} 
					
					Log.d("tag", rectCount + "");
				} else {
					// The box moved or shrank: it becomes the new anchor and code 0 is sent
					// without a box.
					lastRect = my;
					rectCount = 0;
					Message msgMessage = handler.obtainMessage();
					msgMessage.what = 0;
					msgMessage.sendToTarget();
				}
			} else if (my != null) {
				lastRect = my;
				rectCount = 0;
				Message msgMessage = handler.obtainMessage();
				msgMessage.what = 0;
				msgMessage.sendToTarget();
			} else {
				// No box fits the window: the count resets but the old anchor stays.
				rectCount = 0;
				Message msgMessage = handler.obtainMessage();
				msgMessage.what = 0;
				msgMessage.sendToTarget();
			}
		}
	}

	/**
	 * Returns contours of the thresholded image, or null instead of an empty list.
	 */
	public List<MatOfPoint> findContours(Mat grad, int Thresh, int ThreshLink) {

		Mat hierarchy = new Mat();
		Mat dst = new Mat();
		List<MatOfPoint> matOfPoints = new ArrayList<MatOfPoint>();

		final int threshLow = 70;
		final int threshTop = 350;
		// Pixels above 70 become nonzero and others 0; writing to dst leaves grad untouched.
		Imgproc.threshold(grad, dst, threshLow, threshTop,
				Imgproc.THRESH_BINARY);

		Imgproc.findContours(dst, matOfPoints, hierarchy,
				Imgproc.RETR_CCOMP, Imgproc.CHAIN_APPROX_SIMPLE);

		if (matOfPoints.size() <= 0)
			matOfPoints = null;

		return matOfPoints;
	}

	public Rect getRect(Mat src, List<MatOfPoint> list) {
		Rect boundRect = null;
		try {
			// Integer division on the pixel count: for 640x480 the quarter is 76800 and 80% is
			// 245760, so a box needs more than 76800 and under 245760 pixels; the one-sixth floor
			// is always below the quarter test.
			final double rectOneQuarter = (src.width() * src.height()) / 4;
			final double rectOneSixth = (src.width() * src.height()) / 6;
			final double epsilon1 = 0.01;
			double maxArea = rectOneSixth;
			double cmpArea;
			int target = -1;
			for (int i = 0; i < list.size(); i++) {
				MatOfPoint2f contour = new MatOfPoint2f(list.get(i).toArray());
				MatOfPoint2f res = new MatOfPoint2f();
				Imgproc.approxPolyDP(contour, res, Imgproc.arcLength(contour, true) * epsilon1, true);
				
				org.opencv.core.Rect rect = Imgproc.boundingRect(new MatOfPoint(res.toArray()));
				cmpArea = rect.area();
				if (cmpArea > maxArea && cmpArea > rectOneQuarter && cmpArea < (src.width() * src.height() * 0.8)) {
					maxArea = cmpArea;
					target = i;
				}
			}

			if (target >= 0) {
				MatOfPoint2f contour = new MatOfPoint2f(list.get(target).toArray());
				MatOfPoint2f res = new MatOfPoint2f();
				Imgproc.approxPolyDP(contour, res, Imgproc.arcLength(contour, true) * epsilon1, true);
				
				org.opencv.core.Rect rect = Imgproc.boundingRect(new MatOfPoint(res.toArray()));

				// Android Rect takes left, top, right, bottom, so the OpenCV corners are passed,
				// not width and height.
				boundRect = new Rect((int) rect.tl().x, (int) rect.tl().y, (int) rect.br().x, (int) rect.br().y);
			}
		} catch (Exception e) {
			// Failures are logged and null is returned, which parseRect treats as no box.
			e.printStackTrace();
		}
		return boundRect;
	}

	public Mat getRectangle(Mat src, List<MatOfPoint> list) {
		Mat bounds = null;
		try {
			// Same selection, but the window is one sixth to three quarters; for 640x480 that is
			// over 51200 and under 230400 pixels.
			final int rectThreeQuarters = (src.width() * src.height()) - ((src.width() * src.height()) / 4);
			final double rectOneSixth = (src.width() * src.height()) / 6;
			final double epsilon1 = 0.01;
			double maxArea = rectOneSixth;
			double cmpArea;
			int target = -1;
			for (int i = 0; i < list.size(); i++) {
				MatOfPoint2f contour = new MatOfPoint2f(list.get(i).toArray());
				MatOfPoint2f res = new MatOfPoint2f();
				Imgproc.approxPolyDP(contour, res, Imgproc.arcLength(contour, true) * epsilon1, true);
				org.opencv.core.Rect rect = Imgproc.boundingRect(new MatOfPoint(res.toArray()));
				cmpArea = rect.area();
				if (cmpArea > maxArea && cmpArea < rectThreeQuarters) {
					maxArea = cmpArea;
					target = i;
				}
			}

			if (target >= 0) {
				MatOfPoint2f contour = new MatOfPoint2f(list.get(target).toArray());
				MatOfPoint2f res = new MatOfPoint2f();
				Imgproc.approxPolyDP(contour, res, Imgproc.arcLength(contour, true) * epsilon1, true);
				org.opencv.core.Rect rect = Imgproc.boundingRect(new MatOfPoint(res.toArray()));
				// submat shares pixels with src rather than copying.
				bounds = src.submat(rect);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bounds;
	}

	/**
	 * Sums absolute 3x3 Sobel derivatives in x and y at float depth, then scales the maximum to
	 * 255 in an 8-bit result, leaving the input unmodified.
	 */
	@Override
	public Mat _Filtering(Mat mat) {
		int scale = 1;
		int delta = 0;
		int ddepth = CvType.CV_32F;

		Mat dst = new Mat();
		Mat grad_x = new Mat();
		Mat grad_y = new Mat();
		Mat abs_grad_x = new Mat();
		Mat abs_grad_y = new Mat();
		Imgproc.Sobel(mat, grad_x, ddepth, 1, 0, 3, scale, delta);
		Core.absdiff(grad_x, new Scalar(0), abs_grad_x);
		Imgproc.Sobel(mat, grad_y, ddepth, 0, 1, 3, scale, delta);
		Core.absdiff(grad_y, new Scalar(0), abs_grad_y);
		Core.add(abs_grad_x, abs_grad_y, dst);

		// A flat frame gives maxVal 0, so the scale becomes 0 and the result is all black rather
		// than a division by zero.
		Core.MinMaxLocResult result = Core.minMaxLoc(dst);
		Log.d("max", result.maxVal + "");

		// stretch the gradient magnitude to the full 0..255 range
		Core.convertScaleAbs(dst, dst, result.maxVal > 0 ? 255d / result.maxVal : 0, 0);

		grad_x.release();
		grad_y.release();
		abs_grad_x.release();
		abs_grad_y.release();

		return dst;
	}
}
