/*
 * Shows a one-to-one chat between the logged-in user and one peer, or the feedback contact when
 * the intent extra "feedback" is true. On start it loads stored messages for both directions from
 * the local database, sorts them by update time and binds them to a list through IMAdapter, which
 * reads the public messageArray field directly. It then asks the server for the conversation under
 * the tag "tag_get_im", and sending uses "tag_post_im". The inherited request methods route each
 * reply back by tag to parseSuccess, parseFail or httpFail. The peer in the user field must be set
 * by loadData before any other step runs.
 */
package com.jj.ipoem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.solrimex.R;

import com.jj.base.activity.BaseListActivity;
import com.jj.base.common.BaseApplication;
import com.jj.base.common.CThemeManager;
import com.jj.ipoem.data.CMessage;
import com.jj.ipoem.data.CUser;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMActivity extends BaseListActivity implements View.OnClickListener{
	/**
	 * Public because IMAdapter reads it on every count and bind, so replacing the reference, as
	 * parseSuccess does, is seen by the adapter at the next notifyDataSetChanged.
	 */
	public List<CMessage> messageArray = new ArrayList<CMessage>();
	private IMAdapter adapter;
	/**
	 * True when opened for feedback, and then user is built locally rather than read from the
	 * intent.
	 */
	private boolean feedback;
	private Comparator comp;
	/**
	 * The peer of the conversation; its un is the other party in every database query and server
	 * request.
	 */
	private CUser user;
	private LocalReceiver localReceiver = new LocalReceiver();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: loadData sets user, which the title, the database queries and the
		// server request all read, and loadDataFromDb fills messageArray before loadListView
		// attaches the adapter.
		super.onCreate(savedInstanceState,R.layout.activity_im);
		loadData();
		loadSendBar();
		updateSendBar();
		loadTitleManager();
		loadBroadcastReceiver();
		loadDataFromDb();
		loadListView();
		getIMFromServer();
	}
	private void loadData(){
		this.feedback = getIntent().getBooleanExtra("feedback", false);
		if(feedback){
			this.user = new CUser();
			user.un = BaseApplication.getContext().getString(R.string.setting_xiaobian_un);
			user.nickname = BaseApplication.getContext().getString(R.string.setting_xiaobian_nick);
		}else{
			// When feedback is false the caller must pass a CUser under "user"; if it is absent,
			// user is null and every later step that reads user.un fails.
			this.user = (CUser)getIntent().getSerializableExtra("user");
			
		}
	}
	private void loadSendBar(){
		EditText input = (EditText)this.findViewById(R.id.input_sms);
		input.setOnClickListener(this);
		Button send = (Button)this.findViewById(R.id.send_sms);
		send.setOnClickListener(this);
	}
	private void updateSendBar(){
		EditText input = (EditText)this.findViewById(R.id.input_sms);
		// The input takes focus only when someone is logged in, so a logged-out user cannot type,
		// though clicks on it still reach onClick.
		input.setFocusableInTouchMode(CUser.getInstance().isLogIn());
		input.setFocusable(CUser.getInstance().isLogIn());
	}
	
	private void loadDataFromDb(){
		try {
			// Outgoing messages: the current user is strSupportUn, which IMAdapter also treats as
			// the sender, and the peer is strAuthorUn.
			List<CMessage> messageOut = getDb().findAll(Selector.from(CMessage.class)
					.where(WhereBuilder.b("strMessageType", "=", "message"))
					.and(WhereBuilder.b("strSupportUn", "=", CUser.getInstance().un)
							.and("strAuthorUn", "=", user.un))

					);
			// Incoming messages: the same two fields with the roles swapped.
			List<CMessage> messageIn = getDb().findAll(Selector.from(CMessage.class)
					.where(WhereBuilder.b("strMessageType", "=", "message"))
					.and(WhereBuilder.b("strSupportUn", "=", user.un)
							.and("strAuthorUn", "=", CUser.getInstance().un))
					);
			// The list is cleared only after both queries succeed, and either query may return
			// null, so each result is added only when present.
			messageArray.clear();
			if(messageOut != null){
				messageArray.addAll(messageOut);
			}
			if(messageIn != null){
				messageArray.addAll(messageIn);
			}
			
			// Orders by strUpdateat ascending, oldest first: with values 5 and 7 compare returns
			// -1, with 7 and 5 it returns 1, and equal values give 0. The two query results are
			// simply concatenated, so this sort is what interleaves both directions in time order.
			comp = new Comparator(){  

		            public int compare(Object o1, Object o2) {  
		            	CMessage a = (CMessage) o1;//强制转换  
		            	CMessage b = (CMessage) o2;  
		                return (a.strUpdateat < b.strUpdateat ? -1 : (a.strUpdateat != b.strUpdateat && a.strUpdateat > b.strUpdateat ? 1 : 0));  
		            }  
		    };  
		    Collections.sort(messageArray,comp);
		} catch (DbException e) {
			// A failed query is only logged, and messageArray keeps its previous contents, which
			// is empty on first load.
			e.printStackTrace();
		}
	}
	private void loadListView() {
		this.adapter = new IMAdapter(this);
		this.adapter.notifyDataSetChanged();
		this.getListView().setAdapter(adapter);
	}
	private void loadTitleManager(){
		this.titleManager.showForwardView(CThemeManager.backImg, false);
		this.titleManager.showBackwardView(CThemeManager.backImg, true);
		if(feedback){
			this.titleManager.setTitle(R.string.setting_xiaobian_feedback);	
		}else{
			// The title joins the peer's display name from getNick with the chat title suffix.
			this.titleManager.setTitle(this.user.getNick()+this.getString(R.string.im_title));
		}
	}
	private void loadBroadcastReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(JJConst.getInstance().broadcastLoginSuccessAction);
		// Registered with the application's broadcast manager for the login-success action;
		// onDestroy unregisters this same instance so it does not outlive the activity.
		BaseApplication.getBroadcastManager().registerReceiver(localReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.getBroadcastManager().unregisterReceiver(localReceiver);
	}

	
	private void getIMFromServer(){
		// uk and from identify the current user and to names the peer; the tag lets parseSuccess
		// and the failure handlers tell this reply apart from a send.
		Map map = new HashMap<String, String>();
		map.put("uk",CUser.getInstance().uk);
		map.put("from",CUser.getInstance().un);
		map.put("to", this.user.un);
		super.getWebServiceJson("tag_get_im", null, "message", map);
	}
	@Override
	protected void parseSuccess(String tag, Object param, JSONObject jsonObject) throws JSONException, DbException {
		// optBoolean gives false when "Error" is missing, so a reply without that key is handled
		// as a success.
		boolean error = jsonObject.optBoolean("Error");

		if(error==false){
			if(tag.equals("tag_get_im")){
				JSONArray datasArrays = jsonObject.optJSONArray("Datas");
				List<CMessage> messageList = new ArrayList<CMessage>();
				// Each element of "Datas" becomes one CMessage in the order the server sent it;
				// this list is not sorted with comp.
				for (int i = 0; i < datasArrays.length(); i++) {
					JSONObject obj = (JSONObject) datasArrays.get(i);
					CMessage message = new CMessage(obj);
					messageList.add(message);
				}	
				// The server list replaces the database-loaded list entirely and is then written
				// back with saveOrUpdateAll, so the next loadDataFromDb finds it.
				this.messageArray = messageList;
				getDb().saveOrUpdateAll(this.messageArray);
				adapter.notifyDataSetChanged();
			}else if(tag.equals("tag_post_im")){	
					// Only the first element of "Datas" describes the message just sent.
					JSONObject obj = (JSONObject) jsonObject.optJSONArray("Datas").get(0);
					String messageid = obj.getString("messageid");
					CMessage im = new CMessage(messageid);
					im.strMessageType = "message";
					im.strUpdateat = Integer.valueOf(obj.getString("updateat"));
					// The reply's "to" goes to strAuthorUn and "from" to strSupportUn, matching
					// the roles in loadDataFromDb, so IMAdapter shows the row as sent by the
					// current user when from is the current un.
					im.strAuthorUn = obj.getString("to");
					im.strSupportUn = obj.getString("from");
					im.strTitle = obj.getString("content");	
					// Appended at the end, which is the newest position under the ascending order;
					// it is not written to the database here.
					this.messageArray.add(this.messageArray.size(),im);
					adapter.notifyDataSetChanged();
					((EditText)this.findViewById(R.id.input_sms)).setText("");
					Toast.makeText(this,R.string.im_success, Toast.LENGTH_LONG).show();
			}
		}
	}
	@Override
	protected void parseFail(String tag, Object param) {
		// Both failure handlers pick the toast by tag, and a tag matching neither branch shows
		// nothing.
		if(tag.equals("tag_get_im")){
			Toast.makeText(this, R.string.im_get_fail, Toast.LENGTH_LONG).show();
		}else if(tag == "tag_post_im"){
			Toast.makeText(this, R.string.im_post_fail, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void httpFail(String tag, Object param, HttpException exception, String e){
		if(tag.equals("tag_get_im")){
			Toast.makeText(this, R.string.im_get_fail, Toast.LENGTH_LONG).show();
		}else if(tag == "tag_post_im"){
			Toast.makeText(this, R.string.im_post_fail, Toast.LENGTH_LONG).show();
		}
	}
	
	
    public class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.send_sms:
			EditText input = (EditText)this.findViewById(R.id.input_sms);
			input.clearFocus(); //失去焦点
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(input.getWindowToken(),0); //强制隐藏键盘 
			// Only an empty string is rejected; text made of spaces is sent as it is.
			if(input.getText().toString().length() == 0){
				Toast.makeText(this,R.string.im_empty, Toast.LENGTH_LONG).show();
			}else{
				Map map = new HashMap<String, String>();
				map.put("uk",CUser.getInstance().uk);
				map.put("from",CUser.getInstance().un);
				map.put("to", this.user.un);
				map.put("content",input.getText().toString());
				// The input is cleared only when parseSuccess gets the reply, so a failed send
				// keeps the typed text.
				super.postWebServiceJson("tag_post_im", null, "message", map);
			}
			break;
        // Title bar button ids are handed to the base class's onClick.
        case R.id.button_backward:
        case R.id.imagebutton_backward:
		case R.id.button_forward:
		case R.id.imagebutton_forward:
			super.onClick(v);
			break;
		default:
			break;
		}

	}



}
