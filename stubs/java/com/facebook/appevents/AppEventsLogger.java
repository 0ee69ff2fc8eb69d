// Stand-in for an ad and sign-in SDK's event logger (served only as AARs whose dependencies don't
// resolve): does nothing, so the app's start can run.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

	public static void activateApp(Context context) {
	}
}
