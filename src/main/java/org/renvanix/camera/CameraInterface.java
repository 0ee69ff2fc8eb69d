package org.renvanix.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

import org.renvanix.activity.CameraActivity;

/**
 * Holds the one open camera for the app. Every method is safe to call when no camera is open.
 */
public class CameraInterface {
	private static final String TAG = "renvanix";
	private static CameraInterface mCameraInterface;
	private Camera mCamera = null;
	private boolean isPreviewing = false;
	private int mCameraId = 0;

	public interface CamOpenOverCallback {
		public void cameraHasOpened();
	}

	private CameraInterface() {
	}

	public static synchronized CameraInterface getInstance() {
		if (mCameraInterface == null) {
			mCameraInterface = new CameraInterface();
		}
		return mCameraInterface;
	}

	public void doOpenCamera(CamOpenOverCallback callback, int cameraId) {
		Log.d(TAG, "doOpenCamera " + cameraId);
		// Only one camera is held at a time
		doStopCamera();
		try {
			mCamera = Camera.open(cameraId);
			mCameraId = cameraId;
		} catch (RuntimeException e) {
			Log.d(TAG, "open camera " + cameraId + " failed: " + e);
			mCamera = null;
			return;
		}
		if (callback != null) {
			callback.cameraHasOpened();
		}
	}

	public void doStartPreview(SurfaceHolder holder, float previewRate) {
		Log.d(TAG, "doStartPreview");
		if (mCamera == null) {
			return;
		}
		if (isPreviewing) {
			mCamera.stopPreview();
			isPreviewing = false;
		}
		// Sizes are long side / short side, so a rate below 1 is turned over too
		if (previewRate > 0 && previewRate < 1) {
			previewRate = 1 / previewRate;
		}
		Camera.Parameters params = mCamera.getParameters();
		params.setPictureFormat(ImageFormat.JPEG);
		Camera.Size pictureSize = getClosestSize(params.getSupportedPictureSizes(), previewRate);
		if (pictureSize != null) {
			params.setPictureSize(pictureSize.width, pictureSize.height);
		}
		Camera.Size previewSize = getClosestSize(params.getSupportedPreviewSizes(), previewRate);
		if (previewSize != null) {
			params.setPreviewSize(previewSize.width, previewSize.height);
		}
		mCamera.setParameters(params);
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.d(TAG, "setPreviewDisplay failed: " + e);
		}
		mCamera.startPreview();
		isPreviewing = true;
		Log.d(TAG, "preview " + (previewSize != null ? previewSize.width + "x" + previewSize.height : "default")
				+ ", picture " + (pictureSize != null ? pictureSize.width + "x" + pictureSize.height : "default"));
	}

	/**
	 * Returns the first size whose long side / short side is closest to rate, or null when the
	 * list is null or empty.
	 */
	private Camera.Size getClosestSize(List<Camera.Size> sizes, float rate) {
		Camera.Size best = null;
		float bestDiff = Float.MAX_VALUE;
		if (sizes == null) {
			return null;
		}
		for (Camera.Size s : sizes) {
			int shortSide = Math.min(s.width, s.height);
			if (shortSide <= 0) {
				continue;
			}
			float diff = Math.abs((float) Math.max(s.width, s.height) / shortSide - rate);
			if (diff < bestDiff) {
				bestDiff = diff;
				best = s;
			}
		}
		return best;
	}

	public void doStopCamera() {
		if (mCamera == null) {
			return;
		}
		Log.d(TAG, "doStopCamera");
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		isPreviewing = false;
		mCamera.release();
		mCamera = null;
	}

	public void doTakePicture(final CameraActivity.takePicture callback) {
		if (mCamera == null || !isPreviewing) {
			return;
		}
		// The preview stops once a picture is taken, so a second press is ignored until it restarts
		isPreviewing = false;
		mCamera.takePicture(null, null, new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				Bitmap bitmap = null;
				if (data != null) {
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
				if (bitmap == null) {
					Log.d(TAG, "picture could not be decoded");
					return;
				}
				if (callback != null) {
					callback.getTakePicture(bitmap);
				}
			}
		});
	}

	public int getCameraId() {
		return mCameraId;
	}

	public Camera.Parameters getCameraParams() {
		if (mCamera == null) {
			return null;
		}
		return mCamera.getParameters();
	}

	public Camera getCameraDevice() {
		return mCamera;
	}
}
