/*
 * Tests of the keep (收藏) tab. The first test keeps two products through ResultActivity's star
 * icons after a recognition upload. It then checks the tab's list, checks that tapping an entry
 * opens its product page, and deletes one entry in edit mode, which also removes it from DBHelper.
 * The second test follows the user's path from a home picture through CameraActivity's link button
 * to the programme page. It keeps a product there with the plus menu item and the HTMLOUT bridge,
 * then checks the new list entry and its type colour.
 */
package calnozo.m.sonostartv;

import static calnozo.m.sonostartv.RecordTabTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jsoup.Jsoup;
import org.renvanix.activity.CameraActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import Task.API;
import calnozo.m.sonostartv.database.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class KeepTabTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void keptProductsListedOpenedAndDeleted() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The upload stores a record for TV999, and that record's matchdata is what ResultActivity
		// is given below.
		String jpeg = TestSupport.upload(app, "2");
		DBHelper db = DBHelper.createDBHelper(app);
		Intent show = new Intent(app, ResultActivity.class).putExtra("jpeg", jpeg).putExtra("tvtype", "TV999")
				.putExtra("matchdata", db.getRecordData("TV999").get(0).getMatchdata());
		ResultActivity result = Robolectric.buildActivity(ResultActivity.class, show).setup().get();
		ListView products = (ListView) result.findViewById(R.id.layout_result_list);
		// populateItems lays out the list so that getChildAt returns item views.
		shadowOf(products).populateItems();
		// Starring the first two result rows keeps both products for TV999.
		products.getChildAt(0).findViewById(R.id.activity_googlecards_card_star_icon).performClick();
		products.getChildAt(1).findViewById(R.id.activity_googlecards_card_star_icon).performClick();
		result.finish();

		// startMain and openTab come from RecordTabTest; openTab selects the tab by its label and
		// returns that tab's list.
		MainActivity activity = RecordTabTest.startMain();
		ListView list = RecordTabTest.openTab(activity, "收藏");
		assertEquals(2, list.getAdapter().getCount());
		// Each card shows the brand and the name on two lines.
		assertEquals("光亮\n檯燈", text(list, 0, R.id.activity_googlecards_card_text));
		assertEquals("生活", text(list, 0, R.id.activity_googlecards_card_text_type));
		assertEquals("安居\n收納櫃", text(list, 1, R.id.activity_googlecards_card_text));

		// Tapping an entry opens SubWebViewActivity on the product URL built from API.SERVER_URL
		// and the product id.
		shadowOf(list).performItemClick(0);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(SubWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(API.SERVER_URL + "product?pid=P202", page.getStringExtra("url"));
		assertEquals("檯燈", page.getStringExtra("title"));
		assertEquals("TV999", page.getStringExtra("tvtype"));

		RecordTabTest.clickEdit(activity);
		// Edit mode redraws the rows, so they are laid out again before a checkbox is looked up.
		shadowOf(list).populateItems();
		((CheckBox) list.getChildAt(0).findViewById(R.id.delete_selete)).setChecked(true);
		activity.findViewById(R.id.delete_item).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("安居\n收納櫃", text(list, 0, R.id.activity_googlecards_card_text));
		// The deletion reaches the database: P202 is gone and P201 is still kept.
		assertFalse(db.isCollect("P202", "TV999"));
		assertTrue(db.isCollect("P201", "TV999"));
	}

	@Test
	public void productKeptFromTheProgrammeLinkIsListed() throws Exception {
		MainActivity main = RecordTabTest.startMain();
		LinearLayout grid = (LinearLayout) main.findViewById(R.id.home_page_title_LinearLayout);
		TestSupport.waitFor("grid", () -> grid.getChildCount() > 0);
		// Second picture of the first row; its programme has a link dialog in CameraActivity.
		HomePageTest.picture(grid, 0, 1).performClick(); // 居家新生活
		Intent camera = shadowOf(main).getNextStartedActivity();
		CameraActivity cameraActivity = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // 開啟連結
		// Idling the main looper runs the work that the button posted, so the programme page
		// intent has been started.
		shadowOf(Looper.getMainLooper()).idle();

		Intent programme = shadowOf(cameraActivity).getNextStartedActivity();
		SubWebViewActivity page = Robolectric.buildActivity(SubWebViewActivity.class, programme).setup().get();
		// PlusItem is set only once the options menu exists, so the test waits for it.
		TestSupport.waitFor("the menu", () -> page.PlusItem != null);
		WebView webView = page.webView;
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The lamp's link is taken from the programme page's HTML, so the test navigates the way a
		// user tap would.
		String lamp = Jsoup.parse(ProductPageTest.fetch("program?type=2")).select("a:contains(檯燈)").attr("href");
		// Navigation and page finish are driven by hand, because the test WebView neither loads
		// pages nor fires its client.
		client.shouldOverrideUrlLoading(webView, lamp);
		client.onPageFinished(webView, lamp);
		page.onOptionsItemSelected(page.PlusItem);
		// After the item is chosen, the product page's HTML reaches the bridge as it would from
		// the page's script.
		ProductPageTest.runShowHtml(webView, "P202");
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = RecordTabTest.openTab(main, "收藏");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("光亮\n檯燈", text(list, 0, R.id.activity_googlecards_card_text));
		assertEquals("生活", text(list, 0, R.id.activity_googlecards_card_text_type));
		// The type label for 生活 is drawn on the colour 0xFF30A060.
		assertEquals(0xFF30A060, ((ColorDrawable) list.getChildAt(0)
				.findViewById(R.id.activity_googlecards_card_text_type).getBackground()).getColor());
	}
}
