/*
 * Tests the profile screens: viewing another user and following, unfollowing, chatting or viewing
 * their avatar, and editing one's own profile. Users and relations are set up through the HTTP API
 * first. The screens are then built with a CUser extra, and the results are checked both on screen
 * and against the server. Edits go through EditActivity, which each profile cell opens and which
 * Back closes. The image helper maps a visible ImageView to the resource its drawable came from,
 * giving 0 while the view is hidden, so waits also cover the time before the follow state loads.
 */
package com.jj.ipoem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrimex.R;

import com.jj.ipoem.data.CUser;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {
	/** Another user's profile: view, follow and unfollow, their poems, chat, their avatar. */
	@Test
	public void otherProfileFollowPoemsChatAndAvatar() throws Exception {
		final JSONObject me = newUser("fan");
		logIn(me);
		// The avatar URL points at a port with no listener. The test only checks that clicking the
		// header passes this URL to an ACTION_VIEW intent.
		final JSONObject him = profile(newUser("poet"), "nickname=Poet&sign=Hello&headurl=http://127.0.0.1:1/h.jpg");
		UserCenterActivity uc = open(him);
		assertEquals("Poet", ((TextView) uc.findViewById(R.id.uc_name)).getText().toString());
		assertEquals("Hello", ((TextView) uc.findViewById(R.id.uc_sign).findViewById(R.id.textViewRight)).getText().toString());
		final ImageView action = (ImageView) uc.findViewById(R.id.uc_action);
		waitFor("the follow button", () -> image(action) == R.drawable.uc_follow);
		action.performClick();
		waitFor("the follow", () -> image(action) == R.drawable.uc_unfollow);
		// The server's relation count for me to him goes to 1 after follow and back to 0 after
		// unfollow.
		assertEquals(1, relations(me, him));
		action.performClick();
		waitFor("the unfollow", () -> image(action) == R.drawable.uc_follow);
		assertEquals(0, relations(me, him));

		uc.findViewById(R.id.uc_poemlist_btn).performClick();
		Intent poems = shadowOf(uc).getNextStartedActivity();
		assertEquals(PoemListActivity.class.getName(), poems.getComponent().getClassName());
		assertEquals("hispoem", poems.getStringExtra("type"));
		assertEquals(him.getString("un"), poems.getStringExtra("un"));
		uc.findViewById(R.id.imagebutton_forward).performClick();
		Intent chat = shadowOf(uc).getNextStartedActivity();
		assertEquals(IMActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(him.getString("un"), ((CUser) chat.getSerializableExtra("user")).un);
		uc.findViewById(R.id.uc_header).performClick();
		// The avatar intent is read from the application's shadow rather than the activity's, so
		// it is looked for among activities started from the application.
		Intent avatar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, avatar.getAction());
		assertEquals("http://127.0.0.1:1/h.jpg", avatar.getDataString());
	}

	/** Edit name, genre, age, signature, gender and avatar; Back asks while unsaved; save reaches the backend. */
	@Test
	public void editMyProfileUploadAvatarAndSave() throws Exception {
		JSONObject me = newUser("me");
		logIn(me);
		final UserCenterMeActivity uc = Robolectric.buildActivity(UserCenterMeActivity.class).setup().get();
		edit(uc, R.id.uc_name, "MyName");
		edit(uc, R.id.uc_genre, "Ci");
		edit(uc, R.id.uc_ages, "30");
		edit(uc, R.id.uc_sign, "Hi");
		assertEquals("MyName", ((TextView) uc.findViewById(R.id.uc_name)).getText().toString());
		uc.findViewById(R.id.uc_gender).performClick();
		// Item 1 of the gender dialog is the female choice, which the final check compares against
		// uc_gender_female.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		// A 4x4 PNG is written to the cache directory and passed in as a Crop result through
		// EXTRA_OUTPUT. The upload is complete when the private userinfoEdit field, read by
		// reflection, has a headurl.
		File png = new File(uc.getCacheDir(), "head.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		uc.onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(png)));
		waitFor("the avatar upload", () -> ((CUser) getField(uc, "userinfoEdit")).headurl != null);

		// While there are unsaved edits, Back asks with uc_exit_tip, and the negative button keeps
		// the screen open.
		back(uc);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(uc.getString(R.string.uc_exit_tip), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(uc.isFinishing());

		uc.findViewById(R.id.imagebutton_forward).performClick();
		// The save updates the CUser singleton. The server copy is then fetched with the stored
		// pw_md5 and compared field by field, joined with spaces.
		waitFor("the save", () -> "MyName".equals(CUser.getInstance().nickname));
		JSONObject saved = api("GET", "users/" + me.getString("un") + "?pw=" + me.getString("pw_md5"), null)
				.getJSONArray("Datas").getJSONObject(0);
		assertEquals("MyName Ci 30 Hi " + uc.getString(R.string.uc_gender_female), saved.getString("nickname") + " "
				+ saved.getString("genre") + " " + saved.getString("ages") + " " + saved.getString("sign") + " " + saved.getString("gender"));
		assertTrue(saved.getString("headurl").startsWith("http"));
		// After the save there are no unsaved edits, so Back finishes the screen without asking.
		back(uc);
		assertTrue(uc.isFinishing());
	}

	/** The profile counts as followed only for the relation id "<me>_<them>". */
	@Test
	public void followStateComesFromRelationIdFromTo() throws Exception {
		JSONObject me = newUser("a"), followed = newUser("b"), follower = newUser("c");
		// Me follows "followed", and "follower" follows me. Only the first relation has me as
		// "from", so only that profile shows as followed.
		api("POST", "usersrelation", "from=" + me.getString("un") + "&to=" + followed.getString("un") + "&uk=" + me.getString("uk"));
		api("POST", "usersrelation", "from=" + follower.getString("un") + "&to=" + me.getString("un") + "&uk=" + follower.getString("uk"));
		logIn(me);
		final ImageView followedButton = (ImageView) open(followed).findViewById(R.id.uc_action);
		// The button stays hidden until the follow state has loaded, so the test waits for it to
		// become visible.
		waitFor("the followed state", () -> followedButton.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.uc_unfollow, image(followedButton));
		final ImageView followerButton = (ImageView) open(follower).findViewById(R.id.uc_action);
		waitFor("the unfollowed state", () -> followerButton.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.uc_follow, image(followerButton));
	}

	private static JSONObject profile(JSONObject user, String fields) throws Exception {
		return api("POST", "users", "un=" + user.getString("un") + "&uk=" + user.getString("uk") + "&" + fields)
				.getJSONArray("Datas").getJSONObject(0);
	}

	private static UserCenterActivity open(JSONObject user) throws Exception {
		CUser cuser = new CUser();
		cuser.SetData(user);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserCenterActivity.class).putExtra("user", cuser);
		return Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get();
	}

	private static int relations(JSONObject from, JSONObject to) throws Exception {
		return api("GET", "usersrelation?from=" + from.getString("un") + "&to=" + to.getString("un"), null).getJSONArray("Datas").length();
	}

	private static int image(ImageView view) {
		// Returns 0 while the view is hidden. Otherwise it returns the resource id its drawable
		// was created from.
		return view.getVisibility() == View.VISIBLE ? shadowOf(view.getDrawable()).getCreatedFromResId() : 0;
	}

	/** Opens the edit screen from a cell, types the value and goes Back, as the user would. */
	private static void edit(UserCenterMeActivity uc, int cell, String value) {
		uc.findViewById(cell).performClick();
		// EditActivity is built from the intent the cell click started. Going Back from it carries
		// the typed value back to the profile.
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, shadowOf(uc).getNextStartedActivity()).setup().get();
		((EditText) edit.findViewById(R.id.input)).setText(value);
		back(edit);
	}

	private static void back(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Drains the main looper so any work posted by the key handling, such as a dialog or
		// finishing, has run before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
