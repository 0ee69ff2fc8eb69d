/*
 * Ties the surface's lifecycle to the shared CameraInterface. Creation reopens getCameraId(), the
 * last id that opened successfully (0 before any). A change restarts the preview, and destruction
 * stops and releases the camera.
 */
package org.renvanix.camera.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.renvanix.camera.CameraInterface;
import org.renvanix.util.DisplayUtil;

/**
 * The camera preview surface. It opens the camera when the surface is created and releases it
 * when the surface goes away.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "renvanix";
	SurfaceHolder mSurfaceHolder;

	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");
		CameraInterface.getInstance().doOpenCamera(null, CameraInterface.getInstance().getCameraId());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged " + width + "x" + height);
		// Height divided by width. doStartPreview inverts a value below 1, so a 1080x1920 portrait
		// screen (1.78) and its landscape form (0.5625) choose the same sizes.
		float rate = DisplayUtil.getScreenRate(getContext());
		CameraInterface.getInstance().doStartPreview(holder, rate);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");
		CameraInterface.getInstance().doStopCamera();
	}

	public SurfaceHolder getSurfaceHolder() {
		return mSurfaceHolder;
	}
}
