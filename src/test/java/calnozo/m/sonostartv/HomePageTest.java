/*
 * Robolectric tests of the home grid, run against the local test server that TestSupport resets
 * before each test. The first test waits for MainActivity to build the grid from server data. It
 * checks the row split and layout weights, then taps pictures and reads the intent or dialog that
 * each tap produces. The second test starts the screen with another tvtype and checks that the web
 * view loads the activity page and that the pictures sit in one horizontal row.
 */
package calnozo.m.sonostartv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvanix.activity.CameraActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
	/**
	 * Loopback base URL on TestSupport.PORT; the URLs expected in intents and web views are built
	 * from it.
	 */
	static final String SERVER = "http://127.0.0.1:" + TestSupport.PORT + "/";

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/**
	 * Each child of the grid is a row LinearLayout, and its index-th child is taken as an
	 * ImageView; a different view structure fails with ClassCastException.
	 */
	static ImageView picture(LinearLayout grid, int row, int index) {
		return (ImageView) ((LinearLayout) grid.getChildAt(row)).getChildAt(index);
	}

	/**
	 * True only once the view holds a BitmapDrawable whose bitmap is 160 pixels wide; any other
	 * drawable counts as not loaded.
	 */
	private static boolean loaded(ImageView image) {
		return image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 160;
	}

	@Test
	public void gridShowsServerPicturesAndTapOpensCamera() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final LinearLayout grid = (LinearLayout) activity.findViewById(R.id.home_page_title_LinearLayout);
		// The grid is filled asynchronously after setup, so the test polls until the first row
		// exists.
		TestSupport.waitFor("grid", () -> grid.getChildCount() > 0);
		// sizes 1,1,2,2: two halves in the first row, then one whole-row picture in each of the next two
		assertEquals(2, ((LinearLayout) grid.getChildAt(0)).getChildCount());
		// A half-row picture has weight 5; the whole-row picture checked next has weight 10.
		assertEquals(5f, ((LinearLayout.LayoutParams) picture(grid, 0, 1).getLayoutParams()).weight, 0);
		assertEquals(1, ((LinearLayout) grid.getChildAt(1)).getChildCount());
		assertEquals(10f, ((LinearLayout.LayoutParams) picture(grid, 1, 0).getLayoutParams()).weight, 0);
		final ImageView first = picture(grid, 0, 0);
		// Waits for the server's bitmap so the tap below lands on the fetched picture.
		TestSupport.waitFor("the server's picture", () -> loaded(first));

		first.performClick();
		// getNextStartedActivity removes the intent it returns, so each later call sees only
		// activities started after this one.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("type"));
		assertEquals("拍下午後廚房的畫面，立即參加抽獎！", intent.getStringExtra("program_content"));
		assertEquals(SERVER + "program?type=1", intent.getStringExtra("program_url"));
		assertEquals("TV999", intent.getStringExtra("tvtype"));

		// the programme without content passes a null program_content
		picture(grid, 1, 0).performClick();
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("3", intent.getStringExtra("type"));
		assertNull(intent.getStringExtra("program_content"));

		// the screenshot entry (type 999) shows the notice instead of the camera
		picture(grid, 2, 0).performClick();
		// Null means this tap started no activity, because the earlier intents were already taken.
		assertNull(shadowOf(activity).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.type999),
				((TextView) shadowOf(dialog).getView()).getText().toString());
	}

	@Test
	public void otherTvTypeShowsActivityPageAboveOneRow() throws Exception {
		// tvtype TV1 replaces the TV999 that the default start passes on in the first test.
		Intent start = new Intent(Intent.ACTION_MAIN).putExtra("tvtype", "TV1");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		final LinearLayout row = (LinearLayout) activity.findViewById(R.id.home_page_title_LinearLayout);
		// With this tvtype the title layout itself holds the four pictures, and no row layouts are
		// nested in it.
		TestSupport.waitFor("pictures", () -> row.getChildCount() == 4);
		WebView web = (WebView) activity.findViewById(R.id.home_page_webview);
		assertEquals(SERVER + "activity", shadowOf(web).getLastLoadedUrl());
		assertEquals(LinearLayout.HORIZONTAL, row.getOrientation());

		// The second picture maps to programme type 2, and the tap passes on the tvtype the screen
		// was started with.
		row.getChildAt(1).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("2", intent.getStringExtra("type"));
		assertEquals("TV1", intent.getStringExtra("tvtype"));
	}
}
