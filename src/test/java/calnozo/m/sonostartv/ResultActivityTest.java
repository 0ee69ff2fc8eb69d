/*
 * Exercises ResultActivity against the local server on TestSupport.PORT. The recognise helper runs
 * a CDVSTask the way the camera does, then opens the screen while the answer is still pending, so
 * the 辨識中 title turns into either a product list or a no-result dialog. Other tests open the
 * screen directly with matchdata from a stored record. The star icon keeps and unkeeps a product,
 * and each change is checked both in the KeepData table and on the server's info page. The last
 * test checks that destroyed screens don't hold back a later recognition.
 */
package calnozo.m.sonostartv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import Task.API;
import Task.CDVSTask;
import calnozo.m.sonostartv.database.DBHelper;
import calnozo.m.sonostartv.database.KeepData;
import calnozo.m.sonostartv.database.RecordData;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
	/**
	 * The Robolectric application, used for intents, tasks and DBHelper lookups.
	 */
	private Context context;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		context = RuntimeEnvironment.getApplication();
	}

	/** Sends a photo for the programme the way CameraActivity does and opens the result screen. */
	private ResultActivity recognise(String type) throws Exception {
		Bitmap photo = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFFD04838);
		CDVSTask task = new CDVSTask(photo, context);
		task.setType(type);
		task.setTvType("TV999");
		// The task runs on API.LIMIT_ExecutorService. That is the shared pool whose threads the
		// last test expects screens to give back.
		task.executeOnExecutor(API.LIMIT_ExecutorService);
		// The intent carries only the jpeg name and tvtype, with no matchdata, so the screen has
		// to wait for this recognition's answer.
		Intent intent = new Intent(context, ResultActivity.class)
				.putExtra("jpeg", task.getJpegFileName()).putExtra("tvtype", "TV999");
		ActivityController<ResultActivity> controller = Robolectric.buildActivity(ResultActivity.class, intent).create();
		// Checked right after create, before the answer can have been handled on the main looper,
		// the title is still 辨識中.
		assertEquals("辨識中", controller.get().getSupportActionBar().getTitle());
		// The rest of the lifecycle runs separately, so the title can be checked between create
		// and start.
		return controller.start().postCreate(null).resume().visible().get();
	}

	private static View row(ListView list, int position) {
		// Lays out the rows before taking the child at position.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	@Test
	public void recognisedPhotoListsProductsAndKeepsOne() throws Exception {
		// Logs in first, so the keep and unkeep calls belong to a session key whose info page can
		// be read back.
		String key = TestSupport.login(context);
		final ResultActivity activity = recognise("1");
		final ListView list = (ListView) activity.findViewById(R.id.layout_result_list);
		// The answer comes from a worker thread, so the looper is run until the adapter holds the
		// two products.
		TestSupport.waitFor("the result list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("辨識結果", activity.getSupportActionBar().getTitle());
		assertEquals(View.VISIBLE, list.getVisibility());
		View first = row(list, 0);
		assertEquals("好味\n鍋具組", ((TextView) first.findViewById(R.id.activity_googlecards_card_text)).getText().toString());
		assertEquals("美食", ((TextView) first.findViewById(R.id.activity_googlecards_card_text_type)).getText().toString());
		// The recognition also saved one record for TV999, and its match data contains P102.
		List<RecordData> records = DBHelper.createDBHelper(context).getRecordData("TV999");
		assertEquals(1, records.size());
		assertTrue(records.get(0).getMatchdata().contains("P102"));

		// A row click starts SubWebViewActivity with the server address plus the first row's
		// product page, here P101's.
		list.performItemClick(first, 0, 0);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(SubWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(ProductPageTest.SERVER + "product?pid=P101", page.getStringExtra("url"));

		ImageView star = (ImageView) first.findViewById(R.id.activity_googlecards_card_star_icon);
		// The first click stores a KeepData row for P101 and shows a 收藏成功 dialog. The server
		// learns of the keep later, so its info page is polled until the ★ entry shows.
		star.performClick();
		List<KeepData> keeps = DBHelper.createDBHelper(context).getKeepData("TV999");
		assertEquals(1, keeps.size());
		assertEquals("P101", keeps.get(0).getId());
		assertEquals("收藏成功", ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		TestSupport.waitFor("the server's keep", () -> ProductPageTest.infoPage(key).contains("鍋具組</a> 美食 ★"));

		// The second click on the same star deletes the keep locally, shows the star_noselect
		// drawable and clears the server's mark.
		star.performClick();
		assertTrue(DBHelper.createDBHelper(context).getKeepData("TV999").isEmpty());
		assertEquals(R.drawable.star_noselect, shadowOf(star.getDrawable()).getCreatedFromResId());
		TestSupport.waitFor("the server's unkeep", () -> !ProductPageTest.infoPage(key).contains("★"));

		// opened again from the record: the list shows at once
		Intent again = new Intent(context, ResultActivity.class).putExtra("jpeg", records.get(0).getJpeg())
				.putExtra("tvtype", "TV999").putExtra("matchdata", records.get(0).getMatchdata());
		// With matchdata in the intent, the list and the 辨識結果 title are there right after setup,
		// with no wait for recognition.
		ResultActivity fromRecord = Robolectric.buildActivity(ResultActivity.class, again).setup().get();
		ListView recordList = (ListView) fromRecord.findViewById(R.id.layout_result_list);
		assertEquals(2, recordList.getAdapter().getCount());
		assertEquals("辨識結果", fromRecord.getSupportActionBar().getTitle());
	}

	@Test
	public void productWithoutAReadableColourIsListedAndKept() throws Exception {
		// Product_Type_Color is empty, so the row has to be built and the product kept without a
		// colour to parse.
		Intent show = new Intent(context, ResultActivity.class).putExtra("tvtype", "TV999").putExtra("matchdata",
				"[{\"Product_ID\":\"P9\",\"Product_Brand\":\"好味\",\"Product_Name\":\"湯碗\",\"Product_Imgurl\":\"p.png\","
						+ "\"Product_Pageurl\":\"product?pid=P9\","
						+ "\"Product_Type_Name\":\"美食\",\"Product_Type_Color\":\"\",\"Video_Name\":\"午後廚房\"}]");
		ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, show).setup().get();
		View first = row((ListView) activity.findViewById(R.id.layout_result_list), 0);
		assertEquals("好味\n湯碗", ((TextView) first.findViewById(R.id.activity_googlecards_card_text)).getText().toString());
		first.findViewById(R.id.activity_googlecards_card_star_icon).performClick();
		activity.finish();

		// The kept product must then appear in MainActivity's 收藏 tab, which reads it back from the
		// database.
		ListView keeps = RecordTabTest.openTab(RecordTabTest.startMain(), "收藏");
		assertEquals("好味\n湯碗", RecordTabTest.text(keeps, 0, R.id.activity_googlecards_card_text));
	}

	@Test
	public void unknownProgrammeEndsInNoResultDialog() throws Exception {
		// without home data the dialog offers only the way home
		recognise("42");
		// The dialog comes only after the recognition for type 42 has answered, so it is polled
		// for.
		TestSupport.waitFor("the no-result dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("查無相符的結果", ((TextView) shadowOf(dialog).getView()).getText().toString());
		assertEquals("回首頁", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The positive button exists but is hidden when there is no home data, so only its
		// visibility is checked.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		dialog.dismiss();

		// with the home page loaded (info_show) it also offers the info tab
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// MainActivity is run until its five tabs exist, which loads the home data the dialog
		// checks for. It is then paused and stopped before the second recognition.
		TestSupport.waitFor("the home page", () -> MainActivity.mTabHost.getTabWidget().getTabCount() == 5);
		main.pause().stop();
		// Forgets the dismissed dialog from the first half, so the poll below waits for the new
		// dialog and doesn't return the old one.
		ShadowAlertDialog.reset();
		final ResultActivity activity = recognise("42");
		TestSupport.waitFor("the no-result dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("前往資訊", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The positive button sets MainActivity's current tag to 資訊 and finishes the result
		// screen. The looper is idled so the work that click posts runs before the checks.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("資訊", MainActivity.currentTagString);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void screensLeftWhileWaitingGiveTheirThreadsBack() throws Exception {
		// more screens than the pool has threads are left on 辨識中 before any answer comes
		for (int i = 0; i < 6; i++) {
			Intent waiting = new Intent(context, ResultActivity.class).putExtra("tvtype", "TV999");
			// Each screen is set up without a jpeg, then paused, stopped and destroyed while it is
			// still waiting on 辨識中. Six screens are made in all.
			Robolectric.buildActivity(ResultActivity.class, waiting).setup().pause().stop().destroy();
		}
		// A real recognition afterwards must still get a thread from the pool. If the destroyed
		// screens kept theirs, the list would never fill and waitFor would fail after its 15
		// seconds.
		final ListView list = (ListView) recognise("1").findViewById(R.id.layout_result_list);
		TestSupport.waitFor("the result list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
	}
}
