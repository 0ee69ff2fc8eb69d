/*
 * Handles push service callbacks. A successful bind logs in with the "channelid,userid" key,
 * "Android" and the device id, keeping the returned session key; a failed bind calls
 * PushManager.startWork again with the api_key meta value. Each pushed message posts a
 * notification that opens MainActivity, then fetches pending data with the stored session key.
 * Fetched messages go to the "Messaage" table with a POP_WINDOWS broadcast carrying their count.
 * Each fetched record goes to "Record" with an UPDATE broadcast carrying its matchdata, and its
 * tickets go to "Ticket" with a POP_WINDOWS broadcast of per-ticket text. UserValues holds the
 * key, session and read flags these steps share.
 */
package updata.m;

import Task.API;
import Task.BaseHttpResp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calnozo.m.sonostartv.MainActivity;
import calnozo.m.sonostartv.R;
import calnozo.m.sonostartv.Utils;
import calnozo.m.sonostartv.database.DBHelper;
import calnozo.m.sonostartv.database.MessageData;
import calnozo.m.sonostartv.database.RecordData;
import calnozo.m.sonostartv.database.TicketData;
import calnozo.m.sonostartv.database.UserValues;
import calnozo.m.sonostartv.database.Value;

public class BaiduPushMessageBroadCast extends PushMessageReceiver {

	@Override
	public void onBind(Context context, int errorcode, String appid,
			String userid, String channelid, String requestid) {

		Log.d("baidu", userid + "," + channelid);
		Log.d("baidu", errorcode + "," + appid + "," + userid + ","
				+ channelid + "," + requestid);
		// Error code 0 is a successful bind; any other code starts the push work again so the bind
		// is attempted anew.
		if (errorcode == 0) {
			final Context c = context;
			TelephonyManager tm = (TelephonyManager) c
					.getSystemService(Context.TELEPHONY_SERVICE);
			Log.d("baidu", userid + "," + channelid);
			// The login runs on a successful bind until one login succeeds. The key
			// "channelid,userid", for example "123,abc", stays stored only then, so later binds
			// skip it.
			if (UserValues.getInstance(c).getBaiduKey() == null) {
				// Storing the key before the request is what lets API.Login read it back from
				// UserValues in the call below.
				UserValues.getInstance(c).setBaiduKey(
						channelid + "," + userid);
				BaseHttpResp baseHttpResp = new BaseHttpResp() {
					@Override
					public void onHttpRespSuccess(String result) {
						try {
							Log.d("test", result);
							JSONObject jsonObject = new JSONObject(result);
							// Only "sessionkey" is kept. A JSON error leaves the stored login
							// unchanged and clears the key, so the next bind logs in again.
							UserValues.getInstance(c).setLoginData(
									jsonObject.getString("sessionkey"), "");
						} catch (JSONException e) {
							UserValues.getInstance(c).setBaiduKey(null);
						}
					}

					@Override
					public void onHttpRespFailure(String result) {
						Log.d("test", result);
						UserValues.getInstance(c).setBaiduKey(null);
					}
				};
				API.Login(baseHttpResp, UserValues.getInstance(c).getBaiduKey(),"Android",tm.getDeviceId());
			}
		} else {
			PushManager.startWork(context, 0,
					Utils.getMetaValue(context, "api_key"));
		}

	}

	@Override
	public void onDelTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId) {
	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
	}

	/**
	 * FLAG_CANCEL_CURRENT with request code 1 replaces any earlier pending intent, and the fixed
	 * id 1 makes each new message replace the previous notification instead of adding one.
	 */
	public void popNotification(Context c, String message) {
		Intent intent = new Intent(c, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(c, 1, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationManager manager = (NotificationManager) c
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification.Builder(c)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(c.getString(R.string.app_name))
				.setContentText(message).setContentIntent(pendingIntent)
				.build();
		// send Notification = 1
		manager.notify(1, notification);

	}

	@Override
	public void onMessage(Context context, String customContentString, String message) {
		Log.d("baidu", "onMessage");
		final Context c = context;
		popNotification(c, message);
		BaseHttpResp baseHttpResp = new BaseHttpResp() {

			@Override
			public void onHttpRespSuccess(String result) {
				DBHelper dbHelper = DBHelper.createDBHelper(c);
				Log.d("baidu", result);
				try {
					JSONObject jsonObject = new JSONObject(result);

					// A missing or null list becomes null and its block is skipped.
					JSONArray record = jsonObject.isNull("PushRecList") ? null
							: jsonObject.getJSONArray("PushRecList");
					JSONArray message = jsonObject.isNull("PushMsgList") ? null
							: jsonObject.getJSONArray("PushMsgList");

					if (message != null && message.length() > 0) {
						List<Value> values_message = new ArrayList<Value>();

						String[] title = new String[message.length()];
						String[] message2 = new String[message.length()];
						for (int i = 0; i < message.length(); i++) {
							MessageData messageData = new MessageData(
									message.getJSONObject(i));
							values_message.add(messageData);
							title[i] = messageData.getMessageTitle();
							message2[i] = messageData.getMessageContent();
						}
						// All messages are saved in one call, so three entries give one SaveValue
						// and one broadcast with count 3.
						dbHelper.SaveValue("Messaage",
								values_message);
						// Only the count goes on this intent, so UpdataMessageBroadCast finds no
						// title or message arrays and calls pop("", "") once.
						Intent intent2 = new Intent(
								UpdataMessageBroadCast.POP_WINDOWS);
						intent2.putExtra("count", message.length());
						UserValues.getInstance(c).setMessageRead(0);						
						dbHelper.sendBroadCast(intent2);
					}

					if (record != null) {

						// One UPDATE intent is reused for every record; its "result" extra is
						// overwritten before each send, so each broadcast carries that record's
						// matchdata.
						Intent intent = new Intent(
								UpdataMessageBroadCast.UPDATE);
						for (int i = 0; i < record.length(); i++) {
							JSONObject jsonObject2 = record.getJSONObject(i);
							RecordData recordData = new RecordData(
									jsonObject2, null, null, null);
							// getJSONArray throws when a record has no "ticket" array; the catch
							// below then stops the remaining records, while those already handled
							// stay saved and broadcast.
							JSONArray ticket = jsonObject2
									.getJSONArray("ticket");
							if (ticket.length() > 0) {
								List<Value> values_message = new ArrayList<Value>();
								String[] title = new String[ticket.length()];
								String[] message2 = new String[ticket.length()];

								for (int j = 0; j < ticket.length(); j++) {
									TicketData ticketData = new TicketData(
											ticket.getJSONObject(j));
									values_message.add(ticketData);
									// Titles are empty strings, so the receiver's pop gets ""
									// first and the ticket text second, one call per ticket.
									title[j] = "";
									message2[j] = "恭喜您成功拍到活動畫面\n獲得"
											+ ticketData.get_activity_name()
											+ "趕快前往訊息查看吧！";
								}
								dbHelper.SaveValue("Ticket",
										values_message);

								Intent intent2 = new Intent(
										UpdataMessageBroadCast.POP_WINDOWS);
								intent2.putExtra("title", title);
								intent2.putExtra("message", message2);
								UserValues.getInstance(c).setMessageRead(0);						
								dbHelper.sendBroadCast(intent2);
							}

							UserValues.getInstance(c).setRecordRead(0);
							dbHelper.UpdataValue("Record",
									recordData);
							intent.putExtra("result",
									recordData.getMatchdata());
							dbHelper.sendBroadCast(intent);
						}
					}
				} catch (Exception e) {
					// Any JSON or database error ends processing at that point; earlier saves and
					// broadcasts are not undone.
					e.printStackTrace();
				}

			}

			@Override
			public void onHttpRespFailure(String result) {
				Log.d("baidu", result);
			}
		};
		API.GetPushData(UserValues.getInstance(context).getSessionKey(),
				baseHttpResp);
	}

	@Override
	public void onNotificationArrived(Context context, String title, String description,
			String customContentString) {
		Log.d("baidu", "onNotificationArrived");
	}

	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		Log.d("baidu", "onNotificationClicked");
	}

	@Override
	public void onSetTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId) {
				
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
			}

}
