/*
 * Callback contract for one raw camera frame and its camera.
 */
package com.calnozo.ming.soble;

import android.hardware.Camera;

public interface CameraFrameInterface {
	void onCameraFrame(byte[] data, Camera camera);
}
