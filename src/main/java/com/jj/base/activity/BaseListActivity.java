/*
 * List screen base built on FragmentActivity. It follows the same pattern as BaseActivity:
 * portrait lock, ActivityTaskManager registration keyed by layout id, background and font change
 * receivers, and tag-routed HTTP helpers feeding parseSuccess, parseFail and httpFail. It differs
 * in three ways: the initial theme refresh can be skipped, this activity is set directly as the
 * click listener of the four title buttons, and a successful response is parsed without checking
 * an Error flag. Subclasses must call one of the two-argument or three-argument onCreate
 * overloads, and their layout must contain the title bar buttons.
 */
package com.jj.base.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import cn.solrimex.R;

import com.jj.base.common.ActivityTaskManager;
import com.jj.base.common.BaseApplication;
import com.jj.base.common.CThemeManager;
import com.jj.base.common.Util;
import com.jj.ipoem.JJConst;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 列表基类
 *
 */
public class BaseListActivity extends FragmentActivity 
	implements BaseTitleLisener,View.OnClickListener{
	/**
	 * Registered in onCreate and unregistered in onDestroy; the same instance must be used for
	 * both.
	 */
	private LocalReceiverBase localReceiverBase = new LocalReceiverBase();	
	/**
	 * The layout id, which is also the key under which ActivityTaskManager stores this activity.
	 */
	public int activityId;
	public BaseTitleManager titleManager;

	/**
	 * Process-wide and separate from BaseActivity's static db, so the two base classes may each
	 * create their own DbUtils.
	 */
	private static DbUtils db;
	public DbUtils getDb() {
		if (db == null) {
			db = DbUtils.create(getApplicationContext());
		}
		return db;
	}
	
	/**
	 * 同下
	 */
	protected void onCreate(Bundle savedInstanceState, int layout_id) {
		// Same as the three-argument form with updateTheme true.
		onCreate(savedInstanceState, layout_id, true);
	}
	
	/**
	 * With updateTheme false, the first background and title bar refresh is skipped, but later
	 * change broadcasts still restyle the screen. Views are looked up only after setContentView.
	 */
	protected void onCreate(Bundle savedInstanceState, int activityId, boolean updateTheme) {
		this.activityId = activityId;
		ActivityTaskManager.getInstance().putActivity(activityId, this);
		super.onCreate(savedInstanceState);
		super.setContentView(activityId);
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 锁定竖屏
		loadBroadcastReceiverBase();
		if(updateTheme)
			updateTheme();
		titleManager = new BaseTitleManager(this, CThemeManager.currentFontTypeface);
		titleManager.setupViews();
		// Requires that setupViews found all four title buttons, since setupClickListener calls
		// each of them without a null check.
		titleManager.setupClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the entry that onCreate stored under the same id.
		ActivityTaskManager.getInstance().simpleRemoveActivity(activityId);
		// Matches the registration in loadBroadcastReceiverBase, so a destroyed activity gets no
		// more theme callbacks.
		BaseApplication.getBroadcastManager().unregisterReceiver(localReceiverBase);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Opens the analytics session that onPause closes.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Looks the view up on every call; the layout must give its list the platform id
	 * android.R.id.list, or this returns null.
	 */
	public ListView getListView(){
		return (ListView)findViewById(android.R.id.list);
	}
	
	private void loadBroadcastReceiverBase() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(JJConst.getInstance().broadcastBgChangedAction);
		filter.addAction(JJConst.getInstance().broadcastFontChangedAction);
		BaseApplication.getBroadcastManager().registerReceiver(
				localReceiverBase, filter);
	}
	
	/**
	 * Runs on creation only when the flag is set, and again for each background change broadcast.
	 */
	protected void updateTheme(){
		CThemeManager.refreshBg(findViewById(R.id.layout_content));
		CThemeManager.refreshNavi(findViewById(R.id.layout_titlebar));
	}
	protected void updateFont(){
		CThemeManager.refreshNaviFont(findViewById(R.id.layout_titlebar));
	}

	/**
	 * Example: methodName "getList" gives base URL + "getList?" followed by the encoded params
	 * map.
	 */
	protected void getWebServiceJson(final String tag, final Object param,
			final String methodName, Map<String, String> params) {
		String url = JJConst.getInstance().getBaseUrl();
		url += methodName;
		url += "?";
		url += Util.urlEncodeUTF8(params);
		getWebServiceJson(tag, param, url);
	}
	
	protected void getWebServiceJson(final String tag, 
			final Object param, String url) {
		simpleWebServiceJson(tag, param, HttpRequest.HttpMethod.GET, url, null);
	}
	/**
	 * url is relative to the base URL. Each map entry becomes a body parameter, and params must
	 * not be null.
	 */
	protected void postWebServiceJson(final String tag, final Object param,
			final String url, Map<String, String> params) {
		String weburl = JJConst.getInstance().getBaseUrl() + url;
		RequestParams requestParams = new RequestParams();
		for (Map.Entry<String, String> entry : params.entrySet()){
			requestParams.addBodyParameter(entry.getKey(), entry.getValue());
		}
		simpleWebServiceJson(tag, param, HttpRequest.HttpMethod.POST, weburl, requestParams);
	}
	protected void putWebServiceJson(final String tag, final Object param,
			final String url, Map<String, String> params) {
		String weburl = JJConst.getInstance().getBaseUrl() + url;
		RequestParams requestParams = new RequestParams();
		for (Map.Entry<String, String> entry : params.entrySet()){
			requestParams.addBodyParameter(entry.getKey(), entry.getValue());
		}
		simpleWebServiceJson(tag, param, HttpRequest.HttpMethod.PUT, weburl, requestParams);
	}
	/**
	 * Parameters go in the request body, as with POST and PUT.
	 */
	protected void deleteWebServiceJson(final String tag, final Object param,
			final String url, Map<String, String> params) {
		String weburl = JJConst.getInstance().getBaseUrl() + url;
		RequestParams requestParams = new RequestParams();
		for (Map.Entry<String, String> entry : params.entrySet()){
			requestParams.addBodyParameter(entry.getKey(), entry.getValue());
		}
		simpleWebServiceJson(tag, param, HttpRequest.HttpMethod.DELETE, weburl, requestParams);
	}
	/**
	 * Private here, unlike in BaseActivity, so subclasses cannot send requests with other HTTP
	 * methods through it.
	 */
	private void simpleWebServiceJson(final String tag, final Object param, final HttpRequest.HttpMethod method, String weburl,
			RequestParams requestParams) {
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(JJConst.getInstance().httpCache);
		http.send(method, weburl, requestParams,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// An empty tag suppresses every callback for this request.
						if(tag.length()<=0)return;
						try {
							String result = responseInfo.result;
							if (result != null) {
								JSONObject json = new JSONObject(result);
								// Any JSON object goes to parseSuccess, including one whose Error
								// flag is true; a null body goes to parseFail. A parse error or
								// exception from parseSuccess goes to httpFail.
								parseSuccess(tag, param, json);
							} else
								parseFail(tag, param);
						} catch (Exception e) {
							httpFail(tag, param, new HttpException(e), e.toString());
						}
					}
	
					@Override
					public void onFailure(HttpException error,
							String responseInfo) {
						// Network failures reach httpFail only for requests sent with a non-empty
						// tag.
						if(tag.length()>0)
							httpFail(tag, param, new HttpException(error), responseInfo);
					}
				});
	}
	/**
	 * Default no-op hooks, overridden by subclasses that care about the result of a tagged
	 * request.
	 */
	protected void parseSuccess(final String tag, final Object param,
			JSONObject data) throws JSONException, DbException {}
	protected void parseFail(final String tag, final Object param) {}
	protected void httpFail(final String tag, final Object param,
			HttpException error, String msg) {};

	//左侧按钮单击
	@Override
	public void leftBtnClicked(){
		// The left title button finishes the screen unless a subclass overrides it.
		finish();
	}
	
	//右侧按钮单击
	@Override
	public void rightBtnClicked(){		
		
	}
	
	/**
	 * Dispatches on the broadcast action; any action other than background or font change does
	 * nothing.
	 */
	public class LocalReceiverBase extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					JJConst.getInstance().broadcastBgChangedAction)) {
				updateTheme();
			}else if (intent.getAction().equals(
					JJConst.getInstance().broadcastFontChangedAction)) {
				updateFont();
			}
		}
	}

	//事件
	@Override
	public void onClick(View v) {
		// Set as the listener in onCreate, so taps on either variant of a title button land here.
		switch (v.getId()) {
		case R.id.imagebutton_backward:
		case R.id.button_backward:
			leftBtnClicked();
			break;
		case R.id.imagebutton_forward:
		case R.id.button_forward:	
			rightBtnClicked();
			break;
		}
	}
}
