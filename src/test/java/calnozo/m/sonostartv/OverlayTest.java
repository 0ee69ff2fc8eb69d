/*
 * Tests that show the floating overlay window through the WindowManager. overlays() collects every
 * FloatView added to the window manager and asserts that each uses the application's shared
 * 140x140 params. A "message" broadcast adds one overlay, and a second broadcast leaves the count
 * at one. POPMessage_Actitivty adds one overlay while it lives and none remain after it is
 * destroyed.
 */
package calnozo.m.sonostartv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvanix.ui.view.FloatView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/** The overlay windows on the screen: 140x140 FloatViews added with the application's params. */
	private static List<View> overlays() {
		UILApplication app = (UILApplication) RuntimeEnvironment.getApplication();
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		List<View> found = new ArrayList<>();
		// Every added view is scanned, and each FloatView must use the same params object as the
		// application and be 140x140; any other FloatView fails the test.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (view instanceof FloatView) {
				WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
				assertSame(app.getMywmParams(), params);
				assertEquals(140, params.width);
				assertEquals(140, params.height);
				found.add(view);
			}
		}
		return found;
	}

	@Test
	public void messageBroadcastAddsOverlay() {
		// The broadcast is delivered only when the main looper is idled.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("message"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, overlays().size());
		// the next message's window takes the place of the first
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("message"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, overlays().size());
	}

	@Test
	public void popMessageActivityAddsOverlay() {
		ActivityController<POPMessage_Actitivty> controller = Robolectric.buildActivity(POPMessage_Actitivty.class).setup();
		assertEquals(1, overlays().size());
		// Destroying the activity must remove its overlay from the window manager.
		controller.pause().stop().destroy();
		assertEquals(0, overlays().size());
	}
}
