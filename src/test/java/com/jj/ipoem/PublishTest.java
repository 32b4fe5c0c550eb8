/*
 * Exercises PublishActivity end to end under Robolectric, with AppTestBase supplying the user,
 * login, API and polling helpers. The single test opens four PublishActivity instances one after
 * another. An untitled draft must be refused with a toast and close only after the Back
 * confirmation. A plain post and a post with a picked, cropped and previewed background must each
 * finish the activity. After each post, poemOnServer fetches the author's poems and matches them
 * by title, and the test checks the poem's imageurl field. Each posted title carries
 * System.nanoTime(), so a title matches only the poem posted in this run.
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
import android.widget.EditText;
import android.widget.TextView;

import cn.solrimex.R;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class PublishTest extends AppTestBase {
	/** Empty title refused, Back asks before discarding, plain post, picked and cropped background, preview, multipart post. */
	@Test
	public void publishChecksTextConfirmsDiscardPicksBackgroundPreviewsAndPosts() throws Exception {
		JSONObject me = newUser("pub");
		logIn(me);

		// The content is filled but the title is empty, so the forward click must be refused with
		// the empty-title toast instead of posting.
		PublishActivity draft = open("", "draft lines");
		draft.findViewById(R.id.imagebutton_forward).performClick();
		assertEquals(draft.getString(R.string.publish_empty_title), ShadowToast.getTextOfLatestToast());
		// Back is fed straight to onKeyDown. The activity must stay open and ask first, and idling
		// the main looper runs whatever the key handler posted before the dialog is fetched.
		draft.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(draft.isFinishing());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(draft.getString(R.string.publish_exit_tip), shadowOf(dialog).getMessage().toString());
		// Confirming with the positive button discards the draft, and only after idling again is
		// the activity finishing.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(draft.isFinishing());

		String plainTitle = "Plain" + System.nanoTime();
		final PublishActivity plain = open(plainTitle, "plain lines");
		plain.findViewById(R.id.imagebutton_forward).performClick();
		// The test treats the activity finishing as the sign that the post is done, so it polls
		// for that instead of asserting at once.
		waitFor("the plain post", plain::isFinishing);
		// isNull holds for both a missing key and JSON null, so either counts as no picture.
		assertTrue(poemOnServer(me, plainTitle).isNull("imageurl"));

		String title = "Pictured" + System.nanoTime();
		final PublishActivity publish = open(title, "lines on a picture");
		publish.findViewById(R.id.backgroundBtn).performClick();
		// No picker really runs under Robolectric, so the test reads the request it started and
		// answers it by hand.
		ShadowActivity.IntentForResult pick = shadowOf(publish).getNextStartedActivityForResult();
		assertEquals(Crop.REQUEST_PICK, pick.requestCode);
		// A real 9 by 16 PNG in the cache directory gives the pick result a readable file to point
		// at.
		File png = new File(publish.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Delivering the pick result must make the activity start the crop step next, with
		// Crop.REQUEST_CROP.
		shadowOf(publish).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		ShadowActivity.IntentForResult crop = shadowOf(publish).getNextStartedActivityForResult();
		assertEquals(Crop.REQUEST_CROP, crop.requestCode);
		// The crop result returns its output URI in MediaStore.EXTRA_OUTPUT, here the same PNG,
		// which then serves as the background.
		shadowOf(publish).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(png)));

		publish.findViewById(R.id.previewBtn).performClick();
		// The preview hands the picture over as a byte array extra named "bitmap". DetailActivity
		// is then built from that very intent to check its preview mode and its title prefix.
		Intent preview = shadowOf(publish).getNextStartedActivity();
		assertNotNull(preview.getByteArrayExtra("bitmap"));
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, preview).setup().get();
		assertTrue(detail.isPreviewMode);
		assertEquals(detail.getString(R.string.detail_preview) + title, ((TextView) detail.findViewById(R.id.text_title)).getText().toString());

		publish.findViewById(R.id.imagebutton_forward).performClick();
		waitFor("the post with a picture", publish::isFinishing);
		// An http URL in imageurl shows the picture was sent along with the post.
		assertTrue(poemOnServer(me, title).getString("imageurl").startsWith("http"));
	}

	/**
	 * Builds a fresh activity through create, start and resume, then fills both fields; an empty
	 * string is allowed and is how the draft case gets no title.
	 */
	private static PublishActivity open(String title, String content) {
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class).setup().get();
		((EditText) publish.findViewById(R.id.editTitle)).setText(title);
		((EditText) publish.findViewById(R.id.editContent)).setText(content);
		return publish;
	}

	/**
	 * Lists the author's poems by user name and returns the first whose title matches exactly. If
	 * none matches, the test fails, and the return after fail is never reached because fail
	 * throws.
	 */
	private static JSONObject poemOnServer(JSONObject author, String title) throws Exception {
		JSONArray poems = api("GET", "poems?author=" + author.getString("un"), null).getJSONArray("Datas");
		for (int i = 0; i < poems.length(); i++) {
			if (poems.getJSONObject(i).getString("title").equals(title)) {
				return poems.getJSONObject(i);
			}
		}
		fail("no poem " + title + " on the server");
		return null;
	}
}
