/*
 * Exercises the main feed screen under Robolectric against the test server. Each test first
 * creates poems through the HTTP API, then opens PoemListMainActivity and waits until the first
 * tab's XListView shows them. The helpers find that tab by its "0" tag and find a row by poem id
 * among the children that are laid out. They read ids by adapter position, skipping the header,
 * and count data rows by leaving out two adapter entries. The tests cover refresh, load more,
 * falling back to the DB when the "ipoem.server" property points nowhere, good votes, the share
 * dialog, and how a row renders.
 */
package com.jj.ipoem;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrimex.R;

import com.jj.ipoem.data.CPoemItem;
import com.lidroid.xutils.HttpUtils;

import java.io.File;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends AppTestBase {
	/**
	 * setup() runs the activity through its whole start lifecycle. Clearing the queued started
	 * activities afterwards drops any screen the launch itself opened, so later
	 * getNextStartedActivity calls see only intents from the test's own clicks.
	 */
	private static PoemListMainActivity openFeed() {
		PoemListMainActivity main = Robolectric.buildActivity(PoemListMainActivity.class).setup().get();
		shadowOf(main).clearNextStartedActivities();
		return main;
	}

	/** The first tab's list, once it shows the poem. */
	private static XListView firstTab(PoemListMainActivity main, String poemid) throws Exception {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// The list fills asynchronously, so this waits for two things: the tab view must exist,
		// and the poem's row must be laid out. Returning earlier would let rowOf give null.
		waitFor("the row of " + poemid, () -> pager.findViewWithTag("0") != null && rowOf((ListView) pager.findViewWithTag("0"), poemid) != null);
		return (XListView) pager.findViewWithTag("0");
	}

	/**
	 * Only laid-out children are scanned, and child i maps to adapter position
	 * getFirstVisiblePosition() + i. Entries that are not CPoemItem, such as the header, are
	 * skipped. The result is null when the poem is not loaded or is off screen, and firstTab's
	 * wait relies on that.
	 */
	private static View rowOf(ListView list, String poemid) {
		for (int i = 0; i < list.getChildCount(); i++) {
			Object item = list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
			if (item instanceof CPoemItem && poemid.equals(((CPoemItem) item).getStrPoemId())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The poem id of the data row at index (the list's header comes first). */
	private static String idAt(ListView list, int index) {
		// Adapter position 0 is the header, so data index 0 (the newest poem) is adapter item 1.
		return ((CPoemItem) list.getAdapter().getItem(index + 1)).getStrPoemId();
	}

	private static int rows(ListView list) {
		// Two adapter entries are not data: the header and one more. A page of 10 poems therefore
		// gives a count of 12.
		return list.getAdapter().getCount() - 2;
	}

	private static int goodCount(String poemid) throws Exception {
		// Reads the server's own goodcount from the first element of the "Poems" array in the
		// poemdetail reply. This is independent of what the screen shows.
		return api("GET", "poemdetail?poemid=" + poemid, null).getJSONArray("Poems").getJSONObject(0).getInt("goodcount");
	}

	/** Pull to refresh shows the newest, load more appends older rows, a failed refresh shows the DB rows. */
	@Test
	public void feedRefreshesLoadsMoreAndFallsBackToDb() throws Exception {
		JSONObject poet = newUser("feed");
		// The array has 13 slots so that ids[n] holds poem "Feed" + n. Slot 0 stays unused.
		String[] ids = new String[13];
		// Eleven poems are posted, one more than the 10-row page, so ids[1] only appears after
		// load more.
		for (int i = 1; i <= 11; i++) {
			ids[i] = postPoem(poet, "Feed" + i, "Content" + i).getString("poemid");
		}
		PoemListMainActivity main = openFeed();
		XListView list = firstTab(main, ids[11]);
		assertEquals(ids[11], idAt(list, 0));

		ids[12] = postPoem(poet, "Feed12", "Content12").getString("poemid");
		((Map<?, ?>) getStatic(HttpUtils.class, "cache")).clear();
		main.onRefresh(list);
		waitFor("the refreshed rows", () -> ids[12].equals(idAt(list, 0)));
		// The refreshed page holds Feed12 down to Feed3, which is 10 rows.
		assertEquals(10, rows(list));

		// Load more appends the older poems after the 10 refreshed rows, so Feed2 lands at index
		// 10 and Feed1 at index 11.
		main.onLoadMore(list);
		waitFor("the older rows", () -> rows(list) > 10);
		assertEquals(ids[2], idAt(list, 10));
		assertEquals(ids[1], idAt(list, 11));

		// Port 1 on loopback has no listener, so the refresh fails. The finally block restores the
		// test server's port so later tests are unaffected.
		System.setProperty("ipoem.server", "http://127.0.0.1:1");
		try {
			main.onRefresh(list);
			// After the failed request the list is rebuilt from the DB, and the count drops from
			// 12 back to the 10-row limit.
			waitFor("the rows from the DB", () -> rows(list) == 10);
		} finally {
			System.setProperty("ipoem.server", "http://127.0.0.1:" + server.getPort());
		}
		// The DB fallback shows the same 10 newest poems as the refreshed page: Feed12 first and
		// Feed3 at index 9.
		assertEquals(ids[12], idAt(list, 0));
		assertEquals(ids[3], idAt(list, 9));
	}

	/** A good vote from a feed row and then from the poem's detail screen reaches the server. */
	@Test
	public void goodVoteInFeedAndOnDetail() throws Exception {
		String id = postPoem(newUser("voted"), "VoteTitle", "VoteContent").getString("poemid");
		PoemListMainActivity main = openFeed();
		XListView list = firstTab(main, id);
		// The toast is asserted right after the click, without waiting. The vote reaching the
		// server and the row's count text changing are awaited together.
		rowOf(list, id).findViewById(R.id.goodMark).performClick();
		assertEquals("阳春白雪!!!", ShadowToast.getTextOfLatestToast());
		waitFor("the feed vote", () -> goodCount(id) == 1
				&& "1".equals(((TextView) rowOf(list, id).findViewById(R.id.goodcount)).getText().toString()));

		// Clicking the row starts DetailActivity, which carries the whole CPoemItem as the
		// serializable extra "poemitem".
		rowOf(list, id).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(id, ((CPoemItem) intent.getSerializableExtra("poemitem")).getStrPoemId());
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		// A non-null commentArray is the sign that the detail screen has finished loading.
		waitFor("the detail", () -> detail.commentArray != null);
		ListView detailList = detail.getListView();
		// Subtracting the first visible position turns adapter position 1 into a child index. That
		// row's goodMark is clicked for the second vote, which takes the server count from 1 to 2.
		detailList.getChildAt(1 - detailList.getFirstVisiblePosition()).findViewById(R.id.goodMark).performClick();
		waitFor("the detail vote", () -> goodCount(id) == 2);
	}

	/** The share dialog saves the poem's picture to the gallery and shares to WeChat and QQ. */
	@Test
	public void shareSavesPictureAndSharesToWeChatAndQQ() throws Exception {
		String id = postPoem(newUser("shared"), "ShareTitle", "ShareContent").getString("poemid");
		XListView list = firstTab(openFeed(), id);

		AlertDialog dialog = openShareDialog(list, id);
		// Saving closes the dialog, shows its toast, and writes exactly one non-empty .jpg into
		// the "iPoem" folder under the public Pictures directory.
		dialog.findViewById(R.id.save_text).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "iPoem").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);

		// A new dialog is opened for each share because the previous one is gone. The outcome
		// toasts arrive asynchronously, so they are awaited rather than asserted.
		openShareDialog(list, id).findViewById(R.id.wichat_textview).performClick();
		waitFor("the WeChat outcome", () -> "WEIXIN 分享成功啦".equals(ShadowToast.getTextOfLatestToast()));
		openShareDialog(list, id).findViewById(R.id.qq_image).performClick();
		waitFor("the QQ outcome", () -> "QQ 分享成功啦".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * The helper taps the row's shareMark and returns the newest AlertDialog, failing at once if
	 * it is not showing.
	 */
	private static AlertDialog openShareDialog(ListView list, String id) {
		rowOf(list, id).findViewById(R.id.shareMark).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** A row's date line by channel, and a negative count shown as "?". */
	@Test
	public void rowDateLineByChannelAndUnknownCount() {
		// A bare item with no channel, update time or counts shows "?" for both the date line and
		// the good count.
		CPoemItem item = new CPoemItem("unknown");
		// The first call passes no convertView and builds a new row. Later calls pass that row
		// back, which checks that reusing a view rebinds it.
		View row = PoemListItemViewHolder.getView(item, 0, null, null);
		assertEquals("?", text(row, R.id.dateLine));
		assertEquals("?", text(row, R.id.goodcount));
		item.setStrChannel("normal");
		// The update time is in seconds. Setting it 7200 s in the past on the "normal" channel
		// yields the relative "2 hours" text.
		item.setStrUpdate((int) (System.currentTimeMillis() / 1000) - 7200);
		assertEquals("2小时前", text(PoemListItemViewHolder.getView(item, 0, row, null), R.id.dateLine));
		// For these channels the date line shows the channel's label instead of a time.
		String[][] channels = { { "tangshi", "唐诗" }, { "songci", "宋词" }, { "shicizaixian", "诗词在线" } };
		for (String[] channel : channels) {
			item.setStrChannel(channel[0]);
			assertEquals(channel[1], text(PoemListItemViewHolder.getView(item, 0, row, null), R.id.dateLine));
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
