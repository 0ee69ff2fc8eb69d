/*
 * Contract for one image step: takes a Mat, returns the processed Mat.
 */
package com.calnozo.ming.filtering;

import org.opencv.core.Mat;

public interface Filtering {

	public Mat _Filtering(Mat mat);
}
