/*
 * Turns an RGBA frame to grayscale in place and finds at most ten corners with the Shi-Tomasi
 * measure, since the Harris flag is off. It then draws a white ring of radius 5 around each corner
 * on that same gray Mat, which it returns.
 */
package com.calnozo.ming.filtering;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class Harris implements Filtering {

	@Override
	public Mat _Filtering(Mat src) {

		Imgproc.cvtColor(src, src, Imgproc.COLOR_RGBA2GRAY);

		MatOfPoint vector = new MatOfPoint(); // (x,y)
		@SuppressWarnings("unused")
		Mat harrisDst;
		harrisDst = new Mat();

		final double qualityLevel = 0.01;
		final double minDistance = 10;
		final boolean useHarrisDetector = false;
		final int blockSize = 3;
		final double k = 0.1;
		final int maxCorners = 10;

		Imgproc.goodFeaturesToTrack(src, vector, maxCorners, qualityLevel,
				minDistance, new Mat(), blockSize, useHarrisDetector, k);

		for (int i = 0; i < vector.toArray().length; i++) {
			Imgproc.circle(src, vector.toArray()[i], 5, new Scalar(255), 2, Imgproc.LINE_8, 0);
		}
		return src;
	}

}
