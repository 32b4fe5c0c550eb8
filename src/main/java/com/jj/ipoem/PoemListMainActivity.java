/*
 * Shows one swipeable tab per channel from CChannelManager's list, each holding poems that are
 * first read from the local database and then refreshed or extended from the web service. Per-tab
 * state lives in two maps keyed by tab index: dataArrays is filled lazily by the pager adapter and
 * adapters by loadListView. Each list view's tag string carries that index through the refresh,
 * load-more and callback paths. The overridden callbacks parseSuccess, parseFail and httpFail
 * branch on the request tag: "tag_notifylist" updates the badge on the settings button,
 * "tag_refresh" replaces a tab's poems and "tag_loadmore" appends to them. A local broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, resets the badge or the tab font
 * on app events.
 */
package com.jj.ipoem;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrimex.R;

import com.astuetz.PagerSlidingTabStrip;
import com.jauker.widget.BadgeView;
import com.jauker.widget.BadgeView.BadgeType;
import com.jj.base.common.BaseApplication;
import com.jj.base.common.CChannelManager;
import com.jj.base.common.CThemeManager;
import com.jj.base.common.ShareManager;
import com.jj.base.common.Util;
import com.jj.ipoem.data.CPoemItem;
import com.jj.ipoem.data.CUser;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.shelwee.update.UpdateHelper;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoemListMainActivity extends PoemListActivity {

	/**
	 * List adapters by tab index, put here by loadListView; a tab whose list view has not been
	 * built yet has no entry.
	 */
	protected Map<Integer, PoemListAdapter> adapters = new HashMap<Integer, PoemListAdapter>();
	/**
	 * Poem lists by tab index, created once in MyPagerAdapter.getItem; the refresh, load-more and
	 * HTTP-failure paths clear or extend the list object already stored here rather than storing a
	 * new one.
	 */
	protected Map<Integer, List<CPoemItem>> dataArrays = new HashMap<Integer, List<CPoemItem>>();
	
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private MyPagerAdapter pageAdapter;
	private BadgeView backgroundShapeBadge;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; starting at 0 makes
	 * the first press always show the toast.
	 */
	private long exitTime = 0;
	
	private LocalReceiverMain localReceiverMain = new LocalReceiverMain();
	
	/**
	 * The adapter is set before tabs.setViewPager, because the strip reads the pager's adapter to
	 * build its tab titles.
	 */
	private void loadPagerAndTab(){
	    tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
	    if(CThemeManager.currentFontTypeface != null){
	    	tabs.setTypeface(CThemeManager.currentFontTypeface, Typeface.BOLD);
	    }
	    pager = (ViewPager) findViewById(R.id.pager);
	    pageAdapter = new MyPagerAdapter(getSupportFragmentManager());
	    pager.setAdapter(pageAdapter);
	    // Converts 4 dp to pixels for the current screen; at a density of 2.0 this gives 8 px.
	    final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
	    pager.setPageMargin(pageMargin);
	    tabs.setViewPager(pager);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, R.layout.activity_poemlistmain);
        // mPoemType must be set before any list view is built, because loadListView uses it to
        // enable pull-to-refresh and load-more.
        mPoemType = this.getPoemType();
        loadTitleManager();
        loadBroadcastReceiver();
        loadPagerAndTab();
        loadSharePlatForms();
        getNotifyList();
        // Creates the badge on the settings button; onResume reads backgroundShapeBadge without a
        // null check, so this call has to stay in onCreate.
        updateBadgeCount(0);
        ShareManager.getInstance().initSocialSDK(this);
        
        checkVersion();
        
        // loadGuideIfNeeded declares throws Exception, since reading the version name can fail; a
        // failure only skips the guide.
        try {
			loadGuideIfNeeded();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	@Override
	public void onResume() {
		
		super.onResume();
		getNotifyList();
		// A numeric badge is redrawn with its current count, while a "New" badge goes through the
		// version check again via a count of 0; a hidden badge is left as it is.
		if(backgroundShapeBadge.type == BadgeType.E_Number){
			updateBadgeCount(backgroundShapeBadge.getBadgeCount());
		} else if(backgroundShapeBadge.type == BadgeType.E_String) {
			updateBadgeCount(0);
		}
		
		// Redraws every tab that already has an adapter so edits made in other screens show up;
		// tabs not built yet are skipped by the null check.
		if(adapters.size() > 0){
			for(int i=0; i<CChannelManager.getChannelList().size(); i++){
				PoemListAdapter adapterCurrent = adapters.get(i);
            	if(adapterCurrent != null){
            		adapterCurrent.notifyDataSetChanged();
            	}
            }
		}
	}
	
	@Override
	protected void updateTheme() {
		
		// Reloads the title icons first, then reapplies the theme to the pager background, the
		// title bar and the tab strip.
		loadTitleManager();
		CThemeManager.refreshBg(findViewById(R.id.pager));
		CThemeManager.refreshNavi(findViewById(R.id.layout_titlebar));
		CThemeManager.refreshTabStrip((PagerSlidingTabStrip) findViewById(R.id.tabs));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			handled = true;
			// Two back presses within 2000 ms close the app. With presses at 10,000 ms and 11,500
			// ms, the first press shows the toast and stores 10,000; the second finds a gap of
			// 1,500 and calls finish followed by System.exit.
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(getApplicationContext(), R.string.press_home_and_exit, Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
		}
		// Every other key event goes to the parent's handling.
		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * Builds an update checker from the check and APK URLs held in JJConst, with automatic install
	 * turned on, and starts the check.
	 */
	private void checkVersion(){
		JJConst jjConst = JJConst.getInstance();
		UpdateHelper updateHelper = new UpdateHelper.Builder(this).checkUrl(jjConst.getCheckUpdateUrl(),
				jjConst.getApkUrl()).isAutoInstall(true).build();
		
		updateHelper.check();
	}
	
	private void loadGuideIfNeeded() throws Exception{
		// Opens the guide when the "lastopen" mark in the "guidemark" preferences is missing or
		// differs from the current version name; this method only reads the mark.
		String lastopen = this.getBaseContext().getSharedPreferences("guidemark", this.getBaseContext().MODE_PRIVATE).getString("lastopen","");
		String version = Util.getVersionName(getBaseContext());
		if(lastopen.length() == 0 || lastopen.equals(version) == false){
			Intent it = new Intent(this,GuideActivity.class);
			startActivity(it);
		}
	}
	
	@Override
    public void leftBtnClicked(){
		// Logged-in users go to the publish screen and everyone else goes to login.
		if(CUser.getInstance().isLogIn()){
			Intent it = new Intent(this,PublishActivity.class);
			startActivity(it);
		} else {
			Intent it = new Intent(this,LoginActivity.class);
			startActivity(it);
		}
	}
	
	@Override
	public void rightBtnClicked(){
	    MobclickAgent.onEvent(this, "settingClick");
		Intent it = new Intent(this,SettingActivity.class);
		// The badge count is passed under the "badage" key only when the badge shows a number; a
		// "New" or hidden badge adds no extra.
		if(backgroundShapeBadge != null){
			if(backgroundShapeBadge.type == BadgeType.E_Number){
				Bundle bundle = new Bundle();
				bundle.putInt("badage",backgroundShapeBadge.getBadgeCount());
				it.putExtras(bundle);
			}
		}
		startActivity(it);
	}
	
	@Override
	protected JJPoemType getPoemType(){
		return JJPoemType.EMain;
	}
	
	@Override
	protected String getTitleName(){
		return this.getString(R.string.text_chaoshi);
	}
	
	@Override
	protected void loadBroadcastReceiver() {

		// Five actions are registered; onDestroy unregisters this same receiver instance.
		IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(JJConst.getInstance().broadcastBgChangedAction);
	    intentFilter.addAction(JJConst.getInstance().broadcastFontChangedAction);
	    intentFilter.addAction(JJConst.getInstance().broadcastLogoutAction);
	    intentFilter.addAction(JJConst.getInstance().broadcastLoginSuccessAction);
	    intentFilter.addAction(JJConst.getInstance().broadcastMessageActionLoad);
	    
	    BaseApplication.getBroadcastManager().registerReceiver(localReceiverMain, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.getBroadcastManager().unregisterReceiver(localReceiverMain);
	}
	
	@Override
	protected void loadTitleManager(){
		// titleManager may be null, and then nothing is set.
		if(titleManager != null){
			titleManager.setTitle(getTitleName());
			titleManager.showForwardView(CThemeManager.getIcon("setting.png"), true);
			titleManager.showBackwardView(CThemeManager.getIcon("publish.png"), true);
		}
	}
	
	/**
	 * Runs only for logged-in users. It sends the username and the stored "messageUpTo" value, or
	 * an empty string if none is stored; the reply comes back through parseSuccess with tag
	 * "tag_notifylist" and a null param.
	 */
	private void getNotifyList(){

		if(CUser.getInstance().isLogIn()){
			String lastupdate = this.getBaseContext().getSharedPreferences("message", this.getBaseContext().MODE_PRIVATE).getString("messageUpTo","");
			Map<String, String> params = new HashMap<String,String>();
			params.put("un", CUser.getInstance().un);
			params.put("lastupdate", lastupdate);
			super.getWebServiceJson("tag_notifylist", null, "notifylistcount", params);
		}
	}
	
	@SuppressWarnings("deprecation")
	private boolean parseSuccessNotifylist(String tag,JSONObject jsonObject) throws JSONException, DbException{
		boolean success = false;
		// Any other tag returns false, which lets parseSuccess handle the response as a poem list.
		if(tag == "tag_notifylist"){
			
			String goodcount = "";
    		String badcount = "";
    		String sharecount = "";
    		String commentcount = "";
    		String messagecount = "";
    		String postpoemcount = "";
    		String newfollower = "";
    		
			// A missing "Results" array leaves every counter empty, so the badge falls back to the
			// zero case. Unknown types are ignored, and a repeated type keeps its last value.
			JSONArray jsonArrays = jsonObject.optJSONArray("Results");
    		for(int i=0;jsonArrays != null && i<jsonArrays.length();i++){
    			JSONObject obj = (JSONObject)jsonArrays.get(i);
    			String type = obj.getString("type");
    			if(type.equals("goodcount")){
    				goodcount = obj.getString("typecount");
    			} else if(type.equals("badcount")){
    				badcount = obj.getString("typecount");
    			} else if(type.equals("sharecount")){
    				sharecount = obj.getString("typecount");
    			} else if(type.equals("commentcount")){
    				commentcount = obj.getString("typecount");
    			} else if(type.equals("message")){
    				messagecount = obj.getString("typecount");
    			} else if(type.equals("postpoem")){
    				postpoemcount = obj.getString("typecount");
    			} else if(type.equals("newfollower")){
    				newfollower = obj.getString("typecount");
    			}
    		}
    		
    		// Sums the counters that were present. With goodcount "2" and commentcount "3" and the
    		// rest absent, count is 5. A typecount that is not a number throws
    		// NumberFormatException out of this method.
    		int count = 0;
    		if(goodcount.length() > 0){
    			count += Integer.parseInt(goodcount);
    		}
    		if(badcount.length() > 0){
    			count += Integer.parseInt(badcount);
    		}
    		if(sharecount.length() > 0){
    			count += Integer.parseInt(sharecount);
    		}
    		if(commentcount.length() > 0){
    			count += Integer.parseInt(commentcount);
    		}
    		if(messagecount.length() > 0){
    			count += Integer.parseInt(messagecount);
    		}
    		if(postpoemcount.length() > 0){
    			count += Integer.parseInt(postpoemcount);
    		}
    		if(newfollower.length() > 0){
    			count += Integer.parseInt(newfollower);
    		}
    		
    		updateBadgeCount(count);
    		success = true;
		}
		return success;
	}
	
	
	/**
	 * Creates the badge on first use and attaches it to the forward image button. A positive count
	 * shows the number in red at 11 sp; zero or less shows "New" or hides the badge, depending on
	 * the settings version mark.
	 */
	private void updateBadgeCount(Integer count) {
		
		if(backgroundShapeBadge == null){
			View backgroundShapeView = findViewById(R.id.imagebutton_forward);
			backgroundShapeBadge = new BadgeView(this);
			backgroundShapeBadge.setMaxLines(1);
			backgroundShapeBadge.setTargetView(backgroundShapeView);
		}
		// The badge's type field records what is shown, and onResume and rightBtnClicked branch on
		// it.
		if(count.intValue() > 0 ){
		    backgroundShapeBadge.type = BadgeType.E_Number;
			backgroundShapeBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
			backgroundShapeBadge.setBackground(12, Color.parseColor("#ff0000"));
			backgroundShapeBadge.setVisibility(View.VISIBLE);
			backgroundShapeBadge.setBadgeCount(count);
		}
		else {
			try {
				String lastopen = this.getBaseContext().getSharedPreferences("settingLastopen", this.getBaseContext().MODE_PRIVATE).getString("settingLastopen","");
				String version = Util.getVersionName(getBaseContext());
				// "New" stays visible until the "settingLastopen" preference holds the current
				// version name; this method never writes that preference.
				if(lastopen.length() == 0 || lastopen.equals(version) == false){
					backgroundShapeBadge.type = BadgeType.E_String;
					backgroundShapeBadge.setVisibility(View.VISIBLE);
					backgroundShapeBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
					backgroundShapeBadge.setBackground(5, Color.parseColor("#ff0000"));
					backgroundShapeBadge.setText("New", TextView.BufferType.NORMAL);
				} else {
					backgroundShapeBadge.type = BadgeType.E_Null;
					backgroundShapeBadge.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				// If reading the preference or the version name fails, the badge keeps its
				// previous state.
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Background-change broadcasts are skipped. A font change reapplies the bold typeface to the
	 * tabs, and a message-load or logout event resets the badge through the zero-count path.
	 */
	public class LocalReceiverMain extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals(JJConst.getInstance().broadcastBgChangedAction) == false){
				if(intent.getAction().equals(JJConst.getInstance().broadcastFontChangedAction) == true){
					if(CThemeManager.currentFontTypeface != null){
				    	tabs.setTypeface(CThemeManager.currentFontTypeface, Typeface.BOLD);
				    }
				} else if(intent.getAction().equals(JJConst.getInstance().broadcastMessageActionLoad) == true){
					updateBadgeCount(0);
				} else if(intent.getAction().equals(JJConst.getInstance().broadcastLogoutAction) == true){
					updateBadgeCount(0);
				}
			}
		}
		
	}
	
	/**
	 * Provides one page per entry in the channel list and takes each tab title from that entry's
	 * "title" value.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return CChannelManager.getChannelList().get(position).getConfigurationString("title", "");
        }

        @Override
        public int getCount() {
            return CChannelManager.getChannelList().size();
        }

        /**
         * The first request for a position reads that channel's poems from the database using its
         * "channel" and "sortbysql" values and keeps the list in dataArrays, so later requests
         * reuse the same list.
         */
        @Override
        public Fragment getItem(int position) {
            List<CPoemItem> dataArray = dataArrays.get(position);
            if (dataArray == null) {
            	dataArray = new ArrayList<CPoemItem>();
            	Dict dict = CChannelManager.getChannelList().get(position);
            	String channel = dict.getConfigurationString("channel", "");
            	String sortbysql = dict.getConfigurationString("sortbysql", "");
            	loadPoemListFromDb(dataArray, channel, sortbysql);
           	    dataArrays.put(position, dataArray);
            }
            // Passes this activity to the fragment class through a static setter before each
            // fragment is created.
            PoemListCardFragment.setMainActivity(PoemListMainActivity.this);
            return PoemListCardFragment.newInstance(position, dataArray);
        }
    }
	
	private void loadSharePlatForms() {
	}
	
	@Override
	public void loadShareView(XListView listview,View shotView,Integer position){
			
		ShareManager.getInstance().loadShareView(this,shotView,position);
	}
	
	@Override
	public void onRefresh(XListView list) {
		
		getPoemList(list);
	}
	
	@Override
	public void onLoadMore(XListView list) {
		getPoemListMore(list);	
	}
	
	@Override
	public void loadListView(XListView list){
		// The list's tag is the tab index as a decimal string; for example "2" selects dataArrays
		// entry 2 and channel entry 2.
		String tag = (String) list.getTag();
        Integer position = Integer.valueOf(tag);
        List<CPoemItem> dataArray = dataArrays.get(position);
        Dict dict = CChannelManager.getChannelList().get(position);
        String channel = dict.getConfigurationString("channel", "");
        
        // Each call makes a new adapter over the stored list and replaces the adapter recorded for
        // this position.
        PoemListAdapter listAdapter = new PoemListAdapter(this,R.layout.poem_item_cell,dataArray);
        listAdapter.notifyDataSetChanged();
        list.setAdapter(listAdapter);
        list.setPullLoadEnable(mPoemType == JJPoemType.EMain);
        list.setPullRefreshEnable(mPoemType == JJPoemType.EMain);
        list.setXListViewListener(this);
        
        adapters.put(position, listAdapter);
        
		// The last refresh time is stored per channel under "mainLastRefresh_" plus the channel
		// name, and the "never" text is shown until a refresh succeeds.
		String lastTag = "mainLastRefresh" + "_" + channel;
		SharedPreferences pref = this.getBaseContext().getSharedPreferences("mainLastRefresh", this.getBaseContext().MODE_PRIVATE);
		String mainLastRefresh = pref.getString(lastTag,this.getString(R.string.text_never));
		list.setRefreshTime(mainLastRefresh);
	}
	
	/**
	 * Reads at most pageSize poems whose strChannel equals the channel, sorted by the given
	 * column. The list is cleared only after the query returns, so a DbException leaves its
	 * contents unchanged.
	 */
	protected void loadPoemListFromDb(List<CPoemItem> dataArray,String channel,String sortbysql){
  		List<CPoemItem> dataArrayDb;
		try {
            WhereBuilder where = WhereBuilder.b("strChannel","=",channel);
        	dataArrayDb = getDb().findAll(Selector.from(CPoemItem.class).where(where).orderBy(sortbysql,true).limit(Integer.parseInt(JJConst.getInstance().pageSize)));
        	dataArray.clear();
        	if(dataArrayDb != null){
        		dataArray.addAll(dataArrayDb);
        	}
		} catch (DbException e) {

			e.printStackTrace();
		}
	}
	
	@Override
	public void getPoemList(XListView list) {
		
		String pos = (String) list.getTag();
        Integer position = Integer.valueOf(pos);
			
		Dict dict = CChannelManager.getChannelList().get(position);
		String sort = dict.getConfigurationString("sortbyurl", "");
		String channel = dict.getConfigurationString("channel", "");
		Map<String,String> params = new HashMap<String,String>();
		params.put("limit", JJConst.getInstance().pageSize);
		params.put("orderby",sort);
		params.put("channel", channel);
		
		super.getWebServiceJson("tag_refresh",list,"poems",params);
	}
	
	/**
	 * Asks for the next page ordered by "updateat", using the last shown poem's update value as
	 * the cursor.
	 */
	public void getPoemListMore(XListView list) {
		
		String pos = (String) list.getTag();
        Integer position = Integer.valueOf(pos);
        List<CPoemItem> dataArray = dataArrays.get(position);
        Dict dict = CChannelManager.getChannelList().get(position);
        String channel = dict.getConfigurationString("channel", "");
		Map<String,String> params = new HashMap<String,String>();
		params.put("limit", JJConst.getInstance().pageSize);
		String sort = "updateat";
		params.put("orderby", sort);
		params.put("channel", channel);
		
		// With an empty list, no lastUpdate is sent, so the request is a plain first page.
		if(dataArray != null && dataArray.size() > 0){
			CPoemItem lastItem = dataArray.get(dataArray.size()-1);
			String strLastUpdate = String.valueOf(lastItem.getStrUpdate());
			params.put("lastUpdate", strLastUpdate);
		}
		
		super.getWebServiceJson("tag_loadmore",list,"poems",params);
	}
	
	@Override
	protected void parseFail(String tag,Object param){
		if(param != null){
			XListView list = (XListView) param;
			if(tag == "tag_refresh"){
				list.stopRefresh();
			} else if(tag == "tag_loadmore"){
				list.stopLoadMore();
			}
		}
	}
	
	@Override
	protected void httpFail(String tag,Object param,HttpException error,String msg){
		if(param != null){
			XListView list = (XListView) param;
			String strPosition = (String) list.getTag();
	        Integer position = Integer.valueOf(strPosition);
	        List<CPoemItem> dataArray = dataArrays.get(position);
	        Dict dict = CChannelManager.getChannelList().get(position);
	        String channel = dict.getConfigurationString("channel", "");
	        String sortbysql = dict.getConfigurationString("sortbysql", "");
	        if(tag == "tag_refresh"){
	        	list.stopRefresh();
	        	loadPoemListFromDb(dataArray, channel, sortbysql);
	        	PoemListAdapter adapterCurrent = adapters.get(position);
	        	adapterCurrent.notifyDataSetChanged();
	        } else if(tag == "tag_loadmore"){
	        	list.stopLoadMore();
	        }
		}
		
	}
	
	@SuppressLint("SimpleDateFormat")
    @Override
	@SuppressWarnings("deprecation")
    protected void parseSuccess(String tag,Object param,JSONObject jsonObject) throws JSONException, DbException{
        
		// Notification counts are handled first; only other tags go on to the poem-list handling
		// below.
		boolean success = parseSuccessNotifylist(tag, jsonObject);
		if(success == false){
			if(param != null){
				XListView list = (XListView) param;
				if(tag == "tag_refresh"){
					list.stopRefresh();
				} else if(tag == "tag_loadmore"){
					list.stopLoadMore();
				}
				// The spinners are stopped before any parsing, so a later JSON or database
				// exception cannot leave them running.
				String strPosition = (String) list.getTag();
		        Integer position = Integer.valueOf(strPosition);
		    	PoemListAdapter adapterCurrent = adapters.get(position);
		    	List<CPoemItem> dataArrayCurrent = dataArrays.get(position);
		    	Dict dict = CChannelManager.getChannelList().get(position);
		        String channel = dict.getConfigurationString("channel", "");
		    	// A missing "Error" field counts as false, so the response is treated as a
		    	// success.
		    	boolean error = jsonObject.optBoolean("Error");
		    	if(error == false){
		    		JSONArray jsonArrays = jsonObject.optJSONArray("Datas");
		    		
		    		List<CPoemItem> poemList = new ArrayList<CPoemItem>();
		    		for(int i=0;i<jsonArrays.length();i++){
		    			JSONObject obj = (JSONObject)jsonArrays.get(i);
		    			CPoemItem poemItem = new CPoemItem(obj);
		    			poemList.add(poemItem);
		    		}
		    		// Poems are saved to the database before the list changes, which is what lets
		    		// a later HTTP failure show them again.
		    		if(mPoemType == JJPoemType.EPoemMyShare){
		    			getMyShareDb().saveOrUpdateAll(poemList);
		    		}
		    		else {
		    			getDb().saveOrUpdateAll(poemList);
		            }

		    		// A refresh replaces the whole list with the new page and stores the time, as
		    		// month-day and 24-hour time, for this channel's pull header.
		    		if(tag == "tag_refresh"){
		    			dataArrayCurrent.clear();
		    			dataArrayCurrent.addAll(poemList);
		            	adapterCurrent.notifyDataSetChanged();
		            	
		            	String lastTag = "mainLastRefresh" + "_" + channel;
						SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm");//设置日期格式  
						String time = df.format(new Date()); // new Date()为获取当前系统时间  
						
						Context context = BaseApplication.getContext();
						SharedPreferences.Editor editor = context.getSharedPreferences("mainLastRefresh", MODE_PRIVATE).edit();
				        editor.putString(lastTag, time);
				        editor.commit();
						list.setRefreshTime(time);
		            } else if(tag == "tag_loadmore"){
		            	dataArrayCurrent.addAll(poemList);
		            	adapterCurrent.notifyDataSetChanged();
		            }
		    	}
			}
		}
	}
}
