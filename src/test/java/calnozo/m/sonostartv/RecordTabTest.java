/*
 * Drives MainActivity's record tab end to end under Robolectric. Two recognitions are uploaded
 * first, so the database holds two records. The test then checks the unread badge on the fifth
 * tab, opens the 紀錄 tab, clicks a row into ResultActivity and deletes a row in edit mode.
 * ResultActivityTest also uses the static helpers startMain, openTab and text. They read
 * MainActivity's static mTabHost, so TestSupport.reset has to clear it before each test.
 */
package calnozo.m.sonostartv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calnozo.m.sonostartv.database.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class RecordTabTest {

	@Before
	public void setUp() throws Exception {
		// Resets the server sessions and nulls the DBHelper, UserValues and PopmessageBroadcast
		// singletons and MainActivity's statics, so nothing carries over from another test.
		TestSupport.reset();
	}

	@Test
	public void recordsListedOpenedAndDeleted() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TestSupport.upload(app, "2");
		// With one record stored, get(0) is the type-2 record. Its picture path is what the click
		// on row 1 must pass later, which shows the later type-3 record is listed at row 0.
		String homeJpeg = DBHelper.createDBHelper(app).getRecordData("TV999").get(0).getJpeg();
		TestSupport.upload(app, "3");
		MainActivity activity = startMain();
		// Index 4 is the fifth tab. Its badge counts unread records, which is 2 after the two
		// uploads.
		View tabBadge = badge(MainActivity.mTabHost.getTabWidget().getChildTabViewAt(4));
		assertEquals(View.VISIBLE, tabBadge.getVisibility());
		assertEquals("2", ((TextView) tabBadge).getText().toString());

		ListView list = openTab(activity, "紀錄");
		// Opening the tab hides the tab's badge, but each row keeps its own N badge until that
		// record is opened.
		assertEquals(View.GONE, tabBadge.getVisibility());
		assertEquals("週末時尚秀", text(list, 0, R.id.activity_googlecards_card_text));
		assertEquals("居家新生活", text(list, 1, R.id.activity_googlecards_card_text));
		assertEquals(View.VISIBLE, badge(list.getChildAt(1)).getVisibility());
		assertEquals("N", ((TextView) badge(list.getChildAt(1))).getText().toString());

		// The click on row 1 starts ResultActivity with that record's picture path, tvtype and
		// stored match data instead of a new recognition.
		shadowOf(list).performItemClick(1);
		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(homeJpeg, result.getStringExtra("jpeg"));
		assertEquals("TV999", result.getStringExtra("tvtype"));
		assertTrue(result.getStringExtra("matchdata").contains("\"Product_ID\":\"P201\""));
		// Rows are laid out again so their badges show the record now marked read: row 1 loses its
		// badge, row 0 keeps it, and one unread record is left.
		shadowOf(list).populateItems();
		assertEquals(View.GONE, badge(list.getChildAt(1)).getVisibility());
		assertEquals(View.VISIBLE, badge(list.getChildAt(0)).getVisibility());
		assertEquals(1, DBHelper.createDBHelper(app).getUnReadRecord());

		// Edit mode adds a checkbox to each row, so the rows are laid out again before the first
		// box is ticked.
		clickEdit(activity);
		shadowOf(list).populateItems();
		((CheckBox) list.getChildAt(0).findViewById(R.id.delete_selete)).setChecked(true);
		// Deleting removes the checked type-3 row from both the adapter and the database, leaving
		// only 居家新生活.
		activity.findViewById(R.id.delete_item).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("居家新生活", text(list, 0, R.id.activity_googlecards_card_text));
		assertEquals(1, DBHelper.createDBHelper(app).getRecordData("TV999").size());
	}

	/**
	 * Runs the whole create-to-resume lifecycle, then runs the main looper between checks until
	 * the static tab host exists and holds all five tabs.
	 */
	static MainActivity startMain() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor("tabs", () -> MainActivity.mTabHost != null
				&& MainActivity.mTabHost.getTabWidget().getTabCount() == 5);
		return activity;
	}

	/** Selects the tab and returns its fragment's list with its rows laid out. */
	static ListView openTab(MainActivity activity, String tag) throws Exception {
		// The fragment and its view may not exist right after the tab change, so both are polled
		// for before the list is looked up.
		MainActivity.mTabHost.setCurrentTabByTag(tag);
		TestSupport.waitFor(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView()
				.findViewById(R.id.main_list_content);
		// Robolectric doesn't lay out ListView rows on its own; populateItems creates the children
		// that getChildAt reads.
		shadowOf(list).populateItems();
		return list;
	}

	/** Clicks the action bar's 編輯 item. */
	static void clickEdit(MainActivity activity) throws Exception {
		// The menu item view is polled for until the action bar has built it. The final waitFor
		// with a condition that is always true idles the looper once, so the click's effects run.
		TestSupport.waitFor("edit item", () -> activity.findViewById(R.id.action_delete) != null);
		activity.findViewById(R.id.action_delete).performClick();
		TestSupport.waitFor("idle", () -> true);
	}

	static String text(ListView list, int row, int id) {
		shadowOf(list).populateItems();
		// Rows are laid out first so the row index matches a child view.
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** The BadgeView placed in a row's or tab's "bag" holder. */
	static View badge(View row) {
		// Takes the holder's first child as the badge; a view without an R.id.bag child makes this
		// throw a NullPointerException.
		return ((ViewGroup) row.findViewById(R.id.bag)).getChildAt(0);
	}
}
