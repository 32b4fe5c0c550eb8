/*
 * Covers the list screens reached from the main and settings screens: the update check, the
 * settings cells, search, the guide, and DB fallback ordering. Screens opened from settings are
 * rebuilt as PoemListActivity from the captured intents. Other lists are built straight from
 * intents whose extras arrive as key/value pairs. The row helpers keep only CPoemItem adapter
 * entries, so ids match data order without header or footer. The DB test points "ipoem.server" at
 * a closed port and restores the real port in a finally block.
 */
package com.jj.ipoem;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.solrimex.R;

import com.jj.ipoem.data.CPoemItem;
import com.lidroid.xutils.DbUtils;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListTest extends AppTestBase {
	/** The update check: a newer version on the server is offered in a dialog, the same version is not. */
	@Test
	public void updateCheckAsksOnlyForNewerVersion() throws Exception {
		Robolectric.buildActivity(PoemListMainActivity.class).setup();
		// The 1.5 s wait gives the version check time to answer before asserting that it showed no
		// dialog.
		final long end = System.currentTimeMillis() + 1500;
		waitFor("the same-version check", () -> System.currentTimeMillis() > end);
		assertEquals(0, ShadowDialog.getShownDialogs().size());

		// Once the server reports a newer version "1.1", a second launch offers it. A total of one
		// shown dialog confirms the first launch showed none.
		server.setLatestVersion(2, "1.1");
		Robolectric.buildActivity(PoemListMainActivity.class).setup();
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("1.1"));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	/** My poems, most liked and my shares, opened from the settings cells, show the server's rows in order. */
	@Test
	public void settingCellsOpenPoemListsInServerOrder() throws Exception {
		JSONObject me = newUser("lister");
		logIn(me);
		String older = postPoem(me, "ListOld", "c").getString("poemid");
		String newer = postPoem(me, "ListNew", "c").getString("poemid");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();

		final PoemListActivity mine = open(setting, R.id.my_poem);
		assertEquals(mine.getString(R.string.text_chaoshi_my), title(mine));
		// My poems are listed newest first.
		waitFor("my poems", () -> ids(mine).equals(Arrays.asList(newer, older)));

		// These votes give the older poem 2 likes and the newer poem 1. The most-liked list must
		// therefore place the older poem first, with a count of 2.
		vote(older, "goodcount", me);
		vote(older, "goodcount", me);
		vote(newer, "goodcount", me);
		final PoemListActivity liked = open(setting, R.id.most_good);
		waitFor("most liked", () -> {
			List<String> ids = ids(liked);
			// contains(newer) keeps the wait going until both poems are present. Without it,
			// indexOf(newer) could be -1 while the order check runs.
			return ids.contains(newer) && ids.indexOf(older) < ids.indexOf(newer)
					&& rows(liked).get(ids.indexOf(older)).getStrGoodCount() == 2;
		});

		// A sharecount vote marks only the newer poem as shared, so my shares list holds just that
		// one.
		vote(newer, "sharecount", me);
		final PoemListActivity shares = open(setting, R.id.my_share);
		assertEquals(shares.getString(R.string.text_chaoshi_myshare), title(shares));
		waitFor("my shares", () -> ids(shares).equals(Arrays.asList(newer)));
	}

	/** The search dialog of settings opens a list of the poems matching the keyword. */
	@Test
	public void searchFromSettingsShowsMatchingPoems() throws Exception {
		JSONObject poet = newUser("finder");
		// A nanoTime keyword keeps other tests' poems from matching. The keyword goes in one
		// poem's title and another's content, and the third poem must not appear.
		String kw = "Kw" + System.nanoTime();
		String inTitle = postPoem(poet, "T" + kw, "c").getString("poemid");
		String inContent = postPoem(poet, "Other", "c" + kw).getString("poemid");
		postPoem(poet, "Unrelated", "c");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.search).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edittext)).setText(kw);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Drains the main looper so the work posted by the dialog button runs and the search
		// intent is started before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		final PoemListActivity found = Robolectric.buildActivity(PoemListActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
		assertEquals(found.getString(R.string.setting_search) + ":" + kw, title(found));
		// Both matches are listed newest first, so the content match (posted later) comes before
		// the title match.
		waitFor("the search rows", () -> ids(found).equals(Arrays.asList(inContent, inTitle)));
	}

	/** The guide opens from settings and marks the version, so the main screen no longer opens it. */
	@Test
	public void guideFromSettingsMarksVersion() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.guide).performClick();
		Intent intent = shadowOf(setting).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
		// Opening the guide stores version "1.0" as "lastopen" in the "guidemark" preferences.
		// Because of that, a main screen launched afterwards starts no activity.
		assertEquals("1.0", guide.getSharedPreferences("guidemark", Context.MODE_PRIVATE).getString("lastopen", ""));
		guide.findViewById(R.id.guide_enter).performClick();
		assertTrue(guide.isFinishing());
		PoemListMainActivity main = Robolectric.buildActivity(PoemListMainActivity.class).setup().get();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** With no server answer each list type shows its DB rows in its own order and limit. */
	@Test
	public void dbCacheOrderAndLimitsPerListType() throws Exception {
		List<CPoemItem> seed = new ArrayList<CPoemItem>();
		// Fixture: items 0 to 11 are by dbAuthor, even items are "normal" and odd items "tangshi".
		// Update time rises with i and goodcount falls with i, so the two orderings run in
		// opposite directions.
		for (int i = 0; i < 34; i++) {
			CPoemItem item = new CPoemItem("db" + i);
			item.setStrAuthor(i < 12 ? "dbAuthor" : "dbOther");
			item.setStrChannel(i % 2 == 0 ? "normal" : "tangshi");
			item.setStrUpdate(2000000000 + i);
			item.setStrGoodCount(1000000 - i);
			seed.add(item);
		}
		DbUtils.create(RuntimeEnvironment.getApplication()).saveOrUpdateAll(seed);
		// Binding port 0 and then closing the socket yields a free local port with nothing
		// listening. Every request fails, so each screen falls back to the DB.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("ipoem.server", "http://127.0.0.1:" + closed.getLocalPort());
		try {
			// The default list takes the 10 newest rows by update time, which is db33 down to
			// db24.
			List<String> main = ids(Robolectric.buildActivity(PoemListActivity.class).setup().get());
			assertEquals(10, main.size());
			assertEquals(Arrays.asList("db33", "db24"), Arrays.asList(main.get(0), main.get(9)));

			// The most-liked list takes 30 rows by goodcount, highest first: db0 (1000000) through
			// db29.
			List<String> liked = ids(list("type", "mostgood"));
			assertEquals(30, liked.size());
			assertEquals(Arrays.asList("db0", "db29"), Arrays.asList(liked.get(0), liked.get(29)));

			// The author list has every row by dbAuthor, newest first: 12 rows from db11 to db0.
			List<String> his = ids(list("type", "hispoem", "un", "dbAuthor"));
			assertEquals(12, his.size());
			assertEquals(Arrays.asList("db11", "db0"), Arrays.asList(his.get(0), his.get(11)));

			PoemListMainActivity feed = Robolectric.buildActivity(PoemListMainActivity.class).setup().get();
			// The feed's first tab uses only "normal" (even) rows, newest first. Ten of them run
			// db32, db30 and so on down to db14.
			List<CPoemItem> normal = feed.dataArrays.get(0);
			assertEquals(10, normal.size());
			assertEquals(Arrays.asList("db32", "db14"), Arrays.asList(normal.get(0).getStrPoemId(), normal.get(9).getStrPoemId()));
		} finally {
			System.setProperty("ipoem.server", "http://127.0.0.1:" + server.getPort());
		}
	}

	private static PoemListActivity open(SettingActivity setting, int cell) {
		setting.findViewById(cell).performClick();
		Intent intent = shadowOf(setting).getNextStartedActivity();
		return Robolectric.buildActivity(PoemListActivity.class, intent).setup().get();
	}

	/**
	 * Extras are read in key/value pairs, so an odd-length argument list throws when extras[i + 1]
	 * is read.
	 */
	private static PoemListActivity list(String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoemListActivity.class);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(PoemListActivity.class, intent).setup().get();
	}

	/**
	 * Sends a PUT to "poems" with a counter type such as goodcount or sharecount. The server
	 * rankings tested above depend on these counters.
	 */
	private static void vote(String poemid, String type, JSONObject user) throws Exception {
		api("PUT", "poems", "type=" + type + "&poemid=" + poemid + "&un=" + user.getString("un"));
	}

	private static String title(PoemListActivity activity) {
		return ((TextView) activity.findViewById(R.id.text_title)).getText().toString();
	}

	/**
	 * Collects only CPoemItem adapter entries, dropping the list's header and other non-poem
	 * entries.
	 */
	private static List<CPoemItem> rows(PoemListActivity activity) {
		List<CPoemItem> rows = new ArrayList<CPoemItem>();
		ListAdapter adapter = activity.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof CPoemItem) {
				rows.add((CPoemItem) adapter.getItem(i));
			}
		}
		return rows;
	}

	private static List<String> ids(PoemListActivity activity) {
		List<String> ids = new ArrayList<String>();
		for (CPoemItem row : rows(activity)) {
			ids.add(row.getStrPoemId());
		}
		return ids;
	}
}
