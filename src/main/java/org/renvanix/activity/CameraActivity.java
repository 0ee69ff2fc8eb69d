/*
 * Full-screen camera screen that feeds preview frames to CalnozoTVAreaDetect and sends a shot or
 * an album image to CDVSTask before opening ResultActivity. MainHandler runs on the main looper
 * and acts as the hub. Code 1, sent 1.5 s after each resume, attaches the detector as preview
 * callback; code 4 draws detected rects on FaceView; 0x12345678 shows an info dialog built from
 * intent extras; 83285 gathers detector bitmaps into a selection dialog. onCreate must find the
 * views before building MainHandler, since the handler keeps the FaceView.
 */
package org.renvanix.activity;

import Task.API;
import Task.CDVSTask;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.calnozo.ming.soble.CalnozoTVAreaDetect;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.renvanix.camera.CameraInterface;
import org.renvanix.camera.preview.CameraSurfaceView;
import com.example.viewtest.FaceView;
import org.renvanix.util.DisplayUtil;
import org.renvanix.util.Util;

import calnozo.m.sonostartv.R;
import calnozo.m.sonostartv.ResultActivity;
import calnozo.m.sonostartv.SubWebViewActivity;
import calnozo.m.sonostartv.database.UserValues;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class CameraActivity extends Activity{
	CameraSurfaceView surfaceView = null;
	ImageButton shutterBtn;
	TextView albumBtn;
	/**
	 * Stays -1 until initViewParams reads the screen rate; switchCamera passes it to
	 * doStartPreview.
	 */
	float previewRate = -1f;
	FaceView faceView;
	ImageButton switchBtn;
	private MainHandler mMainHandler = null;
	CalnozoTVAreaDetect calnozoTVAreaDetect=null;
	private static final String TAG = "renvanix";
	public static final int REQUEST_ALBUM_IMAGE = 6731;
	String type, tvtype;

	static {
		System.loadLibrary("opencv_java");
		System.loadLibrary("opencv_info");
	}

	private void hideSystemUI() {
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		initUI();
		initViewParams();
		// Built after initUI so faceView is already found; the detector created next posts its
		// results to this handler.
		mMainHandler = new MainHandler(faceView, CameraActivity.this);
		calnozoTVAreaDetect = new CalnozoTVAreaDetect(this, mMainHandler);
		type = getIntent().getStringExtra("type");
		tvtype = getIntent().getStringExtra("tvtype");
		shutterBtn.setOnClickListener(new BtnListeners());
		switchBtn.setOnClickListener(new BtnListeners());
		albumBtn.setOnClickListener(new BtnListeners());
		getimage_path();

		FromActivityMessage message = new FromActivityMessage();
		message.contentString = getIntent().getStringExtra("program_content");
		message.urlString = getIntent().getStringExtra("program_url");
		
		// Sending to the handler instead of showing the dialog here defers it until onCreate has
		// returned and the main looper reaches the message.
		Message msg = new Message();
		msg.obj = message;
		msg.what = 0x12345678;
		mMainHandler.sendMessage(msg);
		
	}
	
	/**
	 * Carries the program_content and program_url extras to the handler; either may be null.
	 */
	private class FromActivityMessage
	{
		public String contentString;
		public String urlString;
	}

	/**
	 * Returns the DATA path of the first thumbnail row from external storage, or null when the
	 * query has no rows; the cursor is closed before returning.
	 */
	public String getimage_path() {
		ContentResolver cr = this.getContentResolver();

		String[] projection = { MediaStore.Images.Thumbnails._ID,
				MediaStore.Images.Thumbnails.IMAGE_ID,
				MediaStore.Images.Thumbnails.DATA };
		// Query the thumbnail database
		Cursor cursor = cr.query(
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection,
				null, null, null);

		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
		String path = null;
		if (cursor.moveToFirst())
			path = cursor.getString(column_index);
		cursor.close();

		return path;
	}

	@Override
	protected void onDestroy() {
		// Releases the shared camera when the activity goes away.
		CameraInterface.getInstance().doStopCamera();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Each resume schedules code 1 after 1500 ms, which checks the network and reattaches the
        // preview callback.
        mMainHandler.sendEmptyMessageDelayed(1, 1500);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initUI(){
		surfaceView = (CameraSurfaceView)findViewById(R.id.camera_surfaceview);
		shutterBtn = (ImageButton)findViewById(R.id.btn_shutter);
		albumBtn = (TextView)findViewById(R.id.btn_album);
		switchBtn = (ImageButton)findViewById(R.id.btn_switch);
		faceView = (FaceView)findViewById(R.id.face_view);
	}

	/**
	 * Stretches the surface view to the full screen pixel size and keeps the screen rate for later
	 * preview starts.
	 */
	private void initViewParams(){
		ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
		Point p = DisplayUtil.getScreenMetrics(this);
		params.width = p.x;
		params.height = p.y;
		previewRate = DisplayUtil.getScreenRate(this);
		surfaceView.setLayoutParams(params);
	}

	/**
	 * The picked image comes back through onActivityResult under REQUEST_ALBUM_IMAGE.
	 */
	public void onGetAlbumPic() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, REQUEST_ALBUM_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent intent;
		// A null data intent skips everything, including the super call.
		if (data != null) {
			if (requestCode == REQUEST_ALBUM_IMAGE) {
				Uri imageUri = data.getData();
				if (imageUri == null) {
					return;
				}
				CDVSTask task = new CDVSTask(imageUri, getApplicationContext());
				task.setType(type);
				task.setTvType(tvtype);
				task.executeOnExecutor(API.LIMIT_ExecutorService);
				// The result screen gets the task's JPEG file name right after the task is queued
				// on the executor, and finish removes the camera screen from the back stack.
				intent = new Intent(this, ResultActivity.class);
				intent.putExtra("jpeg", task.getJpegFileName());
				intent.putExtra("tvtype", tvtype);
				startActivity(intent);
				finish();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Passed to CameraInterface.doTakePicture to receive the captured bitmap.
	 */
	public interface takePicture {
		public void getTakePicture(Bitmap bitmap);
	}

	private void takePicture(){
		takePicture picture = new takePicture() {

			@Override
			public void getTakePicture(Bitmap bitmap) {
				// Same flow as an album pick but from a bitmap; an IOException from these calls is
				// only printed, and the activity stays open.
				try {
					CDVSTask task = new CDVSTask(bitmap,
							getApplicationContext());
					task.setType(type);
					task.setTvType(tvtype);
					task.executeOnExecutor(API.LIMIT_ExecutorService);
					Intent intent = new Intent(CameraActivity.this,
							ResultActivity.class);
					intent.putExtra("jpeg", task.getJpegFileName());
					intent.putExtra("tvtype", tvtype);
					startActivity(intent);
					finish();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		CameraInterface.getInstance().doTakePicture(picture);
	}

	@Override
	public void onActivityReenter(int resultCode, Intent data) {
	}

	private void switchCamera(){
		int currentId = CameraInterface.getInstance().getCameraId();
		// Toggles between camera ids 0 and 1: id 1 gives (1+1)%2 = 0, id 0 gives 1.
		int id = (currentId+1)%2;
		// The current camera is stopped before the other is opened, then preview restarts on the
		// same surface holder with the saved rate.
		CameraInterface.getInstance().doStopCamera();
		CameraInterface.getInstance().doOpenCamera(null, id);
		CameraInterface.getInstance().doStartPreview(surfaceView.getSurfaceHolder(), previewRate);
	}

	private void startGoogleFaceDetect(){
		try {
			Camera.Parameters params = CameraInterface.getInstance().getCameraParams();
			// From here the detector receives each preview frame; any exception in this block is
			// swallowed silently.
			CameraInterface.getInstance().getCameraDevice().setPreviewCallback(calnozoTVAreaDetect);
			// FaceView is cleared and shown only when the camera reports face detection support.
			if(params.getMaxNumDetectedFaces() > 0){
				if(faceView != null){
					faceView.clearTVRect();
					faceView.setVisibility(View.VISIBLE);
				}

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Removing the preview callback stops frames from reaching the detector.
	 */
	private void stopGoogleFaceDetect(){
		CameraInterface.getInstance().getCameraParams();
		Camera camera=CameraInterface.getInstance().getCameraDevice();
		camera.setPreviewCallback(null);

	}

	/**
	 * One listener dispatching on view id; onCreate gives each button its own instance.
	 */
	private class BtnListeners implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_shutter:
				takePicture();
				break;
			case R.id.btn_album:
				onGetAlbumPic();
				break;
			case R.id.btn_switch:
				switchCamera();
				break;
			}
		}
	
	}

	protected ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Fades an image in for 500 ms the first time its URI completes loading; the static
	 * synchronized list remembers URIs across all instances.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Holds FaceView and context weakly; the result dialog builder and its layout are created once
	 * here, so bitmaps from every 83285 message land in the same root_result.
	 */
	private class MainHandler extends Handler {
		boolean islock = false;
		WeakReference<FaceView> faceViewWeakReference;
		WeakReference<Context> weakReference;
		AlertDialog.Builder mbuilder = null;
		Dialog showDialog = null;
		View rootView = null;
		LinearLayout root_result = null;

		public MainHandler(FaceView fc, Context context) {
			this.faceViewWeakReference = new WeakReference<FaceView>(fc);
			this.weakReference = new WeakReference<Context>(context);
			// weakReference.get() is the activity here, as the handler is constructed inside
			// onCreate.
			mbuilder = new AlertDialog.Builder(weakReference.get());
			rootView = LayoutInflater.from(weakReference.get()).inflate(
					R.layout.sonotv_result, null);
			root_result = (LinearLayout) rootView
					.findViewById(R.id.root_result);
			mbuilder.setView(rootView);
			mbuilder.setTitle("\u8acb\u9078\u64c7\u6700\u597d\u7684\u87a2\u5e55\u622a\u5716");

		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				Util.netWorkStatus(CameraActivity.this);
				startGoogleFaceDetect();
				break;
			case 4:
				faceViewWeakReference.get().setTVRect((Rect[]) msg.obj);
				break;
			case 0x12345678:
				final FromActivityMessage message = (FromActivityMessage)msg.obj;
				// No dialog appears without content text or when UserValues.getInfoData(type) is
				// false; the positive button's setInfoDate(type) writes to the same UserValues
				// store for this type.
				if(message.contentString == null || !UserValues.getInstance(weakReference.get()).getInfoData(type))
					break;
				
				AlertDialog.Builder builderinfo = new AlertDialog.Builder(weakReference.get());
				builderinfo.setMessage(message.contentString);
				builderinfo.setNegativeButton("\u53d6\u6d88", null);
				// The neutral button exists only with a URL and opens SubWebViewActivity with the
				// URL, the content as title, and tvtype.
				if(message.urlString != null)
				{
					builderinfo.setNeutralButton("\u958b\u555f\u9023\u7d50", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(CameraActivity.this, SubWebViewActivity.class);
							intent.putExtra("url", message.urlString);
							intent.putExtra("title", message.contentString);
							intent.putExtra("tvtype", tvtype);
							CameraActivity.this.startActivity(intent);
						}
					});
				}
				builderinfo.setPositiveButton("\u4eca\u5929\u4e0d\u518d\u63d0\u9192", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserValues.getInstance(weakReference.get()).setInfoDate(type);
					}
				});
				builderinfo.show();
				break;
			case 83285:
				// Only the first bitmap stops the camera and shows the dialog; showDialog is never
				// cleared, so later bitmaps just add another ImageView to it.
				if(showDialog==null){
					CameraInterface.getInstance().doStopCamera();
						mbuilder.setNegativeButton("\u9001\u51fa", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						// This button clears islock and reattaches the detector as preview
						// callback.
						mbuilder.setPositiveButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								islock = false;
								startGoogleFaceDetect();
							}
						});
					showDialog = mbuilder.show();

				}
				islock = true;
				ImageView imageView = new ImageView(weakReference.get());
				Bitmap bitmap;
				// Portrait bitmaps are rotated back to landscape
				if(((Bitmap)msg.obj).getHeight() > ((Bitmap)msg.obj).getWidth())
				{
					Matrix mMatrix = new Matrix();
					mMatrix.postRotate(-90);
					bitmap = Bitmap.createBitmap((Bitmap) msg.obj, 0, 0, ((Bitmap) msg.obj).getWidth(),
							((Bitmap) msg.obj).getHeight(), mMatrix, false);
					
				}
				else
				{
					bitmap = (Bitmap)msg.obj;
				}
				imageView.setImageBitmap(bitmap);
				// Uses the theme's selectableItemBackground as the image background; the
				// TypedArray is recycled once the drawable is read.
				int[] attrs = new int[] { android.R.attr.selectableItemBackground };
				TypedArray typedArray = weakReference.get().obtainStyledAttributes(attrs);
				Drawable drawableFromTheme = typedArray.getDrawable(0);
				typedArray.recycle();
				imageView.setBackground(drawableFromTheme);
				root_result.addView(imageView);
				break;
			}
			// Every code, including ones with no case, still reaches the base
			// Handler.handleMessage.
			super.handleMessage(msg);
		}
	}
}
