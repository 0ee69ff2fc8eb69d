// Stand-in for an ad and sign-in SDK (served only as AARs whose dependencies don't resolve): does
// nothing, so the app's start can run.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

	public static void sdkInitialize(Context context) {
	}
}
