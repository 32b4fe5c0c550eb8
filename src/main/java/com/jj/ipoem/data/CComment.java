/*
 * Holds one poem comment parsed from a JSON object and stored through the xUtils database layer,
 * keyed by commentid; getNick picks the name to show for it.
 */
package com.jj.ipoem.data;

import com.jj.base.common.Util;
import com.jj.base.data.EntityBase;
import com.lidroid.xutils.db.annotation.Id;

import org.json.JSONException;
import org.json.JSONObject;

public class CComment extends EntityBase {
	@Id
	public String commentid;
	public String author;
	public String content;
	public String poemid;
	public Integer createat;
	public String headurl;
	public Integer updateat;
	public String nickname;
	public CComment(JSONObject jsonObj) throws JSONException {
		commentid = jsonObj.getString("commentid");
		// Timestamps arrive as strings and are parsed with Integer.valueOf, so a non-numeric value
		// throws NumberFormatException rather than JSONException.
		updateat = Integer.valueOf(jsonObj.getString("updateat"));
		createat = Integer.valueOf(jsonObj.getString("createat"));
		author = jsonObj.getString("author");
		content = jsonObj.getString("content");
		poemid = jsonObj.getString("poemid");
		headurl = jsonObj.getString("headurl");
		nickname = Util.optString(jsonObj,"nickname");
	}
	public CComment(String commentId) {
		this.commentid = commentId;
	}
    public String getNick(){
    	// A nickname holding the literal text "null" counts as absent, so the author's user name
    	// is shown instead.
    	if(nickname!=null && !nickname.equals("null")){
    		return nickname;
    	}else{
    		return author;
    	}
    }
}
