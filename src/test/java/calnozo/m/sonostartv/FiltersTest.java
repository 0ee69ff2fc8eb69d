package calnozo.m.sonostartv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calnozo.ming.filtering.Canny;
import com.calnozo.ming.filtering.Harris;
import com.calnozo.ming.filtering.InRange;
import com.calnozo.ming.filtering.Laps;
import com.calnozo.ming.filtering.Scharr;
import com.calnozo.ming.filtering.Sobel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/** Sobel and Scharr log through android.util.Log, so this runs under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

	@BeforeClass
	public static void loadOpenCv() {
		System.loadLibrary("opencv_java"); // as CameraActivity does
	}

	/** A 160x120 RGBA frame: dark grey, with a light grey box at x 30..129, y 20..99. */
	private static Mat frame(int x, int y, int w, int h) {
		Mat rgba = new Mat(120, 160, CvType.CV_8UC4, new Scalar(20, 20, 20, 255));
		Imgproc.rectangle(rgba, new Point(x, y), new Point(x + w - 1, y + h - 1), new Scalar(220, 220, 220, 255), -1);
		return rgba;
	}

	private static Mat gray(Mat rgba) {
		Mat gray = new Mat();
		Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
		return gray;
	}

	private static int at(Mat m, int x, int y) {
		return (int) m.get(y, x)[0];
	}

	/** Edge filters: non-zero on the box's left border (x 29/30, y 60), zero inside and outside. */
	private static void assertEdges(String name, Mat edges) {
		assertEquals(name, CvType.CV_8UC1, edges.type());
		assertTrue(name, Math.max(at(edges, 29, 60), at(edges, 30, 60)) > 0);
		assertTrue(name, Math.max(at(edges, 80, 19), at(edges, 80, 20)) > 0);
		assertEquals(name, 0, at(edges, 80, 60));
		assertEquals(name, 0, at(edges, 10, 10));
		assertEquals(name, 0, at(edges, 145, 110));
	}

	@Test
	public void filtersFindTheBox() {
		assertEdges("Canny", new Canny()._Filtering(gray(frame(30, 20, 100, 80))));
		assertEdges("Laps", new Laps()._Filtering(frame(30, 20, 100, 80)));
		assertEdges("Scharr", new Scharr()._Filtering(gray(frame(30, 20, 100, 80))));
		Sobel sobel = new Sobel(null, null);
		Mat grad = sobel._Filtering(gray(frame(30, 20, 100, 80)));
		assertEdges("Sobel", grad);

		// Harris circles the box's four corners in white, and nothing along the straight edges
		Mat corners = new Harris()._Filtering(frame(30, 20, 100, 80));
		for (int[] c : new int[][] { { 30, 20 }, { 129, 20 }, { 30, 99 }, { 129, 99 } }) {
			assertTrue("corner " + c[0] + "," + c[1], Core.countNonZero(white(corners, c[0] - 8, c[1] - 8, 17)) > 0);
		}
		assertEquals(0, Core.countNonZero(white(corners, 72, 12, 17)));
		assertEquals(0, Core.countNonZero(white(corners, 22, 52, 17)));

		// InRange marks the pixels whose colour channels all lie in 0..50, whatever their alpha, and
		// closes small gaps: a thin light line across the dark background is marked too
		Mat lined = frame(30, 20, 100, 80);
		Imgproc.line(lined, new Point(0, 110), new Point(159, 110), new Scalar(220, 220, 220, 255));
		Mat dark = new InRange()._Filtering(lined);
		assertEquals(255, at(dark, 10, 10));
		assertEquals(255, at(dark, 145, 110));
		assertEquals(0, at(dark, 80, 60));

		// the box's bounds come from the contours of the Sobel gradient
		List<MatOfPoint> contours = sobel.findContours(grad, 70, 255);
		android.graphics.Rect box = sobel.getRect(grad, contours);
		assertNotNull(box);
		assertEquals(30, box.left, 1);
		assertEquals(20, box.top, 1);
		assertEquals(130, box.right, 1);
		assertEquals(100, box.bottom, 1);
		Mat crop = sobel.getRectangle(grad, contours);
		assertEquals(100, crop.cols(), 2);
		assertEquals(80, crop.rows(), 2);
		// a box under a quarter of the frame is no TV screen
		Mat small = sobel._Filtering(gray(frame(30, 20, 60, 40)));
		contours = sobel.findContours(small, 70, 255);
		assertNotNull(contours);
		assertNull(sobel.getRect(small, contours));
	}

	/** parseRect on a 200x200 frame whose one contour is the w x h rect at x, y: the codes sent. */
	private static List<Integer> parse(Sobel sobel, List<Integer> codes, int x, int y, int w, int h) {
		codes.clear();
		sobel.parseRect(new Mat(200, 200, CvType.CV_8UC1, new Scalar(0)), Arrays.asList(new MatOfPoint(new Point(x, y),
				new Point(x + w - 1, y), new Point(x + w - 1, y + h - 1), new Point(x, y + h - 1))));
		shadowOf(Looper.getMainLooper()).idle();
		return codes;
	}

	@Test
	public void parseRectCountsStableFramesOnly() {
		final List<Integer> codes = new ArrayList<Integer>();
		final Object[] last = new Object[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				codes.add(msg.what);
				last[0] = msg.obj;
			}
		};
		// a stable frame leaves the first one the reference: the third is narrower than 90% of it
		Sobel sobel = new Sobel(handler, null);
		assertEquals(Arrays.asList(0), parse(sobel, codes, 0, 0, 120, 120));
		assertEquals(Arrays.asList(83285), parse(sobel, codes, 60, 60, 120, 120));
		assertEquals(Arrays.asList(0), parse(sobel, codes, 50, 50, 100, 110));

		// a rect of 75..80% of the frame is no crop: nothing is sent on the fourth stable frame
		sobel = new Sobel(handler, null);
		assertEquals(Arrays.asList(0), parse(sobel, codes, 10, 10, 175, 175));
		assertEquals(Arrays.asList(83285), parse(sobel, codes, 10, 10, 175, 175));
		assertEquals(Arrays.asList(83286), parse(sobel, codes, 10, 10, 175, 175));
		assertEquals(Arrays.asList(83286), parse(sobel, codes, 10, 10, 175, 175));
		assertEquals(Arrays.asList(), parse(sobel, codes, 10, 10, 175, 175));
		// one that fits both is sent as a crop of its size
		sobel = new Sobel(handler, null);
		for (int i = 0; i < 4; i++) {
			parse(sobel, codes, 10, 10, 150, 150);
		}
		assertEquals(Arrays.asList(83287), parse(sobel, codes, 10, 10, 150, 150));
		assertEquals(150, ((android.graphics.Bitmap) last[0]).getWidth());
		assertEquals(150, ((android.graphics.Bitmap) last[0]).getHeight());
	}

	/** The 255 pixels of the size x size square at x, y. */
	private static Mat white(Mat m, int x, int y, int size) {
		Mat mask = new Mat();
		Core.inRange(m.submat(y, y + size, x, x + size), new Scalar(255), new Scalar(255), mask);
		return mask;
	}
}
