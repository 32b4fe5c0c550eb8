/*
 * Base screen that locks portrait, registers itself with ActivityTaskManager under its layout id,
 * and restyles its content area and title bar when local background or font change broadcasts
 * arrive. Subclasses start it through onCreate(Bundle, int), which inflates the layout before
 * anything looks up views. HTTP helpers build a URL from JJConst's base URL, send it through one
 * xUtils HttpUtils call in simpleWebServiceJson, and report back through the overridable
 * parseSuccess, parseFail and httpFail hooks. Each hook receives the caller's tag and param
 * unchanged, so one activity can tell its concurrent requests apart.
 */
package com.jj.base.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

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
 * 基类
 */
public class BaseActivity extends AppCompatActivity implements BaseTitleLisener{
	/**
	 * The same instance is registered in onCreate and unregistered in onDestroy, so it must not be
	 * replaced between the two.
	 */
	private LocalReceiverBase localReceiverBase = new LocalReceiverBase();	
	/**
	 * The layout resource id also serves as this activity's key in ActivityTaskManager, so two
	 * live screens with the same layout share one key.
	 */
	public int activityId;
	public BaseTitleManager titleManager;

	/**
	 * Static, so one DbUtils is shared by every BaseActivity in the process; it is built lazily on
	 * first getDb and uses the application context, not this activity.
	 */
	private static DbUtils db;
	public DbUtils getDb() {
		if (db == null) {
			db = DbUtils.create(getApplicationContext());
		}
		return db;
	}
	
	/**
	 * Subclasses call this instead of the one-argument onCreate. The content view must be set
	 * before updateTheme and BaseTitleManager run, because both look up views inside it.
	 */
	protected void onCreate(Bundle savedInstanceState, int layout_id) {
		this.activityId = layout_id;
		ActivityTaskManager.getInstance().putActivity(layout_id, this);
		super.onCreate(savedInstanceState);
		super.setContentView(layout_id);
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 锁定竖屏
		// The receiver is registered before the first theme refresh, so a change broadcast during
		// the rest of setup is still handled.
		loadBroadcastReceiverBase();
		updateTheme();
		titleManager = new BaseTitleManager(this, CThemeManager.currentFontTypeface);
		titleManager.setupViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this activity by the same layout id it was stored under in onCreate.
		ActivityTaskManager.getInstance().simpleRemoveActivity(activityId);
		// Pairs with loadBroadcastReceiverBase; without this the receiver would keep this
		// destroyed activity reachable and call into it.
		BaseApplication.getBroadcastManager().unregisterReceiver(localReceiverBase);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the analytics session that onPause closes; the two calls are kept as a pair.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void loadBroadcastReceiverBase() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(JJConst.getInstance().broadcastBgChangedAction);
		filter.addAction(JJConst.getInstance().broadcastFontChangedAction);
		BaseApplication.getBroadcastManager().registerReceiver(
				localReceiverBase, filter);
	}
	
	/**
	 * Runs at creation and again on each background change broadcast, so it must be safe to
	 * repeat.
	 */
	protected void updateTheme(){
		CThemeManager.refreshBg(findViewById(R.id.layout_content));
		CThemeManager.refreshNavi(findViewById(R.id.layout_titlebar));
	}
	
	protected void updateFont(){
		CThemeManager.refreshNaviFont(findViewById(R.id.layout_titlebar));
	}

	/**
	 * Builds a GET URL as base URL + methodName + "?" + the encoded map. For example, methodName
	 * "getList" with {page=1} gives base + "getList?" followed by Util.urlEncodeUTF8's encoding of
	 * the map.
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
	 * Here url is a path relative to the base URL. The map is sent as body parameters even though
	 * the method is DELETE. params must not be null, because the loop reads its entries.
	 */
	protected void deleteWebServiceJson(final String tag, 
			final Object param, String url, Map<String, String> params) {
		url = JJConst.getInstance().getBaseUrl() + url;
		RequestParams requestParams = new RequestParams();
		for (Map.Entry<String, String> entry : params.entrySet()){
			requestParams.addBodyParameter(entry.getKey(), entry.getValue());
		}
		simpleWebServiceJson(tag, param, HttpRequest.HttpMethod.DELETE, url, requestParams);
	}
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
	 * A new HttpUtils is made for each request, with the cache expiry taken from
	 * JJConst.httpCache; success goes through onWebServiceSuccess and failure through httpFail.
	 */
	protected void simpleWebServiceJson(final String tag, final Object param, final HttpRequest.HttpMethod method, String webUrl,
			RequestParams requestParams) {
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(JJConst.getInstance().httpCache);
		http.send(method, webUrl, requestParams,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						onWebServiceSuccess(responseInfo, tag, param);
					}
	
					@Override
					public void onFailure(HttpException exception, String responseInfo) {
						// An empty tag marks a fire-and-forget request: failures are dropped and
						// no hook runs.
						if(tag.length()>0)
							httpFail(tag, param, new HttpException(exception), responseInfo);
					}
				});
	}

	/**
	 * Chooses the hook from the body. {"Error":false} or a body with no Error key goes to
	 * parseSuccess, because optBoolean defaults to false. {"Error":true} or a null body goes to
	 * parseFail. Malformed JSON, or any exception thrown by parseSuccess, goes to httpFail with
	 * the exception's text.
	 */
	protected void onWebServiceSuccess(ResponseInfo<String> responseInfo,
			final String tag, final Object param) {
		if(tag.length()<=0)return;
		try {
			String result = responseInfo.result;
			if (result != null) {
				JSONObject json = new JSONObject(result);
				boolean isError = json.optBoolean("Error");
				if(!isError)
					parseSuccess(tag, param, json);
				else
					parseFail(tag, param);
			} else{
				parseFail(tag, param);
			}
		} catch (Exception e) {
			httpFail(tag, param, new HttpException(e), e.toString());
		}
	}
	
	/**
	 * No-op hooks for subclasses to override; the tag says which request finished, and param is
	 * the value passed when it was sent.
	 */
	protected void parseSuccess(final String tag, final Object param,
			JSONObject data) throws JSONException, DbException {};
	protected void parseFail(final String tag, final Object param) {}
	protected void httpFail(final String tag, final Object param,
			HttpException error, String msg) {}
	
	//左侧按钮单击
	@Override
	public void leftBtnClicked(){
		// By default the left title button closes the screen; subclasses override it to change
		// this.
		finish();
	}
	
	//右侧按钮单击
	@Override
	public void rightBtnClicked(){		
		
	}
	
	/**
	 * Inner class, so it calls this activity's updateTheme or updateFont; any other action is
	 * ignored.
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
	public void onClick(View v) {
		// Both the image and the text variant of each title button share one handler, so either
		// one may be the visible control.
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
