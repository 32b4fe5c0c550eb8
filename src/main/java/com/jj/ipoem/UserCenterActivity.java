/*
 * Shows another user's profile, taken from the serialized "user" extra of the launch intent, and
 * lets a logged-in viewer follow or unfollow that user. onCreate runs a fixed chain of load steps
 * that ends in updateData, which fills the labelled rows and loads the round head image. onResume
 * asks the web service for the relation, and parseSuccess turns the reply into the state that
 * updateActionBtn draws. Clicks go through OnSettingListener to follow or unfollow, to the user's
 * poem list, or to an outside viewer for the head image. The protected load and update steps are
 * the hooks a subclass overrides to reuse this layout.
 */
package com.jj.ipoem;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrimex.R;

import com.jj.base.activity.BaseActivity;
import com.jj.base.common.BaseApplication;
import com.jj.base.common.CThemeManager;
import com.jj.base.common.CircleTransform;
import com.jj.ipoem.data.CUser;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterActivity extends BaseActivity implements
		View.OnClickListener {

	protected List<String> mGenderId = null;
	protected String[] mGenderTitles = null;
	protected CUser userinfo;
	protected ImageView header;
	protected TextView name;
	protected ImageView poemlist;
	protected ImageView actionBtn;
	protected TextView genre;
	protected TextView ages;
	protected TextView gender;
	protected TextView sign;

	/**
	 * EUnknow is the state before the server has answered or when the viewer is not logged in; in
	 * that state the action button is hidden by updateActionBtn and ignored by onActionBtn.
	 */
	private enum TRelaction {
		EFollowed, EUnFollowed, EUnknow,
	};

	private TRelaction relation = TRelaction.EUnknow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_user_center);

		// loadData must come first because every later step reads userinfo, and loadViews must
		// come before loadListener and updateData, which use the views it looks up.
		loadData();
		loadGenderInfo();
		loadTitleBar();
		loadViews();
		loadCellBgs();
		loadListener();
		updateData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The relation is fetched again on every resume, so returning from the login screen that
		// postFollow opens shows the follow button without a restart.
		getRelation();
	}

	protected void loadData() {
		userinfo = (CUser) getIntent().getSerializableExtra("user");
	}

	protected void loadGenderInfo() {
		int rclass[] = { R.string.uc_gender_male, R.string.uc_gender_female,
				R.string.uc_gender_unknow };
		mGenderTitles = new String[rclass.length];
		for (int i = 0; i < rclass.length; i++) {
			mGenderTitles[i] = getResources().getString(rclass[i]);
		}
		// Same strings in the same order as mGenderTitles, so a dialog index maps straight to
		// the stored gender text.
		mGenderId = Arrays.asList(mGenderTitles[0], mGenderTitles[1],
				mGenderTitles[2]);
	}

	protected void loadTitleBar() {
		titleManager.setTitle(R.string.uc);
		titleManager.showBackwardView(CThemeManager.backImg, true);
		titleManager
				.showForwardView(CThemeManager.getIcon("uc_im.png"), true);
	}

	protected void loadViews() {
		header = (ImageView) findViewById(R.id.uc_header);
		name = (TextView) findViewById(R.id.uc_name);
		poemlist = (ImageView) findViewById(R.id.uc_poemlist_btn);
		actionBtn = (ImageView) findViewById(R.id.uc_action);
		// Each row is one included layout with a textViewLeft label and a textViewRight value, so
		// the value view is looked up inside its own row; the same id repeats in every row.
		gender = (TextView) findViewById(R.id.uc_gender).findViewById(
				R.id.textViewRight);
		genre = (TextView) findViewById(R.id.uc_genre).findViewById(
				R.id.textViewRight);
		sign = (TextView) findViewById(R.id.uc_sign).findViewById(
				R.id.textViewRight);
		ages = (TextView) findViewById(R.id.uc_ages).findViewById(
				R.id.textViewRight);
	}

	private void loadCellBgs() {
		findViewById(R.id.uc_genre).setBackgroundResource(
				R.drawable.setting_top);
		findViewById(R.id.uc_ages).setBackgroundResource(R.drawable.setting_top);
		findViewById(R.id.uc_gender).setBackgroundResource(
				R.drawable.setting_top);
		findViewById(R.id.uc_sign).setBackgroundResource(
				R.drawable.setting_single);
	}

	protected void loadListener() {
		// The name reads as plain text here; UserCenterMeActivity replaces this method without
		// calling it, so there the name stays enabled and clickable.
		name.setEnabled(false);
		name.setBackgroundDrawable(null);
		actionBtn.setOnClickListener(new OnSettingListener());
		poemlist.setOnClickListener(new OnSettingListener());
		header.setOnClickListener(new OnSettingListener());
	}

	protected void updateData(CUser user) {
		((TextView) findViewById(R.id.uc_genre)
				.findViewById(R.id.textViewLeft)).setText(R.string.uc_genre);
		((TextView) findViewById(R.id.uc_ages).findViewById(R.id.textViewLeft))
				.setText(R.string.uc_ages);
		((TextView) findViewById(R.id.uc_gender).findViewById(
				R.id.textViewLeft)).setText(R.string.uc_gender);
		((TextView) findViewById(R.id.uc_sign).findViewById(R.id.textViewLeft))
				.setText(R.string.uc_sign);

		name.setText(user.nickname);
		gender.setText(user.gender);
		genre.setText(user.genre);
		sign.setText(user.sign);
		ages.setText(user.ages);

		// An empty URL is turned into null because Picasso shows the placeholder for a null path
		// but rejects an empty string.
		String headurl = null;
		if (user.headurl != null && user.headurl.length() > 0) {
			headurl = user.headurl;
		}
		Picasso.with(this).load(headurl).placeholder(R.drawable.logo_256)
				.transform(new CircleTransform()).into(header);
	}

	protected void updateData() {
		updateData(userinfo);
	}

	protected void getRelation() {
		// Without a login no query is sent, relation stays EUnknow, and clicks on the action
		// button do nothing.
		if (CUser.getInstance().isLogIn()) {
			Map<String, String> query = new HashMap<String, String>();
			query.put("from", CUser.getInstance().un);
			query.put("to", userinfo.un);
			// The tag "get_relation_userinfo" is what parseSuccess switches on when the reply
			// arrives.
			super.getWebServiceJson("get_relation_userinfo", null,
					"usersrelation", query);
		}
	}

	/**
	 * true sends a POST to follow and false a DELETE to unfollow; the "follow" or "unfollow" param
	 * comes back in parseSuccess and sets the new state. A viewer who is not logged in is sent to
	 * the login screen instead.
	 */
	private void postFollow(boolean flag) {
		if (CUser.getInstance().isLogIn()) {
			if (flag) {
				Map<String, String> query = new HashMap<String, String>();
				query.put("uk", CUser.getInstance().uk);
				query.put("to", userinfo.un);
				query.put("from", CUser.getInstance().un);
				super.postWebServiceJson("post_usersrelation", "follow",
						"usersrelation", query);
			} else {
				Map<String, String> query = new HashMap<String, String>();
				query.put("uk", CUser.getInstance().uk);
				query.put("to", userinfo.un);
				query.put("from", CUser.getInstance().un);
				super.deleteWebServiceJson("post_usersrelation", "unfollow",
						"usersrelation", query);
			}
		} else {
			Intent it = new Intent(UserCenterActivity.this, LoginActivity.class);
			startActivity(it);
		}
	}

	private void updateActionBtn() {
		if (relation == TRelaction.EFollowed) {
			actionBtn.setVisibility(View.VISIBLE);
			actionBtn.setImageResource(R.drawable.uc_unfollow);
		} else if (relation == TRelaction.EUnFollowed) {
			actionBtn.setVisibility(View.VISIBLE);
			actionBtn.setImageResource(R.drawable.uc_follow);
		} else {
			actionBtn.setVisibility(View.GONE);
		}
	}

	private void onActionBtn() {
		if (relation == TRelaction.EFollowed) {
			postFollow(false);
		} else if (relation == TRelaction.EUnFollowed) {
			postFollow(true);
		}
	}

	private void onPoemList() {
		Intent it = new Intent(UserCenterActivity.this, PoemListActivity.class);
		it.putExtra("un", userinfo.un);
		it.putExtra("nick", userinfo.nickname);
		it.putExtra("type", "hispoem");
		startActivity(it);
	}

	protected void onHeader() {
		// users without a head image have nothing to show
		if (userinfo.headurl == null || userinfo.headurl.length() == 0) {
			return;
		}
		Uri uri = Uri.parse(userinfo.headurl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// The flag is needed because the view intent is started from the application context
		// rather than from this activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		BaseApplication.getContext().startActivity(intent);
	}

	/**
	 * UserCenterMeActivity declares its own class with this name, which hides this one there.
	 */
	protected class OnSettingListener implements View.OnClickListener {
		public void onClick(View v) {
			if (v.getId() == R.id.uc_action) {
				onActionBtn();
			} else if (v.getId() == R.id.uc_poemlist_btn) {
				onPoemList();
			} else if (v.getId() == R.id.uc_header) {
				onHeader();
			}
		}
	}

	@Override
	public void rightBtnClicked() {
		if (CUser.getInstance().isLogIn()) {
			Intent it = new Intent(UserCenterActivity.this, IMActivity.class);
			it.putExtra("user", userinfo);
			startActivity(it);
		} else {
			Intent it = new Intent(UserCenterActivity.this, LoginActivity.class);
			startActivity(it);
		}
	}

	@Override
	protected void parseSuccess(String tag, Object param, JSONObject jsonObject)
			throws JSONException, DbException {
		// A reply without an "Error" field counts as success; failures leave relation unchanged
		// because parseFail and httpFail do nothing here.
		boolean error = jsonObject.optBoolean("Error");
		if (!error) {
			if (tag.equals("post_usersrelation")) {
				if ("follow".equals(param)) {
					relation = TRelaction.EFollowed;
				} else if ("unfollow".equals(param)) {
					relation = TRelaction.EUnFollowed;
				}
				updateActionBtn();
			} else if (tag.equals("get_relation_userinfo")) {
				// The viewer follows the shown user only when an entry's relationid equals
				// "<viewer un>_<shown un>"; with viewer "a" and shown user "b", "a_b" matches but
				// "b_a" does not. No match, an empty array or a missing "Datas" all end in
				// EUnFollowed.
				JSONArray jsonArrays = jsonObject.optJSONArray("Datas");
				if (jsonArrays != null) {
					for (int i = 0; i < jsonArrays.length(); i++) {
						String relationid = ((JSONObject) jsonArrays.get(i))
								.optString("relationid", "");
						String relationidShouldBe = CUser.getInstance().un
								+ "_" + userinfo.un;
						if (relationidShouldBe.equals(relationid)) {
							relation = TRelaction.EFollowed;
							updateActionBtn();
							return;
						}
					}
				}
				relation = TRelaction.EUnFollowed;
				updateActionBtn();
			}
		}
	}

	@Override
	protected void parseFail(String tag, Object param) {
	}

	@Override
	protected void httpFail(String tag, Object param, HttpException exception,
			String e) {
	}
}
