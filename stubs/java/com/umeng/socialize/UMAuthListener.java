// Stand-in for the Umeng sign-in service (not served): receives the outcome of UMShareAPI calls.
package com.umeng.socialize;

import java.util.Map;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMAuthListener {
	void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data);

	void onError(SHARE_MEDIA platform, int action, Throwable throwable);

	void onCancel(SHARE_MEDIA platform, int action);
}
