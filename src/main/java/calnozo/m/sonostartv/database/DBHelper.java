/*
 * Stores app data in one SQLite database: per-tvtype update times, raw home-page JSON, records,
 * kept items, messages and tickets. Every read and write reaches the database through the static
 * mDB handle, which createMdb closes and reopens from the static dbHelper, and many methods close
 * it again when done. Read methods walk a cursor from the highest _unid down, copy each row into a
 * JSONObject keyed by field name and hand it to a RecordData, KeepData, MessageData or TicketData
 * constructor. Writes take content values from Value.getContentValues and pick the matching key
 * column by the value's runtime type.
 */
package calnozo.m.sonostartv.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * createMdb reads the static dbHelper, which only createDBHelper assigns, so createDBHelper must
 * run before any data method; building a DBHelper with new does not set it.
 */
public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Passed to SQLiteOpenHelper as a plain name, so the database lives in the app's own database
	 * directory, not at the external path built by checkDBFile.
	 */
	private static final String DB_NAME_STRING = "CDVS.db";
	/**
	 * onUpgrade does nothing, so raising this number changes no tables on a device that already
	 * has the database; new tables or columns reach only databases built fresh by onCreate.
	 */
	private static final int DB_VERSION = 2;
	/**
	 * The same pattern writes _updatetime and parses recvtime when sorting messages, so stored
	 * receive times must use this exact layout or they sort last. HH is the 24-hour field.
	 */
	public final static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	/**
	 * Shared instance returned by createDBHelper and used by createMdb to open the database.
	 */
	private static DBHelper dbHelper = null;
	/**
	 * One handle shared by every method; after a method closes it, it stays closed until the next
	 * createMdb call.
	 */
	private static SQLiteDatabase mDB;

	/**
	 * Builds the instance on the first call, or again if mContext is null; the constructor sets
	 * mContext, so after the first build each call returns the same instance and ignores the
	 * context passed in.
	 */
	public static DBHelper createDBHelper(Context context) {
		if (dbHelper == null || mContext == null)
			dbHelper = new DBHelper(context.getApplicationContext());
		return dbHelper;
	}

	/**
	 * Static application context, overwritten by each constructor call and read by sendBroadCast
	 * and createDBHelper.
	 */
	private static Context mContext;

	/**
	 * Needs a DBHelper to have been built, since mContext is set only by the constructor.
	 */
	public void sendBroadCast(Intent intent) {
		mContext.sendBroadcast(intent);
	}

	/**
	 * Creates the CDVS folder and an empty file on /sdcard when absent; a failed createNewFile is
	 * swallowed and the File is returned whether or not it exists.
	 */
	private File checkDBFile() {
		File path = new File("/sdcard/CDVS/");
		File file = new File("/sdcard/CDVS/CDVS.db");
		if (!path.exists())
			path.mkdirs();
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
			}
		}
		return file;
	}

	/**
	 * Closes the handle if it is open, so the following test is then true and a fresh writable
	 * database is fetched from dbHelper; a caller gets an open handle unless opening throws, and
	 * any handle another method left open is closed first.
	 */
	public static synchronized void createMdb() {
		if (mDB != null && mDB.isOpen())
			mDB.close();
		if (mDB == null || !mDB.isOpen()) {
			mDB = dbHelper.getWritableDatabase();
		}
	}

	/**
	 * Creates the schema through onCreate when sqlite_master lists at most one table, so a
	 * database holding only a single table is treated as empty.
	 */
	private synchronized void checkTable(SQLiteDatabase db) {
		String commandString = "SELECT name FROM sqlite_master WHERE type='table'";
		Cursor cursor = db.rawQuery(commandString, null);
		if (cursor == null || cursor.getCount() <= 1)
			this.onCreate(db);
		cursor.close();
	}

	public DBHelper(Context context) {
		this(context, DB_NAME_STRING, null, DB_VERSION);
	}

	/**
	 * Each construction replaces the static mContext with this context's application context.
	 */
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		mContext = context.getApplicationContext();
	}

	/**
	 * SQLiteOpenHelper runs this once, when the database is first opened with no schema. Table and
	 * column names are matched by string literals in the methods below, so a rename here must be
	 * repeated there, including the table name Messaage.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// One row per tvtype, written and read only by getUpdateTime.
		db.execSQL("CREATE TABLE Updata ( _unid INTEGER PRIMARY KEY, "
				+ "_tvtype VARCHAR(8) NULL, " //tvtype
				+ "_updatetime datetime NULL " // 更新时间
				+ ")");

		// Holds the whole home-page JSON per tvtype; the intro, ad and info getters parse single
		// fields out of _jsondata.
		db.execSQL("CREATE TABLE Homepage ( _unid INTEGER PRIMARY KEY, "
				+ "_tvtype VARCHAR(8) NULL, " //tvtype
				+ "_jsondata VARCHAR(3999) NULL " // 整个json包
				+ ")");

		// _querykey is made unique below, and UpdataValue and deleteValue(String, Value) select
		// rows by it.
		db.execSQL("CREATE TABLE Record ( _unid INTEGER PRIMARY KEY, "
				+ " _querykey VARCHAR(300) NULL, " //querykey
				+ " _tvtype VARCHAR(8) NULL, " //tvtype
				+ " _type VARCHAR(8) NULL, " //类型
				+ " _jpeg VARCHAR(50) NULL, " // jpeg
				+ " _videoprogram VARCHAR(50) NULL, " // 节目
				+ " _matchdata VARCHAR(3999) NULL, "// json
				+ "_videotime VARCHAR(50) NULL, " // 时间
				+ " _url VARCHAR(50) NULL, " //url
				+ " _videoname VARCHAR(50) NULL, " //名称
				+ " _read Integer DEFAULT 0, "
				+ " _status VARCHAR(10) NULL, " //状态
				+ " _recvtime datetime NULL " //接收时间
				+ ")");

		db.execSQL("CREATE TABLE Keep ( _unid INTEGER PRIMARY KEY, "
				+ " _id VARCHAR(50) UNIQUE NULL, " //id
				+ " _tvtype VARCHAR(8) NULL, " //tvtype
				+ " _jpeg VARCHAR(50) NULL, " // jpeg
				+ " _url VARCHAR(50) NULL, " //url
				+ " _itembrand VARCHAR(50) NULL, " //品牌
				+ " _itemname VARCHAR(50) NULL, " //名称
				+ " _videoprogram VARCHAR(50) NULL, " // 节目
				+ " _itemtype VARCHAR(50) NULL, " //种类
				+ " _item_type varchar(10) null, "
				+ " _item_color varchar(12) null, "
				+ " _recvtime datetime NULL " //接收时间
				+ ")");

		db.execSQL("CREATE TABLE Messaage ( _unid INTEGER PRIMARY KEY, "
				+ "_tvtype varchar(10) null, "
				+ "_message_id varchar(10) null, "
				+ "_message_type_name varchar(40) null, "
				+ "_message_type_color varchar(20) null, "
				+ "_message_picname varchar(100) null,"
				+ "_message_program varchar(100) null ,"
				+ "_message_title varchar(100) null, "
				+ "_message_content varchar(100) null, "
				+ "_message_type varchar(10) null, "
				+ "_message_image varchar(255) null, "
				+ "_message_url varchar(255) null, "
				+ "_read Integer DEFAULT 0, "
				+ "_recvtime datetime null, "
				+ "_message_date datetime null "
				+ ") ");
		db.execSQL("CREATE TABLE Ticket ( _unid INTEGER PRIMARY KEY, "
				+ "_tvtype varchar(10) null, "
				+ "_ticket_id varchar(10) null, "
				+ "_ticket_number varchar(10) null, "
				+ "_ticket_serial_number varchar(10) null, "
				+ "_ticket_type varchar(10) null, "
				+ "_activity_type_name varchar(40) null, "
				+ "_activity_color varchar(20) null, "
				+ "_activity_id varchar(10) null, "
				+ "_activity_program varchar(100) null ,"
				+ "_activity_name varchar(100) null, "
				+ "_activity_content varchar(100) null, "
				+ "_activity_type varchar(10) null, "
				+ "_activity_image varchar(255) null, "
				+ "_read Integer DEFAULT 0, "
				+ "_activity_url varchar(255) null, "
				+ "_recvtime datetime null, "
				+ "_activity_start datetime null, "
				+ "_activity_end datetime null "
				+ ") ");


		// These unique keys are what make replace in SaveValue overwrite an existing Keep,
		// Messaage, Record or Ticket row with the same id instead of adding a second one; a plain
		// insert with a repeated id would fail.
		db.execSQL("CREATE UNIQUE INDEX index_keepid ON Keep (_id)");
		db.execSQL("CREATE UNIQUE INDEX index_messageid ON Messaage (_message_id)");
		db.execSQL("CREATE UNIQUE INDEX index_querykey ON Record (_querykey)");
		db.execSQL("CREATE UNIQUE INDEX index_ticketid ON Ticket (_ticket_id)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns the time to use as the last update for tvtype and records the current time in its
	 * place. The first call for a tvtype finds no row, stores and returns 1900-01-01; each later
	 * call writes the current moment, formatted as yyyy-MM-dd HH:mm:ss, and returns that same
	 * value, not the one stored before.
	 */
	public String getUpdateTime(String tvtype) {
		createMdb();
		String command = "SELECT * FROM Updata WHERE _tvtype = ?";
		Cursor cursor = mDB.rawQuery(command,
				new String[] { String.valueOf(tvtype) });
		cursor.moveToFirst();
		String updatetime = dateFormat.format(new Date());
		if (cursor != null && cursor.getCount() > 0) {

			ContentValues cValues = new ContentValues();
			cValues.put("_updatetime", updatetime);
			int c = mDB.update("Updata", cValues, "_tvtype = ?",
					new String[] { tvtype });
			// The cursor and handle are closed only when the update changed at least one row.
			if (c > 0) {
				cursor.close();
				mDB.close();
			}
		} else {
			updatetime = "1900-01-01";
			cursor.close();
			command = "INSERT INTO Updata (_tvtype,_updatetime) VALUES (?,?)";
			mDB.execSQL(command, new Object[] { String.valueOf(tvtype),
					updatetime });
			mDB.close();
		}
		return updatetime;
	}

	/**
	 * Returns the newest usable home-page JSON for tvtype and stores it when needed. With nothing
	 * stored, the incoming string is inserted and returned; with a stored copy, the incoming one
	 * replaces it only when its update_status is "1", otherwise the stored copy is returned. An
	 * unparsable string or one without update_status falls to the catch and yields the stored
	 * copy, or null when none exists.
	 */
	public JSONObject getHomePageJsonObject(String tvtype, String jsonString) {
		JSONObject returnJsonObject = getHomePageJsonObject(tvtype);
		// The lookup above closes the handle when it finds a row, so the handle is reopened here
		// before writing.
		createMdb();
		try {
			JSONObject object = new JSONObject(jsonString);
			if (returnJsonObject == null) {
				String command = "INSERT INTO Homepage (_tvtype,_jsondata) VALUES (?,?)";
				mDB.execSQL(command, new Object[] { String.valueOf(tvtype),
						jsonString });
				mDB.close();
				return object;
			}
			// Example: stored copy present and incoming update_status "0": nothing is written and
			// the stored object, not the incoming one, is returned.
			if (object.getString("update_status").equals("1")) {

				ContentValues cValues = new ContentValues();
				cValues.put("_jsondata", jsonString);
				mDB.update("Homepage", cValues, "_tvtype = ?",
						new String[] { tvtype });
				mDB.close();
				return object;

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnJsonObject;
	}

	/**
	 * Reads intro_url from the first Homepage row, whatever its tvtype; with no row, or when
	 * parsing fails or the key is missing, it returns null. The finally block closes the cursor
	 * and handle even on the early return from catch.
	 */
	public String getIntroUrl() {
		createMdb();
		String command = "SELECT * FROM Homepage";
		Cursor cursor = mDB.rawQuery(command, null);
		cursor.moveToFirst();
		String url = null;
		if (cursor == null || cursor.getCount() <= 0) {
			url = null;
			cursor.close();
		} else {
			String JsonData = cursor.getString(cursor
					.getColumnIndex("_jsondata"));
			try {
				url = new JSONObject(JsonData).getString("intro_url");
			} catch (Exception e) {
				return url;

			} finally {
				cursor.close();
				mDB.close();
			}
		}
		return url;
	}

	/**
	 * Same pattern as getIntroUrl for the intro_content field.
	 */
	public String getIntroContent() {
		createMdb();
		String command = "SELECT * FROM Homepage";
		Cursor cursor = mDB.rawQuery(command, null);
		cursor.moveToFirst();
		String content = null;
		if (cursor == null || cursor.getCount() <= 0) {
			content = null;
			cursor.close();
		} else {
			String JsonData = cursor.getString(cursor
					.getColumnIndex("_jsondata"));
			try {
				content = new JSONObject(JsonData).getString("intro_content");
			} catch (Exception e) {
				return content;
			} finally {
				cursor.close();
				mDB.close();

			}
		}
		return content;
	}

	/**
	 * Like getIntroUrl but limited to the row for tvtype, reading adpic_url.
	 */
	public String getAdpic(String tvtype) {
		createMdb();
		String command = "SELECT * FROM Homepage WHERE _tvtype = ?";
		Cursor cursor = mDB.rawQuery(command,
				new String[] { String.valueOf(tvtype) });
		cursor.moveToFirst();
		String url = null;
		if (cursor == null || cursor.getCount() <= 0) {
			url = null;
			cursor.close();
		} else {
			String JsonData = cursor.getString(cursor
					.getColumnIndex("_jsondata"));
			try {
				url = new JSONObject(JsonData).getString("adpic_url");
			} catch (Exception e) {
				return url;
			} finally {
				cursor.close();
				mDB.close();
			}
		}
		return url;
	}

	/**
	 * Reads info_show from the first Homepage row; false when there is no row or the field is
	 * missing or not a boolean.
	 */
	public boolean getInfo_show() {
		createMdb();
		String command = "SELECT * FROM Homepage";
		Cursor cursor = mDB.rawQuery(command, null);
		cursor.moveToFirst();
		boolean infoShow = false;
		if (cursor == null || cursor.getCount() <= 0) {
			infoShow = false;
			cursor.close();
		} else {
			String JsonData = cursor.getString(cursor
					.getColumnIndex("_jsondata"));
			try {
				infoShow = new JSONObject(JsonData).getBoolean("info_show");
			} catch (Exception e) {

			} finally {
				cursor.close();
				mDB.close();
			}
		}
		return infoShow;
	}

	/**
	 * Same pattern as getIntroUrl for the info_url field.
	 */
	public String getInfo_url() {
		createMdb();
		String command = "SELECT * FROM Homepage";
		Cursor cursor = mDB.rawQuery(command, null);
		cursor.moveToFirst();
		String info_url = null;
		if (cursor == null || cursor.getCount() <= 0) {
			info_url = null;
			cursor.close();
		} else {
			String JsonData = cursor.getString(cursor
					.getColumnIndex("_jsondata"));
			try {
				info_url = new JSONObject(JsonData).getString("info_url");
			} catch (Exception e) {
				return info_url;
			} finally {
				cursor.close();
				mDB.close();
			}
		}
		return info_url;
	}

	/**
	 * Returns the stored JSON for tvtype, or null when there is no row or it does not parse. The
	 * handle is closed only when a row was found; on a miss only the cursor is closed and the
	 * handle stays open.
	 */
	public JSONObject getHomePageJsonObject(String tvtype) {
		createMdb();
		String command = "SELECT * FROM Homepage WHERE _tvtype = ?";
		Cursor cursor = mDB.rawQuery(command,
				new String[] { String.valueOf(tvtype) });
		cursor.moveToFirst();
		if (cursor != null && cursor.getCount() > 0) {
			String JsonData = cursor.getString(cursor
					.getColumnIndex("_jsondata"));
			try {
				return new JSONObject(JsonData);
			} catch (Exception e) {
				return null;
			} finally {
				cursor.close();
				mDB.close();
			}
		}
		cursor.close();
		return null;
	}

	/**
	 * Matches on _id alone, so tvtype does not narrow the delete. Any exception is swallowed, so a
	 * failed delete gives no sign to the caller.
	 */
	public void deleteKeep(String id, String tvtype) {
		try {
			createMdb();
			mDB.beginTransaction();
			String cmdString = "_id = ?";
			mDB.delete("Keep", cmdString, new String[] { id });
			mDB.setTransactionSuccessful();
			mDB.endTransaction();
			mDB.close();
		} catch (Exception e) {
		}
	}

	/**
	 * True when some Keep row has this _id; any exception gives false. The handle is closed only
	 * on a match.
	 */
	public boolean isCollect(String id, String tvtype) {
		try {
			createMdb();
			String cmdString = "_id = ?";
			Cursor cursor = mDB.query("Keep", null, cmdString,
					new String[] { id }, null, null, null);
			boolean re = (cursor != null && cursor.getCount() > 0);
			cursor.close();
			if (re) {
				mDB.close();
			}
			return re;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Counts Record rows whose _read is 0; the text "0" matches stored integers because the
	 * column's INTEGER affinity converts it for the comparison. The handle is left open.
	 */
	public int getUnReadRecord() {
		createMdb();
		Cursor cursor = mDB.query("Record", new String[] { "_read" },
				"_read = ?", new String[] { "0" }, null, null, null);
		if (cursor == null)
			return 0;
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Returns every Record row, newest _unid first, whatever tvtype is passed. On an empty table
	 * the first getString runs with no current row and throws, the catch absorbs it and an empty
	 * list comes back; an error partway through keeps the rows already added.
	 */
	public List<RecordData> getRecordData(String tvtype) {
		createMdb();
		String command = "SELECT * FROM Record ORDER BY _unid DESC";
		Cursor cursor = mDB.rawQuery(command, null);
		List<RecordData> datas = new ArrayList<RecordData>();
		if (cursor != null) {
			cursor.moveToFirst();
			try {
				do {
					JSONObject jsonObject = new JSONObject();

					// Most keys keep the column's leading underscore, while querykey and read drop
					// it.
					jsonObject.put("querykey", cursor.getString(cursor
							.getColumnIndex("_querykey")));
					jsonObject.put("_tvtype", cursor.getString(cursor
							.getColumnIndex("_tvtype")));
					jsonObject.put("_type", cursor.getString(cursor
							.getColumnIndex("_type")));
					jsonObject.put("_jpeg", cursor.getString(cursor
							.getColumnIndex("_jpeg")));
					jsonObject.put("_url", cursor.getString(cursor
							.getColumnIndex("_url")));
					jsonObject.put("_recvtime", cursor.getString(cursor
							.getColumnIndex("_recvtime")));
					jsonObject.put("_videoprogram", cursor.getString(cursor
							.getColumnIndex("_videoprogram")));
					jsonObject.put("_videoname", cursor.getString(cursor
							.getColumnIndex("_videoname")));
					jsonObject.put("_videotime", cursor.getString(cursor
							.getColumnIndex("_videotime")));
					jsonObject.put("_unid", cursor.getString(cursor
							.getColumnIndex("_unid")));
					jsonObject.put("read", cursor.getInt(cursor
							.getColumnIndex("_read")));
					jsonObject.put("_recvtime", cursor.getString(cursor
							.getColumnIndex("_recvtime")));
					jsonObject.put("_matchdata", cursor.getString(cursor
							.getColumnIndex("_matchdata")));
					datas.add(new RecordData(jsonObject));
				} while (cursor.moveToNext());

			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.close();
		}
		return datas;
	}

	/**
	 * Returns every Keep row, newest _unid first, regardless of tvtype, with the same empty-table
	 * and error handling as getRecordData.
	 */
	public List<KeepData> getKeepData(String tvtype) {
		createMdb();
		String command = "SELECT * FROM Keep ORDER BY _unid DESC";
		Cursor cursor = mDB.rawQuery(command, null);
		List<KeepData> datas = new ArrayList<KeepData>();
		if (cursor != null) {
			cursor.moveToFirst();
			try {
				do {
					JSONObject jsonObject = new JSONObject();
					// Keys here drop the underscore, and _jpeg is stored under JPEG in capitals;
					// only _recvtime and _unid keep theirs.
					jsonObject.put("id", cursor.getString(cursor
							.getColumnIndex("_id")));
					jsonObject.put("JPEG", cursor.getString(cursor
							.getColumnIndex("_jpeg")));
					jsonObject.put("url", cursor.getString(cursor
							.getColumnIndex("_url")));
					jsonObject.put("itemname", cursor.getString(cursor
							.getColumnIndex("_itemname")));
					jsonObject.put("itembrand", cursor.getString(cursor
							.getColumnIndex("_itembrand")));
					jsonObject.put("_recvtime", cursor.getString(cursor
							.getColumnIndex("_recvtime")));
					jsonObject.put("tvtype", cursor.getString(cursor
							.getColumnIndex("_tvtype")));
					jsonObject.put("_unid", cursor.getString(cursor
							.getColumnIndex("_unid")));
					jsonObject.put("item_color", cursor.getString(cursor
							.getColumnIndex("_item_color")));
					jsonObject.put("item_type", cursor.getString(cursor
							.getColumnIndex("_item_type")));
					datas.add(new KeepData(jsonObject));

				} while (cursor.moveToNext());

			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.close();
		}
		return datas;

	}

	/**
	 * Writes all values in one transaction, so they are committed together. replace removes any
	 * row whose unique key matches and inserts a new one, so unless the content values carry _unid
	 * the row gets a new _unid, normally the highest, and moves to the top of the newest-first
	 * lists.
	 */
	public void SaveValue(String ValueTable, List<Value> values) {
		createMdb();
		mDB.beginTransaction();
		for (Value v : values) {
			mDB.replace(ValueTable, null, v.getContentValues());
		}

		mDB.setTransactionSuccessful();
		mDB.endTransaction();
		mDB.close();
	}

	/**
	 * Updates in place, keeping the row's _unid, by comparing getID() with the key column chosen
	 * from the value's type: _querykey for RecordData and any other type, _id for KeepData,
	 * _message_id for MessageData, _ticket_id for TicketData. A value whose id matches no row
	 * changes nothing.
	 */
	public void UpdataValue(String ValueTable, Value values) {
		createMdb();
		mDB.beginTransaction();
		String whereClause = "_querykey = ?";
		if(values instanceof RecordData) {
			whereClause = "_querykey = ?";
		}
		else if(values instanceof KeepData) {
			whereClause = "_id = ?";
		} else if (values instanceof MessageData) {
			whereClause = "_message_id = ?";
		} else if (values instanceof TicketData) {
			whereClause = "_ticket_id = ?";
		}
		mDB.update(ValueTable, values.getContentValues(), whereClause, new String[]{values.getID()});

		mDB.setTransactionSuccessful();
		mDB.endTransaction();
		mDB.close();
	}

	/**
	 * Single-value form of SaveValue with the same replace rules.
	 */
	public void SaveValue(String ValueTable, Value values) {
		createMdb();
		mDB.beginTransaction();

		mDB.replace(ValueTable, null, values.getContentValues());

		mDB.setTransactionSuccessful();
		mDB.endTransaction();
		mDB.close();
	}

	/**
	 * Here getID() is compared with _unid, not with the key column that UpdataValue uses, so these
	 * values must carry their _unid as id.
	 */
	public void deleteValue(String ValueTable, List<Value> values) {
		createMdb();
		mDB.beginTransaction();
		for (Value v : values) {
			String whereClause = "_unid = ?";
			mDB.delete(ValueTable, whereClause, new String[] { v.getID() });
		}
		mDB.setTransactionSuccessful();
		mDB.endTransaction();
		mDB.close();
	}

	/**
	 * Deletes by _querykey, a column only Record has; on any other table the delete throws, the
	 * error is swallowed and the transaction still commits with nothing removed.
	 */
	public void deleteValue(String ValueTable, Value value) {
		createMdb();
		mDB.beginTransaction();
		try {
			String whereClause = "_querykey = ?";
			mDB.delete(ValueTable, whereClause, new String[]{value.getID()});
		} catch (Exception ignored) {

		}
		mDB.setTransactionSuccessful();
		mDB.endTransaction();
		mDB.close();
	}

	/**
	 * Deletes a ticket by _ticket_id or a message by _message_id; any other type deletes nothing,
	 * and the handle is closed either way.
	 */
	public void DeleteMessage(Value value) {
		createMdb();
		String condition;
		if(value instanceof TicketData) {
			condition = "_ticket_id = ?";
			mDB.delete("Ticket",condition,new String[]{value.getID()});
		} else if (value instanceof MessageData) {
			condition = "_message_id = ?";
			mDB.delete("Messaage",condition,new String[]{value.getID()});
		}
		mDB.close();
	}

	/**
	 * Sum of unread rows across Ticket and Messaage, e.g. 2 unread tickets and 3 unread messages
	 * give 5. The handle is left open.
	 */
	public int getALLUnReadMessage() {
		createMdb();
		Cursor cursor = mDB.query("Ticket", new String[] { "_read" },
				"_read = ?", new String[] { "0" }, null, null, null);
		Cursor cursor2 = mDB.query("Messaage", new String[] { "_read" },
				"_read = ?", new String[] { "0" }, null, null, null);

		int count = (cursor != null ? cursor.getCount() : 0)
				+ (cursor2 != null ? cursor2.getCount() : 0);
		cursor.close();
		cursor2.close();
		return count;
	}

	/**
	 * Merges messages and tickets, then sorts newest-first, with entries whose times cannot be read
	 * last. Collections.sort is stable, so entries of equal rank keep their merge order, with
	 * messages ahead of tickets.
	 */
	public List<Value> getAllMessageData(String tvtype) {
		List<Value> alldataList = new ArrayList<Value>();
		alldataList.addAll(getMessageData(tvtype));
		alldataList.addAll(getTicketData(tvtype));
		// 按接收时间从新到旧排序
		Collections.sort(alldataList, new Comparator() {
			@Override
			public int compare(Object t1, Object t2) {
				Date date = null;
				Date date2 = null;
				// Tickets are timed by getRecvtime and messages by getTime; any other type keeps a
				// null date.
				if (t1 instanceof TicketData) {
					TicketData data = (TicketData) t1;
					try {
						date = dateFormat.parse(data.getRecvtime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else if (t1 instanceof MessageData) {
					MessageData data = (MessageData) t1;
					try {
						date = dateFormat.parse(data.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}
				if (t2 instanceof TicketData) {
					TicketData data = (TicketData) t2;
					try {
						date2 = dateFormat.parse(data.getRecvtime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else if (t2 instanceof MessageData) {
					MessageData data = (MessageData) t2;
					try {
						date2 = dateFormat.parse(data.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}

				if (date != null && date2 != null) {
					// Arguments reversed for newest first: t1 at 10:00 and t2 at 11:00 give a
					// positive result, so t2 is placed before t1.
					return Long.compare(date2.getTime(), date.getTime());
				}

				// An unparsable time or an unknown type sorts after every readable time; two of them
				// compare as equal.
				if (date != null || date2 != null)
					return date == null ? 1 : -1;
				return 0;
			}
		});

		return alldataList;

	}

	/**
	 * Returns every message, newest _unid first, regardless of tvtype; an empty table ends in the
	 * caught exception and an empty list.
	 */
	public List<Value> getMessageData(String tvtype) {
		createMdb();
		String command = "SELECT * FROM Messaage ORDER BY _unid DESC";
		Cursor cursor = mDB.rawQuery(command, null);
		List<Value> messageList = new ArrayList<Value>();
		if (cursor != null) {
			cursor.moveToFirst();
			try {
				do {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("tvtype", cursor.getString(cursor.getColumnIndex("_tvtype")));
					jsonObject.put("message_id", cursor.getString(cursor.getColumnIndex("_message_id")));
					jsonObject.put("message_type_name", cursor.getString(cursor.getColumnIndex("_message_type_name")));
					jsonObject.put("message_type_color", cursor.getString(cursor.getColumnIndex("_message_type_color")));
					jsonObject.put("message_picname", cursor.getString(cursor.getColumnIndex("_message_picname")));
					jsonObject.put("message_program", cursor.getString(cursor.getColumnIndex("_message_program")));
					jsonObject.put("message_title", cursor.getString(cursor.getColumnIndex("_message_title")));
					jsonObject.put("message_content", cursor.getString(cursor.getColumnIndex("_message_content")));
					jsonObject.put("message_type", cursor.getString(cursor.getColumnIndex("_message_type")));
					jsonObject.put("message_image", cursor.getString(cursor.getColumnIndex("_message_image")));
					jsonObject.put("message_url", cursor.getString(cursor.getColumnIndex("_message_url")));
					jsonObject.put("recvtime", cursor.getString(cursor.getColumnIndex("_recvtime")));
					jsonObject.put("message_date", cursor.getString(cursor.getColumnIndex("_message_date")));
					jsonObject.put("read", cursor.getInt(cursor.getColumnIndex("_read")));

					messageList.add(new MessageData(jsonObject));

				} while (cursor.moveToNext());

			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.close();
		}
		return messageList;
	}

	/**
	 * Returns every ticket, newest _unid first, regardless of tvtype, with the same empty-table
	 * handling as getMessageData.
	 */
	public List<Value> getTicketData(String tvtype) {
		createMdb();
		String command = "SELECT * FROM Ticket ORDER BY _unid DESC";
		Cursor cursor = mDB.rawQuery(command, null);
		List<Value> messageList = new ArrayList<Value>();
		if (cursor != null) {
			cursor.moveToFirst();
			try {
				do {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("ticket_id", cursor.getString(cursor.getColumnIndex("_ticket_id")));
					jsonObject.put("ticket_number", cursor.getString(cursor.getColumnIndex("_ticket_number")));
					jsonObject.put("ticket_serial_number", cursor.getString(cursor.getColumnIndex("_ticket_serial_number")));
					jsonObject.put("ticket_type", cursor.getString(cursor.getColumnIndex("_ticket_type")));

					jsonObject.put("activity_content", cursor.getString(cursor.getColumnIndex("_activity_content")));
					jsonObject.put("activity_name", cursor.getString(cursor.getColumnIndex("_activity_name")));
					jsonObject.put("activity_program", cursor.getString(cursor.getColumnIndex("_activity_program")));
					jsonObject.put("activity_type", cursor.getString(cursor.getColumnIndex("_activity_type")));
					jsonObject.put("activity_type_name", cursor.getString(cursor.getColumnIndex("_activity_type_name")));
					// The column _activity_color is exposed under the key activity_type_color,
					// unlike the other fields whose keys match their column names.
					jsonObject.put("activity_type_color", cursor.getString(cursor.getColumnIndex("_activity_color")));
					jsonObject.put("activity_url", cursor.getString(cursor.getColumnIndex("_activity_url")));
					jsonObject.put("activity_start", cursor.getString(cursor.getColumnIndex("_activity_start")));
					jsonObject.put("activity_end", cursor.getString(cursor.getColumnIndex("_activity_end")));
					jsonObject.put("tvtype", cursor.getString(cursor.getColumnIndex("_tvtype")));
					jsonObject.put("recvtime", cursor.getString(cursor.getColumnIndex("_recvtime")));
					jsonObject.put("activity_image", cursor.getString(cursor.getColumnIndex("_activity_image")));
					jsonObject.put("activity_id", cursor.getString(cursor.getColumnIndex("_activity_id")));
					jsonObject.put("read", cursor.getInt(cursor.getColumnIndex("_read")));
					messageList.add(new TicketData(jsonObject));

				} while (cursor.moveToNext());

			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.close();
		}
		return messageList;
	}

	
}
