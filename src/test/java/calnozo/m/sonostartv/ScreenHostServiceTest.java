/*
 * Checks ScreenHostService's screenshot flow. Creating the service adds a 螢幕截圖 window. A PNG
 * written into Pictures/Screenshots and reported to the service's file observer is sent for
 * recognition, and a window titled with the recognised programme appears. Clicking that window
 * opens the programme page and removes the window. Windows are found by reading the views
 * Robolectric records as added to the WindowManager.
 */
package calnozo.m.sonostartv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.FileObserver;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ScreenHostServiceTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	private static List<View> windows() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// Robolectric's window manager shadow keeps the views added to it, which is how the test
		// sees the overlay windows.
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	/**
	 * Returns the first added TextView whose text equals text, or null. A null result is how the
	 * test checks that a window has gone.
	 */
	private static TextView window(String text) {
		for (View view : windows()) {
			if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
				return (TextView) view;
			}
		}
		return null;
	}

	@Test
	public void newScreenshotIsRecognisedAndItsWindowOpensTheProgramme() throws Exception {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
		// Creates the folder so the screenshot file below can be written into it.
		folder.mkdirs();
		ScreenHostService service = Robolectric.buildService(ScreenHostService.class).create().get();
		assertNotNull(window("螢幕截圖"));

		// a screenshot in the colour of 居家新生活 (#38B050)
		File shot = new File(folder, "Screenshot_1.png");
		Bitmap picture = Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF3AAE52);
		try (FileOutputStream out = new FileOutputStream(shot)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// FileObserver events are fed by calling onEvent directly, CREATE then CLOSE_WRITE, in the
		// order a file being written is reported.
		service.fileHostObs.onEvent(FileObserver.CREATE, shot.getName());
		service.fileHostObs.onEvent(FileObserver.CLOSE_WRITE, shot.getName());
		// Recognition answers on another thread, so the looper is run until the programme window
		// appears.
		TestSupport.waitFor("programme window", () -> window("居家新生活") != null);

		TextView programme = window("居家新生活");
		programme.performClick();
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The click starts a VIEW intent for the type-2 programme page on the local server and
		// closes the window.
		assertEquals("http://127.0.0.1:18088/program?type=2", view.getDataString());
		assertNull(window("居家新生活"));
	}
}
