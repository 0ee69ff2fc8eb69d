package org.renvanix.ui;

import android.app.Activity;
import android.support.v7.app.ActionBar;

/**
 * Sets up the action bar the same way on every screen.
 */
public class ActionBarUtil {

	/**
	 * Shows the home/up button; each screen handles android.R.id.home itself.
	 */
	public static void LayoutUtil(Activity activity, ActionBar actionBar) {
		if (actionBar == null)
			return;
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
	}

	public static void TextUtil(Activity activity, ActionBar actionBar, String text) {
		if (actionBar == null)
			return;
		actionBar.setTitle(text);
	}
}
