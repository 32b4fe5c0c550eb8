/*
 * Logs a user in either with a name and password or through a third-party account, and both routes
 * end in the same parseSuccess. Password login checks lengths against JJConst, then sends the MD5
 * of the password in a request to users/<name>. Third-party login runs the share SDK's OAuth step,
 * then a profile lookup, and posts the openid, nickname, avatar URL and platform name to users. A
 * successful reply stores the user in CUser, broadcasts the login-success action and either opens
 * the profile guide or closes the screen.
 */
package com.jj.ipoem;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.solrimex.R;

import com.jj.base.activity.BaseActivity;
import com.jj.base.common.BaseApplication;
import com.jj.base.common.CThemeManager;
import com.jj.base.common.Util;
import com.jj.ipoem.data.CUser;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class LoginActivity extends BaseActivity {
	private UMShareAPI mShareAPI = null;
	/**
	 * The platform of the login in progress; set before each doOauthVerify and read inside the
	 * profile callback to choose the field names.
	 */
	private SHARE_MEDIA mCurrentMedia;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,R.layout.activity_login);
		mShareAPI = UMShareAPI.get(this);
		loadSettingDataDynamic();
		titleManager.setTitle(R.string.text_login);
		titleManager.showForwardView(null, false);
		titleManager.showBackwardView(CThemeManager.backImg, true);
	}

	private void loadSettingDataDynamic() {
		findViewById(R.id.loginButton).setOnClickListener(listener);
		findViewById(R.id.registerButton).setOnClickListener(listener);
		findViewById(R.id.wichatButton).setOnClickListener(listener);
		findViewById(R.id.qqButton).setOnClickListener(listener);
	}

	private void onLoginBtn() {
		String username = ((EditText)findViewById(R.id.userNameEditText)).getText().toString();
		String password = ((EditText)findViewById(R.id.passwordEditText)).getText().toString();
		// A length outside the JJConst range shows a toast and sends nothing, and the name is
		// checked before the password.
		if(username.length() < JJConst.getInstance().minUsername || username.length() > JJConst.getInstance().maxUsername){
			Toast.makeText(this, R.string.login_invalid_username, Toast.LENGTH_LONG).show();
		}else if(password.length() < JJConst.getInstance().minPassword || password.length() > JJConst.getInstance().maxPassword){
			Toast.makeText(this, R.string.login_invalid_password, Toast.LENGTH_LONG).show();
		}else{
			loginNow(username ,password);
		}
		
	}
	private void onRegisterBtn() {
		Intent it=new Intent(this,RegisterActivity.class);//创建启动另一个活动的Intent
        startActivity(it);//启动另一个Acitivity
        
	}
	private void onWichatBtn() {
		mCurrentMedia = SHARE_MEDIA.WEIXIN; 
		mShareAPI.doOauthVerify(this, mCurrentMedia, umAuthListener);
	}
	private void onQQBtn() {
		mCurrentMedia = SHARE_MEDIA.QQ;
		mShareAPI.doOauthVerify(this, mCurrentMedia, umAuthListener);
	}
	private void loginNow(String un ,String pw) {
		String path = "users/"+un;
		Map map = new HashMap<String, String>();
		// Only the MD5 digest of the password is sent, under "pw", with the name carried in the
		// path.
		map.put("pw",Util.stringToMD5(pw));
		super.getWebServiceJson("post_login", null, path, map);
	}
	private void login3rdParty(String un ,String nick,String headurl,String platform) {
		Map map = new HashMap<String, String>();
		map.put("un",un);
		map.put("nickname",nick);
		map.put("headurl",headurl);
		map.put("platform",platform);
		// The tag differs from password login, but parseSuccess handles both replies the same way.
		super.postWebServiceJson("login_3rd", null, "users", map);
	}
	
	@Override
	protected void parseSuccess(String tag, Object param, JSONObject jsonObject) throws JSONException, DbException {
		boolean error = jsonObject.optBoolean("Error");

		String message = jsonObject.optString("Message");
		if(error==false){
			JSONArray jsonArrays = jsonObject.optJSONArray("Datas");
			// The user is taken only when "Datas" holds exactly one object; any other count leaves
			// the screen open with no message.
			if(jsonArrays.length() == 1){
				JSONObject obj = (JSONObject)jsonArrays.get(0);
				// CUser is filled and saved before the login-success broadcast is sent, so it
				// already holds the new data at that point.
				CUser.getInstance().SetData(obj);
				CUser.getInstance().Save();
				Intent intent = new Intent();
				intent.setAction(JJConst.getInstance().broadcastLoginSuccessAction);
				BaseApplication.getBroadcastManager().sendBroadcast(intent);
				Toast.makeText(this,R.string.login_success, Toast.LENGTH_LONG).show();
				// A user with no avatar URL is sent to the profile guide and this screen stays
				// open; otherwise the screen closes.
				if(CUser.getInstance().headurl == null){
					Util.startMeUserActivityGuide(this, CUser.getInstance());
				}else{
					finish();
				}
				
			}
			
		}else{
			// When "Error" is true the server's "Message" text is shown, which is empty if the key
			// is missing.
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}		
	}

	@Override
	protected void parseFail(String tag, Object param) {
		// The same toast appears for either tag.
		Toast.makeText(this, R.string.login_fail, Toast.LENGTH_LONG).show();
	}
	@Override
	protected void httpFail(String tag, Object param, HttpException exception, String e){
		Toast.makeText(this, R.string.text_network_fail, Toast.LENGTH_LONG).show();
	}
	private UMAuthListener umAuthListener = new UMAuthListener() {
		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			// The openid from the authorization result becomes the un sent by login3rdParty, and
			// the nested callback reads it from this scope.
			String openid = data.get("openid");
			mShareAPI.getPlatformInfo(LoginActivity.this, mCurrentMedia, new UMAuthListener() {
				@Override
				public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
					// QQ and WEIXIN profiles use different keys for the nickname and avatar, and a
					// different platform string goes to the server; null data or any other
					// platform shows the authorization failure toast.
					if(data != null && mCurrentMedia == SHARE_MEDIA.QQ){
						String nickname = data.get("screen_name").toString();
						String headurl = data.get("profile_image_url").toString();		
						login3rdParty(openid,nickname,headurl,"qq");
					}else if(data != null&& mCurrentMedia == SHARE_MEDIA.WEIXIN){
						String nickname = data.get("nickname").toString();
						String headurl = data.get("headimgurl").toString();
						login3rdParty(openid,nickname,headurl,"wichat");
					}else{
						Toast.makeText(getApplicationContext(),R.string.author_fail, Toast.LENGTH_SHORT).show();
					}
				}
				@Override
				public void onError(SHARE_MEDIA platform, int action, Throwable t) {
					Toast.makeText(getApplicationContext(), "get fail", Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onCancel(SHARE_MEDIA platform, int action) {
					Toast.makeText(getApplicationContext(), "get cancel", Toast.LENGTH_SHORT).show();
				}

			});
		}
		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			Toast.makeText(getApplicationContext(), "Authorize fail", Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			Toast.makeText(getApplicationContext(), "Authorize cancel", Toast.LENGTH_SHORT).show();
		}
	};

	private OnSettingListener listener = new OnSettingListener();
	private class OnSettingListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.loginButton){
				onLoginBtn();
			}else if(v.getId() == R.id.registerButton){
				onRegisterBtn();
			}else if(v.getId() == R.id.wichatButton){
				onWichatBtn();
			}else if(v.getId() == R.id.qqButton){
				onQQBtn();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("auth","on activity re 2");
		// Forwards the result to the share SDK, which uses it to finish the authorization started
		// by doOauthVerify.
		mShareAPI.onActivityResult(requestCode, resultCode, data);
		Log.d("auth","on activity re 3");
	}
}
