/*
 * Holds the title bar views of one activity: a title text, plus a backward and a forward slot that
 * each have both a text Button and an ImageButton. setupViews must run after the activity's
 * content view is set and before any other method, because every method uses the views it caches.
 * The show methods make one variant of a slot visible and the other invisible, so the visible
 * control decides how the slot looks.
 */
package com.jj.base.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrimex.R;

/**
 * Activity顶部Title布局管理器
 * 
 * */
public class BaseTitleManager {
	private Activity parentActivity;
	private ImageButton mBackwardImageButton;
	private ImageButton mForwardImageButton;
	private Button mBackwardButton;
	private Button mForwardButton;
	private TextView mTitleTextView;
	
	/**
	 * Applied to the title text in setupViews; it stays null when the one-argument constructor is
	 * used.
	 */
	private Typeface typeface = null;
	
	public BaseTitleManager(Activity parent) {
		this.parentActivity = parent;
	}
	
	public BaseTitleManager(Activity parent, Typeface typeface) {
		this.parentActivity = parent;
		this.typeface = typeface;
	}

	/**
	 * Caches the views once; if the layout is replaced later, the cached views are stale and must
	 * be looked up again.
	 */
	public void setupViews() {
		mTitleTextView = (TextView) parentActivity.findViewById(R.id.text_title);
		mBackwardButton = (Button) parentActivity.findViewById(R.id.button_backward);
		mForwardButton = (Button) parentActivity.findViewById(R.id.button_forward);
		mBackwardImageButton = (ImageButton) parentActivity.findViewById(R.id.imagebutton_backward);
		mForwardImageButton = (ImageButton) parentActivity.findViewById(R.id.imagebutton_forward);
	
		// A layout without text_title throws here.
		mTitleTextView.setTypeface(typeface);
	}

	/**
	 * The listener is expected to tell the four buttons apart by view id.
	 */
	public void setupClickListener(View.OnClickListener listener) {
		mBackwardButton.setOnClickListener(listener);
		mForwardButton.setOnClickListener(listener);
		mBackwardImageButton.setOnClickListener(listener);
		mForwardImageButton.setOnClickListener(listener);
	}

	public void showBackwardView(int resid, boolean show) {
		// Returns quietly if setupViews found no backward buttons, so layouts without them can
		// still call this.
		if (mBackwardButton == null || mBackwardImageButton == null) return;
		if (show) {			
			// Chooses the variant by resource type. A "drawable" id shows the image button, and a
			// "string" id shows the text button. Any other type, such as a layout id, changes
			// nothing.
			String type = parentActivity.getBaseContext().getResources().getResourceTypeName(resid);
			if (type.equals("drawable")) {
				mBackwardButton.setVisibility(View.INVISIBLE);
				mBackwardImageButton.setVisibility(View.VISIBLE);
				mBackwardImageButton.setImageDrawable(parentActivity.getBaseContext().getResources().getDrawable(resid));
			} else if(type.equals("string")){
				mBackwardButton.setVisibility(View.VISIBLE);
				mBackwardImageButton.setVisibility(View.INVISIBLE);
				mBackwardButton.setText(resid);
			}
		} else {
			// INVISIBLE, not GONE, so the hidden slot keeps its space and the title stays in
			// place.
			mBackwardButton.setVisibility(View.INVISIBLE);
			mBackwardImageButton.setVisibility(View.INVISIBLE);
		}
	}
	
	public void showBackwardView(Drawable drawable, boolean show) {
		if (mBackwardButton == null || mBackwardImageButton == null) return;
		// A null drawable hides the slot even when show is true.
		if (show && drawable!=null) {			
			mBackwardButton.setVisibility(View.INVISIBLE);
			mBackwardImageButton.setVisibility(View.VISIBLE);
			mBackwardImageButton.setImageDrawable(drawable);
			// FIT_XY stretches the image to the button bounds, and adjustViewBounds lets the
			// button resize to the image's aspect ratio.
			mBackwardImageButton.setScaleType(ImageView.ScaleType.FIT_XY);
			mBackwardImageButton.setAdjustViewBounds(true);
		} else {
			mBackwardButton.setVisibility(View.INVISIBLE);
			mBackwardImageButton.setVisibility(View.INVISIBLE);
		}
	}

	public void showForwardView(int resId, boolean show) {
		if (mForwardButton == null || mForwardImageButton == null) return;
		if (show) {
			// Same type dispatch as the backward slot: drawable means image, string means text,
			// and other types are ignored.
			String type = parentActivity.getBaseContext().getResources().getResourceTypeName(resId);
			if (type.equals("drawable")) {
				mForwardButton.setVisibility(View.INVISIBLE);
				mForwardImageButton.setVisibility(View.VISIBLE);
				mForwardImageButton.setImageDrawable(parentActivity.getBaseContext().getResources().getDrawable(resId));
			} else if(type.equals("string")){
				mForwardButton.setVisibility(View.VISIBLE);
				mForwardImageButton.setVisibility(View.INVISIBLE);
				mForwardButton.setText(resId);
			}
		} else {
			mForwardButton.setVisibility(View.INVISIBLE);
			mForwardImageButton.setVisibility(View.INVISIBLE);
		}
	}
	public void showForwardView(Drawable drawable, boolean show) {
		if (mForwardButton == null || mForwardImageButton == null) return;
		// A null drawable or show false hides both forward variants.
		if (show && drawable!=null) {
			mForwardButton.setVisibility(View.INVISIBLE);
			mForwardImageButton.setVisibility(View.VISIBLE);
			mForwardImageButton.setImageDrawable(drawable);
			mForwardImageButton.setScaleType(ImageView.ScaleType.FIT_XY);
			mForwardImageButton.setAdjustViewBounds(true);
		} else {
			mForwardButton.setVisibility(View.INVISIBLE);
			mForwardImageButton.setVisibility(View.INVISIBLE);
		}
	}

	public void setTitle(int id) {
		mTitleTextView.setText(id);
	}

	public void setTitle(CharSequence title) {
		mTitleTextView.setText(title);
	}
	
	public void setTitleColor(int textColor){
		mTitleTextView.setTextColor(textColor);
	}
	
	/**
	 * The value is in scaled pixels, so the size follows the user's font scale; it is unboxed, so
	 * it must not be null.
	 */
	public void setTitleSize(Integer value){
		mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
	}
}
