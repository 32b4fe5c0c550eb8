/*
 * Registers a new account from a username and two password entries. onRegisterBtn checks lengths
 * against the JJConst bounds and that the passwords match, and only then does registerNow post
 * "un" and "pw" to "usersregister". When the server reports no error and returns exactly one user
 * object, parseSuccess stores it as the current user, broadcasts the login-success action, removes
 * the activity registered under the login layout, and opens the user guide. A server error shows
 * the server's own message; parse and network failures show fixed messages.
 */
package com.jj.ipoem;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.solrimex.R;

import com.jj.base.activity.BaseActivity;
import com.jj.base.common.ActivityTaskManager;
import com.jj.base.common.BaseApplication;
import com.jj.base.common.CThemeManager;
import com.jj.base.common.Util;
import com.jj.ipoem.data.CUser;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_register);
		loadSettingDataDynamic();
		titleManager.setTitle(R.string.text_register);
		titleManager.showBackwardView(CThemeManager.backImg, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.register, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void loadSettingDataDynamic() {

		OnSettingListener mListener = new OnSettingListener();
		findViewById(R.id.registerButton).setOnClickListener(mListener);

	}

	private class OnSettingListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.registerButton) {
				onRegisterBtn();
			}
		}
	}

	    
	/**
	 * Neither field is trimmed, so spaces count toward the length. Both bounds are inclusive: a
	 * length equal to the minimum or the maximum passes.
	 */
	private void onRegisterBtn() {
		String username = ((EditText) findViewById(R.id.userNameEditText)).getText().toString();
		String password = ((EditText) findViewById(R.id.passwordEditText)).getText().toString();
		String password2 = ((EditText) findViewById(R.id.passwordEditText2)).getText().toString();
		// Checks run in order username, password, match, and only the first failure is reported.
		if (username.length() < JJConst.getInstance().minUsername || username.length() > JJConst.getInstance().maxUsername)
			Toast.makeText(RegisterActivity.this, R.string.login_invalid_username, Toast.LENGTH_LONG).show();
		else if (password.length() < JJConst.getInstance().minPassword || password.length() > JJConst.getInstance().maxPassword)
			Toast.makeText(RegisterActivity.this, R.string.login_invalid_password, Toast.LENGTH_LONG).show();
		else if (!password.equals(password2))
			Toast.makeText(RegisterActivity.this, R.string.register_difference_pw, Toast.LENGTH_LONG).show();
		else 
			registerNow(username,password);
	}

	private void registerNow(String un, String pw) {
		String path = "usersregister";
		Map<String, String> query = new HashMap<String, String>();
		query.put("un", un);
		query.put("pw", pw);
		super.postWebServiceJson("post_register", null, path, query);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void parseSuccess(String tag, Object param, JSONObject jsonObject)
			throws JSONException, DbException {
		// optBoolean defaults to false, so a response with no "Error" key is treated as success.
		boolean error = jsonObject.optBoolean("Error");
		String message = jsonObject.optString("Message");
		if (error == false) {
			JSONArray jsonArrays = jsonObject.optJSONArray("Datas");
			// Only a "Datas" array of exactly one element logs the user in; any other count does
			// nothing and shows no message.
			if (jsonArrays.length() == 1) {
				JSONObject obj = (JSONObject) jsonArrays.get(0);
				// The user is filled and saved before the broadcast goes out and before the guide
				// screen starts.
				CUser.getInstance().SetData(obj);
				CUser.getInstance().Save();
				Intent intent = new Intent();  
				intent.setAction(JJConst.getInstance().broadcastLoginSuccessAction);
				BaseApplication.getBroadcastManager().sendBroadcast(intent);
				Toast.makeText(RegisterActivity.this,R.string.register_success, Toast.LENGTH_LONG).show();
				// Removes the login activity by its layout id, so finishing registration does not
				// return to the login screen.
				ActivityTaskManager.getInstance().removeActivity(R.layout.activity_login);
				Util.startMeUserActivityGuide(RegisterActivity.this, CUser.getInstance());
			}
		}
		else 
			Toast.makeText(RegisterActivity.this,message,Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void parseFail(String tag, Object param) {
		Toast.makeText(RegisterActivity.this, R.string.register_fail, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void httpFail(String tag, Object param, HttpException exception,
			String e) {
		Toast.makeText(RegisterActivity.this, R.string.text_network_fail, Toast.LENGTH_LONG).show();
	}

}
