/*
 * Holds one message parsed from JSON and maps it to "_message_"-prefixed column values plus
 * "_recvtime" and "_read". Value's constructor runs saveValue, so the fields are set on
 * construction. Every key is optional, and an absent or JSON-null key leaves its field null. The
 * read flag is an int where 0 means unread, and setRead can change it before getContentValues
 * copies it to "_read".
 */
package calnozo.m.sonostartv.database;

import android.content.ContentValues;

import java.util.Date;

import org.json.JSONObject;

public class MessageData extends Value {
	/**
	 * These fields are package-private and have no initializers, so the values saveValue sets
	 * during super(obj) survive construction.
	 */
	String message_id;
	String tvtype;
	String message_program;
	String message_title;
	String message_content;
	String message_type;
	String message_type_name;
	String message_type_color;
	String message_image;
	String message_picname;
	String message_url;
	String message_date;
	String recvtime;

	/**
	 * 0 means unread and is the default when the JSON has no "read"; any other number counts as
	 * read.
	 */
	int read;

	public void setRead(int read) {
		this.read = read;
	}

	public boolean isUnread() {
		return this.read == 0;
	}

	public String getUrl() {
		return message_url;
	}

	public String getMessageImage() {
		return message_image;
	}

	public String getTime() {
		return recvtime;
	}

	public String getTypeName() {
		return message_type_name;
	}

	public String getTypeColor() {
		return message_type_color;
	}

	public String getMessageTitle() {
		return message_title;
	}

	public String getMessageContent() {
		return message_content;
	}

	public MessageData(JSONObject obj) {
		super(obj);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues mContentValues = new ContentValues();
		mContentValues.put("_message_date", message_date);
		mContentValues.put("_message_url", message_url);
		mContentValues.put("_message_image", message_image);
		mContentValues.put("_message_type", message_type);
		mContentValues.put("_message_content", message_content);
		mContentValues.put("_message_title", message_title);
		mContentValues.put("_message_id", message_id);
		mContentValues.put("_message_type_name", message_type_name);
		mContentValues.put("_message_type_color", message_type_color);
		mContentValues.put("_message_picname", message_picname);
		mContentValues.put("_message_program", message_program);
		mContentValues.put("_recvtime", recvtime);
		mContentValues.put("_read", read);
		return mContentValues;
	}

	@Override
	public String getID() {
		// Null when the JSON carried no message_id.
		return message_id;
	}

	@Override
	public void saveValue(JSONObject obj) {
		try {
			// Checking isNull first means a missing key yields null instead of throwing.
			message_id = obj.isNull("message_id") ? null : obj
					.getString("message_id");
			tvtype = obj.isNull("tvtype") ? null : obj.getString("tvtype");
			message_program = obj.isNull("message_program") ? null : obj
					.getString("message_program");
			message_title = obj.isNull("message_title") ? null : obj
					.getString("message_title");
			message_content = obj.isNull("message_content") ? null : obj
					.getString("message_content");
			message_type = obj.isNull("message_type") ? null : obj
					.getString("message_type");
			message_type_name = obj.isNull("message_type_name") ? null : obj
					.getString("message_type_name");
			message_type_color = obj.isNull("message_type_color") ? null : obj
					.getString("message_type_color");
			message_image = obj.isNull("message_image") ? null : obj
					.getString("message_image");
			message_picname = obj.isNull("message_picname") ? null : obj
					.getString("message_picname");
			message_url = obj.isNull("message_url") ? null : obj
					.getString("message_url");
			message_date = obj.isNull("message_date") ? null : obj
					.getString("message_date");
			// The JSON key is "recvtime", while the column written in getContentValues is
			// "_recvtime". A missing value is stamped with the current time in
			// DBHelper.dateFormat.
			recvtime = obj.isNull("recvtime") ? DBHelper.dateFormat
					.format(new Date()) : obj.getString("recvtime");
			// A "read" value that cannot be taken as a number throws here. After the catch, read
			// stays 0 and the fields above keep the values already set.
			read = obj.isNull("read") ? 0 : obj.getInt("read");
		} catch (Exception e) {
			// Catches any Exception, not only JSONException, so a bad value never escapes the
			// constructor.
			e.printStackTrace();
		}
	}

}
