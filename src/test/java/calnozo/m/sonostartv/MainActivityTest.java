/*
 * Starts MainActivity and checks the five tab labels in order, the action bar title and that the
 * home grid fills. It then leaves the screen and returns twice through the lifecycle, and checks
 * that exactly one receiver is registered for the update broadcast.
 */
package calnozo.m.sonostartv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import updata.m.UpdataMessageBroadCast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void startShowsTabsAndHomeGrid() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		// mTabHost is a static field of MainActivity; the tabs are added asynchronously, so the
		// test polls for all five.
		TestSupport.waitFor("tabs", () -> MainActivity.mTabHost.getTabWidget().getTabCount() == 5);
		TabWidget tabs = MainActivity.mTabHost.getTabWidget();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			names.append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tabText)).getText()).append(' ');
		}
		assertEquals("首頁 資訊 訊息 收藏 紀錄 ", names.toString());
		assertEquals(activity.getString(R.string.home_title), activity.getSupportActionBar().getTitle());
		final LinearLayout grid = (LinearLayout) activity.findViewById(R.id.home_page_title_LinearLayout);
		TestSupport.waitFor("grid", () -> grid.getChildCount() > 0);

		// left and come back to twice: the screen still takes each update broadcast once
		controller.pause().stop().restart().start().resume().pause().stop().restart().start().resume();
		// The receiver count for an UPDATE intent must be one after both restarts.
		assertEquals(1, shadowOf(activity.getApplication())
				.getReceiversForIntent(new Intent(UpdataMessageBroadCast.UPDATE)).size());
	}
}
