/*
 * Robolectric tests of the poem detail screen. Each test seeds a poem and its likes, shares, tags
 * or comments straight through the backend api, opens DetailActivity with a "poemid" extra, and
 * checks list rows or the backend after clicks. The helpers rely on fixed row positions: 1 the
 * poem with title and counts, 3 the likers, 4 the sharers, 5 the tags, 6 the first comment. Rows
 * are scrolled into view before being read, because a ListView only has children for visible
 * positions.
 */
package com.jj.ipoem;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrimex.R;

import com.jj.base.common.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends AppTestBase {
	/** Opens the detail by poem id, as a message does, and waits for the server's answer. */
	private static DetailActivity openDetail(String poemid) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("poemid", poemid);
		intent.putExtras(bundle);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		// A non-null goodArray marks the server answer as handled; reading it here needs the field
		// to stay visible to this package.
		waitFor("the detail", () -> detail.goodArray != null);
		return detail;
	}

	/** The row at position, scrolled into view. */
	private static View row(DetailActivity detail, int position) {
		ListView list = detail.getListView();
		// Selecting and idling lays out rows around the position.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// Children are only the visible rows, so the index is the position minus the first visible
		// one.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * Collects every TextView depth-first; Buttons and EditTexts are TextView subclasses, so they
	 * are collected too.
	 */
	private static List<TextView> texts(View view, List<TextView> found) {
		if (view instanceof TextView) {
			found.add((TextView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	private static List<String> strings(View view) {
		List<String> strings = new ArrayList<String>();
		for (TextView text : texts(view, new ArrayList<TextView>())) {
			strings.add(text.getText().toString());
		}
		return strings;
	}

	private static TextView tagView(DetailActivity detail, String tag) {
		// Tags are found by text among row 5's TextViews, which is also how the "+" entry is
		// reached.
		for (TextView text : texts(row(detail, 5), new ArrayList<TextView>())) {
			if (text.getText().toString().equals(tag)) {
				return text;
			}
		}
		throw new AssertionError("no tag " + tag);
	}

	private static JSONObject poemDetail(String poemid) throws Exception {
		return api("GET", "poemdetail?poemid=" + poemid, null);
	}

	/**
	 * The count of a tag in poemdetail's Tags array, 0 when the tag is absent.
	 */
	private static int tagCount(String poemid, String tag) throws Exception {
		JSONArray tags = poemDetail(poemid).getJSONArray("Tags");
		for (int i = 0; i < tags.length(); i++) {
			if (tags.getJSONObject(i).getString("tagstring").equals(tag)) {
				return tags.getJSONObject(i).getInt("tagcount");
			}
		}
		return 0;
	}

	/** The detail opened by poem id shows the poem, its likes, shares, tags and comments. */
	@Test
	public void detailByPoemIdShowsPoemLikesSharesTagsAndComments() throws Exception {
		String id = postPoem(newUser("author"), "DetailTitle", "DetailContent").getString("poemid");
		JSONObject fan = newUser("fan");
		JSONObject sharer = newUser("sharer");
		// One like and one share through PUT poems with type goodcount and sharecount, so each
		// count shown should be 1.
		api("PUT", "poems", "type=goodcount&poemid=" + id + "&un=" + fan.getString("un"));
		api("PUT", "poems", "type=sharecount&poemid=" + id + "&un=" + sharer.getString("un"));
		api("POST", "tags", "poemid=" + id + "&tag=DetailTag");
		api("POST", "comments", "uk=" + fan.getString("uk") + "&author=" + fan.getString("un") + "&poemid=" + id + "&content=DetailComment");

		DetailActivity detail = openDetail(id);
		assertEquals("DetailTitle", ((TextView) row(detail, 1).findViewById(R.id.title)).getText().toString());
		assertEquals("1", ((TextView) row(detail, 1).findViewById(R.id.goodcount)).getText().toString());
		assertEquals("1", ((TextView) row(detail, 1).findViewById(R.id.sharecount)).getText().toString());
		// The likers row and the sharers row must list the seeded users' names.
		assertTrue(strings(row(detail, 3)).contains(fan.getString("un")));
		assertTrue(strings(row(detail, 4)).contains(sharer.getString("un")));
		assertTrue(strings(row(detail, 5)).contains("DetailTag"));
		assertEquals("DetailComment", ((TextView) row(detail, 6).findViewById(R.id.contentText)).getText().toString());
		assertEquals(fan.getString("un"), ((TextView) row(detail, 6).findViewById(R.id.authorText)).getText().toString());
	}

	/** Commenting needs a login, an empty comment is refused, a comment is posted and shown first. */
	@Test
	public void commentNeedsLoginRefusesEmptyAndPosts() throws Exception {
		String id = postPoem(newUser("commented"), "CommentTitle", "CommentContent").getString("poemid");
		DetailActivity detail = openDetail(id);
		Button send = (Button) detail.findViewById(R.id.send_sms);
		send.performClick();
		// Without a login, sending starts LoginActivity instead of posting.
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		JSONObject reader = newUser("reader");
		logIn(reader);
		send.performClick();
		// An empty input is refused locally, so the toast is checked with no wait.
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		EditText input = (EditText) detail.findViewById(R.id.input_sms);
		input.setText("NiceComment");
		send.performClick();
		waitFor("the comment", () -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		// On success the input is cleared and the new comment takes row 6, the first comment's
		// place.
		assertEquals("", input.getText().toString());
		assertEquals("NiceComment", ((TextView) row(detail, 6).findViewById(R.id.contentText)).getText().toString());
		// The server's first comment must be the new one, with the reader as author.
		JSONObject comment = poemDetail(id).getJSONArray("Comments").getJSONObject(0);
		assertEquals("NiceComment", comment.getString("content"));
		assertEquals(reader.getString("un"), comment.getString("author"));
	}

	/** A comment posted after the detail failed to load is still shown first. */
	@Test
	public void commentIsShownAfterDetailFailedToLoad() throws Exception {
		String id = postPoem(newUser("unloaded"), "UnloadedTitle", "UnloadedContent").getString("poemid");
		// Nothing listens on port 1, so the detail load fails; the real address is restored before
		// commenting.
		System.setProperty("ipoem.server", "http://127.0.0.1:1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("poemid", id);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		waitFor("the failed detail", () -> detail.getString(R.string.text_network_fail).equals(ShadowToast.getTextOfLatestToast()));
		System.setProperty("ipoem.server", "http://127.0.0.1:" + server.getPort());
		logIn(newUser("reader"));
		((EditText) detail.findViewById(R.id.input_sms)).setText("LateComment");
		detail.findViewById(R.id.send_sms).performClick();
		waitFor("the comment", () -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		// The comment must still land in row 6 although the comment list was never loaded.
		assertEquals("LateComment", ((TextView) row(detail, 6).findViewById(R.id.contentText)).getText().toString());
	}

	/** An existing tag counts once however often it is tapped; "+" adds a preset tag. */
	@Test
	public void tagOnceByTapAndFromPresetList() throws Exception {
		String id = postPoem(newUser("tagged"), "TagTitle", "TagContent").getString("poemid");
		api("POST", "tags", "poemid=" + id + "&tag=OldTag");
		DetailActivity detail = openDetail(id);
		tagView(detail, "OldTag").performClick();
		// The first tap raises the count from 1 to 2.
		waitFor("the tag vote", () -> tagCount(id, "OldTag") == 2);
		// A second tap must not count again, which the final check for 2 confirms.
		tagView(detail, "OldTag").performClick();

		tagView(detail, "+").performClick();
		AlertDialog presets = ShadowAlertDialog.getLatestAlertDialog();
		// The preset at index 3 is expected to add the tag "文艺" once.
		shadowOf(presets).clickOnItem(3);
		waitFor("the preset tag", () -> "标签添加成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, tagCount(id, "文艺"));
		assertEquals(2, tagCount(id, "OldTag"));
	}

	/** user001 deletes a poem after confirming. */
	@Test
	public void user001DeletesPoemAfterConfirm() throws Exception {
		String id = postPoem(newUser("doomed"), "DeleteTitle", "DeleteContent").getString("poemid");
		JSONObject admin = api("POST", "usersregister", "un=user001&pw=secret");
		// Registering user001 fails when an earlier test on this server already did, so the
		// existing record is fetched with the MD5 password instead.
		if (admin.optBoolean("Error")) {
			admin = api("GET", "users/user001?pw=" + Util.stringToMD5("secret"), null);
		}
		logIn(admin.getJSONArray("Datas").getJSONObject(0));
		DetailActivity detail = openDetail(id);
		Button delete = (Button) detail.findViewById(R.id.button_forward);
		// For user001 the forward button shows this text and deletes the poem.
		assertEquals("删除", delete.getText().toString());
		delete.performClick();
		// Idling shows the confirm dialog before its positive button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the deletion", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		// After deletion poemdetail must return an empty Poems array.
		assertEquals(0, poemDetail(id).getJSONArray("Poems").length());
	}
}
