/*
 * Holds one record and turns it into row values. It can be built from a network-style JSON object
 * or from one keyed by column names. The four-argument constructor parses unprefixed keys itself
 * and takes the image path, type and tvtype from its arguments. The one-argument constructor goes
 * through Value, which calls saveValue on the underscored column keys. getID returns querykey, and
 * getContentValues uses the constants below as column names.
 */
package calnozo.m.sonostartv.database;

import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordData extends Value {
	/**
	 * These column names are shared by getContentValues and, for most fields, by the keys
	 * saveValue reads.
	 */
	public final static String _url = "_url";
	public final static String _videoname = "_videoname";
	public final static String _videoprogram = "_videoprogram";
	public final static String _jpeg = "_jpeg";
	public final static String _recvtime = "_recvtime";
	public final static String _videotime = "_videotime";
	public final static String _status = "_status";
	public final static String _matchdata = "_matchdata";
	public final static String _QUERYKEY = "_querykey";
	public final static String _type = "_type";
	public final static String _tvtype = "_tvtype";

	/**
	 * Set only by saveValue; the four-argument constructor leaves it null.
	 */
	String _unid;
	String url;
	String videoname;
	String videoprogram;
	String recvTime;
	String videotime;
	String status;
	String jpeg_local;
	String tvtype;
	String querykey;
	String matchdata;
	String type;
	/**
	 * 0 means unread and is the value used when the JSON has no "read".
	 */
	int read;

	public void setRead(int read) {
		this.read = read;
	}

	public boolean isUnread() {
		return this.read == 0;
	}

	public String getMatchdata() {
		return matchdata;
	}

	public void setMatchdata(String matchdata) {
		this.matchdata = matchdata;
	}

	public RecordData(JSONObject obj, String tvtype_info, String type,
			String jpeg) {
		// The no-argument base constructor skips saveValue, so parsing happens in this body
		// instead.
		super();
		try {
			querykey = obj.isNull("querykey") ? null : obj
					.getString("querykey");
			url = obj.isNull("url") ? null : obj.getString("url");
			videoname = obj.isNull("videoname") ? null : obj
					.getString("videoname");
			videoprogram = obj.isNull("videoprogram") ? null : obj
					.getString("videoprogram");
			videotime = obj.isNull("videotime") ? null : obj
					.getString("videotime");
			read = obj.isNull("read") ? 0 : obj.getInt("read");
			// The array is kept as its JSON text. getJSONArray throws if the value is not an
			// array, and then recvTime, which is read after it, stays null.
			matchdata = obj.isNull("matchdata") ? null : obj.getJSONArray(
					"matchdata").toString();
			// HH is the 24-hour field, so 14:05:09 is written as 14:05:09.
			recvTime = obj.isNull("_recvtime") ? new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss").format(new Date()) : obj
					.getString("_recvtime");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// These three are assigned after the try, so they are set even when parsing failed.
		jpeg_local = jpeg;
		this.type = type;
		this.tvtype = tvtype_info;
	}

	public RecordData(JSONObject obj) {
		super(obj);
	}

	public void setQueryKey(String query_key) {
		this.querykey = query_key;
	}

	public String getQueryKey() {
		return this.querykey;
	}

	public String getUnId() {
		return _unid;
	}

	public String getvideoname() {
		return videoname;
	}

	public String getJpeg() {
		return jpeg_local;
	}

	public String getTvtype() {
		return tvtype;
	}

	public String getvideoprogram() {
		return videoprogram;
	}

	public String geturl() {
		return url;
	}

	public String getRecvTime() {
		return recvTime;
	}

	public String getVideoTime() {
		return videotime;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues mContentValues = new ContentValues();
		mContentValues.put(_url, url);
		mContentValues.put(_videoname, videoname);
		mContentValues.put(_recvtime, recvTime);
		mContentValues.put(_videotime, videotime);
		mContentValues.put(_status, status);
		mContentValues.put(_videoprogram, videoprogram);
		// Only these three are left out of the map when null. Every other field is put even if
		// null, which stores a null value.
		if (jpeg_local != null) {
			mContentValues.put(_jpeg, jpeg_local);
		}
		if (type != null) {
			mContentValues.put(_type, type);
		}
		if (tvtype != null) {
			mContentValues.put(_tvtype, tvtype);
		}
		mContentValues.put(_matchdata, matchdata);
		mContentValues.put(_QUERYKEY, querykey);
		mContentValues.put("_read", read);
		return mContentValues;
	}

	@Override
	public String getID() {
		return querykey;
	}

	@Override
	public void saveValue(JSONObject obj) {
		try {
			// querykey, _unid and read use plain keys, while the rest use the column constants.
			querykey = obj.isNull("querykey") ? null : obj.getString("querykey");
			jpeg_local = obj.isNull(_jpeg) ? null : obj.getString(_jpeg);
			url = obj.isNull(_url) ? null : obj.getString(_url);
			videoname = obj.isNull(_videoname) ? null : obj.getString(_videoname);
			videoprogram = obj.isNull(_videoprogram) ? null : obj
					.getString(_videoprogram);
			recvTime = obj.isNull(_recvtime) ? new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss").format(new Date()) : obj
					.getString(_recvtime);
			videotime = obj.isNull(_videotime) ? null : obj
					.getString(_videotime);
			// matchdata is kept as text by the other constructor and by getContentValues, so here
			// it is read as a string.
			matchdata = obj.isNull(_matchdata) ? null : obj
					.getString(_matchdata);
			type = obj.isNull(_type) ? null : obj.getString(_type);
			tvtype = obj.isNull(_tvtype) ? null : obj.getString(_tvtype);
			_unid = obj.isNull("_unid") ? null : obj.getString("_unid");
			read = obj.isNull("read") ? 0 : obj.getInt("read");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
