/*
 * Tests of push binding and push delivery. Setup grants the phone-state permission and fixes the
 * device id. The first test shows that a failed first login stores no push key, so the next start
 * binds and logs in again, producing keys of a fixed shape. The others log in, upload a
 * recognition and deliver a push broadcast. The push is expected to store the two messages and the
 * ticket, post one notification that opens MainActivity, raise the open screen's message badge
 * from 2 to 3 and show a congratulation dialog.
 */
package calnozo.m.sonostartv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import Task.API;
import calnozo.m.sonostartv.database.DBHelper;
import calnozo.m.sonostartv.database.MessageData;
import calnozo.m.sonostartv.database.TicketData;
import calnozo.m.sonostartv.database.UserValues;
import calnozo.m.sonostartv.database.Value;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Push text shown as the notification's content text.
	 */
	private static final String PUSHED = "您有新訊息";

	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		// granted at install to this targetSdk-22 app
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The fixed device id is what the telephony service reports for this app during the test.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
	}

	@Test
	public void firstStartBindsPushAndLogsIn() throws Exception {
		final UserValues values = UserValues.getInstance(app);
		// A fresh install has no push key, which is what makes MainActivity start LoginService.
		assertNull(values.getBaiduKey());
		// a first login that fails keeps no key, so the next start binds and logs in again
		String server = API.SERVER_URL;
		// Login is pointed at a local address other than the test server, so it fails.
		API.SERVER_URL = "http://127.0.0.1:1/";
		try {
			startAndBind();
			// Polling the key after the failed login confirms it stayed null.
			TestSupport.waitFor("the failed login", () -> values.getBaiduKey() == null);
		} finally {
			API.SERVER_URL = server;
		}
		startAndBind();
		TestSupport.waitFor("session key", () -> values.getSessionKey() != null);
		// The push key has the form digits, comma, 32 hex characters; the key itself is the
		// failure message.
		assertTrue(values.getBaiduKey(), values.getBaiduKey().matches("\\d+,[0-9a-f]{32}"));
		assertTrue(values.getSessionKey().matches("[0-9a-f]{32}"));
		// the push service was started with the manifest's application key
		boolean boundWithKey = false;
		// Scans every broadcast sent so far for an appid extra equal to the manifest's push key.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			boundWithKey |= "push-app-key".equals(sent.getStringExtra("appid"));
		}
		assertTrue(boundWithKey);
	}

	@Test
	public void pushMessageNotifiesAndStoresPushData() throws Exception {
		TestSupport.login(app);
		assertTrue(TestSupport.upload(app, "1").contains("午後廚房抽獎"));
		deliverPush(PUSHED);

		final DBHelper db = DBHelper.createDBHelper(app);
		// Three rows for the screen's tvtype: the ticket from the upload and messages M1 and M2.
		TestSupport.waitFor("stored push data", () -> db.getAllMessageData(MainActivity.TVTYPE).size() == 3);
		List<String> rows = new ArrayList<String>();
		for (Value v : db.getAllMessageData(MainActivity.TVTYPE)) {
			// Each row is rendered as a string so the contains checks don't depend on row order;
			// the whole list is the failure message.
			rows.add(v instanceof TicketData ? "ticket " + ((TicketData) v).get_activity_name()
					+ " " + ((TicketData) v).get_activity_program()
					: "message " + v.getID() + " " + ((MessageData) v).getMessageTitle());
		}
		assertTrue(rows.toString(), rows.contains("ticket 午後廚房抽獎 午後廚房"));
		assertTrue(rows.toString(), rows.contains("message M1 新節目上線"));
		assertTrue(rows.toString(), rows.contains("message M2 商品特惠"));

		List<Notification> notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// Exactly one notification, with the app name as title and the pushed text as content,
		// opening MainActivity.
		assertEquals(1, notes.size());
		assertEquals(app.getString(R.string.app_name), shadowOf(notes.get(0)).getContentTitle().toString());
		assertEquals(PUSHED, shadowOf(notes.get(0)).getContentText().toString());
		assertEquals(MainActivity.class.getName(),
				shadowOf(notes.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pushMessageUpdatesOpenMainScreen() throws Exception {
		TestSupport.login(app);
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor("tabs", () -> MainActivity.mTabHost.getTabWidget().getTabCount() == 5);
		// The third tab view, checked to be the message tab before its badge is used.
		View messageTab = MainActivity.mTabHost.getTabWidget().getChildTabViewAt(2);
		assertEquals(activity.getString(R.string.message_text),
				((TextView) messageTab.findViewById(R.id.tabText)).getText().toString());
		// The badge is the first child of the tab's bag FrameLayout.
		final TextView badge = (TextView) ((FrameLayout) messageTab.findViewById(R.id.bag)).getChildAt(0);
		// the screen's own fetch at start brings the catalogue messages M1 and M2
		TestSupport.waitFor("badge 2", () -> badge.getVisibility() == View.VISIBLE
				&& "2".equals(badge.getText().toString()));

		assertTrue(TestSupport.upload(app, "1").contains("午後廚房抽獎"));
		deliverPush(PUSHED);
		// The ticket stored from the push raises the unread count from 2 to 3.
		TestSupport.waitFor("badge 3", () -> "3".equals(badge.getText().toString()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		// The dialog message must contain both 恭喜 and the activity name.
		String text = shadowOf(dialog).getMessage().toString();
		assertTrue(text, text.contains("恭喜") && text.contains("午後廚房抽獎"));
	}

	/** Starts the main screen, which starts LoginService while no push key is stored. */
	private void startAndBind() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// The next started service must be LoginService; creating it runs only its onCreate.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(LoginService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(LoginService.class, service).create();
	}

	private void deliverPush(String text) {
		// The push stub's message action, limited by setPackage to this app's receivers, carrying
		// the text and an empty JSON object as custom content.
		Intent push = new Intent("com.baidu.android.pushservice.stub.MESSAGE");
		push.setPackage(app.getPackageName());
		push.putExtra("message", text);
		push.putExtra("custom_content", "{}");
		app.sendBroadcast(push);
	}
}
