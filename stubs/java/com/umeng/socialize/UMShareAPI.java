// Stand-in for the Umeng sign-in service (not served): answers on the main thread with a plain
// stand-in account of the asked platform (no real WeChat or QQ account is involved).
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {
	private static final int ACTION_AUTHORIZE = 0;
	private static final int ACTION_GET_PROFILE = 2;
	private static UMShareAPI single;

	public static synchronized UMShareAPI get(Context context) {
		if (single == null) {
			single = new UMShareAPI();
		}
		return single;
	}

	public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("openid", openid(platform));
		answer(platform, ACTION_AUTHORIZE, data, listener);
	}

	public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("openid", openid(platform));
		if (platform == SHARE_MEDIA.QQ || platform == SHARE_MEDIA.QZONE) {
			data.put("screen_name", "QQ用户");
			data.put("profile_image_url", "");
		} else {
			data.put("nickname", "微信用户");
			data.put("headimgurl", "");
		}
		answer(platform, ACTION_GET_PROFILE, data, listener);
	}

	/**
	 * Does nothing in this stub, because answers are posted straight away. In the Umeng SDK this
	 * call passes the platform app's activity result back to the waiting listener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private static String openid(SHARE_MEDIA platform) {
		return platform == SHARE_MEDIA.QQ || platform == SHARE_MEDIA.QZONE ? "qq_standin_openid" : "weixin_standin_openid";
	}

	/**
	 * Only onComplete is ever called here; onError and onCancel are never reached.
	 */
	private static void answer(final SHARE_MEDIA platform, final int action, final Map<String, String> data, final UMAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(platform, action, data);
			}
		});
	}
}
