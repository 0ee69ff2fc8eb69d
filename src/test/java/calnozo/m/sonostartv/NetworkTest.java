/*
 * Tests of behaviour without the server or without a network. The first test points API.SERVER_URL
 * at a closed local port and restores it in finally. It checks that the progress dialog is
 * dismissed and that the tabs still appear without the info tab. The second test checks that
 * SubWebViewActivity shows a toast only when no active network exists, and that it still loads the
 * page URL.
 */
package calnozo.m.sonostartv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import Task.API;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void serverDownStillShowsTabs() throws Exception {
		String serverUrl = API.SERVER_URL;
		int closedPort;
		// Binding port 0 gets a free port; closing the socket at once leaves nothing listening, so
		// connections to it fail.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// SERVER_URL is a mutable static that the app reads, so other tests depend on the finally
		// block restoring it.
		API.SERVER_URL = "http://127.0.0.1:" + closedPort + "/";
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			// The latest dialog right after setup is taken as the progress dialog, which must be
			// dismissed once the failed fetch ends.
			final Dialog progress = ShadowDialog.getLatestDialog();
			TestSupport.waitFor("tabs", () -> MainActivity.mTabHost.getTabWidget().getTabCount() > 1);
			assertFalse(progress.isShowing());
			// HomeGetPic failed: no home data, so no info tab
			TabWidget tabs = MainActivity.mTabHost.getTabWidget();
			StringBuilder names = new StringBuilder();
			for (int i = 0; i < tabs.getTabCount(); i++) {
				names.append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tabText)).getText()).append(' ');
			}
			assertEquals("首頁 訊息 收藏 紀錄 ", names.toString());
		} finally {
			API.SERVER_URL = serverUrl;
		}
	}

	@Test
	public void noNetworkShowsNotice() throws Exception {
		String url = API.SERVER_URL + "product?pid=P101";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubWebViewActivity.class).putExtra("url", url);
		Robolectric.buildActivity(SubWebViewActivity.class, intent).setup();
		// With the default network state the activity shows no toast.
		assertNull(ShadowToast.getTextOfLatestToast());

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app treat the device as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SubWebViewActivity activity = Robolectric.buildActivity(SubWebViewActivity.class, intent).setup().get();
		assertEquals("目前沒有網路連線，請檢查網路設定", ShadowToast.getTextOfLatestToast());
		// the page is still asked for
		assertEquals(url, shadowOf((WebView) activity.webView).getLastLoadedUrl());
	}
}
