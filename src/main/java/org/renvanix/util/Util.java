package org.renvanix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class Util {

	/**
	 * Tells the user when the device has no network connection; returns whether it has one.
	 */
	public static boolean netWorkStatus(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		if (!connected) {
			Toast.makeText(context, "目前沒有網路連線，請檢查網路設定", Toast.LENGTH_LONG).show();
		}
		return connected;
	}
}
