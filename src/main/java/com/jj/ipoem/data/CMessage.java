/*
 * Represents one notification about a poem, built from a JSON object and stored under
 * strMessageId. The constructor maps two JSON layouts onto the same fields. getSentense turns the
 * message type into a localized line of text from string resources. genCUser turns the acting user
 * into a CUser, reusing the logged-in user's shared instance when the names match.
 */
package com.jj.ipoem.data;

import cn.solrimex.R;

import com.jj.base.common.BaseApplication;
import com.jj.base.common.Util;
import com.jj.base.data.EntityBase;
import com.lidroid.xutils.db.annotation.Id;

import org.json.JSONException;
import org.json.JSONObject;

public class CMessage extends EntityBase {
	@Id
	public String strMessageId;
	public String strPoemId;
	public String strTitle;
	public String strSupportUn;
	public String strAuthorUn;
	public String strMessageType;
	public Integer strUpdateat;
	public String strSupportNick;
	public String strSupportHeadurl;

	public CMessage(){
	}
	public CMessage(String messageid) {
		strMessageId = messageid;
	}

	/**
	 * The type key picks the layout: "commentcount" entries carry commentid, author and un, and
	 * every other type carries messageid, support_un and author_un; poemid, updateat and
	 * poem_title are required in both, and a missing key throws.
	 */
	public CMessage(JSONObject jsonObj)throws JSONException
	{
		strMessageType = jsonObj.getString("type");
		if(strMessageType.equals("commentcount")){
			strMessageId = jsonObj.getString("commentid");
			strSupportUn = jsonObj.getString("author");
			strAuthorUn = jsonObj.getString("un");
		}else{
			strMessageId = jsonObj.getString("messageid");
			strSupportUn = jsonObj.getString("support_un");
			strAuthorUn = jsonObj.getString("author_un");
		}
		strPoemId = jsonObj.getString("poemid");
		strUpdateat = Integer.valueOf(jsonObj.getString("updateat"));
		strSupportHeadurl = Util.optString(jsonObj,"headurl");
		strSupportNick = Util.optString(jsonObj,"nickname");
		strTitle = jsonObj.getString("poem_title");
		// The literal text "null" is cleared to a real null here, so genCUser copies null rather
		// than that text.
		if(strSupportNick!=null && strSupportNick.equals("null")){
			strSupportNick = null;
		}
		if(strSupportHeadurl!=null && strSupportHeadurl.equals("null")){
			strSupportHeadurl = null;
		}
	}

	
	public String getSupportNick(){
		if(strSupportNick!=null && !strSupportNick.equals("null")){
			return strSupportNick;
		}else{
			return strSupportUn;
		}
	}
	/**
	 * Picks a format string by type. For "goodcount" with nick A and title T, message_sentense is
	 * formatted with A, the action_good text and T. Any unlisted type still reaches the last
	 * branch, with an empty action. Needs the application context to be set.
	 */
	public String getSentense(){
		String ret="";
		if(strMessageType.equals("message")){
			// Messages from the "staff001" account use a fixed sentence that takes no arguments.
			if("staff001".equals(strSupportUn)){
				ret = BaseApplication.getContext().getResources().getString(R.string.im_sentense_xiaobian);
			}else{
				String strSentense =BaseApplication.getContext().getResources().getString(R.string.im_sentense) ;
				ret = String.format(strSentense,getSupportNick());
			}
		}else if(strMessageType.equals("postpoem")){
			String strSentense =BaseApplication.getContext().getResources().getString(R.string.new_poem_sentense) ;
			ret = String.format(strSentense, getSupportNick(), strTitle);
		}else if(strMessageType.equals("newfollower")){
			String strSentense =BaseApplication.getContext().getResources().getString(R.string.new_follower_sentense) ;
			ret = String.format(strSentense, getSupportNick());
		}else{
			String strAction = "";
			if(strMessageType.equals("goodcount")){
				strAction = BaseApplication.getContext().getResources().getString(R.string.action_good);
			}else if(strMessageType.equals("badcount")){
				strAction = BaseApplication.getContext().getResources().getString(R.string.action_bad);
			}else if(strMessageType.equals("sharecount")){
				strAction = BaseApplication.getContext().getResources().getString(R.string.action_share);
			}else if(strMessageType.equals("commentcount")){
				strAction = BaseApplication.getContext().getResources().getString(R.string.action_comment);
			}
			
			String strSentense =BaseApplication.getContext().getResources().getString(R.string.message_sentense) ;
			ret = String.format(strSentense, getSupportNick(), strAction, strTitle);
		}
		return ret;
	}
	
	public CUser genCUser(){
		CUser self = CUser.getInstance();
		if(self!=null && strSupportUn.equals(self.un)){
			return self;
		}else{
			CUser newUser = new CUser();
			newUser.un = strSupportUn;
			newUser.nickname = strSupportNick;
			newUser.headurl = strSupportHeadurl;
			return newUser;
		}
	}
}
