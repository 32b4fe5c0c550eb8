/*
 * Builds and rebinds one poem row, caching its child views in a holder stored as the row's tag so
 * a recycled row skips inflation and lookups. Each bind writes the current position into the tags
 * of the clickable children. It then fills text, counts, author and avatar from the item, applies
 * the theme typeface and an optional font color, and hides the badMark control. getOnClickListener
 * reads back by reflection whatever click listener a view already has, so callers can attach
 * listeners once per row.
 */
package com.jj.ipoem;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrimex.R;

import com.jj.base.common.BaseApplication;
import com.jj.base.common.CThemeManager;
import com.jj.base.common.Util;
import com.jj.ipoem.data.CPoemItem;
import com.jj.ipoem.data.IUIProvider;
import com.lidroid.xutils.BitmapUtils;

import java.lang.reflect.Field;

public class PoemListItemViewHolder {
	View convertView;

	ImageView headImg;
	ImageView goodImg;
	ImageView badImg;
	ImageView shareImg;
	
	ImageButton speakerBtn;

	TextView titleText;
	TextView contentText;
	TextView authorText;
	TextView dateText;
	TextView goodText;
	TextView badText;
	TextView shareText;

	/**
	 * One image loader per row, set up to show the default avatar while loading.
	 */
	BitmapUtils bitmapUtils;

	@SuppressLint("ViewHolder")
	public static View getView(CPoemItem item, int position, View convertView0, ViewGroup parent) {
		// Same as the five-argument form with no UI provider, so text colors stay as the layout
		// sets them.
		return getView(item, position, convertView0, parent, null);
	}

	@SuppressLint("ViewHolder")
	public static View getView(CPoemItem item, int position, View convertView0, ViewGroup parent, IUIProvider uiProvider) {
		PoemListItemViewHolder holder;
		View convertView;

		if (convertView0 == null) {
			convertView = LayoutInflater.from(BaseApplication.getContext()).inflate(R.layout.poem_item_cell, null);
			holder = new PoemListItemViewHolder();
			holder.convertView = convertView;
			holder.bitmapUtils = new BitmapUtils(BaseApplication.getContext());
			holder.bitmapUtils.configDefaultLoadingImage(R.drawable.touxiang);

			holder.headImg = (ImageView) convertView.findViewById(R.id.headurl);
			holder.goodImg = (ImageView) convertView.findViewById(R.id.goodicon);
			holder.badImg = (ImageView) convertView.findViewById(R.id.badicon);
			holder.shareImg = (ImageView) convertView.findViewById(R.id.shareicon);
			holder.titleText = (TextView) convertView.findViewById(R.id.title);
			holder.contentText = (TextView) convertView.findViewById(R.id.content);
			holder.authorText = (TextView) convertView.findViewById(R.id.authorLine);
			holder.dateText = (TextView) convertView.findViewById(R.id.dateLine);
			holder.goodText = (TextView) convertView.findViewById(R.id.goodcount);
			holder.badText = (TextView) convertView.findViewById(R.id.badcount);
			holder.shareText = (TextView) convertView.findViewById(R.id.sharecount);

			// The holder is stored as the row's tag; the reuse branch below expects every recycled
			// row to have come through this path.
			convertView.setTag(holder);
		} else {
			convertView = convertView0;
			holder = (PoemListItemViewHolder) convertView.getTag();

		}

		// Positions are rewritten on every bind because recycled rows move to new positions; the
		// click listener reads these tags to find its item.
		convertView.findViewById(R.id.badMark).setTag(position);
		convertView.findViewById(R.id.goodMark).setTag(position);
		convertView.findViewById(R.id.shareMark).setTag(position);
		convertView.findViewById(R.id.headurl).setTag(position);
		convertView.findViewById(R.id.authorLine).setTag(position);
		convertView.findViewById(R.id.dateLine).setTag(position);

		holder.goodImg.setTag(position);
		holder.badImg.setTag(position);
		holder.shareImg.setTag(position);

		holder.titleText.setText(item.getStrTitle());
		holder.contentText.setText(item.getStrContent());
		holder.dateText.setText(getDateString(item));
		// A negative count shows "?": -1 displays "?", while 0 displays "0".
		holder.goodText.setText(item.getStrGoodCount() >= 0 ? String.valueOf(item.getStrGoodCount()) : "?");
		holder.badText.setText(item.getStrBadCount() >= 0 ? String.valueOf(item.getStrBadCount()) : "?");
		holder.shareText.setText(item.getStrShareCount() >= 0 ? String.valueOf(item.getStrShareCount()) : "?");

		// A missing nickname, including the literal text "null", falls back to the author field.
		if (item.getStrNickname() == null || item.getStrNickname().equals("null")) {
			holder.authorText.setText(item.getStrAuthor());
		} else {
			holder.authorText.setText(item.getStrNickname());
		}

		// A null, empty or "null" URL shows the bundled default avatar; any other value is loaded
		// through the row's BitmapUtils.
		if (item.getStrHeadUrl() == null || item.getStrHeadUrl().length() <= 0 || item.getStrHeadUrl().equals("null")) {
			holder.headImg.setImageResource(R.drawable.touxiang);
		} else {
			holder.bitmapUtils.display(holder.headImg, item.getStrHeadUrl());
		}

		// 指定字体
		if (CThemeManager.currentFontTypeface != null) {
			holder.titleText.setTypeface(CThemeManager.currentFontTypeface);
			holder.dateText.setTypeface(CThemeManager.currentFontTypeface);
			holder.contentText.setTypeface(CThemeManager.currentFontTypeface);
			holder.authorText.setTypeface(CThemeManager.currentFontTypeface);
			holder.dateText.setTypeface(CThemeManager.currentFontTypeface);

			holder.goodText.setTypeface(CThemeManager.currentFontTypeface);
			holder.badText.setTypeface(CThemeManager.currentFontTypeface);
			holder.shareText.setTypeface(CThemeManager.currentFontTypeface);
		}
		
		// 指定字体颜色
		if (uiProvider != null) {
			int color = uiProvider.getFontColor();
			holder.titleText.setTextColor(color);
			holder.dateText.setTextColor(color);
			holder.contentText.setTextColor(color);
			holder.authorText.setTextColor(color);
			holder.dateText.setTextColor(color);

			holder.goodText.setTextColor(color);
			holder.badText.setTextColor(color);
			holder.shareText.setTextColor(color);
		}

		// Hidden on every bind, so the control stays invisible even though it is tagged and given
		// a listener.
		convertView.findViewById(R.id.badMark).setVisibility(View.GONE);
		return convertView;
	}

	private static String getDateString(CPoemItem item) {
		// A null or "normal" channel shows the formatted update time when that time is
		// non-negative. Known channels map to a string resource; for example, "songci" gives
		// text_song. Any other channel, or a negative time, yields "?".
		if (item == null || item.getStrChannel() == null || "normal".equals(item.getStrChannel())) {
			if (item.getStrUpdate() >= 0)
				return Util.convertTimeToFormat(item.getStrUpdate());
		} else if ("tangshi".equals(item.getStrChannel())) {
			return BaseApplication.getContext().getString(R.string.text_tang);
		} else if ("songci".equals(item.getStrChannel())) {
			return BaseApplication.getContext().getString(R.string.text_song);
		} else if ("shicizaixian".equals(item.getStrChannel())) {
			return BaseApplication.getContext().getString(R.string.text_shicizaixian);
		}
		return "?";
	}

	public static View.OnClickListener getOnClickListener(View view) {
		// From API 14 the click listener sits inside a ListenerInfo object held by the view, so
		// the lookup path differs by platform version.
		if (Build.VERSION.SDK_INT >= 14) {
			return getOnClickListenerV14(view);
		} else {
			return getOnClickListenerV(view);
		}
	}

	/**
	 * Before API 14 the listener is read straight from the private mOnClickListener field; any of
	 * the three caught reflection exceptions leaves the result null.
	 */
	private static View.OnClickListener getOnClickListenerV(View view) {
		Class<?> viewClass;
		Field listenerField;
		View.OnClickListener retrievedListener = null;
		String viewStr = "android.view.View";

		try {
			viewClass = Class.forName(viewStr);
			listenerField = viewClass.getDeclaredField("mOnClickListener");
			listenerField.setAccessible(true);
			retrievedListener = (View.OnClickListener) listenerField.get(view);
		} catch (NoSuchFieldException ex) {

		} catch (IllegalAccessException ex) {

		} catch (ClassNotFoundException ex) {

		}
		return retrievedListener;
	}

	private static View.OnClickListener getOnClickListenerV14(View view) {
		Class<?> viewClass;
		Field listenerField;
		Field listenerInfoField;

		View.OnClickListener retrievedListener = null;
		String viewStr = "android.view.View";
		String lInfoStr = "android.view.View$ListenerInfo";

		try {
			viewClass = Class.forName(viewStr);
			listenerField = viewClass.getDeclaredField("mListenerInfo");

			Object listenerInfo = null;

			if (listenerField != null) {
				listenerField.setAccessible(true);
				// When the view holds no ListenerInfo, listenerInfo stays null and no listener is
				// read.
				listenerInfo = listenerField.get(view);
			}

			// mOnClickListener is then read from the ListenerInfo instance; a reflection failure
			// at any step lands in the empty catches and null is returned.
			listenerInfoField = Class.forName(lInfoStr).getDeclaredField("mOnClickListener");

			if (listenerInfoField != null && listenerInfo != null) {
				retrievedListener = (View.OnClickListener) listenerInfoField.get(listenerInfo);
			}
		} catch (NoSuchFieldException ex) {

		} catch (IllegalAccessException ex) {

		} catch (ClassNotFoundException ex) {

		}
		return retrievedListener;
	}

}
