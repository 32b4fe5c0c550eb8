/*
 * Keeps the signed-in user's profile as a process-wide instance that getInstance loads lazily from
 * the "selfUserInfo" preferences. SetData fills it from a server JSON reply, and Save writes it
 * back. logout drops the instance and clears the file, so the next getInstance starts from empty
 * strings. The same class also serves as a plain holder for other users built with the public
 * constructors.
 */
package com.jj.ipoem.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.jj.base.common.BaseApplication;
import com.jj.base.common.Util;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CUser implements Serializable {
	private static final long serialVersionUID = 6616668936168118052L;
	private static CUser single;
	public static CUser getInstance() 
    { 
		// The object is created once per process or after a logout; later calls return that same
		// object, so changes to its fields are shared by every caller until Save persists them.
		if(single == null){  
			SharedPreferences sharedPreferences = BaseApplication.getContext().getSharedPreferences("selfUserInfo",Context.MODE_PRIVATE);
			single = new CUser(sharedPreferences);
        } 
        return single; 
    } 
	/**
	 * un, pw, pw_md5, uk and the two time keys are required and throw if absent; the rest are read
	 * through Util.optString.
	 */
	public void SetData(final JSONObject jsonObj)throws JSONException{
    	 this.un = jsonObj.getString("un");
    	 this.pw = jsonObj.getString("pw");
    	 this.pw_md5 = jsonObj.getString("pw_md5");
    	 this.uk = jsonObj.getString("uk");
    	 this.createat = jsonObj.getString("usercreateat");
    	 this.updateat = jsonObj.getString("userupdateat");
    	 this.email = Util.optString(jsonObj,"email");
    	 this.nickname = Util.optString(jsonObj,"nickname");
    	 this.headurl = Util.optString(jsonObj,"headurl");
    	 this.platform = Util.optString(jsonObj,"platform");
    	 this.genre = Util.optString(jsonObj,"genre");
    	 this.gender = Util.optString(jsonObj,"gender");
    	 this.sign = Util.optString(jsonObj,"sign");
    	 this.ages = Util.optString(jsonObj,"ages");
	}

	public String un;
    public String pw;
    public String pw_md5;
    public String uk;
    public String createat;
    public String updateat;
    public String email;
    public String nickname;
    public String headurl;
    public String platform;
    public String genre;
    public String gender;
    public String sign;
    public String ages;
    
	/**
	 * Copies every field from user into this object; a null user leaves this object unchanged.
	 */
	public void setUser(CUser user){
		 if(user!=null){
			 this.un = user.un;
			 this.pw = user.pw;
			 this.pw_md5 = user. pw_md5;
			 this.uk = user.uk;
			 this.createat =user.createat;
			 this.updateat =user. updateat;
			 this.email = user.email;
			 this.nickname = user.nickname;
			 this.headurl = user.headurl;
			 this.platform = user.platform;
			 this.genre = user.genre;
			 this.gender = user.gender;
			 this.sign = user.sign;
			 this.ages = user.ages;
		 }
    }
    /**
     * Every missing key reads as an empty string, which isLogIn treats as signed out.
     */
    private CUser(SharedPreferences pref){
    	 this.un = pref.getString("un", "");
    	 this.pw = pref.getString("pw", "");
    	 this.pw_md5 = pref.getString("pw_md5", "");
    	 this.uk = pref.getString("uk", "");
    	 this.createat =pref.getString("createat", "");
    	 this.updateat =pref.getString("updateat", "");
    	 this.email = pref.getString("email", "");
    	 this.nickname = pref.getString("nickname", "");
    	 this.headurl = pref.getString("headurl", "");
    	 this.platform = pref.getString("platform", "");
    	 this.genre = pref.getString("genre", "");
    	 this.gender = pref.getString("gender", "");
    	 this.sign = pref.getString("sign", "");
    	 this.ages = pref.getString("ages", "");
    }
    public CUser(CUser user){
    	setUser(user);
    }
    
    public CUser(){
    }
    /**
     * Compares field by field through Util.equals and returns false for a null argument.
     */
    public boolean isEqualUser(CUser user){
    	if(user!=null 
    			&&Util.equals(this.un, user.un)
    			&&Util.equals(this.un, user.un)
    			&&Util.equals(this.pw ,user.pw )
   			 	&&Util.equals(this.pw_md5 ,user.pw_md5 )
   			 	&&Util.equals(this.uk ,user.uk )
   			 	&&Util.equals(this.createat ,user.createat )
   			 	&&Util.equals(this.updateat ,user.updateat )
   			 	&&Util.equals(this.email ,user.email )
   			 	&&Util.equals(this.nickname ,user.nickname )
   			 	&&Util.equals(this.headurl ,user.headurl )
    			&&Util.equals(this.platform ,user.platform )
    			&&Util.equals(this.gender ,user.gender )
    			&&Util.equals(this.genre ,user.genre )
    			&&Util.equals(this.sign ,user.sign )
    			&&Util.equals(this.ages ,user.ages ))
    			return true;
    	return false;
    }
    /**
     * Keys match the private constructor, so getInstance() restores these values; the password and
     * its hash are not kept, so they come back empty. commit() writes synchronously and blocks the
     * caller.
     */
    public void Save(){
		 SharedPreferences sharedPreferences = BaseApplication.getContext().getSharedPreferences("selfUserInfo",Context.MODE_PRIVATE);
		 SharedPreferences.Editor pref = sharedPreferences.edit();
		 pref.putString("un", un);
		 pref.remove("pw");
		 pref.remove("pw_md5");
		 pref.putString("uk", uk);
		 pref.putString("createat", createat);
		 pref.putString("updateat", updateat);
		 pref.putString("email", email);
		 pref.putString("nickname", nickname);
		 pref.putString("headurl", headurl);
		 pref.putString("platform", platform);
		 pref.putString("genre", genre);
		 pref.putString("gender", gender);
		 pref.putString("sign", sign);
		 pref.putString("ages", ages);
		 pref.commit();
    }
    public void logout(){
    	// Clearing the static reference before the file makes the next getInstance rebuild from
    	// the now-empty preferences; objects already handed out keep their old values.
    	single = null;
    	SharedPreferences sharedPreferences = BaseApplication.getContext().getSharedPreferences("selfUserInfo",Context.MODE_PRIVATE);
		 SharedPreferences.Editor pref = sharedPreferences.edit();
		 pref.clear();
		 pref.commit();
    }
    public boolean isLogIn(){
    	// An empty un, as loaded after logout or on first start, means signed out.
    	return un.length()>0;
    }
    public String getNick(){
    	// A nickname that is null or the literal text "null" falls back to the user name.
    	if(nickname!=null && !nickname.equals("null")){
    		return nickname;
    	}else{
    		return un;
    	}
    }
}
