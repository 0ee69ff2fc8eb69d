/*
 * Watches the screenshots folder under the public Pictures directory and sends each finished image
 * to CDVSTask, then shows the result in a floating window that opens the returned URL when tapped.
 * onCreate starts the ScreenHostObs observer and onDestroy stops it. The observer's CREATE and
 * CLOSE_WRITE cases share one is_read flag, so a file is handed on at most once per creation. The
 * success callback of the task builds the window. onBind gives no binder, so the service only runs
 * by being started.
 */
package calnozo.m.sonostartv;

import Task.API;
import Task.BaseHttpResp;
import Task.CDVSTask;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.renvanix.ui.view.FloatView;
import org.renvanix.ui.view.MyWindowManager;
import org.renvanix.util.ImageUtil;

import calnozo.m.sonostartv.database.RecordData;

public class ScreenHostService extends Service {
	private FloatView mLayout;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams param;
	/**
	 * Created once in onCreate and kept for the service's lifetime, so onDestroy can stop the same
	 * observer.
	 */
	ScreenHostObs fileHostObs;
	/**
	 * Asks ActivityManager for the single most recent running task and reports whether the package
	 * name of its top activity contains "youtube" anywhere.
	 */
	private boolean isYoutube() {
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);

		return rti.get(0).topActivity.getPackageName().indexOf("youtube") != -1;

	}

	/**
	 * Collects the package of every activity that answers a MAIN intent in the HOME category. A
	 * package with several such activities appears once per activity.
	 */
	private List<String> getHomes() {
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = this.getPackageManager();

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
		}
		return names;
	}

	/**
	 * Adds a 140 by 140 pixel floating view with the camera drawable at the top-left corner. The
	 * LayoutParams object comes from UILApplication, so the fields set here change that shared
	 * instance.
	 */
	private void showView(final Context context) {
		mLayout = new FloatView(context.getApplicationContext());
		mLayout.setBackgroundResource(R.drawable.camera);

		mWindowManager = (WindowManager) context.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		param = ((UILApplication) context.getApplicationContext())
				.getMywmParams();
		param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

		param.format = PixelFormat.RGBA_8888;
		// FLAG_NOT_FOCUSABLE leaves key input with the app underneath. The next two flags add
		// outside-touch reporting and let the view extend past the screen edges.
		param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		param.flags = param.flags | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		param.flags = param.flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		param.alpha = 1.0f;
		param.gravity = Gravity.LEFT | Gravity.TOP;

		param.x = 0;
		param.y = 0;

		param.width = 140;
		param.height = 140;

		mWindowManager.addView(mLayout, param);

	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (fileHostObs == null) {
			File pix = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			// Only this one fixed folder is watched. Images saved anywhere else raise no events.
			File screenshots = new File(pix, "Screenshots");

			Log.d("test", screenshots.toString());
			Log.d("test", screenshots.getPath());
			fileHostObs = new ScreenHostObs(screenshots.getPath());
			fileHostObs.startWatching();
			
			// Shows a floating window as soon as watching starts. Its click listener does nothing.
			MyWindowManager.createBigWindow(getApplicationContext(), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			}, "螢幕截圖");
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Stops the watch so no further events reach the observer once the service is gone.
		if (fileHostObs != null)
			fileHostObs.stopWatching();
		super.onDestroy();
	}

	/**
	 * Bound to one directory. pathString keeps that directory because event names are relative and
	 * must be joined into full paths.
	 */
	class ScreenHostObs extends FileObserver {

		private Handler handler = new Handler();
		public String pathString = null;
		/**
		 * Starts false, so the first CLOSE_WRITE after watching begins is handled even without a
		 * preceding CREATE.
		 */
		boolean is_read = false;

		public ScreenHostObs(String path) {

			super(path);
			pathString = path;
		}

		@Override
		public void onEvent(int event, final String path) {
			Log.d("event", String.valueOf(event));

			// a finished file is read once; a newly created file re-arms the reader
			switch (event) {
			case FileObserver.CLOSE_WRITE:

				if (!is_read) {

					// Joins the directory and the event name, e.g. ".../Screenshots" + "/" +
					// "shot1.png".
					Bitmap bitmap = ImageUtil.getFileBitmap(pathString + "/"
							+ path);
					if (bitmap != null) {
						CDVSTask cdvsTask;
						try {
							cdvsTask = new CDVSTask(bitmap,getApplicationContext());
							cdvsTask.setCdVsMode(2);
							cdvsTask.setBaseHttpResp(new BaseHttpResp() {
								
								@Override
								public void onHttpRespSuccess(String string) {
									
									try {
										
										// The success body is parsed as JSON into a RecordData
										// together with the task's JPEG file name. On a
										// JSONException the trace is printed and no window is
										// shown.
										final RecordData recordData = new RecordData(new JSONObject(string),"","999",cdvsTask.getJpegFileName());
										// The window title is the record's program text. A tap
										// opens the record URL in whichever app handles
										// ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK is needed because
										// startActivity is called from a Service context.
										MyWindowManager.createBigWindow(getApplicationContext(), new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												String url = recordData.geturl();
												Intent i = new Intent(Intent.ACTION_VIEW);
												i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												i.setData(Uri.parse(url));
												startActivity(i); 
											}
										}, recordData.getvideoprogram());
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
								}
								
								// Failures are dropped, so an image that fails recognition leaves
								// no window.
								@Override
								public void onHttpRespFailure(String string) {
									
									
								}
							});
							
							
							
							cdvsTask.executeOnExecutor(API.LIMIT_ExecutorService);
							
							
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						// Logs the image as Base64. This compresses the whole bitmap again just
						// for the log line.
						Log.d("not null", encodeToBase64(bitmap));
					} else {
						Log.d("null", "null");
					}

					// Set whether or not the bitmap loaded, so an undecodable file is not retried
					// on a later close-write.
					is_read = true;
				}

				break;

			case FileObserver.CREATE:
				is_read = false;

				break;

			}

		}
		/**
		 * Loads the image through the content resolver. Any exception is logged and null is
		 * returned.
		 */
		private Bitmap getBitmapFromUri(Uri uri)
		{
          
			Bitmap bm = null;
			try {
					bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
          
			} catch (Exception e) {
				Log.e("[Android]", e.getMessage());
				Log.e("[Android]", "?\ufffd\ufffd?\u4e3a\ufffd?" + uri);
				e.printStackTrace();
			}
    
			return bm;
		 }

		/**
		 * Compresses to JPEG at quality 50 and encodes with Base64.DEFAULT, which splits the
		 * output into lines. The full result is also logged.
		 */
		public String encodeToBase64(Bitmap image) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.JPEG, 50, baos);

			byte[] b = baos.toByteArray();
			String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);

			Log.e("LOOK", imageEncoded);
			return imageEncoded;
		}

		/**
		 * Reverses encodeToBase64. BitmapFactory returns null when the bytes are not a decodable
		 * image.
		 */
		public Bitmap decodeBase64(String input) {
			byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
			return BitmapFactory
					.decodeByteArray(decodedByte, 0, decodedByte.length);
		}
	}
}
