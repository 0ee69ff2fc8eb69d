/*
 * Keeps small per-user settings and counters in SharedPreferences through one shared instance.
 * "LoginData" holds the start flag, session key, user id and baidu key; "Read" holds two counts;
 * "InfoDate" holds a date for each caller-chosen key; "video" holds a show flag. Each accessor
 * reopens its preferences file, and every write uses commit, which stores the change before
 * returning. setInfoDate and getInfoData work as a pair: set records today, and get reports
 * whether that record is older than today.
 */
package calnozo.m.sonostartv.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UserValues {
	/**
	 * This day-only pattern is shared by setInfoDate and getInfoData, so stored dates carry no
	 * time of day.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static UserValues mUserValues = null;
	Context context = null;

	private UserValues(Context con) {
		context = con;
	}

	public static UserValues getInstance(Context con) {
		if (mUserValues == null) {
			// Keeps the application context, so the instance does not hold on to the caller. Once
			// the instance exists, the argument to later calls is ignored.
			mUserValues = new UserValues(con.getApplicationContext());
		}
		return mUserValues;
	}

	public void setStart() {
		SharedPreferences share = context.getSharedPreferences("LoginData",
				Context.MODE_PRIVATE);
		Editor shareEditor = share.edit();
		// The flag is only ever set to true here; getStart reports false until this has run.
		shareEditor.putBoolean("start", true);
		shareEditor.commit();
	}

	public boolean getStart() {
		SharedPreferences share = context.getSharedPreferences("LoginData",
				Context.MODE_PRIVATE);
		return share.getBoolean("start", false);
	}

	/**
	 * set SessionKey and UserId
	 * 
	 * @param sessionkey
	 * @param Userid
	 */
	public void setLoginData(String sessionkey, String Userid) {
		SharedPreferences share = context.getSharedPreferences("LoginData",
				Context.MODE_PRIVATE);
		Editor shareEditor = share.edit();
		shareEditor.putString("userid", Userid);
		// Both values go in the same commit, so they are stored together.
		shareEditor.putString("sessionkey", sessionkey);
		shareEditor.commit();
	}

	/**
	 * get SessionKey
	 */
	public String getSessionKey() {
		SharedPreferences share = context.getSharedPreferences("LoginData",
				Context.MODE_PRIVATE);
		// Null until setLoginData has stored a session key.
		return share.getString("sessionkey", null);
	}

	/**
	 * get UserId
	 */
	public String getUserID() {
		SharedPreferences share = context.getSharedPreferences("LoginData",
				Context.MODE_PRIVATE);
		return share.getString("userid", null);
	}

	/**
	 * set BaiduKey
	 * 
	 * @param baiduKey
	 */
	public void setBaiduKey(String baiduKey) {
		SharedPreferences share = context.getSharedPreferences("LoginData",
				Context.MODE_PRIVATE);
		Editor shareEditor = share.edit();
		shareEditor.putString("baiduKey", baiduKey);
		shareEditor.commit();
	}

	/**
	 * get BaiduKey
	 */
	public String getBaiduKey() {
		SharedPreferences share = context.getSharedPreferences("LoginData",
				Context.MODE_PRIVATE);
		return share.getString("baiduKey", null);
	}

	/******************************* ReadData **************************************************************/

	public void setMessageRead(int count) {

		SharedPreferences share = context.getSharedPreferences("Read",
				Context.MODE_PRIVATE);
		Editor shareEditor = share.edit();
		shareEditor.putInt("Message", count);
		shareEditor.commit();
	}

	public int getMessage() {

		SharedPreferences share = context.getSharedPreferences("Read",
				Context.MODE_PRIVATE);
		// 0 when no count has been stored.
		return share.getInt("Message", 0);
	}

	public void setRecordRead(int count) {
		SharedPreferences share = context.getSharedPreferences("Read",
				Context.MODE_PRIVATE);
		Editor shareEditor = share.edit();
		shareEditor.putInt("record", count);
		shareEditor.commit();
	}

	public int getRecordRead() {
		SharedPreferences share = context.getSharedPreferences("Read",
				Context.MODE_PRIVATE);
		return share.getInt("record", 0);
	}

	/**
	 * Returns true when no date is stored for the key or the stored date
	 * lies before today.
	 * 
	 * @param key
	 */
	public boolean getInfoData(String key) {
		// True is the answer both when no date is stored and when the stored date fails to parse.
		boolean bln = true;
		SharedPreferences share = context.getSharedPreferences("InfoDate",
				Context.MODE_PRIVATE);
		String datatime = share.getString(key, null);
		if (datatime != null) {
			try {
				Calendar cal1 = Calendar.getInstance();
				Calendar cal2 = Calendar.getInstance();
				cal2.setTime(dateFormat.parse(datatime));
				// Both calendars are moved to midnight, but milliseconds are not cleared: cal1
				// keeps the current ones, while cal2 has 0 from parsing. Integer division
				// truncates toward zero. So a date stored today gives a small negative difference
				// and days 0, yesterday gives -1, and tomorrow gives 0.
				cal1.set(Calendar.HOUR_OF_DAY, 0);
				cal1.set(Calendar.MINUTE, 0);
				cal1.set(Calendar.SECOND, 0);
				cal2.set(Calendar.HOUR_OF_DAY, 0);
				cal2.set(Calendar.MINUTE, 0);
				cal2.set(Calendar.SECOND, 0);
				int days = (int) ((cal2.getTimeInMillis() - cal1
						.getTimeInMillis()) / (1000 * 60 * 60 * 24));
				if (days >= 0) {
					bln = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bln;
	}

	public void setInfoDate(String key) {
		SharedPreferences share = context.getSharedPreferences("InfoDate",
				Context.MODE_PRIVATE);
		Editor shareEditor = share.edit();
		shareEditor.putString(key, dateFormat.format(new Date()));
		shareEditor.commit();
	}

	public void setVideoShow() {
		SharedPreferences share = context.getSharedPreferences("video",
				Context.MODE_PRIVATE);
		Editor shareEditor = share.edit();
		// Show is only set to false here; getVideoShow returns true until this runs.
		shareEditor.putBoolean("show", false);
		shareEditor.commit();
	}

	public boolean getVideoShow() {
		SharedPreferences share = context.getSharedPreferences("video",
				Context.MODE_PRIVATE);
		return share.getBoolean("show", true);
	}
}
