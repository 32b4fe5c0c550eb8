/*
 * Static helpers used across the screens: query strings, package and manifest info, asset plists,
 * font file locations, MD5 hex, relative time text, dp to px, toast placement, screenshots,
 * gallery saving and choosing which profile screen to open. Several read the application context
 * from BaseApplication, so they only work once its onCreate has run.
 */
package com.jj.base.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.jj.ipoem.JJConst;
import com.jj.ipoem.UserCenterActivity;
import com.jj.ipoem.UserCenterMeActivity;
import com.jj.ipoem.data.CFont;
import com.jj.ipoem.data.CUser;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helpers shared by the screens.
 */
public class Util {

	/**
	 * "k1=v1&k2=v2", each key and value URL-encoded as UTF-8.
	 */
	public static String urlEncodeUTF8(Map<String, String> params) {
		// The separator goes in before every entry but the first, and a null value becomes an
		// empty one: {a=null, b="x y"} gives "a=&b=x+y", in the map's iteration order.
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append("&");
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// The platform always supports UTF-8, so this branch is not expected to run.
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty name instead of null when the package can't be found.
			return "";
		}
	}

	/**
	 * Reads a plist in the assets whose root is an array of dicts.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends PListObject> List<T> readPlistAssets(String path) {
		List<T> list = new ArrayList<T>();
		try {
			// Any failure, including a root that is not an array, is logged and the list built so
			// far is returned.
			InputStream is = BaseApplication.getContext().getAssets().open(path);
			NSArray array = (NSArray) PropertyListParser.parse(is);
			is.close();
			for (NSObject object : array.getArray()) {
				Dict dict = new Dict();
				for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
					// Values are stored as the text of their Java object, so numbers and booleans
					// arrive as strings; the cast below assumes T is Dict.
					dict.putConfiguration(entry.getKey(), entry.getValue().toJavaObject().toString());
				}
				list.add((T) dict);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public static String getFontUrl(CFont font) {
		// The download URL uses the font's value, while the local file is named by font.name.
		return JJConst.getInstance().getResourceBaseUrl() + "font/" + font.value;
	}

	public static String getFontDownloadPath(CFont font) {
		return getFontFile(font.name).getPath();
	}

	public static boolean fontExist(String name) {
		return getFontFile(name).exists();
	}

	private static File getFontFile(String name) {
		// Font files live in a "font" folder of the internal files dir; nothing here creates that
		// folder.
		return new File(new File(BaseApplication.getContext().getFilesDir(), "font"), name);
	}

	/**
	 * The meta-data of the application's manifest entry.
	 */
	public static Bundle getBundle() {
		Context context = BaseApplication.getContext();
		try {
			// On success this can still be null when the manifest declares no meta-data.
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return new Bundle();
		}
	}

	/**
	 * null when the key is absent; a JSON null gives the text "null".
	 */
	public static String optString(JSONObject json, String key) {
		return json.has(key) ? json.optString(key) : null;
	}

	public static long secondsSince1970() {
		return System.currentTimeMillis() / 1000;
	}

	public static boolean equals(Object a, Object b) {
		// Null-safe equality, where two nulls are equal.
		return a == null ? b == null : a.equals(b);
	}

	public static String stringToMD5(String string) {
		try {
			// Hashes the UTF-8 bytes and prints them as 32 lowercase hex characters.
			byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// The mask turns a negative byte such as -1 into 255, printed as "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A time in seconds since 1970 as "刚刚", minutes, hours or days ago, or a date past a month.
	 */
	public static String convertTimeToFormat(long seconds) {
		// A time in the future makes ago negative and lands in the first branch.
		long ago = secondsSince1970() - seconds;
		if (ago < 60) {
			return "刚刚";
		} else if (ago < 3600) {
			// Each band truncates: ago=7199 gives 119 here if under an hour, but 7199 falls in the
			// hour band and gives 1; three days and 23 hours gives 3 days.
			return ago / 60 + "分钟前";
		} else if (ago < 24 * 3600) {
			return ago / 3600 + "小时前";
		} else if (ago < 30 * 24 * 3600) {
			return ago / (24 * 3600) + "天前";
		}
		// Past 30 days, a calendar date in the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
	}

	public static int dip2px(float dip) {
		float scale = BaseApplication.getContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to nearest for positive values: 3dp at density 1.5 is 4.5, plus 0.5
		// gives 5.
		return (int) (dip * scale + 0.5f);
	}

	/**
	 * Places the toast over the view, offset by x and y.
	 */
	public static void positionToast(Toast toast, View view, Window window, int x, int y) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int[] windowLocation = new int[2];
		window.getDecorView().getLocationOnScreen(windowLocation);
		// Toast offsets are relative to the window, so the decor view's screen position is
		// subtracted: a view at (40, 300) in a window at (0, 75) with x=y=0 gives (40, 225).
		toast.setGravity(Gravity.LEFT | Gravity.TOP, location[0] - windowLocation[0] + x, location[1] - windowLocation[1] + y);
	}

	public static Bitmap takeScreenShot(Activity activity, View view) {
		// At least 1x1, because createBitmap rejects zero sizes, as for a view not laid out yet.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Saves the picture as a JPEG in the pictures folder and tells the gallery about it.
	 */
	public static void saveImageToGallery(Bitmap bitmap) {
		// Pictures go in an "iPoem" folder of the public pictures dir, each named by the current
		// milliseconds.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "iPoem");
		dir.mkdirs();
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Quality 100 is the highest JPEG quality.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The scan broadcast makes the media scanner index the file so gallery apps list it.
		BaseApplication.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}

	public static Bitmap getBitmap(Context context, Uri uri) {
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			// null on any failure; decodeStream also returns null for data it can't decode.
			return null;
		}
	}

	/**
	 * The logged-in user (or null) opens the own profile, anyone else the other user's profile.
	 */
	public static void startUserActivity(Context context, CUser user) {
		Intent it;
		// A user with no name, or the logged-in user's name, counts as oneself; only other users
		// travel as the "user" extra.
		if (user == null || user.un == null || user.un.equals(CUser.getInstance().un)) {
			it = new Intent(context, UserCenterMeActivity.class);
		} else {
			it = new Intent(context, UserCenterActivity.class);
			it.putExtra("user", user);
		}
		context.startActivity(it);
	}

	/**
	 * Opens the own profile as the guide after login or register.
	 */
	public static void startMeUserActivityGuide(Activity activity, CUser user) {
		Intent it = new Intent(activity, UserCenterMeActivity.class);
		it.putExtra("user", user);
		// AccountTest checks this flag to tell the post-login guide from an ordinary profile
		// start.
		it.putExtra("guideToUserCenter", true);
		activity.startActivity(it);
	}
}
