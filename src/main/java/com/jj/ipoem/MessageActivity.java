/*
 * Shows the current user's messages, newest first, from a local cache that is topped up from the
 * server. On creation it reads the "messageUpTo" marker from the "message" preferences and binds a
 * MessageAdapter to dataArray. It then fills the list from the database and requests new messages
 * with that marker. The base class hands the response to parseSuccess, which stores the
 * notifications and comments, reloads the list from the database, saves the server's nowTime as
 * the next marker and broadcasts a load action. originMessageUpTo keeps the startup value, so the
 * adapter can bold rows newer than the previous visit.
 */
package com.jj.ipoem;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseListActivity{
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_message);
        // The marker is kept as a string; the empty default means no earlier fetch, which leaves
        // originMessageUpTo at 0, and any non-empty value must parse as an integer.
        String messageUpTo = getBaseContext().getSharedPreferences("message", Context.MODE_PRIVATE).getString("messageUpTo", "");
        if (messageUpTo.length() > 0) {
        	originMessageUpTo = Integer.valueOf(messageUpTo);
        }
        // The adapter has to exist before loadMessageListFromDb runs, because that method calls
        // adapter.notifyDataSetChanged.
        loadListView();
        loadMessageListFromDb();
        getMessageList();
        loadTitleManager();
	}

	private void loadListView() {
    	adapter = new MessageAdapter(this, R.layout.message_item_cell, dataArray);
        adapter.notifyDataSetChanged();
        getListView().setAdapter(adapter);
	}
	
    private void loadTitleManager() {
    	titleManager.setTitle(R.string.setting_mymessage);
		titleManager.showForwardView(null, false);
		titleManager.showBackwardView(CThemeManager.backImg, true);
	}
	private void loadMessageListFromDb() {
		try {
			// Skips messages whose strSupportUn equals the signed-in user's un, and the true flag
			// sorts strUpdateat in descending order.
			List<CMessage> dataArrayDb = getDb().findAll(Selector.from(CMessage.class).where(WhereBuilder.b("strSupportUn", "!=", CUser.getInstance().un)).orderBy("strUpdateat", true));
	        // The list is cleared and refilled in place because the adapter holds this same List
	        // instance.
	        dataArray.clear();
	        if (dataArrayDb != null) {
	        	dataArray.addAll(dataArrayDb);
	        }
	        adapter.notifyDataSetChanged();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	private MessageAdapter adapter;
	public List<CMessage> dataArray = new ArrayList<CMessage>();
	/**
	 * Set only in onCreate and read by MessageAdapter to decide bold rows; saving nowTime later
	 * changes the stored preference, not this field.
	 */
	public Integer originMessageUpTo = 0;
	
	private void getMessageList() {
    	// The request URL is built from the marker read at startup.
    	super.getWebServiceJson("tag_message",
    			null,
    			JJConst.getInstance().getMessageUrl(originMessageUpTo)
    			);
    }
    @Override
    protected void parseSuccess(String tag,Object param,JSONObject jsonObject) throws JSONException, DbException {
    	if (tag == "tag_message") {
			boolean error = jsonObject.optBoolean("Error");
			if (error == false) {
				List<CMessage> messageList = new ArrayList<CMessage>();
				JSONObject obj;
				JSONArray notifyArrays = jsonObject.optJSONArray("Notifys");
				for (int i = 0; i < notifyArrays.length(); i++) {
					 obj = (JSONObject) notifyArrays.get(i);
					 CMessage message = new CMessage(obj);
					 messageList.add(message);
				}
				// Notifications and comments are both turned into CMessage and saved together in
				// one batch.
				JSONArray commentsArrays = jsonObject.optJSONArray("Comments");
				for (int i = 0; i < commentsArrays.length(); i++) {
					 obj = (JSONObject) commentsArrays.get(i);
					 CMessage message = new CMessage(obj);
					 messageList.add(message);
				}
				 // Saves the downloaded rows, then rereads the whole filtered, sorted set, so the
				 // screen always shows the database order rather than the response order.
				 getDb().saveOrUpdateAll(messageList);
			     loadMessageListFromDb();
			     // getString throws JSONException if nowTime is absent, so in that case neither
			     // the new marker nor the broadcast is produced.
			     String nowTime = jsonObject.getString("nowTime");
			     SharedPreferences.Editor edit = BaseApplication.getContext().getSharedPreferences("message",MODE_PRIVATE).edit();
			     edit.putString("messageUpTo", nowTime);
			     edit.commit();
			     // Tells other screens listening on the app broadcast manager that messages were
			     // reloaded.
			     Intent intent = new Intent();
			     intent.setAction(JJConst.getInstance().broadcastMessageActionLoad);
			     BaseApplication.getBroadcastManager().sendBroadcast(intent);
			}
    	}
    } 

    @Override
	protected void parseFail(String tag,Object param) {
    	// On a parse or network failure the cached rows stay on screen and are only redrawn.
    	adapter.notifyDataSetChanged();
	}
    @Override
    protected void httpFail(String tag,Object param,HttpException exception, String error) {
    		adapter.notifyDataSetChanged();
    }
}
