// Stand-in for the push service's receiver base class (not served by any registry): it turns the
// stand-in's broadcasts (see PushManager) into the callbacks the app overrides.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	/** A bind result: extras errorcode, appid, userid, channelid, requestid. */
	public static final String ACTION_BIND = "com.baidu.android.pushservice.stub.BIND";
	/** A pushed message: extras message and custom_content. */
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.stub.MESSAGE";

	public static final String EXTRA_ERROR_CODE = "errorcode";
	public static final String EXTRA_APP_ID = "appid";
	public static final String EXTRA_USER_ID = "userid";
	public static final String EXTRA_CHANNEL_ID = "channelid";
	public static final String EXTRA_REQUEST_ID = "requestid";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (ACTION_BIND.equals(intent.getAction())) {
			onBind(context, intent.getIntExtra(EXTRA_ERROR_CODE, -1),
					intent.getStringExtra(EXTRA_APP_ID), intent.getStringExtra(EXTRA_USER_ID),
					intent.getStringExtra(EXTRA_CHANNEL_ID), intent.getStringExtra(EXTRA_REQUEST_ID));
		} else if (ACTION_MESSAGE.equals(intent.getAction())) {
			onMessage(context, intent.getStringExtra(EXTRA_CUSTOM_CONTENT),
					intent.getStringExtra(EXTRA_MESSAGE));
		}
	}

	public abstract void onBind(Context context, int errorCode, String appid, String userId,
			String channelId, String requestId);

	public abstract void onUnbind(Context context, int errorCode, String requestId);

	public abstract void onSetTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId);

	public abstract void onDelTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId);

	public abstract void onListTags(Context context, int errorCode, List<String> tags,
			String requestId);

	/** The app shows the last argument as the pushed text. */
	public abstract void onMessage(Context context, String customContentString, String message);

	public abstract void onNotificationClicked(Context context, String title, String description,
			String customContentString);

	public abstract void onNotificationArrived(Context context, String title, String description,
			String customContentString);
}
