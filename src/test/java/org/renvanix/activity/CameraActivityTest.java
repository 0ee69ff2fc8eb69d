package org.renvanix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.calnozo.ming.soble.CalnozoTVAreaDetect;
import com.example.viewtest.AnimationText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvanix.camera.CameraInterface;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import calnozo.m.sonostartv.R;
import calnozo.m.sonostartv.ResultActivity;
import calnozo.m.sonostartv.SubWebViewActivity;
import calnozo.m.sonostartv.TestSupport;
import calnozo.m.sonostartv.database.DBHelper;
import calnozo.m.sonostartv.database.RecordData;
import calnozo.m.sonostartv.database.UserValues;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	static final String CONTENT = "拍下午後廚房的畫面，立即參加抽獎！";
	static final String URL = "http://127.0.0.1:18088/program?type=1";

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// the camera singleton outlives a test
		Field field = CameraInterface.class.getDeclaredField("mCameraInterface");
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Opens the camera screen with the extras the home grid's picture puts in. */
	private CameraActivity open(String type, String content, String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
				.putExtra("type", type).putExtra("program_content", content)
				.putExtra("program_url", url).putExtra("tvtype", "TV999");
		return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
	}

	/** The system creates the preview surface and gives it its size. */
	public static void showSurface(CameraActivity activity) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.camera_surfaceview))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
	}

	private static RecordData waitForRecord() throws Exception {
		final DBHelper db = DBHelper.createDBHelper(RuntimeEnvironment.getApplication());
		TestSupport.waitFor("record", () -> db.getRecordData("TV999").size() == 1);
		return db.getRecordData("TV999").get(0);
	}

	private static void assertResultStarted(Activity activity, Intent started) {
		assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("TV999", started.getStringExtra("tvtype"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void infoDialogShowsContentOpensLinkAndCanBeHiddenForToday() throws Exception {
		CameraActivity activity = open("1", CONTENT, URL);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(CONTENT, shadowOf(dialog).getMessage().toString());
		assertEquals("開啟連結", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(SubWebViewActivity.class.getName(), link.getComponent().getClassName());
		assertEquals(URL, link.getStringExtra("url"));

		open("1", CONTENT, URL);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("今天不再提醒", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences dates = RuntimeEnvironment.getApplication().getSharedPreferences("InfoDate", 0);
		assertEquals(UserValues.dateFormat.format(new Date()), dates.getString("1", null));

		// the same day: no dialog; another programme and the next day still get theirs
		ShadowAlertDialog.reset();
		open("1", CONTENT, URL);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		open("2", "居家", URL);
		assertEquals("居家", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.reset();
		dates.edit().putString("1", UserValues.dateFormat.format(new Date(System.currentTimeMillis() - 86400000L))).commit();
		open("1", CONTENT, URL);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

		// a programme without content text shows none
		ShadowAlertDialog.reset();
		open("3", null, "http://127.0.0.1:18088/program?type=3");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void shutterUploadsPictureAndOpensResult() throws Exception {
		CameraActivity activity = open("1", null, URL);
		showSurface(activity);
		// Robolectric's camera hands over an empty picture, which its BitmapFactory turns into a blank one
		activity.findViewById(R.id.btn_shutter).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertResultStarted(activity, started);
		String jpeg = started.getStringExtra("jpeg");
		assertJpeg(jpeg);
		RecordData record = waitForRecord();
		assertEquals("午後廚房", record.getvideoprogram());
		assertEquals(jpeg, record.getJpeg());
		assertEquals("TV999", record.getTvtype());
	}

	@Test
	public void albumPictureIsUploadedAndCancelKeepsTheScreen() throws Exception {
		CameraActivity activity = open("2", null, URL);
		activity.findViewById(R.id.btn_album).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		File file = new File(activity.getCacheDir(), "album.png");
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF38B050);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		activity.findViewById(R.id.btn_album).performClick();
		pick = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertResultStarted(activity, started);
		assertJpeg(started.getStringExtra("jpeg"));
		RecordData record = waitForRecord();
		assertEquals("居家新生活", record.getvideoprogram());
		assertEquals(started.getStringExtra("jpeg"), record.getJpeg());
	}

	@Test
	public void switchButtonMovesToTheOtherCameraAndBack() throws Exception {
		CameraActivity activity = open("1", null, URL);
		showSurface(activity);
		assertEquals(0, CameraInterface.getInstance().getCameraId());
		Camera back = CameraInterface.getInstance().getCameraDevice();
		activity.findViewById(R.id.btn_switch).performClick();
		assertEquals(1, CameraInterface.getInstance().getCameraId());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(back).isReleased());
		assertTrue(shadowOf(CameraInterface.getInstance().getCameraDevice()).isPreviewing());
		activity.findViewById(R.id.btn_switch).performClick();
		assertEquals(0, CameraInterface.getInstance().getCameraId());
	}

	@Test
	public void detectedScreenshotDialogHasItsButtons() throws Exception {
		CameraActivity activity = open("1", null, URL);
		showSurface(activity);
		CalnozoTVAreaDetect detect = ReflectionHelpers.getField(activity, "calnozoTVAreaDetect");
		detect.onBitmapCreate(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("送出", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void blinkingTextStopsWhenItLeavesTheScreen() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AnimationText text = new AnimationText(activity);
		activity.setContentView(text);
		text.setTextAnimation();
		text.setTextAnimation();
		activity.setContentView(new View(activity));
		// blinks already on their way to the screen when it left
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		text.setTextColor(Color.RED);
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.RED, text.getCurrentTextColor());
	}

	private static void assertJpeg(String path) throws Exception {
		byte[] head = new byte[2];
		try (FileInputStream in = new FileInputStream(path)) {
			assertEquals(2, in.read(head));
		}
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, head);
	}
}
