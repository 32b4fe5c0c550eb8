// Small working replacement for xUtils 2 (com.lidroid.xutils), which is not served.
package com.lidroid.xutils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/** Shows http URLs and "assets/…" paths in image views through Universal Image Loader. */
public class BitmapUtils {
	private int loadingImage;

	public BitmapUtils(Context context) {
	}

	public void configDefaultLoadingImage(int resId) {
		this.loadingImage = resId;
	}

	public void display(ImageView view, String uri) {
		if (uri != null && uri.startsWith("assets/")) uri = "assets://" + uri.substring("assets/".length());
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
		if (loadingImage != 0) options.showImageOnLoading(loadingImage);
		ImageLoader.getInstance().displayImage(uri, view, options.build());
	}
}
