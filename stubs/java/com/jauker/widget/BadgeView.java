// Small working replacement for BadgeView (com.jauker.widget), which is not served: a rounded
// TextView badge laid over a target view inside a FrameLayout.
package com.jauker.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

	public enum BadgeType {
		E_Number, E_String, E_Null
	}

	/** What the badge shows; a number badge hides itself for a count of 0 or less. */
	public BadgeType type = BadgeType.E_Number;

	public BadgeView(Context context) {
		this(context, null);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs == null) {
			setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
		}
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setPadding(dip(5), dip(1), dip(5), dip(1));
		setBackground(9, Color.RED);
	}

	public void setBackground(int radiusDip, int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadius(dip(radiusDip));
		drawable.setColor(color);
		setBackground(drawable);
	}

	public void setBadgeCount(int count) {
		setText(String.valueOf(count));
		if (type == BadgeType.E_Number) {
			setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/** The number shown, or 0 when the badge shows text. */
	public int getBadgeCount() {
		try {
			return Integer.parseInt(getText().toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setBadgeGravity(int gravity) {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) params).gravity = gravity;
			setLayoutParams(params);
		}
	}

	public void setBadgeMargin(int leftDip, int topDip, int rightDip, int bottomDip) {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) params).setMargins(dip(leftDip), dip(topDip), dip(rightDip), dip(bottomDip));
			setLayoutParams(params);
		}
	}

	/**
	 * Lays the badge over the target: into the target's parent when that is a FrameLayout, otherwise
	 * the target is replaced in its parent by a FrameLayout holding the target and the badge.
	 */
	public void setTargetView(View target) {
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		if (target == null) {
			return;
		}
		ViewParent parent = target.getParent();
		if (parent instanceof FrameLayout) {
			((FrameLayout) parent).addView(this);
		} else if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			int index = group.indexOfChild(target);
			ViewGroup.LayoutParams targetParams = target.getLayoutParams();
			group.removeView(target);
			FrameLayout frame = new FrameLayout(getContext());
			group.addView(frame, index, targetParams);
			frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			frame.addView(this);
		}
	}

	private int dip(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
