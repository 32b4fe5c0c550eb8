/*
 * Gets the app running against the local backend and shows its main screen. The steps run in a
 * fixed order. BackendServer is started, and its URL goes into the ipoem.server system property
 * before any activity exists. A user is registered so that its user key can sign two poem posts.
 * Only then is PoemListMainActivity built, and its first page is polled until it fills, so the
 * printed rows and the saved screenshot include those poems.
 */
package cn.solrimex;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.jj.backend.BackendServer;
import com.jj.base.common.Util;
import com.jj.ipoem.PoemListMainActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): the host's part. Starts the backend replacement on 127.0.0.1,
 * points the app at it, posts two poems there, launches the launcher activity under Robolectric,
 * prints what the main screen shows and saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, and getPort reads the chosen one back.
		BackendServer server = BackendServer.start(0);
		String base = "http://127.0.0.1:" + server.getPort();
		// This must come before the activity is built, since that is when the app starts calling
		// the server.
		System.setProperty("ipoem.server", base);
		// The password goes as the MD5 of "secret". The first Datas record holds the uk that both
		// poem posts must send.
		JSONObject user = call(base + "/api/usersregister", "un=poet&pw=" + Util.stringToMD5("secret")).getJSONArray("Datas").getJSONObject(0);
		call(base + "/api/poems", "uk=" + user.getString("uk") + "&author=poet&title=Spring&content=Rain+on+the+river");
		call(base + "/api/poems", "uk=" + user.getString("uk") + "&author=poet&title=Moon&content=Light+on+the+bed");

		PoemListMainActivity activity = Robolectric.buildActivity(PoemListMainActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		ListView list = null;
		// The loop runs at most 500 rounds of idling and a 20 ms sleep, stopping once page 0,
		// found by tag "0", has three or more items. If the page never appears, list stays null
		// and no rows are printed.
		for (int i = 0; i < 500 && (list == null || list.getAdapter().getCount() < 3); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			list = (ListView) pager.findViewWithTag("0");
			Thread.sleep(20);
		}
		System.out.println("Title: " + ((TextView) activity.findViewById(R.id.text_title)).getText());
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			tabs.append(i == 0 ? "" : " | ").append(pager.getAdapter().getPageTitle(i));
		}
		System.out.println("Tabs: " + tabs);
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			// Only poem rows are printed; any other kind of item in the adapter is skipped.
			if (row instanceof com.jj.ipoem.data.CPoemItem) {
				com.jj.ipoem.data.CPoemItem poem = (com.jj.ipoem.data.CPoemItem) row;
				System.out.println("Row: " + poem.getStrTitle() + " / " + poem.getStrContent() + " / " + poem.getStrAuthor());
			}
		}
		// Native graphics mode lets the decor view be drawn into real pixels here.
		Bitmap bitmap = Util.takeScreenShot(activity, activity.getWindow().getDecorView());
		// The target directory must already exist, or FileOutputStream throws.
		OutputStream out = new FileOutputStream("target/main-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved to target/main-screen.png");
		server.stop();
	}

	/**
	 * Setting doOutput and writing a body makes HttpURLConnection send a POST carrying the
	 * form-encoded body. The "\A" delimiter reads the whole reply as one token, and an error
	 * status makes getInputStream throw.
	 */
	private static JSONObject call(String url, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.getBytes("UTF-8"));
		return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}
}
