/*
 * Holds one poem with its author, counters and image URLs. It is Serializable so it can be passed
 * whole, and it is stored through the xUtils database layer keyed by strPoemId. Three constructors
 * fill it: from a server JSON object, as a placeholder for a known id whose details are not yet
 * loaded, and as a new poem by the logged-in user. genCUser builds the author as a CUser for
 * display.
 */
package com.jj.ipoem.data;

import cn.solrimex.R;

import com.jj.base.common.BaseApplication;
import com.jj.base.data.EntityBase;
import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CPoemItem extends EntityBase implements Serializable {
	private static final long serialVersionUID = 4632744971369614683L;
	@Id
	private String strPoemId;
	private String strTitle;
	private String strContent;
	private String strAuthor;
	private String strNickname;
	/**
	 * Integer despite the str prefix; the compose constructor stores epoch seconds in these two
	 * fields.
	 */
	private Integer strCreate;
	private Integer strUpdate;
	private Integer strGoodCount;
	private String strChannel;
	private Integer strBadCount;
	private Integer strCommentCount;
	private Integer strShareCount;
	private String strHeadUrl;
	private Integer strShareDate;
	private String strThumbUrl;
	private String strImageUrl;
	private Integer strFontColor;
	public CPoemItem(){
		
	}
	/**
	 * Every key except sharedate is required, and the counters must be numeric strings, or the
	 * constructor throws. strFontColor is not read here and stays null.
	 */
	public CPoemItem(JSONObject jsonObj)throws JSONException
	{
		setStrPoemId(jsonObj.getString("poemid"));
		setStrTitle(jsonObj.getString("title"));
		setStrContent(jsonObj.getString("content"));
		setStrAuthor(jsonObj.getString("author"));
		setStrNickname(jsonObj.getString("nickname"));
		setStrCreate(Integer.valueOf(jsonObj.getString("createat")));
		setStrUpdate(Integer.valueOf(jsonObj.getString("updateat")));
		setStrGoodCount(Integer.valueOf(jsonObj.getString("goodcount")));
		setStrBadCount(Integer.valueOf(jsonObj.getString("badcount")));
		setStrChannel(jsonObj.getString("channel"));
		setStrCommentCount(Integer.valueOf(jsonObj.getString("commentcount")));
		setStrShareCount(Integer.valueOf(jsonObj.getString("sharecount")));
		setStrHeadUrl(jsonObj.getString("headurl"));
		setStrImageUrl(jsonObj.getString("imageurl"));
		setStrThumbUrl(jsonObj.getString("thumburl"));
		// sharedate becomes -1 when the key is absent, and optInt also yields -1 when the value
		// can't be read as a number.
		if(jsonObj.has("sharedate")){
			setStrShareDate(jsonObj.optInt("sharedate", -1));
		}else{
			setStrShareDate(-1);
		}
	}
	/**
	 * Placeholder until real data arrives: title and content come from resource strings, the names
	 * get "?", and every counter, time and the font color get -1.
	 */
	public CPoemItem(String poemId) {
		setStrPoemId(poemId);
		setStrTitle(BaseApplication.getContext().getResources().getString(R.string.detail_placeholder_title));
		setStrContent(BaseApplication.getContext().getResources().getString(R.string.detail_placeholder_content));
		setStrAuthor("?");
		setStrNickname("?");
		setStrChannel("?");
		setStrCreate(-1);
		setStrUpdate(-1);
		setStrGoodCount(-1);
		setStrBadCount(-1);
		setStrCommentCount(-1);
		setStrShareCount(-1);
		setStrFontColor(-1);
	}
	/**
	 * Builds a poem written locally by the current user. strPoemId, strHeadUrl and both image URLs
	 * stay null, and the counters start at 0.
	 */
	public CPoemItem(String strTitle, String strContent,int color) {
		CUser self = CUser.getInstance();
		// Dividing milliseconds by 1000 gives epoch seconds, which are cast to int for the Integer
		// fields; for example, 1,700,000,000,123 ms becomes 1,700,000,000.
		long seconds = System.currentTimeMillis()/1000;
		
		setStrTitle(strTitle);
		setStrContent(strContent);
		setStrFontColor(color);
		setStrAuthor(self.un);
		setStrNickname(self.getNick());
		setStrChannel("normal");
		setStrUpdate((int)seconds);
		setStrCreate((int)seconds);
		setStrGoodCount(0);
		setStrBadCount(0);
		setStrCommentCount(0);
		setStrShareCount(0);
	}

	public String getStrPoemId() {
		return strPoemId;
	}

	public void setStrPoemId(String strPoemId) {
		this.strPoemId = strPoemId;
	}

	public String getStrTitle() {
		return strTitle;
	}

	public void setStrTitle(String strTitle) {
		this.strTitle = strTitle;
	}

	public String getStrContent() {
		return strContent;
	}

	public void setStrContent(String strContent) {
		this.strContent = strContent;
	}

	public String getStrAuthor() {
		return strAuthor;
	}

	public void setStrAuthor(String strAuthor) {
		this.strAuthor = strAuthor;
	}

	public String getStrNickname() {
		return strNickname;
	}

	public void setStrNickname(String strNickname) {
		this.strNickname = strNickname;
	}

	public Integer getStrCreate() {
		return strCreate;
	}

	public void setStrCreate(Integer strCreate) {
		this.strCreate = strCreate;
	}

	public Integer getStrUpdate() {
		return strUpdate;
	}

	public void setStrUpdate(Integer strUpdate) {
		this.strUpdate = strUpdate;
	}

	public Integer getStrGoodCount() {
		return strGoodCount;
	}

	public void setStrGoodCount(Integer strGoodCount) {
		this.strGoodCount = strGoodCount;
	}

	public String getStrChannel() {
		return strChannel;
	}

	public void setStrChannel(String strChannel) {
		this.strChannel = strChannel;
	}

	public Integer getStrBadCount() {
		return strBadCount;
	}

	public void setStrBadCount(Integer strBadCount) {
		this.strBadCount = strBadCount;
	}

	public Integer getStrCommentCount() {
		return strCommentCount;
	}

	public void setStrCommentCount(Integer strCommentCount) {
		this.strCommentCount = strCommentCount;
	}
	public String getStrHeadUrl() {
		return strHeadUrl;
	}
	public void setStrHeadUrl(String strHeadUrl) {
		this.strHeadUrl = strHeadUrl;
	}
	public Integer getStrShareCount() {
		return strShareCount;
	}
	public void setStrShareCount(Integer strShareCount) {
		this.strShareCount = strShareCount;
	}
	public Integer getStrShareDate() {
		return strShareDate;
	}
	public void setStrShareDate(Integer strShareDate) {
		this.strShareDate = strShareDate;
	}
	/**
	 * Returns the logged-in user itself when the author name matches, so edits on the result reach
	 * the shared instance. Otherwise it returns a fresh CUser with only un, nickname and headurl
	 * set.
	 */
	public CUser genCUser(){
		CUser self = CUser.getInstance();
		if(self!=null && strAuthor.equals(self.un)){
			return self;
		}else{
			CUser newUser = new CUser();
			newUser.un = strAuthor;
			newUser.nickname = strNickname;
			newUser.headurl = strHeadUrl;
			return newUser;
		}
	}
	public String getStrImageUrl() {
		return strImageUrl;
	}
	public void setStrImageUrl(String strImageUrl) {
		this.strImageUrl = strImageUrl;
	}
	public String getStrThumbUrl() {
		return strThumbUrl;
	}
	public void setStrThumbUrl(String strThumbUrl) {
		this.strThumbUrl = strThumbUrl;
	}
	public Integer getStrFontColor() {
		return strFontColor;
	}
	public void setStrFontColor(Integer strFontColor) {
		this.strFontColor = strFontColor;
	}
}
