// Stand-in for an ORM library's logger (not served by any registry): hands on to android.util.Log.
package com.activeandroid.util;

public class Log {

	public static int d(String tag, String msg) {
		return android.util.Log.d(tag, msg);
	}
}
