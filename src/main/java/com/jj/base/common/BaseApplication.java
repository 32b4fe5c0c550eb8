package com.jj.base.common;

import android.app.Application;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: holds the context and the local broadcast manager that every screen uses.
 */
public class BaseApplication extends Application {
	private static Context context;
	private static LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		broadcastManager = LocalBroadcastManager.getInstance(context);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
		// Restores the font chosen in an earlier run.
		CThemeManager.getCurrentFont();
	}

	public static Context getContext() {
		return context;
	}

	public static LocalBroadcastManager getBroadcastManager() {
		return broadcastManager;
	}
}
