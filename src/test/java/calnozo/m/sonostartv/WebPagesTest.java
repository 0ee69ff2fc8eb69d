/*
 * Checks that the app's three web screens load the expected addresses from the local server.
 * TourViewActivity uses its url extra. MessageWebView, given no url, falls back to the home data's
 * intro_url. WebViewActivity loads adpic, shows the captured jpeg and hands product links to
 * SubWebViewActivity. MainActivity runs first, so the home data that MessageWebView reads is in
 * place.
 */
package calnozo.m.sonostartv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
	/**
	 * Base address of the local server started by TestSupport; loaded URLs are compared against
	 * it.
	 */
	static final String SERVER = "http://127.0.0.1:" + TestSupport.PORT + "/";

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void pagesLoadTheirUrls() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// MessageWebView below needs the home data, so MainActivity runs until its five tabs
		// exist.
		Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.waitFor("the home page", () -> MainActivity.mTabHost.getTabWidget().getTabCount() == 5);

		Intent tour = new Intent(context, TourViewActivity.class)
				.putExtra("url", SERVER + "program?type=1").putExtra("title", "午後廚房");
		TourViewActivity tourView = Robolectric.buildActivity(TourViewActivity.class, tour).setup().get();
		assertEquals("午後廚房", tourView.getSupportActionBar().getTitle());
		assertEquals(SERVER + "program?type=1", shadowOf(tourView.webView).getLastLoadedUrl());

		// without a url: the home data's intro_url, which leaves out the scheme
		MessageWebView message = Robolectric.buildActivity(MessageWebView.class).setup().get();
		assertEquals(SERVER + "intro", shadowOf(message.webView).getLastLoadedUrl());

		// A real 120x80 JPEG is written to the files directory, because the screen loads the
		// picture from the path in the jpeg extra.
		File jpeg = new File(context.getFilesDir(), "shot.jpg");
		Bitmap shot = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent ad = new Intent(context, WebViewActivity.class)
				.putExtra("jpeg", jpeg.getAbsolutePath()).putExtra("tvtype", "TV999");
		WebViewActivity webActivity = Robolectric.buildActivity(WebViewActivity.class, ad).setup().get();
		WebView web = webActivity.webView;
		assertEquals(SERVER + "adpic", shadowOf(web).getLastLoadedUrl());
		ImageView image = webActivity.web_item_image;
		// The picture isn't shown at once, so the image is polled until it holds a bitmap 120
		// pixels wide, the width of the written file.
		TestSupport.waitFor("the captured picture", () -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 120);

		String product = SERVER + "product?pid=P301";
		// Calling the WebViewClient directly stands for a link click. A true result means the
		// WebView doesn't load the product itself; instead SubWebViewActivity is started with the
		// url and tvtype.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, product));
		Intent opened = shadowOf(webActivity).getNextStartedActivity();
		assertEquals(SubWebViewActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(product, opened.getStringExtra("url"));
		assertEquals("TV999", opened.getStringExtra("tvtype"));
	}
}
