/*
 * Shows a bundled HTML page chosen by the "type" intent extra. "about" shows the about page under
 * a title of app name plus version, and "operater" shows the operate page with an IM icon in the
 * forward slot. The intent must carry the extra, because both setup steps compare it.
 */
package com.jj.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import cn.solrimex.R;

import com.jj.base.common.CThemeManager;
import com.jj.base.common.Util;
import com.jj.ipoem.IMActivity;
import com.jj.ipoem.LoginActivity;
import com.jj.ipoem.data.CUser;

/**
 * WEB页面
 * 
 */
public class BaseWebActivity extends BaseActivity {

	/**
	 * Read once in onCreate. A value other than "about" or "operater" leaves both the title and
	 * the web view empty.
	 */
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate must run first, because loadTitleView uses the titleManager it
		// creates.
		super.onCreate(savedInstanceState, R.layout.activity_base_web);
		this.type = this.getIntent().getStringExtra("type");
		this.loadTitleView();
		this.loadWebUrl();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.base_web, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadTitleView() {
		this.titleManager.showBackwardView(CThemeManager.backImg, true);
		if (type.equals("about")) {
			// If reading the version fails, the title is left unset and the page still loads.
			try {
				String version = Util.getVersionName(this);
				String appname = this.getResources().getString(
						R.string.app_name);
				// For example, app name "App" and version "1.2" give the title "App 1.2".
				this.titleManager.setTitle(appname + " " + version);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (type.equals("operater")) {
			this.titleManager.setTitle(R.string.text_operate);
			// The icon shown here becomes the forward button that leads to rightBtnClicked.
			this.titleManager.showForwardView(CThemeManager.getIcon("uc_im.png"), true);
		}
	}

	private void loadWebUrl() {
		WebView wView = (WebView) findViewById(R.id.webview);
		if (type.equals("about")) {
			wView.loadUrl("file:///android_asset/about.html");
		} else if (type.equals("operater")) {
			wView.loadUrl("file:///android_asset/operate.html");
		}
	}

	@Override
	public void rightBtnClicked() {
		// A logged-in user opens IMActivity with feedback=true; anyone else is sent to
		// LoginActivity first.
		if (CUser.getInstance().isLogIn()) {
			Intent it = new Intent(this, IMActivity.class);
			it.putExtra("feedback", true);
			startActivity(it);
		} else {
			Intent it = new Intent(this, LoginActivity.class);
			startActivity(it);
		}
	}

}
