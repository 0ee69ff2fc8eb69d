/*
 * Runs MainActivity under Robolectric as a start-up run, not a check. It waits until the tabs
 * exist and every home-page picture has loaded. It then prints the action bar title, the tab
 * labels, the picture list stored from the server and each grid row with its bitmap sizes. There
 * are no assertions, so it fails only when an exception is thrown, such as waitFor's timeout or a
 * cast failing.
 */
package calnozo.m.sonostartv;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import calnozo.m.sonostartv.database.DBHelper;

/**
 * The host's part for the README's start command (not part of the test suite): starts the
 * stand-in server, starts MainActivity as the launcher would, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.reset();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// More than one tab is enough here, unlike the tests, which wait for all five.
		TestSupport.waitFor("the tabs", () -> MainActivity.mTabHost.getTabWidget().getTabCount() > 1);
		final LinearLayout grid = (LinearLayout) activity.findViewById(R.id.home_page_title_LinearLayout);
		// Ready when every picture slot shows a loaded bitmap and there is at least one slot.
		// Without the second part, an empty grid would pass at once as 0 == 0.
		TestSupport.waitFor("the pictures", () -> countPictures(grid, true) == countPictures(grid, false)
				&& countPictures(grid, false) > 0);

		System.out.println("==== " + activity.getSupportActionBar().getTitle() + " ====");
		TabWidget tabs = MainActivity.mTabHost.getTabWidget();
		StringBuilder names = new StringBuilder("tabs:");
		for (int i = 0; i < tabs.getTabCount(); i++) {
			names.append(" [").append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tabText)).getText()).append(']');
		}
		System.out.println(names);
		// The picture list comes from the home-page JSON stored in the database, so it shows what
		// the server sent, not what the grid laid out.
		JSONArray pics = DBHelper.createDBHelper(activity).getHomePageJsonObject("TV999").getJSONArray("pic");
		System.out.println("home page (" + pics.length() + " pictures from the server):");
		for (int i = 0; i < pics.length(); i++) {
			System.out.println("  " + pics.getJSONObject(i).getString("program") + "  size "
					+ pics.getJSONObject(i).getString("size") + "  " + pics.getJSONObject(i).getString("picurl"));
		}
		// Each grid child is a row LinearLayout of ImageViews. The BitmapDrawable casts rely on
		// the wait above, which made every picture a loaded bitmap.
		for (int row = 0; row < grid.getChildCount(); row++) {
			LinearLayout line = (LinearLayout) grid.getChildAt(row);
			StringBuilder text = new StringBuilder("  row " + (row + 1) + ":");
			for (int i = 0; i < line.getChildCount(); i++) {
				ImageView image = (ImageView) line.getChildAt(i);
				text.append(" picture ").append(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth())
						.append('x').append(((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
			}
			System.out.println(text);
		}
	}

	/** Pictures in the grid; with loaded, only those showing a downloaded picture. */
	static int countPictures(LinearLayout grid, boolean loaded) {
		int count = 0;
		for (int row = 0; row < grid.getChildCount(); row++) {
			LinearLayout line = (LinearLayout) grid.getChildAt(row);
			for (int i = 0; i < line.getChildCount(); i++) {
				View image = line.getChildAt(i);
				// Because && binds before ||, this reads !loaded || (BitmapDrawable && width ==
				// 160). With loaded false every child counts. With loaded true only a bitmap 160
				// pixels wide counts, so a non-bitmap drawable or another width is left out.
				if (!loaded || ((ImageView) image).getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth() == 160) {
					count++;
				}
			}
		}
		return count;
	}
}
