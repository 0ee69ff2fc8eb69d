package com.calnozo.ming.soble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.example.viewtest.FaceView;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvanix.activity.CameraActivity;
import org.renvanix.activity.CameraActivityTest;
import org.renvanix.camera.CameraInterface;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import calnozo.m.sonostartv.R;

/**
 * The filtering rotates the frame with a Matrix, which only native graphics carries out. That is
 * another sandbox than the other tests', and a native library loads into one class loader only: so
 * the build runs this class in a JVM of its own (pom.xml, profile native-graphics-fork).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalnozoTVAreaDetectTest {

	@BeforeClass
	public static void loadOpenCv() {
		System.loadLibrary("opencv_java"); // as CameraActivity does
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

	/** A w x h NV21 frame: dark (Y 16) with a bright (Y 235) area, grey chroma. */
	private static byte[] frame(int w, int h, Rect bright) {
		byte[] nv21 = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				nv21[y * w + x] = (byte) (bright != null && bright.contains(x, y) ? 235 : 16);
			}
		}
		return nv21;
	}

	@Test
	public void brightScreenOnDarkWallIsOutlinedOnTheCameraScreen() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("type", "1")
				.putExtra("tvtype", "TV999");
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		// the system creates the preview surface; 1.5 s after the resume the detector gets the frames
		CameraActivityTest.showSurface(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Camera camera = CameraInterface.getInstance().getCameraDevice();
		Camera.Parameters params = camera.getParameters();
		params.setPreviewSize(320, 240);
		camera.setParameters(params);
		FaceView faceView = (FaceView) activity.findViewById(R.id.face_view);

		// the frame is turned a quarter clockwise: x 60..259, y 40..199 become x 40..199, y 60..259
		shadowOf(camera).invokePreviewCallback(frame(320, 240, new Rect(60, 40, 260, 200)));
		shadowOf(Looper.getMainLooper()).idle();
		Rect outline = ReflectionHelpers.getField(faceView, "mTvRect");
		assertNotNull(outline);
		assertEquals(40, outline.left, 2);
		assertEquals(60, outline.top, 2);
		assertEquals(200, outline.right, 2);
		assertEquals(260, outline.bottom, 2);

		// a dark wall alone holds no screen: the outline goes
		shadowOf(camera).invokePreviewCallback(frame(320, 240, null));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ReflectionHelpers.getField(faceView, "mTvRect"));
	}

	@Test
	public void freehandLineIsDrawnOnTheFaceView() {
		FaceView view = new FaceView(RuntimeEnvironment.getApplication(), 100, 100);
		view.layout(0, 0, 100, 100);
		view.startDraw(10, 50, 6, Color.RED);
		view.continueDraw(90, 50);
		Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(out));
		assertEquals(Color.RED, out.getPixel(50, 50));
		assertEquals(0, out.getPixel(50, 20));
	}
}
