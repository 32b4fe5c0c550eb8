// Stand-in for the Umeng share service's log helper (not served): writes to android.util.Log.
package com.umeng.socialize.utils;

public class Log {
	public static void d(String tag, String message) {
		android.util.Log.d(tag, message);
	}
}
