/*
 * Builds a one-shot banner over other apps: a TextView of white text on 80%-opaque black, added at
 * the top centre and sized to its text. It passes a tap to the listener and then removes itself.
 */
package org.renvanix.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Floating windows shown over other apps.
 */
public class MyWindowManager {

	/**
	 * Adds a window showing the text; a tap calls the listener and closes the window.
	 */
	public static void createBigWindow(Context context, final View.OnClickListener listener,
			String text) {
		final WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		final TextView bigWindow = new TextView(context);
		bigWindow.setText(text);
		bigWindow.setTextSize(18);
		bigWindow.setTextColor(Color.WHITE);
		bigWindow.setBackgroundColor(0xCC000000);
		bigWindow.setPadding(30, 20, 30, 20);
		bigWindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				// Runs after the listener, so the listener still gets an attached view. If the
				// listener throws, the window stays.
				windowManager.removeView(bigWindow);
			}
		});
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// A TYPE_SYSTEM_ALERT window needs the overlay permission, and addView throws without it.
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		params.format = PixelFormat.RGBA_8888;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		windowManager.addView(bigWindow, params);
	}
}
