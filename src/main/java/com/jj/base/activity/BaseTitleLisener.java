package com.jj.base.activity;

/**
 * Clicks on the title bar's left and right buttons.
 */
public interface BaseTitleLisener {
	public void leftBtnClicked();
	public void rightBtnClicked();
}
