package com.calnozo.ming.soble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The filtering rotates the frame with a Matrix, which only native graphics carries out. That is
 * another sandbox than the camera screen's tests, and a native library loads into one class loader
 * only: so OpenCV comes here from a private copy (its jar's own loader), not as opencv_java.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalnozoTVAreaDetectTest {

	@BeforeClass
	public static void loadOpenCv() {
		nu.pattern.OpenCV.loadLocally();
	}

	@Test
	public void previewFrameIsConvertedToArgbAndFiltered() {
		int w = 320, h = 240;
		Camera camera = Camera.open(0);
		Camera.Parameters params = camera.getParameters();
		params.setPreviewSize(w, h);
		camera.setParameters(params);
		CalnozoTVAreaDetect detector = new CalnozoTVAreaDetect(RuntimeEnvironment.getApplication(),
				new Handler(Looper.getMainLooper()));
		camera.setPreviewCallback(detector);

		// NV21: Y rows, then V,U pairs; bands of white (Y 255), black (Y 0) and red (Y 128, V 200)
		byte[] nv21 = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			int band = y * 3 / h;
			for (int x = 0; x < w; x++) {
				nv21[y * w + x] = (byte) (band == 0 ? 255 : band == 1 ? 0 : 128);
			}
			for (int x = 0; y % 2 == 0 && x < w; x += 2) {
				nv21[w * h + y / 2 * w + x] = (byte) (band == 2 ? 200 : 128);
				nv21[w * h + y / 2 * w + x + 1] = (byte) 128;
			}
		}
		shadowOf(camera).invokePreviewCallback(nv21);
		assertEquals(0xFFFFFFFF, detector.textureBuffer[0]);
		assertEquals(0xFF000000, detector.textureBuffer[h / 2 * w + w / 2]);
		assertEquals(0xFFF54882, detector.textureBuffer[w * h - 1]);
		// the filtering posted to the handler runs on its thread
		shadowOf(Looper.getMainLooper()).idle();
	}
}
