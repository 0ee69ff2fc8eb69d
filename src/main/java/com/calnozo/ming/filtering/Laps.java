package com.calnozo.ming.filtering;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class Laps implements Filtering {

	@Override
	public Mat _Filtering(Mat mat) {

		// The input must be RGBA, and it is overwritten.
		Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2GRAY);

		Imgproc.GaussianBlur(mat, mat, new Size(3, 3), 4);
		// The depth is 16-bit signed, because the Laplacian has negative values. convertScaleAbs
		// folds them back to 8-bit magnitudes.
		Mat laplacian = new Mat();
		Imgproc.Laplacian(mat, laplacian, CvType.CV_16S, 3, 1, 0);

		Core.convertScaleAbs(laplacian, mat);

		return mat;
	}

}
