/*
 * Helpers and tests for keeping a product from its page. fetch reads pages from the local server
 * over HTTP. showHtml invokes the HTMLOUT bridge's showHTML by reflection, because the test
 * WebView runs no script. One test keeps a product in SubWebViewActivity through the plus item,
 * and the other keeps products from the info tab through deleteItem. Each test waits for the
 * server's info page to mark the product ★ and then checks the stored KeepData.
 */
package calnozo.m.sonostartv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import calnozo.m.sonostartv.database.DBHelper;
import calnozo.m.sonostartv.database.KeepData;
import calnozo.m.sonostartv.mainfragment.InfoFragment;

/** Keeping a product from its page: SubWebViewActivity and the info tab. */
@RunWith(RobolectricTestRunner.class)
public class ProductPageTest {
	static final String SERVER = "http://127.0.0.1:" + TestSupport.PORT + "/";
	/**
	 * Application context, set again before each test.
	 */
	private Context context;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		context = RuntimeEnvironment.getApplication();
	}

	/** A page of the stand-in server, fetched as the WebView would. */
	static String fetch(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
		// The whole body is read as UTF-8; getInputStream throws on an error response, and the
		// connection is closed in finally either way.
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			connection.disconnect();
		}
	}

	/** The info page for the session, where the server stars the products it keeps. */
	static String infoPage(String sessionKey) throws Exception {
		return fetch("info?tvtype=TV999&sessionkey=" + sessionKey);
	}

	/** What the page's JavaScript does: hands the page's HTML to the registered HTMLOUT bridge. */
	static void runShowHtml(WebView webView, String pid) throws Exception {
		showHtml(webView, fetch("product?pid=" + pid));
	}

	/** The same with the page's HTML given. */
	static void showHtml(WebView webView, String html) throws Exception {
		// The object registered under HTMLOUT is looked up, and its declared showHTML(String) is
		// made accessible and called directly on the test thread.
		Object bridge = shadowOf(webView).getJavascriptInterface("HTMLOUT");
		Method showHTML = bridge.getClass().getDeclaredMethod("showHTML", String.class);
		showHTML.setAccessible(true);
		showHTML.invoke(bridge, html);
	}

	private static KeepData keep(Context context, String id) {
		// Linear scan of the rows getKeepData returns for this argument; null when no row has the
		// id.
		for (KeepData keep : DBHelper.createDBHelper(context).getKeepData("")) {
			if (keep.getId().equals(id)) {
				return keep;
			}
		}
		return null;
	}

	@Test
	public void plusItemKeepsProductFromItsPage() throws Exception {
		String key = TestSupport.login(context);
		String url = SERVER + "product?pid=P101";
		Intent intent = new Intent(context, SubWebViewActivity.class).putExtra("url", url)
				.putExtra("title", "鍋具組").putExtra("tvtype", "TV999");
		SubWebViewActivity activity = Robolectric.buildActivity(SubWebViewActivity.class, intent).setup().get();
		TestSupport.waitFor("the menu", () -> activity.PlusItem != null);
		assertEquals("鍋具組", activity.getSupportActionBar().getTitle());
		WebView webView = activity.webView;
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Finishing a product page that is not yet kept shows the plus item.
		client.onPageFinished(webView, url);
		assertTrue(activity.PlusItem.isVisible());

		// the page's HTML is taken only once the item was chosen
		runShowHtml(webView, "P101");
		// HTML delivered before the item is chosen keeps nothing.
		assertNull(keep(context, "P101"));

		activity.onOptionsItemSelected(activity.PlusItem);
		// Choosing the item loads a javascript: URL that calls the bridge; the test then supplies
		// the HTML that script would pass.
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.showHTML("));
		runShowHtml(webView, "P101");
		assertEquals("收藏成功", ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		// The keep reaches the server asynchronously, so the info page is polled until the product
		// shows with its type and ★.
		TestSupport.waitFor("the server's keep", () -> infoPage(key).contains("鍋具組</a> 美食 ★"));
		KeepData kept = keep(context, "P101");
		assertEquals("好味", kept.getItemBrand());
		assertEquals("鍋具組", kept.getItemname());
		assertEquals("美食", kept.getItemType());
		assertEquals("TV999", kept.getTvType());
		assertFalse(activity.PlusItem.isVisible());

		// another product's page offers the item, the kept one's does not
		client.onPageFinished(webView, SERVER + "product?pid=P102");
		assertTrue(activity.PlusItem.isVisible());
		client.onPageFinished(webView, url);
		assertFalse(activity.PlusItem.isVisible());
	}

	@Test
	public void infoTabKeepsFollowedProduct() throws Exception {
		String key = TestSupport.login(context);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor("the tabs", () -> MainActivity.mTabHost.getTabWidget().getTabCount() == 5);
		// Tabs are selected by their tag, and the info fragment is added under the same tag once
		// shown.
		MainActivity.mTabHost.setCurrentTabByTag("資訊");
		TestSupport.waitFor("the info tab", () -> activity.getSupportFragmentManager().findFragmentByTag("資訊") != null);
		Fragment info = activity.getSupportFragmentManager().findFragmentByTag("資訊");
		assertTrue(info instanceof InfoFragment);
		WebView webView = (WebView) info.getView();
		// The info page URL carries the session key that login returned.
		assertEquals(SERVER + "info?tvtype=TV999&sessionkey=" + key, shadowOf(webView).getLastLoadedUrl());
		assertFalse(activity.deleteItem.isVisible());

		String url = SERVER + "product?pid=P201";
		// The client takes over the navigation (returns true) and loads the product URL itself,
		// which makes deleteItem visible as the keep action.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		assertTrue(activity.deleteItem.isVisible());

		activity.onOptionsItemSelected(activity.deleteItem);
		TestSupport.waitFor("the page's script", () -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
		runShowHtml(webView, "P201");
		TestSupport.waitFor("the server's keep", () -> infoPage(key).contains("收納櫃</a> 生活 ★"));
		KeepData kept = keep(context, "P201");
		assertEquals("安居", kept.getItemBrand());
		assertEquals("收納櫃", kept.getItemname());
		assertFalse(activity.deleteItem.isVisible());
		List<KeepData> all = DBHelper.createDBHelper(context).getKeepData("");
		// The database holds exactly one kept product after this single keep.
		assertEquals(1, all.size());

		// a name without a space is kept whole
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, SERVER + "product?pid=P202");
		activity.onOptionsItemSelected(activity.deleteItem);
		TestSupport.waitFor("the page's script", () -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
		// The space is removed from the name in the page HTML so that the whole single word is
		// stored as the name.
		showHtml(webView, fetch("product?pid=P202").replace("光亮 檯燈", "檯燈"));
		TestSupport.waitFor("the lamp kept", () -> keep(context, "P202") != null);
		assertEquals("檯燈", keep(context, "P202").getItemname());
	}
}
