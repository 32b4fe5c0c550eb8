/*
 * Runs the settings screen as a list of labelled cells. onCreate fills each cell's left text and
 * background, shows the current font, attaches one click listener type to every row and registers
 * a receiver for local broadcasts. onResume then redraws the parts that can change while other
 * screens are open: theme previews, the "New" badge, login status or avatar, the message count and
 * the nickname. Row clicks either open another activity, open an input dialog or ask to confirm
 * logout. Nickname changes go through the base class web service, whose callbacks share the
 * pending name in nickNameToChange.
 */
package com.jj.ipoem;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrimex.R;

import com.jauker.widget.BadgeView;
import com.jj.base.activity.BaseActivity;
import com.jj.base.activity.BaseWebActivity;
import com.jj.base.common.BaseApplication;
import com.jj.base.common.CThemeManager;
import com.jj.base.common.Util;
import com.jj.ipoem.data.CUser;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.squareup.picasso.Picasso;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ISimpleDialogListener so the logout confirmation built in onLogout can report its
 * buttons back to this activity.
 */
public class SettingActivity extends BaseActivity implements ISimpleDialogListener{

	/**
	 * Unread message count shown on the message row. It starts from the intent extra and is set
	 * back to 0 on logout or on a message-load broadcast. The badge shows a new value only when
	 * refreshSettingDataDynamic runs next.
	 */
	private int badgeCount;
	/**
	 * Created with the activity so the same instance can be registered in loadBroadcastReceiver
	 * and unregistered in onDestroy.
	 */
	private LocalReceiver localReceiver=new LocalReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_setting);
		// The extra key is spelled "badage", and callers must use that spelling. If the extra is
		// absent, the count is 0.
		badgeCount=getIntent().getIntExtra("badage", 0);
		loadTitleView();
		loadSettingCellBgs();
		loadSettingDataStatic();
		// Must run after loadSettingDataStatic, which writes the font value into the same cell.
		// This either restyles that value or replaces it with the default-font text when no
		// typeface is set.
		loadSettingFont();
		// Listeners are attached before the speaker and most_bad rows are hidden, so those rows
		// stay wired even though they are not visible.
		loadSettingDataListener();
		loadBroadcastReceiver();
		findViewById(R.id.speaker).setVisibility(View.GONE);
		findViewById(R.id.most_bad).setVisibility(View.GONE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to this screen, so a login, nickname or theme change made in a
		// launched activity appears without restarting it.
		refreshSettingCell();
		refreshSettingDataDynamic();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.publish, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings menu item is consumed and nothing else happens.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadTitleView() {
		titleManager.setTitle(R.string.text_setting);
		titleManager.showBackwardView(CThemeManager.backImg,true);
	}
	
	/**
	 * Listens for four actions. A background change redraws the title and a font change redraws
	 * the font cell. A message load or a logout only clears badgeCount.
	 */
	private void loadBroadcastReceiver() {
		IntentFilter mIntentFilter=new IntentFilter();
		mIntentFilter.addAction(JJConst.getInstance().broadcastBgChangedAction);	
		mIntentFilter.addAction(JJConst.getInstance().broadcastFontChangedAction);	
		mIntentFilter.addAction(JJConst.getInstance().broadcastLogoutAction);	
		mIntentFilter.addAction(JJConst.getInstance().broadcastMessageActionLoad);			
		BaseApplication.getBroadcastManager().registerReceiver(localReceiver, mIntentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver stops getting broadcasts once
		// the activity is gone.
		BaseApplication.getBroadcastManager().unregisterReceiver(localReceiver);
	}
	
	private void loadSettingCellBgs() {
		findViewById(R.id.my_acount).setBackgroundResource(R.drawable.setting_top);
		findViewById(R.id.my_message).setBackgroundResource(R.drawable.setting_top);
		findViewById(R.id.my_nickname).setBackgroundResource(R.drawable.setting_top);
		findViewById(R.id.my_poem).setBackgroundResource(R.drawable.setting_top);
		findViewById(R.id.my_share).setBackgroundResource(R.drawable.setting_single);
		findViewById(R.id.most_good).setBackgroundResource(R.drawable.setting_top);
		findViewById(R.id.most_bad).setBackgroundResource(R.drawable.setting_top);
		findViewById(R.id.most_share).setBackgroundResource(R.drawable.setting_single);
		findViewById(R.id.search).setBackgroundResource(R.drawable.setting_top);
		findViewById(R.id.bg_setting).setBackgroundResource(R.drawable.setting_top);
		findViewById(R.id.font_setting).setBackgroundResource(R.drawable.setting_top);
		findViewById(R.id.feedback).setBackgroundResource(R.drawable.setting_top);
		findViewById(R.id.speaker).setBackgroundResource(R.drawable.setting_top);	
		findViewById(R.id.qq_groud).setBackgroundResource(R.drawable.setting_top);
		findViewById(R.id.guide).setBackgroundResource(R.drawable.setting_top);
		findViewById(R.id.operater).setBackgroundResource(R.drawable.setting_top);
		findViewById(R.id.about).setBackgroundResource(R.drawable.setting_single);
		findViewById(R.id.logout).setBackgroundResource(R.drawable.setting_single);
	}
	
	/**
	 * Sets the left label of every row. The qq_groud row also shows the group number on the right,
	 * and the speaker row uses the same string on both sides. The font cell's right text is filled
	 * last, and loadSettingFont may overwrite it.
	 */
	private void loadSettingDataStatic() {
		((TextView) findViewById(R.id.my_acount).findViewById(R.id.textViewLeft)).setText(R.string.setting_mycount);
		((TextView) findViewById(R.id.my_message).findViewById(R.id.textViewLeft)).setText(R.string.setting_mymessage);
		((TextView) findViewById(R.id.my_nickname).findViewById(R.id.textViewLeft)).setText(R.string.setting_mynick);
		((TextView) findViewById(R.id.my_poem).findViewById(R.id.textViewLeft)).setText(R.string.setting_mypoem);
		((TextView) findViewById(R.id.my_share).findViewById(R.id.textViewLeft)).setText(R.string.setting_myshare);
		((TextView) findViewById(R.id.most_good).findViewById(R.id.textViewLeft)).setText(R.string.setting_mostgood);
		((TextView) findViewById(R.id.most_bad).findViewById(R.id.textViewLeft)).setText(R.string.setting_mostbad);
		((TextView) findViewById(R.id.most_share).findViewById(R.id.textViewLeft)).setText(R.string.setting_mostshare);
		((TextView) findViewById(R.id.search).findViewById(R.id.textViewLeft)).setText(R.string.setting_search_poem);
		((TextView) findViewById(R.id.bg_setting).findViewById(R.id.textViewLeft)).setText(R.string.setting_bg);
		((TextView) findViewById(R.id.font_setting).findViewById(R.id.textViewLeft)).setText(R.string.setting_font);	
		((TextView) findViewById(R.id.qq_groud).findViewById(R.id.textViewLeft)).setText(R.string.setting_qqgroup);
		((TextView) findViewById(R.id.qq_groud).findViewById(R.id.textViewRight)).setText(R.string.setting_qq_group_number);
		((TextView) findViewById(R.id.speaker).findViewById(R.id.textViewLeft)).setText(R.string.setting_speaker);
		((TextView) findViewById(R.id.speaker).findViewById(R.id.textViewRight)).setText(R.string.setting_speaker);
		((TextView) findViewById(R.id.guide).findViewById(R.id.textViewLeft)).setText(R.string.setting_guide);
		((TextView) findViewById(R.id.operater).findViewById(R.id.textViewLeft)).setText(R.string.setting_operater);
		((TextView) findViewById(R.id.about).findViewById(R.id.textViewLeft)).setText(R.string.setting_about);
		
		((TextView) findViewById(R.id.feedback).findViewById(R.id.textViewLeft)).setText(R.string.setting_feedback);
		
		((TextView) findViewById(R.id.logout).findViewById(R.id.textViewLeft)).setText(R.string.setting_logout);
		
		((TextView) findViewById(R.id.font_setting).findViewById(R.id.textViewRight)).setText(CThemeManager.currentFontValue);
	}
	
	/**
	 * Also called from LocalReceiver when the font changes. If a typeface is set, the font name is
	 * drawn in that typeface. Otherwise the cell shows the default-font string in place of
	 * currentFontValue.
	 */
	private void loadSettingFont(){
		// show the current font name in its own typeface
		if(CThemeManager.currentFontTypeface != null) {
			((TextView) findViewById(R.id.font_setting).findViewById(R.id.textViewRight)).setText(CThemeManager.currentFontValue);
			((TextView) findViewById(R.id.font_setting).findViewById(R.id.textViewRight)).setTypeface(CThemeManager.currentFontTypeface);
		}else{
			((TextView) findViewById(R.id.font_setting).findViewById(R.id.textViewRight)).setText(R.string.setting_default_font);			
		}
	}
	
	/**
	 * Draws three theme previews in the background row, each loaded from CThemeManager by the same
	 * file name and a different theme name. It then decides whether that row gets a "New" badge.
	 * Any exception while reading preferences or the version is printed and ignored, which leaves
	 * the badge as it was.
	 */
	private void refreshSettingCell() {// for the system cellbg
		findViewById(R.id.bg_setting).findViewById(R.id.bgcell_image0).setBackgroundDrawable(CThemeManager.getIcon("bg_tiny.png","blueorange"));
		findViewById(R.id.bg_setting).findViewById(R.id.bgcell_image1).setBackgroundDrawable(CThemeManager.getIcon("bg_tiny.png","pink"));
		findViewById(R.id.bg_setting).findViewById(R.id.bgcell_image2).setBackgroundDrawable(CThemeManager.getIcon("bg_tiny.png","house"));
		try{
			SharedPreferences preferences = getBaseContext().getSharedPreferences("settingLastopen",getBaseContext().MODE_PRIVATE);
			// An empty default means a missing preference is treated as never opened. This method
			// reads the stored value but never writes it.
			final String settingLastopen = preferences.getString("settingLastopen", "");
			final String currentVersion = Util.getVersionName(getBaseContext());
			
			// mark the background cell as new until this version's settings were opened
			BadgeView badge = (BadgeView)findViewById(R.id.bg_setting).findViewById(R.id.bgcell_badge);
			// For example, a stored "1.2" with current version "1.3" shows the red "New" badge,
			// and a stored "1.3" hides it. The length check also covers the empty default.
			if(settingLastopen.length()==0 || !settingLastopen.equals(currentVersion)){
				badge.setBackground(5, Color.parseColor("#ff0000"));
				badge.setText("New", TextView.BufferType.NORMAL);	
			}else{
				badge.setVisibility(View.GONE);
			}
		}
		catch(Exception ex){ex.printStackTrace();}	
	}

	
	/**
	 * Created lazily on the first refresh and then reused, so each later refresh only changes the
	 * count and does not stack a new badge on the message cell.
	 */
	private BadgeView badge;
	private void refreshSettingDataDynamic() {
		CUser cuser = CUser.getInstance();
		// Without an avatar URL, the account row shows a text status. With one, it hides the text
		// and shows the image.
		if(cuser.headurl ==null || cuser.headurl.length()==0){
			findViewById(R.id.my_acount).findViewById(R.id.textViewRight).setVisibility(View.VISIBLE);
			findViewById(R.id.my_acount).findViewById(R.id.imageViewRight).setVisibility(View.GONE);
			// Branches are checked in order: WeChat-style login ("wichat"), then QQ, then any
			// other login, and finally logged out.
			if(cuser.isLogIn()&&"wichat".equals(cuser.platform))
				((TextView) findViewById(R.id.my_acount).findViewById(R.id.textViewRight)).setText(R.string.setting_login_wichat);
			else if(cuser.isLogIn()&&"qq".equals(cuser.platform))
				((TextView) findViewById(R.id.my_acount).findViewById(R.id.textViewRight)).setText(R.string.setting_login_qq);
			else if(cuser.isLogIn())
				((TextView) findViewById(R.id.my_acount).findViewById(R.id.textViewRight)).setText(R.string.setting_login_yes);
			else
				((TextView) findViewById(R.id.my_acount).findViewById(R.id.textViewRight)).setText(R.string.setting_login_no);
		}else{
			findViewById(R.id.my_acount).findViewById(R.id.textViewRight).setVisibility(View.GONE);
			findViewById(R.id.my_acount).findViewById(R.id.imageViewRight).setVisibility(View.VISIBLE);
			
			String headurl = null;
			// In this branch the URL is already known to be non-empty, so headurl always ends up
			// as cuser.headurl.
			if(cuser.headurl!=null&&cuser.headurl.length()>0)
				headurl = cuser.headurl;
			ImageView header = ((ImageView) findViewById(R.id.my_acount).findViewById(R.id.imageViewRight)); 
			// Picasso shows the app logo while the image loads, then puts the avatar into the
			// row's image view.
			Picasso.with(this).load(headurl).placeholder(R.drawable.logo_96).into(header);
		}
		
		if(badge == null){
			// The badge targets the right text view of the message row and sits at its vertical
			// centre, on the right, 8 units in from the edge.
			badge = new BadgeView(this);	
			badge.setTargetView(findViewById(R.id.my_message).findViewById(R.id.textViewRight));
			badge.setBadgeGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);// 设置badgeView的显示位置居中右边。
			badge.setBadgeMargin(0, 0, 8, 0);
			badge.setBackground(12, Color.parseColor("#ff0000"));	
		}		
	
		badge.setBadgeCount(badgeCount);
		((TextView) findViewById(R.id.my_nickname).findViewById(R.id.textViewRight)).setText(cuser.getNick());
		
		// The logout row is visible only while a user is logged in, so logging out from this
		// screen hides it at once through doLogout.
		if(cuser.isLogIn())
			findViewById(R.id.logout).setVisibility(View.VISIBLE);
		else 
			findViewById(R.id.logout).setVisibility(View.GONE);	
	}

	/**
	 * Each row gets its own listener instance. The instances hold no state, so sharing one would
	 * behave the same.
	 */
	private void loadSettingDataListener() {
		findViewById(R.id.my_acount).setOnClickListener(new OnSettingListener());
		findViewById(R.id.my_message).setOnClickListener(new OnSettingListener());
		findViewById(R.id.my_nickname).setOnClickListener(new OnSettingListener());
		findViewById(R.id.my_poem).setOnClickListener(new OnSettingListener());
		findViewById(R.id.my_share).setOnClickListener(new OnSettingListener());
		findViewById(R.id.most_good).setOnClickListener(new OnSettingListener());
		findViewById(R.id.most_bad).setOnClickListener(new OnSettingListener());
		findViewById(R.id.most_share).setOnClickListener(new OnSettingListener());
		findViewById(R.id.search).setOnClickListener(new OnSettingListener());
		findViewById(R.id.bg_setting).setOnClickListener(new OnSettingListener());
		findViewById(R.id.font_setting).setOnClickListener(new OnSettingListener());
		findViewById(R.id.feedback).setOnClickListener(new OnSettingListener());
		findViewById(R.id.qq_groud).setOnClickListener(new OnSettingListener());
		findViewById(R.id.speaker).setOnClickListener(new OnSettingListener());
		findViewById(R.id.guide).setOnClickListener(new OnSettingListener());
		findViewById(R.id.operater).setOnClickListener(new OnSettingListener());
		findViewById(R.id.about).setOnClickListener(new OnSettingListener());
		findViewById(R.id.logout).setOnClickListener(new OnSettingListener());
	}

	/**
	 * Dispatches on the clicked view's id. The qq_groud and speaker rows have listeners but no
	 * branch here, so clicking them does nothing.
	 */
	private class OnSettingListener implements android.view.View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.my_acount){
				onMyAcount();
			}else if(v.getId()==R.id.my_nickname){
				onMyNick();
			}else if(v.getId()==R.id.my_message){
				onMyMessage();
			}else if(v.getId()==R.id.my_poem){
				onMyPoem();
			}else if(v.getId()==R.id.my_share){
				onMyShare();
			}else if(v.getId()==R.id.most_good){
				onMostGood();
			}else if(v.getId()==R.id.most_bad){
				onMostBad();
			}else if(v.getId()==R.id.most_share){
				onMostShare();
			}else if(v.getId()==R.id.search){
				onSearch();
			}else if(v.getId()==R.id.bg_setting){
				onBgSetting();
			}else if(v.getId()==R.id.font_setting){
				onFontSetting();
			}else if(v.getId()==R.id.feedback){
				onFeedBack();
			}else if(v.getId()==R.id.operater){
				onOperater();
			}else if(v.getId()==R.id.about){
				onAbout();
			}else if(v.getId()==R.id.guide){ 
				onGuide();
			}else if(v.getId()==R.id.logout){
				onLogout(); 
			}
		}

	}
	
    @Override
    public void leftBtnClicked(){
    	finish();
    }

	/**
	 * Account, nickname, message and feedback all send a logged-out user to LoginActivity instead
	 * of the requested screen.
	 */
	private void onMyAcount() {
		if(!CUser.getInstance().isLogIn()){
			Intent it = new Intent(this,LoginActivity.class);
			startActivity(it);
		}else{	
			Util.startUserActivity(this, null);
		}
	}

	private void onMyNick() {
		if(!CUser.getInstance().isLogIn()){
			Intent it = new Intent(this,LoginActivity.class);
			startActivity(it);
		}else{
			// The dialog uses the dialog_edit layout. Confirm reads its edittext and sends the
			// text unchanged, even if it is empty. Cancel has a null listener, so it only
			// dismisses.
			final View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null);
			AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.setting_resetnick)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(view);
			builder.setNegativeButton(R.string.text_cancle, null);
			builder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String name = ((EditText) view.findViewById(R.id.edittext)).getText().toString();
					resetNickNow(name);
				}
			});
			builder.show();
		}
	}

	private void onMyMessage() {
		if(!CUser.getInstance().isLogIn()){
			Intent it = new Intent(this,LoginActivity.class);
			startActivity(it);
		}else{
			Intent it = new Intent(this,MessageActivity.class);
			startActivity(it);
		}
	}

	private void onMyPoem() {
		Intent it = new Intent(this,PoemListActivity.class);
		// This list is chosen by the user name under "un". The other list rows pass a "type" value
		// instead.
		it.putExtra("un", CUser.getInstance().un);
		startActivity(it);
	}

	private void onMyShare() {
		Intent it = new Intent(this,PoemListActivity.class);
		it.putExtra("type", "myshare");
		startActivity(it);
	}

	private void onMostGood() {
		Intent it = new Intent(this,PoemListActivity.class);
		it.putExtra("type", "mostgood");
		startActivity(it);
	}

	private void onMostBad() {
		Intent it = new Intent(this,PoemListActivity.class);
		it.putExtra("type", "mostbad");
		startActivity(it);
	}

	private void onMostShare() {
		Intent it = new Intent(this,PoemListActivity.class);
		it.putExtra("type", "mostshare");
		startActivity(it);
	}

	private void onSearch() {	

		final View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null);
		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_search_poem_tip)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setView(view);
		builder.setNegativeButton(R.string.text_cancle, null);
		builder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The typed keyword goes to PoemListActivity as "kw" with type "search", without
				// trimming or an empty check.
				String name = ((EditText) view.findViewById(R.id.edittext)).getText().toString();
				Intent it = new Intent(SettingActivity.this,PoemListActivity.class);
				it.putExtra("type", "search");
				it.putExtra("kw", name);
				startActivity(it);		
			}
		});				
		builder.show();		
	}

	private void onBgSetting() {	
		Intent it = new Intent(this,SelectionActivity.class);
		startActivity(it);	
	}
	
	private void onFontSetting() {	
		Intent it = new Intent(this,SelectionFontActivity.class);
		startActivity(it);	
	}
	
	
	private void onFeedBack() {
		if(!CUser.getInstance().isLogIn()){
			Intent it = new Intent(this,LoginActivity.class);
			startActivity(it);
		}else{
			Intent it = new Intent(this,IMActivity.class);
			it.putExtra("feedback", true);
			startActivity(it);
		}
	}
	
	private void onGuide() {
		Intent it = new Intent(this,GuideActivity.class);
		startActivity(it);		
	}
	
	private void onOperater() {
		// The operator page and the about page share BaseWebActivity and differ only in their
		// "type" extra.
		Intent it = new Intent(this,BaseWebActivity.class);
		it.putExtra("type", "operater");
		startActivity(it);		
	}
	
	private void onAbout() {
		Intent it = new Intent(this,BaseWebActivity.class);
		it.putExtra("type", "about");
		startActivity(it);		
			
	}
		
	
	@Override
	public void onPositiveButtonClicked(int requestCode) {	
    	// The only dialog created with this listener is the logout confirmation, so the request
    	// code is ignored and confirming always logs out.
    	doLogout();
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		
	}
	  
	private void onLogout() {	
		// The activity switches to DefaultLightTheme before the dialog fragment is built, and the
		// dialog is then drawn with that theme.
		setTheme(R.style.DefaultLightTheme);
		FragmentManager fm = getSupportFragmentManager();
		SimpleDialogFragment.createBuilder(this, fm,this)
					.setTitle("")
					.setMessage(R.string.setting_logout_title)
					.setPositiveButtonText(R.string.text_confirm)
					.setRequestCode(42)
					.setNegativeButtonText(R.string.text_cancle)
					.setTag("custom-tag").show();
	}
	
    /**
     * The order matters. The count is cleared and the user logged out before the refresh, so the
     * refresh shows the logged-out text, a zero badge and no logout row. The broadcast then tells
     * other listeners, including this activity's own receiver, which clears badgeCount again.
     */
    private void doLogout(){ 
    	badgeCount=0;
    	CUser.getInstance().logout();
    	refreshSettingDataDynamic();
    	Intent intent = new Intent(); 
    	intent.setAction(JJConst.getInstance().broadcastLogoutAction);
    	BaseApplication.getBroadcastManager().sendBroadcast(intent);    		
    }

	public class LocalReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Each branch only updates fields or cells. Message-load and logout clear badgeCount
			// without redrawing the badge, so the new count appears on the next onResume or
			// refresh.
			if(intent.getAction().equals(JJConst.getInstance().broadcastBgChangedAction)){		
				loadTitleView();
			}else if(intent.getAction().equals(JJConst.getInstance().broadcastFontChangedAction)){		
				loadSettingFont();
			}else if(intent.getAction().equals(JJConst.getInstance().broadcastMessageActionLoad)){	
				badgeCount=0;					
			}else if (intent.getAction().equals(JJConst.getInstance().broadcastLogoutAction)) { 
				badgeCount=0;
			}
		}
	}


	/**
	 * Holds the requested nickname between sending the request and the web service callback. Every
	 * outcome path (success, error reply, parse failure, network failure) sets it back to null.
	 */
	private String nickNameToChange;
	private void resetNickNow(String name) {
		CUser user = CUser.getInstance();
		Map<String, String> map=new HashMap<String, String>();
		map.put("un", user.un);
		map.put("uk", user.uk);
		map.put("nickname",name);
		// Posts user name, key and new nickname under the tag "post_resetNick" to the "users/"
		// path. The result comes back through parseSuccess, parseFail or httpFail.
		super.putWebServiceJson("post_resetNick", null,"users/",map);
		nickNameToChange = name;
	}

	@Override
	protected void parseSuccess(String tag, Object param, JSONObject json) throws JSONException, DbException {
		// optBoolean gives false when "Error" is missing, so a reply without that field counts as
		// success. optString gives an empty message when "Message" is missing.
		boolean error = json.optBoolean("Error");
		String message = json.optString("Message");
		if(!error){	
			CUser user = CUser.getInstance();
			user.nickname = nickNameToChange;
			// The new nickname is saved on the shared CUser before the refresh, so the nickname
			// row shows it right away.
			user.Save();
			nickNameToChange = null;
			refreshSettingDataDynamic();
			Toast.makeText(this, R.string.setting_resetnick_success, Toast.LENGTH_LONG).show();
		}else{
			nickNameToChange = null;
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void parseFail(String tag, Object param) {
		nickNameToChange = null;
		Toast.makeText(this, R.string.setting_resetnick_fail, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void httpFail(String tag, Object param, HttpException error, String msg) {
		nickNameToChange = null;
		Toast.makeText(this, R.string.text_network_fail, Toast.LENGTH_LONG).show();
	}


}
