/*
 * Robolectric tests of the account flows against the backend server that AppTestBase starts:
 * password login, WeChat and QQ sign-in, registration, the settings screen with logout and
 * nickname change, and the "New" badges. Each test drives real activities by typing into EditTexts
 * and clicking views, then checks toasts, CUser, SharedPreferences or the backend read through
 * api(). Results that need a request are awaited with waitFor, while refusals asserted right after
 * a click are expected to happen without any request.
 */
package com.jj.ipoem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.solrimex.R;

import com.jauker.widget.BadgeView;
import com.jj.base.common.BaseApplication;
import com.jj.base.common.Util;
import com.jj.ipoem.data.CUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {
	/** A short or wrong password is refused; the right one logs in and opens the profile guide. */
	@Test
	public void loginWithPasswordOpensProfileGuide() throws Exception {
		// Names built from nanoTime modulo 10^8 keep repeated registrations on the shared server
		// from colliding.
		String un = "login" + System.nanoTime() % 100000000;
		// The account is created straight on the backend, so the activity only has to log in.
		api("POST", "usersregister", "un=" + un + "&pw=pass12");
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.userNameEditText, un);
		// An empty password is refused locally: its toast is asserted right after the click, with
		// no wait.
		type(login, R.id.passwordEditText, "");
		login.findViewById(R.id.loginButton).performClick();
		assertEquals(login.getString(R.string.login_invalid_password), ShadowToast.getTextOfLatestToast());
		type(login, R.id.passwordEditText, "wrong1");
		login.findViewById(R.id.loginButton).performClick();
		// A wrong password needs a server round trip, so the test waits for the failure toast
		// before checking that nobody is logged in.
		waitFor("the refusal", () -> login.getString(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(CUser.getInstance().isLogIn());
		type(login, R.id.passwordEditText, "pass12");
		login.findViewById(R.id.loginButton).performClick();
		waitFor("the login", () -> CUser.getInstance().isLogIn());
		assertEquals(un, CUser.getInstance().un);
		assertGuideStarted(login);
		// The login is persisted under "selfUserInfo", and no password, plain or hashed, may be
		// kept there.
		SharedPreferences saved = login.getSharedPreferences("selfUserInfo", 0);
		assertEquals(un, saved.getString("un", null));
		assertFalse(saved.contains("pw") || saved.contains("pw_md5"));
	}

	/** WeChat and QQ sign-ins log in with the platform's account, which the backend keeps. */
	@Test
	public void weChatAndQqLoginUseThePlatformAccount() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The test expects this click to log in as "weixin_standin_openid" with platform "wichat".
		login.findViewById(R.id.wichatButton).performClick();
		waitFor("the WeChat login", () -> CUser.getInstance().isLogIn());
		CUser self = CUser.getInstance();
		assertEquals("weixin_standin_openid", self.un);
		assertEquals("wichat", self.platform);
		// Posting the same name and platform to users returns the stored record, and a uk equal to
		// the app's shows the backend kept the account from the sign-in.
		JSONObject kept = api("POST", "users", "un=weixin_standin_openid&nickname=x&headurl=&platform=wichat");
		assertEquals(self.uk, kept.getJSONArray("Datas").getJSONObject(0).getString("uk"));
		// Logging out first keeps the QQ wait from passing on the WeChat login.
		self.logout();
		login.findViewById(R.id.qqButton).performClick();
		waitFor("the QQ login", () -> CUser.getInstance().isLogIn());
		assertEquals("qq_standin_openid", CUser.getInstance().un);
		assertEquals("qq", CUser.getInstance().platform);
	}

	/** Passwords that differ and a taken name are refused; a registration logs in and opens the profile guide. */
	@Test
	public void registerChecksPasswordsAndOpensProfileGuide() throws Exception {
		String un = "reg" + System.nanoTime() % 100000000;
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.userNameEditText, un);
		type(register, R.id.passwordEditText, "pass12");
		type(register, R.id.passwordEditText2, "pass13");
		register.findViewById(R.id.registerButton).performClick();
		// Differing passwords are refused locally, so the toast is read at once.
		assertEquals(register.getString(R.string.register_difference_pw), ShadowToast.getTextOfLatestToast());
		type(register, R.id.passwordEditText2, "pass12");
		register.findViewById(R.id.registerButton).performClick();
		waitFor("the registration", () -> CUser.getInstance().isLogIn());
		assertEquals(un, CUser.getInstance().un);
		// Looking the user up with the MD5 of "pass12" must give no error, which ties the stored
		// account to that password.
		assertFalse(api("GET", "users/" + un + "?pw=" + Util.stringToMD5("pass12"), null).getBoolean("Error"));
		assertGuideStarted(register);
		// A second screen registering the same name must end with the failure toast.
		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(again, R.id.userNameEditText, un);
		type(again, R.id.passwordEditText, "pass12");
		type(again, R.id.passwordEditText2, "pass12");
		again.findViewById(R.id.registerButton).performClick();
		waitFor("the taken name refused", () -> again.getString(R.string.register_fail).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Settings show login state, nickname and unread count; logout needs a confirm. */
	@Test
	public void settingsShowAccountAndLogOutAfterConfirm() throws Exception {
		JSONObject user = newUser("set");
		// The nickname is set on the backend with un and uk, and the updated record becomes the
		// logged-in user.
		user = api("PUT", "users/", "un=" + user.getString("un") + "&uk=" + user.getString("uk") + "&nickname=SetNick")
				.getJSONArray("Datas").getJSONObject(0);
		logIn(user);
		final List<String> sent = new ArrayList<String>();
		// Counts LogoutAction broadcasts on the app's local manager; exactly one must be sent per
		// logout.
		BaseApplication.getBroadcastManager().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent.getAction());
			}
		}, new IntentFilter("LogoutAction"));
		// The "badage" extra carries the unread count, 3 here, that the message cell's badge must
		// show.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class).putExtra("badage", 3);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		assertEquals(settings.getString(R.string.setting_login_yes), cellText(settings, R.id.my_acount));
		assertEquals("SetNick", cellText(settings, R.id.my_nickname));
		BadgeView unread = badgeOf(settings.findViewById(R.id.my_message).findViewById(R.id.textViewRight));
		assertEquals("3", unread.getText().toString());
		assertEquals(View.VISIBLE, unread.getVisibility());

		settings.findViewById(R.id.logout).performClick();
		// Idling lets the confirm dialog appear before its button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling again runs the logout's updates before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(CUser.getInstance().isLogIn());
		assertEquals(1, sent.size());
		// After logout the account cell shows the logged-out text, and the logout button and
		// unread badge are hidden.
		assertEquals(settings.getString(R.string.setting_login_no), cellText(settings, R.id.my_acount));
		assertEquals(View.GONE, settings.findViewById(R.id.logout).getVisibility());
		assertEquals(View.GONE, unread.getVisibility());
	}

	/** An empty nickname is refused; a new one reaches the backend and CUser. */
	@Test
	public void nicknameChangeFromSettingsReachesBackend() throws Exception {
		JSONObject user = newUser("nick");
		logIn(user);
		final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		rename(settings, "");
		// Waited for rather than read at once, so the refusal may arrive through a request.
		waitFor("the refusal", () -> settings.getString(R.string.setting_resetnick_fail).equals(ShadowToast.getTextOfLatestToast()));
		rename(settings, "NewNick");
		waitFor("the new nickname", () -> "NewNick".equals(CUser.getInstance().nickname));
		assertEquals("NewNick", cellText(settings, R.id.my_nickname));
		// Reading the record back with the registration's pw_md5 checks the nickname on the
		// server, not only the local copy.
		JSONObject saved = api("GET", "users/" + user.getString("un") + "?pw=" + user.getString("pw_md5"), null);
		assertEquals("NewNick", saved.getJSONArray("Datas").getJSONObject(0).getString("nickname"));
	}

	/** Settings' background cell and the main settings button show "New" until this version's settings were opened. */
	@Test
	public void newMarksShowUntilSettingsOfThisVersionWereOpened() throws Exception {
		// With no settingLastopen version stored, both marks show; storing the current version
		// name under that key hides them.
		assertNewMarks(View.VISIBLE);
		RuntimeEnvironment.getApplication().getSharedPreferences("settingLastopen", Context.MODE_PRIVATE).edit()
				.putString("settingLastopen", Util.getVersionName(RuntimeEnvironment.getApplication())).commit();
		assertNewMarks(View.GONE);
	}

	private static void assertNewMarks(int visibility) {
		// Fresh screens are built on each call, since each badge is read right after its screen is
		// set up.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		BadgeView cell = (BadgeView) settings.findViewById(R.id.bg_setting).findViewById(R.id.bgcell_badge);
		PoemListMainActivity main = Robolectric.buildActivity(PoemListMainActivity.class).setup().get();
		BadgeView button = badgeOf(main.findViewById(R.id.imagebutton_forward));
		for (BadgeView badge : new BadgeView[] {cell, button}) {
			assertEquals(visibility, badge.getVisibility());
			if (visibility == View.VISIBLE) {
				// The text is checked only when the badge is visible.
				assertEquals("New", badge.getText().toString());
			}
		}
	}

	private static void assertGuideStarted(Activity from) {
		// The guide must be the next activity started from the given screen, with
		// guideToUserCenter set.
		Intent guide = shadowOf(from).getNextStartedActivity();
		assertEquals(UserCenterMeActivity.class.getName(), guide.getComponent().getClassName());
		assertTrue(guide.getBooleanExtra("guideToUserCenter", false));
	}

	private static void rename(SettingActivity settings, String name) {
		// Tapping the nickname cell opens a dialog whose EditText has id edittext; the positive
		// button submits it.
		settings.findViewById(R.id.my_nickname).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edittext)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String cellText(Activity activity, int cell) {
		// Setting cells keep their value text in a child with id textViewRight.
		return ((TextView) activity.findViewById(cell).findViewById(R.id.textViewRight)).getText().toString();
	}

	/** The badge BadgeView.setTargetView lays next to the target. */
	private static BadgeView badgeOf(View target) {
		ViewGroup frame = (ViewGroup) target.getParent();
		// The badge is taken as the last child of the target's parent.
		return (BadgeView) frame.getChildAt(frame.getChildCount() - 1);
	}
}
