/*
 * Lets the logged-in user edit their own profile on the screen of UserCenterActivity. The user
 * singleton holds the saved state while every edit goes into a copy, userinfoEdit. Edits come from
 * the gender dialog, from EditActivity values delivered as a local broadcast, and from a picked
 * and cropped head image whose upload returns the new URL. After each change the screen redraws
 * from the copy and updateRightBtn greys the save icon while the copy equals the saved user.
 * Saving posts all fields, and only a successful reply writes the copy into the singleton and
 * persists it.
 */
package com.jj.ipoem;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cn.solrimex.R;

import com.jj.base.common.ActivityTaskManager;
import com.jj.base.common.BaseApplication;
import com.jj.base.common.CThemeManager;
import com.jj.base.common.CircleTransform;
import com.jj.base.common.Util;
import com.jj.ipoem.data.CUser;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.ByteArrayBody;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterMeActivity extends UserCenterActivity implements
		ISimpleDialogListener {
	/**
	 * Copy of the saved user that all edits change; userinfo itself is only updated after
	 * put_userinfo succeeds.
	 */
	private CUser userinfoEdit;
	/**
	 * Set from the "guideToUserCenter" extra; when true the save icon is always active and leaving
	 * also closes the login and register screens.
	 */
	private boolean guideToUserCenter = false;
	private LocalReceiverMain localReceiverMain = new LocalReceiverMain();

	@Override
	protected void loadData() {
		// The parent reads the "user" extra, but that value is replaced right below because this
		// screen always edits the logged-in user.
		super.loadData();

		userinfo = CUser.getInstance();
		// The copy is taken before any edit, so isEqualUser stays true until something really
		// changes.
		userinfoEdit = new CUser(userinfo);
		guideToUserCenter = getIntent().getBooleanExtra("guideToUserCenter",
				false);
		// Registered during onCreate and paired with the unregister in onDestroy.
		loadBroadcastReceiver();
	}

	protected void loadBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(JJConst.getInstance().broadcastEditAction);
		BaseApplication.getBroadcastManager().registerReceiver(
				localReceiverMain, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.getBroadcastManager().unregisterReceiver(localReceiverMain);
	}

	@Override
	protected void loadTitleBar() {
		titleManager.setTitle(R.string.uc);
		titleManager.showBackwardView(CThemeManager.backImg, true);
		// updateRightBtn reads userinfoEdit, which is ready because loadData runs before
		// loadTitleBar in onCreate.
		updateRightBtn();
	}

	@Override
	protected void loadViews() {
		super.loadViews();
		actionBtn.setVisibility(View.VISIBLE);
	}

	@Override
	protected void loadListener() {
		// Replaces the parent's listeners without calling it; both the gender value view and its
		// whole row open the gender dialog.
		name.setOnClickListener(new OnSettingListener());
		header.setOnClickListener(new OnSettingListener());
		gender.setOnClickListener(new OnSettingListener());
		findViewById(R.id.uc_gender).setOnClickListener(
				new OnSettingListener());
		findViewById(R.id.uc_genre).setOnClickListener(new OnSettingListener());
		findViewById(R.id.uc_ages).setOnClickListener(new OnSettingListener());
		findViewById(R.id.uc_sign).setOnClickListener(new OnSettingListener());
	}

	@Override
	protected void updateData() {
		updateData(userinfoEdit);
	}

	@Override
	protected void getRelation() {
	}

	@Override
	protected void onHeader() {
		// The picked image comes back in onActivityResult with Crop.REQUEST_PICK.
		Crop.pickImage(this);
	}

	protected void onGender() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.uc_gender_edit);
		builder.setItems(mGenderTitles,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// The dialog index follows the order of mGenderTitles, so index 1 stores
						// the female display string itself as the gender.
						String gender = mGenderId.get(item);
						userinfoEdit.gender = gender;
						updateData();
						updateRightBtn();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void updateRightBtn() {
		// In guide mode the icon is always active, so a first profile can be saved even when
		// nothing was changed.
		if (guideToUserCenter) {
			titleManager
					.showForwardView(CThemeManager.getIcon("uc_save.png"), true);
		} else if (userinfo.isEqualUser(userinfoEdit)) {
			titleManager.showForwardView(
					CThemeManager.getIcon("uc_save_grey.png"), true);
		} else {
			titleManager
					.showForwardView(CThemeManager.getIcon("uc_save.png"), true);
		}
	}

	@Override
	public void rightBtnClicked() {
		// Same test as updateRightBtn, so a tap on the grey icon sends nothing.
		if (guideToUserCenter || !userinfo.isEqualUser(userinfoEdit)) {
			Map<String, String> query = new HashMap<String, String>();
			query.put("uk", userinfoEdit.uk);
			query.put("un", userinfoEdit.un);
			// Null and empty fields are sent as "", so every key is always present in the request.
			query.put(
					"nickname",
					(userinfoEdit.nickname == null || userinfoEdit.nickname
							.length() <= 0) ? "" : userinfoEdit.nickname);
			query.put("sign",
					(userinfoEdit.sign == null || userinfoEdit.sign.length() <= 0) ? ""
							: userinfoEdit.sign);
			query.put("ages",
					(userinfoEdit.ages == null || userinfoEdit.ages.length() <= 0) ? ""
							: userinfoEdit.ages);
			query.put("gender",
					(userinfoEdit.gender == null || userinfoEdit.gender
							.length() <= 0) ? "" : userinfoEdit.gender);
			query.put("genre",
					(userinfoEdit.genre == null || userinfoEdit.genre.length() <= 0) ? ""
							: userinfoEdit.genre);
			query.put("headurl",
					(userinfoEdit.headurl == null || userinfoEdit.headurl
							.length() <= 0) ? "" : userinfoEdit.headurl);
			super.postWebServiceJson("put_userinfo", null, "users", query);
		}
	}

	@Override
	protected void parseSuccess(String tag, Object param, JSONObject jsonObject)
			throws JSONException, DbException {
		// The upload only puts the returned URL into the copy; the profile holds it only after the
		// user taps save.
		if (tag.equals("tag_post_header")) {
			boolean error = jsonObject.optBoolean("Error");
			if (!error) {
				userinfoEdit.headurl = jsonObject.optString("url");
				updateRightBtn();
			}
		} else if (tag.equals("put_userinfo")) {
			// Copies the edits into the singleton and persists them; after this both are equal, so
			// the redraw greys the save icon.
			userinfo.setUser(userinfoEdit);
			userinfo.Save();
			Toast.makeText(UserCenterMeActivity.this, R.string.uc_edit_success,
					Toast.LENGTH_LONG).show();
			updateData();
			updateRightBtn();
			if (guideToUserCenter) {
				ActivityTaskManager.getInstance().removeActivity(
						R.layout.activity_login);
				ActivityTaskManager.getInstance().removeActivity(
						R.layout.activity_register);
				this.finish();
			}
		}
	}

	@Override
	protected void parseFail(String tag, Object param) {
		if (tag.equals("tag_post_header")) {
			Toast.makeText(UserCenterMeActivity.this,
					R.string.uc_edit_header_fail, Toast.LENGTH_LONG).show();
		} else if (tag.equals("put_userinfo")) {
			Toast.makeText(UserCenterMeActivity.this, R.string.uc_edit_fail,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void httpFail(String tag, Object param, HttpException exception,
			String e) {
		if (tag.equals("tag_post_header")) {
			Toast.makeText(UserCenterMeActivity.this,
					R.string.uc_edit_header_fail, Toast.LENGTH_LONG).show();
		} else if (tag.equals("put_userinfo")) {
			Toast.makeText(UserCenterMeActivity.this, R.string.uc_edit_fail,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		// A pick must end with RESULT_OK, while every crop result is passed on so handleCrop can
		// report errors; a cancelled pick does nothing.
		if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
			beginCrop(result.getData());
		} else if (requestCode == Crop.REQUEST_CROP) {
			handleCrop(resultCode, result);
		}
	}

	private void beginCrop(Uri source) {
		// The crop always writes to the same cache file "cropped", which is why handleCrop drops
		// Picasso's cached copy of that URI before showing it.
		Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
		Crop.of(source, destination).withMaxSize(300, 300).start(this);
	}

	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			Uri headurl = Crop.getOutput(result);
			Picasso.with(this).invalidate(headurl);
			Picasso.with(this).load(headurl).transform(new CircleTransform())
					.placeholder(R.drawable.logo_256).into(header);
			// The cropped image is shown at once from the local file, and the upload runs
			// afterwards.
			Bitmap bitmap = Util.getBitmap(this, headurl);
			postHeader(bitmap);
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void postHeader(Bitmap bmp) {
		try {
			MultipartEntity entity = new MultipartEntity();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The bitmap is sent as JPEG at the configured quality; the reply arrives in
			// parseSuccess under "tag_post_header". An IOException is only printed, and no request
			// is sent.
			bmp.compress(Bitmap.CompressFormat.JPEG, JJConst.getInstance().image_compress_rate, baos);
			byte[] data = baos.toByteArray();
			baos.close();
			ByteArrayBody bab = new ByteArrayBody(data, "photo.png");
			entity.addPart("photo", bab);
			RequestParams params = new RequestParams();
			params.setBodyEntity(entity);
			String path = JJConst.getInstance().getBaseUrl() + "headimage";
			super.simpleWebServiceJson("tag_post_header", null,
					HttpRequest.HttpMethod.POST, path, params);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * LocalReceiverMain matches the broadcast's "tag" against these same string ids to decide
	 * which field of the copy to set.
	 */
	private void startEditActivity(int id) {
		Intent it = new Intent(UserCenterMeActivity.this, EditActivity.class);
		if (id == R.id.uc_genre) {
			it.putExtra("tag", R.string.uc_genre);
			it.putExtra("value", genre.getText().toString());
		} else if (id == R.id.uc_ages) {
			it.putExtra("tag", R.string.uc_ages);
			it.putExtra("value", ages.getText().toString());
		} else if (id == R.id.uc_sign) {
			it.putExtra("tag", R.string.uc_sign);
			it.putExtra("value", sign.getText().toString());
		} else if (id == R.id.uc_name) {
			it.putExtra("tag", R.string.uc_name);
			it.putExtra("value", name.getText().toString());
		}
		startActivity(it);
	}

	@Override
	public void leftBtnClicked() {
		onBackNow();
	}

	private void showConfirmTip() {
		setTheme(R.style.DefaultLightTheme);
		FragmentManager fm = getSupportFragmentManager();
		SimpleDialogFragment.createBuilder(this, fm, this).setTitle("")
				.setMessage(R.string.uc_exit_tip)
				.setPositiveButtonText(R.string.text_confirm).setRequestCode(42)
				.setNegativeButtonText(R.string.text_cancle)
				.setTag("custom-tag")
				.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key event counts, so holding back does not fire onBackNow again; the
		// hardware key takes the same path as the title-bar back.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackNow();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Confirming leaves without saving, so the edited copy is dropped with the activity.
		this.finish();
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}

	private void onBackNow() {
		// Guide mode leaves at once along with the login and register screens; otherwise it asks
		// for confirmation only when the copy differs from the saved user.
		if (guideToUserCenter) {
			ActivityTaskManager.getInstance().removeActivity(
					R.layout.activity_login);
			ActivityTaskManager.getInstance().removeActivity(
					R.layout.activity_register);
			this.finish();
		} else {
			if (userinfo.isEqualUser(userinfoEdit)) {
				this.finish();
			} else {
				showConfirmTip();
			}
		}
	}

	/**
	 * Hides the parent's listener of the same name and handles only the editable views; uc_name is
	 * the name view itself, not a row.
	 */
	protected class OnSettingListener implements View.OnClickListener {
		public void onClick(View v) {
			if (v.getId() == R.id.uc_header) {
				onHeader();
			} else if (v.getId() == R.id.uc_gender || v == gender) {
				onGender();
			} else if (v.getId() == R.id.uc_name) {
				startEditActivity(v.getId());
			} else if (v.getId() == R.id.uc_genre) {
				startEditActivity(v.getId());
			} else if (v.getId() == R.id.uc_ages) {
				startEditActivity(v.getId());
			} else if (v.getId() == R.id.uc_sign) {
				startEditActivity(v.getId());
			}
		}
	}

	public class LocalReceiverMain extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(JJConst.getInstance().broadcastEditAction)) {
				// A missing "tag" reads as 0 and matches no field, but the screen is still
				// redrawn; a missing "value" is stored as null.
				Integer id = intent.getIntExtra("tag", 0);
				String value = intent.getStringExtra("value");
				if (id == R.string.uc_genre) {
					userinfoEdit.genre = value;
				} else if (id == R.string.uc_ages) {
					userinfoEdit.ages = value;
				} else if (id == R.string.uc_sign) {
					userinfoEdit.sign = value;
				} else if (id == R.string.uc_name) {
					userinfoEdit.nickname = value;
				}
				updateData();
				updateRightBtn();
			}
		}
	}
}
