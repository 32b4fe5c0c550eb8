/*
 * Keeps the Activity passed to its constructor, alongside a share dialog and a bitmap field. The
 * nested click listener and the share methods have empty bodies, so calling them changes nothing.
 */
package com.jj.base.share;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UmengShare {
	private Activity activity = null;
	private Dialog shareDialog = null;
	private Bitmap bitmapCode = null;

	public UmengShare(Activity activity){
		this.activity = activity;
	}

	protected class ShareOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
		}
	}
	
	private void shareClick(SHARE_MEDIA shareType) {
	}
	
	public void addWXShare() {
	}

	public void addFriendCircleShare() {
	}

}
