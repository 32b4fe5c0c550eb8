// Stand-in for the Umeng share service (not served): remembers the WeChat and QQ app keys.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class PlatformConfig {
	private static String weixinId, weixinSecret, qqZoneId, qqZoneKey;

	public static void setWeixin(String id, String secret) {
		weixinId = id;
		weixinSecret = secret;
	}

	public static void setQQZone(String id, String key) {
		qqZoneId = id;
		qqZoneKey = key;
	}

	/** True when the keys the platform needs were set. */
	static boolean isConfigured(SHARE_MEDIA platform) {
		if (platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
			return weixinId != null && weixinSecret != null;
		}
		return qqZoneId != null && qqZoneKey != null;
	}
}
