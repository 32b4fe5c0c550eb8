/*
 * Tests notifications, the unread badge, private chat, the web pages, Back on the main screen, and
 * the notification sentences. Most tests log in one user, then have a second user act on them
 * through the API: like, follow, message, comment. After that they open MessageActivity,
 * PoemListMainActivity or IMActivity and check what the screen shows or which activity it starts.
 * Other tests call parseSuccess directly or seed CMessage rows into the DB. The helpers build
 * CMessage fixtures, find a row by message type, test a bold typeface, and locate the BadgeView
 * next to the forward button.
 */
package com.jj.ipoem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrimex.R;

import com.jauker.widget.BadgeView;
import com.jj.base.activity.BaseWebActivity;
import com.jj.base.common.Util;
import com.jj.ipoem.data.CMessage;
import com.jj.ipoem.data.CUser;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageTest extends AppTestBase {
	/** Notifications come from the server, stay in the DB, show bold, and open chat, profile or poem. */
	@Test
	public void myMessagesAreStoredShownBoldAndOpenChatProfileOrPoem() throws Exception {
		JSONObject me = newUser("me"), fan = newUser("fan");
		logIn(me);
		String poemid = postPoem(me, "Liked" + System.nanoTime(), "lines").getString("poemid");
		// The fan's uk is added to the follow, message and comment calls. The like call is sent
		// without it.
		String key = "&uk=" + fan.getString("uk");
		api("PUT", "poems", "type=goodcount&un=" + un(fan) + "&poemid=" + poemid);
		api("POST", "usersrelation", "from=" + un(fan) + "&to=" + un(me) + key);
		api("POST", "message", "from=" + un(fan) + "&to=" + un(me) + "&content=hello" + key);
		api("POST", "comments", "author=" + un(fan) + "&poemid=" + poemid + "&content=nice" + key);

		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ListView list = messages.getListView();
		// After the four rows appear, the test also checks that all four were saved to the DB
		// under the fan's un.
		waitFor("the four notifications", () -> list.getAdapter().getCount() == 4);
		assertEquals(4, messages.getDb().findAll(Selector.from(CMessage.class).where(WhereBuilder.b("strSupportUn", "=", un(fan)))).size());
		// The new comment notification is unread, so its text is bold.
		assertTrue(bold(row(list, "commentcount")));

		// Each message type opens its own screen: a message opens IMActivity with the sender as a
		// CUser, a follow opens the profile, and a like opens DetailActivity with a "poemid"
		// string extra.
		row(list, "message").performClick();
		Intent chat = shadowOf(messages).getNextStartedActivity();
		assertEquals(IMActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(un(fan), ((CUser) chat.getSerializableExtra("user")).un);
		row(list, "newfollower").performClick();
		assertEquals(UserCenterActivity.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());
		row(list, "goodcount").performClick();
		Intent poem = shadowOf(messages).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), poem.getComponent().getClassName());
		assertEquals(poemid, poem.getStringExtra("poemid"));
	}

	/** The settings button's badge counts the unread notifications; loading my messages resets it. */
	@Test
	public void mainBadgeCountsUnreadUntilMessagesAreLoaded() throws Exception {
		JSONObject me = newUser("me"), fan = newUser("fan");
		logIn(me);
		String poemid = postPoem(me, "Voted" + System.nanoTime(), "lines").getString("poemid");
		api("PUT", "poems", "type=goodcount&un=" + un(fan) + "&poemid=" + poemid);
		api("PUT", "poems", "type=badcount&un=" + un(fan) + "&poemid=" + poemid);
		// The good vote, the bad vote and the message make three unread notifications, so the
		// badge shows "3".
		api("POST", "message", "from=" + un(fan) + "&to=" + un(me) + "&content=hi&uk=" + fan.getString("uk"));

		BadgeView badge = badge(Robolectric.buildActivity(PoemListMainActivity.class).setup().get());
		waitFor("the unread count", () -> badge.getVisibility() == View.VISIBLE && "3".equals(badge.getText().toString()));
		// Loading my messages in another activity resets the badge on the main screen that is
		// already open, so its type is no longer the number type.
		Robolectric.buildActivity(MessageActivity.class).setup();
		waitFor("the badge reset", () -> badge.type != BadgeView.BadgeType.E_Number);
		assertNotEquals("3", badge.getText().toString());
	}

	/** Private chat shows DB then server history, refuses empty text and sends; feedback goes to the staff account. */
	@Test
	public void chatShowsHistoryRefusesEmptyTextAndSends() throws Exception {
		JSONObject me = newUser("me"), peer = newUser("peer");
		logIn(me);
		api("POST", "message", "from=" + un(peer) + "&to=" + un(me) + "&content=fromserver&uk=" + peer.getString("uk"));
		// This DB row gets update time 1 so that it is the only history the chat can show before
		// it reaches the server.
		CMessage stored = new CMessage("db" + System.nanoTime());
		stored.strMessageType = "message";
		stored.strSupportUn = un(peer);
		stored.strAuthorUn = un(me);
		stored.strTitle = "fromdb";
		stored.strUpdateat = 1;
		DbUtils.create(RuntimeEnvironment.getApplication()).saveOrUpdateAll(Arrays.asList(stored));
		CUser user = new CUser();
		user.un = un(peer);

		ActivityController<IMActivity> controller = Robolectric.buildActivity(IMActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), IMActivity.class).putExtra("user", user)).create();
		IMActivity chat = controller.get();
		// Right after create(), and before the later lifecycle steps, the chat shows the DB row.
		assertEquals("fromdb", chatText(chat, 0));
		controller.start().postCreate(null).resume().visible();
		// Once the server answers, the list holds only the server's message: the DB row is
		// replaced, not joined.
		waitFor("the server history", () -> chat.getListView().getAdapter().getCount() == 1 && "fromserver".equals(chatText(chat, 0)));

		// Sending with empty input shows only the im_empty toast. The send helper then relies on a
		// successful send clearing the input.
		chat.findViewById(R.id.send_sms).performClick();
		assertEquals(chat.getString(R.string.im_empty), ShadowToast.getTextOfLatestToast());
		send(chat, "hello peer");
		assertTrue(chatOnServer(me, un(peer)).contains("hello peer"));

		IMActivity feedback = Robolectric.buildActivity(IMActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), IMActivity.class).putExtra("feedback", true)).setup().get();
		assertEquals(feedback.getString(R.string.setting_xiaobian_feedback), title(feedback));
		send(feedback, "a suggestion");
		assertTrue(chatOnServer(me, "staff001").contains("a suggestion"));
	}

	/** About and operator pages load their asset pages; the operator button opens login, then feedback chat. */
	@Test
	public void aboutAndOperatorPagesAndFeedbackButton() throws Exception {
		BaseWebActivity about = web("about");
		// The "about" type loads about.html from the assets, with the title set to the app name
		// plus the version name.
		assertEquals("file:///android_asset/about.html", shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(about.getString(R.string.app_name) + " " + Util.getVersionName(about), title(about));

		// The type key is "operater", as the activity expects it.
		BaseWebActivity operator = web("operater");
		assertEquals("file:///android_asset/operate.html", shadowOf((WebView) operator.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(operator.getString(R.string.text_operate), title(operator));
		assertEquals(View.VISIBLE, operator.findViewById(R.id.imagebutton_forward).getVisibility());
		// Without a login the forward button opens LoginActivity. After logIn, the same activity
		// instance opens the feedback chat, so the login state is read at click time.
		operator.findViewById(R.id.imagebutton_forward).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(operator).getNextStartedActivity().getComponent().getClassName());
		logIn(newUser("op"));
		operator.findViewById(R.id.imagebutton_forward).performClick();
		Intent feedback = shadowOf(operator).getNextStartedActivity();
		assertEquals(IMActivity.class.getName(), feedback.getComponent().getClassName());
		assertTrue(feedback.getBooleanExtra("feedback", false));
	}

	/** The first Back on the main screen only warns (the second would end the process). */
	@Test
	public void firstBackOnMainScreenOnlyWarns() throws Exception {
		PoemListMainActivity main = Robolectric.buildActivity(PoemListMainActivity.class).setup().get();
		// The Back key is consumed (true) and shows the exit hint, but the activity does not
		// finish.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(main.getString(R.string.press_home_and_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	/** parseSuccessNotifylist adds every reported type into one badge number; a reply with no Results counts none. */
	@Test
	public void badgeAddsEveryNotificationType() throws Exception {
		PoemListMainActivity main = Robolectric.buildActivity(PoemListMainActivity.class).setup().get();
		String[] types = {"goodcount", "badcount", "sharecount", "commentcount", "message", "postpoem", "newfollower"};
		JSONArray results = new JSONArray();
		// The seven types get counts 1 to 7, which add up to 28 on one badge.
		for (int i = 0; i < types.length; i++) {
			results.put(new JSONObject().put("type", types[i]).put("typecount", i + 1));
		}
		main.parseSuccess("tag_notifylist", null, new JSONObject().put("Results", results));
		assertEquals(28, badge(main).getBadgeCount());
		assertEquals(View.VISIBLE, badge(main).getVisibility());
		// A reply with no "Results" clears the number rather than keeping 28.
		main.parseSuccess("tag_notifylist", null, new JSONObject());
		assertNotEquals(BadgeView.BadgeType.E_Number, badge(main).type);
	}

	/** MessageAdapter bolds only rows newer than the stored messageUpTo. */
	@Test
	public void onlyMessagesNewerThanStoredCutoffAreBold() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The cutoff is stored as the string "1000". A message at 1005 is newer, and one at
		// exactly 1000 is not, so the comparison is strict.
		app.getSharedPreferences("message", Context.MODE_PRIVATE).edit().putString("messageUpTo", "1000").commit();
		CMessage newer = message("goodcount", "fan", null), older = message("goodcount", "fan", null);
		newer.strMessageId = "newer";
		newer.strUpdateat = 1005;
		older.strMessageId = "older";
		older.strUpdateat = 1000;
		DbUtils.create(app).saveOrUpdateAll(Arrays.asList(newer, older));
		ListView list = Robolectric.buildActivity(MessageActivity.class).setup().get().getListView();
		// Rows are ordered newest first, so position 0 is the 1005 message.
		assertTrue(bold(list.getAdapter().getView(0, null, list)));
		assertFalse(bold(list.getAdapter().getView(1, null, list)));
	}

	/** CMessage.getSentense per type. */
	@Test
	public void sentencePerMessageType() {
		// The staff account gets its own reply sentence. When the nick is null, as for
		// newfollower, the sender's un appears instead. An unknown type keeps only the nick and
		// the poem title.
		assertEquals("小编回复了你的反馈", message("message", "staff001", "小编").getSentense());
		assertEquals("Fan 给你发了私信", message("message", "fan", "Fan").getSentense());
		assertEquals("Fan 发布了新诗《T》", message("postpoem", "fan", "Fan").getSentense());
		assertEquals("fan 关注了你", message("newfollower", "fan", null).getSentense());
		assertEquals("Fan 赞了你的诗《T》", message("goodcount", "fan", "Fan").getSentense());
		assertEquals("Fan 评论了你的诗《T》", message("commentcount", "fan", "Fan").getSentense());
		assertEquals("Fan 你的诗《T》", message("unknown", "fan", "Fan").getSentense());
	}

	private static String un(JSONObject user) throws Exception {
		return user.getString("un");
	}

	/**
	 * Every fixture shares the id "m", so callers that save more than one set distinct ids first.
	 */
	private static CMessage message(String type, String from, String nick) {
		CMessage message = new CMessage("m");
		message.strMessageType = type;
		message.strSupportUn = from;
		message.strSupportNick = nick;
		message.strTitle = "T";
		message.strUpdateat = 1;
		return message;
	}

	/**
	 * Builds a fresh view for the first row of the given type, or fails the test if no row has
	 * that type.
	 */
	private static View row(ListView list, String type) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((CMessage) list.getAdapter().getItem(i)).strMessageType.equals(type)) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError("no " + type + " row");
	}

	/**
	 * A null typeface counts as not bold.
	 */
	private static boolean bold(View row) {
		Typeface typeface = ((TextView) row.findViewById(R.id.contentView)).getTypeface();
		return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
	}

	/**
	 * The badge is found as a sibling of the forward button inside that button's parent.
	 */
	private static BadgeView badge(Activity main) {
		ViewGroup frame = (ViewGroup) main.findViewById(R.id.imagebutton_forward).getParent();
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof BadgeView) {
				return (BadgeView) frame.getChildAt(i);
			}
		}
		throw new AssertionError("no badge");
	}

	private static String chatText(IMActivity chat, int position) {
		ListView list = chat.getListView();
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.imcontent)).getText().toString();
	}

	private static void send(IMActivity chat, String text) throws Exception {
		EditText input = (EditText) chat.findViewById(R.id.input_sms);
		input.setText(text);
		chat.findViewById(R.id.send_sms).performClick();
		waitFor("the sent message", () -> input.getText().length() == 0);
	}

	private static String chatOnServer(JSONObject me, String to) throws Exception {
		// The "Datas" array is turned into a string, so callers check for a substring instead of
		// parsing each message.
		return api("GET", "message?uk=" + me.getString("uk") + "&from=" + un(me) + "&to=" + to, null).getJSONArray("Datas").toString();
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.text_title)).getText().toString();
	}

	private static BaseWebActivity web(String type) {
		return Robolectric.buildActivity(BaseWebActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BaseWebActivity.class).putExtra("type", type)).setup().get();
	}
}
