/*
 * Box-blurs a frame 3x3, then overwrites it with its Canny edges (thresholds 125, 255).
 */
package com.calnozo.ming.filtering;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class Canny implements Filtering {

	@Override
	public Mat _Filtering(Mat mat) {

		Imgproc.blur(mat, mat, new Size(3, 3));
		Imgproc.Canny(mat, mat, 125, 255);
		return mat;
	}

}
