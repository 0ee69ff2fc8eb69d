/*
 * Starts a background TVAreaTask for a camera buffer unless one is already running, so mFaceTask
 * holds at most one running task. The Filtering and TVAreaDetect listener are only stored by the
 * setters.
 */
package com.calnozo.ming.soble;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.calnozo.ming.filtering.Filtering;

public class SobelModule {
	TVAreaDetect tvAreaDetect;
	TVAreaTask mFaceTask;
	Filtering filtering = null;

	public SobelModule(Filtering filt) {
		this.setFilter(filt);
	}

	public void setOnTvAreaDetectListener(TVAreaDetect tvListener) {
		this.tvAreaDetect = tvListener;
	}

	/**
	 * While a task runs, the new buffer is dropped; a pending task is cancelled without
	 * interrupting, and a finished one is replaced.
	 */
	public void runTask(byte[] buffer, int width, int height) {
		if (mFaceTask != null) {
			switch (mFaceTask.getStatus()) {
			case RUNNING:
				return;
			case PENDING:
				mFaceTask.cancel(false);
				break;
			default:
				break;
			}
		}
		// The task is not running.
		mFaceTask = new TVAreaTask(width, height);
		mFaceTask.execute(buffer);

	}

	public void setFilter(Filtering filt) {
		this.filtering = filt;
	}

	class TVAreaTask extends AsyncTask<byte[], Void, Void> {
		int[] textureBuffer;
		Bitmap mBitmap;
		int w, h;

		/**
		 * Each task allocates its own w*h int buffer and RGB_565 bitmap.
		 */
		public TVAreaTask(int width, int height) {
			this.w = width;
			this.h = height;
			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			textureBuffer = new int[w * h];
		}

		@Override
		protected Void doInBackground(byte[]... params) {
			if (params == null) {
				return null;
			}
			return null;
		}

	}

}
