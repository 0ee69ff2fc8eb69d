/*
 * Builds an 8-bit edge-strength image without touching the input. Absolute Scharr derivatives in x
 * and y, each at float depth with 4 added, are summed and scaled so the strongest edge becomes
 * 255.
 */
package com.calnozo.ming.filtering;

import android.util.Log;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class Scharr implements Filtering {

	@Override
	public Mat _Filtering(Mat mat) {

		int ddepth = CvType.CV_32F;
		Mat dst = new Mat();
		Mat grad_x = new Mat();
		Mat grad_y = new Mat();
		Mat abs_grad_x = new Mat();
		Mat abs_grad_y = new Mat();
		Imgproc.Scharr(mat, grad_x, ddepth, 1, 0, 1, 4);
		Core.absdiff(grad_x, new Scalar(0), abs_grad_x);

		Imgproc.Scharr(mat, grad_y, ddepth, 0, 1, 1, 4);
		Core.absdiff(grad_y, new Scalar(0), abs_grad_y);
		Core.add(abs_grad_x, abs_grad_y, dst);

		Core.MinMaxLocResult result = Core.minMaxLoc(dst);
		Log.d("max", result.maxVal + "");
		// stretch the gradient magnitude to the full 0..255 range
		Core.convertScaleAbs(dst, dst, 255d / result.maxVal, 0);
		// The four intermediate Mats are freed; only dst is returned.
		grad_x.release();
		grad_y.release();
		abs_grad_x.release();
		abs_grad_y.release();
		return dst;
	}

}
