package com.calnozo.ming.filtering;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class InRange implements Filtering {

	@Override
	public Mat _Filtering(Mat mat) {
		Mat dst = new Mat();
		Mat _dstMat = new Mat();
		// Pixels whose colour channels all lie in 0..50 become 255 in the mask, and all others
		// become 0. The alpha bound takes any value, so RGBA frames are marked too.
		Core.inRange(mat,/* lower */new Scalar(0, 0, 0),/* upper */new Scalar(
				50, 50, 50, 255), dst);

		// An empty kernel means the default 3x3 one. The anchor is at the center, and it runs 3
		// times.
		Imgproc.dilate(dst, _dstMat, new Mat(),
				new Point(-1, -1), 3);
		// 腐蚀
		Imgproc.erode(_dstMat, _dstMat, new Mat(),
				new Point(-1, -1), 3);

		return _dstMat;
	}

}
