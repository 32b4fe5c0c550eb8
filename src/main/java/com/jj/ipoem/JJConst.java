/*
 * Holds fixed app settings in one eagerly created instance: paging sizes, length limits for user
 * names and passwords, an HTTP cache value, broadcast action names and the server URLs.
 * LoginActivity reads the length limits for its input checks, and the login-success action name is
 * shared by that broadcast's sender and its receivers. Every URL passes through server, so one
 * system property can point all of them at another host.
 */
package com.jj.ipoem;

import com.jj.base.common.Util;
import com.jj.ipoem.data.CUser;

public class JJConst {
	public final boolean testServer = false;
	public final boolean debugMode;
	public final boolean hideCai;
	public final int image_compress_rate;
	public final String pageSize;
	public final String hotPageSize;
	public final String maxPageSize;
	/**
	 * Login input must have a length from the min to the max value inclusive, here 1 to 20 for
	 * both names and passwords.
	 */
	public final Integer minUsername;
	public final Integer maxUsername;
	public final Integer minPassword;
	public final Integer maxPassword;
	public final Integer httpCache;
	public final String broadcastLogoutAction;
	public final String broadcastMessageActionLoad;
	public final String broadcastLoginSuccessAction;
	public final String broadcastBgChangedAction;
	public final String broadcastFontChangedAction;
	public final String broadcastEditAction;
	public final String broadcastDownloadFontAction;
	public final String broadcastDownloadBegin;
	public final String broadcastDownloadSuccess;
	public final String broadcastDownloadProcessing;
	public final String broadcastDownloadFail;
	
	
	/**
	 * Created when the class is initialised, so getInstance always returns this one object.
	 */
	private static final JJConst single = new JJConst();
    private JJConst(){
		debugMode = false;
		hideCai = true;
		image_compress_rate = 30;
		pageSize = "10";
		hotPageSize = "30";
		maxPageSize = "10000";
		minUsername = 1;
		maxUsername = 20;
		minPassword = 1;
		maxPassword = 20;
		httpCache = 5000;
		broadcastLogoutAction = "LogoutAction";
		broadcastMessageActionLoad = "MessageActionLoad";
		broadcastLoginSuccessAction = "LoginSuccessAction";
		broadcastBgChangedAction = "BgChangedAction";
		broadcastFontChangedAction = "FontChangedAction";
		broadcastEditAction = "EditAction";
		broadcastDownloadFontAction = "downloadFont";
		broadcastDownloadBegin = "downloadbegin";
		broadcastDownloadSuccess = "downloadsuccess";
		broadcastDownloadProcessing = "downloadprocessing";
		broadcastDownloadFail = "downloadfail";
    }
    public static JJConst getInstance()  {
    	return single;
    }
    
    /**
     * The system property ipoem.server (such as http://127.0.0.1:8080) replaces the scheme, host
     * and port of every server URL.
     */
    private static String server(String url){
    	String server = System.getProperty("ipoem.server");
    	// The pattern matches the scheme, the "://" and everything up to the first slash, so host
    	// and port are swapped together while the path is kept. The property is used as a regex
    	// replacement string, so a "$" or "\" in it is read as a group reference or escape.
    	return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
    }

    public String getBaseUrl(){
    		return server("http://verse.example:3000/api/");
    }
    public String getCheckUpdateUrl(){
    	String umeng_channel = Util.getBundle().getString("UMENG_CHANNEL");
    	// The channel id is zero-padded to four digits, so id 1 gives "0001" and the folder
    	// becomes ID_0001_ followed by the channel name from the bundle.
    	String channelIdStr = String.format("%04d", Util.getBundle().getInt("UMENG_CHANNEL_ID"));
    	String channelIdStr_with_umeng = "ID_" + channelIdStr + "_"  + umeng_channel;
    	//ID_0001_xiaomi/version.json
		String url = server("http://verse.example/iPoemUpdate/" + channelIdStr_with_umeng + "/version.json"); 
		return url;
    }
    public String getApkUrl(){
    	String umeng_channel = Util.getBundle().getString("UMENG_CHANNEL");
    	String channelIdStr = String.format("%04d", Util.getBundle().getInt("UMENG_CHANNEL_ID"));
    	String channelIdStr_with_umeng = "ID_" + channelIdStr + "_"  + umeng_channel;
		// The "%s" is not filled here, and the returned URL still contains it.
		String apkName = "iPoem_%s_" + channelIdStr + ".apk";
		String url = server("http://verse.example/iPoemUpdate/" + channelIdStr_with_umeng + "/" + apkName); 
		return url;
    }
    
    public String getMessageUrl(int lastupdate){
    	// Built on getBaseUrl, so it follows the same server override.
    	return getBaseUrl()+"notifylist?lastupdate="+lastupdate+"&un="+CUser.getInstance().un;
    }
    
    public String getResourceBaseUrl(){
    	return server("http://www.verse.example/iPoem/");
    }
   
}
