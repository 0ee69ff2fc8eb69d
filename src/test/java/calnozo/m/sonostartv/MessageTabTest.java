/*
 * Tests of the message (訊息) tab. After a login and a recognition upload, the stored push data (two
 * messages and a ticket) is listed with "N" badges. Opening the first row shows the ticket dialog
 * with its date range and marks only that row read. Its positive button opens TourViewActivity on
 * the activity page. Edit mode with select-all then deletes every row from both the list and the
 * database.
 */
package calnozo.m.sonostartv;

import static calnozo.m.sonostartv.RecordTabTest.badge;
import static calnozo.m.sonostartv.RecordTabTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import Task.API;
import calnozo.m.sonostartv.database.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class MessageTabTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void pushedMessagesListedReadAndDeleted() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TestSupport.login(app);
		// the server stamps the messages at login and the ticket at recognition: let them differ
		String loginTime = DBHelper.dateFormat.format(new Date());
		// Polls until the formatted clock string changes, so the login stamp and the later upload
		// stamp cannot format to the same value.
		TestSupport.waitFor("the next second", () -> !DBHelper.dateFormat.format(new Date()).equals(loginTime));
		TestSupport.upload(app, "1");
		MainActivity activity = RecordTabTest.startMain();
		DBHelper db = DBHelper.createDBHelper(app);
		// The push data is stored asynchronously; three rows for TV999 means both messages and the
		// ticket have arrived.
		TestSupport.waitFor("push data", () -> db.getAllMessageData("TV999").size() == 3);

		ListView list = RecordTabTest.openTab(activity, "訊息");
		assertEquals("午後廚房抽獎", text(list, 0, R.id.activity_googlecards_card_text));
		assertEquals("商品特惠", text(list, 1, R.id.activity_googlecards_card_text));
		assertEquals("新節目上線", text(list, 2, R.id.activity_googlecards_card_text));
		for (int i = 0; i < 3; i++) {
			assertEquals(View.VISIBLE, badge(list.getChildAt(i)).getVisibility());
			assertEquals("N", ((TextView) badge(list.getChildAt(i))).getText().toString());
		}

		shadowOf(list).performItemClick(0);
		// Tapping the first row, the ticket, shows a dialog with the activity date range.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("活動日期\n2026-01-01~2026-12-31",
				((TextView) dialog.findViewById(R.id.sonotv_ticket_date)).getText().toString());
		// The rows are laid out again, so their badges show the new read state: only the opened
		// row loses its badge.
		shadowOf(list).populateItems();
		assertEquals(View.GONE, badge(list.getChildAt(0)).getVisibility());
		assertEquals(View.VISIBLE, badge(list.getChildAt(1)).getVisibility());
		assertEquals(2, db.getALLUnReadMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the start of TourViewActivity that the button posted.
		shadowOf(Looper.getMainLooper()).idle();
		Intent tour = shadowOf(activity).getNextStartedActivity();
		assertEquals(TourViewActivity.class.getName(), tour.getComponent().getClassName());
		assertEquals(API.SERVER_URL + "activity", tour.getStringExtra("url"));

		RecordTabTest.clickEdit(activity);
		// Edit mode gives the delete bar weight 1 and switches the action text to com_text.
		assertEquals(1f, ((LinearLayout.LayoutParams) activity.findViewById(R.id.delete_linear)
				.getLayoutParams()).weight, 0f);
		assertEquals(activity.getString(R.string.com_text),
				((TextView) activity.findViewById(R.id.action_delete)).getText().toString());
		// Select-all checks every row, which the loop verifies after a fresh layout.
		activity.findViewById(R.id.allselect).performClick();
		shadowOf(list).populateItems();
		for (int i = 0; i < 3; i++) {
			assertTrue(((CheckBox) list.getChildAt(i).findViewById(R.id.delete_selete)).isChecked());
		}
		activity.findViewById(R.id.delete_item).performClick();
		assertEquals(0, list.getAdapter().getCount());
		// Deletion empties both the adapter and the stored data for TV999.
		assertEquals(0, db.getAllMessageData("TV999").size());
	}
}
