package calnozo.m.sonostartv.database;

import android.content.ContentValues;

import org.json.JSONObject;

public abstract class Value {
	
	/**
	 * Runs the subclass saveValue before subclass field initializers. Subclasses must not give
	 * initializers to fields that saveValue sets.
	 */
	public Value(JSONObject obj){
		saveValue(obj);
	}
	
	public Value(){
		
	}
	/**
	 * Convert Commodity And Variable to ContentValues
	 * @return ContentValues
	 */
	public abstract ContentValues getContentValues();
	/**
	 * get ID
	 * @return id
	 */
	public abstract String getID();
	/**
	 * from JsonObject read Information to Variable
	 */
	public abstract void saveValue(JSONObject obj);
}
