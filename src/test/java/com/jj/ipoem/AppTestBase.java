package com.jj.ipoem;

import android.os.Looper;

import com.jj.backend.BackendServer;
import com.jj.base.common.ActivityTaskManager;
import com.jj.base.common.CThemeManager;
import com.lidroid.xutils.HttpUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend replacement once, points the app at it, and resets the app's statics, which
 * outlive one Robolectric test, so that the tests do not depend on their order.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static BackendServer server;
	private static int serial;

	@Before
	public void setUpApp() throws Exception {
		if (server == null) {
			server = BackendServer.start(0);
		}
		System.setProperty("ipoem.server", "http://127.0.0.1:" + server.getPort());
		server.setLatestVersion(1, "1.0");
		setStatic(com.jj.base.activity.BaseActivity.class, "db", null);
		setStatic(com.jj.base.activity.BaseListActivity.class, "db", null);
		setStatic(PoemListActivity.class, "myshareDb", null);
		setStatic(com.jj.ipoem.data.CUser.class, "single", null);
		setStatic(CThemeManager.class, "currentTheme", null);
		CThemeManager.currentFont = null;
		CThemeManager.currentFontValue = null;
		CThemeManager.currentFontTypeface = null;
		((Map<?, ?>) getStatic(HttpUtils.class, "cache")).clear();
		((Map<?, ?>) getField(ActivityTaskManager.getInstance(), "activities")).clear();
	}

	@After
	public void tearDownApp() {
		ImageLoader.getInstance().destroy();
	}

	/** Runs the main looper until the condition holds, letting background requests finish. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Calls the backend directly, as another user of the service would; body is form-encoded. */
	protected static JSONObject api(String method, String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/api/" + path).openConnection();
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes("UTF-8"));
		}
		int code = connection.getResponseCode();
		Scanner scanner = new Scanner(code < 300 ? connection.getInputStream() : connection.getErrorStream(), "UTF-8");
		return new JSONObject(scanner.useDelimiter("\\A").next());
	}

	/** A new user registered on the backend with password "secret"; its record holds un and uk. */
	protected static JSONObject newUser(String prefix) throws Exception {
		String un = prefix + System.nanoTime() % 100000000 + "x" + (serial++);
		return api("POST", "usersregister", "un=" + un + "&pw=secret").getJSONArray("Datas").getJSONObject(0);
	}

	/** Stores the user as the app's logged-in user, as a login does. */
	protected static com.jj.ipoem.data.CUser logIn(JSONObject user) throws Exception {
		com.jj.ipoem.data.CUser self = com.jj.ipoem.data.CUser.getInstance();
		self.SetData(user);
		self.Save();
		return self;
	}

	protected static JSONObject postPoem(JSONObject user, String title, String content) throws Exception {
		return api("POST", "poems", "uk=" + user.getString("uk") + "&author=" + user.getString("un") + "&title=" + title + "&content=" + content)
				.getJSONArray("Datas").getJSONObject(0);
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	protected static Object getField(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
