// Stand-in for the push service's client library (not served by any registry): the service itself
// is not rebuilt. Starting work answers the app's receiver with a successful bind at once.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

	private static final String PREFS = "push_stand_in";

	/**
	 * Binds this install: the app's PushMessageReceiver gets onBind with error code 0 and the
	 * channel id and user id made for this install.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		prefs(context).edit().putString("api_key", apiKey).commit();
		sendBind(context, apiKey);
	}

	/**
	 * Answers the same bind again, with the key given to startWork.
	 */
	public static void resumeWork(Context context) {
		sendBind(context, prefs(context).getString("api_key", null));
	}

	private static void sendBind(Context context, String apiKey) {
		SharedPreferences prefs = prefs(context);
		String channelId = prefs.getString("channel_id", null);
		String userId = prefs.getString("user_id", null);
		if (channelId == null || userId == null) {
			channelId = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
			userId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("channel_id", channelId).putString("user_id", userId).commit();
		}
		Intent intent = new Intent(PushMessageReceiver.ACTION_BIND);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
		intent.putExtra(PushMessageReceiver.EXTRA_APP_ID, apiKey);
		intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, userId);
		intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, channelId);
		intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
