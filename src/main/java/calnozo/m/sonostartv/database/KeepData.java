/*
 * Holds one saved item parsed from JSON and turns it into row values keyed by column name. The
 * constructor hands the object to Value, whose constructor calls saveValue, so the fields are
 * filled before any subclass code runs. saveValue accepts either short keys such as "itemname" or
 * their "Product_" counterparts, and getID returns _unid rather than id.
 */
package calnozo.m.sonostartv.database;

import android.content.ContentValues;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each parsed value is written under the column name used in getContentValues. _unid is read in
 * saveValue and returned by getID, but it is never written back.
 */
public class KeepData extends Value{
	/**
	 * No field has an initializer, so values assigned by saveValue during super(obj) are kept; an
	 * initializer would overwrite them once the base constructor returns.
	 */
	private String item_type;
	private String item_color;
	private String id;
	private String JPEG;
	private String url;
	private String itemname;
	private String _recvtime;
	private String tvtype;
	private String _unid;
	private String itembrand;

	public String getItemType() {
		return item_type;

	}

	public String getItemColor() {
		return item_color;
	}

	public String getId() {
		return id;
	}

	public String getJpegURL() {
		return JPEG;
	}

	public String getUrl() {
		return url;
	}

	public String getItemname() {
		return itemname;
	}

	public String getRecvTime() {
		return _recvtime;
	}

	public String getTvType() {
		return tvtype;
	}

	public String getUnId() {
		return _unid;
	}

	public String getItemBrand() {
		return itembrand;
	}

	public KeepData(JSONObject obj) {
		super(obj);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues mContentValues = new ContentValues();
		mContentValues.put("_url", url);
		mContentValues.put("_id", id);
		mContentValues.put("_recvtime", _recvtime);
		mContentValues.put("_jpeg", JPEG);
		mContentValues.put("_itembrand", itembrand);
		mContentValues.put("_itemname", itemname);
		mContentValues.put("_tvtype", tvtype);
		mContentValues.put("_item_type", item_type);
		mContentValues.put("_item_color", item_color);
		return mContentValues;
	}

	@Override
	public String getID() {
		return _unid;
	}

	@Override
	public void saveValue(JSONObject obj) {
		try {
			// Each field prefers its short key. isNull is true for an absent key or a JSON null,
			// and then the "Product_" key is read instead. If both are absent, getString throws,
			// the catch below runs, and this field and every later one stay null. Example:
			// {"Product_ID":"7"} gives id "7".
			id = obj.isNull("id") ? obj.getString("Product_ID") : obj
					.getString("id");
			JPEG = obj.isNull("JPEG") ? obj.getString("Product_Imgurl") : obj
					.getString("JPEG");
			url = obj.isNull("url") ? obj.getString("Product_Pageurl") : obj
					.getString("url");
			itemname = obj.isNull("itemname") ? obj.getString("Product_Name")
					: obj.getString("itemname");
			_recvtime = obj.isNull("_recvtime") ? DBHelper.dateFormat
					.format(new Date()) : obj.getString("_recvtime");
			// tvtype has no fallback key, so when it is absent itembrand, item_color, item_type
			// and _unid all stay null.
			tvtype = obj.getString("tvtype");
			itembrand = obj.isNull("itembrand") ? obj
					.getString("Product_Brand") : obj.getString("itembrand");
			item_color = obj.isNull("item_color") ? obj
					.getString("Product_Type_Color") : obj
					.getString("item_color");
			item_type = obj.isNull("item_type") ? obj
					.getString("Product_Type_Name") : obj.getString("item_type");
			_unid = obj.isNull("_unid") ? null : obj.getString("_unid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
