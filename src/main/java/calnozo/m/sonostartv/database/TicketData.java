/*
 * Holds one ticket together with the activity it belongs to, parsed from JSON and written back as
 * row values. Value's constructor calls saveValue, which reads unprefixed keys such as "ticket_id"
 * into fields named with a leading underscore. getContentValues writes them under those
 * underscored names. Start and end are cut to their first space-separated part during parsing, and
 * getID returns the ticket id.
 */
package calnozo.m.sonostartv.database;

import android.content.ContentValues;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketData extends Value{
	/**
	 * No field has an initializer, so everything saveValue sets during super(obj) is kept.
	 */
	private String _activity_id;
	private String _activity_program;
	private String _activity_name;
	private String _activity_content;
	private String _activity_type_name;
	private String _activity_type;
	private String _activity_url;
	private String _activity_start;
	private String _activity_end;
	private String _activity_color;
	String tvtype;
	private String _recvtime;
	private String _ticket_id;
	private String _ticket_number;
	private String _ticket_serial_number;
	private String _ticket_type;
	private String _activity_image;
	/**
	 * 0 means unread and is the default when the JSON has no "read"; any other number counts as
	 * read.
	 */
	int read;
	public String get_activity_type_name() {
		return _activity_type_name;
	}

	public String get_activity_color() {
		return _activity_color;
	}

	public String get_activity_image() {
		return _activity_image;
	}

	public String get_ticket_id() {
		return _ticket_id;
	}

	public String get_ticket_number() {
		return _ticket_number;
	}

	public String get_ticket_serial_number() {
		return _ticket_serial_number;
	}

	public String get_ticket_type() {
		return _ticket_type;
	}

	public String get_activity_id() {
		return _activity_id;
	}

	public String get_activity_program() {
		return _activity_program;
	}

	public String get_activity_name() {
		return _activity_name;
	}

	public String get_activity_content() {
		return _activity_content;
	}

	public String get_activity_type() {
		return _activity_type;
	}

	public String get_activity_url() {
		return _activity_url;
	}

	public String get_activity_start() {
		return _activity_start;
	}

	public String get_activity_end() {
		return _activity_end;
	}

	public String getTvtype() {
		return tvtype;
	}

	public String getRecvtime() {
		return _recvtime;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public boolean isUnread() {
		return this.read == 0;
	}

	public TicketData(JSONObject obj, String Tvtype) {
		// super(obj) has already parsed tvtype from the JSON; the argument then replaces it, even
		// when the argument is null.
		super(obj);
		tvtype = Tvtype;
	}

	public TicketData(JSONObject obj) {
		super(obj);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues mContentValues = new ContentValues();
		mContentValues.put("_ticket_id", _ticket_id);
		mContentValues.put("_ticket_number", _ticket_number);
		mContentValues.put("_ticket_serial_number", _ticket_serial_number);
		mContentValues.put("_ticket_type", _ticket_type);
		mContentValues.put("_activity_id", _activity_id);
		mContentValues.put("_activity_type_name", _activity_type_name);
		mContentValues.put("_activity_color", _activity_color);
		mContentValues.put("_activity_content", _activity_content);
		mContentValues.put("_activity_name", _activity_name);
		mContentValues.put("_activity_program", _activity_program);
		mContentValues.put("_activity_type", _activity_type);
		mContentValues.put("_activity_url", _activity_url);
		mContentValues.put("_activity_start", _activity_start);
		mContentValues.put("_activity_end", _activity_end);
		mContentValues.put("_recvtime", _recvtime);
		// The column is "_tvtype" although saveValue reads "tvtype", and "_recvtime" although it
		// reads "recvtime".
		mContentValues.put("_tvtype", tvtype);
		mContentValues.put("_activity_image", _activity_image);
		mContentValues.put("_read", read);
		return mContentValues;

	}

	@Override
	public String getID() {
		// Null when the JSON carried no ticket_id.
		return _ticket_id;
	}

	@Override
	public void saveValue(JSONObject obj) {
		try {
			// Every key is optional: an absent key or a JSON null gives null instead of an
			// exception.
			_ticket_id = obj.isNull("ticket_id") ? null : obj
					.getString("ticket_id");
			_ticket_number = obj.isNull("ticket_number") ? null : obj
					.getString("ticket_number");
			_ticket_serial_number = obj.isNull("ticket_serial_number") ? null
					: obj.getString("ticket_serial_number");
			_ticket_type = obj.isNull("ticket_type") ? null : obj
					.getString("ticket_type");
			_activity_type_name = obj.isNull("activity_type_name") ? null : obj
					.getString("activity_type_name");
			// The JSON key "activity_type_color" fills _activity_color, which is written to the
			// "_activity_color" column.
			_activity_color = obj.isNull("activity_type_color") ? null : obj
					.getString("activity_type_color");
			_activity_content = obj.isNull("activity_content") ? null : obj
					.getString("activity_content");
			_activity_name = obj.isNull("activity_name") ? null : obj
					.getString("activity_name");
			_activity_program = obj.isNull("activity_program") ? null : obj
					.getString("activity_program");
			_activity_type = obj.isNull("activity_type") ? null : obj
					.getString("activity_type");
			_activity_url = obj.isNull("activity_url") ? null : obj
					.getString("activity_url");
			_activity_start = obj.isNull("activity_start") ? null : obj
					.getString("activity_start");
			_activity_end = obj.isNull("activity_end") ? null : obj
					.getString("activity_end");
			tvtype = obj.isNull("tvtype") ? null : obj.getString("tvtype");
			// A missing recvtime is stamped with the current time in DBHelper.dateFormat.
			_recvtime = obj.isNull("recvtime") ? DBHelper.dateFormat
					.format(new Date()) : obj.getString("recvtime");
			_activity_image = obj.isNull("activity_image") ? null : obj
					.getString("activity_image");
			_activity_id = obj.isNull("activity_id") ? null : obj
					.getString("activity_id");
			// A non-numeric "read" throws here. The outer catch then leaves read 0 and skips the
			// date trimming below, while the fields above keep their values.
			read = obj.isNull("read") ? 0 : obj.getInt("read");
			// keep only the date part of start and end
			try {
				// Keeps everything before the first space, so "a b" becomes "a", and a value
				// without a space is unchanged. A null start or end is left null.
				if (_activity_start != null)
					_activity_start = _activity_start.split(" ")[0];
				if (_activity_end != null)
					_activity_end = _activity_end.split(" ")[0];
			} catch (Exception e) {
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
