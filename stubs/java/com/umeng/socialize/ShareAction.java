// Stand-in for the Umeng share service (not served): nothing is sent; the listener hears, on the main
// thread, success when the platform's keys were set through PlatformConfig, else an error.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareAction {
	private final Activity activity;
	private SHARE_MEDIA platform;
	private UMShareListener listener;
	private String text;

	public ShareAction(Activity activity) {
		this.activity = activity;
	}

	public ShareAction setPlatform(SHARE_MEDIA platform) {
		this.platform = platform;
		return this;
	}

	public ShareAction setCallback(UMShareListener listener) {
		this.listener = listener;
		return this;
	}

	public ShareAction withText(String text) {
		this.text = text;
		return this;
	}

	public void share() {
		android.util.Log.d("ShareAction", "share to " + platform + " from " + activity.getClass().getSimpleName() + ": " + text);
		if (listener == null) {
			return;
		}
		final SHARE_MEDIA target = platform;
		final UMShareListener callback = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (target != null && PlatformConfig.isConfigured(target)) {
					callback.onResult(target);
				} else {
					callback.onError(target, new IllegalStateException("platform not configured: " + target));
				}
			}
		});
	}
}
