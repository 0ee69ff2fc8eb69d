package calnozo.m.sonostartv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import calnozo.m.sonostartv.database.DBHelper;
import calnozo.m.sonostartv.database.UserValues;
import calnozo.m.sonostartv.stubserver.StubServer;

/** Shared by the tests: the stand-in server, a clean app state, and waiting for answers. */
public class TestSupport {
	public static final int PORT = 18088;

	/** Starts the stand-in server once, forgets its sessions and the app's process-wide state. */
	public static void reset() throws Exception {
		StubServer server = StubServer.ensureStarted(PORT);
		if (server != null) {
			server.resetSessions();
		}
		setStatic(DBHelper.class, "dbHelper", null);
		setStatic(DBHelper.class, "mDB", null);
		setStatic(UserValues.class, "mUserValues", null);
		setStatic(PopmessageBroadcast.class, "mLayout", null);
		MainActivity.mTabHost = null;
		MainActivity.currentTagString = "首頁";
	}

	/** Runs the main looper until the condition holds (answers come from other threads). */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Logs this device in at the stand-in server through API.Login and stores the session key. */
	public static String login(final android.content.Context context) throws Exception {
		final String[] key = new String[1];
		Task.API.Login(new Task.BaseHttpResp() {
			@Override
			public void onHttpRespSuccess(String response) {
				try {
					key[0] = new org.json.JSONObject(response).getString("sessionkey");
				} catch (org.json.JSONException e) {
					throw new AssertionError(e);
				}
			}

			@Override
			public void onHttpRespFailure(String response) {
				throw new AssertionError(response);
			}
		}, "test-channel,test-user", "Android", "test-device");
		waitFor("login", () -> key[0] != null);
		UserValues.getInstance(context).setLoginData(key[0], "");
		return key[0];
	}

	/** Sends a picture of the programme type for recognition as the camera does; returns the answer. */
	public static String upload(android.content.Context context, String type) throws Exception {
		android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(32, 32,
				android.graphics.Bitmap.Config.ARGB_8888);
		picture.eraseColor(android.graphics.Color.GRAY);
		Task.CDVSTask task = new Task.CDVSTask(picture, context);
		task.setType(type);
		task.setTvType(MainActivity.TVTYPE);
		final String[] answer = new String[1];
		task.setBaseHttpResp(new Task.BaseHttpResp() {
			@Override
			public void onHttpRespSuccess(String response) {
				answer[0] = response;
			}

			@Override
			public void onHttpRespFailure(String response) {
				throw new AssertionError(response);
			}
		});
		task.executeOnExecutor(Task.API.LIMIT_ExecutorService);
		waitFor("recognition", () -> answer[0] != null);
		return answer[0];
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
