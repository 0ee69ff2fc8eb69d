/*
 * Turns each camera preview frame into a detected screen rectangle. onPreviewFrame sizes the
 * buffers from the preview size on the first frame and passes the raw frame with textureBuffer to
 * the native InputImage call. It then posts postRunnable to the handler's thread, which rotates
 * the pixels 90 degrees, colour-filters them with InRange, finds contours with Sobel and reports
 * one bounding Rect through onTvDetect. textureBuffer, mBitmap, w, h and mMatrix are shared
 * between the camera callback and that runnable.
 */
package com.calnozo.ming.soble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calnozo.ming.filtering.InRange;
import com.calnozo.ming.filtering.Sobel;

import draw.image.CameraImageInput;

import java.lang.ref.WeakReference;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;

public class CalnozoTVAreaDetect implements Camera.PreviewCallback, TVAreaDetect {
	private int w = 0, h = 0;
	Bitmap mBitmap, dstBitmap;
	Handler handler;
	SobelModule sobelModule;
	byte[] gBuffer;
	int[] textureBuffer;
	int bufferSize = 0;
	Sobel sobel = null;
	private Matrix mMatrix = new Matrix();

	public CalnozoTVAreaDetect(Context context, Handler handler) {
		WeakReference<Handler> weakReference = new WeakReference<Handler>(
				handler);
		this.handler = weakReference.get();
		sobel = new Sobel(this.handler, null);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onTvDetect(Rect[] rect) {
		if (rect != null) {
			Log.d("RECT", String.valueOf(rect.length));
			if (handler != null) {
				Message m = handler.obtainMessage();
				m.what = 4;
				m.obj = rect;
				m.sendToTarget();
			}
		}
	}

	/**
	 * Code 83285 is the code CameraActivity's MainHandler uses to add the bitmap to its result
	 * dialog.
	 */
	@Override
	public void onBitmapCreate(Bitmap bitmap) {
		Message m = handler.obtainMessage();
		m.what = 83285;
		m.obj = bitmap;
		m.sendToTarget();
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		// bufferSize stays 0 only until the first frame, so sizes and bitmaps are fixed from then
		// on; a 640x480 preview gives 307200 ints.
		if (bufferSize == 0) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			w = size.width;
			h = size.height;
			bufferSize = w * h;
			textureBuffer = new int[w * h];
			// Rotating inside the one-time block keeps the matrix at a single 90-degree turn,
			// since postRotate accumulates across calls.
			mMatrix.postRotate(90);
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

			Bitmap tempBitmap = Bitmap.createBitmap(w, h,
					Bitmap.Config.ARGB_8888);
			dstBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, w, h, mMatrix,
					false);
		}
		if (handler != null) {
			CameraImageInput.InputImage(data, textureBuffer, w, h, "");
			handler.post(postRunnable);
		}
	}

	Runnable postRunnable = new Runnable() {

		@Override
		public void run() {
			Mat m = new Mat();
			mBitmap.setPixels(textureBuffer, 0, w, 0, 0, w, h);
			Bitmap rotatedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, w, h,
					mMatrix, false);
			Utils.bitmapToMat(rotatedBitmap, m);

			// Filter the frame by colour range
			InRange range = new InRange();
			m = range._Filtering(m);
			List<MatOfPoint> point = sobel.findContours(m, 70, 255);
			if (point == null) {
				Log.d("tag", "null");
			} else {
				Mat d = new Mat();
				dstBitmap.eraseColor(Color.TRANSPARENT);
				Utils.bitmapToMat(rotatedBitmap, d);
				// The single rect from getRect is wrapped in an array and sent as message code 4,
				// which MainHandler hands to FaceView.setTVRect.
				onTvDetect(new Rect[] { sobel.getRect(m, point) });
			}
		}
	};

	@Override
	public void onBitmapList(List<Bitmap> bitmaps) {
		Message m = handler.obtainMessage();
		m.what = 83286;
		m.obj = bitmaps;
		m.sendToTarget();
	}

}
